/*
 * Chooses the server base URL for requests, failing over from a primary host to a rotating list of
 * backups. Callers report each request's URL through onSuccess or onNetworkError; only URLs under
 * the current host change state. An error sets a backoff count and moves to another host.
 * Successes on a backup count the backoff down, and at zero the helper returns to the primary.
 * Debug mode pins a dev host and disables switching.
 */
package com.qualeto.android.model.helper;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.model.service.ApplicationInfoService;

import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class HostHelper {

	private static final Logger logger = LoggerFactory.getLogger(HostHelper.class);

	private static final String PRIMARY_HOST = "https://www.app.example/";

	/**
	 * Successful requests still needed on a backup before returning to the primary.
	 */
	private int backoffTimes;
		
	private static final int MAX_BACK_OFF_TIMES = 500;

	private String currentHost = PRIMARY_HOST;

	/**
	 * Counts primary failures that follow a return from a backup, and grows the backoff
	 * exponentially.
	 */
	private int attempts = 0;
	private int backupHostIndex = 0;

	private static String[] BACKUP_HOSTS = new String[] {
		"https://www.app.example:8409/",
		"https://www.p.app.example/", "https://www.p.app.example:8409/" };
	
	private boolean isDebugMode;
	private static final String DEBUG_HOST = "https://dev.app.example/";

	private static final int PRIMARY_HOST_INDEX = -1;
	/**
	 * Set on each return to the primary, so the next failover continues the rotation after the
	 * last backup used; -1 means no return has happened yet.
	 */
	private int lastBackupHostIndex = PRIMARY_HOST_INDEX;

	@Inject
	public HostHelper(ApplicationInfoService applicationInfoService) {
        // The stored "dev" preference is consulted only when the manifest metadata flag is true.
        if(applicationInfoService.getMetaData().getBoolean("QUALETO_DEV")) {
            setDebugMode(MainApplication.context.getSharedPreferences("debug", Context.MODE_PRIVATE).getBoolean("dev", false));
        }
	}

	public static final String createDefaultUrl(String path) {
		return PRIMARY_HOST + path;
	}

	public final String createUrl(String path) {
		return getCurrentHost() + path;
	}

	public String getCurrentHost() {
		// The system property mimi.server (e.g. http://127.0.0.1:8409/) points the app at a server stand-in.
		return System.getProperty("mimi.server", currentHost);
	}

	public void onSuccess(URL url) {
		if (!isDebugMode && url.toString().startsWith(currentHost)) {
			if (isPrimaryHost()) {
				if (attempts > 0) {
					attempts = 0;
				}
			} else {
				// Example: a backoff of 5 returns to the primary on the fifth success. A backoff
				// of 0 becomes -1 and returns on the first success.
				if (--backoffTimes <= 0) {
					switchHost();
				}
			}
		}
	}

	public void onNetworkError(URL url) {
		// change host
		if (!isDebugMode && url.toString().startsWith(currentHost)) {
			if (isPrimaryHost() && lastBackupHostIndex != PRIMARY_HOST_INDEX) {
				++attempts;
			}
			backoffTimes = calculate();
			switchHost();
		}
	}

	private boolean isPrimaryHost() {
		return PRIMARY_HOST.equals(currentHost);
	}

	private void switchHost() {
		if (isPrimaryHost()) {
			if (lastBackupHostIndex != PRIMARY_HOST_INDEX) {
				backupHostIndex = lastBackupHostIndex;
			}
			switchToBackupHost();
		} else {
			// The backoff was just recalculated, so a backup error with backoff 0 (no counted
			// primary failures) goes straight back to the primary.
			if (backoffTimes <= 0) {
				logger.info("switch host from " + getCurrentHost() + " to primary host " + PRIMARY_HOST);
				lastBackupHostIndex = backupHostIndex;
				setCurrentHost(PRIMARY_HOST);
			} else {
				switchToBackupHost();
			}
		}
	}

	private void switchToBackupHost() {
		logger.info("switch host from " + getCurrentHost() + " to backup host " + BACKUP_HOSTS[backupHostIndex]);
		setCurrentHost(BACKUP_HOSTS[backupHostIndex]);
		// Wraps around: with three backups, index 2 is followed by 0.
		backupHostIndex = (backupHostIndex + 1) % BACKUP_HOSTS.length;
	}

	private int calculate() {
		// Gives (2^attempts - 1) * 5: 0 attempts → 0, 1 → 5, 2 → 15, 3 → 35, 6 → 315. At 7
		// attempts, 127 * 5 = 635 is capped to 500.
		return Math.min(MAX_BACK_OFF_TIMES, (int)(Math.pow(2, attempts) - 1) * 5);
	}

	private void setCurrentHost(String currentHost) {
		this.currentHost = currentHost;
	}

	public void setDebugMode(boolean isDebugMode) {
		this.isDebugMode = isDebugMode;
		// Turning debug off always resets to the primary, dropping any backup in use.
		currentHost = isDebugMode ? DEBUG_HOST : PRIMARY_HOST;
	}
}
