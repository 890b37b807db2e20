/*
 * Fills a ranking-list book entry from a JSON object, mapping its keys onto the inherited book
 * fields and adding three counters of its own.
 */
package com.bratalia.modal;

import org.json.JSONException;
import org.json.JSONObject;

public class TopListBookInfo extends Book.BookMeta {
    private static final long serialVersionUID = 8625209880731585221L;
    public int pvnum;
    public int collect;
    public int future;

    public TopListBookInfo() {
        super();
    }

    /**
     * Keys read with plain getString or getInt are required and throw JSONException when absent.
     * Keys checked with has() are optional; when one is missing, its field keeps its previous
     * value, which is 0 or null on a new instance.
     */
    @Override
    public void loadJson(JSONObject objJSON) throws JSONException {
        id = objJSON.getString("id");
        name = objJSON.getString("name");
        author = objJSON.getString("author");
        description = objJSON.getString("desc");
        classify = objJSON.getString("classify");
        cover = objJSON.getString("cover");
        status = objJSON.getInt("status");
        chn = objJSON.getInt("nch");
        if (objJSON.has("uptime")) updatetime = objJSON.getInt("uptime");
        if (objJSON.has("newest_title")) lastChapter = objJSON.getString("newest_title");

        if (objJSON.has("collect")) collect = objJSON.getInt("collect");
        if (objJSON.has("pvnum")) pvnum = objJSON.getInt("pvnum");
        if (objJSON.has("future")) future = objJSON.getInt("future");
    }

}
