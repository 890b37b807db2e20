/*
 * Keeps a two-way map between bookshelf group names and integer ids, persisted as name-to-id ints
 * in the dir-map SharedPreferences and shared through a lazily created singleton. Lookups take the
 * read lock and changes the write lock. Every change updates both maps and commits the preferences
 * at once. Ids 0 to 3 have fixed names in getName, ids below 10 cannot be removed, and new ids
 * come from a counter above the largest stored id.
 */
package com.bratalia.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.bratalia.ReaderApplication;
import com.bratalia.modal.DBReadRecord;
import com.utils.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DirectoryIdMap {
	private Map<String, Integer> nameToId = null;
	private Map<Integer, String> idToName = null;

	/**
	 * Names that cannot be allocated; allocateId returns their -1 value, the same code as an
	 * existing name.
	 */
	private HashMap<String, Integer> reservedIds = null;

	/**
	 * 用于生成分组id
	 */
	private AtomicInteger idCounter = new AtomicInteger(10);

	private SharedPreferences prefs = null;
	private SharedPreferences.Editor prefsEditor = null;
	protected ReadWriteLock lock;

	private static class InstanceHolder {
		public static final DirectoryIdMap INSTANCE = new DirectoryIdMap();
	}

	private DirectoryIdMap() {
		// The counter starts at the larger of 10 and the largest stored id, so the first
		// allocation is 11. Example: stored ids 12 and 15 make the next id 16. A failure while
		// loading is swallowed, keeping whatever was read so far.
		int max = 10;
		prefs = ReaderApplication.getAppContext().getSharedPreferences("dir-map", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		lock = new ReentrantReadWriteLock();
		idToName = new HashMap<Integer, String>();
		try {
			nameToId = (Map<String, Integer>) prefs.getAll();
			for (Map.Entry<String, Integer> entry : nameToId.entrySet()) {
				if (entry.getValue() > max) {
					max = entry.getValue();
				}
				idToName.put(entry.getValue(), entry.getKey());
			}
		} catch (Throwable e) {
		}
		if (nameToId == null) {
			nameToId = new HashMap<String, Integer>();
		}
		reservedIds = new HashMap<String, Integer>();
		reservedIds.put("养肥区", -1);
		reservedIds.put("藏经阁", -1);
		reservedIds.put("本地书籍", -1);
		reservedIds.put("收藏", -1);
		idCounter.set(max);
	}

	public static DirectoryIdMap getInstance() {
		return InstanceHolder.INSTANCE;
	}

	public int getId(String name) {
		try {
			lock.readLock().lock();
			// -1 for unknown names.
			return nameToId.containsKey(name) ? nameToId.get(name) : -1;
		} finally {
			lock.readLock().unlock();
		}
	}

	public String getName(int id) {
		String name = null;
		switch (id) {
		case 0:
			name = "收藏";
			break;
		case 1:
			name = "养肥区";
			break;
		case 2:
			name = "藏经阁";
			break;
		case 3:
			name = "本地书籍";
			break;
		default:
			break;
		}
		if (name != null)
			return name;
		try {
			lock.readLock().lock();
			if (idToName.containsKey(id)) {
				return idToName.get(id);
			}
		} finally {
			lock.readLock().unlock();
		}
		// Unknown ids get a generated name: the fixed prefix followed by the id.
		return "匿名分组" + id;
	}

	/**
	 * Only ids 1 and 2 have text; any other id returns null.
	 */
	public String getReservedName(int id) {
		String name = null;
		switch (id) {
		case 1:
			name = "追更太累？养肥了再宰!";
			break;
		case 2:
			name = "经典应该被小心收藏";
			break;
		default:
			break;
		}
		return name;
	}

	/**
	 * 
	 * @param name
	 *            分组名字
	 * @return 返回
	 * 			 -1: 表明改分组已经存在 -2: 表明分组名字为空或太长(不小于20) -3: 表明分组数量太多
	 */
	public int allocateId(String name) {
		// Checks run in order: bad name, existing name, reserved name, then the size limit. The
		// limit allows allocating while 1200 or fewer names are stored, so at most 1201.
		int id = -2;
		if (TextUtils.isEmpty(name) || name.length() >= 20) {
			return id;
		}
		try {
			lock.writeLock().lock();
			if (nameToId.containsKey(name)) {
				return - 1;
			}
			if (reservedIds.containsKey(name)) {
				return reservedIds.get(name);
			}
			if (nameToId.size() > 1200) {
				return - 3;
			}
			id = idCounter.addAndGet(1);
			nameToId.put(name, id);
			idToName.put(id, name);
			prefsEditor.putInt(name, id);
			prefsEditor.commit();
		} finally {
			lock.writeLock().unlock();
		}
		return id;
	}

	/**
	 * Nothing changes if the id already has a name. An earlier id of the same name loses its
	 * reverse entry. The counter is raised so later allocations pass this id. Example: putId with
	 * 50 while the counter is 20 makes the next allocated id 51.
	 */
	public void putId(String name, int id) {
		if (TextUtils.isEmpty(name)) {
			return;
		}
		try {
			lock.writeLock().lock();
			if (idToName.containsKey(id)) {
				return;
			}
			Integer oldId = nameToId.get(name);
			if (oldId != null) {
				idToName.remove(oldId);
			}
			if (id > idCounter.get()) {
				idCounter.set(id);
			}
			nameToId.put(name, id);
			idToName.put(id, name);
			prefsEditor.putInt(name, id);
			prefsEditor.commit();
		} finally {
			lock.writeLock().unlock();
		}
	}

	public void removeId(int id) {
		if (id < 10) {
			return;
		}
		try {
			lock.writeLock().lock();
			if (idToName.containsKey(id)) {
				String name = idToName.get(id);
				nameToId.remove(name);
				idToName.remove(id);
				prefsEditor.remove(name);
				prefsEditor.commit();
			}
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Drops each group id that no record returned by getRecordsByArea(10) uses as its bookshelf
	 * area. With no records all mappings and preferences are cleared and the counter goes back to
	 * 10. Errors are logged and the lock is still released.
	 */
	public void clearUnusedIds() {
		try {
			lock.writeLock().lock();
			// 获取所有有效的reader record
			List<DBReadRecord> list = BookshelfController.getInstance().getRecordsByArea(10);
			if (list == null || list.size() == 0) {
				nameToId.clear();
				idToName.clear();
				prefsEditor.clear();
				prefsEditor.commit();
				idCounter.set(10);
				return;
			}
			// 收集有record的目录id
			HashSet<Integer> ids = new HashSet<Integer>();
			for (DBReadRecord rec : list) {
				ids.add(rec.getBookshelfArea());
			}
			// 遍历已分配的目录id，如果没有记录存储，直接删除。
			Iterator<Map.Entry<Integer, String>> iterator = idToName.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<Integer, String> id = iterator.next();
				if (!ids.contains(id.getKey())) {
					nameToId.remove(id.getValue());
					// Removing through the iterator keeps the loop over idToName valid.
					iterator.remove();
					prefsEditor.remove(id.getValue());
				}
			}
			prefsEditor.commit();
		} catch (Throwable e) {
			Logger.e("dir", e);
		} finally {
			lock.writeLock().unlock();
		}
	}
}
