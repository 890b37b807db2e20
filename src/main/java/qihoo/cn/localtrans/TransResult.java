/*
 * Holds a success flag and the page text, which is carried in url.
 */
package qihoo.cn.localtrans;

/**
 * 翻译后,返回的结果.
 */
public class TransResult {
    public boolean success;
    public String url;
}
