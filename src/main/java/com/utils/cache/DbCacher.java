/*
 * Keeps database-backed entities in a LinkedHashMap capped at maxSize entries and mirrors each
 * change to storage through the entities' own save and delete. The constructor runs the given
 * query once and loads every row it returns. put, get and remove take the write lock, and contains
 * takes the read lock. Each eviction, whether from replacing a key or from overflow, removes the
 * map entry, deletes the entity and calls onEntryReplaced. The first entry is the one evicted on
 * overflow: under LRU that is the least recently used, under FIFO the oldest insertion.
 */
package com.utils.cache;

import com.j256.ormlite.stmt.QueryBuilder;
import com.utils.Logger;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DbCacher<K, V extends DbCacher.CacheEntity> implements Cacher {
	/**
	 * 对象必须要有Key值 
	 */
	public interface CacheEntity {
		/**
		 * loadEntries casts this result to K, so it must match the key type callers pass to put.
		 */
		String getKey();  
		void updateTs();
		void save();
		void delete();
	}
	
   @Override
   public void put(Object key, Object value) {
        putLocked((K)key, (V) value);
    }
    @Override
    public Object get(Object key) {
        return getLocked((K)key);
    }
	
    protected LinkedHashMap<K, V> map;
    protected ReadWriteLock lock;

    protected int maxSize;
    protected int size;

    protected CachePolicy policy;
	/**
	 * An SQLException from the query is only logged and leaves the map empty.
	 */
	public DbCacher(QueryBuilder<V,?> queryBuilder, CachePolicy policy, int max) {
		this.maxSize = max;
        this.lock = new ReentrantReadWriteLock();
        this.policy = policy;
        if (this.policy == CachePolicy.LRUCache) {
        	// Access order (true) makes every get move its entry to the end, so the first entry is
        	// the least recently used.
        	map = new LinkedHashMap<K, V>(0, 0.75f, true);
        } else {
        	map = new LinkedHashMap<K, V>(0, 0.75f, false);        	
        }
		try {
			List<V> list = queryBuilder.query();
			loadEntries(list);
		} catch (SQLException e) {
			Logger.error("DBCacher", e);
		}
	}
    
    @Override
    public boolean contains(Object key) {
    	try {
    		lock.readLock().lock();
	    	return map.containsKey(key);
    	} finally {
    		lock.readLock().unlock();
    	}
    }
    public V getAndTouch(K key) {
        if (key == null) {
            throw new NullPointerException("key == null");
        }

        V entity = map.get(key);
        if (entity != null) {
        	entity.updateTs();
        }
        return entity;
    }
    /**
     * This takes the write lock even for a read, because an access-ordered get reorders the map
     * and updateTs changes the entity.
     */
    public V getLocked(K key) {
    	try {
    		lock.writeLock().lock();
    		return getAndTouch(key);    		
    	} finally {
    		lock.writeLock().unlock();
    	}
    }
    
    /**
     * This does no locking itself; putLocked wraps it. Replacing a key deletes the old entity
     * first. Otherwise, at the cap, the first entry is evicted: with maxSize 2 holding A and B,
     * putting C deletes A and leaves B and C.
     */
    public void put2(K key, V entity) {
        if (key == null || entity == null) {
            throw new NullPointerException("null");
        }

        V oldValue = map.get(key);
        if (oldValue != null) {
            evict(key, oldValue, entity);
        } else {
            if (size >= maxSize && !map.isEmpty()) {
                Map.Entry<K, V> presumedLRU = map.entrySet().iterator().next();
                evict(presumedLRU.getKey(), presumedLRU.getValue(), null);
            }
        }
        entity.updateTs();
        entity.save();
        map.put(key, entity);
        size++;
    }
    public void putLocked(K key, V entity) {
    	try {
    		lock.writeLock().lock();
    		put2(key, entity);
    	} finally {
    		lock.writeLock().unlock();
    	}    	
    }
    
    /**
     * A missing key still reaches evict with a null old value, which removes nothing but still
     * calls onEntryReplaced.
     */
    public void removeEntry(K key) {
        if (key == null) {
            throw new NullPointerException("null");
        }
        V oldValue = map.get(key);
        evict(key, oldValue, null);
    }
    @Override
    public void remove(Object key) {
    	try {
    		lock.writeLock().lock();
    		removeEntry((K)key);
    	} finally {
    		lock.writeLock().unlock();
    	}    	
    }

    protected void evict(K key, V oldValue, V newValue) {
        if (key != null && oldValue != null) {
            map.remove(key);
			oldValue.delete();
            size--;
        }
        onEntryReplaced(key, oldValue, newValue);
    }
    
    protected void onEntryReplaced(K key, V oldValue, V newValue) {
    }
    
    /**
     * Replaces the map contents with the list, keyed by getKey. A list longer than maxSize is
     * still loaded in full after the warning, and each later put of a new key evicts one entry.
     */
    protected void loadEntries(List<V> entries) {
    	if (null == entries)
    		return;
    	Logger.debug("DBCacher", "load count:" + entries.size());
    	if (maxSize < entries.size()) {
    		Logger.warn("DBCacher", "max is less than load count.");
        }
		this.map.clear();
		for (V entity : entries) {
			K key = (K) entity.getKey();
			this.map.put(key, entity);
		}
		// The size is read from the map, so entities sharing a key count once, and the later
		// entity wins.
		this.size = this.map.size();
		Logger.info("DBCacher", "load succ!");
    }
}
