// Stands in for nothing outside the project: one request to the stand-in server
// (server.ReaderServer), with its query and form parameters decoded the way the app sends them.
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class Req {
	public final HttpExchange ex;
	public final String host;
	public final String path;
	public final String rawQuery;
	public final byte[] body;
	private final Map<String, String> query;

	Req(HttpExchange ex) throws IOException {
		this.ex = ex;
		String h = ex.getRequestHeaders().getFirst("Host");
		if (h == null) h = "";
		int colon = h.lastIndexOf(':');
		this.host = (colon > 0 ? h.substring(0, colon) : h).toLowerCase();
		this.path = ex.getRequestURI().getRawPath();
		this.rawQuery = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
		try (InputStream in = ex.getRequestBody()) {
			this.body = in.readAllBytes();
		}
		this.query = parse(rawQuery, true);
	}

	public String q(String key) {
		String v = query.get(key);
		return v == null ? "" : v;
	}

	public boolean has(String key) {
		return query.containsKey(key);
	}

	public int qi(String key, int def) {
		try {
			return Integer.parseInt(q(key).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public Map<String, String> form(boolean plusAsSpace) {
		return parse(new String(body, StandardCharsets.ISO_8859_1), plusAsSpace);
	}

	public String bodyText() {
		return new String(body, StandardCharsets.UTF_8);
	}

	/**
	 * Splits a query or form body. Bytes that came in raw (chars up to 0xFF) and %XX escapes are
	 * both read as UTF-8, since the app formats some values into URLs without encoding them.
	 */
	public static Map<String, String> parse(String s, boolean plusAsSpace) {
		Map<String, String> m = new LinkedHashMap<>();
		if (s == null || s.isEmpty()) return m;
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			m.putIfAbsent(decode(k, plusAsSpace), decode(v, plusAsSpace));
		}
		return m;
	}

	public static String decode(String s, boolean plusAsSpace) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
				out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else if (c == '+' && plusAsSpace) {
				out.write(' ');
			} else if (c < 0x100) {
				out.write(c);
			} else {
				byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
				out.write(b, 0, b.length);
			}
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static boolean isHex(char c) {
		return Character.digit(c, 16) >= 0;
	}

	public void send(int status, String contentType, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(data);
		}
	}

	public void json(Object json) throws IOException {
		send(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	public void html(String html) throws IOException {
		send(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	public void notFound(String why) throws IOException {
		send(404, "text/plain; charset=utf-8", ("not found: " + why).getBytes(StandardCharsets.UTF_8));
	}
}
