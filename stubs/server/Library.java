// Stands in for the data behind the app's backend and its novel site: the stand-in server
// (server.ReaderServer) reads its books, chapters, nearby readers, test account and latest app
// version from library.txt and computes every answer from them.
package server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Library {
	public static final String BACKEND = "sys.reader-server.example";
	public static final String SITE_BOOK = "book.novel-site.example";
	public static final String SITE_WWW = "www.novel-site.example";
	public static final String SITE_WAP = "m.novel-site.example";
	/** The www pages again, on a host no shipped page rule (trans_rule.json) covers. */
	public static final String SITE_MIRROR = "read.novel-site.example";

	public static class Chapter {
		public int index;          // 1-based
		public int updated;        // seconds
		public String title;
		public List<String> paragraphs;

		public String text() {
			StringBuilder sb = new StringBuilder();
			for (String p : paragraphs) {
				sb.append("\u3000\u3000").append(p).append('\n');
			}
			return sb.toString();
		}
	}

	public static class Book {
		public String id, name, author, classify, audience, desc;
		public List<String> tags;
		public int status, added;
		public List<Chapter> chapters = new ArrayList<>();

		public int prefix() {
			return Integer.parseInt(id) / 1000;
		}

		public String cover() {
			return "http://" + BACKEND + "/cover/" + id + ".png";
		}

		public String bookPage() {
			return "http://" + SITE_BOOK + "/book/" + id + ".html";
		}

		public String catalog(String host) {
			return "http://" + host + "/" + prefix() + "/" + id + "/";
		}

		public String chapterUrl(String host, int index) {
			return catalog(host) + index + ".html";
		}

		/** Chapters a site shows: the mobile site lags one chapter behind on unfinished books. */
		public int chapterCount(String host) {
			int n = chapters.size();
			return SITE_WAP.equals(host) && status == 0 && n > 1 ? n - 1 : n;
		}

		public Chapter chapter(int index) {
			return index >= 1 && index <= chapters.size() ? chapters.get(index - 1) : null;
		}

		public Chapter latest() {
			return chapters.get(chapters.size() - 1);
		}

		public int updated() {
			return latest().updated;
		}

		public int textLength() {
			int n = 0;
			for (Chapter c : chapters) n += c.text().length();
			return n;
		}

		public String fullText() {
			StringBuilder sb = new StringBuilder(name).append('\n').append(author).append("\n\n");
			for (Chapter c : chapters) sb.append(c.title).append('\n').append(c.text()).append('\n');
			return sb.toString();
		}
	}

	public static class Reader {
		public String uid, name;
		public int sex, exp;
		public double lat, lon;
		public List<String> books;
	}

	public static class User {
		public String phone, codeHash, nickname;
	}

	public int versionCode;
	public String versionName, versionDate, apkPath, versionDesc, minVersionName;
	public final Map<String, Book> books = new LinkedHashMap<>();
	public final List<Reader> readers = new ArrayList<>();
	public final List<User> users = new ArrayList<>();

	public static Library load(Path file) throws IOException {
		Library lib = new Library();
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) continue;
			String[] f = line.split("\\|", -1);
			switch (f[0]) {
				case "version":
					lib.versionCode = Integer.parseInt(f[1]);
					lib.versionName = f[2];
					lib.versionDate = f[3];
					lib.apkPath = f[4];
					lib.versionDesc = f[5];
					lib.minVersionName = f[6];
					break;
				case "book": {
					Book b = new Book();
					b.id = f[1]; b.name = f[2]; b.author = f[3]; b.classify = f[4];
					b.tags = Arrays.asList(f[5].split(","));
					b.status = Integer.parseInt(f[6]); b.audience = f[7];
					b.added = seconds(f[8]); b.desc = f[9];
					lib.books.put(b.id, b);
					break;
				}
				case "chapter": {
					Book b = lib.books.get(f[1]);
					Chapter c = new Chapter();
					c.index = b.chapters.size() + 1;
					c.updated = seconds(f[2]);
					c.title = f[3];
					c.paragraphs = Arrays.asList(f[4].split(" // "));
					b.chapters.add(c);
					break;
				}
				case "reader": {
					Reader r = new Reader();
					r.uid = f[1]; r.name = f[2];
					r.sex = Integer.parseInt(f[3]); r.exp = Integer.parseInt(f[4]);
					r.lat = Double.parseDouble(f[5]); r.lon = Double.parseDouble(f[6]);
					r.books = Arrays.asList(f[7].split(","));
					lib.readers.add(r);
					break;
				}
				case "user": {
					User u = new User();
					u.phone = f[1]; u.codeHash = f[2]; u.nickname = f[3];
					lib.users.add(u);
					break;
				}
				default:
					throw new IOException("unknown record: " + line);
			}
		}
		return lib;
	}

	static int seconds(String date) {
		return (int) LocalDate.parse(date).atStartOfDay().toEpochSecond(ZoneOffset.ofHours(8));
	}

	public Book book(String id) {
		return id == null ? null : books.get(id);
	}

	public Book bookByName(String name, String author) {
		for (Book b : books.values()) {
			if (b.name.equals(name) && (author == null || author.isEmpty() || b.author.equals(author))) return b;
		}
		return null;
	}

	/** Books whose name occurs in the text (longest names first), as search engines find them. */
	public List<Book> booksNamedIn(String text) {
		List<Book> found = new ArrayList<>();
		for (Book b : books.values()) {
			if (text.contains(b.name) || text.contains(b.author)) found.add(b);
		}
		return found;
	}

	/** Readers who keep a book on their shelf. */
	public int readersOf(String bid) {
		int n = 0;
		for (Reader r : readers) if (r.books.contains(bid)) n++;
		return n;
	}
}
