package qihoo.cn.searchtrans;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 匹配相关的规则，包括节点及该节点对应返回的内容信息
 */
public class SiteRule {
    public String query;            // 用于在html文档中查找对应节点所对应的query
    public int returnType;          // 返回值类型 1-return element， 2-return text，3-return @_ key
    public String returnKey;        // 返回值的详细标识

    /**
     * 加载规则节点
     * @param json，结构层级规则如下：
     * {
          "query": "div.c-result",
          "returnKey": "class",
          "returnType": 3
        }
     */
    public void load(JSONObject json) {
        // optString gives "" and optInt gives 0 for missing keys, so a rule without query or
        // returnType fails isValid. returnKey is only used for type 3.
        query = json.optString("query");

        returnType = json.optInt("returnType");
        returnKey = json.optString("returnKey");
    }

    public boolean isValid() {
        // A returnType above 3 passes this check, but extractField then skips the rule.
        return !TextUtils.isEmpty(query) && returnType > 0;
    }
}
