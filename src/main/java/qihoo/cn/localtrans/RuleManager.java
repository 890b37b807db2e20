/*
 * Holds per-host rule sets loaded from JSON and uses them to cut and clean book page text.
 * loadRules turns each host entry into Rule objects grouped by priority in a RuleSet, and records
 * a short site key per host for isKnownSite. translate picks the set by the URL's host, tries its
 * groups in priority order until one whole group succeeds, then runs a fixed list of global
 * cleanup rules. initGlobalRules builds that list and also empties all loaded state, so reload
 * starts from nothing while a plain loadRules call adds to what is already loaded. checkUpdate
 * runs a RuleUpdateTask on the calling thread.
 */
package qihoo.cn.localtrans;

import android.text.TextUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import qihoo.cn.localtrans.rule.CheckLengthRule;
import qihoo.cn.localtrans.rule.ExcludeBetweenRule;
import qihoo.cn.localtrans.rule.ExcludeMatchRule;
import qihoo.cn.localtrans.rule.IncludeBetweenRule;
import qihoo.cn.localtrans.rule.NotContainRule;
import qihoo.cn.localtrans.rule.ReplaceRule;
import qihoo.cn.localtrans.rule.Rule;

/**
 * 书站精准翻译库的规则管理器.
 */
public class RuleManager {
    static final String TAG = RuleManager.class.getSimpleName();

    /**
     * Holder idiom: the single instance, with empty maps and the global rules, is built on the
     * first getInstance call.
     */
    private static class Holder {
        protected static final RuleManager INSTANCE = new RuleManager();
    }

    private HashMap<String, RuleSet> ruleSets;
    /**
     * Short site keys from toSiteKey plus their aliases, checked by isKnownSite.
     */
    private HashSet<String> siteNames;
    private ArrayList<Rule> globalRules;
    private HashMap<String, String> aliases;

    /**
     * Set by loadRules; translate returns an unsuccessful result while it is false.
     */
    private boolean enabled = false;
    /**
     * Version of the loaded rule file; it is sent with update requests and compared with the
     * version in the reply.
     */
    int version = 0;

    public static RuleManager getInstance() {
        return RuleManager.Holder.INSTANCE;
    }

    private RuleManager() {
        initGlobalRules();
    }

    /**
     * Rule engine level; host entries whose own version is higher are skipped during loading.
     */
    public int getEngineVersion() {
        return 2;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Asks the rule service through transformer for rules newer than the loaded ones; a newer
     * reply is saved to rulePath and loaded in place of the current rules.
     */
    public void checkUpdate(UrlTransformer transformer, String rulePath) {
        RuleUpdateTask task = new RuleUpdateTask();
        task.transformer = transformer;
        task.rulePath = rulePath;
        task.manager = this;
        task.run();
    }

    /**
     * Drops the loaded rules and loads root in their place.
     */
    void reload(JSONObject root) {
        initGlobalRules();
        loadRules(root);
    }

    public boolean isKnownSite(String host) {
        boolean known = false;
        if (!TextUtils.isEmpty(host)) {
            try {
                host = toSiteKey(host);
                known = siteNames.contains(host);
            } catch (Exception e) {
            }
        }
        return known;
    }

    /**
     * Unlike isKnownSite, this needs a rule set for the URL's exact host; a malformed URL gives
     * false.
     */
    public boolean hasHost(String url) {
        boolean has = false;
        if (!TextUtils.isEmpty(url)) {
            try {
                String host = new URL(url).getHost();
                has = ruleSets.containsKey(host);
            } catch (Exception e) {
            }
        }
        return has;
    }

    public boolean hasRules(String site) {
        if (TextUtils.isEmpty(site)) {
            return false;
        }
        return ruleSets.containsKey(site);
    }

    /**
     * The text to translate travels in result.url. Each priority group starts again from the
     * original pageSource, and the first group whose rules all keep success true wins, so the rest
     * are skipped. If no group succeeds, the last group's result is returned with success false.
     * Any exception, such as one from a malformed URL, sets success false.
     */
    public TransResult translate(String url, String pageSource) {
        Logger.debug(TAG, "trans:" + url);
        TransResult result = new TransResult();
        result.success = false;
        result.url = pageSource;
        if (!enabled) {
            return result;
        }
        try {
            String host = new URL(url).getHost();
            RuleSet ruleSet = ruleSets.get(host);
            if (null == ruleSet || ruleSet.size() == 0) {
                return result;
            }
            int size = ruleSet.size();
            for (int i = 0; i < size; i++) {
                result.success = true;
                result.url = pageSource;
                List<Rule> rules = ruleSet.getRules(i);
                for (Rule rule : rules) {
                    result = rule.apply(result);
                    if (!result.success) {
                        Logger.warn(TAG, "trans fail in rule:" + rule.getName());
                        break;
                    }
                }
                if (result.success) {
                    break;
                }
            }
            if (null != result && result.success) {
                result = applyGlobalRules(result);
            }
        } catch (Exception e) {
            Logger.error(TAG, "trans", e);
            result.success = false;
        }
        return result;
    }

    /**
     * Reads "version" and a "hosts" array; each host entry supplies "host", an optional "version",
     * "pri" (default 0) and a "rules" array. Entries are merged into any existing set for the same
     * host, then every set is sorted. The return value, also stored in enabled, tells whether any
     * host has rules; a null or empty root returns false and leaves enabled as it was.
     */
    public boolean loadRules(JSONObject root) {
        if (null == root || root.length() <= 0) {
            return false;
        }
        version = root.optInt("version", 0);

        boolean enable = false;
        JSONArray sites = root.optJSONArray("hosts");
        for (int i = 0; i < sites.length(); i++) {
            JSONObject site = sites.optJSONObject(i);
            String name = site.optString("host");
            // Entries written for a newer engine than getEngineVersion, and entries with no host,
            // are skipped.
            if (null == site || site.optInt("version", 0) > getEngineVersion() || TextUtils.isEmpty(name)) {
                continue;
            }
            RuleSet ruleSet;
            if (ruleSets.containsKey(name)) {
                ruleSet = ruleSets.get(name);
            } else {
                ruleSet = new RuleSet();
            }
            JSONArray rulePrioritys = site.optJSONArray("rules");
            int priority = site.optInt("pri", 0);
            if (null == rulePrioritys || rulePrioritys.length() == 0) {
                continue;
            }
            ArrayList<Rule> rules = new ArrayList<Rule>(rulePrioritys.length());
            for (int j = 0; j < rulePrioritys.length(); j++) {
                JSONObject ruleJson = rulePrioritys.optJSONObject(j);
                Rule rule = parseRule(ruleJson);
                // Unknown or disabled rules are dropped, so a group can be shorter than its JSON
                // array.
                if (null != rule && rule.isEnabled()) {
                    rules.add(rule);
                }
            }
            if (rules.size() <= 0) {
                // no rules, ignore this site.
                continue;
            }
            ruleSet.addRules(priority, rules);
            ruleSets.put(name, ruleSet);
            String siteName = toSiteKey(name);
            if (aliases.containsKey(siteName)) {
                siteNames.add(aliases.get(siteName));
            }
            siteNames.add(siteName);
        }
        for (Map.Entry<String, RuleSet> entry : ruleSets.entrySet()) {
            entry.getValue().sortRules();
        }
        if (ruleSets.size() > 0) {
            enable = true;
        }
        return enabled = enable;
    }

    /**
     * Maps a JSON object with "name" and "params" to a Rule subclass chosen by name. Empty param
     * strings are dropped before the list is passed to the rule, so later params move left.
     * Returns null for a missing name, empty params, an unknown name, or a rule that reports
     * itself disabled.
     */
    private Rule parseRule(JSONObject ruleJson) {
        Rule rule = null;
        String name = ruleJson.optString("name");
        JSONArray params = ruleJson.optJSONArray("params");
        do {
            if (TextUtils.isEmpty(name) || null == params || params.length() <= 0) {
                break;
            }
            int plen = params.length();
            ArrayList<String> paramList = new ArrayList<String>(params.length());
            for (int k = 0; k < plen; k++) {
                String pstr = params.optString(k);
                if (!TextUtils.isEmpty(pstr)) {
                    paramList.add(pstr);
                }
            }
            int ruleNameId = -1;
            switch (name) {
                case "include between":
                    ruleNameId = 0;
                    break;
                case "exclude match":
                    ruleNameId = 1;
                    break;
                case "exclude between":
                    ruleNameId = 2;
                    break;
                case "replace":
                    ruleNameId = 3;
                    break;
                case "check length":
                    ruleNameId = 4;
                    break;
                case "":
                    ruleNameId = 5;
                    break;
            }
            switch (ruleNameId) {
                case 0:
                    rule = new IncludeBetweenRule(paramList);
                    break;
                case 1:
                    rule = new ExcludeMatchRule(paramList);
                    break;
                case 2:
                    rule = new ExcludeBetweenRule(paramList);
                    break;
                case 3:
                    rule = new ReplaceRule(paramList);
                    break;
                case 4:
                    rule = new CheckLengthRule(paramList);
                    break;
                case 5:
                    rule = new NotContainRule(paramList);
                    break;
            }
            if (null != rule && !rule.isEnabled()) {
                rule = null;
                break;
            }
        } while (false);
        return rule;
    }

    /**
     * Runs the global rules in order and stops at the first one that returns null or clears
     * success.
     */
    private TransResult applyGlobalRules(TransResult result) {
        if (null != globalRules && globalRules.size() != 0) {
            for (Rule rule : globalRules) {
                result = rule.apply(result);
                if (result == null || !result.success) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Resets ruleSets and siteNames as well as rebuilding globalRules and aliases, which makes it
     * the clearing step of reload and of the constructor. The rules run in the order they are
     * added here: comments are removed first, then tags are stripped, then the replacements run.
     */
    private void initGlobalRules() {
        ruleSets = new HashMap<>();
        siteNames = new HashSet<>();
        globalRules = new ArrayList<>();
        List<String> params = new ArrayList<>();

        // 去除 html 内容中的注释
        params.clear();
        params.add("<!--");
        params.add("-->");
        params.add("n");
        Rule rule;
        rule = new ExcludeBetweenRule(params);
        if (rule.isEnabled()) {
            globalRules.add(rule);
        }

        // 去除 strong
        params.clear();
        params.add("<strong>");
        rule = new ExcludeMatchRule(params);
        if (rule.isEnabled()) {
            globalRules.add(rule);
        }
        params.clear();
        params.add("</strong>");
        rule = new ExcludeMatchRule(params);
        if (rule.isEnabled()) {
            globalRules.add(rule);
        }

        // 去除 p
        params.clear();
        params.add("<p>");
        rule = new ExcludeMatchRule(params);
        if (rule.isEnabled()) {
            globalRules.add(rule);
        }

        // 将 nbsp 换成空格
        params.clear();
        params.add("&nbsp;");
        params.add(" ");
        rule = new ReplaceRule(params);
        if (rule.isEnabled()) {
            globalRules.add(rule);
        }

        // 将 <br/> 换成换行
        params.clear();
        params.add("<br\\s*/>");
        params.add("\n");
        rule = new ReplaceRule(params);
        if (rule.isEnabled()) {
            globalRules.add(rule);
        }
        // br 有时候少个反斜线,一块替换掉
        params.clear();
        params.add("<\\s*br\\s*>");
        params.add("\n");
        rule = new ReplaceRule(params);
        if (rule.isEnabled()) {
            globalRules.add(rule);
        }

        // 将 </p> 换成换行
        params.clear();
        params.add("</p>");
        params.add("\n");
        rule = new ReplaceRule(params);
        if (rule.isEnabled()) {
            globalRules.add(rule);
        }

        // 将内容中的数字实体符号,替换成空字串
        params.clear();
        params.add("&#[0-9]+;");
        params.add("");
        rule = new ReplaceRule(params);
        if (rule.isEnabled()) {
            globalRules.add(rule);
        }

        // 站名的别名
        aliases = new HashMap<>();
        aliases.put("qingkan520", "qingkan");
        aliases.put("siluke", "silukee");
        aliases.put("xs84", "xsbashi");
        aliases.put("pinshuwu", "xunshuba");
        aliases.put("00ksw", "lingdiankanshu");
        aliases.put("3gxs", "00xs");
        aliases.put("mangg", "zhuishu");
        aliases.put("hkslg520", "zhuishu");
        aliases.put("geilwx", "geiliwx");

    }

    private String toSiteKey(String host) {
        int firstPos = host.lastIndexOf(".");
        String subDomain = null;
        if (firstPos > 0) {
            subDomain = host.substring(0, firstPos);
            firstPos = subDomain.lastIndexOf(".");
            if (firstPos > 0) {
                host = subDomain.substring(firstPos + 1);
            } else {
                host = subDomain;
            }
        }
        return host;
    }

}
