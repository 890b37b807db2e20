/*
 * Access-ordered map bounded both by an entry count and by a weight budget set as a percentage of
 * the maximum heap. The subclass's sizeOf gives each value's weight. put frees weight by removing
 * the heaviest entries, then enforces the count by dropping the least recently used one. Apart
 * from the scan in evictLargest it does no locking, so callers such as FileCacher wrap it in their
 * own lock.
 */
package com.utils.cache;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class SizedCache<K, V extends Serializable> {
    private final int maxBytes;
    private final int maxCount;
    private final AtomicInteger currentBytes;
    
    protected LinkedHashMap<K, V> map;

    public SizedCache(int maxCount, int availableMemoryPercent) {
        if (availableMemoryPercent <= 0 || availableMemoryPercent >= 100) {
            throw new IllegalArgumentException("availableMemoryPercent must be in range (0 < % < 100)");
        }
        // For example, a 64 MB heap limit at 1 percent gives maxBytes 671088.
        this.maxBytes = (int) (Runtime.getRuntime().maxMemory() * (availableMemoryPercent / 100f));
        this.maxCount = maxCount;
        this.currentBytes = new AtomicInteger();
        this.map = new LinkedHashMap<K, V>(0, 1.1f, true);
    }

    public void put(K key, V value) {
        V oldValue = map.remove(key);
        if (oldValue != null) {
            currentBytes.addAndGet(-sizeOf(oldValue));
        }
        if (map.get(key) == null) {
            int valueSize = sizeOf(value);
            int currentSize = currentBytes.get();
            // A value at or over the whole budget is not stored, and because the old value was
            // already removed, the key ends up absent.
            if (valueSize >= maxBytes) {
            	// 太大了 do nothing
                return;
            }
            // Evicts the heaviest entries until the new value fits; evictLargest returns null once
            // the map is empty, which ends the loop.
            while (currentSize + valueSize > maxBytes) {
                V evictedValue = evictLargest();
                if (evictedValue != null) {
                    currentSize = currentBytes.addAndGet(-sizeOf(evictedValue));
                } else {
                    break;
                }
            }
            // Dropping one eldest entry is enough, since each put adds at most one.
            if (map.size() >= maxCount && !map.isEmpty()) {
                Map.Entry<K, V> presumedLRU = map.entrySet().iterator().next();
                V removedValue = map.remove(presumedLRU.getKey());
                if (removedValue != null) {
                    currentBytes.addAndGet(-sizeOf(removedValue));
                }
            }
            currentBytes.addAndGet(valueSize);
        }
        map.put(key, value);
    }

    public V remove(K key) {
        V value = map.remove(key);
        if (value != null) {
            currentBytes.addAndGet(-sizeOf(value));
        }
        return value;
    }

    public V get(K key) {
        return map.get(key);
    }


    protected abstract int sizeOf(V value);

    /**
     * This leaves currentBytes unchanged, so the caller subtracts the returned weight. Ties keep
     * the earliest, least recently used entry.
     */
    protected V evictLargest() {
        K keyToBeRemoved = null;
        Set<Map.Entry<K, V>> entries = map.entrySet();
        synchronized (map) {
            Integer maxSize = null;
            V chosenValue = null;
            for (Map.Entry<K, V> entry : entries) {
                if (chosenValue == null) {
                    keyToBeRemoved = entry.getKey();
                    chosenValue = entry.getValue();
                    maxSize = sizeOf(chosenValue);
                } else {
                    V value = entry.getValue();
                    int valueSize = sizeOf(value);
                    if (valueSize > maxSize) {
                        maxSize = valueSize;
                        keyToBeRemoved = entry.getKey();
                    }
                }
            }
        }
        return map.remove(keyToBeRemoved);
    }
}
