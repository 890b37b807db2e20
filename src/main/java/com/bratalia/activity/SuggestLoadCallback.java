/*
 * Handles the suggestion response for one keyword on behalf of SearchSuggestFragment. convert
 * extracts the "result" array from the JSON body, and handleResult drops stale responses, filters
 * and caps the items, fills the fragment's hidden buffer and makes it the shown one.
 */
package com.bratalia.activity;

import com.bratalia.activity.searchall.SearchAllActivity;
import com.bratalia.control.ContentCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SuggestLoadCallback implements ContentCache.LoadCallback {
    SearchSuggestFragment fragment;
    String keyword;

    /**
     * Returns null for null content, a missing or non-array "result", or malformed JSON.
     */
    public JSONArray parseArray(String content) {
        try {
            if (content != null) {
                JSONObject jsonObject = new JSONObject(content);
                JSONArray array1 = jsonObject.optJSONArray("result");
                if (array1 != null) {
                    return array1;
                }
            }
            return null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }


    @Override
    public Object convert(String content) {
        return parseArray(content);
    }

    @Override
    public void onSuccess(Object value) {
        handleResult((JSONArray) value);
    }

    @Override
    public void onError(String errorMessage) {

    }

    public void handleResult(JSONArray array) {

        // Stale check: with keyword "ha", a lastKeyword of "hax" keeps the result, while "hb"
        // discards it.
        if ((fragment.lastKeyword != null)
                && !fragment.lastKeyword.contains(keyword)) {
            return;
        }
        int next = fragment.nextIndex();

        //remove last items
        fragment.suggestions[next].clear();

        // At most six suggestions are kept per response.
        int capacity = 6;
        for (int c = 0; c < array.length(); ++c) {
            if (fragment.suggestions[next].size() >= capacity) {
                break;
            }

            JSONObject item = array.optJSONObject(c);
            if (item != null && item.has("word")) {
                SearchSuggestFragment.Suggestion suggestion = fragment.new Suggestion();

                suggestion.word = item.optString("word");
                suggestion.id = item.optString("id");
                suggestion.category = item.optString("category");

                if (keyword != null) {
                    // Items in category "all" are skipped. Under SearchAllActivity, author and tag
                    // items are also left out, and when keyword is null nothing is added.
                    if (suggestion.category == null
                            || suggestion.category.equals("all")) {
                        continue;
                    } else if (fragment.host instanceof SearchAllActivity) {
                        if (!suggestion.category.equals("author")
                                && !suggestion.category.equals("tag")) {
                            fragment.suggestions[next].add(suggestion);
                        }
                    } else {
                        fragment.suggestions[next].add(suggestion);
                    }
                }
            }
        }

        // An empty result leaves the currently shown list and activeIndex unchanged.
        if (fragment.suggestions[next].size() != 0) {
            fragment.activeIndex = next;
            fragment.notifyChanged();
        }
    }
}
