/*
 * Pulls a book's author, title and chapter list out of marked-up catalog HTML using start/end
 * marker pairs read from a rule map. The constructor checks the five marker pairs and compiles
 * regex versions where a rule's third entry is "1"; the other public methods do nothing unless
 * that check passed. Each method reads result.source and writes its findings and a success flag
 * back onto the same CatalogTransResult, so extractAuthor, extractName and parseChapters can be
 * run on one result in any order. Chapter URLs are completed through the optional URL template and
 * WapRuleManager before they are stored.
 */
package qihoo.cn.catalogtrans;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import qihoo.cn.http.WapRuleManager;
import qihoo.cn.localtrans.Logger;

/**
 * 目录规则,用于目录翻译.
 * 从一段添加了标签的 html 内容中,解析出作者,小说名,章节列表,每个章节的 url, 标题,id 等信息.
 */
public class CatalogRule {
    private final static String TAG = CatalogTransManager.class.getSimpleName();

    /**
     * Tried in order on each resolved chapter URL, and group 1 of the first match becomes the
     * chapter id. For example ".../book/123.html" gives "123" from the first pattern,
     * ".../book/123/" gives "123" from the second, and ".../read?c=45" gives "45" from the third,
     * because '=' ends the group.
     */
    private final static Pattern ID_PATTERNS[] = {
            Pattern.compile("([^-/_=]+)\\.s?html$"),
            Pattern.compile("([^-/_=]+)/$"),
            Pattern.compile("([^-/_=]+)$"),
    };

    /**
     * Set only at the end of a constructor run that passed every check; every public method
     * returns the result untouched while it is false.
     */
    private boolean configured = false;

    /**
     * Literal start/end markers. The text between each pair is the value; targetStart and
     * targetEnd bracket the region that holds the chapter list.
     */
    String authorStart;
    String authorEnd;
    String nameStart;
    String nameEnd;
    String targetStart;
    String urlStart;
    String urlEnd;
    String chapterStart;
    String chapterEnd;
    String targetEnd;

    /**
     * Each *Regex flag chooses whether its marker pair is searched as compiled patterns (true) or
     * as plain substrings; the patterns stay null when the flag is false.
     */
    boolean authorRegex;
    Pattern authorStartPattern;
    Pattern authorEndPattern;

    boolean nameRegex;
    Pattern nameStartPattern;
    Pattern nameEndPattern;

    boolean targetRegex;
    Pattern targetStartPattern;
    Pattern targetEndPattern;

    boolean urlRegex;
    Pattern urlStartPattern;
    Pattern urlEndPattern;
    /**
     * Optional fourth url rule entry; when it is set, resolveUrl builds each chapter URL from it
     * instead of using the extracted text directly.
     */
    String urlTemplate;

    boolean chapterRegex;
    Pattern chapterStartPattern;
    Pattern chapterEndPattern;

    /**
     * rules maps "author", "name", "target", "url" and "chapter" to [start, end, optional regex
     * flag, optional template for url only]. Any of the five lists shorter than two, or any empty
     * marker, leaves the rule unconfigured; do/while(false) lets each check break out before
     * configured is set.
     */
    public CatalogRule(Map<String, List<String>> rules) {
        do {
            List<String> targetRules = rules.get("target");
            List<String> urlRules = rules.get("url");
            List<String> chapterRules = rules.get("chapter");
            List<String> authorRules = rules.get("author");
            List<String> nameRules = rules.get("name");

            int targetRulesSize = targetRules.size();
            int urlRulesSize = urlRules.size();
            int chapterRulesSize = chapterRules.size();
            int nameRulesSize = nameRules.size();
            int authorRulesSize = authorRules.size();

            // 至少要有 url, chapter, target, name, author 这几个规则. 至少要有0到1这两个searchstr.
            if (urlRulesSize < 2 || chapterRulesSize < 2 || targetRulesSize < 2 || nameRulesSize < 2 || authorRulesSize < 2) {
                break;
            }
            authorStart = authorRules.get(0);
            authorEnd = authorRules.get(1);
            nameStart = nameRules.get(0);
            nameEnd = nameRules.get(1);
            targetStart = targetRules.get(0);
            targetEnd = targetRules.get(1);
            urlStart = urlRules.get(0);
            urlEnd = urlRules.get(1);
            chapterStart = chapterRules.get(0);
            chapterEnd = chapterRules.get(1);

            // 只要配置了一个为空,就不可用.
            if (TextUtils.isEmpty(urlStart) || TextUtils.isEmpty(urlEnd)
                    || TextUtils.isEmpty(chapterStart) || TextUtils.isEmpty(chapterEnd)
                    || TextUtils.isEmpty(targetStart) || TextUtils.isEmpty(targetEnd)
                    || TextUtils.isEmpty(nameStart) || TextUtils.isEmpty(nameEnd)
                    || TextUtils.isEmpty(authorStart) || TextUtils.isEmpty(authorEnd)
                    ) {
                break;
            }
            // Only the exact string "1" turns on regex mode; any other third entry keeps literal
            // matching. The patterns are compiled here, so an invalid expression throws out of the
            // constructor.
            authorRegex = false;
            if (authorRulesSize > 2 && !TextUtils.isEmpty(authorRules.get(2))) {
                if (authorRules.get(2).equals("1")) {
                    authorRegex = true;
                    authorStartPattern = Pattern.compile(authorStart);
                    authorEndPattern = Pattern.compile(authorEnd);
                }
            }
            nameRegex = false;
            if (nameRulesSize > 2 && !TextUtils.isEmpty(nameRules.get(2))) {
                if (nameRules.get(2).equals("1")) {
                    nameRegex = true;
                    nameStartPattern = Pattern.compile(nameStart);
                    nameEndPattern = Pattern.compile(nameEnd);
                }
            }
            targetRegex = false;
            if (targetRulesSize > 2 && !TextUtils.isEmpty(targetRules.get(2))) {
                if (targetRules.get(2).equals("1")) {
                    targetRegex = true;
                    targetStartPattern = Pattern.compile(targetStart);
                    targetEndPattern = Pattern.compile(targetEnd);
                }
            }
            urlRegex = false;
            if (urlRulesSize > 2 && !TextUtils.isEmpty(urlRules.get(2))) {
                if (urlRules.get(2).equals("1")) {
                    urlRegex = true;
                    urlStartPattern = Pattern.compile(urlStart);
                    urlEndPattern = Pattern.compile(urlEnd);
                }
            }
            // The template is read only when the url list has exactly four entries; a longer list
            // ignores it.
            if (urlRulesSize == 4 && !TextUtils.isEmpty(urlRules.get(3))) {
                urlTemplate = urlRules.get(3);
            }

            chapterRegex = false;
            if (chapterRulesSize > 2 && !TextUtils.isEmpty(chapterRules.get(2))) {
                if (chapterRules.get(2).equals("1")) {
                    chapterRegex = true;
                    chapterStartPattern = Pattern.compile(chapterStart);
                    chapterEndPattern = Pattern.compile(chapterEnd);
                }
            }
            configured = true;
        } while (false);
    }

    /**
     * Finds the first author start marker anywhere in the source, then the first end marker after
     * it, and stores the text between them. For example, start "by ", end "<" and source "by
     * Li</p>" give pos = 0 + 3 = 3, end = 5 and author "Li". If either marker is missing, the
     * result comes back with its author fields unchanged.
     */
    public CatalogTransResult extractAuthor(CatalogTransResult result) {
        if (!isConfigured() || result == null || TextUtils.isEmpty(result.source)) {
            return result;
        }

        int pos = 0;
        int end = 0;
        do {
            if (!authorRegex) {
                int s1 = 0;
                if ((s1 = result.source.indexOf(authorStart, s1)) < 0) {
                    Logger.error(TAG, "trans fail:" + result.source);   // log it, for debug it.
                    break;
                }
                pos = s1 + authorStart.length();
            } else {
                String s = result.source.substring(0);
                Matcher m = authorStartPattern.matcher(s);
                if (!m.find()) {
                    Logger.error(TAG, "trans fail:" + result.source);   // log it, for debug it.
                    break;
                }
                pos = 0 + m.end();
            }
            if (!authorRegex) {
                if ((end = result.source.indexOf(authorEnd, pos)) < 0) {
                    Logger.error(TAG, "trans fail:" + result.source);   // log it, for debug it.
                    break;
                }
            } else {
                String s2 = result.source.substring(pos);
                Matcher m2 = authorEndPattern.matcher(s2);
                if (!m2.find()) {
                    Logger.error(TAG, "trans fail:" + result.source);   // log it, for debug it.
                    break;
                }
                // m2 ran on the tail that begins at pos, so its offset is moved back into source
                // positions.
                end = m2.start() + pos;
            }
            String author = result.source.substring(pos, end);
            // An empty value, where the end marker directly follows the start marker, is still
            // stored, but authorSuccess is false.
            boolean succ = !TextUtils.isEmpty(author) && author.length() > 0;
            if (!succ) {
                Logger.error(TAG, "trans fail:" + result.source);   // log it, for debug it.
            }
            result.authorSuccess = succ;
            result.author = author;
        } while (false);
        return result;
    }

    /**
     * Same marker search as extractAuthor, using the name markers and writing the name fields.
     */
    public CatalogTransResult extractName(CatalogTransResult result) {
        if (!isConfigured() || result == null || TextUtils.isEmpty(result.source)) {
            return result;
        }
        int pos = 0;
        int end = 0;
        do {
            if (!nameRegex) {
                int s1 = 0;
                if ((s1 = result.source.indexOf(nameStart, s1)) < 0) {
                    Logger.error(TAG, "trans fail:" + result.source);   // log it, for debug it.
                    break;
                }
                pos = s1 + nameStart.length();
            } else {
                String s = result.source.substring(0);
                Matcher m = nameStartPattern.matcher(s);
                if (!m.find()) {
                    Logger.error(TAG, "trans fail:" + result.source);   // log it, for debug it.
                    break;
                }
                pos = 0 + m.end();
            }
            if (!nameRegex) {
                if ((end = result.source.indexOf(nameEnd, pos)) < 0) {
                    Logger.error(TAG, "trans fail:" + result.source);   // log it, for debug it.
                    break;
                }
            } else {
                String s2 = result.source.substring(pos);
                Matcher m2 = nameEndPattern.matcher(s2);
                if (!m2.find()) {
                    Logger.error(TAG, "trans fail:" + result.source);   // log it, for debug it.
                    break;
                }
                end = m2.start() + pos;
            }
            String name = result.source.substring(pos, end);
            boolean succ = !TextUtils.isEmpty(name) && name.length() > 0;
            if (!succ) {
                Logger.error(TAG, "trans fail:" + result.source);   // log it, for debug it.
            }
            result.nameSuccess = succ;
            result.name = name;
        } while (false);
        return result;
    }

    /**
     * Works in two stages: it cuts out the region between the target markers, then walks that
     * region for a url marker pair followed by a chapter marker pair. Each pair yields one map
     * with "url", an optional "id", "title" and "cidx". Missing target markers leave the result
     * unchanged; otherwise chapters is replaced, possibly by an empty list.
     */
    public CatalogTransResult parseChapters(CatalogTransResult result) {
        if (!isConfigured() || result == null || TextUtils.isEmpty(result.source)) {
            return result;
        }
        int pos = 0;
        int end = 0;
        int len = 0;
        do {
            if (!targetRegex) {
                int startPos = 0;
                if ((startPos = result.source.indexOf(targetStart, pos)) < 0) {
                    Logger.error(TAG, "trans fail:" + result.source);   // log it, for debug it.
                    break;
                }
                pos = startPos + targetStart.length();
            } else {
                String s = result.source.substring(0);
                Matcher m = targetStartPattern.matcher(s);
                if (!m.find()) {
                    Logger.error(TAG, "trans fail:" + result.source);   // log it, for debug it.
                    break;
                }
                pos = 0 + m.end();
            }
            if (!targetRegex) {
                if ((end = result.source.indexOf(targetEnd, pos)) < 0) {
                    Logger.error(TAG, "trans fail:" + result.source);   // log it, for debug it.
                    break;
                }
            } else {
                String s2 = result.source.substring(pos);
                Matcher m2 = targetEndPattern.matcher(s2);
                if (!m2.find()) {
                    Logger.error(TAG, "trans fail:" + result.source);   // log it, for debug it.
                    break;
                }
                end = m2.start() + pos;
            }
            // Every offset after this point is relative to content, not source; len is where the
            // walk stops.
            String content = result.source.substring(pos, end);
            len = content.length();

            boolean succ = false;
            Map<String, String> chapter;
            List<Map<String, String>> chapters = new ArrayList<>();
            // 章节在目录内容中从头开始查找
            pos = 0;
            // Each pass resumes at end, which by then points just past the previous chapter's end
            // marker, so matches never overlap. cidx goes up only when a chapter is added.
            for (int cidx = 0; ; pos = end) {
                chapter = new HashMap<>();
                int i = 0;
                if (!urlRegex) {
                    int s = 0;
                    if ((s = content.indexOf(urlStart, pos)) < 0) {
                        break;
                    }
                    pos = s + urlStart.length();
                } else {
                    String s = content.substring(pos);
                    Matcher m = urlStartPattern.matcher(s);
                    if (!m.find()) {
                        break;
                    }
                    pos = pos + m.end();
                }
                if (!urlRegex) {
                    if ((i = content.indexOf(urlEnd, pos)) < 0) {
                        break;
                    }
                    // end skips over the end marker so the title search starts after it, while i
                    // keeps the marker's start so the URL can be cut.
                    end = i + urlEnd.length();
                } else {
                    String s = content.substring(pos);
                    Matcher m = urlEndPattern.matcher(s);
                    if (!m.find()) {
                        break;
                    }
                    i = m.start() + pos;
                    end = m.end() + pos;
                }
                String url = content.substring(pos, i);
                url = resolveUrl(url, result.url);
                chapter.put("url", url);
                // The id key is left out when no pattern matches, for example for a URL that ends
                // in '='.
                for (int pid = 0; pid < ID_PATTERNS.length; pid++) {
                    Matcher pm = ID_PATTERNS[pid].matcher(url);
                    if (pm.find()) {
                        chapter.put("id", pm.group(1));
                        break;
                    }
                }
                if (!chapterRegex) {
                    int s = 0;
                    // The title marker is searched from end, after the URL, so each title pairs
                    // with the URL just read.
                    if ((s = content.indexOf(chapterStart, end)) < 0) {
                        break;
                    }
                    pos = s + chapterStart.length();
                } else {
                    String s = content.substring(end);
                    Matcher m = chapterStartPattern.matcher(s);
                    if (!m.find()) {
                        break;
                    }
                    pos = end + m.end();
                }
                if (!chapterRegex) {
                    if ((i = content.indexOf(chapterEnd, pos)) < 0) {
                        break;
                    }
                    end = i + chapterEnd.length();
                } else {
                    String s = content.substring(pos);
                    Matcher m = chapterEndPattern.matcher(s);
                    if (!m.find()) {
                        break;
                    }
                    i = m.start() + pos;
                    end = m.end() + pos;
                }
                String title = content.substring(pos, i);
                chapter.put("title", title);
                chapter.put("cidx", Integer.toString(cidx++));
                chapters.add(chapter);
                // Reaching the end of content stops the walk; otherwise it goes on until a marker
                // search fails. A break after a URL is found but before its title is complete
                // drops that half-built map.
                if (end >= len) {
                    succ = true;
                    break;
                }
                // succ becomes true once any chapter has been added, so a later failed search
                // still reports success with the chapters found so far.
                succ = true;
            }
            // Logs only when not a single chapter was parsed.
            if (!succ) {
                Logger.error(TAG, "trans fail:" + result.source);   // log it, for debug it.
            }
            result.chaptersSuccess = succ;
            result.chapters = chapters;
        } while (false);
        return result;
    }

    private String resolveUrl(String urlpart, String url) {
        String fullurl = urlpart;
        if (!TextUtils.isEmpty(urlTemplate)) {
            fullurl = urlTemplate;
            fullurl = fullurl.replaceAll("\\[base_url\\]", Matcher.quoteReplacement(url.replaceAll("[iI]ndex\\.s?html$", "")));
            fullurl = fullurl.replaceAll("\\[str\\]", Matcher.quoteReplacement(urlpart));
        }
        fullurl = WapRuleManager.getInstance().transformUrl(fullurl);

        return fullurl;
    }

    public boolean isConfigured() {
        return configured;
    }
}
