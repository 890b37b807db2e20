/*
 * Rewrites a URL by matching one host-plus-path regex and filling the $n slots of a replacement
 * template with the captured groups.
 */
package qihoo.cn.http;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlRewriter {

	private Pattern pattern;
	private String replacement;

	public void setRule(String host, String rule, String replace) {
		this.replacement = replace;
		this.pattern = Pattern.compile(host + rule);
	}

	public String rewrite(String url) {
		Matcher m = this.pattern.matcher(url);
		if (m.find()) {
			String protocol = "http://";
			try {
			    URL url1 = new URL(url);
				protocol = url1.getProtocol() + "://";
			}catch(Exception e){};
			url = protocol + this.replacement;
			for (int i = 1, len = m.groupCount(); i <= len; i++) {
				url = url.replaceFirst("\\$" + i, Matcher.quoteReplacement(m.group(i) == null ? "" : m.group(i)));
			}
		}
		return url;
	}
	
}
