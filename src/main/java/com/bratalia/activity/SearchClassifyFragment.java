/*
 * Shows the classify search page: a grid of ten category words drawn at random from the
 * classify_name array, a flowing list of past searches, and an input box. Tapping a grid word, a
 * history tag or submit passes the keyword to ClassifyActivity.search. Grid and history taps also
 * record the normalized keyword in SearchHistory. History loads on a background AsyncTask when the
 * view is created and each time the fragment is shown again. The change button redraws the grid
 * words, and the clear button empties the history after confirmation.
 */
package com.bratalia.activity;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayoutManager;
import com.bratalia.R;
import com.bratalia.adapter.HistoryAdapter;
import com.bratalia.control.SearchHistory;
import com.bratalia.dialog.MessageDialog;
import com.bratalia.net.ScreenUtils;
import com.bratalia.net.StringUtils;
import com.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchClassifyFragment extends Fragment implements View.OnClickListener {
	private final String tag = "SearchClassifyFragment";
	/**
	 * Static, so the 6-column value set for small screens stays for every later instance in the
	 * process. It is used only in landscape.
	 */
	private static int gridColumns = 8; // default number of grid columns
	private static int itemCount = 10;

	/**
	 * The last history array loaded; set to null when the history is cleared.
	 */
	private SearchHistory.HistoryItem[] tagItems = null;
	private int startIndex = 0;
	private ArrayList<String> classifyNames;
	private List<String> tagList;
    private GridTagAdapter gridAdapter;
    private GridView gridView;

    private HistoryAdapter tagAdapter;
    private RecyclerView recyclerView;

    private AsyncTask cancelTask = null;
	/**
	 * Non-null while a history load runs. loadTags starts nothing while it is set, so overlapping
	 * calls never run two loads.
	 */
	private AsyncTask loadTask = null;
	private MessageDialog clearDialog;

	private Button submitButton;
	private ImageButton backButton;
	private EditText searchEdit;
	private View historyLayout;
	/**
	 * Cached in onCreate. Click handlers cast it to ClassifyActivity, so the fragment must be
	 * hosted by one.
	 */
	private FragmentActivity activity;
	private LayoutInflater inflater = null;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        activity = getActivity();
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept for the grid adapter's getView, which inflates cells with it.
		this.inflater = inflater;
		View classifyView = inflater.inflate(R.layout.fragment_search_classify, container, false);
		classifyNames = new ArrayList<>();
		tagList = new ArrayList<>();

		classifyView.findViewById(R.id.button_change).setOnClickListener(this);
		classifyView.findViewById(R.id.button_clear).setOnClickListener(this);
		historyLayout = classifyView.findViewById(R.id.layout_history);
		recyclerView = (RecyclerView) classifyView.findViewById(R.id.recycler_view);

		submitButton = (Button) classifyView.findViewById(R.id.button_submit);
		backButton = (ImageButton) classifyView.findViewById(R.id.button_back);
		searchEdit = (EditText) classifyView.findViewById(R.id.searchView);
		gridView = (GridView) classifyView.findViewById(R.id.grid_view_search_tag);
		submitButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// The keyword comes from the tapped cell's text. History stores its normalized
				// form with type 2, while the search gets the raw text.
				String keyword = ((TextView) view.findViewById(R.id.textview_tag)).getText().toString();
				SearchHistory.getInstance().addHistory(StringUtils.normalize(keyword), 2, true);
				((ClassifyActivity)activity).search(keyword);
			}
		});

		// A longer screen side of 800 or less drops landscape to 6 columns; portrait always uses
		// 2.
		if (ScreenUtils.getLongerSide() <= 800) {
			gridColumns = 6;
			itemCount = 10;
		}
		if (ScreenUtils.isLandscape()) {
			gridView.setNumColumns(gridColumns);
		} else {
			gridView.setNumColumns(2);
		}
        // setupRecycler has to run before loadTags, because the load's callbacks use tagAdapter.
        setupRecycler();
		loadTags();				// 加载搜索历史
		populateClassifyNames();	// 从数组中随机选择一定数量的词条

		// When the host implements OnTouchListener, touches on the history area are passed to it.
		if (activity instanceof View.OnTouchListener) {
			historyLayout.setOnTouchListener((View.OnTouchListener) activity);
		}
		return classifyView;
	}

	/**
	 * 参数为 false 时，重新加载历史记录
	 * */
	@Override
	public void onHiddenChanged(boolean state) {
		if (!state) {
			loadTags();
		}
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Key spelling must match the one read in onActivityCreated(Bundle).
		outState.putInt("CUREENT_START", startIndex);
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			// Falls back to 0 when the key is absent.
			startIndex = savedInstanceState.getInt("CUREENT_START", 0);
		}
	}

	private void populateClassifyNames() {
		String[] originNames = getResources().getStringArray(R.array.classify_name);
		// Asks for 15 random indices across the whole array and 5 grid positions in 0..9; only the
		// first 10 indices fill the grid. originNames[i + 10] reaches index 14, so the array needs
		// at least 15 entries.
		int[] randomIndex = AppUtils.pickRandomInts(0, originNames.length - 1, 15);
		int[] starIndex = AppUtils.pickRandomInts(0, 9, 5);
		classifyNames.clear();
		for (int i = 0; i < 10; i++) {
			classifyNames.add(originNames[randomIndex[i]]);
		}
		for (int i = 0; i < starIndex.length; i++) {
			// Each chosen position is replaced by two entries joined together: the one at that
			// position and the one at 10 plus the loop index. Example: starIndex[0] = 3 puts
			// originNames[3] + originNames[10] at position 3.
			classifyNames.set(starIndex[i], originNames[starIndex[i]] + originNames[i + 10]);
		}
		// A new adapter also draws new highlight positions each time the words change.
		bindGridAdapter();
	}

	private void loadTags() {
		if (loadTask == null) {
			try {
				loadTask = new AsyncTask<Object, Object, Object>() {

					@Override
					protected Object doInBackground(Object... params) {
						// Runs off the UI thread; onPostExecute applies the result back on the UI
						// thread.
						return SearchHistory.getInstance().getHistory();
					}

					@Override
					protected void onPostExecute(Object object) {
						// A null result leaves the current tags as they are. loadTask is cleared
						// either way, so the next call can start a load.
						if (object != null) {
							tagItems = (SearchHistory.HistoryItem[]) object;

                            tagList.clear();
                            for (int i = 0; i < tagItems.length; i++) {
								tagList.add(tagItems[i].keyword);
							}
							tagAdapter.setTags(tagList);
						}
						loadTask = null;
					}

					@Override
					protected void onCancelled() {
						loadTask = null;
						// Cancellation resets the guard and refreshes the list with the data it
						// already has.
						tagAdapter.notifyDataSetChanged();
					}
				};
				loadTask.execute();
			} catch (Exception e) {
				e.printStackTrace();
				// If creating or starting the task throws, the guard is reset so a later call can
				// try again.
				loadTask = null;
			}
		}
	}

	private void bindGridAdapter() {
		gridAdapter = new GridTagAdapter(classifyNames);
		gridView.setAdapter(gridAdapter);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.button_back:
				activity.finish();
				break;
			case R.id.button_submit:
                AppUtils.isRapidClick();
				// The search receives the normalized keyword; empty input does nothing.
				String keyword = searchEdit.getText().toString();
				if (!StringUtils.isEmpty(keyword)) {
					((ClassifyActivity)activity).search(StringUtils.normalize(keyword));
				}
                break;
			case R.id.button_clear:
				// The dialog is created on the first clear tap and reused; cancel only closes it.
				if (clearDialog == null) {
					clearDialog = new MessageDialog(activity);
					clearDialog.setTitle(R.string.alert_title);
					clearDialog.setMessage(R.string.search_clear_history);
					clearDialog.setPositiveButton(R.string.confirm, new View.OnClickListener() {
						@Override
						public void onClick(View view) {
                            // Clears the stored history, then the in-memory copy and the adapter,
                            // so the list empties without a reload.
                            SearchHistory.getInstance().clearHistory();
                            tagItems = null;
                            tagAdapter.clearTags();
                        }
					});
					clearDialog.setNegativeButton(R.string.cancel, null);
				}
				clearDialog.show();
				break;
			case R.id.button_change:
				populateClassifyNames();
				break;
		}
	}

	@Override
    public void onDestroy() {
		// Tasks still running are cancelled with interruption, so their completion callbacks do
		// not run after the fragment is gone.
		if (!AppUtils.isTaskFinished(cancelTask)) {
			cancelTask.cancel(true);
		}
		if (!AppUtils.isTaskFinished(loadTask)) {
			loadTask.cancel(true);
		}
		super.onDestroy();
	}

	/**
	 * 设置RecyclerView
	 */
	private void setupRecycler() {
        tagAdapter = new HistoryAdapter(getContext());
        recyclerView.setAdapter(tagAdapter);
		FlexboxLayoutManager flowLayoutManager = new FlexboxLayoutManager();
		flowLayoutManager.setFlexWrap(1);
		flowLayoutManager.setJustifyContent(4);
		// Tags flow into wrapped rows. Nested scrolling is off so the list moves with its
		// scrolling parent.
		recyclerView.setLayoutManager(flowLayoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setHasFixedSize(true);
		recyclerView.setNestedScrollingEnabled(false);

		tagAdapter.setItemListener(new HistoryAdapter.TagListener() {
			@Override
			public void onItemClick(View view, int position) {
				// Same as a grid tap: the normalized text goes into history with type 2, and the
				// raw text goes to the search.
				String text = tagAdapter.getTag(position);
				SearchHistory.getInstance().addHistory(StringUtils.normalize(text), 2, true);
				((ClassifyActivity)activity).search(text);
			}

			@Override
			public void onItemLongClick(View view, int position) {
			}
		});
	}

	/**
	 * Grid adapter for the category words. It marks three or four random cells with a label icon
	 * and orange text.
	 */
	class GridTagAdapter extends BaseAdapter {
        private ArrayList<String> tagNames;
        /**
         * Positions in 0..9 to highlight, chosen once per adapter.
         */
        int[] highlightPositions = null;

        @Override
        public Object getItem(int position) {
			return getTagName(position);
        }

        public GridTagAdapter(ArrayList tagNames) {
			this.tagNames = tagNames;
			// (int)(random * 10) is 0..9; even gives 3 highlights and odd gives 4. Example: 0.47
			// gives 4, which is even, so 3.
			int randomNum = (int) (Math.random() * 10) % 2 == 0 ? 3 : 4;
			highlightPositions = AppUtils.pickRandomInts(0, 9, randomNum);
        }

        @Override
        public int getCount() {
			// Counts classifyNames while getView reads tagNames; bindGridAdapter passes
			// classifyNames in, so both are the same list.
			return classifyNames.size();
        }

        public String getTagName(int idx) {
			return classifyNames.get(idx);
        }

		@Override
		public long getItemId(int idx) {
			return idx;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
				view = inflater.inflate(R.layout.gridview_item_search_tag_v2, viewGroup, false);
				// The cell's original text colors are stored as the view's tag on first inflation,
				// so a recycled cell can be reset before highlighting.
				view.setTag(((TextView) view.findViewById(R.id.textview_tag)).getTextColors());
            }
            TextView tagView = ((TextView) view.findViewById(R.id.textview_tag));
            // Icon and color are reset on every bind; otherwise a recycled highlighted cell would
            // keep its label at an unhighlighted position.
            tagView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            tagView.setTextColor((ColorStateList) view.getTag());
            for (int j = 0; j < highlightPositions.length; j++) {
                if (i == highlightPositions[j]) {
                    Drawable drawable = getResources().getDrawable(R.drawable.ico_label);
                    tagView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                    tagView.setCompoundDrawablePadding(AppUtils.dpToPx(10.0F));
                    tagView.setTextColor(getResources().getColor(R.color.text_color_orange));
                }
            }
			tagView.setText(tagNames.get(i));
			return view;
        }
    }
}
