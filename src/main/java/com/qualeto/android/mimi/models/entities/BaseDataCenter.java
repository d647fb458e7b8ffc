/*
 * Base class whose constructor pulls the application context, preference store and file cache from
 * global singletons into protected fields that subclasses use.
 */
package com.qualeto.android.mimi.models.entities;

import android.content.Context;

import com.qualeto.android.mimi.app.MainApplication;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.support.FileCache;
import com.qualeto.android.mimi.models.support.PreferenceStore;

/**
 *  提供 PreferenceStore, FileCache, Context 访问
 * @see PreferenceStore
 * @see FileCache
 * @see Context
 * 
 */

public class BaseDataCenter {

	protected Context context;
	protected PreferenceStore preferenceStore;
	protected FileCache fileCache;

	/**
	 * AppModels.getInstance() must return an instance when any subclass is constructed, or these
	 * calls throw NullPointerException.
	 */
	public BaseDataCenter() {
		super();
		context = MainApplication.getInstance();
		preferenceStore = AppModels.getInstance().getPreferenceStore();
		fileCache = AppModels.getInstance().getFileCache();
	}

}
