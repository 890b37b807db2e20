// Stands in for nothing outside the project: reads the flat JSON objects the app uploads
// (bookshelf records) for the stand-in server (server.ReaderServer), which runs on the plain JDK.
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MiniJson {
	private static final Pattern OBJECT = Pattern.compile("\\{([^{}]*)\\}");
	private static final Pattern FIELD = Pattern.compile("\"([^\"]+)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[-\\w.]+)");

	/** Each {...} without nested objects, as key -> value text. */
	public static List<Map<String, String>> objects(String json) {
		List<Map<String, String>> list = new ArrayList<>();
		Matcher m = OBJECT.matcher(json);
		while (m.find()) {
			Map<String, String> fields = new LinkedHashMap<>();
			Matcher f = FIELD.matcher(m.group(1));
			while (f.find()) {
				fields.put(f.group(1), f.group(3) != null ? unescape(f.group(3)) : f.group(2));
			}
			list.add(fields);
		}
		return list;
	}

	static String unescape(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				char n = s.charAt(++i);
				if (n == 'u' && i + 4 < s.length()) {
					sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
					i += 4;
				} else {
					sb.append(n == 'n' ? '\n' : n == 't' ? '\t' : n);
				}
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
