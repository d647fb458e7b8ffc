/*
 * Serves secrets from an LruCache of 100 entries in front of SecretDao. getSecret reads through
 * the cache and fills it on a hit in the DAO. Saves write to both layers. delete and setBlocked
 * also update FeedCache through AppModels.
 */
package com.qualeto.android.mimi.models.cache.impl;

import android.database.sqlite.SQLiteDatabase;
import android.util.LruCache;

import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.cache.ObservableCache;
import com.qualeto.android.mimi.models.secret.SecretDao;
import com.qualeto.android.mimi.models.entities.secret.Secret;

import java.util.List;

public class SecretCache extends ObservableCache {

	private SecretDao secretDao;

	/**
	 * With the default sizeOf each entry counts as one, so at most 100 secrets stay in memory.
	 */
	private LruCache<String, Secret> secretCache = new LruCache<String, Secret>(100);

	public SecretCache(SQLiteDatabase db) {
		secretDao = new SecretDao(db);
	}

	public Secret getSecret(String secretId) {
		Secret secret = secretCache.get(secretId);

		if (secret == null) {
			secret = secretDao.findById(secretId);
			if (secret != null) {
				secretCache.put(secretId, secret);
			}
		}

		return secret;
	}

	public void clear() {
		secretDao.deleteAll();
		secretCache.evictAll();
	}

	public void saveAll(List<Secret> secrets) {
		for (Secret s : secrets) {
			cacheSecret(s);
		}
		secretDao.saveAll(secrets);
	}

	private void cacheSecret(Secret secret) {
		Secret cachedSecret = getSecret(secret.getId());
		// The given instance replaces any other cached object for the same id. getSecret runs
		// first and may load a stored copy into the cache on a miss, and that copy is then
		// overwritten.
		if (cachedSecret == null || cachedSecret != secret) {
			secretCache.put(secret.getId(), secret);
		}
	}

	public void save(Secret secret) {
		cacheSecret(secret);
		secretDao.save(secret);
		notifyObservers(ChangeType.UPDATE, secret.getId());
	}

	public void delete(String secretId) {
		// The secret is removed from the feed pages before its own row and cache entry, so pages
		// reading it during removal still find it.
		AppModels.getInstance().getFeedCache().removeSecret(secretId);
		secretDao.deleteById(secretId);
		secretCache.remove(secretId);
		notifyObservers(ChangeType.DELETE, secretId);
	}

	public void setBlocked(boolean blocked, Secret secret) {
		secret.setBlocked(blocked);
		secretCache.put(secret.getId(), secret);
		secretDao.save(secret);

		AppModels.getInstance().getFeedCache().blockSecret(blocked, secret);
	}
}
