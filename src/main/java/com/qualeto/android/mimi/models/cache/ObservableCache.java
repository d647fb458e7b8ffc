/*
 * Base for caches that tell registered observers about changes. Subclasses call notifyObservers
 * with a change type and an optional key. The event is handed to ThreadUtils.runOnMainThread,
 * whose Runnable calls each observer while holding the lock on the observer list.
 */
package com.qualeto.android.mimi.models.cache;

import com.qualeto.android.mimi.util.ThreadUtils;

import java.util.ArrayList;

public class ObservableCache {

    public static enum ChangeType {
        UPDATE,
        DELETE,
        BATCH_UPDATE
    }

    public static interface Observer2 {
        void onChanged(ChangeEvent e);
    }

    public static final class ChangeEvent {
        private ChangeType type;
        private String key;

        public ChangeEvent (ChangeType type, String key) {
            this.type = type;
            this.key = key;
        }

        public ChangeType getType() {
            return type;
        }

        public String getKey() {
            return key;
        }
    }

    protected final ArrayList<ObservableCache.Observer2> observers = new ArrayList<ObservableCache.Observer2>();

    protected void notifyObservers(ChangeType type, String key) {
        final ChangeEvent event = new ChangeEvent(type, key);
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (observers) {
                    Observer2 observer;
                    // Walking from the end calls the newest observer first. Because the lock is
                    // reentrant on the same thread, an observer can remove itself inside onChanged
                    // without the next one being skipped.
                    for (int i = observers.size() - 1; i >= 0; --i) {
                        observer = observers.get(i);
                        observer.onChanged(event);
                    }
                }
            }
        });
    }

    public void addObserver(Observer2 observer) {
        if (observer == null) {
            throw new IllegalArgumentException("The observer is null.");
        }
        synchronized (observers) {
            // Adding the same observer twice has no effect, so each observer gets an event once.
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        }
    }

    public void removeObserver(Observer2 observer) {
        if (observer == null) {
            return;
        }
        synchronized (observers) {
            int pos = observers.indexOf(observer);
            if (pos != -1) {
                observers.remove(pos);
            }
        }
    }

}
