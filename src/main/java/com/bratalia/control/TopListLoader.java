/*
 * Loads paged book lists and top-list categories from URLs built by UrlConfigManager, each on its
 * own AsyncTask. Results go back through the two callback interfaces in onPostExecute. Both task
 * types share one size-bounded cache keyed by the finished URL. Book lists arrive as JSON text and
 * are stored as text nodes; categories arrive as protobuf bytes and are stored as byte nodes. A
 * reply is cached only when it came from the network and held at least one entry.
 */
package com.bratalia.control;

import android.os.AsyncTask;

import com.bratalia.modal.CacheNode;
import com.bratalia.modal.TopListBookInfo;
import com.bratalia.net.HttpUtils;
import com.bratalia.net.StringUtils;
import com.utils.DebugUtils;
import com.utils.cache.SizedCache;
import com.utils.config.UrlConfigManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import proto.TopListMessage.TopListCategory;

public class TopListLoader
{
    /**
     * aTotal is the reply's "total" field, not the size of aResultList.
     */
    public static interface BookListCallback
    {
        void onSuccess(List<TopListBookInfo> aResultList, int aTotal);
        void onError(String aErrorMsg);
    }
    
    /**
     * onError receives either an exception message or the server's msg when the reply's rescode is
     * not 0.
     */
    public static interface CategoryCallback
    {
        void onSuccess(TopListCategory aCategory);
        void onError(String aErrorMsg);
    }
    
    private static final String TAG  = TopListLoader.class.getName();
    private static TopListLoader sTopListLoader;
    /**
     * Used when a caller passes a non-positive page size; asyncGetTopCategory also uses it for a
     * non-positive aMoreIndex.
     */
    private static int DEFAULT_PAGE_SIZE = 6;

    public static TopListLoader getInstance()
    {
        if (sTopListLoader == null)
        {
            sTopListLoader = new TopListLoader();
        }
        return sTopListLoader;
    }

    private TopListLoader()
    {
        
    }

    // AsyncTask Callback
    public AsyncTask asyncGetTopList(String aGender, int aPageIndex, int aPageSize,
                                        final BookListCallback aCallback, int aMaxAge) {
        DebugUtils.Logger.debug(TAG, "asyncGet");
        // A non-positive max age falls back to 86400, which the task passes to CacheNode.isExpired
        // when it checks a cached entry.
        if (aMaxAge <= 0) {
            aMaxAge = 86400;
        }
        
        if (aPageSize <= 0) {
            aPageSize = DEFAULT_PAGE_SIZE;
        }
        UrlConfigManager urlConfigManager = UrlConfigManager.getInstance();
        // Placeholders are filled in the order gender, page index, page size, and the resulting
        // URL is also the cache key.
        String url = urlConfigManager.formatUrl("TOPLIST_CATEGORY_URL",
                new Object[] { aGender, aPageIndex, aPageSize });
        
        BookListTask task = new BookListTask(aCallback, aMaxAge);
        // execute runs doInBackground off the main thread, and the callback fires later from
        // onPostExecute on the main thread.
        task.execute(url);

        return task;
    }
    
    // AsyncTask Callback
    public AsyncTask asyncGetBookCategoryList(
            String aGender, String aCategoryType, String aChannel, String aResCount, int aPageIndex,
            int aPageSize, final BookListCallback aCallback, int aMaxAge) {
        DebugUtils.Logger.debug(TAG, "asyncGetBookCategoryList");
        if (aMaxAge <= 0) {
            aMaxAge = 86400;
        }
        
        if (aPageSize <= 0) {
            aPageSize = DEFAULT_PAGE_SIZE;
        }
        UrlConfigManager urlConfigManager = UrlConfigManager.getInstance();
        // Six values fill the template in the order gender, category type, channel, result count,
        // page index, page size.
        String url = urlConfigManager.formatUrl("BOOKLIST_CATEGORY_URL", new Object[] { aGender, aCategoryType,
                aChannel, aResCount, aPageIndex, aPageSize });
        DebugUtils.Logger.debug(TAG, "url:" + url);
        BookListTask task = new BookListTask(aCallback, aMaxAge);
        task.execute(url);

        return task;
    }
    
    public AsyncTask asyncGetTopCategory(String aGender, int aCategoryIndex, int aMoreIndex, final CategoryCallback aCallback, int aMaxAge){
        DebugUtils.Logger.debug(TAG, "asyncGetTopCategory");
        if (aMaxAge <= 0) {
            aMaxAge = 86400;
        }
        
        if (aMoreIndex <= 0) {
            aMoreIndex = DEFAULT_PAGE_SIZE;
        }
        UrlConfigManager urlConfigManager = UrlConfigManager.getInstance();
        // This builds from the same TOPLIST_CATEGORY_URL key as asyncGetTopList. CategoryTask
        // reuses a cache entry only when it holds bytes, so a text entry stored under the same URL
        // is fetched again rather than parsed as protobuf.
        String url = urlConfigManager.formatUrl("TOPLIST_CATEGORY_URL",
                new Object[] { aGender, aCategoryIndex, aMoreIndex });
        DebugUtils.Logger.debug(DebugUtils.Logger.DEFAULT_TAG, "在url:" + url);
        CategoryTask task = new CategoryTask(aCallback, aMaxAge);
        task.execute(url);
        return task;
    }

    /**
     * sizeOf weighs text nodes (type 1) by character count and byte nodes (type 2) by array
     * length; any other type weighs 0.
     */
    private SizedCache<String, CacheNode> cache = new SizedCache<String, CacheNode>(10, 1){
        @Override
        protected int sizeOf(CacheNode aNode) {
            int size = 0;
            if (aNode.getCacheType() == 1){
                size = aNode.data.length();
            }
            else if (aNode.getCacheType() == 2){
                size = aNode.byteData.length;
            }
            return size;
        }
    };

    private class BookListTask extends AsyncTask<String, Void, List<TopListBookInfo> > {
        private BookListCallback  listener = null;
        private int        maxAge = 0;
        /**
         * Stays as the message when a null result is not caused by an exception, for example when
         * the fetch is empty and no cached entry exists.
         */
        private String     errorMessage = "Unknown error";
        private int        totalCount = 0;
        
        public BookListTask(BookListCallback aListener, int aMaxAge){
            this.listener = aListener;
            this.maxAge = aMaxAge;
        }
        
        @Override
        protected List<TopListBookInfo> doInBackground(String ... aUrlList){
        	DebugUtils.Logger.debug(TAG, "doInBackground:"+aUrlList[0]);
            String text = null;
            boolean readRemote = false;
            String url = aUrlList[0];
            // A fresh entry is used directly. Otherwise the URL is fetched, and an empty or failed
            // fetch falls back to the expired entry. With no entry at all, the task returns null,
            // which leads to onError.
            CacheNode cacheNode = cache.get(url);
            if (cacheNode != null && !cacheNode.isExpired(maxAge)){
                text = cacheNode.data;
            } else {
                try {
                    text = HttpUtils.fetchText(url);
                    // Marks text that came from the network, so that stale fallback text is never
                    // stored again and its age is kept.
                    readRemote = !StringUtils.isEmpty(text);
                }
                catch (Exception e){
                	DebugUtils.Logger.error(TAG, "Get failed: "+e.getMessage());
                	e.printStackTrace();
                    text = null;
                }
                if (StringUtils.isEmpty(text)) {
                    if (cacheNode == null) {
                        return null;               
                    }
                    text = cacheNode.data;
                }
            }

            List<TopListBookInfo> resultList = null;
            
            JSONObject jObj;
            JSONArray jArray;
            try {
                // The reply must be an object with a "data" array and an integer "total". If
                // parsing fails before the list exists, null is returned and leads to onError. If
                // it fails inside the loop, the items parsed so far are returned and nothing is
                // cached.
                jObj = new JSONObject(text);
                jArray = jObj.getJSONArray("data");
                totalCount = jObj.getInt("total");
                resultList = new ArrayList<TopListBookInfo>();

                for (int i = 0; i < jArray.length(); i++) {
                    TopListBookInfo bookInfo = new TopListBookInfo();
                    bookInfo.loadJson(jArray.getJSONObject(i));
                    resultList.add(bookInfo);
                }

                // Empty results and cached text are not put, so an empty reply never replaces a
                // useful entry.
                if (readRemote && !resultList.isEmpty()) {
                    cache.put(url, new CacheNode(text));
                }
            }
            catch (Exception e){
                errorMessage = e.getMessage();
                e.printStackTrace();
            }
            
            return resultList;
        }
        @Override
        protected void onPostExecute(List<TopListBookInfo> result) {
        	deliverBookList(result);
        }        
        
        /**
         * totalCount was set in doInBackground before the list was built, so onSuccess receives
         * the reply's total.
         */
        protected void deliverBookList(List<TopListBookInfo> result) {
        	
            if (result == null) {
                listener.onError(errorMessage);
            } else {
            	DebugUtils.Logger.debug(TAG, "onPostExecute, resultSize:"+result.size()+", totalCount:"+totalCount);
                listener.onSuccess(result, totalCount);
            }
        }
    }
    
    private class CategoryTask extends AsyncTask<Object, Void, TopListCategory> {
    	private CategoryCallback  callback = null;
        private int        maxAge = 0;
        private String     errorMessage = "Unknown error";
        
        public CategoryTask(CategoryCallback aCallback, int aMaxAge){
            this.callback = aCallback;
            this.maxAge = aMaxAge;
        }

        @Override
        protected TopListCategory doInBackground(Object ...params) {
            TopListCategory result = null;
            boolean readRemote = false;
            byte[] byteData = null;
            String url = (String)params[0];
            CacheNode cacheNode = cache.get(url);
            // Reuse needs a fresh entry of type 2. A text entry under the same URL is ignored.
            if (cacheNode != null && !cacheNode.isExpired(maxAge) && cacheNode.getCacheType() == 2){
            	byteData = cacheNode.byteData;
            } else {
                try {
                	// Any exception here ends the task with that message. Unlike BookListTask,
                	// there is no fallback to an expired entry.
                	byteData = HttpUtils.fetchBytes(url);
                	readRemote = true;
                }
                catch (Exception e){
                	errorMessage = e.getMessage();
                    e.printStackTrace();
                    return null;
                }
            }
            // A null byte array skips parsing, so the callback receives onError with the default
            // message.
            if (byteData != null){
                try {
					result = TopListCategory.parseFrom(byteData);
					// A nonzero rescode becomes an error carrying the server's msg. Only a remote
					// reply with at least one toplist is cached.
					if (result.getRescode() != 0){
						errorMessage = result.getMsg();
						result = null;
					}
					else if (readRemote && result.getToplistsCount() > 0){
						cache.put(url, new CacheNode(byteData));
					}
				}
				catch (Exception e){
					errorMessage = e.getMessage();
                    e.printStackTrace();
                }
            }

            return result;
        }
        @Override
        protected void onPostExecute(TopListCategory category){
        	deliverCategory(category);
        }
        
        protected void deliverCategory(TopListCategory category) {
            // With a null callback the result is dropped.
            if (callback != null) {
                if (category == null) {
                    callback.onError(errorMessage);
                } else {
                    callback.onSuccess(category);
                
                }
            }
        
        }
    }
}
