/*
 * Base for data-center classes, giving subclasses the application context plus PreferencesHelper
 * and FileHelper instances taken from that context's RoboGuice injector when constructed.
 */
package com.qualeto.android.model.datacenter;

import android.content.Context;

import com.qualeto.android.config.MainApplication;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.PreferencesHelper;

import roboguice.RoboGuice;

public class BaseDataCenter {
    protected Context context;
    protected PreferencesHelper prefHelper;
    protected FileHelper fileHelper;

    public BaseDataCenter() {
        this.context = MainApplication.getContext();
        this.prefHelper = RoboGuice.getInjector(MainApplication.getContext()).getInstance(PreferencesHelper.class);
        this.fileHelper = RoboGuice.getInjector(MainApplication.getContext()).getInstance(FileHelper.class);
    }

}
