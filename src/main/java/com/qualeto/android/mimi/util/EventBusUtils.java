/*
 * Wraps the greenrobot default EventBus so that registration and unregistration can be requested
 * repeatedly without error, and so that posting is routed to the main thread.
 */
package com.qualeto.android.mimi.util;

public class EventBusUtils {
	public static void ensureRegistered(Object subscriber) {
		if (!de.greenrobot.event.EventBus.getDefault().isRegistered(subscriber)) {
			de.greenrobot.event.EventBus.getDefault().register(subscriber);
		}
	}

	public static void unregisterIfRegistered(Object subscriber) {
		if (de.greenrobot.event.EventBus.getDefault().isRegistered(subscriber)) {
			de.greenrobot.event.EventBus.getDefault().unregister(subscriber);
		}
	}

    public static void postEventAsync(final Object event) {
        // The post is handed to ThreadUtils.runOnMainThread, so subscribers receive it from the
        // main thread rather than from the caller's thread.
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                de.greenrobot.event.EventBus.getDefault().post(event);
            }
        });
    }
}
