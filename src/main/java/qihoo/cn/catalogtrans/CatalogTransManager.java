/*
 * Holds one process-wide set of catalog-page extraction rules keyed by exact site host. loadConfig
 * fills it from JSON, and checkUpdate, through CatalogTransUpdater, can replace it via reload when
 * a newer version arrives. transform finds the rule for a URL's host and passes one
 * CatalogTransResult through the rule's author, name and chapter steps in turn. It then copies
 * their flags and serializes the chapters. Until some load stores a rule, transform returns every
 * result unparsed.
 */
package qihoo.cn.catalogtrans;

import android.text.TextUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import qihoo.cn.localtrans.Logger;
import qihoo.cn.localtrans.UrlTransformer;

public class CatalogTransManager {

	static final String TAG = CatalogTransManager.class.getSimpleName();
	/**
	 * Turned on by loadConfig once rulesBySite is non-empty; initFields does not touch it.
	 */
	private boolean enabled = false;
	/**
	 * Keys are site strings from the config and are compared with URL.getHost(), so a config entry
	 * must spell the host exactly.
	 */
	private HashMap<String, CatalogRule> rulesBySite;
	private HashSet<String> hosts;
	/**
	 * Version of the loaded config, sent by CatalogTransUpdater and compared with the reply's
	 * version.
	 */
	int version = 0;
	
	private CatalogTransManager() {
		initFields();
	}
	
	public static CatalogTransManager getInstance() {
		return InstanceHolder.INSTANCE;
	}

	/**
	 * Asks the rule service through transformer for rules newer than the loaded ones; a newer
	 * reply is saved to path and loaded in place of the current rules.
	 */
	public void checkUpdate(UrlTransformer transformer, String path) {
		CatalogTransUpdater updater = new CatalogTransUpdater();
		updater.transformer = transformer;
		updater.manager = this;
		updater.path = path;
		// run executes on the calling thread, so this blocks until the request and any save and
		// reload finish.
		updater.run();
	}

	/**
	 * Drops the loaded rules and loads jo in their place.
	 */
	void reload(JSONObject jo) {
		// Clearing first is needed because loadConfig skips sites already present, which would
		// otherwise keep the old rules.
		initFields();
		loadConfig(jo);
	}
	
	private static class InstanceHolder {
		protected static final CatalogTransManager INSTANCE = new CatalogTransManager();
	}
	
	public boolean isRuledHost(String url) {
		boolean isRuled = false;		
		if(!TextUtils.isEmpty(url)){
			try {
				URL aUrl = new URL(url);
				String host = aUrl.getHost();
				isRuled = rulesBySite.containsKey(host);
			}catch(Exception e){
			}
		}		
		return isRuled;
	}	
	public boolean hasSite(String site) {
		boolean ruled = false;
		if(!TextUtils.isEmpty(site)){
			ruled = rulesBySite.containsKey(site);
		}
		return ruled;
	}	
	/**
	 * When rules are off, the host has no configured rule, or the URL is malformed, the result
	 * comes back with success and both parsed flags false and source as given.
	 */
	public CatalogTransResult transform(String url, String src) {
		Logger.debug(TAG, "trans:" + url);
		CatalogTransResult result = new CatalogTransResult();
		result.url = url;
		result.success = false;
		result.authorParsed = false;
		result.nameParsed = false;
		result.source = src;
		if(enabled){
			try {
				URL aUrl = new URL(url);
				String host = aUrl.getHost();
				CatalogRule rule = rulesBySite.get(host);
				if(rule != null && rule.isConfigured()){
					// Each step takes and returns the result, so later steps see earlier output;
					// only chaptersSuccess sets overall success.
					result = rule.extractAuthor(result);
					result = rule.extractName(result);
					result = rule.parseChapters(result);
					result.authorParsed = result.authorSuccess;
					result.nameParsed = result.nameSuccess;
					result.success = result.chaptersSuccess;
					if(result.chapters != null){
						result.chaptersJson = new JSONArray(result.chapters).toString();
					}
					if(!result.success){
						Logger.warn(TAG, "trans fail in catalog rule.");
					}
				}
			}catch(Exception e){
				Logger.error(TAG, "trans", e);
				result.success = false;
				result.authorParsed = false;
				result.nameParsed = false;
			}
		}		
		return result;
	}	

	/**
	 * Adds to the loaded sites. A site already present, without regs, or whose rule is not
	 * configured is skipped, so among duplicates the first wins. Returns enabled, which also
	 * reflects earlier loads because initFields leaves it alone.
	 */
	public boolean loadConfig(JSONObject jo) {
		boolean ret = false;
		if(jo!=null&&jo.length()>0){
			version = jo.optInt("version", 0);
			JSONArray sitesAry = jo.optJSONArray("sites");
			JSONObject site;
			String siteUrl;
			CatalogRule rule;
			for(int i = 0; sitesAry != null && i < sitesAry.length(); i++){
				site = sitesAry.optJSONObject(i);
				siteUrl = site != null ? site.optString("site") : null;
				if(site != null && !TextUtils.isEmpty(siteUrl) && !rulesBySite.containsKey(siteUrl)){
					JSONObject jisRule = site.optJSONObject("regs");
					if(jisRule != null){
						try {
							rule = parseRule(jisRule);
						} catch (NullPointerException e) {
							Logger.warn(TAG, "skip site with incomplete regs: " + siteUrl);
							rule = null;
						}
						if(rule != null && rule.isConfigured() ){
							rulesBySite.put(siteUrl, rule);
							siteUrl = toHostKey(siteUrl);
							hosts.add(siteUrl);
						}
					}					
				}
			}		
			if(rulesBySite.size()>0){
				enabled = true;
			}
			ret = enabled;
		}
		return ret;
	}

	/**
	 * Expects once to hold name, author and target objects at positions 0, 1 and 2, and repeat to
	 * hold url and chapter at 0 and 1. From the first inner array of each, strings at positions 1,
	 * 2, 4 and 6 are kept when non-empty: a seven-element array gives up to four, a five-element
	 * one up to three. Returns null when once or repeat is too short or the rule is not
	 * configured.
	 */
	private CatalogRule parseRule(JSONObject jo) {
		CatalogRule rule = null;
		JSONArray onceAry = jo.optJSONArray("once");
		if(onceAry != null && onceAry.length() >= 3){
			int idx[] = new int[]{1,2,4,6};
			//target
			JSONObject ruleJo = onceAry.optJSONObject(2);
			JSONArray regAry = ruleJo.optJSONArray("target");
			JSONArray ary = regAry.optJSONArray(0);
			Map ruleParams = new HashMap();
			ArrayList<String> list = new ArrayList<String>(idx.length);
			for(int i = 0; i < idx.length; i++){
				String s = ary.optString(idx[i]);
				if(!TextUtils.isEmpty(s))
					list.add(s);
			}
			ruleParams.put("target", list);
			//name
			ruleJo = onceAry.optJSONObject(0);
			regAry = ruleJo.optJSONArray("name");
			ary = regAry.optJSONArray(0);
			list = new ArrayList<String>(idx.length);
			for(int i = 0; i < idx.length; i++){
				String s = ary.optString(idx[i]);
				if(!TextUtils.isEmpty(s))
					list.add(s);
			}
			ruleParams.put("name", list);
			//author
			ruleJo = onceAry.optJSONObject(1);
			regAry = ruleJo.optJSONArray("author");
			ary = regAry.optJSONArray(0);
			list = new ArrayList<String>(idx.length);
			for(int i = 0; i < idx.length; i++){
				String s = ary.optString(idx[i]);
				if(!TextUtils.isEmpty(s))
					list.add(s);
			}
			ruleParams.put("author", list);
			//chapter
			regAry = jo.optJSONArray("repeat");
			if(regAry != null && regAry.length() >= 2){
				ruleJo = regAry.optJSONObject(0);
				ary = ruleJo.optJSONArray("url").optJSONArray(0);
				list = new ArrayList<String>(idx.length);
				for(int i = 0; i < idx.length; i++){
					String s = ary.optString(idx[i]);
					if(!TextUtils.isEmpty(s))
						list.add(s);
				}
				ruleParams.put("url", list);
				ruleJo = regAry.optJSONObject(1);
				ary = ruleJo.optJSONArray("chapter").optJSONArray(0);
				list = new ArrayList<String>(idx.length);
				for(int i = 0; i < idx.length; i++){
					String s = ary.optString(idx[i]);
					if(!TextUtils.isEmpty(s))
						list.add(s);
				}
				ruleParams.put("chapter", list);
				rule = new CatalogRule(ruleParams);				
				if(rule==null || !rule.isConfigured() ){
					rule = null;
				}
			}		
		}
		return rule;
	}
	
	private void initFields() {
		rulesBySite = new HashMap<String, CatalogRule> ();
		hosts = new HashSet<String>();
	}
	
	private String toHostKey(String host){
		int ksi = host.lastIndexOf(".");
		if(ksi > 0){
			String ck = host.substring(0, ksi);
			int ci = ck.lastIndexOf(".");
			if(ci > 0){
				host = ck.substring(ci+1);
			}
		}
		return host;
	}

}
