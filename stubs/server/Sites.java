// Stands in for the outside sites the app reads: the novel site whose pages the shipped rule files
// parse (book.novel-site.example book pages, www.novel-site.example catalog and chapter pages,
// m.novel-site.example mobile pages), the search-result pages it scrapes (m.baidu.com /s,
// m.so.com /s), the channel API (api.xiaoshuo1-sm.com), the network-location API
// (restapi.maps.example, api.test.maps.example), the e-book download host (download.example) and
// the discover page host (discovery.haosou.com). Every page is computed from the Library and the
// request.
package server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Sites {
	private static final Pattern CATALOG = Pattern.compile("^/(\\d+)/(\\d+)/(?:index\\.html)?$");
	private static final Pattern CHAPTER = Pattern.compile("^/(\\d+)/(\\d+)/(\\d+)\\.html$");
	private static final Pattern BOOK_PAGE = Pattern.compile("^/book/(\\d+)\\.html$");

	private final Library lib;

	public Sites(Library lib) {
		this.lib = lib;
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public void handle(Req r) throws IOException {
		if (r.path.equals("/app/index.php") && r.q("m").equals("Api")) {
			r.json(RuleFiles.answer(r));
			return;
		}
		switch (r.host) {
			case Library.SITE_BOOK:
			case Library.SITE_WWW:
			case Library.SITE_WAP:
				novelSite(r);
				break;
			case "m.baidu.com":
				r.html(baidu(r.q("word")));
				break;
			case "m.so.com":
				r.html(so(r.q("q")));
				break;
			case "api.xiaoshuo1-sm.com":
				r.json(channel(r));
				break;
			case "restapi.maps.example":
			case "api.test.maps.example":
				r.json(Location.answer(r));
				break;
			case "download.example":
				download(r);
				break;
			case "discovery.haosou.com":
				r.html(Pages.discover(lib, r.q("q").isEmpty() ? r.q("kw") : r.q("q")));
				break;
			default:
				if (r.path.endsWith(".png") || r.path.endsWith(".jpg")) {
					r.send(200, "image/png", Images.png(r.host + r.path));
				} else {
					r.notFound(r.host + r.path);
				}
		}
	}

	// ---- the novel site ----

	void novelSite(Req r) throws IOException {
		Matcher m;
		if (r.host.equals(Library.SITE_BOOK) && (m = BOOK_PAGE.matcher(r.path)).matches()) {
			Library.Book b = lib.book(m.group(1));
			if (b == null) {
				r.notFound("book " + m.group(1));
				return;
			}
			r.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(b.name) + "</title></head><body>\n"
					+ "<div class=\"book\"><img src=\"" + b.cover() + "\"><h1>" + esc(b.name) + "</h1>\n"
					+ "<p class=\"author\">作者：" + esc(b.author) + "</p><p class=\"intro\">" + esc(b.desc) + "</p>\n"
					+ "<a class=\"read\" href=\"" + b.catalog(Library.SITE_WWW) + "\">章节目录</a></div>\n</body></html>\n");
			return;
		}
		if ((m = CATALOG.matcher(r.path)).matches() && !r.host.equals(Library.SITE_BOOK)) {
			Library.Book b = bookAt(m.group(1), m.group(2));
			if (b == null) {
				r.notFound("catalog " + r.path);
				return;
			}
			r.html(r.host.equals(Library.SITE_WAP) ? wapCatalog(b) : catalog(b));
			return;
		}
		if ((m = CHAPTER.matcher(r.path)).matches() && !r.host.equals(Library.SITE_BOOK)) {
			Library.Book b = bookAt(m.group(1), m.group(2));
			int n = Integer.parseInt(m.group(3));
			if (b == null || b.chapter(n) == null) {
				// every chapter has its page on both hosts; only the mobile catalog lags
				r.notFound("chapter " + r.path);
				return;
			}
			r.html(r.host.equals(Library.SITE_WAP) ? wapChapter(b, n) : chapter(b, n));
			return;
		}
		r.notFound(r.host + r.path);
	}

	Library.Book bookAt(String prefix, String id) {
		Library.Book b = lib.book(id);
		return b != null && String.valueOf(b.prefix()).equals(prefix) ? b : null;
	}

	String catalog(Library.Book b) {
		StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
				.append(esc(b.name)).append("最新章节</title></head><body>\n<div class=\"info\"><h1>").append(esc(b.name))
				.append("</h1>\n<p>作者：").append(esc(b.author)).append("</p><p>最后更新：").append(esc(b.latest().title))
				.append("</p></div>\n<ul class=\"list\">\n");
		for (int i = 1; i <= b.chapterCount(Library.SITE_WWW); i++) {
			sb.append("<li><a href=\"").append(i).append(".html\">").append(esc(b.chapter(i).title)).append("</a></li>\n");
		}
		return sb.append("</ul>\n<div class=\"footer\"><a href=\"/\">首页</a></div></body></html>\n").toString();
	}

	String wapCatalog(Library.Book b) {
		StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width\"><title>")
				.append(esc(b.name)).append("</title></head><body>\n<div class=\"title\">").append(esc(b.name))
				.append("</div>\n<div class=\"author\">作者：").append(esc(b.author)).append("</div>\n<div class=\"chapters\">\n");
		for (int i = 1; i <= b.chapterCount(Library.SITE_WAP); i++) {
			sb.append("<p><a href=\"").append(b.catalog(Library.SITE_WAP).substring(("http://" + Library.SITE_WAP).length()))
					.append(i).append(".html\">").append(esc(b.chapter(i).title)).append("</a></p>\n");
		}
		return sb.append("</div>\n</body></html>\n").toString();
	}

	String chapter(Library.Book b, int n) {
		Library.Chapter c = b.chapter(n);
		StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
				.append(esc(c.title)).append("_").append(esc(b.name)).append("</title></head><body>\n")
				.append("<div class=\"nav\"><a href=\"./\">").append(esc(b.name)).append("</a> &gt; ").append(esc(c.title)).append("</div>\n")
				.append("<h1>").append(esc(c.title)).append("</h1>\n<div id=\"content\">\n");
		for (String p : c.paragraphs) {
			sb.append("&nbsp;&nbsp;&nbsp;&nbsp;").append(esc(p)).append("<br/>\n");
		}
		sb.append("<script>window.ad && ad();</script>\n</div>\n<div class=\"pager\">");
		if (n > 1) sb.append("<a href=\"").append(n - 1).append(".html\">上一章</a>");
		sb.append("<a href=\"./\">目录</a>");
		if (n < b.chapterCount(Library.SITE_WWW)) sb.append("<a href=\"").append(n + 1).append(".html\">下一章</a>");
		return sb.append("</div>\n</body></html>\n").toString();
	}

	String wapChapter(Library.Book b, int n) {
		Library.Chapter c = b.chapter(n);
		StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width\"><title>")
				.append(esc(c.title)).append("</title></head><body>\n<div class=\"title\">").append(esc(c.title))
				.append("</div>\n<div id=\"nr1\">\n<p class=\"ad\">手机阅读请访问 ").append(Library.SITE_WAP).append("</p>\n");
		for (String p : c.paragraphs) {
			sb.append("<p>").append(esc(p)).append("</p>\n");
		}
		return sb.append("</div>\n<div class=\"page\"><a href=\"./\">目录</a></div>\n</body></html>\n").toString();
	}

	// ---- search engines ----

	String baidu(String word) {
		List<Library.Book> found = lib.booksNamedIn(word);
		StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
				.append(esc(word)).append(" - 搜索</title></head><body>\n<div id=\"page\">\n<div id=\"results\">\n");
		for (Library.Book b : found) {
			for (String host : new String[] {Library.SITE_WWW, Library.SITE_WAP}) {
				int count = b.chapterCount(host);
				sb.append("<div class=\"c-result\"><a href=\"").append(b.catalog(host)).append("\"><h3>")
						.append(esc(b.name)).append("最新章节_").append(esc(b.author)).append(host.equals(Library.SITE_WAP) ? "_手机版" : "")
						.append("</h3></a>\n<div class=\"c-abstract\">").append(esc(b.name)).append("，共").append(count)
						.append("章，最新：").append(esc(b.chapter(count).title)).append("。").append(esc(b.desc))
						.append("</div>\n<span class=\"c-showurl\">").append(host).append("</span></div>\n");
			}
		}
		sb.append("</div>\n");
		if (found.isEmpty()) sb.append("<div class=\"noresult\">抱歉，没有找到与“").append(esc(word)).append("”相关的网页。</div>\n");
		return sb.append("</div></body></html>\n").toString();
	}

	String so(String q) {
		List<Library.Book> found = lib.booksNamedIn(q);
		StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
				.append(esc(q)).append("_搜索</title></head><body>\n<ul class=\"result\">\n");
		for (Library.Book b : found) {
			sb.append("<li class=\"res-list novel-card\"><a href=\"http://").append(Library.BACKEND).append("/page/book?bid=")
					.append(b.id).append("\"><h3>").append(esc(b.name)).append("</h3></a><p>").append(esc(b.author))
					.append(" · ").append(esc(b.classify)).append(" · ").append(b.status == 1 ? "完结" : "连载")
					.append("</p><p>").append(esc(b.desc)).append("</p></li>\n");
		}
		if (found.isEmpty()) sb.append("<li class=\"res-list\">没有找到“").append(esc(q)).append("”的相关结果</li>\n");
		return sb.append("</ul>\n</body></html>\n").toString();
	}

	// ---- channel API ----

	Json channel(Req r) {
		String q = r.q("q").trim();
		if (!r.path.startsWith("/sc/1/channel/channel") || q.isEmpty()) {
			return Json.obj().put("status", 0).put("message", "q needed");
		}
		List<Library.Book> found = new java.util.ArrayList<>();
		for (Library.Book b : lib.books.values()) {
			if (b.name.contains(q) || q.contains(b.name) || b.author.contains(q)) found.add(b);
		}
		int size = Math.max(1, r.qi("size", 10));
		Json list = Json.arr();
		for (Library.Book b : Backend.page(found, r.qi("page", 0) * size, size)) {
			String title = b.name.contains(q) ? esc(b.name).replace(esc(q), "<em>" + esc(q) + "</em>") : esc(b.name);
			list.add(Json.obj().put("id", b.id).put("title", title).put("author", b.author).put("description", b.desc)
					.put("icon", b.cover()).put("mark_score", 6.0 + (b.textLength() % 40) / 10.0));
		}
		return Json.obj().put("status", 1).put("info", Json.obj().put("total", found.size())).put("list", list);
	}

	// ---- downloads ----

	void download(Req r) throws IOException {
		Matcher m = Pattern.compile("^/txt/(\\d+)\\.txt$").matcher(r.path);
		if (m.matches() && lib.book(m.group(1)) != null) {
			r.send(200, "text/plain; charset=utf-8", lib.book(m.group(1)).fullText().getBytes(StandardCharsets.UTF_8));
		} else {
			r.notFound(r.path);
		}
	}
}
