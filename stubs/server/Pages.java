// Stands in for the web pages the app opens in its WebViews (statement, review, vote, community,
// activity and book-list pages under sys.reader-server.example/page/, the discover page): the
// stand-in server (server.ReaderServer) builds each from the Library and the request.
package server;

import java.util.List;

public class Pages {
	static String page(String title, String body, boolean night) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>" + Sites.esc(title) + "</title></head><body style=\"" + (night ? "background:#222;color:#aaa" : "background:#fff;color:#333")
				+ "\">\n<h2>" + Sites.esc(title) + "</h2>\n" + body + "</body></html>\n";
	}

	static String bookLine(Library.Book b) {
		return "<li><a href=\"" + b.bookPage() + "\">" + Sites.esc(b.name) + "</a> " + Sites.esc(b.author) + " · "
				+ b.chapters.size() + "章</li>\n";
	}

	public static String backendPage(Library lib, Req r) {
		String name = r.path.substring("/page/".length());
		boolean night = r.q("night").equals("1");
		Library.Book b = lib.book(r.q("bid"));
		StringBuilder body = new StringBuilder();
		switch (name) {
			case "statement":
				body.append("<p>本应用收录的").append(lib.books.size()).append("部作品均来自公开网站，渠道：")
						.append(Sites.esc(r.q("channel"))).append("。</p>\n");
				return page("免责声明", body.toString(), night);
			case "review":
				if (b == null) return page("书评", "<p>请选择一本书</p>\n", night);
				// The review page fills its list with the book's chapter titles, not reviews, and
				// sort=top changes only the heading, not the order of the entries.
				body.append("<p>").append(Sites.esc(b.desc)).append("</p>\n<ol>\n");
				for (Library.Chapter c : b.chapters) body.append("<li>").append(Sites.esc(c.title)).append("</li>\n");
				body.append("</ol>\n");
				return page(b.name + (r.q("sort").equals("top") ? " 热门书评" : " 书评"), body.toString(), night);
			case "book":
				if (b == null) return page("书籍", "<p>没有这本书</p>\n", night);
				return page(b.name, "<p>bid=" + b.id + "</p><p>" + Sites.esc(b.desc) + "</p>\n", night);
			case "vote":
			case "booklist":
			case "activity":
			case "community": {
				body.append("<p>").append(Sites.esc(r.q("section"))).append(r.has("ts") ? " · " + Sites.esc(r.q("ts")) : "").append("</p>\n<ul>\n");
				for (Library.Book x : lib.books.values()) body.append(bookLine(x));
				body.append("</ul>\n");
				return page(name.equals("vote") ? "投票" : name.equals("booklist") ? "书单" : name.equals("activity") ? "活动" : "社区",
						body.toString(), night);
			}
			case "discover":
				return discover(lib, r.q("q"));
			default:
				return page("页面不存在", "<p>" + Sites.esc(name) + "</p>\n", night);
		}
	}

	public static String discover(Library lib, String q) {
		List<Library.Book> found = lib.booksNamedIn(q);
		StringBuilder body = new StringBuilder("<ul>\n");
		for (Library.Book b : found) {
			body.append("<li><a href=\"http://download.example/txt/").append(b.id).append(".txt\">").append(Sites.esc(b.name))
					.append(".txt</a> ").append(Sites.esc(b.author)).append("</li>\n");
		}
		body.append("</ul>\n");
		if (found.isEmpty()) body.append("<p>没有找到“").append(Sites.esc(q)).append("”</p>\n");
		return page("发现：" + q, body.toString(), false);
	}
}
