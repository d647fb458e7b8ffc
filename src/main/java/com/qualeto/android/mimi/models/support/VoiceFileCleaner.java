/*
 * Deletes old voice recordings at most once a day, on a background thread. cleanOldVoiceFiles
 * checks the last run time kept in the device preferences and stores the new time. It then removes
 * the whole chat_voice directory on external storage, plus every top-level entry of
 * VoicePaths.getVoiceDir() older than seven days, keeping the nomedia marker.
 */
package com.qualeto.android.mimi.models.support;

import android.os.Environment;

import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.soundtouch.VoicePaths;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VoiceFileCleaner {

    private static VoiceFileCleaner instance;
    private static final Logger logger = LoggerFactory.getLogger(VoiceFileCleaner.class);
    private static final String voiceDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/chat_voice/";
    private PreferenceStore preferences = AppModels.getInstance().getPreferenceStore();

    public static VoiceFileCleaner getInstance()
    {
        if(instance==null)
            instance = new VoiceFileCleaner();
        return instance;
    }

    private VoiceFileCleaner()
    {
    }

    public void cleanOldVoiceFiles()
    {
        if(isCleanupDue())
        {
            // Stored before the thread starts, so a second call during the cleanup finds it not
            // due, and a failed run is not retried for a day.
            preferences.saveDeviceValue(System.currentTimeMillis(), "last_clean_voice_files_time");
            final Thread t = new Thread(){

                @Override
                public void run()
                {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
                    try {
                        org.apache.commons.io.FileUtils.deleteDirectory(new File(voiceDir));
                    } catch (IOException e) {
                        logger.error(e.getMessage());
                    }

                    File basePath = new File(VoicePaths.getVoiceDir());

                    // listFiles returns null when the directory is missing or cannot be read,
                    // which leaves nothing to do.
                    File[] files = basePath.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            if (org.apache.commons.lang.StringUtils.equals(file.getName(), VoicePaths.NOMEDIA_NAME)) {
                                continue;
                            }

                            long lastModified = file.lastModified();
                            // Seven days is 604,800,000 milliseconds; subdirectories are judged by
                            // their own modification time and, if old enough, deleted whole.
                            if (System.currentTimeMillis() - lastModified > 7L * 24 * 60 * 60 * 1000) {
                                org.apache.commons.io.FileUtils.deleteQuietly(file);
                            }
                        }
                    }
                }
            };
            t.start();
        }

    }

    private boolean isCleanupDue() {
        long lastCleanTime = preferences.getDeviceValue(long.class, "last_clean_voice_files_time", 0L);
        // Due on the first run (stored value 0) or after more than 86,400,000 ms; a run 25 hours
        // ago is 90,000,000 ms back and so is due.
        return (lastCleanTime == 0 || System.currentTimeMillis() - lastCleanTime > 24L * 60 * 60 * 1000 /*24hr */);
    }
}
