/*
 * Keeps the ten most recent search keywords in a private SharedPreferences file, as two
 * independent lists: the default one under "history" and one under "history_search_all". Each list
 * is an insertion-ordered map from keyword to a JSON object holding its type and freeze flag. A
 * list is loaded when its singleton is created and written back after every add. Re-adding a
 * keyword moves it to the newest position, and getHistory returns the newest first.
 */
package com.bratalia.control;

import android.content.Context;
import android.content.SharedPreferences;

import com.bratalia.ReaderApplication;
import com.bratalia.net.PrefsUtils;
import com.bratalia.net.StringUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchHistory {

    public static class HistoryItem {
        public String keyword = "";
        public int type = 0;
    }

    private static SearchHistory instance = null;
    private static SearchHistory instanceAll = null;

    private SharedPreferences prefs = null;
    private LinkedHashMap history = null;
    protected String key;

    /**
     * Sets no key and loads nothing; the other methods need key set and loadHistory called first.
     */
    public SearchHistory() {

    }

    protected SearchHistory(int type) {
        if (type == 1) {
            key = "history_search_all";
        } else {
            key = "history";
        }
        loadHistory();
    }

    protected void loadHistory() {
        if (prefs == null) {
            prefs = ReaderApplication.getAppContext().getSharedPreferences("search-history", Context.MODE_PRIVATE);
        }
        if (history == null) {
            // Falls back to an empty map when nothing is stored under key.
            history = (LinkedHashMap) PrefsUtils.getObject(prefs, key, new LinkedHashMap());
        }
    }

    public static SearchHistory getInstance() {
        return obtainInstance(0);
    }

    public static SearchHistory getAllInstance() {
        return obtainInstance(1);
    }

    private static SearchHistory obtainInstance(int type) {
        if (type == 1) {
            if (instanceAll == null) {
                instanceAll = new SearchHistory(type);
            }
            return instanceAll;
        } else {
            if (instance == null) {
                instance = new SearchHistory(type);
            }
            return instance;
        }
    }

    public synchronized void addHistory(String keyword) {
        addHistory(keyword, 0);
    }

    public synchronized void addHistory(String keyword, int type) {
        addHistory(keyword, type, false);
    }

    public synchronized void addHistory(String keyword, int type, boolean freeze) {
        if (!StringUtils.isEmpty(keyword)) {
            // Removing the keyword and putting it back places it at the end of the LinkedHashMap,
            // which marks it as newest.
            Object existedHistory = history.remove(keyword);
            try {
                JSONObject historyItem = null;
                if (existedHistory == null) {
                    historyItem = new JSONObject();
                    historyItem.put("freeze", freeze);
                    historyItem.put("type", type);
                } else {
                    historyItem = (JSONObject) existedHistory;
                    // A frozen entry keeps its original type and only moves position. The freeze
                    // flag itself is set only when the keyword is first added.
                    if (!historyItem.optBoolean("freeze", false)) {
                        historyItem.put("type", type);
                    }
                }
                history.put(keyword, historyItem);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            // Drops the eldest key, so adding an eleventh distinct keyword removes the oldest one.
            if (history.size() > 10) {
                history.remove(history.keySet().iterator().next());
            }
            PrefsUtils.putObject(prefs.edit(), key, history);
        }
    }

    public synchronized void clearHistory() {
        SharedPreferences.Editor editor = prefs.edit();
        // The in-memory list is cleared only if removing the stored entry commits.
        if (editor.remove(key).commit()) {
            history.clear();
        }
    }

    public synchronized HistoryItem[] getHistory() {
        HistoryItem[] items = new HistoryItem[history.size()];
        Iterator iterator = history.keySet().iterator();
        // Filling the array from the back while iterating oldest to newest puts the newest keyword
        // at index 0. For example, stored order a, b, c yields [c, b, a].
        for (int i = history.size() - 1; i >= 0; i--) {
            items[i] = new HistoryItem();
            items[i].keyword = iterator.next().toString();
            try {
                // The entry is reparsed from its toString text; text that is not a JSON object
                // leaves type 0.
                JSONObject historyItem = new JSONObject(history.get(items[i].keyword).toString());
                items[i].type = historyItem.optInt("type", 0);
            } catch (JSONException e) {
                items[i].type = 0;
                e.printStackTrace();
            }
        }
        return items;
    }
}
