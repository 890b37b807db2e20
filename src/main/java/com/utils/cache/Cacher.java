/*
 * Key-value cache contract, with a choice of LRU or FIFO eviction order.
 */
package com.utils.cache;

/*
 * 缓存接口
 */
public interface Cacher<K, V> {

    enum CachePolicy {
        LRUCache, FIFOCache,
    }

    void put(K key, V value);

    boolean contains(K key);

    V get(K key);

    void remove(K key);
}
