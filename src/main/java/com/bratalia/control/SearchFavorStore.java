/*
 * Stores favourite search queries with titles in a LinkedHashMap keyed by query, persisted in the
 * search-favor SharedPreferences. Each entry's preference key is the time in milliseconds when it
 * was added, and its value is the query and title joined by '&'. Keys are sorted on load, so
 * entries come back in string order of their timestamps. add keeps at most 200 by dropping the
 * first entry.
 */
package com.bratalia.control;

import android.content.Context;
import android.content.SharedPreferences;

import com.bratalia.ReaderApplication;
import com.bratalia.net.StringUtils;
import com.utils.TimeUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class SearchFavorStore
{
	private static SearchFavorStore instance = null;
	private SharedPreferences prefs = null;
	private LinkedHashMap<String, FavorRecord> history = null;
	
	/**
	 * An empty title becomes a placeholder.
	 */
	class FavorRecord
	{
		String prefKey;
		String title;
		
		FavorRecord(String title, String key)
		{
			this.prefKey = key;
			if(StringUtils.isEmpty((CharSequence) title))
			{
				this.title = "无标题";
			}
			else
			{
				this.title = title;
			}
		}
	}
	
	protected SearchFavorStore()
	{
		load();
	}
	
	private void load()
	{
		if(prefs == null)
		{
			prefs = ReaderApplication.getAppContext().getSharedPreferences("search-favor", Context.MODE_PRIVATE);
		}
		if(history == null)
		{
			history = new LinkedHashMap<String, FavorRecord>();
			// The TreeMap sorts entries by key string before they enter the map.
			TreeMap<String, String> tmp = new TreeMap<String,String>();
			tmp.putAll((Map<String, String>)(prefs.getAll()));
			Set<Map.Entry<String, String>> s = tmp.entrySet();
			for(Map.Entry<String, String> e : s)
			{
				String v = e.getValue();
				// Splits on the last '&', since saved titles have '&' replaced by spaces while
				// queries may keep it. Example: "a&b&News" gives query "a&b" and title "News"; a
				// value starting with '&' is taken whole as the query.
				int pos = v.lastIndexOf("&");
				String title, query;
				if(pos <= 0)
				{
					title = "无标题";
					query = v;
				}
				else if(pos == v.length()-1)
				{
					title = "无标题";
					query = v.substring(0, pos);
				}
				else
				{
					title = v.substring(pos+1);
					query = v.substring(0, pos);
				}
				FavorRecord r = new FavorRecord(title, e.getKey());
				history.put(query, r);
			}
		}
	}
	
	
	public static SearchFavorStore getInstance()
	{
		if(instance == null)
		{
			instance = new SearchFavorStore();
		}
		return instance;
	}
	
	/**
	 * Re-adding a query keeps its place in memory but gets a new key, replacing the old one, so it
	 * moves to the end after the next load. Past 200 entries the first one is evicted from memory
	 * and preferences.
	 */
	public synchronized void add(String query, String title)
	{
		SharedPreferences.Editor editor = prefs.edit();
		// add to lru cache
		String prefKey = String.valueOf(TimeUtils.nowMillis());
		FavorRecord r = new FavorRecord(title, prefKey);
		FavorRecord old = history.put(query, r);
		if(old != null)
		{
			editor.remove(old.prefKey);
		}
		if(history.size() > 200)
		{
			Map.Entry<String, FavorRecord> e = history.entrySet().iterator().next();
			history.remove(e.getKey());
			editor.remove(e.getValue().prefKey);
		}
		if(StringUtils.isEmpty((CharSequence) title))
		{
			editor.putString(prefKey, query + "&");
		}
		else
		{
			editor.putString(prefKey, query + "&" + title.replaceAll("&", " "));
		}
		editor.commit();
	}
	
	/**
	 * Empty titles are ignored. Unknown queries are added; known ones are rewritten under their
	 * existing key.
	 */
	public synchronized void update(String query, String title)
	{
		if(StringUtils.isEmpty((CharSequence) title))
		{
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		FavorRecord r = history.get(query);
		if(r == null)
		{
			add(query, title);
		}
		else
		{
			r.title = title;
			editor.putString(r.prefKey, query + "&" + title.replaceAll("&", " "));
			editor.commit();
		}
	}
	
	public synchronized void remove(String query)
	{
		if(history.containsKey(query))
		{
			FavorRecord r = history.get(query);
			history.remove(query);
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove(r.prefKey);
			editor.commit();
		}
	}
	
	public synchronized List<FavorItem> getList()
	{
		// Returns a new list of FavorItem copies in map order.
		List<FavorItem> l = new ArrayList<FavorItem>(history.size());
		for(Map.Entry<String, FavorRecord> e : history.entrySet())
		{
			FavorItem r = new FavorItem(e.getValue().title, e.getKey());
			l.add(r);
		}
		return l;
	}
	
	public synchronized int size()
	{
		return history.size();
	}
	
	public synchronized boolean contains(String query)
	{
		return history.containsKey(query);
	}
	
	public static class FavorItem
	{
		public String query;
		public String title;
		
		/**
		 * The constructor takes the title first, then the query.
		 */
		FavorItem(String title, String query)
		{
			this.query = query;
			this.title = title;
		}
	}
}
