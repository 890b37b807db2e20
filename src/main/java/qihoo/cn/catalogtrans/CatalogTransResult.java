package qihoo.cn.catalogtrans;

import java.util.List;
import java.util.Map;

/**
 * Outcome of CatalogTransManager.transform: the book's author and name and its chapters
 * (url, id, title, cidx), also as the JSON array text chaptersJson.
 */
public class CatalogTransResult {
	public String url;
	public String source;
	public boolean success;

	public boolean authorParsed;
	public boolean authorSuccess;
	public String author;

	public boolean nameParsed;
	public boolean nameSuccess;
	public String name;

	public boolean chaptersSuccess;
	public List<Map<String, String>> chapters;
	public String chaptersJson = "[]";
}
