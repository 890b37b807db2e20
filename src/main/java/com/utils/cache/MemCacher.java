/*
 * Keeps a count-bounded LinkedHashMap of Serializable keys and values, whose starting contents
 * come from a protobuf CacherData file at the path cacheName. Each stored node holds a key and a
 * value as separate Java-serialized byte arrays, read back through CacheObjectInputStream. put,
 * get and remove take the write lock, while contains and entries take the read lock. A put, or the
 * removal of a present key, sets dirty, which the constructor clears once loading is done. On
 * overflow the first entry in the policy's map order is evicted.
 */
package com.utils.cache;

import com.google.protobuf.InvalidProtocolBufferException;
import com.utils.Logger;
import com.utils.storage.ExternalStorage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import proto.CacherPersistence;

public class MemCacher<K, V extends Serializable> implements Cacher {
    @Override
    public void put(Object key, Object value) {
        putLocked((K)key, (V) value);
    }
    
    /**
     * This is the path of the persistence file; the constructor creates its parent directory.
     */
    protected String cacheName;
    
    protected LinkedHashMap<K, V> map;
    protected ReadWriteLock lock;

    protected int maxCount;
    protected int size;
    protected boolean dirty;

    protected CachePolicy policy;
	public MemCacher(String name, CachePolicy policy, int max) {
		this.cacheName = name;
		this.maxCount = max;
        this.lock = new ReentrantReadWriteLock();
        this.policy = policy;
        if (this.policy == CachePolicy.LRUCache) {
        	map = new LinkedHashMap<K, V>(0, 0.75f, true);
        } else {
        	map = new LinkedHashMap<K, V>(0, 0.75f, false);        	
        }
        load();
        ExternalStorage.getInstance().createDir(ExternalStorage.getInstance().getParentPath(name)); // 创建存放目录
        dirty = false;
	}
    
    /**
     * Returns a snapshot of the Map.Entry objects in the map's current order, eldest first, taken
     * under the read lock.
     */
    public Object[] entries() {
    	lock.readLock().lock();
    	Object[] entries = map.entrySet().toArray();
    	lock.readLock().unlock();
    	return entries;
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
    /**
     * This does no locking and, unlike DbCacher, no timestamp update; getLocked wraps it.
     */
    public V peek(K key) {
        if (key == null) {
            throw new NullPointerException("key == null");
        }
        return map.get(key);
    }
    /**
     * This takes the write lock, not the read lock, because an LRU map's get moves the entry to
     * the end.
     */
    public V getLocked(K key) {
    	try {
    		lock.writeLock().lock();
    		return peek(key);
    	} finally {
    		lock.writeLock().unlock();
    	}
    }
    /**
     * putLocked supplies the lock. At the cap, a new key evicts the first entry: with maxCount 2
     * and LRU holding A and B, a get(A) makes the order B, A, so putting C drops B.
     */
    public void put2(K key, V entity) {
        if (key == null || entity == null) {
            throw new NullPointerException("null");
        }

        V oldValue = map.get(key);
        if (oldValue != null) {
            evict(key, oldValue, entity);
        } else {
            if (size >= maxCount && !map.isEmpty()) {
                Map.Entry<K, V> presumedLRU = map.entrySet().iterator().next();
                evict(presumedLRU.getKey(), presumedLRU.getValue(), null);
            }
        }
        map.put(key, entity);
        size ++;
        dirty = true;
    }
    public void putLocked(K key, V entity) {
    	try {
    		lock.writeLock().lock();
    		put2(key, entity);
    	} finally {
    		lock.writeLock().unlock();
    	}    	
    }
    
    @Override
    public Object  get(Object key) {
        return getLocked((K)key);
    }

    /**
     * dirty is set only when the key exists; an absent key changes nothing but still reaches
     * onEntryReplaced.
     */
    public void removeEntry(K key) {
        if (key == null) {
            throw new NullPointerException("null");
        }
        V oldValue = map.get(key);
        if (oldValue != null) {
        	dirty = true;
        }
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
            size --;
        }
        onEntryReplaced(key, oldValue, newValue);
    }
    
    protected void onEntryReplaced(K key, V oldValue, V newValue) {
    }
    
    /**
     * A missing file leaves the map empty, and so does an unparsable one after a warning. If the
     * stored count exceeds maxCount, nothing is loaded at all. Otherwise each node is restored on
     * its own, and a node that fails to deserialize is logged and skipped.
     */
    protected void load() {
		byte[] data = ExternalStorage.getInstance().readFile(cacheName);
		if (null == data) {
			return;
		}
		
		CacherPersistence.CacherData cd = null;
		try {
			cd = CacherPersistence.CacherData.parseFrom(data);
		} catch (InvalidProtocolBufferException e) {
			Logger.warn("mem cacher", "parse from data fail.");
			return;
		}
    	int cnt = cd.getNodeCurCount();
    	Logger.debug("mem cacher", "load count:" + cnt);
    	if (maxCount < cnt) {
    		Logger.warn("mem cacher", "max is less than load count.");
        } else {
			int succ = 0;
			this.map.clear();
			for (int i = 0; i < cnt; i++) {
				 CacherPersistence.CacherNode cn = cd.getNodes(i);
				 try {
					K key =  (K) deserialize(cn.getKey().toByteArray());
					V val = (V) deserialize(cn.getData().toByteArray());
					map.put(key, val);
					succ ++;
				} catch (Exception e) {
					Logger.error("mem cacher", e);
				}										
			}
			// Only nodes restored without error are counted, so skipped nodes do not inflate size.
			this.size = succ;
			Logger.info("mem cacher", "load succ!");
        }
    }
    private Object deserialize(byte[] data) throws IOException, ClassNotFoundException {
        ObjectInputStream ois = new CacheObjectInputStream(new ByteArrayInputStream(data));
        Object oo = ois.readObject();
        return oo;
    }

    /**
     * Cache files sit on shared storage, so only the classes the caches store are read back: the
     * app's models, their enums and lists. Any other class fails the read.
     */
    static class CacheObjectInputStream extends ObjectInputStream {
        CacheObjectInputStream(InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            String name = desc.getName();
            if (!name.startsWith("com.bratalia.modal.") && !name.equals("java.lang.Enum") && !name.equals("java.util.ArrayList")) {
                throw new InvalidClassException(name, "not a cached class");
            }
            return super.resolveClass(desc);
        }
    }
}
