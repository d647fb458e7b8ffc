/*
 * Shared base for managers that send HTTP requests and report results to the UI as an Observable.
 * Each instance takes the application context, the HttpProcessor singleton and several injected
 * helpers once, when it is constructed. The subclasses shown register themselves as HttpCallBack
 * for their commands and pass each result to observers through notifyUI.
 */
package com.qualeto.android.controller.manager;

import android.content.Context;

import com.qualeto.android.config.MainApplication;
import com.qualeto.android.controller.NotificationHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.model.service.JacksonMapper;

import java.util.Observable;

import roboguice.RoboGuice;

/**
 * Manager基类
 * 
 */
public abstract class BaseManager extends Observable implements HttpProcessor.HttpCallBack {

	protected Context context = MainApplication.getContext();
	protected HttpProcessor httpProcessor = HttpProcessor.getInstance();
	protected JacksonMapper jacksonMapper = RoboGuice.getInjector(context)
			.getInstance(JacksonMapper.class);
	protected NetworkHelper networkHelper = RoboGuice.getInjector(context)
			.getInstance(NetworkHelper.class);
	protected PreferencesHelper prefHelper = RoboGuice.getInjector(context)
			.getInstance(PreferencesHelper.class);
	protected NotificationHelper notificationHelper = RoboGuice.getInjector(
			MainApplication.getContext()).getInstance(NotificationHelper.class);

	/**
	 * To notify observers with uiResult
	 * 
	 * @param uiResult
	 */
	protected void notifyUI(Object uiResult) {
		// Observable.notifyObservers does nothing unless the changed flag is set, so it is set
		// just before; notifyObservers clears it again and calls each observer's update on the
		// current thread.
		this.setChanged();
		this.notifyObservers(uiResult);
	}

	/**
	 * Empty hook that subclasses may override to drop cached state.
	 */
	protected void clear() {
	}
}
