/*
 * Turns a search result HTML page into SiteInfoResult entries, using CSS-selector rule lists
 * loaded from JSON. loadRules must succeed before parseHtml can return anything; until then the
 * rule lists are null and the result is empty. findContainer locates the result list, and
 * extractField reads each field of each child item. checkUpdate fetches a newer rule set, saves it
 * to a file and reloads it, and this rewrites the shared rule lists and ruleVersion.
 */
package qihoo.cn.searchtrans;

import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import qihoo.cn.localtrans.Logger;
import qihoo.cn.localtrans.UrlTransformer;

/**
 * 搜索结果解析
 */
public class SearchResultParser {
    public static final String TAG = SearchResultParser.class.getSimpleName();
    /**
     * All five lists stay null until loadRules succeeds, and a later successful load replaces all
     * five together.
     */
    private List<SiteRule> resultRules; // 搜索结果列表的item
    private List<SiteRule> titleRules;  // 搜索结果列表item，标题
    private List<SiteRule> descRules;   // 搜索结果列表item，描述信息
    private List<SiteRule> hostRules;   // 搜索结果列表item，域名信息
    private List<SiteRule> jumpUrlRules;// 搜索结果列表item，跳转链接

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialization makes that happen once.
     */
    private static class Holder {
        public static SearchResultParser instance = new SearchResultParser();
    }

    public static SearchResultParser getInstance() {
        return Holder.instance;
    }

    /**
     * 搜索结果页地址格式
     */
    public static String searchUrlFormat = "http://m.baidu.com/s?word=%s";

    /**
     * The constructor leaves every rule list null, so parseHtml yields an empty list until
     * loadRules is called.
     */
    private SearchResultParser() {
        init();
    }

    private void init() {

    }

    /**
     * 解析html，获取解析后的数据
     *
     * @param html
     * @return
     */
    public ArrayList<SiteInfoResult> parseHtml(String html) {
        ArrayList<SiteInfoResult> resultList = new ArrayList<SiteInfoResult>();

        Document doc = null;
        try {
            // If parsing throws, doc stays null, findContainer returns null and an empty list is
            // returned.
            doc = Jsoup.parse(html);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 获取搜索结果列表
        Element container = findContainer(doc, resultRules);

        // 获取搜索结果列表子列表，进行按条解析; 如果找不到则不执行
        if (container != null) {
            // Each direct child of the container is treated as one search result.
            Elements items = container.children();
            for (int i = 0; i < items.size(); i++) {
                // 处理可能出现的异常（各种原因）
                Element item = items.get(i);
                SiteInfoResult result = new SiteInfoResult();
                // A rule step that matches nothing makes first() return null, and the next call
                // throws. Fields assigned before the throw keep their values, and the rest stay
                // null.
                try {
                    result.title = extractField(item, titleRules);
                    result.desc = extractField(item, descRules);
                    result.host = extractField(item, hostRules);
                    result.jumpUrl = extractField(item, jumpUrlRules);
                } catch(Exception e) {

                }

                // 判断对象是否完整
                if (result.isComplete()) {
                    resultList.add(result);
                }
            }
        }
        return resultList;
    }

    /**
     * 按照rule的定义，获取指定field的值
     *
     * @param item
     * @param rules
     * @return
     */
    private String extractField(Element item, List<SiteRule> rules) {
        // Rules run in order: type 1 narrows item to its first match and continues, type 2 returns
        // that match's text, and type 3 returns its returnKey attribute. For example,
        // [{div.c-result,1},{a,3,href}] yields the href of the first link in the first
        // div.c-result. A list of only type-1 rules returns null.
        String result = null;

        if (item == null || rules == null || rules.size() <= 0) {
            return result;
        }

        // 根据规则，通过从前往后每个select，找到最终的element节点
        for (int i = 0; i < rules.size(); i++) {
            SiteRule rule = rules.get(i);
            // 返回值类型 1-return element， 2-return text，3-return @_ key
            switch (rule.returnType) {
                case 1:
                    // If nothing matches, item becomes null and the next rule throws, which
                    // parseHtml catches.
                    item = item.select(rule.query).first();
                    break;
                case 2:
                    result = item.select(rule.query).first().text();
                    return result;
                case 3:
                    result = item.select(rule.query).first().attr(rule.returnKey);
                    return result;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * 根据节点的信息，逐层找到指定代表该区域的节点
     * @param item
     * @param rules
     * @return
     */
    private Element findContainer(Element item, List<SiteRule> rules){
        // Each rule's query narrows item to its first match, and returnType is ignored here. A
        // step that matches nothing leaves item null, so null is returned, whether directly or
        // after the caught exception.
        if (item == null || rules == null || rules.size() <= 0) {
            return null;
        }
        try{
            for(int i = 0; i < rules.size(); i++){
                SiteRule rule = rules.get(i);
                item = item.select(rule.query).first();
            }
        }catch (Exception e){
        }
        return item;
    }

    // 解析规则版本
    int ruleVersion = 0;

    /**
     * 加载解析规则
     *
     * @param config 配置规则
     * @return true表示加载解析规则成功，false失败
     */
    public boolean loadRules(JSONObject config) {

        // The fields are assigned only after the check, so a failed load keeps the previous
        // rule set.
        List<SiteRule> newResultRules = parseRuleList(config, "results");
        // A missing or malformed key makes its list null. An array whose entries are all invalid
        // gives an empty list, which still counts as loaded.
        List<SiteRule> newTitleRules = parseRuleList(config, "title");
        List<SiteRule> newHostRules = parseRuleList(config, "host");
        List<SiteRule> newDescRules = parseRuleList(config, "desc");
        List<SiteRule> newJumpUrlRules = parseRuleList(config, "jumpUrl");

        // 缺少一个解析规则，则判断为本次解析失败，不予加载
        boolean result = false;
        if (newResultRules != null
                && newTitleRules != null
                && newHostRules != null
                && newDescRules != null
                && newJumpUrlRules != null) {
            result = true;
            resultRules = newResultRules;
            titleRules = newTitleRules;
            hostRules = newHostRules;
            descRules = newDescRules;
            jumpUrlRules = newJumpUrlRules;
            // RuleUpdater sends this version with its request and compares the reply's "version"
            // against it.
            ruleVersion = config.optInt("version", 0);
        }
        return result;
    }

    /**
     * Asks the rule service through transformer for rules newer than the loaded ones; a newer
     * reply is saved to filePath and loaded in place of the current rules.
     */
    public void checkUpdate(UrlTransformer transformer, String filePath) {
        // run() is called directly, so the request and the file write happen on the caller's
        // thread before checkUpdate returns.
        RuleUpdater updater = new RuleUpdater();
        updater.transformer = transformer;
        updater.filePath = filePath;
        updater.parser = this;
        updater.run();
    }

    /**
     * 解析json对应字段,以加载List<SiteRule>
     *
     * @param json 主table下的每个域的json
     * @param key  json串的键
     * @return List<SiteRule>，解析失败时为null
     */
    private List<SiteRule> parseRuleList(JSONObject json, String key) {
        List<SiteRule> result = null;
        try {
            // getJSONArray throws when the key is missing or not an array, and getJSONObject
            // throws for a non-object entry; either case discards the whole list.
            JSONArray ruleArray = json.getJSONArray(key);
            result = new ArrayList<SiteRule>();
            for (int i = 0; i < ruleArray.length(); i++) {
                SiteRule rule = new SiteRule();
                rule.load(ruleArray.getJSONObject(i));
                // Entries with an empty query or a returnType of 0 or less are skipped silently.
                if (rule.isValid()) {
                    result.add(rule);
                }
            }
        } catch (JSONException e) {
            Logger.error(TAG, "loadRuleMethod failed:" + e.getMessage());
            result = null;
        }
        return result;
    }

    /**
     * Fetches rules newer than parser.ruleVersion, saves the raw response to filePath and loads it
     * into the parser.
     */
    static class RuleUpdater implements Runnable {
        /**
         * All three fields must be set before run, as checkUpdate does. A missing one throws, and
         * the exception is logged by the catch below.
         */
        UrlTransformer transformer; // 请求更新的连接
        String filePath;
        SearchResultParser parser;

        @Override
        public void run() {
            try {
                // eng_ver is fixed at 1; whatever transform returns is treated as the JSON reply
                // text.
                String url = String.format("/app/index.php?m=Api&c=SearchRule&trans_rule_ver=%d&eng_ver=%d", parser.ruleVersion, 1);
                String result = transformer.transform(url);

                if (TextUtils.isEmpty(result)) {
                    Logger.error(SearchResultParser.TAG, "check and update get data null");
                }
                else {
                    // 获得结果，进行判断，如果结果有效，则进行更新
                    JSONObject json = new JSONObject(result);

                    // Only a reply carrying "version" strictly greater than the loaded one is
                    // acted on. With version 3 loaded, a reply of version 3 changes nothing.
                    if (json != null && json.has("version")) {
                        int version = json.optInt("version", 0);
                        if (version > parser.ruleVersion) {
                            // 新版本高于现有版本，则更新
                            String tempName = filePath + "_bak";
                            File rule = new File(tempName);

                            // 将结果写入临时文件
                            FileOutputStream out = new FileOutputStream(rule);
                            try {
                                out.write(result.getBytes("UTF-8"));
                            } finally {
                                out.close();
                            }
                            // 临时文件存在则重命名，替换原文件
                            if (rule.exists() && !rule.renameTo(new File(filePath))) {
                                Logger.info(SearchResultParser.TAG, "save fail:" + version);
                                return;
                            }
                            Logger.info(SearchResultParser.TAG, "save succ:" + version);
                            // The return value is ignored. A reply lacking one of the five arrays
                            // is still saved to the file, but the loaded rules and ruleVersion
                            // stay unchanged.
                            parser.loadRules(json);
                        }
                    }
                }
            } catch(Exception e) {
                // 失败则打印日志
                Logger.error(SearchResultParser.TAG, "check and update", e);
            }
        }
    }
}
