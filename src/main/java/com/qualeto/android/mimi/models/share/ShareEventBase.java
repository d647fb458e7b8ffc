/*
 * Holds the activity, share type and share action needed to report a share click event.
 */
package com.qualeto.android.mimi.models.share;

import android.app.Activity;

import com.qualeto.android.mimi.models.entities.share.ShareAction;
import com.qualeto.android.mimi.models.entities.share.ShareType;
import com.qualeto.android.mimi.util.EventReporter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ShareEventBase {
	protected static final Logger LOG = LoggerFactory.getLogger(ShareEventBase.class);

	protected Activity activity;
	protected ShareType shareType;
	protected ShareAction shareAction;

	public ShareEventBase(Activity activity) {
		this.activity = activity;
	}

	protected void trackClick() {
		// shareType and shareAction must both be assigned before this runs, since the constructor
		// sets neither. The event id comes from the type, and the label is the action's localized
		// name.
		EventReporter.reportNamed(shareType.umengClickEventId(), activity.getString(shareAction.nameResId()));
	}
}
