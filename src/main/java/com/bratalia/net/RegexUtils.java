package com.bratalia.net;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegexUtils {

	/**
	 * Group 1 of the first match (the whole match when the pattern has no group), or null when
	 * text or pattern is empty or nothing matches. "." also matches line breaks.
	 */
	public static String find(String text, String pattern) {
		if (StringUtils.isEmpty(text) || StringUtils.isEmpty(pattern)) {
			return null;
		}
		Matcher m = Pattern.compile(pattern, Pattern.DOTALL).matcher(text);
		if (m.find()) {
			return m.groupCount() > 0 ? m.group(1) : m.group();
		}
		return null;
	}

	/**
	 * Scrapes a result list: listRegex cuts the list block out of the page (the whole page when
	 * empty or unmatched), itemRegex finds each item in it, and every entry of fieldRegex
	 * (field name -> regex) is searched in the item with find. Fields that do not match are
	 * left out of the item.
	 */
	public static JSONArray extractItems(String html, String listRegex, String itemRegex, JSONObject fieldRegex)
			throws JSONException {
		JSONArray items = new JSONArray();
		if (StringUtils.isEmpty(html) || StringUtils.isEmpty(itemRegex) || fieldRegex == null) {
			return items;
		}
		String block = find(html, listRegex);
		if (block == null) {
			block = html;
		}
		Matcher m = Pattern.compile(itemRegex, Pattern.DOTALL).matcher(block);
		while (m.find()) {
			String itemText = m.groupCount() > 0 ? m.group(1) : m.group();
			JSONObject item = new JSONObject();
			Iterator<String> keys = fieldRegex.keys();
			while (keys.hasNext()) {
				String field = keys.next();
				String value = find(itemText, fieldRegex.optString(field));
				if (value != null) {
					item.put(field, value.trim());
				}
			}
			items.put(item);
		}
		return items;
	}
}
