// Stands in for nothing outside the project: a small JSON writer for the stand-in server of the
// app's backend (server.ReaderServer), which runs on the plain JDK.
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Ordered JSON object or array; toString() writes it.
 */
public class Json {
	private final Map<String, Object> fields;
	private final List<Object> items;

	private Json(boolean array) {
		fields = array ? null : new LinkedHashMap<String, Object>();
		items = array ? new ArrayList<Object>() : null;
	}

	public static Json obj() {
		return new Json(false);
	}

	public static Json arr() {
		return new Json(true);
	}

	public Json put(String key, Object value) {
		fields.put(key, value);
		return this;
	}

	public Json add(Object value) {
		items.add(value);
		return this;
	}

	public int size() {
		return items != null ? items.size() : fields.size();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		write(sb, this);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object v) {
		if (v == null) {
			sb.append("null");
		} else if (v instanceof Json) {
			Json j = (Json) v;
			if (j.items != null) {
				sb.append('[');
				for (int i = 0; i < j.items.size(); i++) {
					if (i > 0) sb.append(',');
					write(sb, j.items.get(i));
				}
				sb.append(']');
			} else {
				sb.append('{');
				boolean first = true;
				for (Map.Entry<String, Object> e : j.fields.entrySet()) {
					if (!first) sb.append(',');
					first = false;
					quote(sb, e.getKey());
					sb.append(':');
					write(sb, e.getValue());
				}
				sb.append('}');
			}
		} else if (v instanceof Number || v instanceof Boolean) {
			sb.append(v);
		} else {
			quote(sb, v.toString());
		}
	}

	private static void quote(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
					else sb.append(c);
			}
		}
		sb.append('"');
	}
}
