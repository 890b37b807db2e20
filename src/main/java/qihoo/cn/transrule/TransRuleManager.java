/*
 * Maps each host to a list of rule indexes and holds the shared list of rewrite rules those
 * indexes point into, both filled from one JSON config. transformUrl finds the index list for a
 * URL's exact host and hands it, with the rule list, to a new RuleApplier. isRuledHost instead
 * compares a shortened host key, so it can match hosts that hasHostRule, which needs the exact
 * host, does not. All of this state is process-wide through getInstance.
 */
package qihoo.cn.transrule;

import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import qihoo.cn.localtrans.Logger;
import qihoo.cn.localtrans.UrlTransformer;

public class TransRuleManager {

	static final String TAG = TransRuleManager.class.getSimpleName();
	private boolean enabled = false;
	private List<TransRule> rules;
	private HashMap<String, String[]> hostRules;
	private HashSet<String> hosts;
	int version = 0;
	
	private TransRuleManager() {
		initFields();
	}
	
	public static TransRuleManager getInstance() {
		return InstanceHolder.INSTANCE;
	}

	/**
	 * Asks the rule service through transformer for rules newer than the loaded ones; a newer
	 * reply is saved to path and loaded in place of the current rules.
	 */
	public void checkUpdate(UrlTransformer transformer, String path) {
		TransRuleUpdater updater = new TransRuleUpdater();
		updater.transformer = transformer;
		updater.manager = this;
		updater.path = path;
		updater.run();
	}

	/**
	 * Drops the loaded rules and loads jo in their place.
	 */
	void reload(JSONObject jo) {
		initFields();
		loadConfig(jo);
	}
	
	private static class InstanceHolder {
		protected static final TransRuleManager INSTANCE = new TransRuleManager();
	}
	
	public boolean isRuledHost(String url) {
		boolean isRuled = false;		
		if(!TextUtils.isEmpty(url)){
			try {
				try {
					url = new URL(url).getHost();
				}catch(MalformedURLException e){
				}
				url = toHostKey(url);
				isRuled = hosts.contains(url);
			}catch(Exception e){
			}
		}		
		return isRuled;
	}
	public boolean hasHostRule(String url) {
		boolean has = false;;		
		if(!TextUtils.isEmpty(url)){
			try {
				URL aUrl = new URL(url);
				String host = aUrl.getHost();
				has = hostRules.containsKey(host);
			}catch(Exception e){
			}
		}		
		return has;
	}
	/**
	 * success is true only when the host has an index list and every listed rule applies without
	 * throwing.
	 */
	public TransResult transformUrl(String url) {
		Logger.debug(TAG, "trans:" + url);
		TransResult result = new TransResult();
		result.originalUrl = url;
		result.success = false;
		if(enabled){
			try {
				URL aUrl = new URL(url);
				String host = aUrl.getHost();
				String[] rules = hostRules.get(host);
				if(rules != null){
					RuleApplier ra = new RuleApplier(this.rules);
					result = ra.applyRules(hostRules.get(host), result);
					if(!result.success){
						Logger.warn(TAG, "trans fail in catalog rule.");
					}
				}
			}catch(Exception e){
				Logger.error(TAG, "trans", e);
				result.success = false;
			}
		}		
		return result;
	}
		
	/**
	 * Enables rewriting only when both a host list and a rule have loaded. A duplicate host keeps
	 * its first entry, and version is taken even if nothing loads.
	 */
	public boolean loadConfig(JSONObject jo) {
		boolean ret = false;
		if(jo!=null&&jo.length()>0){
			version = jo.optInt("version", 0);
			JSONArray hostsAry = jo.optJSONArray("hosts");
			JSONArray ruleAry = jo.optJSONArray("catalogUrlRules");
			JSONObject host;
			String hostName;
			TransRule rule;
			for(int i = 0; hostsAry != null && i < hostsAry.length(); i++){
				host = hostsAry.optJSONObject(i);
				hostName = host != null ? host.optString("host") : null;
				if(host != null && !TextUtils.isEmpty(hostName) && !hostRules.containsKey(hostName)){
					// urlRules "0,2" becomes ["0","2"], positions in catalogUrlRules; a missing
					// urlRules gives [""].
					String[] hrule = host.optString("urlRules").split(",");
					if(hrule != null){
						hostRules.put(hostName, hrule);
						hostName = toHostKey(hostName);
						hosts.add(hostName);
					}
				}
			}
			for(int i = 0; ruleAry != null && i < ruleAry.length(); i++){
				rule = parseRule(ruleAry.optJSONObject(i));
				// Null results are still added, so each rule keeps its position in catalogUrlRules
				// as its index.
				rules.add(rule);
			}	
			if(rules.size()>0 && hostRules.size()>0){
				enabled = true;
			}
			ret = enabled;
		}
		return ret;
	}
	/**
	 * prefixRules is read as an int and kept as decimal text, 0 when absent; replace defaults to
	 * an empty string.
	 */
	private TransRule parseRule(JSONObject ruleJson) {
		TransRule r = null;
		if(ruleJson!=null){
			String query = ruleJson.optString("query");
			String replacement = ruleJson.optString("replace", "");
			int isPreprocess = ruleJson.optInt("isPeprocess");
			String prefixRules = null;
			if(isPreprocess!=0){
				prefixRules = ""+ruleJson.optInt("prefixRules");
			}
			r = new TransRule(query,replacement, isPreprocess, prefixRules);
			if(r==null || !r.isValid()){
				r = null;
			}
		}
		return r;
	}
	
	private void initFields() {
		rules = new ArrayList<TransRule>();
		hostRules = new HashMap<String, String[]>();
		hosts = new HashSet<String>();
	}
	private String toHostKey(String host){
		int ksi = host.lastIndexOf(".");
		if(ksi > 0){
			String ck = host.substring(0, ksi);
			int ci = ck.lastIndexOf(".");
			if(ci > 0){
				host = ck.substring(ci+1);
			} else {
				host = ck;
			}
		}
		return host;
	}	
}
