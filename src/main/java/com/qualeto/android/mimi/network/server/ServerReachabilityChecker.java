/*
 * Periodically pings the servers held by ServerManager and records each result on its Server
 * through setValid. start schedules checkAll on a single background thread every minute after a
 * one-minute delay, and checkAll pings the servers that are due and then stamps lastCheckTime.
 */
package com.qualeto.android.mimi.network.server;

import com.qualeto.android.mimi.models.AppModels;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ServerReachabilityChecker {
    private long lastCheckTime;
    private ScheduledExecutorService scheduler;

    private static ServerReachabilityChecker instance;

    private ServerReachabilityChecker() {
    }

    public static ServerReachabilityChecker getInstance() {
        if (instance == null) {
            instance =  new ServerReachabilityChecker();
        }
        return instance;
    }

    public void start() {
        // The executor is created once, but each further call to start adds another periodic task
        // to it.
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
        }
        scheduler.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                checkAll();
            }
        }, 1, 1, TimeUnit.MINUTES);
    }

    // The current server is checked every time, backup servers only when their back-off has expired.
    private synchronized void checkAll() {
        long currentTime = System.currentTimeMillis();
        // Together with synchronized, this guard limits checks to one round per minute even when
        // several scheduled tasks are running.
        if (currentTime - lastCheckTime < 1 * 60 * 1000) {
            return;
        }
        checkServer(ServerManager.getInstance().getCurrentServer(), true);
        for (Server s : ServerManager.getInstance().getBackupServers()) {
            if (s.needCheckReachability()) {
                checkServer(s, false);
            }
        }
        lastCheckTime = System.currentTimeMillis();
    }

    private boolean checkServer(Server server, boolean readTimeout) {
        // Pings the ip-based URL from getHost, with readTimeout set to true for the current server
        // and false for backups.
        boolean valid = AppModels.getInstance().getHttpHelper().pingHost(server.getHost(), readTimeout);
        server.setValid(valid);
        return valid;
    }
}
