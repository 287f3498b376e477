/*
 * A keyed listener registry: register adds a listener once per key, unregister removes it, and
 * fire calls every listener of that key in registration order.
 */
package com.example.win.koo.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listeners registered by key; fire calls every listener of that key with the given arguments.
 */
public class Kvo {

    public interface Listener {
        void onEvent(Object... args);
    }

    private final Map<String, List<Listener>> listeners = new HashMap<String, List<Listener>>();

    public synchronized void register(String key, Listener l) {
        List<Listener> list = listeners.get(key);
        // A key's list is created on its first register and kept even after it empties.
        if (list == null) {
            list = new ArrayList<Listener>();
            listeners.put(key, list);
        }
        if (!list.contains(l)) {
            list.add(l);
        }
    }

    public synchronized void unregister(String key, Listener l) {
        List<Listener> list = listeners.get(key);
        if (list != null) {
            list.remove(l);
        }
    }

    public void fire(String key, Object... args) {
        List<Listener> copy;
        synchronized (this) {
            List<Listener> list = listeners.get(key);
            if (list == null) {
                return;
            }
            // A listener may unregister itself while it is called.
            copy = new ArrayList<Listener>(list);
        }
        // Listeners run outside the lock, so one may register, unregister or fire again without
        // deadlocking or changing this loop.
        for (Listener l : copy) {
            l.onEvent(args);
        }
    }
}
