package com.bratalia.net;

import android.content.SharedPreferences;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class PrefsUtils {

	/**
	 * Stages value in the editor under its own type (null removes the key); the caller commits.
	 * Returns false for a type preferences cannot hold.
	 */
	@SuppressWarnings("unchecked")
	public static boolean putValue(SharedPreferences.Editor editor, String key, Object value) {
		if (editor == null) {
			return false;
		}
		if (value == null) {
			editor.remove(key);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else if (value instanceof Float) {
			editor.putFloat(key, (Float) value);
		} else if (value instanceof String) {
			editor.putString(key, (String) value);
		} else if (value instanceof Set) {
			editor.putStringSet(key, (Set<String>) value);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Writes value at once (apply), for callers that keep an editor and never commit it.
	 */
	public static void put(SharedPreferences.Editor editor, String key, Object value) {
		if (putValue(editor, key, value)) {
			editor.apply();
		}
	}

	/**
	 * A mutable copy of the stored string set, or def when the key is absent.
	 */
	public static Set<String> getSet(SharedPreferences prefs, String key, Set<String> def) {
		Set<String> stored = prefs.getStringSet(key, null);
		if (stored == null) {
			return def;
		}
		return new HashSet<String>(stored);
	}

	/**
	 * Ordered sets are kept as a JSON array, because a plain string set loses its order. The
	 * returned set is def filled in stored order.
	 */
	public static LinkedHashSet<String> getStringSet(SharedPreferences prefs, String key, LinkedHashSet<String> def) {
		Object stored = prefs.getAll().get(key);
		if (stored instanceof Set) {
			for (Object item : (Set<?>) stored) {
				def.add(String.valueOf(item));
			}
		} else if (stored instanceof String) {
			try {
				JSONArray array = new JSONArray((String) stored);
				for (int i = 0; i < array.length(); i++) {
					def.add(array.getString(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return def;
	}

	/**
	 * Stages the set as a JSON array in iteration order; the caller commits.
	 */
	public static void putStringSet(SharedPreferences.Editor editor, String key, Set<String> set) {
		JSONArray array = new JSONArray();
		for (String item : set) {
			array.put(item);
		}
		editor.putString(key, array.toString());
	}

	/**
	 * Reads what putObject wrote. A map comes back as a LinkedHashMap in stored order, its values
	 * as JSON values (JSONObject, JSONArray, String, Number, Boolean); a plain value comes back as
	 * stored; def when absent, or when a map is asked for and none is stored.
	 */
	public static Object getObject(SharedPreferences prefs, String key, Object def) {
		Object stored = prefs.getAll().get(key);
		if (!(stored instanceof String)) {
			return stored == null || def instanceof Map ? def : stored;
		}
		String text = (String) stored;
		JSONArray array;
		try {
			array = new JSONArray(text);
		} catch (JSONException e) {
			return def instanceof Map ? def : text;
		}
		try {
			if (def instanceof Map) {
				LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
				for (int i = 0; i < array.length(); i++) {
					JSONArray pair = array.getJSONArray(i);
					map.put(pair.getString(0), pair.get(1));
				}
				return map;
			}
			return array;
		} catch (JSONException e) {
			e.printStackTrace();
			return def;
		}
	}

	/**
	 * Writes a map as a JSON array of [key, value] pairs (keeping its order), a collection as a
	 * JSON array, anything else as putValue does; applied at once.
	 */
	public static void putObject(SharedPreferences.Editor editor, String key, Object value) {
		if (value instanceof Map) {
			JSONArray array = new JSONArray();
			Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) value).entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<?, ?> entry = it.next();
				array.put(new JSONArray().put(String.valueOf(entry.getKey())).put(entry.getValue()));
			}
			editor.putString(key, array.toString());
		} else if (value instanceof Collection) {
			editor.putString(key, new JSONArray((Collection<?>) value).toString());
		} else if (!putValue(editor, key, value)) {
			return;
		}
		editor.apply();
	}
}
