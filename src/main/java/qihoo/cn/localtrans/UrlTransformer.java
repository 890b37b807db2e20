/*
 * Maps a request path to response text; RuleUpdateTask parses that text as JSON.
 */
package qihoo.cn.localtrans;

public interface UrlTransformer {
    String transform(String url);
}
