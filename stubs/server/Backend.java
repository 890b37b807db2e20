// Stands in for the app's own backend (host sys.reader-server.example, the URL keys of
// com.utils.config.UrlConfigManager as named in uc.config.txt): search, suggestions, book intro,
// chapter lists and content, sources, bookshelf sync, top lists and categories, update check,
// member info, nearby readers, reports, discover and config sync. Every answer is computed from
// the Library and the request.
package server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import proto.MemberResult;
import proto.Packet;
import proto.ReaderConfig;
import proto.TopListMessage;

public class Backend {
	private final Library lib;
	private final Path dataDir;
	/** Bookshelf per user (the "uid" parameter), keyed by book id. */
	private final Map<String, LinkedHashMap<String, Map<String, Object>>> shelves = new HashMap<>();
	/** Member state per user (the EQ parameter): exp, sex, lastModifyTime, task. */
	private final Map<String, int[]> members = new HashMap<>();
	private final Map<String, String> nicknames = new HashMap<>();
	/** Reports and feedback as [time, kind, text]. */
	private final List<String[]> posts = new ArrayList<>();
	/** Book changes sent by readers (modify / modifySource), latest per book. */
	private final Map<String, String> bookEdits = new HashMap<>();

	public Backend(Library lib, Path dataDir) {
		this.lib = lib;
		this.dataDir = dataDir;
	}

	static int now() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	public void handle(Req r) throws IOException {
		String p = r.path;
		if (p.equals(LOADING_PAGE)) {
			r.html(loadingPage());
			return;
		}
		if (p.startsWith("/cover/") || p.startsWith("/loading/")) {
			String key = p.substring(p.lastIndexOf('/') + 1).replace(".png", "");
			r.send(200, "image/png", Images.png(key));
			return;
		}
		if (p.startsWith("/page/")) {
			r.html(Pages.backendPage(lib, r));
			return;
		}
		if (p.equals("/app/index.php")) {
			r.json(RuleFiles.answer(r));
			return;
		}
		switch (p) {
			case "/search/novel": r.json(searchNovel(r)); break;
			case "/search/suggest": r.json(searchSuggest(r)); break;
			case "/book/intro": r.json(bookIntro(r)); break;
			case "/book/suggest": r.json(suggest(r.q("bid"), List.of(r.q("bid")), 6)); break;
			case "/book/pr": r.json(suggest("", List.of(r.q("ids").split(",")), r.qi("size", 30))); break;
			case "/book/chapters": r.json(chapterList(r, true)); break;
			case "/book/wapchapters": r.json(chapterList(r, false)); break;
			case "/book/content": r.json(content(r)); break;
			case "/bookclub/book/source": r.json(sources(r)); break;
			case "/bookclub/book/modify":
			case "/bookclub/book/modifySource": r.json(bookEdit(r)); break;
			case "/bookshelf": r.json(bookshelf(r, r.q("action"))); break;
			case "/bookclub/bookrack/getAll": r.json(bookshelf(r, "1")); break;
			case "/bookclub/bookrack/uploadAll":
			case "/bookclub/bookrack/modify": r.json(bookshelf(r, "6")); break;
			case "/bookclub/bookrack/del": r.json(shelfDelete(r)); break;
			case "/bookclub/user/login": r.json(login(r)); break;
			case "/sms/code":
			case "/sms/verify": r.json(sms(r)); break;
			case "/bookclub/user/modify": r.json(userModify(r)); break;
			case "/user/info":
			case "/user/sex":
			case "/user/exp": r.send(200, "application/x-protobuf", member(r).toByteArray()); break;
			case "/user/notify": r.json(notify(r)); break;
			case "/app/update": r.json(update(r)); break;
			case "/nearby/list": r.json(nearby(r)); break;
			case "/nearby/clear": r.json(Json.obj().put("error_code", "0").put("cleared", r.q("tk").isEmpty() ? 0 : 1)); break;
			case "/nearby/bookshelf": r.json(nearbyShelf(r)); break;
			case "/report":
			case "/feedback":
			case "/exception": r.json(post(r)); break;
			case "/author/books": r.json(authorBooks(r)); break;
			case "/toplist": topList(r); break;
			case "/booklist": r.json(bookList(r)); break;
			case "/discover/suggest": r.json(discoverSuggest(r)); break;
			case "/discover/ebooks": r.json(ebooks(r)); break;
			case "/config/sync": r.send(200, "application/x-protobuf", configSync(r).toByteArray()); break;
			default: r.notFound(p);
		}
	}

	// ---- books as the parsers read them ----

	Json listItem(Library.Book b) {
		return Json.obj().put("id", b.id).put("name", b.name).put("author", b.author).put("desc", b.desc)
				.put("classify", b.classify).put("cover", b.cover()).put("status", b.status)
				.put("nch", b.chapters.size()).put("uptime", b.updated()).put("newest_title", b.latest().title)
				.put("collect", collect(b)).put("pvnum", b.textLength()).put("future", b.status == 0 ? 1 : 0);
	}

	int collect(Library.Book b) {
		int n = lib.readersOf(b.id);
		synchronized (shelves) {
			for (Map<String, Map<String, Object>> s : shelves.values()) if (s.containsKey(b.id)) n++;
		}
		return n;
	}

	Json chapterJson(Library.Book b, Library.Chapter c, String host) {
		return Json.obj().put("id", String.valueOf(c.index)).put("url", b.chapterUrl(host, c.index))
				.put("title", c.title).put("cidx", c.index - 1).put("sn", c.index - 1)
				.put("urlid", String.valueOf(c.index)).put("timestamp", c.updated);
	}

	Json bookJson(Library.Book b, String host) {
		int n = b.chapterCount(host);
		Library.Chapter first = b.chapters.get(0), last = b.chapters.get(n - 1);
		return Json.obj().put("bid", b.id).put("name", b.name).put("author", b.author).put("desc", b.desc)
				.put("cover", b.cover()).put("clazz", b.classify).put("status", b.status)
				.put("sid", sid(b, host)).put("site", host).put("site_name", siteName(host))
				.put("listurl", b.catalog(host)).put("timestamp", last.updated).put("total", n).put("read_mode", 1)
				.put("ext", Json.obj().put("firstCh", chapterJson(b, first, host)).put("latestCh", chapterJson(b, last, host)));
	}

	static String sid(Library.Book b, String host) {
		return b.id + (Library.SITE_WAP.equals(host) ? "02" : "01");
	}

	static String siteName(String host) {
		return Library.SITE_WAP.equals(host) ? "小说站手机版" : "小说站";
	}

	/** The site a request names (site, ssite or a sid), the desktop site by default. */
	String siteOf(Req r, Library.Book b) {
		for (String k : new String[] {"ssite", "site", "sbid"}) {
			String v = r.q(k);
			if (v.equals(Library.SITE_WAP) || v.equals(sid(b, Library.SITE_WAP))) return Library.SITE_WAP;
		}
		return Library.SITE_WWW;
	}

	// ---- search ----

	static List<Library.Book> page(List<Library.Book> all, int offset, int size) {
		int from = Math.max(0, Math.min(offset, all.size()));
		return all.subList(from, Math.max(from, Math.min(all.size(), from + Math.max(size, 0))));
	}

	Json searchNovel(Req r) {
		String q = r.q("q");
		int colon = q.indexOf(':');
		String type = colon < 0 ? "" : q.substring(0, colon);
		String kw = colon < 0 ? "" : q.substring(colon + 1).trim();
		if (kw.isEmpty() || !(type.equals("name") || type.equals("author") || type.equals("tags"))) {
			return Json.obj().put("errno", 1).put("msg", "bad query: " + q);
		}
		List<Library.Book> found = new ArrayList<>();
		for (Library.Book b : lib.books.values()) {
			boolean hit = type.equals("name") ? b.name.contains(kw) || kw.contains(b.name)
					: type.equals("author") ? b.author.contains(kw)
					: b.tags.contains(kw) || b.classify.equals(kw);
			if (hit) found.add(b);
		}
		int size = r.qi("size", 20), pageNo = r.qi("page", 0);
		Json data = Json.arr();
		for (Library.Book b : page(found, pageNo * size, size)) data.add(listItem(b));
		Json res = Json.obj().put("errno", 0).put("total", found.size());
		Library.Book exact = type.equals("name") ? lib.bookByName(kw, null) : null;
		if (exact != null && "pub".equals(exact.audience)) {
			res.put("yuewen", "yw" + exact.id).put("yw_name", exact.name).put("yw_author", exact.author);
		}
		return res.put("data", data);
	}

	Json searchSuggest(Req r) {
		String kw = r.q("kw").trim();
		Json result = Json.arr();
		if (!kw.isEmpty()) {
			for (Library.Book b : lib.books.values()) {
				if (b.name.contains(kw)) result.add(Json.obj().put("word", b.name).put("id", b.id).put("category", "name"));
				if (b.author.contains(kw)) result.add(Json.obj().put("word", b.author).put("id", "").put("category", "author"));
				for (String t : b.tags) if (t.contains(kw)) result.add(Json.obj().put("word", t).put("id", "").put("category", "tag"));
			}
		}
		return Json.obj().put("errno", 0).put("result", result);
	}

	// ---- book intro, suggestions, sources ----

	Json sourceJson(Library.Book b, String host) {
		int n = b.chapterCount(host);
		Library.Chapter last = b.chapters.get(n - 1);
		return Json.obj().put("site_name", siteName(host)).put("sid", sid(b, host)).put("site", host)
				.put("last_chapter_title", last.title).put("latest", last.title).put("chapter_count", n)
				.put("update_time", last.updated);
	}

	Json bookIntro(Req r) {
		Library.Book b = lib.book(r.q("bid"));
		if (b == null) {
			return Json.obj().put("errno", 2).put("msg", "no such book: " + r.q("bid"));
		}
		String host = siteOf(r, b);
		Json ebooks = Json.arr().add(ebookJson(b));
		return Json.obj().put("errno", 0).put("isglobal", true).put("total", b.chapterCount(host))
				.put("data", Json.obj().put("book", bookJson(b, host)))
				// published books (audience "pub") are not read from sites: a filtered page with likes
				.put("isfilter", b.audience.equals("pub")).put("filterType", b.audience.equals("pub") ? 1 : 0)
				.put("likenum", collect(b))
				.put("sources", Json.arr().add(sourceJson(b, Library.SITE_WWW)).add(sourceJson(b, Library.SITE_WAP)))
				.put("ebooks", Json.obj().put("total", ebooks.size()).put("data", ebooks));
	}

	/** Books like the given ones (same classify, then same audience), leaving out the given ones. */
	Json suggest(String bid, List<String> ids, int size) {
		if (!bid.isEmpty() && lib.book(bid) == null) {
			return Json.obj().put("errno", "0").put("data", Json.obj().put("err_code", 14).put("recc", Json.arr()));
		}
		Map<String, Integer> score = new LinkedHashMap<>();
		for (Library.Book b : lib.books.values()) {
			if (ids.contains(b.id)) continue;
			int s = 0;
			for (String id : ids) {
				Library.Book o = lib.book(id);
				if (o == null) continue;
				if (o.classify.equals(b.classify)) s += 3;
				if (o.audience.equals(b.audience)) s += 2;
				if (o.author.equals(b.author)) s += 1;
			}
			score.put(b.id, s);
		}
		List<String> order = new ArrayList<>(score.keySet());
		order.sort(Comparator.comparing((String id) -> -score.get(id)));
		Json recc = Json.arr();
		for (String id : order.subList(0, Math.min(order.size(), Math.max(size, 0)))) {
			Library.Book b = lib.book(id);
			recc.add(Json.obj().put("name", b.name).put("bid", b.id).put("classify", b.classify)
					.put("cover", b.cover()).put("desc", b.desc).put("status", b.status));
		}
		return Json.obj().put("errno", "0").put("data", Json.obj().put("err_code", 0).put("recc", recc));
	}

	/** Both source shapes the callers parse: {errno, sources} and {errCode, data.source}. */
	Json sources(Req r) {
		Library.Book b = lib.book(r.q("bid"));
		if (b == null && !r.q("bn").isEmpty()) b = lib.bookByName(r.q("bn"), r.q("ba"));
		if (b == null) {
			return Json.obj().put("errno", 1).put("errCode", "100404").put("msg", "no source for " + r.q("bid") + r.q("bn"));
		}
		if (r.q("t").equals("8")) return siteSources(r, b);
		Json flat = Json.arr(), source = Json.arr();
		for (String host : new String[] {Library.SITE_WWW, Library.SITE_WAP}) {
			flat.add(sourceJson(b, host));
			int n = b.chapterCount(host);
			source.add(Json.obj().put("name", siteName(host)).put("sid", Long.parseLong(sid(b, host)))
					.put("maxIndex", n - 1).put("maxName", b.chapters.get(n - 1).title)
					.put("listurl", b.catalog(host))
					.put("updateTime", b.chapters.get(n - 1).updated));
		}
		String edit;
		synchronized (bookEdits) {
			edit = bookEdits.get(b.id);
		}
		return Json.obj().put("errno", 0).put("errCode", "000000").put("msg", edit == null ? "ok" : "edited")
				.put("sources", flat)
				.put("data", Json.obj().put("bookid", b.id).put("hasIntro", 1).put("hasImg", 1)
						.put("state", b.status).put("imgurl", b.cover()).put("source", source));
	}

	/**
	 * The t=8 form (reader's end page, web book page): the book's sources with "site" as the
	 * catalog URL, the one the request names (site or sbid) first; all=0 leaves out the sites that
	 * have not reached chapter cidx.
	 */
	Json siteSources(Req r, Library.Book b) {
		String first = siteOf(r, b);
		Json list = Json.arr();
		for (String host : new String[] {first, Library.SITE_WWW.equals(first) ? Library.SITE_WAP : Library.SITE_WWW}) {
			if (r.qi("all", 1) == 0 && b.chapterCount(host) < r.qi("cidx", 0)) continue;
			list.add(sourceJson(b, host).put("site", b.catalog(host)));
		}
		return Json.obj().put("errno", 0).put("bookid", b.id).put("sources", list);
	}

	Json bookEdit(Req r) {
		String text = r.bodyText();
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"(bookid|sid)\"\\s*:\\s*\"?(\\d+)").matcher(text);
		if (!m.find()) return Json.obj().put("errno", 1).put("msg", "no bookid or sid");
		String id = m.group(2);
		String bid = id.length() > 4 ? id.substring(0, id.length() - 2) : id;
		if (lib.book(bid) == null) return Json.obj().put("errno", 2).put("msg", "no such book: " + bid);
		synchronized (bookEdits) {
			bookEdits.put(bid, text);
		}
		return Json.obj().put("errno", 0).put("bookid", bid).put("bytes", r.body.length);
	}

	// ---- chapter list and content ----

	Json chapterList(Req r, boolean global) {
		Library.Book b = lib.book(r.q("bid"));
		if (b == null) {
			return Json.obj().put("errno", 0).put("err_code", 14).put("data", Json.obj()).put("msg", "no such book");
		}
		String host = siteOf(r, b);
		int n = b.chapterCount(host);
		Json chapters = Json.arr();
		for (int i = 1; i <= n; i++) chapters.add(chapterJson(b, b.chapter(i), host));
		int known = r.qi("idx", -1);
		return Json.obj().put("errno", "0").put("err_code", 0).put("total", n).put("type", 1).put("isglobal", global)
				.put("data", Json.obj().put("tsize", n).put("only_newest", 0)
						.put("new_count", known >= 0 ? Math.max(0, n - 1 - known) : n)
						.put("read_cidx", r.qi("cidx", -1))
						.put("chapters", chapters).put("book", bookJson(b, host)));
	}

	Json content(Req r) {
		Library.Book b = lib.book(r.q("bid"));
		if (b == null) {
			return Json.obj().put("errno", 0).put("data", Json.obj().put("err_code", 14));
		}
		Json list = Json.arr();
		for (String cid : r.q("cid").split(",")) {
			Library.Chapter c = null;
			try {
				c = b.chapter(Integer.parseInt(cid.trim()));
			} catch (NumberFormatException e) {
				// not a chapter of this book
			}
			if (c != null) {
				list.add(Json.obj().put("cid", cid.trim()).put("bid", b.id).put("title", c.title)
						.put("content", c.text()).put("url", b.chapterUrl(Library.SITE_WWW, c.index))
						.put("timestamp", c.updated));
			}
		}
		if (list.size() == 0) {
			return Json.obj().put("errno", 0).put("data", Json.obj().put("err_code", 16).put("msg", "no such chapter: " + r.q("cid")));
		}
		return Json.obj().put("errno", 0).put("data", Json.obj().put("err_code", 0).put("chapter", list));
	}

	// ---- bookshelf ----

	LinkedHashMap<String, Map<String, Object>> shelf(Req r) {
		String uid = r.q("uid").isEmpty() ? r.q("did") : r.q("uid");
		synchronized (shelves) {
			return shelves.computeIfAbsent(uid, k -> new LinkedHashMap<>());
		}
	}

	Json shelfRecord(Map<String, Object> rec) {
		Library.Book b = lib.book((String) rec.get("bid"));
		int cidx = (Integer) rec.get("readchapterid");
		Library.Chapter c = b.chapter(cidx + 1);
		Json j = Json.obj().put("gid", b.id).put("bid", b.id).put("readchapterid", cidx)
				.put("cid", c == null ? "" : String.valueOf(c.index)).put("cname", c == null ? "" : c.title)
				.put("readerdate", rec.get("readerdate")).put("timestamp", b.updated()).put("total", b.chapters.size())
				.put("name", b.name).put("read_mode", rec.get("read_mode")).put("area_id", rec.get("area_id"))
				.put("area_name", rec.get("area_name")).put("filter", 0).put("author", b.author).put("desc", b.desc)
				.put("cover", b.cover()).put("status", b.status).put("clazz", b.classify)
				.put("sid", sid(b, Library.SITE_WWW)).put("site", Library.SITE_WWW).put("site_name", siteName(Library.SITE_WWW))
				.put("listurl", b.bookPage()).put("ext", Json.obj().put("latestCh", Json.obj().put("title", b.latest().title)));
		return j;
	}

	Json bookshelf(Req r, String action) {
		LinkedHashMap<String, Map<String, Object>> shelf = shelf(r);
		synchronized (shelf) {
			switch (action) {
				case "1":
				case "8": {
					List<Map<String, Object>> all = new ArrayList<>(shelf.values());
					int from = action.equals("8") ? Math.max(0, r.qi("cursor", 0)) : 0;
					int to = action.equals("8") ? Math.min(all.size(), from + 20) : all.size();
					Json result = Json.arr();
					for (int i = from; i < to; i++) result.add(shelfRecord(all.get(i)));
					return Json.obj().put("errno", "0").put("cursor", to < all.size() ? to : 0).put("total", all.size()).put("result", result);
				}
				case "2": {
					Library.Book b = lib.book(r.q("bid"));
					if (b == null) return Json.obj().put("errno", "2").put("msg", "no such book: " + r.q("bid"));
					shelf.put(b.id, record(b.id, 0, now(), 1, r.qi("area", 1), ""));
					return Json.obj().put("errno", "0").put("count", shelf.size());
				}
				case "6": {
					String data = r.form(true).get("data");
					if (data == null) return Json.obj().put("errno", "1").put("msg", "no data");
					if (r.q("force_upload").equals("1")) shelf.clear();
					int taken = 0;
					for (Map<String, String> item : MiniJson.objects(data)) {
						Library.Book b = lib.book(item.get("bid"));
						if (b == null) continue;
						shelf.put(b.id, record(b.id, toInt(item.get("readchapterid"), 0), toInt(item.get("readerdate"), now()),
								toInt(item.get("read_mode"), 1), toInt(item.get("area_id"), 1),
								item.getOrDefault("area_name", "")));
						taken++;
					}
					return Json.obj().put("errno", "0").put("count", taken).put("total", shelf.size());
				}
				default:
					return Json.obj().put("errno", "1").put("msg", "unknown action: " + action);
			}
		}
	}

	Json shelfDelete(Req r) {
		LinkedHashMap<String, Map<String, Object>> shelf = shelf(r);
		synchronized (shelf) {
			boolean removed = shelf.remove(r.q("bid")) != null;
			return Json.obj().put("errno", removed ? "0" : "2").put("total", shelf.size());
		}
	}

	static int toInt(String s, int def) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return def;
		}
	}

	static Map<String, Object> record(String bid, int cidx, int date, int readMode, int area, String areaName) {
		Map<String, Object> m = new HashMap<>();
		m.put("bid", bid);
		m.put("readchapterid", cidx);
		m.put("readerdate", Math.min(date, now()));
		m.put("read_mode", readMode);
		m.put("area_id", area);
		m.put("area_name", areaName);
		return m;
	}

	// ---- user ----

	Json login(Req r) throws IOException {
		for (Library.User u : lib.users) {
			if (u.phone.equals(r.q("m")) && u.codeHash.equals(sha256(r.q("c")))) {
				String uid = "qid" + Math.abs(u.phone.hashCode());
				String nick;
				synchronized (nicknames) {
					nick = nicknames.getOrDefault(uid, u.nickname);
				}
				return Json.obj().put("errno", 0).put("data", Json.obj().put("uid", uid).put("nickname", nick)
						.put("q", "Q" + sha256(uid + "q").substring(0, 16)).put("t", "T" + sha256(uid + "t").substring(0, 16)));
			}
		}
		return Json.obj().put("errno", 3).put("msg", "phone or code wrong");
	}

	/** The SMS code service (host sms.service.example): a code is "sent" to a known phone only and
	 *  verified against the account's code. */
	Json sms(Req r) throws IOException {
		for (Library.User u : lib.users) {
			if (u.phone.equals(r.q("phone")) && (r.path.equals("/sms/code") || u.codeHash.equals(sha256(r.q("code"))))) {
				return Json.obj().put("status", 200).put("phone", u.phone);
			}
		}
		return Json.obj().put("status", 468).put("error", "phone or code wrong");
	}

	/** The uid the login gave to the account whose Q cookie the request carries, or "". */
	String uidOfCookie(Req r) throws IOException {
		String cookie = r.ex.getRequestHeaders().getFirst("Cookie");
		for (Library.User u : lib.users) {
			String uid = "qid" + Math.abs(u.phone.hashCode());
			if (cookie != null && cookie.contains("Q=Q" + sha256(uid + "q").substring(0, 16))) return uid;
		}
		return "";
	}

	Json userModify(Req r) throws IOException {
		String uid = r.has("uid") ? r.q("uid") : uidOfCookie(r);
		String nick = r.q("nickname").trim();
		if (uid.isEmpty() || nick.isEmpty()) return Json.obj().put("errno", 1).put("msg", "uid and nickname needed");
		synchronized (nicknames) {
			nicknames.put(uid, nick);
		}
		return Json.obj().put("errno", 0).put("data", Json.obj().put("nickname", nick).put("sex", r.qi("sex", 0)));
	}

	/** USER_INFO_URL, MODIFY_SEX_URL and MODIFY_EXP_URL: the stored member merged with the request. */
	MemberResult.Member member(Req r) {
		String eq = r.q("eq"), et = r.q("et");
		if (eq.isEmpty() || et.isEmpty()) {
			return MemberResult.Member.newBuilder().setRescode(2).build();
		}
		int[] m;
		synchronized (members) {
			m = members.computeIfAbsent(eq, k -> new int[] {0, 0, 0, 0, 0, 0, 0});
		}
		synchronized (m) {
			int sentTime = r.qi("mt", 0);
			if (sentTime > now() + 60) {
				return MemberResult.Member.newBuilder().setRescode(1).build();
			}
			if (r.has("exp") && (r.qi("exp", 0) > m[0] || sentTime > m[2])) {
				m[0] = Math.max(0, r.qi("exp", 0));
				m[2] = Math.max(sentTime, now());
			}
			if (r.path.equals("/user/sex") || (r.has("sex") && m[1] == 0)) m[1] = r.qi("sex", m[1]);
			// tasks "day@id:done:days;..." - the first one is kept
			String tasks = r.q("tasks");
			if (!tasks.isEmpty()) {
				String first = tasks.split(";")[0];
				String[] parts = first.substring(first.indexOf('@') + 1).split(":");
				if (parts.length >= 3) {
					m[3] = toInt(parts[0], 0);
					m[4] = toInt(parts[1], 0);
					m[5] = toInt(parts[2], 0);
					m[6] = now();
				}
			}
			// no new Q/T cookies here: eq/et are their encrypted forms, which this stand-in cannot read
			return MemberResult.Member.newBuilder().setRescode(0).setExp(m[0])
					.setLastModifyTime(m[2]).setSex(m[1])
					.setAvatarBorderUrl(m[0] >= 1000 ? "http://" + Library.BACKEND + "/loading/border-" + (m[0] / 1000) + ".png" : "")
					.setTaskInfo(MemberResult.TaskInfo.newBuilder().setId(m[3]).setCompleteTime(m[4]).setDays(m[5])
							.setLastCompleteTimestamp(m[6]))
					.build();
		}
	}

	Json notify(Req r) {
		if (r.q("eq").isEmpty()) return Json.obj().put("errno", 1).put("msg", "not signed in");
		int postTs = r.qi("post_ts", 0), msgTs = r.qi("msg_ts", 0);
		int favorite = 0, mypost = 0, message = 0;
		for (Library.Book b : lib.books.values()) if (b.updated() > Math.min(postTs, msgTs)) favorite++;
		synchronized (posts) {
			for (String[] p : posts) {
				int t = Integer.parseInt(p[0]);
				if (t > postTs && p[1].equals("/report")) mypost++;
				if (t > msgTs && !p[1].equals("/report")) message++;
			}
		}
		return Json.obj().put("errno", 0).put("data", Json.obj().put("time", now()).put("favorite", favorite)
				.put("mypost", mypost).put("message", message));
	}

	Json update(Req r) {
		String ver = r.q("ver");
		// 0 up to date; 3 older than the oldest supported (must update); 4 a major release behind
		// (prompt); 2 a minor release behind (badges); 1 only a patch behind
		int type;
		if (compareVersions(ver, lib.versionName) >= 0) type = 0;
		else if (compareVersions(ver, lib.minVersionName) < 0) type = 3;
		else if (part(ver, 0) < part(lib.versionName, 0)) type = 4;
		else if (part(ver, 1) < part(lib.versionName, 1)) type = 2;
		else type = 1;
		return Json.obj().put("versioncode", lib.versionCode).put("versionname", lib.versionName)
				.put("date", lib.versionDate)
				.put("link", "http://download.example" + lib.apkPath + "?channel=" + r.q("channel"))
				.put("desc", lib.versionDesc).put("updatetype", type);
	}

	static int part(String v, int i) {
		String[] p = v.split("\\.");
		return i < p.length ? toInt(p[i], 0) : 0;
	}

	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? toInt(x[i], 0) : 0, q = i < y.length ? toInt(y[i], 0) : 0;
			if (p != q) return Integer.compare(p, q);
		}
		return 0;
	}

	// ---- nearby ----

	static int distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return (int) (6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
	}

	Json nearby(Req r) {
		if (!r.has("lat") || !r.has("lon")) return Json.obj().put("error_code", "1").put("msg", "lat and lon needed");
		double lat = r.qi("lat", 0) / 100000.0, lon = r.qi("lon", 0) / 100000.0;
		List<Library.Reader> near = new ArrayList<>();
		for (Library.Reader p : lib.readers) if (distance(lat, lon, p.lat, p.lon) <= 50000) near.add(p);
		near.sort(Comparator.comparingInt(p -> distance(lat, lon, p.lat, p.lon)));
		Json result = Json.arr();
		for (Library.Reader p : near) {
			Json books = Json.arr();
			for (String id : p.books) books.add(lib.book(id).name);
			result.add(Json.obj().put("uid", p.uid).put("distance", distance(lat, lon, p.lat, p.lon)).put("name", p.name)
					.put("head", "http://" + Library.BACKEND + "/cover/" + p.uid + ".png").put("exp", p.exp)
					.put("sex", p.sex).put("booknum", p.books.size()).put("books", books));
		}
		return Json.obj().put("error_code", "0").put("result", result);
	}

	Json nearbyShelf(Req r) {
		for (Library.Reader p : lib.readers) {
			if (p.uid.equals(r.q("uid"))) {
				Json data = Json.arr();
				for (String id : p.books) data.add(listItem(lib.book(id)));
				return Json.obj().put("errno", "0").put("data", data);
			}
		}
		return Json.obj().put("errno", "1").put("msg", "no such reader");
	}

	// ---- reports, feedback, crash reports ----

	Json post(Req r) {
		if (r.path.equals("/report") && lib.book(r.q("bid")) == null) {
			return Json.obj().put("errno", 2).put("msg", "no such book: " + r.q("bid"));
		}
		String text = r.rawQuery + (r.body.length > 0 ? "\n" + r.bodyText() : "");
		if (text.isBlank()) return Json.obj().put("errno", 1).put("msg", "empty");
		synchronized (posts) {
			posts.add(new String[] {String.valueOf(now()), r.path, text});
			return Json.obj().put("errno", 0).put("id", posts.size());
		}
	}

	// ---- authors, top lists, categories ----

	Json authorBooks(Req r) {
		Json data = Json.arr();
		for (Library.Book b : lib.books.values()) if (b.author.equals(r.q("name").trim())) data.add(listItem(b));
		return Json.obj().put("errno", 0).put("total", data.size()).put("data", data);
	}

	/** Books of a top-list label: its audience, or every book for another label. */
	List<Library.Book> booksOfLabel(String label) {
		String audience = label.startsWith("nv") ? "f" : label.startsWith("nan") ? "m" : label.startsWith("chuban") ? "pub" : "";
		List<Library.Book> list = new ArrayList<>();
		for (Library.Book b : lib.books.values()) if (audience.isEmpty() || b.audience.equals(audience)) list.add(b);
		return list;
	}

	/** The books of a list id: "djzz", "xinkeng", "newbook", "author" or "label_hot|new|done|author". */
	List<Library.Book> listBooks(String id) {
		int us = id.lastIndexOf('_');
		String label = us < 0 ? "" : id.substring(0, us), kind = us < 0 ? id : id.substring(us + 1);
		List<Library.Book> list = booksOfLabel(label);
		switch (kind) {
			case "djzz":
			case "hot":
				list.sort(Comparator.comparingInt((Library.Book b) -> -collect(b)).thenComparing(b -> b.id));
				break;
			case "xinkeng":
				list.removeIf(b -> b.status != 0);
				list.sort(Comparator.comparingInt((Library.Book b) -> -b.updated()));
				break;
			case "newbook":
			case "new":
				list.sort(Comparator.comparingInt((Library.Book b) -> -b.added));
				break;
			case "done":
				list.removeIf(b -> b.status != 1);
				break;
			case "author": {
				List<String> seen = new ArrayList<>();
				list.removeIf(b -> seen.contains(b.author) || !seen.add(b.author));
				break;
			}
			default:
				return null;
		}
		return list;
	}

	static final String[][] LIST_KINDS = {{"hot", "热门榜", "0"}, {"new", "新书榜", "0"}, {"done", "完本榜", "0"}, {"author", "作者榜", "1"}};

	void topList(Req r) throws IOException {
		String q = r.q("q");
		List<Library.Book> list = listBooks(q);
		if (list != null) {
			Json data = Json.arr();
			// author lists name the author, with the book as masterpiece, as in the protobuf form
			boolean authors = q.endsWith("_author");
			for (Library.Book b : page(list, r.qi("o", 0), r.qi("s", 6))) {
				data.add(authors ? listItem(b).put("name", b.author).put("classify", b.name) : listItem(b));
			}
			r.json(Json.obj().put("errno", 0).put("total", list.size()).put("data", data));
			return;
		}
		// a label: the protobuf category with its lists
		TopListMessage.TopListCategory.Builder cat = TopListMessage.TopListCategory.newBuilder();
		if (q.isEmpty()) {
			cat.setRescode(1).setMsg("no label");
		} else {
			cat.setRescode(0).setMsg(q);
			int size = Math.max(1, r.qi("s", 6));
			for (String[] kind : LIST_KINDS) {
				List<Library.Book> books = listBooks(q + "_" + kind[0]);
				if (books.isEmpty()) continue;
				TopListMessage.TopList.Builder tl = TopListMessage.TopList.newBuilder()
						.setListname(kind[1]).setListid(q + "_" + kind[0]).setListtype(kind[2]);
				for (Library.Book b : page(books, 0, size)) {
					TopListMessage.BookInfo.Builder bi = TopListMessage.BookInfo.newBuilder().setId(b.id).setCover(b.cover()).setDesc(b.desc);
					if (kind[2].equals("1")) bi.setName(b.author).setAuthor(b.author).setClassify(b.name);
					else bi.setName(b.name).setAuthor(b.author).setClassify(b.classify);
					tl.addBooks(bi);
				}
				cat.addToplists(tl);
			}
		}
		r.send(200, "application/x-protobuf", cat.build().toByteArray());
	}

	Json bookList(Req r) {
		String q = r.q("q"), tag = r.q("tag"), status = r.q("status"), sort = r.q("sort");
		List<Library.Book> list = new ArrayList<>();
		for (Library.Book b : lib.books.values()) {
			if (!(b.classify.equals(q) || b.tags.contains(q))) continue;
			if (!tag.isEmpty() && !b.tags.contains(tag)) continue;
			if (!status.isEmpty() && !status.equals(String.valueOf(b.status))) continue;
			list.add(b);
		}
		if (sort.equals("time")) list.sort(Comparator.comparingInt((Library.Book b) -> -b.updated()));
		else if (sort.equals("collection")) list.sort(Comparator.comparingInt((Library.Book b) -> -collect(b)));
		else if (sort.equals("potential")) list.sort(Comparator.comparingInt((Library.Book b) -> -b.added));
		Json data = Json.arr();
		for (Library.Book b : page(list, r.qi("o", 0), r.qi("s", 20))) data.add(listItem(b));
		return Json.obj().put("errno", 0).put("total", list.size()).put("data", data);
	}

	// ---- discover ----

	Json discoverSuggest(Req r) {
		String kw = r.q("kw").trim();
		if (kw.isEmpty()) return Json.obj().put("errno", 1).put("msg", "no keyword");
		Json sug = Json.arr();
		for (Library.Book b : lib.books.values()) {
			if (b.name.contains(kw) || b.author.contains(kw)) sug.add(Json.obj().put("word", b.name + " txt"));
		}
		return Json.obj().put("errno", 0).put("data", Json.obj().put("sug", sug));
	}

	Json ebookJson(Library.Book b) {
		String txt = "http://download.example/txt/" + b.id + ".txt";
		return Json.obj().put("link", hex(digest("MD5", txt.getBytes(StandardCharsets.UTF_8))).substring(0, 16)).put("name", b.name).put("author", b.author).put("category", b.classify)
				.put("cover_url", b.cover()).put("descript", b.desc).put("gid", b.id).put("intro_url", b.bookPage())
				.put("uptime", b.updated()).put("bookuv", collect(b)).put("durl1", txt).put("durl2", "").put("durl3", "")
				.put("size", b.fullText().getBytes(StandardCharsets.UTF_8).length).put("site", "download.example");
	}

	Json ebooks(Req r) {
		String kw = r.q("kw").trim();
		if (kw.isEmpty()) return Json.obj().put("errno", 1).put("msg", "no keyword");
		List<Library.Book> found = new ArrayList<>();
		for (Library.Book b : lib.books.values()) {
			if (kw.contains(b.name) || b.name.contains(kw) || b.author.contains(kw)) found.add(b);
		}
		Json data = Json.arr();
		for (Library.Book b : page(found, r.qi("o", 0), r.qi("s", 10))) data.add(ebookJson(b));
		return Json.obj().put("errno", 0).put("total", found.size()).put("data", data);
	}

	// ---- config sync ----

	Packet.ResPacket configSync(Req r) throws IOException {
		Packet.ReqPacket req;
		try {
			req = Packet.ReqPacket.parseFrom(r.body);
		} catch (Exception e) {
			return Packet.ResPacket.newBuilder().setRescode(1).build();
		}
		Packet.ResPacket.Builder res = Packet.ResPacket.newBuilder().setRescode(0);
		for (Packet.Action a : req.getActionsList()) {
			com.google.protobuf.MessageLite data;
			int version;
			switch (a.getName()) {
				case "UrlConfig": {
					ReaderConfig.UrlConfig c = MakeConfigs.urlConfig(dataDir.resolve("uc.config.txt"));
					data = c;
					version = c.getConfigversion();
					break;
				}
				case "BookCategoryConfig": {
					ReaderConfig.BookCategoryConfig c = MakeConfigs.categoryConfig(dataDir.resolve("bc.config.txt"));
					data = c;
					version = c.getConfigversion();
					break;
				}
				case "LoadingConfig": {
					byte[] png = Images.png("splash");
					String md5 = hex(digest("MD5", png));
					byte[] page = loadingPage().getBytes(StandardCharsets.UTF_8);
					// shown for three days from the latest chapter update
					int start = 0;
					for (Library.Book b : lib.books.values()) start = Math.max(start, b.updated());
					version = start / 86400;
					data = ReaderConfig.Resources.newBuilder().setConfigversion(version).setStart(0).setEnd(0).setShow(3000)
							.addResources(ReaderConfig.Resource.newBuilder()
									.setUri("http://" + Library.BACKEND + "/loading/splash.png").setMd5(md5).setIsmain(false))
							.addResources(ReaderConfig.Resource.newBuilder()
									.setUri("http://" + Library.BACKEND + LOADING_PAGE).setMd5(hex(digest("MD5", page))).setIsmain(true))
							.build();
					break;
				}
				default:
					continue;
			}
			if (version > a.getVersion()) {
				res.addResActions(Packet.Action.newBuilder().setName(a.getName()).setVersion(version).setData(data.toByteString()));
			}
		}
		return res.build();
	}

	/** The splash page: the main loading resource, showing the splash picture beside it. */
	static final String LOADING_PAGE = "/loading/splash.html";

	static String loadingPage() {
		return "<html><body style=\"margin:0\"><img src=\"splash.png\" style=\"width:100%\"></body></html>";
	}

	static byte[] digest(String alg, byte[] data) {
		try {
			return MessageDigest.getInstance(alg).digest(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x));
		return sb.toString();
	}

	static String sha256(String s) {
		return hex(digest("SHA-256", s.getBytes(StandardCharsets.UTF_8)));
	}
}
