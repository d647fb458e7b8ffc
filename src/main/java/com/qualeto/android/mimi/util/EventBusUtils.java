package com.qualeto.android.mimi.util;

public class EventBusUtils {
	public static void ensureRegistered(Object subscriber) {
		if (!b.a.a.c_2.a().b(subscriber)) {
			b.a.a.c_2.a().a(subscriber);
		}
	}

	public static void unregisterIfRegistered(Object subscriber) {
		if (b.a.a.c_2.a().b(subscriber)) {
			b.a.a.c_2.a().c(subscriber);
		}
	}

    public static void postEventAsync(final Object event) {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                b.a.a.c_2.a().d(event);
            }
        });
    }
}
