package com.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide in-memory key/value store for passing small texts between screens. Nothing is
 * persisted.
 */
public class CacheStore {
    private static CacheStore instance = null;

    public static synchronized CacheStore getInstance() {
        if (instance == null) {
            instance = new CacheStore();
        }
        return instance;
    }

    private final Map<String, String> values = new HashMap<String, String>();

    private CacheStore() {
    }

    public synchronized void put(String key, String value) {
        values.put(key, value);
    }

    /**
     * Returns null for a key that was never put or has been removed.
     */
    public synchronized String getString(String key) {
        return values.get(key);
    }

    public synchronized void remove(String key) {
        values.remove(key);
    }
}
