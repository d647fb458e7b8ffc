/*
 * Caches feed modules in memory under a key built from feed type and type id. It reads through to
 * FeedModuleDao on a miss and writes through to it on save; saves notify observers with
 * BATCH_UPDATE and that key.
 */
package com.qualeto.android.mimi.models.cache.impl;

import android.database.sqlite.SQLiteDatabase;

import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.FeedColorizer;
import com.qualeto.android.mimi.models.cache.ObservableCache;
import com.qualeto.android.mimi.models.cache.ObservableCache.ChangeType;
import com.qualeto.android.mimi.models.secret.FeedModuleDao;
import com.qualeto.android.mimi.models.entities.Contact;
import com.qualeto.android.mimi.models.entities.secret.FeedModule;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.models.support.FileCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeedModuleCache extends ObservableCache {

    private static final Logger LOG = LoggerFactory.getLogger(FeedModuleCache.class);

    /**
     * Lookup and save both use FeedColorizer.toCacheKey, so both paths reach the same entry.
     */
    private HashMap<String, FeedModule> modules;
    private FeedModuleDao feedModuleDao;
    private FileCache store;

    private List<Contact> pendingContacts = new ArrayList<Contact>();
    private List<Contact> contacts = new ArrayList<Contact>();

    public FeedModuleCache(SQLiteDatabase database) {
        modules = new HashMap<String, FeedModule>();
        feedModuleDao = new FeedModuleDao(database);
        store = AppModels.getInstance().getFileCache();
    }

    /**
     * Hands out the live list, so changes made by callers show up here.
     */
    public List<Contact> getPendingContacts() {
        return pendingContacts;
    }

    public FeedModule getFeedModule(FeedType type, String typeId) {
        String key = FeedColorizer.toCacheKey(type, typeId);
        // Uses containsKey rather than a null check, so a DAO miss is cached as null. It is not
        // queried again until saveFeedModule puts a module under that key.
        if (!modules.containsKey(key)) {
            modules.put(key, feedModuleDao.find(type, typeId));
        }

        return modules.get(key);
    }

    /**
     * Memory is updated before the DAO write, so if the save throws, the new module is still in
     * the cache.
     */
    public void saveFeedModule(FeedModule module) {
        String key = FeedColorizer.toCacheKey(module.getFeedType(), module.getFeedTypeId());
        modules.put(key, module);
        feedModuleDao.save(module);
        notifyObservers(ChangeType.BATCH_UPDATE, key);
    }
}
