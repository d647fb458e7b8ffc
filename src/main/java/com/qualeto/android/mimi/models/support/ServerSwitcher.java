/*
 * Tracks which server the app should talk to. It moves from the primary chosen by ServerManager to
 * its valid backups when requests fail, and back again after an exponential wait. currentServer is
 * static, so all instances share it, while the failure count, backup position and wait belong to
 * each instance. Any change in ServerManager resets the state to its current server.
 */
package com.qualeto.android.mimi.models.support;

import com.qualeto.android.mimi.models.cache.ObservableCache;
import com.qualeto.android.mimi.network.server.Server;
import com.qualeto.android.mimi.network.server.ServerManager;

import java.net.URL;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerSwitcher {
    private static Server currentServer;
    
    private static final Logger LOG = LoggerFactory.getLogger(ServerSwitcher.class);
    /**
     * Counts failures against the primary; each one raises the backoff.
     */
    private int failureCount = 0;
    private int backupIndex = 0;
    /**
     * The backup position saved when returning to the primary, so the next switch continues the
     * rotation; -1 means none has been saved.
     */
    private int savedBackupIndex = -1;
    /**
     * The number of further failures to spend on backups before trying the primary again.
     */
    private int retryDelay;


    public ServerSwitcher() {
        ServerManager.getInstance().addObserver(new ObservableCache.Observer2() {
            @Override
            public void onChanged(ObservableCache.ChangeEvent e) {
                resetState();
            }
            
        });
        resetState();
    }
    
    private void resetState() {
        currentServer = ServerManager.getInstance().getCurrentServer();
        failureCount = 0;
        backupIndex = 0;
        savedBackupIndex = -1;
    }
    
    /**
     * Both return a fixed host, independent of currentServer, unless the system property
     * mimi.server points them at a server stand-in, as getHost.
     */
    public static final String getBaseUrl() {
        return System.getProperty("mimi.server", "http://api.example").replaceAll("/$", "");
    }
    
    public static final String buildUrl(String resource) {
        return getBaseUrl() + "/" + resource;
    }
    
    public String getHost() {
        // The system property mimi.server (e.g. http://127.0.0.1:8409/) points the app at a server stand-in.
        return System.getProperty("mimi.server", currentServer.getHost());
    }
    
    /**
     * Failures on a URL that doesn't start with the current host are ignored. The current server
     * is marked invalid before switching.
     */
    public void onUrlFailed(URL url) {
        
        if (url.toString().startsWith(currentServer.getHost())) {
            if (isCurrentPrimary()) {
                failureCount++;
                retryDelay = computeBackoff();
            }
            
            currentServer.setValid(false);
            switchServer();
        }
    }
    
    private boolean isCurrentPrimary() {
        return ServerManager.getInstance().getCurrentServer().equals(currentServer);
    }
    
    private void switchServer() {
        
        if (isCurrentPrimary()) {
            if (savedBackupIndex != -1) {
                backupIndex = savedBackupIndex;
            }
            switchToBackup();
        } else {
            // Each failure while on a backup counts retryDelay down by one, and at zero the
            // primary is retried if it is valid. If it isn't, the backoff grows and the recursive
            // call lands on a backup, since a failure count of at least 1 yields a delay of at
            // least 5.
            if (retryDelay <= 0) {
                Server primary = ServerManager.getInstance().getCurrentServer();
                if (primary.isValid()) {
                    LOG.info("switch server from " + currentServer + " to primary server");
                    savedBackupIndex = backupIndex;
                    currentServer = primary;
                } else {
                    failureCount++;
                    retryDelay = computeBackoff();
                    switchServer();
                }
            } else {
                retryDelay--;
                switchToBackup();
            }
        }
    }


    private void switchToBackup() {
        List<Server> backups = ServerManager.getInstance().getValidServers();
        // With no valid servers, the current one stays.
        if (backups.isEmpty()) {
            LOG.warn("backup servers is empty");
        } else {
            // Wraps the index if the list has shrunk, then advances it round-robin after
            // switching.
            if (backupIndex >= backups.size()) {
                backupIndex = 0;
            }
            LOG.info("switch server from " + getHost() + " to backup server " + backups.get(backupIndex));
            currentServer = backups.get(backupIndex);
            backupIndex = (backupIndex + 1) % backups.size();
        }
        
    }
    
    private int computeBackoff() {
        // Gives (2^failureCount - 1) * 5, capped at 500: 1 failure gives 5, 3 give 35, and 7 or
        // more give 500.
        return Math.min(500, (int) (Math.pow(2, failureCount) - 1) * 5);
    }

}
