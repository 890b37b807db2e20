/*
 * Fetches the list of alternative sources for a book, on a background thread, from a signed URL.
 * The URL comes from the "CHANGE_SOURCE_URL" template filled with the book name, id, author and 1.
 * Only the errCode "000000" parses "data" into BookSources and calls onSources. Every other case
 * calls onError with a code: "100001" for no response or a non-200 status, "100999" when reading
 * or parsing throws, the server's own code for other errCode values, and "90000000" on
 * cancellation.
 */
package com.bratalia.control;

import android.os.AsyncTask;

import com.bratalia.modal.BookSources;
import com.bratalia.net.HttpUtils;
import com.utils.AppUtils;
import com.utils.UrlSigner;
import com.utils.config.UrlConfigManager;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class SourceFetcher {

    private static String TAG = "SourceGetter";
    private static SourceFetcher instance = null;

    private SourceFetcher() {

    }

    public static SourceFetcher getInstance() {
        if (instance == null) {
            instance = new SourceFetcher();
        }
        return instance;
    }

    public AsyncTask fetchSources(String bookName, String bookId, String author, final SourceCallback callback) {
        final String url = UrlSigner.sign(UrlConfigManager.getInstance().formatUrl(
                "CHANGE_SOURCE_URL", new Object[]{
                bookName, bookId, author, 1}));
        AsyncTask<Object, Integer, BookSources> task = new AsyncTask<Object, Integer, BookSources>() {
            // Set in doInBackground and read by the result and cancellation callbacks.
            String msg = "";
            String errCode = "";

            @Override
            protected BookSources doInBackground(Object... params) {

                HttpResponse response = HttpUtils.fetchWithCookie(url, "");
                BookSources sources = null;

                if (response != null && HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
                    try {

                        String json = EntityUtils.toString(response.getEntity());
                        JSONObject jsonObject = new JSONObject(json);
                        msg = jsonObject.optString("msg", "");
                        errCode = parseErrorCode(jsonObject);

                        if (errCode != null && "000000".equals(errCode)) {
                            sources = new BookSources();
                            sources.parse(jsonObject.optJSONObject("data"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        errCode = "100999";
                    }
                } else {
                    errCode = "100001";
                }

                return sources;
            }

            @Override
            protected void onPostExecute(BookSources result) {
                handleResult(result);
            }

            protected void handleResult(BookSources result) {
                super.onPostExecute(result);
                if (result == null) {
                    callback.onError(errCode);
                } else {
                    callback.onSources(result, errCode, msg);
                }
            }

            @Override
            protected void onCancelled() {
                errCode = "90000000";
                callback.onError(errCode);
            }
        };
        if (!AppUtils.isTaskFinished(task)) {
            task.cancel(true);
        }
        AppUtils.executeTask(task);

        return task;
    }

    /**
     * Returns the response's "errCode" string, or "100999" for a null object. A missing field
     * gives the empty string, which the caller treats as a failure.
     */
    private String parseErrorCode(JSONObject jsonObject) {

        if (null == jsonObject) {
            return "100999";
        }

        String errCode = jsonObject.optString("errCode");

        if ("000000" == errCode) {
            return "000000";
        }

        return errCode;
    }

    public static interface SourceCallback {
        public void onSources(BookSources sources, String errCode, String msg);

        public void onError(String errCode);
    }

}
