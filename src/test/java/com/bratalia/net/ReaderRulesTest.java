/*
 * Checks three parts of the online reader. ChapterPaginator turns a chapter's text into lines and
 * pages, the rule managers turn book, catalog and chapter pages served by TestServer into catalog
 * data and plain text, and Book.BookInfo merges chapter-list JSON. The rule managers are used as
 * shared instances, except the text RuleManager, which is built fresh from the trans_rule.json
 * asset. listJson builds the chapter-list responses that the merge test feeds in.
 */
package com.bratalia.net;

import static org.junit.Assert.*;

import com.bratalia.TestServer;
import com.bratalia.modal.Book;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import qihoo.cn.catalogtrans.CatalogTransManager;
import qihoo.cn.catalogtrans.CatalogTransResult;
import qihoo.cn.http.WapRuleManager;
import qihoo.cn.localtrans.RuleManager;
import qihoo.cn.transrule.TransRuleManager;

/** Pagination, the shipped site rules (loaded by the application) and chapter-list merging. */
@RunWith(RobolectricTestRunner.class)
public class ReaderRulesTest {

    @Test
    public void paginationCoversEveryLineOncePageByPage() {
        Book.ChapterContent content = new Book.ChapterContent();
        content.mTitle = "第一章";
        StringBuilder text = new StringBuilder();
        // Forty paragraphs, each followed by a blank line, make enough text for several pages.
        for (int i = 0; i < 40; i++) text.append("　第").append(i).append("段，夜里起了大风。\n\n");
        content.mContent = text.toString();
        // The paginator is a shared instance and setTitleHidden changes it for later users, so the
        // test sets it back to false at the end.
        ChapterPaginator paginator = ChapterPaginator.getInstance(RuntimeEnvironment.getApplication());
        paginator.setTitleHidden(false);
        // The second argument becomes the chapter's index.
        ChapterPaginator.ParsedChapter chapter = paginator.parseChapter(content, 7);
        assertEquals(7, chapter.index);
        assertTrue(chapter.getPageCount() > 1);
        // Each page must start where the previous one ended and hold at least one line. The last
        // end must equal the line count, so every line falls on exactly one page.
        int next = 0;
        for (int p = 0; p < chapter.getPageCount(); p++) {
            ChapterPaginator.Page page = chapter.getPage(p);
            assertEquals(p, page.pageIndex);
            assertEquals(next, page.startLine);
            assertTrue(page.endLine > page.startLine);
            next = page.endLine;
        }
        assertEquals(chapter.lines.length, next);
        assertEquals(ChapterPaginator.LineType.TITLE_LINE, chapter.lines[0].type);
        assertEquals(ChapterPaginator.LineType.PARAGRAPH_END, chapter.lines[chapter.lines.length - 1].type);
        // blank lines are dropped and each paragraph is indented; no text and no title gives no chapter
        assertFalse(chapter.content.toString().contains("\n\n　　第1段"));
        assertTrue(chapter.content.toString().contains("\n　　第1段"));
        paginator.setTitleHidden(true);
        // With the title hidden and only a space, a full-width space and newlines as content,
        // nothing is left to show and parseChapter returns null.
        content.mContent = " \n\u3000\n";
        assertNull(paginator.parseChapter(content, 0));
        paginator.setTitleHidden(false);
    }

    @Test
    public void shippedRulesTurnSitePagesIntoCatalogAndText() throws Exception {
        // Starts the local server that answers the site requests below.
        TestServer.start();
        // a book page becomes its catalog; the catalog becomes the chapter list on the mobile site
        assertEquals("http://www.novel-site.example/1/1003/",
                TransRuleManager.getInstance().transformUrl("http://book.novel-site.example/book/1003.html").transUrl);
        String catalog = "http://www.novel-site.example/1/1003/";
        // The catalog page is fetched with loadPlain. The transform gives the book name and a JSON
        // array of chapters whose URLs point at the mobile host.
        CatalogTransResult list = CatalogTransManager.getInstance().transform(catalog, ContentLoader.loadPlain(catalog).text);
        assertEquals("海上灯塔", list.name);
        JSONArray chapters = new JSONArray(list.chaptersJson);
        assertEquals(4, chapters.length());
        assertEquals("第二章 暴风雨", chapters.getJSONObject(1).getString("title"));
        assertEquals("http://m.novel-site.example/1/1003/2.html", chapters.getJSONObject(1).getString("url"));
        assertEquals("http://m.novel-site.example/1/1003/2.html",
                WapRuleManager.getInstance().transformUrl("http://www.novel-site.example/1/1003/2.html"));

        // chapter pages of both hosts become the same text; the mobile page's notice is dropped.
        // A fresh engine with the shipped file: other tests may have loaded more rules into the shared one.
        java.lang.reflect.Constructor<RuleManager> fresh = RuleManager.class.getDeclaredConstructor();
        // getDeclaredConstructor with setAccessible reaches the no-argument constructor whatever
        // its access. The new engine then holds only the shipped rules.
        fresh.setAccessible(true);
        RuleManager rules = fresh.newInstance();
        try (java.util.Scanner in = new java.util.Scanner(RuntimeEnvironment.getApplication().getAssets().open("trans_rule.json"), "UTF-8")) {
            // The \A delimiter makes next return the whole asset as one string, which is parsed as
            // the rule set.
            assertTrue(rules.loadRules(new JSONObject(in.useDelimiter("\\A").next())));
        }
        for (String host : new String[] {"www", "m"}) {
            String url = "http://" + host + ".novel-site.example/1/1003/2.html";
            // Chapter pages are fetched with loadCompressed. The checks show the translated text
            // arrives in the result's url field.
            qihoo.cn.localtrans.TransResult text = rules.translate(url, ContentLoader.loadCompressed(url).text);
            assertTrue(host, text.success);
            assertTrue(host, text.url.contains("阿海爬上塔顶，用爷爷留下的火柴点着了油灯。\n"));
            assertFalse(host, text.url.contains("<") || text.url.contains("手机阅读"));
        }
        // a page without the content block fails the rule set; an unknown host has no rules
        assertFalse(rules.translate("http://m.novel-site.example/1/1003/9.html", "<p>目录</p>").success);
        assertFalse(rules.hasHost("http://other.example/1.html"));
    }

    @Test
    public void chapterListMergesOnlyNewestAndReportsNewChapters() throws Exception {
        Book.BookInfo info = new Book.BookInfo();
        // only_newest 0 marks a full list, and cidx 0 to 3 give four chapters. A true result means
        // new chapters were found.
        assertTrue(info.loadJsonWithNewData(listJson(0, 0, 1, 2, 3)));
        assertEquals(4, info.mChapterList.size());
        // the same list again brings nothing new
        assertFalse(info.loadJsonWithNewData(listJson(0, 0, 1, 2, 3)));
        // only the newest chapters from cidx 3 on replace the tail
        assertTrue(info.loadJsonWithNewData(listJson(1, 3, 4, 5)));
        // With only_newest 1, the chapters from cidx 3 on replace the tail. Chapters 0 to 2 stay,
        // 3 to 5 come from the new list, six in all, and getChapter(6) returns null.
        assertEquals(6, info.mChapterList.size());
        assertEquals("c2", info.mChapterList.getChapter(2).title);
        assertEquals("c5", info.mChapterList.getChapter(5).title);
        assertNull(info.mChapterList.getChapter(6));
        // a full list replaces everything
        assertTrue(info.loadJsonWithNewData(listJson(0, 0, 1, 2, 3, 4, 5, 6)));
        // A full list of seven replaces all six stored chapters.
        assertEquals(7, info.mChapterList.size());
    }

    static JSONObject listJson(int onlyNewest, int... cidx) throws Exception {
        // Each cidx value i becomes a chapter titled c followed by i, with id and urlid i+1. The
        // chapters sit under data together with tsize, only_newest and a fixed book object.
        JSONArray chapters = new JSONArray();
        for (int i : cidx) {
            chapters.put(new JSONObject().put("id", String.valueOf(i + 1)).put("title", "c" + i).put("cidx", i)
                    .put("url", "http://www.novel-site.example/1/1001/" + (i + 1) + ".html").put("urlid", String.valueOf(i + 1)));
        }
        JSONObject book = new JSONObject().put("bid", "1001").put("name", "青石山下").put("sid", "100101").put("site", "www.novel-site.example");
        return new JSONObject().put("errno", "0").put("total", cidx.length).put("data", new JSONObject()
                .put("tsize", cidx.length).put("only_newest", onlyNewest).put("chapters", chapters).put("book", book));
    }
}
