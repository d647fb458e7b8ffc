/*
 * Receives configuration pushes from a java.util.Observable and passes each AppConfigModule
 * payload to updateConfig. updateConfig does nothing here, so a subclass overrides it to act on
 * the new settings.
 */
package com.qualeto.android.controller.observer;

import com.qualeto.android.model.domain.AppConfigModule;

import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 配置的Observer
 */

public class AppConfigObserver implements Observer {
    private static final Logger logger = LoggerFactory
            .getLogger(AppConfigObserver.class);

    @Override
    public void update(Observable observable, Object data) {
        // A null payload or one of another type never reaches updateConfig and only writes an
        // error log line, so overriders need no null check.
        if (data != null && data instanceof AppConfigModule) {
            updateConfig((AppConfigModule) data);
        } else {
            logger.error("data is null or not an instance of AppConfigModule.");
        }
    }

    protected void updateConfig(AppConfigModule appConfig) {

    }
}
