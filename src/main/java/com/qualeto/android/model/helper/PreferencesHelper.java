/*
 * Stores values as JSON strings in SharedPreferences: a public store given at construction, and a
 * per-user private store whose file is named after the user's phone number and opened lazily.
 * Reads check an in-memory cache of decoded values first, then decode the stored string and cache
 * the result. Saves and removes drop the cached entry before committing, so the next read decodes
 * the new value. A private read that misses moves a value from the public store, such as one saved
 * before login, into the private store. The static methods use a separate multi-process file and
 * skip the caches.
 */
package com.qualeto.android.model.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.model.service.UserService;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.RoboGuice;

@Singleton
public class PreferencesHelper {
    private static final Logger logger = LoggerFactory.getLogger(PreferencesHelper.class);

    private JacksonMapper jacksonMapper;

    private SharedPreferences publicPref;

    private SharedPreferences privatePref;

    /**
     * Decoded values by key, holding only what has been read since the last clean() or the last
     * write of that key.
     */
    private Map<String, Object> publicPrefCache;

    private Map<String, Object> privatePrefCache;

    /**
     * Maps each class to its TypeReference, so JacksonMapper.toTypeRef builds the reference only
     * once per class.
     */
    private Map<Class<?>, TypeReference<?>> typeRefCache;

    @Inject
    public PreferencesHelper(JacksonMapper jacksonMapper, SharedPreferences pref) {
        this.jacksonMapper = jacksonMapper;
        this.publicPref = pref;
        publicPrefCache = new HashMap<String, Object>();
        privatePrefCache = new HashMap<String, Object>();
        typeRefCache = new HashMap<Class<?>, TypeReference<?>>();
    }

    /**
     * Forgets the private store along with both caches, so the next private access looks up the
     * current user's phone number again. Stored data is left in place.
     */
    public void clean() {
        publicPrefCache.clear();
        privatePrefCache.clear();
        privatePref = null;
    }

    public void savePrivate(Object value, String key) {
        // With no phone number available, the value is dropped after logging and not kept for
        // later.
        if (getPrivatePref() == null) {
            logger.error("Save failed, privatePref is null");
        } else {
            try {
                privatePrefCache.remove(key);
                getPrivatePref().edit().putString(key, this.jacksonMapper.toJson(value)).commit();
            } catch (JacksonMapper.JacksonException e) {
                // Serialization failures are rethrown unchecked rather than logged.
                throw new RuntimeException(e);
            }
        }
    }

    public void savePublic(Object value, String key) {
        try {
            publicPrefCache.remove(key);
            this.publicPref.edit().putString(key, this.jacksonMapper.toJson(value)).commit();
        } catch (JacksonMapper.JacksonException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Public store, keyed by the name of the given id resource.
     */
    public void save(Object value, int keyResId) {
        // The key is the resource's entry name, so an id declared as foo is stored under "foo".
        savePublic(value, MainApplication.getContext().getResources().getResourceEntryName(keyResId));
    }

    public <V> V get(Class<V> clazz, int keyResId, V defValue) {
        return getPublic(clazz, MainApplication.getContext().getResources().getResourceEntryName(keyResId), defValue);
    }

    public void removePublic(String key) {
        publicPrefCache.remove(key);
        this.publicPref.edit().remove(key).commit();
    }

    public void removePrivate(String key) {
        if (getPrivatePref() == null) {
            logger.error("Remove failed, privatePref is null");
        } else {
            privatePrefCache.remove(key);
            getPrivatePref().edit().remove(key).commit();
        }
    }

    public <V> V getPublic(Class<V> clazz, String key, V defValue) {
        return getPublic(getTypeRef(clazz), key, defValue);
    }

    @SuppressWarnings("unchecked")
    public <V> V getPublic(TypeReference<V> valueTypeRef, String key, V defValue) {
        // A stored JSON null decodes to null and never counts as a cache hit. Such a key is
        // decoded again on every read and returns null, not defValue.
        V cacheValue = (V) publicPrefCache.get(key);
        if (cacheValue == null) {
            try {
                String rawValue = this.publicPref.getString(key, null);
                if (rawValue != null) {
                    V value = this.jacksonMapper.fromJson(rawValue, valueTypeRef);
                    publicPrefCache.put(key, value);
                    cacheValue = value;
                    return cacheValue;
                }
            } catch (Exception e) {
                // 转换失败不向上抛异常，把原来错误格式的数据清除掉
                logger.warn("Fail to get value by key=" + key + ", trash the old value.", e);
                // Any failure deletes the key, including a non-string value stored under it, so
                // later reads return defValue without retrying the bad data.
                this.removePublic(key);
            }

            return defValue;
        }
        return cacheValue;
    }

    @SuppressWarnings("unchecked")
    public <V> V getPrivate(Class<V> clazz, String key, V defValue) {
        return getPrivate(getTypeRef(clazz), key, defValue);
    }

    @SuppressWarnings("unchecked")
    public <V> V getPrivate(TypeReference<V> valueTypeRef, String key, V defValue) {
        V cacheValue = (V) privatePrefCache.get(key);
        if (cacheValue != null) return cacheValue;

        if (getPrivatePref() != null) {

            // The private store is checked first. The public store is consulted only when the
            // private store has no value.
            String rawValue = this.getPrivatePref().getString(key, null);
            // 如果登录之前保存了值
            if (rawValue == null) {
                try {
                    rawValue = this.publicPref.getString(key, null);
                } catch (Exception e) {
                    // Deletes a public value that cannot be read as a string, leaving rawValue
                    // null.
                    this.removePublic(key);
                }
                if (rawValue != null) {
                    // 原始值已是json，直接迁移，避免重复序列化
                    privatePrefCache.remove(key);
                    // The raw JSON is copied unchanged and the public copy is deleted, so the
                    // value exists in one store only.
                    this.getPrivatePref().edit().putString(key, rawValue).commit();
                    this.removePublic(key);
                }
            }
            if (rawValue != null) {
                try {
                    V value = this.jacksonMapper.fromJson(rawValue, valueTypeRef);
                    privatePrefCache.put(key, value);
                    return value;
                } catch (JacksonMapper.JacksonException e) {
                    // 转换失败不向上抛异常，把原来错误格式的数据清除掉
                    logger.warn("Fail to get value by key=" + key + ", trash the old value.", e);
                    // Removes the bad value from the private store, including a value just
                    // migrated from the public store.
                    this.removePrivate(key);
                }
            }
            return defValue;
        } else {
            // With no private store, the public store is not read as a fallback here.
            return defValue;
        }
    }

    @SuppressWarnings("unchecked")
    private <T> TypeReference<T> getTypeRef(Class<T> clazz) {
        TypeReference<T> typeRef = (TypeReference<T>) typeRefCache.get(clazz);
        if (null == typeRef) {
            typeRef = JacksonMapper.toTypeRef(clazz);
            typeRefCache.put(clazz, typeRef);
        }
        return typeRef;
    }

    public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        this.publicPref.registerOnSharedPreferenceChangeListener(listener);
        // The private store is registered only if it can be opened now, so a listener registered
        // before login does not hear private changes.
        if (this.getPrivatePref() != null)
            this.getPrivatePref().registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        this.publicPref.unregisterOnSharedPreferenceChangeListener(listener);
        if (this.getPrivatePref() != null)
            this.getPrivatePref().unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Opened on every call rather than held, and in MODE_MULTI_PROCESS so other processes share
     * the same file.
     */
    private static SharedPreferences getMultiProcessPreferences() {
        return MainApplication.getContext().getSharedPreferences(MainApplication.getContext().getPackageName()
                + "_preferences", Context.MODE_MULTI_PROCESS);
    }

    public static void put(Context context, boolean object, String key) {
        getMultiProcessPreferences().edit().putBoolean(key, object).commit();
    }

    public static boolean get(String key, boolean defaultValue) {
        return getMultiProcessPreferences().getBoolean(key, defaultValue);
    }

    public static void remove(String key) {
        getMultiProcessPreferences().edit().remove(key).commit();
    }

    // 读取app_user_info中保存的用户信息，读取后删除该值
    @Deprecated
    public UserService.AppUserInfo readAppUserInfo() {
        // Reads one JSON value stored under "default" in the app_user_info file.
        SharedPreferences sp = MainApplication.getContext().getSharedPreferences("app_user_info",
                Context.MODE_MULTI_PROCESS);
        String result = sp.getString("default", null);
        if (null != result) {
            try {
                return this.jacksonMapper.fromJson(result, getTypeRef(UserService.AppUserInfo.class));
            } catch (Exception e) {
                logger.error(e.toString(), e);
            } finally {
                // The finally block runs whether parsing succeeds or fails, so the value is read
                // at most once. The tmp entry is written in the same commit as the removal.
                final SharedPreferences.Editor editor = sp.edit();
                editor.putString("tmp", "tmp");
                editor.remove("default");
                editor.commit();
            }
        }

        // Returns null when nothing is stored or parsing failed.
        return null;
    }

    private SharedPreferences getPrivatePref() {
        // Retried on every call while null, so the store appears once a phone number is known. A
        // null phone number or any lookup exception leaves it null.
        if (privatePref == null) {
            try {
                // UserService is fetched from the RoboGuice injector at this point rather than
                // injected into the constructor.
                UserService userService = RoboGuice.getInjector(MainApplication.getContext()).getInstance(
                        UserService.class);
                String phoneNumber = userService.getAppUserInfo().getPhoneNumber();
                if (phoneNumber != null)
                    privatePref = MainApplication.getContext().getSharedPreferences(phoneNumber,
                            Context.MODE_MULTI_PROCESS);
            } catch (Exception e) {
                logger.warn(e.toString(), e);
            }
        }
        return privatePref;
    }

}
