/*
 * Keeps the ordered server list the network layer uses and tells observers when it changes. The
 * list is persisted under the "servers" key of the preference store and cached in a static list.
 * saveServers sorts and writes a new list and clears the cache, so the next getServers reloads it
 * from the store. The first entry is the current server and the rest are backups, which
 * getValidServers narrows to those whose last check succeeded. A debug flag read from the "debug"
 * preferences replaces this with a single debug server and no backups.
 */
package com.qualeto.android.mimi.network.server;

import android.content.Context;
import android.content.SharedPreferences;

import com.fasterxml.jackson.core.type.TypeReference;
import com.qualeto.android.mimi.app.MainApplication;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.cache.ObservableCache;
import com.qualeto.android.mimi.models.support.PreferenceStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class ServerManager extends ObservableCache {

    public static final Server defaultServer = new Server(null, null, "www.app.example", 200);
    public static final Server debugServer = new Server(null, null, "www.app.example", 200);
    private static ServerManager instance;
    private static List<Server> cachedServers = new ArrayList<Server>();
    private boolean debugMode = false;

    private PriorityComparator comparator = new PriorityComparator();
    private PreferenceStore serverStore;

    private ServerManager() {
        serverStore = AppModels.getInstance().getPreferenceStore();
        SharedPreferences sharedPreferences = MainApplication.getInstance()
                .getSharedPreferences("debug", Context.MODE_PRIVATE);
        // debugMode starts false, so observers are notified here only when the stored flag is
        // true.
        setDebugMode(sharedPreferences.getBoolean("dev", false));
    }

    public static ServerManager getInstance() {
        if (instance == null) {
            instance = new ServerManager();
        }
        return instance;
    }

    // Servers sorted by priority; loaded from the store and seeded with the default server when empty.
    public List<Server> getServers() {
        if(debugMode){
            return Arrays.asList(debugServer);
        }
        if (cachedServers.isEmpty()) {
            cachedServers = serverStore.getDeviceValue(new TypeReference<List<Server>>() {
            }, "servers", cachedServers);
            if (cachedServers.isEmpty()) {
                cachedServers.add(defaultServer);
                serverStore.saveDeviceValue(cachedServers, "servers");
            }
        }
        return cachedServers;
    }

    public List<Server> getValidServers() {
        // Works on the copy returned by getBackupServers, so removing entries leaves the cached
        // list untouched.
        List<Server> servers = getBackupServers();
        Iterator<Server> itr = servers.iterator();
        while (itr.hasNext()) {
            Server server = itr.next();
            if (!server.isValid()) {
                itr.remove();
            }
        }
        return servers;
    }

    public Server getCurrentServer() {
        if(debugMode){
            return debugServer;
        }
        // Outside debug mode the list cannot be empty, because getServers seeds the default server
        // when nothing is stored.
        return getServers().get(0);
    }

    public List<Server> getBackupServers() {
        if(debugMode){
            return Collections.emptyList();
        }
        List<Server> servers = new ArrayList<Server>(getServers());
        // Removes the current server from a copy; with only one server the result is empty.
        servers.remove(0);
        return servers;
    }

    public void saveServers(List<Server> servers) {
        // Sorts the caller's list in place before storing it.
        Collections.sort(servers, comparator);
        serverStore.saveDeviceValue(servers, "servers");
        // Clearing the cache instead of filling it makes the next getServers read the sorted list
        // back from the store.
        cachedServers.clear();
        notifyObservers(ChangeType.BATCH_UPDATE, null);
    }

    public void setDebugMode(boolean debugMode){
        if(this.debugMode != debugMode){
            this.debugMode = debugMode;
            notifyObservers(ChangeType.UPDATE, null);
        }
    }


    private static class PriorityComparator implements Comparator<Server> {

        @Override
        public int compare(Server lhs, Server rhs) {
            return compareByPriority(lhs, rhs);
        }

        public int compareByPriority(Server lhs, Server rhs) {
            // Orders by ascending priority value: a server with 100 sorts before one with 200 and
            // becomes the current server.
            return lhs.getPriority() - rhs.getPriority();
        }
    }
}
