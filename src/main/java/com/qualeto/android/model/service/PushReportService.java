package com.qualeto.android.model.service;

import com.google.inject.Singleton;
import com.qualeto.android.mimi.models.AppModels;

/**
 * Records each push that arrives by its track id, in the newer generation's PushReportManager.
 */
@Singleton
public class PushReportService {

	public void received(String trackId) {
		AppModels.getInstance().getPushManager().recordReport(trackId, false);
	}
}
