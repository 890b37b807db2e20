/*
 * Keeps process-wide URL rewrite rules per exact host, plus a two-way map between each host and
 * the prefix of its destination template. loadConfig or reload fills them from JSON. transformUrl
 * rewrites a URL through its host's UrlRewriter, and prefixForHost and hostForPrefix translate
 * between the two names. All lookups return their input unchanged until a load has stored at least
 * one rule.
 */
package qihoo.cn.http;

import android.text.TextUtils;

import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import qihoo.cn.localtrans.Logger;
import qihoo.cn.localtrans.UrlTransformer;

public class WapRuleManager {

	static final String TAG = WapRuleManager.class.getSimpleName();
	
	private HashMap<String, UrlRewriter> rulesByHost;
	private HashMap<String, String> prefixByHost;
	private HashMap<String, String> hostByPrefix;
	private boolean enabled = false;
	int version = 0;

	private WapRuleManager() {
		initFields();
	}

	public static WapRuleManager getInstance() {
		return InstanceHolder.INSTANCE;
	}
	
	private void initFields() {
		// Resetting here means reload turns rewriting off until the new config yields a rule.
		enabled = false;
		rulesByHost = new HashMap<String, UrlRewriter>();
		prefixByHost = new HashMap<String, String>();
		hostByPrefix = new HashMap<String, String>();
	}

	private static class InstanceHolder {
		protected static final WapRuleManager INSTANCE = new WapRuleManager();
	}
	
	public int getVersion(){
		return this.version;
	}

	/**
	 * Asks the rule service through transformer for rules newer than the loaded ones; a newer
	 * reply is saved to path and loaded in place of the current rules.
	 */
	public void checkUpdate(UrlTransformer transformer, String path) {
		WapRuleUpdater updater = new WapRuleUpdater();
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

	/**
	 * Reads the hosts array without a null check, so jo must contain it. Entries whose own version
	 * is above 1, whose host was already loaded, or that lack pattern or dest_pattern are skipped.
	 */
	public boolean loadConfig(JSONObject jo) {
		boolean ret = false;
		if (jo != null && jo.length() > 0) {
			version = jo.optInt("version", 0);
			int v = 0;
			JSONArray hostsAry = jo.optJSONArray("hosts");
			JSONObject host;
			String hostName;
			UrlRewriter rule;
			for (int i = 0; i < hostsAry.length(); i++) {
				host = hostsAry.optJSONObject(i);
				hostName = host.optString("host");
				v = host.optInt("version", 0);
				if (host != null && v <= 1 && !TextUtils.isEmpty(hostName)
						&& !rulesByHost.containsKey(hostName)) {
					String rulePattern = host.optString("pattern");
					String ruleReplaceTemplate = host
							.optString("dest_pattern");
					if (!TextUtils.isEmpty(rulePattern)
							&& !TextUtils.isEmpty(ruleReplaceTemplate)) {
						rule = new UrlRewriter();
						rule.setRule(hostName, rulePattern, ruleReplaceTemplate);
						rulesByHost.put(hostName, rule);
						// The prefix is the text before the first slash, e.g. dest_pattern
						// "m.abc.com/book/$1" gives "m.abc.com"; a template with no slash or
						// starting with one gets no prefix. Two hosts with the same prefix leave
						// hostByPrefix pointing at the later one.
						int preffixIndex = ruleReplaceTemplate.indexOf("/");
						if(preffixIndex > 0){
							String preffix = ruleReplaceTemplate.substring(0, preffixIndex);
							prefixByHost.put(hostName, preffix);
							hostByPrefix.put(preffix, hostName);
						}
					}
				}
			}
			ret = rulesByHost.size() > 0;
			enabled = ret;
		}
		return ret;
	}
	
	/**
	 * Returns url unchanged when rules are off, the host has no rule, the pattern does not match,
	 * or parsing fails.
	 */
	public String transformUrl(String url){
		if(enabled){			
			try {
				URL aUrl = new URL(url);
				String host = aUrl.getHost();
				UrlRewriter rewriter = rulesByHost.get(host);
				if(rewriter!=null){
					url = rewriter.rewrite(url);
				}

			} catch (Exception e) {
				Logger.error(TAG, "trans", e);
			}
		}
		return url;
	}
	
	/**
	 * 
	 * @param host 要去查找的host
	 * @return 如果有对应的规则及前缀,就返回前缀,否则返回host
	 */
	public String prefixForHost(String host){
		if (enabled) {
			String pre = prefixByHost.get(host);
			if (!TextUtils.isEmpty(pre)) {
				host = pre;
			}
		}
		return host;
	}
	
	/**
	 * 
	 * @param prefix 要去查找的前缀值
	 * @return 如果有对应的key就返回对应的值
	 */
	public String hostForPrefix(String prefix) {
		if (enabled) {
			
			String aHost = hostByPrefix.get(prefix);
			if (!TextUtils.isEmpty(aHost)) {
				prefix = aHost;
			}
		}
		return prefix;
	}
	
}
