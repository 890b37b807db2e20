/*
 * A LinkedHashMap kept in access order. After an insert pushes its size past maxSize, the least
 * recently used entry is dropped. get and storeEntry are synchronized.
 */
package com.norbelix.mobile.lbs.tracking;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruCache extends LinkedHashMap {

    private final int maxSize;

    public LruCache() {
        this(1000);
    }

    public LruCache(final int max) {
        // accessOrder means whether it maintains LRU order
        super(max, 0.75f, true);
        maxSize = max;
    }

    @Override
    protected synchronized boolean removeEldestEntry(final Map.Entry eldest) {
        // Called after each insertion. With maxSize 1000, the 1001st distinct key evicts the least
        // recently accessed entry.
        return size() > maxSize;
    }

    @Override
    public synchronized Object get(Object o) {
        return super.get(o);
    }

    @Override
    public Object put(Object o, Object o1) {
        // The key is cast to String, so a key of any other type throws ClassCastException.
        return storeEntry((String) o, o1);
    }

    public synchronized Object storeEntry(String key, Object value) {
        return super.put(key, value);
    }
}
