/*
 * Runs work off the main thread on one lazily created single-thread executor, so background
 * commands run one at a time in submission order, and posts work to the main looper through a
 * lazily created shared Handler.
 */
package com.qualeto.android.mimi.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtils {
    private static ExecutorService executor;
    private static Handler mainHandler;

    public static void runInBackground(Runnable command) {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.execute(command);
    }

    public static void runOnMainThread(Runnable runnable) {
        postOnMainThread(runnable, 0);
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        postOnMainThread(runnable, delayMillis);
    }

    public static Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    private static void postOnMainThread(Runnable runnable, long delayMillis) {
        // Called only so that mainHandler is created if still null before it is used directly.
        getMainHandler();
        mainHandler.postDelayed(runnable, delayMillis);
    }
}
