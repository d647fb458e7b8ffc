/*
 * Brings the on-disk file cache up to version 2. needsUpgrade compares the stored version with
 * that target. upgrade walks each step from the stored version upward, saving the step's number
 * before running it and saving 2 at the end. Only the step from version 1 does work: it reads and
 * rewrites each listed key, deleting any entry that fails. It then renames or copies the cache
 * directory into the folder for the next version.
 */
package com.qualeto.android.mimi.util;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.support.FileCache;

public class CacheUpgrader {

    private static final Logger LOG = LoggerFactory.getLogger(CacheUpgrader.class);
    /**
     * Fetched once, when the class is first used, so AppModels must already hold its file cache by
     * then; every method here shares this one store.
     */
    private static FileCache cacheStore = AppModels.getInstance().getFileCache();
    private static final int PRIOR_VERSION = 1;
    private static final int NEW_VERSION = 2;
    /**
     * Only these keys are read and rewritten in the step from version 1.
     */
    private static String[] cacheKeys = new String[] { "mqtt",
            "notifications_count", "config", "syncedContacts", "quota",
            "max_as_read_msg_ids", "localComments", "hasReadVoices",
            "circlePollContacts", "recent_contacts" };

    public static boolean needsUpgrade() {
        return NEW_VERSION > cacheStore.getVersion();
    }

    public static void upgrade() {
        int version = cacheStore.getVersion();
        if (NEW_VERSION > version) {
            // Example: a stored version of 0 runs i=0, which has no case, then i=1, which runs
            // upgradeAppCache(1); a stored 1 runs only i=1; a stored 2 or more never enters this
            // block.
            for (int i = version; i < NEW_VERSION; i++) {
                // The version is saved before each step runs, so a run that stops partway starts
                // again from that step on the next call.
                cacheStore.setVersion(i);
                switch(i) {
                case PRIOR_VERSION:
                    upgradeAppCache(i);
                    break;
                }
            }
            cacheStore.setVersion(NEW_VERSION);
        }
    }

    // Rewrites each known cache entry, then moves the cache directory to the next version
    private static void upgradeAppCache(int version) {
        for (String key : cacheKeys) {
            try {
                String data = cacheStore.readText(key, true);
                // Blank or missing data is skipped, leaving that entry as it was.
                if (org.apache.commons.lang.StringUtils.isNotBlank(data)) {
                    cacheStore.writeText(key, data, true, true);
                }
            } catch (Exception e) {
                LOG.warn("Upgrade file failed " + key, e);
                try {
                    cacheStore.getCacheFile(key, true).delete();
                } catch (Exception e1) {
                    // ignored
                }
            } catch (OutOfMemoryError e) {
                System.gc();
                File f = cacheStore.getCacheFile(key, true);
                com.crashlytics.android.Crashlytics.logException(new Exception("OutOfMemoryError:" + key
                        + (f == null ? "" : f.length()), e));
                LOG.warn("Upgrade file failed " + key, e);
                try {
                    cacheStore.getCacheFile(key, true).delete();
                } catch (Exception e1) {
                    // ignored
                }
            }
        }
        migrateVersionDir(version, version + 1);
    }

    private static void migrateVersionDir(int oldVersion, int newVersion) {
        File parent = cacheStore.getDir(true);
        File oldDir = new File(parent, String.valueOf(oldVersion));
        File newDir = new File(parent, String.valueOf(newVersion));
        // A folder named after the old version is renamed; otherwise every entry under the parent
        // is copied into the new folder, keeping file dates.
        if (oldDir.exists()) {
            oldDir.renameTo(newDir);
        } else {
            File[] oldDirs = parent.listFiles();
            // listFiles returns null when the parent is not a readable directory.
            if (oldDirs == null) {
                LOG.error("Upgrade version error! Cache Dir has broken!");
            } else {
                for (File f : oldDirs) {
                    try {
                        org.apache.commons.io.FileUtils.copyDirectory(f, newDir, true);
                    } catch (IOException e) {
                        // A copy failure is logged for that entry, and the loop goes on with the
                        // rest.
                        LOG.error("Upgrade error when copy " + f.getPath() + " to " + newDir.getPath(), e);
                    }
                }
            }
        }
    }

}
