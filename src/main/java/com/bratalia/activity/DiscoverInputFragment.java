/*
 * Runs the search input page of the discover screen: while the box is empty it lists saved
 * history, and while it has text it fetches up to six suggestions from a remote service. Each path
 * ends in submitSearch, which records the trimmed keyword with the chosen search type, adds that
 * type's tag to the query and hands it to the hosting activity. History is loaded by one
 * background task at a time, stored in historyItems and shown by HistoryAdapter. Suggestion
 * responses fill the shared suggestions list that SuggestAdapter reads, and stale responses are
 * dropped.
 */
package com.bratalia.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bratalia.R;
import com.bratalia.control.ConfigManager;
import com.bratalia.control.ContentCache;
import com.bratalia.control.SearchHistory;
import com.bratalia.control.SearchHistory.HistoryItem;
import com.bratalia.dialog.MessageDialog;
import com.bratalia.net.PageStatistics;
import com.bratalia.net.StringUtils;
import com.utils.AppUtils;
import com.utils.config.UrlConfigManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscoverInputFragment extends Fragment implements View.OnClickListener
{
	/**
	 * Indexed by searchType, so a valid type is 0 to 3; index 0 is empty, so that type adds no tag
	 * to the query.
	 */
	private static final String[] SEARCH_TYPES = { "", "有声小说", "漫画", "txt" };
	private HistoryStore historyStore;
	/**
	 * Null until the first history load finishes, and set back to null when history is cleared;
	 * both adapters and the visibility check treat null as an empty list.
	 */
	private HistoryItem[] historyItems = null;
	private HistoryAdapter historyAdapter;
	private DiscoverActivity activity;
	private View rootView;
	private ListView suggestList;
	private ListView historyList;
	private EditText searchView;
	private View backButton, suggestView;
	private View clearButton, historyView;
	private View submitButton, clearHistoryButton;
	private MessageDialog clearHistoryDialog;
	/**
	 * Holds the running history load, not a suggestion request; a non-null value stops loadHistory
	 * from starting a second load.
	 */
	private AsyncTask suggestTask = null;
	private ForegroundColorSpan highlightSpan = null;
	/**
	 * Slot used by the last suggestion request; it starts at 0, so the first request goes to slot
	 * 1.
	 */
	private int suggestTaskIndex = 0;
	private AsyncTask[] suggestTasks;
	/**
	 * Turned off only while a picked suggestion is written into the input, so that this text
	 * change does not start a new request.
	 */
	private boolean suggestEnabled = true;
	private LayoutInflater inflater = null;
	/**
	 * Replaced in onCreateView by the stored DISCOVER_SEARCH_TYPE preference, which defaults to 0.
	 */
	private int searchType = 3;
	/**
	 * Holds at most six words, capped in handleSuggestions; it is cleared and refilled in place,
	 * so SuggestAdapter always reads the same list object.
	 */
	private ArrayList<String> suggestions;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		historyStore = new HistoryStore();
		historyAdapter = new HistoryAdapter();
		suggestTasks = new AsyncTask[3];
		suggestions = new ArrayList<String>(6);
		// One span object is reused for every suggestion row's highlight.
		highlightSpan = new ForegroundColorSpan(getResources().getColor(R.color.orange));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		this.inflater = inflater;
		// The view tree is built only once and kept in rootView, so listeners, history loading and
		// the search type are set up on the first call only; later calls return the same view.
		if (rootView == null)
		{
			activity = (DiscoverActivity) getActivity();
			rootView = inflater.inflate(R.layout.fragment_discover_input, container, false);
			backButton = rootView.findViewById(R.id.button_back);
			submitButton = rootView.findViewById(R.id.button_submit);
			searchView = (EditText) rootView.findViewById(R.id.searchView);
			clearButton = rootView.findViewById(R.id.img_button_clear);
			backButton.setOnClickListener(this);
			submitButton.setOnClickListener(this);
			clearButton.setOnClickListener(this);
			searchView.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					// An empty box, for example after the clear button, shows history and hides
					// the clear button; any text switches to suggestions and starts a request.
					if (s.length() == 0)
					{
						showHistory();
						clearButton.setVisibility(View.GONE);
					}
					else
					{
						showSuggestions(s);
						clearButton.setVisibility(View.VISIBLE);
					}
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override
				public void afterTextChanged(Editable s) {}
			});
			searchView.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					boolean handled = false;
					if (actionId == EditorInfo.IME_ACTION_SEARCH)
					{
						submitSearch();
						handled = true;
					}
					return handled;
				}
			});
			historyView = rootView.findViewById(R.id.view_histroy);
			clearHistoryButton = rootView.findViewById(R.id.button_clear);
			historyList = (ListView) rootView.findViewById(R.id.listview_history);
			historyList.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// Bounds check against the array that is being shown, so a tap can only pick
					// an existing entry.
					if (position >= 0 && position < historyItems.length)
					{
						searchView.setText(historyItems[position].keyword);
						submitSearch();
					}
				}
			});
			historyList.setAdapter(historyAdapter);
			clearHistoryButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (clearHistoryDialog == null)
					{
						clearHistoryDialog = new MessageDialog(activity);
						clearHistoryDialog.setTitle(R.string.alert_title);
						clearHistoryDialog.setMessage(R.string.search_clear_history);
						clearHistoryDialog.setPositiveButton(R.string.confirm, new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// Empties the store, then sets the in-memory array to null so the
								// adapter reports zero rows and the history panel is hidden.
								historyStore.clearHistory();
								historyItems = null;
								updateHistoryVisibility();
								historyAdapter.notifyDataSetChanged();
							}
						});
						clearHistoryDialog.setNegativeButton(R.string.cancel, null);
					}
					clearHistoryDialog.show();
				}
			});
			loadHistory();

			suggestView = rootView.findViewById(R.id.view_suggest);
			suggestList = (ListView) rootView.findViewById(R.id.listview_suggest);
			suggestList.setAdapter(new SuggestAdapter());
			suggestList.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					if (position >= 0 && suggestions != null && suggestions.size() > position)
					{
						String word = suggestions.get(position);
						// suppress a new suggestion request while the picked word is put into the input
						suggestEnabled = false;
						setInputText(word);
						suggestEnabled = true;
						submitSearch();
					}
				}
			});

			// The type has to be set before the first search, because submitSearch and
			// stripTypeTag index SEARCH_TYPES with it.
			setSearchType(ConfigManager.getPreferences().getInt("DISCOVER_SEARCH_TYPE", 0));
		}

		return rootView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// On each onResume() the page start is reported to PageStatistics, after the superclass call.
		PageStatistics.onPageStart(activity);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// On each onPause() the page end is reported to PageStatistics, after the superclass call.
		PageStatistics.onPageEnd(activity);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.button_back:
				activity.onBackPressed();
				break;
			case R.id.button_submit:
				submitSearch();
				break;
			case R.id.img_button_clear:
				searchView.setText("");
				break;
		}
	}

	public void closeSearch()
	{
		hideKeyboard();
		activity.finish();
	}

	public String getSearchFormat()
	{
		// Returns the element at index 3 whatever searchType is currently set.
		return SEARCH_TYPES[3];
	}

	public void setSearchType(int type)
	{
		searchType = type;
	}

	private void submitSearch()
	{
		String input = searchView.getText().toString();
		if (!StringUtils.isEmpty(input))
		{
			// History keeps the trimmed input without a tag, while the activity gets the untrimmed
			// input with the tag. With type 3 and input "abc", history stores "abc" with type 3
			// and showResult receives "abc" plus a space and the type 3 tag. With type 0 the query
			// is unchanged.
			String addon = SEARCH_TYPES[searchType];
			historyStore.addHistory(input.trim(), searchType);
			if (!StringUtils.isEmpty(addon))
			{
				input += " " + addon;
			}
			activity.showResult(input);
			hideKeyboard();
		}
		else
		{
			// Empty input only shows a toast; nothing is recorded and the keyboard stays open.
			activity.showToastRes(R.string.err_input_empty);
		}
	}

	public void setInputText(String input)
	{
		if (searchView != null)
		{
			// Removes the current type's tag first, so a tagged query put back into the box does
			// not get a second tag when it is submitted again.
			input = stripTypeTag(input);
			searchView.setText(input);
			if (!StringUtils.isEmpty(input))
			{
				// Moves the cursor to the end of the new text; this is skipped for empty text.
				searchView.setSelection(input.length());
			}
			showKeyboard();
		}
	}

	public void hideKeyboard()
	{
		// The keyboard is hidden only when the window's soft input mode is unspecified and some
		// view has focus; in other cases it is left as it is.
		if (activity.getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED)
		{
			if (activity.getCurrentFocus() != null)
			{
				InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

	public void showKeyboard()
	{
		searchView.requestFocus();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(searchView, InputMethodManager.SHOW_IMPLICIT);
	}

	@Override
	public void onHiddenChanged(boolean hidden)
	{
		if (!hidden)
		{
			// Reloads history each time the fragment is shown again, so searches made since the
			// last load appear.
			loadHistory();
		}
	}

	@Override
	public void onDestroy()
	{
		// Cancels a pending history load before super.onDestroy() runs.
		if (!AppUtils.isTaskFinished(suggestTask))
		{
			suggestTask.cancel(true);
		}
		super.onDestroy();
	}

	public void showHistory()
	{
		historyView.setVisibility(View.VISIBLE);
		suggestView.setVisibility(View.GONE);
	}

	public void showSuggestions(CharSequence text)
	{
		historyView.setVisibility(View.GONE);
		suggestView.setVisibility(View.VISIBLE);
		requestSuggestions(text.toString());
	}

	private void updateHistoryVisibility()
	{
		// Hides the whole history panel when there is nothing to list, including before the first
		// load finishes.
		if (historyItems == null || historyItems.length == 0)
		{
			historyView.setVisibility(View.GONE);
		}
		else
		{
			historyView.setVisibility(View.VISIBLE);
		}
	}

	private void loadHistory()
	{
		updateHistoryVisibility();
		// Only one load runs at a time; a call made during a load does nothing beyond updating
		// visibility.
		if (suggestTask == null)
		{
			try
			{
				suggestTask = new AsyncTask()
				{
					@Override
					protected Object doInBackground(Object... params)
					{
						// Reads the store on a background thread; the result is applied only in
						// onPostExecute on the UI thread.
						return historyStore != null ? historyStore.getHistory() : null;
					}

					@Override
					protected void onPostExecute(Object historys)
					{
						// A null result keeps the entries already shown; the task field is cleared
						// either way so a later call can load again.
						if (historys != null)
						{
							historyItems = (HistoryItem[]) historys;
							historyAdapter.notifyDataSetChanged();
						}
						suggestTask = null;
						updateHistoryVisibility();
					}

					@Override
					protected void onCancelled()
					{
						// Clearing the field after a cancel lets a later loadHistory start a new
						// load.
						suggestTask = null;
						historyAdapter.notifyDataSetChanged();
					}
				};
				suggestTask.execute();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// If creating or starting the task throws, the field is reset so a later call can
				// try again.
				suggestTask = null;
			}
		}
	}

	public String stripTypeTag(String input)
	{
		String searchType = SEARCH_TYPES[this.searchType];
		// Nothing is stripped when the current type has an empty tag or the input is empty.
		if (!StringUtils.isEmpty(searchType) && !StringUtils.isEmpty(input))
		{
			int typeLen = searchType.length();
			// Removes a leading tag and a trailing tag, then any tag that stands alone between
			// spaces, and trims. With tag "txt", "txt foo" becomes " foo" and then "foo".
			if (input.startsWith(searchType + " "))
			{
				// The substring still starts with the space that followed the tag; the final trim
				// removes it.
				input = input.substring(typeLen);
			}
			if (input.endsWith(" " + searchType))
			{
				input = input.substring(0, input.length() - typeLen);
			}
			// replaceAll treats its first argument as a regular expression built from the tag
			// text.
			input = input.replaceAll(" " + searchType + " ", " ").trim();
		}
		return input;
	}

	class HistoryStore extends SearchHistory
	{
		public HistoryStore()
		{
			// The store key is set before history is loaded.
			key = "discover";
			loadHistory();
		}
	}

	class HistoryAdapter extends BaseAdapter
	{
		@Override
		public Object getItem(int position)
		{
			return getHistoryItem(position);
		}

		@Override
		public int getCount()
		{
			// Zero rows while history is null, so getHistoryItem is only called with positions
			// inside the array.
			return historyItems == null ? 0 : historyItems.length;
		}

		public HistoryItem getHistoryItem(int position)
		{
			return historyItems[position];
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final HistoryItem item = getHistoryItem(position);
			View view = convertView;
			if (convertView == null)
			{
				view = inflater.inflate(R.layout.listview_item_search_history, parent, false);
			}
			ImageView imageView = (ImageView) view.findViewById(R.id.history_icon_left);
			imageView.setImageResource(R.drawable.ic_search_search);

			TextView textView = (TextView) view.findViewById(R.id.textview_history);
			textView.setText(item.keyword);

			View addView = view.findViewById(R.id.imgview_add);
			// The listener is set again on every bind, so a reused row always acts on its current
			// keyword. The add button only puts the keyword into the input and opens the keyboard;
			// it does not search.
			addView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					setInputText(item.keyword);
				}
			});
			view.setTag(item.keyword);
			return view;
		}
	}

	private void requestSuggestions(final String keyword)
	{
		if (suggestEnabled)
		{
			final ContentCache.LoadCallback callback = new ContentCache.LoadCallback()
			{
				@Override
				public void onSuccess(Object data)
				{
					handleSuggestions(((JSONArray) data));
				}

				@Override
				public void onError(String error)
				{
				}

				@Override
				public Object convert(String data)
				{
					return parseSuggestions(data);
				}

				public void handleSuggestions(JSONArray words)
				{
					// A response is used only if the current input still contains the keyword it
					// was requested for, so replies to older input are dropped.
					String currentKW = searchView.getText().toString();
					if (currentKW == null || currentKW.contains(keyword))
					{
						suggestions.clear();
						// Stops after six non-empty words; entries without a "word" value are
						// skipped.
						for (int i = 0; i < words.length() && suggestions.size() < 6; i++)
						{
							JSONObject item = words.optJSONObject(i);
							String word = item.optString("word");
							if (!StringUtils.isEmpty(word))
							{
								suggestions.add(word);
							}
						}
						((BaseAdapter) suggestList.getAdapter()).notifyDataSetChanged();
					}
				}

				public JSONArray parseSuggestions(String data)
				{
					JSONArray sugs = null;
					if (data != null)
					{
						try
						{
							JSONObject object = new JSONObject(data);
							// A missing errno reads as -1, so only a response with errno 0 gives a
							// list; otherwise sugs stays null.
							int code = object.optInt("errno", -1);
							if (code == 0)
							{
								sugs = object.optJSONObject("data").optJSONArray("sug");
							}
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
					return sugs;
				}
			};
			// requests rotate over three slots; a still running request in the reused slot is cancelled
			suggestTaskIndex = ++suggestTaskIndex % 3;
			if (!AppUtils.isTaskFinished(suggestTasks[suggestTaskIndex]))
			{
				suggestTasks[suggestTaskIndex].cancel(true);
			}
			// The keyword is encoded into the configured suggestion URL; the third argument, 300,
			// is passed to ContentCache unchanged.
			suggestTasks[suggestTaskIndex] = ContentCache.getInstance().asyncGet(
					UrlConfigManager.getInstance().formatUrl("DISCOVER_SUGGEST_URL", new Object[] { StringUtils.encode(keyword) }), callback, 300);
		}
	}

	private class SuggestAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			// Rows come directly from the shared suggestions list, so notifyDataSetChanged in
			// handleSuggestions is enough to refresh the list.
			return suggestions == null ? 0 : suggestions.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = null;
			// Out-of-range positions return a null view.
			if (suggestions != null && position >= 0 && position < suggestions.size())
			{
				String input = searchView.getText().toString();
				final String suggestion = suggestions.get(position);
				if (convertView == null)
				{
					convertView = inflater.inflate(R.layout.listview_item_search_suggest, parent, false);
					// Child views are looked up once per new row and kept in a holder. The left
					// icon and the hidden read button are set only here, because reused rows
					// already have them.
					convertView.setTag(new SuggestHolder());
					((SuggestHolder)convertView.getTag()).label = (TextView) convertView.findViewById(R.id.suggest_text);
					((ImageView)convertView.findViewById(R.id.suggest_icon_left)).setImageResource(R.drawable.ic_search_dark);
					convertView.findViewById(R.id.imgview_read_direct).setVisibility(View.GONE);
					((SuggestHolder)convertView.getTag()).addButton = convertView.findViewById(R.id.imgview_add);
				}
				view = convertView;
				SuggestHolder holder = (SuggestHolder) view.getTag();

				// When matchLength gives a nonzero count, that many characters from the start of
				// the suggestion are colored with the shared span. For example, a count of 2
				// colors the first two characters.
				int idx = StringUtils.matchLength(suggestion, input);
				if (idx != 0)
				{
					SpannableStringBuilder builder = new SpannableStringBuilder(suggestion);
					builder.setSpan(highlightSpan, 0, idx, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					holder.label.setText(builder);
				}
				else
				{
					holder.label.setText(suggestion);
				}
				// As in history rows, the add button fills the input with the suggestion without
				// submitting it.
				holder.addButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						setInputText(suggestion);
					}
				});
			}
			return view;
		}

		class SuggestHolder
		{
			TextView label;
			View addButton;
		}
	}
}
