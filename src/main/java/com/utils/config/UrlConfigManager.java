/*
 * Resolves named endpoint keys to URL templates and fills them with String.format, optionally
 * adding common query parameters and a signature. Server-supplied URLs take precedence over
 * built-in defaults. The defaults are built at construction and then overlaid with the cached
 * server config, and sync updates rewrite the cache and rebuild the server map. Server data is
 * taken only for keys that already exist among the defaults, so a new endpoint needs a default
 * entry first. Looking up an unknown key returns the key itself, so callers can pass a literal
 * URL.
 */
package com.utils.config;

import android.text.TextUtils;

import com.google.protobuf.InvalidProtocolBufferException;
import com.bratalia.ReaderApplication;
import com.bratalia.control.UserManager;
import com.bratalia.net.StringUtils;
import com.bratalia.settings.ReadSettings;
import com.utils.UrlSigner;
import com.utils.Logger;
import com.utils.storage.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Map;

import proto.Packet;
import proto.ReaderConfig;

public class UrlConfigManager implements ConfigManager.ConfigItem {
	private static final String tag = UrlConfigManager.class.getName();

	private static UrlConfigManager instance = null;

	private static boolean useTestServer = true;
	/**
	 * Computed once when the class loads, so changing useTestServer afterwards has no effect on
	 * the templates.
	 */
	private static String baseHost = useTestServer ? "https://sys.reader-server.example" : "http://192.168.31.100:8080";

	public static UrlConfigManager getInstance() {
		if (instance == null) {
			instance = new UrlConfigManager();
		}
		
		return instance;
	}

	/**
	 * A key put again replaces its earlier value, so the last put of a key is its default; an
	 * empty string means no built-in endpoint.
	 */
	private final HashMap<String, String> defaultUrls = new HashMap<String, String>();
	/**
	 * Holds only non-empty URLs for keys known in defaultUrls.
	 */
	private final HashMap<String, String> serverUrls = new HashMap<String, String>();
	/**
	 * Starts at 3, so before any cache loads a server config must have a version above 3 to apply.
	 */
	private int configVersion = 3;
	private ReaderConfig.UrlConfig config = null;

	private UrlConfigManager() {
		this.loadDefaults();
		this.loadFromCache();
	}

	private void loadDefaults() {
		defaultUrls.clear();

		defaultUrls.put("USER_LOGIN_URL", baseHost + "/bookclub/user/login?m=%s&c=%s&rm=%d");
		defaultUrls.put("USER_MODIFY_URL", baseHost + "/bookclub/user/modify?nickname=%s&sex=%d&rm=%d");
		defaultUrls.put("CHANGE_SOURCE_URL", baseHost + "/bookclub/book/source?bid=%s&bn=%s&ba=%s&rm=%d");
		defaultUrls.put("BOOK_UPLOAD_MODIFY_URL", baseHost + "/bookclub/book/modify");
		defaultUrls.put("BOOK_UPLOAD_SOURCE_URL", baseHost + "/bookclub/book/modifySource");
		defaultUrls.put("BOOKRACK_UPLOAD_ALL_URL", baseHost + "/bookclub/bookrack/uploadAll");
		defaultUrls.put("BOOKRACK_UPLOAD_MODIFY_URL", baseHost + "/bookclub/bookrack/modify");
		defaultUrls.put("BOOKRACK_DEL_URL", baseHost + "/bookclub/bookrack/del");
		defaultUrls.put("BOOKRACK_GETALL_URL", baseHost + "/bookclub/bookrack/getAll?rm=%d");

		defaultUrls.put("NOVEL_SEARCH_URL", "");

		defaultUrls.put("WAP_BOOK_INTRO_URL", "" + baseHost);
		defaultUrls.put("WAP_CHAPTER_LIST_URL", "" + baseHost);
		defaultUrls.put("WAP_CHAPTER_LIST_URL", "" +baseHost);		

		defaultUrls.put("CHAPTERLISTURL", "" + baseHost);
		defaultUrls.put("CHAPTERLISTURL", "" + baseHost);
		
		defaultUrls.put("CHAPTERCONTENTURL", "" + baseHost);
		defaultUrls.put("CHAPTERCONTENTURL", "");

		defaultUrls.put("BOOK_SHELF_URL", "");
		defaultUrls.put("BOOK_SHELF_URL", "");
		defaultUrls.put("UPDATE_VERSIONURL", "");
		defaultUrls.put("NEARBYURL", "");
		defaultUrls.put("NEARBY_CLEAR_URL", "");
		defaultUrls.put("NEARBYBOOKSHELFURL", "");
		defaultUrls.put("BOOKSUGGESTURL", "" + baseHost);
		defaultUrls.put("BOOK_PR_URL", "" + baseHost);
		
		defaultUrls.put("SEARCH_SUGGEST_URL", "");
		defaultUrls.put("FEEDBACK_URL", "");
		defaultUrls.put("STATEMENT_URL", "");
		
		defaultUrls.put("REVIEW_URL", "");
		defaultUrls.put("AUTHOR_BOOKS_URL", "");

		defaultUrls.put("COMMUNITY_SHARE_URL", "");
		defaultUrls.put("COMMUNITY_DETAIL_URL", "");
		defaultUrls.put("COMMUNITY_NOTIFY_URL", "");
		
		defaultUrls.put("BOOKREVIEW_URL", "");
		
		defaultUrls.put("BOOKREVIEW_SORTTOP_URL", "");
		
		defaultUrls.put("BOOKREVIEW_PERSONAL_URL", "");
		defaultUrls.put("USER_INFO_URL", "");

		defaultUrls.put("MODIFY_SEX_URL", "");
		defaultUrls.put("MODIFY_EXP_URL", "");
		defaultUrls.put("URL_CONFIG_URL", "");
		defaultUrls.put("RULE_UPDATE_URL", baseHost);
		
		defaultUrls.put("BOOKLIST_PERSONAL_URL", "");
		defaultUrls.put("BOOKLIST_POST_URL", "");
		
		defaultUrls.put("REPORT", "");

		defaultUrls.put("COMMUNITY_ACTIVITY", "");
		
		defaultUrls.put("VOTE_URL", "");
		
		defaultUrls.put("EXCEPTION_URL", "");
		
		defaultUrls.put("TOPLIST_CATEGORY_URL", "");
		defaultUrls.put("BOOKLIST_CATEGORY_URL", "");
		
		defaultUrls.put("DISCOVER_URL", "");
		defaultUrls.put("DISCOVER_SUGGEST_URL", "");
		defaultUrls.put("DISCOVER_EBOOK_SEARCH_URL", "");
	}

	private String buildUrlWithParams(String baseUrl) {
		// Reads defaultUrls only, not serverUrls, and appends "&uid=..&ver=..&src=.." only when
		// the template is non-empty.
		String s = defaultUrls.get(baseUrl);
		if (!StringUtils.isEmpty(s)) {
			s += getCommonQuery();
		}
		return s;
	}

	/**
	 * 获取不带参数的标准URL
	 */
	public String getUrl(String key) {
		String d = null;
		// Precedence is server URL, then default, then the key itself.
		if (serverUrls.containsKey(key)) {
			d = serverUrls.get(key);
		} else if (defaultUrls.containsKey(key)) {
			d = defaultUrls.get(key);
		} else {
			d = key;
		}

		return d;
	}

	private String resolveUrl(String key) {
		return getUrl(key);
	}

	/**
	 * 获取不带参数的URL
	 */
	public String getRawUrl(String key) {
		return resolveUrl(key);
	}

	/**
	 * 格式化URL增加参数
	 */
	public String formatUrl(String key, Object... args) {
		String k = resolveUrl(key);
		String d = null;
		try {
			// The ReaderSettings locale controls how numbers such as %d are rendered.
			d = String.format(ReaderSettings.displayLocale, k, args);
		} catch (IllegalFormatException e) {
			// 尝试带上公共参数
			k = buildUrlWithParams(key);
			d = String.format(ReaderSettings.displayLocale, k, args);
			// 上报错误
			Logger.error(tag, e);
		}
		return d;
	}
	public String formatSignedUrl(String key, Object... args) {
		String k = resolveUrl(key);
		String d = null;
		try {
			d = String.format(ReaderSettings.displayLocale, k, args);
		} catch (IllegalFormatException e) {
			// 尝试带上公共参数
			k = buildUrlWithParams(key);
			d = String.format(ReaderSettings.displayLocale, k, args);
			// 上报错误
			Logger.error(tag, e);
		}
		// Formats exactly as formatUrl does, then passes the result through UrlSigner.sign.
		return UrlSigner.sign(d);
	}


	public String getBookShelfUrl(Object... args) {
		String url = getUrl("BOOK_SHELF_URL");
		
		// An empty template is returned as is, without formatting or signing.
		if (!StringUtils.isEmpty(url)) {
			// The parameters that include the device id are appended before formatting, so they
			// become part of the format string.
			url += buildQueryParams(true);
			String k = url;
			String d = null;
			
			try {
				d = String.format(ReaderSettings.displayLocale, k, args);
			} catch (IllegalFormatException e) {
				// 尝试带上公共参数
				k = buildUrlWithParams("BOOK_SHELF_URL");
				d = String.format(ReaderSettings.displayLocale, k, args);
				
				// 上报错误
				Logger.error(tag, e);
			}
			
			url = UrlSigner.sign(d);
		}

		return url;
	}

	/**
	 * 获取公共参数
	 */
	public String getCommonQuery() {
		return buildQueryParams(false);
	}

	private String buildQueryParams(boolean withSign) {
		String query = null;

		if (withSign) {
			// Produces for example "&did=D&uid=U&ver=12&src=napp"; the unsigned branch gives the
			// same string without the did pair.
			query = String.format(
					ReaderSettings.displayLocale,
					"&did=%s&uid=%s&ver=%d&src=%s",
					UserManager.getDeviceSn(), UserManager.getInstance()
							.getUserSn(), ReaderApplication.getPackageInfo().versionCode,
					ReaderSettings.channelName
				);
		} else {
			query = String.format(
					ReaderSettings.displayLocale,
					"&uid=%s&ver=%d&src=%s",
					UserManager.getInstance().getUserSn(),
					ReaderApplication.getPackageInfo().versionCode,
					ReaderSettings.channelName
				);
		}

		return query;
	}
	public String getStatementUrl(){
		String url;
		boolean nightMode = ReadSettings.getInstance().isNightTheme();
		// Night theme becomes "1" or "0", followed by the channel; with the empty default and no
		// server URL, the result is "" because extra arguments are ignored.
		url = this.formatUrl("STATEMENT_URL", 
				nightMode ? "1":"0",
				ReaderSettings.channelName
				);
		return url;
	}
	
	private void loadFromCache() {
		byte[] data = FileUtils.readBytes("uc.config", "config");
		// When no bytes come back, the defaults stay active and the version stays 3.
		if (data != null) {
			try {
				config = ReaderConfig.UrlConfig.parseFrom(data);
				if (config != null) {
					// The cached version replaces the starting 3 even when it is lower.
					configVersion = config.getConfigversion();
					
					for (ReaderConfig.UrlConfigItem uc : config
							.getUrlconfigsList()) {
						String n = uc.getName();
						String url = uc.getUrl();
						// Unknown names and empty URLs in the cache are skipped.
						if (defaultUrls.containsKey(n)
								&& !TextUtils.isEmpty(url)) {
							serverUrls.put(n, url);
						}
					}
				}
			} catch (InvalidProtocolBufferException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public String getName() {
		return "UrlConfig";
	}

	@Override
	public int getVersion() {
		return this.configVersion;
	}

	@Override
	public void applyUpdate(Packet.Action a) {
		try {
			if ("UrlConfig".equals(a.getName())) {
				// Compared with the current version; what is stored is the version inside the
				// payload, not the action's.
				if (a.getVersion() > configVersion) {
					ReaderConfig.UrlConfig temp = ReaderConfig.UrlConfig
							.parseFrom(a.getData());

					List<ReaderConfig.UrlConfigItem> tmpItems = temp
							.getUrlconfigsList();

					List<ReaderConfig.UrlConfigItem> builds = new ArrayList<ReaderConfig.UrlConfigItem>();

					ReaderConfig.UrlConfigItem.Builder uc;
					// Builds one item per default key, taking the payload URL when the payload
					// names that key and the default template otherwise, and dropping payload
					// names that have no default; defaults {A:"x", B:""} with payload {B:"y",
					// C:"z"} give A:"x" and B:"y".
					for (Map.Entry<String, String> c : this.defaultUrls
							.entrySet()) {
						uc = ReaderConfig.UrlConfigItem.newBuilder();

						String name = c.getKey();
						String url = c.getValue();

						for (ReaderConfig.UrlConfigItem item : tmpItems) {
							if (name.equals(item.getName())) {
								url = item.getUrl();
								break;
							}
						}

						uc.setName(name);
						uc.setUrl(url);
						builds.add(uc.build());
					}

					ReaderConfig.UrlConfig.Builder realBuilder = ReaderConfig.UrlConfig
							.newBuilder();
					realBuilder.setConfigversion(temp.getConfigversion());
					realBuilder.addAllUrlconfigs(builds);
					ReaderConfig.UrlConfig realConfig = realBuilder.build();
					// The file is written before any in-memory state changes.
					FileUtils.writeBytes("uc.config", "config", realConfig.toByteArray());
					config = realConfig;
					configVersion = realConfig.getConfigversion();
					// Rebuilt from the merged list, so non-empty default templates are stored here
					// and in the cache too; a later change to a default in loadDefaults is then
					// shadowed by the cached copy until the next update.
					serverUrls.clear();
					for (ReaderConfig.UrlConfigItem item : builds) {
						if (!TextUtils.isEmpty(item.getUrl())) {
							serverUrls.put(item.getName(), item.getUrl());
						}
					}
				}
			}
		} catch (InvalidProtocolBufferException e) {
			// Parsing comes first, so a malformed payload leaves the file, the version and both
			// maps unchanged.
			e.printStackTrace();
		}
	}

	@Override
	public boolean isEnabled() {
		return true;
	}
	
}
