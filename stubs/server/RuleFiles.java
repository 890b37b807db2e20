// Stands in for the rule-update endpoint the rule engines ask
// (/app/index.php?m=Api&c=TransRule|WapRule|SearchRule&..._ver=<v>&eng_ver=<e>): the stand-in
// server (server.ReaderServer) answers with the shipped rule file newer than the version asked
// for, or with its version alone when the caller is up to date.
package server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RuleFiles {
	static Path assets = Path.of("src/main/assets");
	/** The opening brace with "version" and "force", which every shipped rule file starts with. */
	private static final Pattern HEAD = Pattern.compile("^\\s*\\{\\s*\"version\"\\s*:\\s*\\d+\\s*,\\s*(\"force\"\\s*:\\s*\\d+\\s*,)?");
	private static final Pattern VERSION = Pattern.compile("^\\s*\\{\\s*\"version\"\\s*:\\s*(\\d+)\\s*,?");

	static String read(String name) {
		try {
			return Files.readString(assets.resolve(name), StandardCharsets.UTF_8).trim();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static int version(String json) {
		Matcher m = VERSION.matcher(json);
		return m.find() ? Integer.parseInt(m.group(1)) : 0;
	}

	public static String answer(Req r) {
		String c = r.q("c");
		int asked = r.qi(c.equals("WapRule") ? "wap_rule_ver" : "trans_rule_ver", 0);
		String json;
		switch (c) {
			case "TransRule":
				if (r.q("eng_ver").equals("2")) {
					json = read("trans_rule.json");
				} else {
					// eng_ver 1 is asked by both the catalog-url and the catalog-list engines with the
					// same URL: one answer carries both ("hosts"/"catalogUrlRules" and "sites").
					String a = read("catalog_rule.json"), b = read("list_rule.json");
					int v = Math.max(version(a), version(b));
					json = "{\"version\":" + v + ",\"force\":0," + HEAD.matcher(a).replaceFirst("")
							.replaceFirst("\\}\\s*$", "") + "," + HEAD.matcher(b).replaceFirst("");
				}
				break;
			case "WapRule":
				json = read("wap_rule.json");
				break;
			case "SearchRule":
				json = read("search_rule.json");
				break;
			default:
				return Json.obj().put("errno", 1).put("msg", "unknown rule: " + c).toString();
		}
		int v = version(json);
		return v > asked ? json : Json.obj().put("version", v).put("force", 0).toString();
	}
}
