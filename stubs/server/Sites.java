// Stands in for the outside sites the app reads: the novel site whose pages the shipped rule files
// parse (book.novel-site.example book pages, www.novel-site.example catalog and chapter pages,
// m.novel-site.example mobile pages, read.novel-site.example a mirror of the www pages that
// no shipped trans_rule.json rule covers), the search-result pages it scrapes (m.baidu.com /s,
// m.so.com /s and its novel card /novel/book), the channel API (api.xiaoshuo1-sm.com), the network-location API
// (restapi.maps.example, api.test.maps.example), the e-book download host (download.example) and
// the discover page host (discovery.haosou.com) and the analytics host (stat.report.example: the
// control file and the event upload of com.qihoo.sdk.report). Every page is computed from the
// Library and the request.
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
			case Library.SITE_MIRROR:
				novelSite(r);
				break;
			case "m.baidu.com":
				r.html(baidu(r.q("word")));
				break;
			case "m.so.com":
				r.html(r.path.equals("/novel/book") ? soBook(r.q("bid")) : so(r.q("q")));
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
			case "stat.report.example":
				stats(r);
				break;
			case "discovery.haosou.com":
				r.html(Pages.discover(lib, r.q("q").isEmpty() ? r.q("kw") : r.q("q")));
				break;
			default:
				// Any other host answers a .png or .jpg path with a generated picture, status 200
				// and type image/png, even for .jpg, so a picture that does not exist never gives
				// a 404 here.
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
			// Results come only from the library: each matching book gives exactly two entries,
			// its www catalog and its mobile catalog, and no page from any other site is ever
			// listed.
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
			sb.append("<li class=\"res-list novel-card\"><a href=\"https://").append(Library.BACKEND).append("/page/book?bid=")
					.append(b.id).append("\"><h3>").append(esc(b.name)).append("</h3></a><p>").append(esc(b.author))
					.append(" · ").append(esc(b.classify)).append(" · ").append(b.status == 1 ? "完结" : "连载")
					.append("</p><p>").append(esc(b.desc)).append("</p></li>\n");
		}
		if (found.isEmpty()) sb.append("<li class=\"res-list\">没有找到“").append(esc(q)).append("”的相关结果</li>\n");
		return sb.append("</ul>\n</body></html>\n").toString();
	}

	/** The engine's novel card for a book id: details and the sites that carry it. */
	String soBook(String bid) {
		Library.Book b = lib.book(bid);
		if (b == null) {
			return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>小说</title></head><body>\n"
					+ "<p class=\"noresult\">没有找到这本书</p>\n</body></html>\n";
		}
		StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
				.append(esc(b.name)).append("_小说</title></head><body>\n<div class=\"novel-card\">\n")
				.append("<img class=\"cover\" src=\"").append(b.cover().substring("http:".length())).append("\">\n")
				.append("<h1 class=\"title\">").append(esc(b.name)).append("</h1>\n")
				.append("<p class=\"author\">").append(esc(b.author)).append("</p>\n")
				.append("<p class=\"status\">").append(b.status == 1 ? "完结" : "连载").append("</p>\n")
				.append("<p class=\"classify\">").append(esc(b.classify)).append("</p>\n")
				.append("<p class=\"desc\">").append(esc(b.desc)).append("</p>\n")
				.append("<a class=\"read\" href=\"").append(b.chapterUrl(Library.SITE_WWW, 1)).append("\">开始阅读</a>\n")
				.append("<ul class=\"sources\">\n");
		for (String host : new String[] {Library.SITE_WWW, Library.SITE_WAP}) {
			Library.Chapter last = b.chapter(b.chapterCount(host));
			sb.append("<li class=\"source\" data-site=\"").append(host).append("\" data-sid=\"").append(Backend.sid(b, host))
					.append("\"><span class=\"name\">").append(esc(Backend.siteName(host))).append("</span><span class=\"time\">")
					.append(last.updated).append("</span><span class=\"latest\">").append(esc(last.title)).append("</span></li>\n");
		}
		return sb.append("</ul>\n</div>\n</body></html>\n").toString();
	}

	// ---- channel API ----

	Json channel(Req r) {
		String q = r.q("q").trim();
		if (!r.path.startsWith("/sc/1/channel/channel") || q.isEmpty()) {
			return Json.obj().put("status", 0).put("message", "q needed");
		}
		List<Library.Book> found = new java.util.ArrayList<>();
		for (Library.Book b : lib.books.values()) {
			if (b.name.contains(q) || q.contains(b.name) || b.author.contains(q) || b.classify.equals(q) || b.tags.contains(q)) found.add(b);
		}
		int size = Math.max(1, r.qi("size", 10));
		Json list = Json.arr();
		// pages are counted from 1, as the app's channel lists ask for them
		for (Library.Book b : Backend.page(found, (Math.max(1, r.qi("page", 1)) - 1) * size, size)) {
			String title = b.name.contains(q) ? esc(b.name).replace(esc(q), "<em>" + esc(q) + "</em>") : esc(b.name);
			// The mark_score is made up from the text length and is no rating: 6.0 plus
			// (textLength mod 40) / 10, so it runs from 6.0 to 9.9; a length of 1234 gives 34 and
			// a score of 9.4.
			list.add(Json.obj().put("id", b.id).put("title", title).put("author", b.author).put("description", b.desc)
					.put("icon", b.cover()).put("mark_score", 6.0 + (b.textLength() % 40) / 10.0));
		}
		return Json.obj().put("status", 1).put("info", Json.obj().put("total", found.size())).put("list", list);
	}

	// ---- analytics (com.qihoo.sdk.report) ----

	/** Events received per app, from the upload bodies. */
	final Map<String, Integer> statEvents = new java.util.HashMap<>();

	void stats(Req r) throws IOException {
		Matcher m = Pattern.compile("^/control/([\\w.]+?)(_beta)?\\.html$").matcher(r.path);
		if (m.matches()) {
			// every kind of event on, each event posted as it comes, the control file re-read daily
			r.json(Json.obj().put("a", m.group(1)).put("l", -1)
					.put("g", Json.obj().put("r", 1).put("me", 50).put("tm", 10))
					.put("t", Json.obj().put("control", 24)));
		} else if (r.path.equals("/upload") && r.body.length > 0) {
			// {"app":..., "m2":..., "events":[{"type":..., "k":..., ...}, ...]}
			String body = r.bodyText();
			Matcher app = Pattern.compile("\"app\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
			int n = 0;
			for (Matcher e = Pattern.compile("\"type\"\\s*:").matcher(body); e.find(); ) n++;
			if (!app.find() || n == 0) {
				r.send(400, "text/plain", "app and events needed".getBytes(StandardCharsets.UTF_8));
				return;
			}
			// Uploads are only counted per app, by how many "type" keys the body holds; the events
			// themselves are neither parsed further nor kept.
			synchronized (statEvents) {
				statEvents.merge(app.group(1), n, Integer::sum);
			}
			r.json(Json.obj().put("errno", 0).put("received", n));
		} else {
			r.notFound(r.path);
		}
	}

	// ---- downloads ----

	void download(Req r) throws IOException {
		Matcher m = Pattern.compile("^/txt/(\\d+)\\.txt$").matcher(r.path);
		if (m.matches() && lib.book(m.group(1)) != null) {
			r.send(200, "text/plain; charset=utf-8", lib.book(m.group(1)).fullText().getBytes(StandardCharsets.UTF_8));
		} else if (r.path.equals(lib.apkPath)) {
			// the newest version as an unsigned archive: it downloads, but no install check passes
			java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
			try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
				zip.putNextEntry(new java.util.zip.ZipEntry("version.txt"));
				zip.write((lib.versionCode + " " + lib.versionName + "\n").getBytes(StandardCharsets.UTF_8));
			}
			r.send(200, "application/vnd.android.package-archive", bytes.toByteArray());
		} else {
			r.notFound(r.path);
		}
	}
}
