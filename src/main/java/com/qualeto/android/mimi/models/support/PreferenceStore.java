/*
 * Stores settings as JSON strings in two SharedPreferences files: a device file named after the
 * package, and a per-user file named after the current user's phone number, which getUserPrefs
 * opens when first needed. Reads go through a memory cache per file, and any write or remove of a
 * key evicts that key. getUserValue moves values it finds only in the device file into the user
 * file. Change listeners are kept in a list so switchUserPrefs can attach them to the next user's
 * file, while the static putLong and getLong work on the device file directly, without JSON or
 * caching.
 */
package com.qualeto.android.mimi.models.support;

import android.content.Context;
import android.content.SharedPreferences;

import com.fasterxml.jackson.core.type.TypeReference;
import com.qualeto.common.api.ApiErrors;
import com.qualeto.common.api.ApiErrors.ApiServerException;
import com.qualeto.android.mimi.app.MainApplication;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.service.UserService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// cache and merge preferences
public class PreferenceStore {

    private static final Logger logger = LoggerFactory.getLogger(PreferenceStore.class);
    private ApiErrors json = AppModels.getInstance().getJsonMapper();
    private SharedPreferences devicePrefs = MainApplication.getInstance()
            .getSharedPreferences(MainApplication.getInstance().getPackageName() + "_preferences",
                    Context.MODE_MULTI_PROCESS);
    /**
     * Caches are keyed by key alone, so a key has to be read with the same type everywhere; a null
     * result is never served from cache.
     */
    private Map<String, Object> memoryCache = new HashMap<String, Object>();
    private Map<String, Object> userMemoryCache = new HashMap<String, Object>();
    private Map<Class<?>, TypeReference<?>> typeRefCache = new HashMap<Class<?>, TypeReference<?>>();
    private SharedPreferences userPrefs;
    private List<SharedPreferences.OnSharedPreferenceChangeListener> listeners = new ArrayList<SharedPreferences.OnSharedPreferenceChangeListener>();




    /**
     * After reset, the next user read or write asks UserService again for the current user's file.
     */
    public void reset() {
        memoryCache.clear();
        userMemoryCache.clear();
        listeners.clear();
        userPrefs = null;
    }

    /**
     * Renames fromUser.xml to toUser.xml under getPrefsDir so the settings carry over, then opens
     * the file under the new name and registers every listed listener on it.
     */
    public void switchUserPrefs(String fromUser, String toUser) {
        // 切换用户信息
        // 先重命名xml文件
        File oldFile = new File(getPrefsDir()+fromUser+".xml");
        File newFile = new File(getPrefsDir()+toUser+".xml");
        oldFile.renameTo(newFile);
        userPrefs = MainApplication.getInstance().getSharedPreferences(toUser, Context.MODE_MULTI_PROCESS);
        for(SharedPreferences.OnSharedPreferenceChangeListener listener : listeners){
            userPrefs.registerOnSharedPreferenceChangeListener(listener);
        }
    }

    public void saveUserValue(Object value, String key) {
        // With no user file yet, the value is dropped with an error log rather than written to the
        // device file.
        if (getUserPrefs() == null) {
            logger.error("Save failed, privatePref is null");
            return;
        }
        try {
            // Evicting first means the next read deserializes the newly committed string.
            userMemoryCache.remove(key);
            getUserPrefs().edit().putString(key, json.serialize(value)).commit();
        } catch (ApiServerException e) {
            throw new RuntimeException(e);
        }
    }

    public void saveDeviceValue(Object value, String key) {
        try {
            memoryCache.remove(key);
            devicePrefs.edit().putString(key, json.serialize(value)).commit();
        } catch (ApiServerException e) {
            throw new RuntimeException(e);
        }
    }

    public void removeDeviceValue(String key) {
        memoryCache.remove(key);
        // apply writes in the background, whereas both saves and the user-side remove use commit,
        // which writes before returning.
        devicePrefs.edit().remove(key).apply();
    }

    public void removeUserValue(String key) {
        if (getUserPrefs() == null) {
            logger.error("Remove failed, privatePref is null");
            return;
        }
        userMemoryCache.remove(key);
        getUserPrefs().edit().remove(key).commit();
    }

    @SuppressWarnings("unchecked")
    public <V> V getDeviceValue(Class<V> vClass, String key, V defaultValue) {
        return getDeviceValue(toTypeReference(vClass), key, defaultValue);
    }

    /**
     * Lookup order is memory cache, then device file; an absent key returns defaultValue without
     * caching it, and a value that fails to read or deserialize is logged and deleted, so later
     * calls get defaultValue.
     */
    @SuppressWarnings("unchecked")
    public <V> V getDeviceValue(TypeReference<V> tRef, String key, V defaultValue) {
        String jsonStr;
        Object obj = memoryCache.get(key);
        if (obj != null) {
            defaultValue = (V) obj;
        } else {
            try {
                jsonStr = devicePrefs.getString(key, null);
                if (jsonStr != null) {
                    obj = json.deserialize(jsonStr, tRef);
                    memoryCache.put(key, obj);
                    defaultValue = (V) obj;
                }
            } catch (Exception e) {
                logger.warn("Fail to get value by key=" + key + ", trash the old value.", e);
                removeDeviceValue(key);
            }
        }
        return defaultValue;
    }

    @SuppressWarnings("unchecked")
    public <V> V getUserValue(Class<V> vClass, String key, V defaultValue) {
        return getUserValue(toTypeReference(vClass), key, defaultValue);
    }

    /**
     * Lookup order is memory cache, user file, then device file, and with no user file
     * defaultValue is returned. Example: a key stored only in the device file is copied into the
     * user file, removed from the device file, deserialized and cached.
     */
    @SuppressWarnings("unchecked")
    public <V> V getUserValue(TypeReference<V> tRef, String key, V defaultValue) {
        String jsonStr;
        Object obj = userMemoryCache.get(key);
        if (obj != null) {
            defaultValue = (V) obj;
        } else {
            if (getUserPrefs() != null) {
                jsonStr = getUserPrefs().getString(key, null);
                if (jsonStr == null) {
                    try {
                        // SharedPreferences.getString throws ClassCastException when the key holds
                        // a non-string value, such as one written by putLong; that entry is
                        // deleted and jsonStr stays null.
                        jsonStr = devicePrefs.getString(key, null);
                    } catch (Exception e) {
                        removeDeviceValue(key);
                    }
                    if (jsonStr != null) {
                        // Committed to the user file before the device entry is removed, so the
                        // value stays in at least one of the files.
                        getUserPrefs().edit().putString(key, jsonStr).commit();
                        removeDeviceValue(key);
                    }
                }

                if (jsonStr != null) {
                    try {
                        obj = json.deserialize(jsonStr, tRef);
                        userMemoryCache.put(key, obj);
                        defaultValue = (V) obj;
                    } catch (ApiServerException e) {
                        logger.warn("Fail to get value by key=" + key + ", trash the old value.", e);
                        removeUserValue(key);
                    }
                }
            }
        }
        return defaultValue;
    }

    @SuppressWarnings("unchecked")
    private <T> TypeReference<T> toTypeReference(Class<T> tClass) {
        // One TypeReference per Class is built and then reused, e.g. for boolean.class across
        // every switch lookup.
        TypeReference<T> tRef = (TypeReference<T>) typeRefCache.get(tClass);
        if (tRef == null) {
            tRef = ApiErrors.typeReferenceOf(tClass);
            typeRefCache.put(tClass, tRef);
        }
        return tRef;
    }

    public void addListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        listeners.add(listener);
        devicePrefs.registerOnSharedPreferenceChangeListener(listener);
        // With no user file yet, the listener is attached only to the device file; switchUserPrefs
        // attaches it later from the list.
        if(getUserPrefs()!=null){
            getUserPrefs().registerOnSharedPreferenceChangeListener(listener);
        }
    }

    public void removeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        listeners.remove(listener);
        devicePrefs.unregisterOnSharedPreferenceChangeListener(listener);
        if(getUserPrefs()!=null){
            getUserPrefs().unregisterOnSharedPreferenceChangeListener(listener);
        }
    }



    // ================ device preferences opened in multi-process mode so they can be shared among processes ========

    private static SharedPreferences devicePreferences(){
        return MainApplication.getInstance()
                .getSharedPreferences(MainApplication.getInstance().getPackageName() + "_preferences",
                        Context.MODE_MULTI_PROCESS);
    }

    /**
     * Stores a native long rather than JSON and skips memoryCache, so the key should be read back
     * with getLong; getDeviceValue would find a non-string there and delete it.
     */
    public static void putLong(Context context, long value, String key)
    {
        devicePreferences().edit().putLong(key, value).commit();
    }

    public static Long getLong(String key, long defaultValue)
    {
        return devicePreferences().getLong(key, defaultValue);
    }



    /**
     * Opened from the current user's phone number; while there is no user info or phone number, or
     * the lookup throws and is logged, it stays null and the next call tries again.
     */
    private SharedPreferences getUserPrefs() {
        if (userPrefs == null) {
            try {
                UserService.AppUserInfo userInfo = AppModels.getInstance().getUserService().getAppUserInfo();
                if (userInfo != null && userInfo.getPhoneNumber() != null) {
                    userPrefs = MainApplication.getInstance().getSharedPreferences(
                            userInfo.getPhoneNumber(), Context.MODE_MULTI_PROCESS);
                }
            } catch (Exception e) {
                logger.warn(e.toString(), e);
            }
        }
        return userPrefs;
    }

    /**
     * Fixed path built from /data/data/ and the package name, ending in a slash so switchUserPrefs
     * can append a file name.
     */
    public static String getPrefsDir(){
        return "/data/data/"
                + MainApplication.getInstance().getPackageName()
                + "/shared_prefs/";
    }
}
