/*
 * Delivers posted events synchronously, on the posting thread, to listeners registered for the
 * event's exact runtime class, in registration order.
 */
package com.qualeto.android.mimi.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class EventBus {
  /**
   * Keyed by event class; each set is synchronized and insertion-ordered, and registering the same
   * listener twice keeps one entry.
   */
  protected Map<Class<?>, Set<EventListener<?>>> listeners = new HashMap<Class<?>, Set<EventListener<?>>>();

  public <T> void register(Class<T> event, EventListener<T> listener) {
    Set<EventListener<?>> listenerSet = listeners.get(event);
    if (listenerSet == null) {
      listenerSet = Collections.synchronizedSet(new LinkedHashSet<EventListener<?>>());
      listeners.put(event, listenerSet);
    }
    listenerSet.add(listener);
  }

  public <T> void unregister(Class<T> event, EventListener<T> listener) {
    Set<EventListener<?>> listenerSet = listeners.get(event);
    if (listenerSet != null) {
      synchronized (listenerSet) {
        for (Iterator<EventListener<?>> iter = listenerSet.iterator(); iter.hasNext(); ) {
          if (iter.next() == listener) {
            iter.remove();
            break;
          }
        }
      }
    }
  }

  public void post(Object event) {
    // Lookup uses event.getClass(), so listeners registered for a superclass or interface get
    // nothing, and a null event throws NullPointerException.
    Set<EventListener<?>> listenerSet = listeners.get(event.getClass());
    if (listenerSet != null) {
      synchronized (listenerSet) {
        // Iterating a copy lets a listener unregister itself during dispatch without breaking the
        // loop.
        for (EventListener listener : new ArrayList<EventListener<?>>(listenerSet)) {
          listener.onEvent(event);
        }
      }
    }
  }
}
