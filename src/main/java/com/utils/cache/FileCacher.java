/*
 * Stores Serializable values as files on external storage, one file per path built from a group
 * key and an optional file key. A SizedCache keyed by that path sits in front of the files.
 * getCached checks memory under the read lock, falls back to a disk read, then stores the result
 * under the write lock. putCached fills memory first and then writes the file, while put, exists,
 * getSize and readFromDisk touch only the disk. A failed file read or write is logged rather than
 * thrown.
 */
package com.utils.cache;

import com.bratalia.net.StringUtils;
import com.utils.AppUtils;
import com.utils.Logger;
import com.utils.storage.ExternalStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class FileCacher<K, V extends Serializable> {
	protected String dir;
	int maxSize;
	/** Keyed by the file path, so the same group key in two files (a chapter id in two books) stays apart. */
	protected SizedCache<String, V> memCache;
	protected ReadWriteLock lock;

	public FileCacher(String dir, int max) {
		this.dir = dir;
		this.maxSize = max;
		memCache = newMemCache();
		lock = new ReentrantReadWriteLock();
	}

	private SizedCache<String, V> newMemCache() {
		// maxSize becomes the entry-count limit and 1% of the heap the weight budget; with weigh
		// returning 1, each entry weighs one unit.
		return new SizedCache<String, V>(maxSize, 1) {
            @Override
            protected int sizeOf(V value) {
                return weigh(value);
            }
		};
	}

	public boolean exists(K groupKey, K fileKey) {
        String path = buildPath(groupKey, fileKey);
		return ExternalStorage.getInstance().fileExists(path);
	}
	public int getSize(K groupKey, K fileKey) {
        String path = buildPath(groupKey, fileKey);
		return ExternalStorage.getInstance().getFileSize(path);
	}

	public void remove(K groupKey, K fileKey) {
		String path = buildPath(groupKey, fileKey);
		ExternalStorage.getInstance().deleteFile(path);
		removeMemory(path);
	}
	
	/**
	 * Removes the directory dir plus the key, which matches the directory buildPath forms from a
	 * file key. It then drops the whole memory cache, not only that directory's entries. An empty
	 * key string does nothing.
	 */
	public void deleteFile(K groupKey) {
    	if (!StringUtils.isEmpty(groupKey.toString())) {
    		ExternalStorage.getInstance().removeDir(AppUtils.format("%s%s", dir, groupKey.toString()));
    		lock.writeLock().lock();
    		try {
    			memCache = newMemCache();
    		} finally {
    			lock.writeLock().unlock();
    		}
    	}
    }

	public V readFromDisk(K groupKey, K fileKey) {
        String path = buildPath(groupKey, fileKey);
		if (!ExternalStorage.getInstance().fileExists(path))
			return null;
		V value = readFile(path);
		return value;
	}

	public V getCached(K groupKey, K fileKey) {
		if (groupKey == null)
			throw new NullPointerException("key == null");
		V value = null;
		lock.readLock().lock();
		try {
			value = memCache.get(buildPath(groupKey, fileKey));
		} catch (Exception e) {
			Logger.error("filecacher", e);
		} finally {
			lock.readLock().unlock();
		}
		// On a miss the read lock is already released, so the disk read does not hold up other
		// readers; the value is then put in memory under the write lock.
		if (null == value) {
			value = readFromDisk(groupKey, fileKey);
			if (null == value) {
				return null;
			}
			lock.writeLock().lock();
			try {
				putMemory(buildPath(groupKey, fileKey), value);
			} catch (Exception e) {
				Logger.error("filecacher", e);				
			} finally {
				lock.writeLock().unlock();
			}			
			return value;
		}
		return value;
	}
	public void put(K groupKey, K fileKey, V value) {
        String path = buildPath(groupKey, fileKey);
		writeFile(path, value);
	}
	/**
	 * Memory is filled first, and the disk write then runs outside the lock with its result
	 * unchecked.
	 */
	public void putCached(K groupKey, K fileKey, V value) {
		if (groupKey == null || value == null)
			throw new NullPointerException("key == null");
		lock.writeLock().lock();
		try {
			putMemory(buildPath(groupKey, fileKey), value);
		} catch (Exception e) {
			Logger.error("filecacher", e);				
		} finally {
			lock.writeLock().unlock();
		}
		put(groupKey, fileKey, value);
	}

	/**
	 * dir is prefixed as is, so it needs a trailing separator. Slashes, colons and dots are
	 * stripped from the group key: dir "/c/" and group "a/b.c" give "/c/diskcache-abc", or
	 * "/c/7/diskcache-abc" with file key 7.
	 */
	protected String buildPath(K groupKey, K fileKey) {
		if (fileKey == null) {
			return dir + "diskcache-" + groupKey.toString().replaceAll("[/:.]", "");
		} else {
	        return dir + fileKey + "/" + "diskcache-" + groupKey.toString().replaceAll("[/:.]", "");
		}
	}

	@SuppressWarnings("unchecked")
	protected V readFile(String path) {
		byte[] data = ExternalStorage.getInstance().readFile(path);
		V item = null;
		try {
			ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
			ObjectInputStream objectIn = new MemCacher.CacheObjectInputStream(byteIn);
			item = (V) objectIn.readObject();
		} catch (Exception e) {
			Logger.warn("diskcache", "load file fail:" + path);
		}
		return item;
	}
	protected boolean writeFile(String path, V item) {
		ByteArrayOutputStream bout = new ByteArrayOutputStream(1024);
		boolean ret = false;
		try {
			ObjectOutputStream out = new ObjectOutputStream(bout);
			out.writeObject(item);
			byte[] data = bout.toByteArray();
			ret = ExternalStorage.getInstance().writeFile(path, data);
		} catch (Exception e) {
			Logger.warn("diskcache", "write file fail:" + path);
		}
		
		return ret;
	}

	private void putMemory(String key, V value) {
		memCache.put(key, value);
	}

	protected void removeMemory(String key) {
		memCache.remove(key);
	}

	/**
	 * This is one item's weight in the memory cache; subclasses can override it to weigh items
	 * against the heap budget.
	 */
	protected int weigh(V item){
		return 1;
	}
}
