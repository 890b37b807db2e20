/*
 * Shows the user's bookshelf, loads it through BookshelfController and handles the slide-out menu
 * actions. Loads start from onResume or a menu action as mode 0, and from pull-to-refresh as mode
 * 1, which loadBookshelf remaps to 2 or 3 from the emptyRefreshPending and syncRequested flags.
 * The shared callback hands the result to the BookshelfView adapter and switches between the list
 * and the empty view. loadTask allows one load at a time, and firstLoad makes only the first load
 * show the progress dialog, auto-start a pull refresh and consider the promo dialog. Edit mode
 * turns pull-to-refresh and MainActivity scrolling off, and leaving it turns them back on.
 */
package com.bratalia.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bratalia.R;
import com.bratalia.activity.searchall.SearchAllActivity;
import com.bratalia.bookshelf.BookshelfView;
import com.bratalia.control.BookshelfController;
import com.bratalia.control.ConfigManager;
import com.bratalia.control.DisposableResStore;
import com.bratalia.dialog.CachePathDialog;
import com.bratalia.dialog.WaitingDialog;
import com.bratalia.localreader.LocalBookBrowseActivity;
import com.bratalia.modal.Bookshelf;
import com.bratalia.net.PageStatistics;
import com.bratalia.net.StringUtils;
import com.bratalia.settings.ReadSettings;
import com.bratalia.view.MenuItemsController;
import com.bratalia.widget.GridView;
import com.bratalia.widget.PasswordDialog;
import com.bratalia.widget.PopupView;
import com.bratalia.widget.pull.PullToRefreshBase;
import com.bratalia.widget.pull.PullToRefreshListGridView;
import com.utils.AppUtils;
import com.utils.config.ReaderSettings;
import com.utils.config.UrlConfigManager;
import com.utils.Logger;

@SuppressWarnings({ "deprecation", "unchecked" })
public class BookShelfFragmentV2 extends Fragment implements BookshelfView.FooterClickListener,
		BookshelfView.EditModeListener, PullToRefreshBase.OnRefreshListener<GridView> {
	// Implemented by the host activity; onAttach picks it up so the add-book button and the list
	// footer can ask the host to add a book.
	public static interface BookShelfFragmentListener{
		public void onAddBookRequested();
	}

	// Stays null when the host activity does not implement BookShelfFragmentListener.
	private BookShelfFragmentListener listener;
	private View rootView = null;
	private View menuButton = null;
	private View menuIndicator = null;
	private MenuItemsController menuPopup;
	private PasswordDialog passwordDialog = null;
	private PopupView loadingIndicator = null;
	private BaseActivity activity = null;
	// True until the first loadBookshelf call; that call copies it into autoReloadBook and
	// showDialog and then clears it.
	private boolean firstLoad = true;
	// Non-null while a load is running; loadBookshelf starts a new load only when this is null,
	// and every callback path resets it to null.
	private AsyncTask loadTask = null;
	private WaitingDialog progressDialog = null;
	private View emptyView = null;
	private PullToRefreshListGridView bookListView = null;
	private View addBookButton = null;
	// Starts true and is set again by requestReload; onResume reloads the shelf and then clears
	// it.
	private boolean needReload = true;
	private BookshelfView bookshelfAdapter = null;
	private ViewGroup topContainer;
	private ViewGroup bottomContainer;
	private Bookshelf bookshelf = null;
	// Set by the sync menu item so that the next pull-refresh load runs as mode 3; cleared after
	// any load starts.
	private boolean syncRequested = false;
	// Set when the first automatic refresh finds an empty shelf, so that refresh runs as mode 2;
	// cleared after any load starts.
	private boolean emptyRefreshPending = false;
	// Handed to showMessage (jumpToBook) after the next load that is not the first automatic one,
	// then cleared.
	private String pendingMessage = null;
	private View hintView = null;
	private View placeholderView = null;
	MenuClickListener menuListener = null;

	// May run before or after onCreateView: before it, the stored containers go to the
	// BookshelfView constructor; after it, they are rebound through bindPanels. The menu click
	// listener is created once and reused on later calls.
	public void setContainers(ViewGroup topContainer, ViewGroup bottomContainer, MenuItemsController menuPopup2) {
		this.topContainer = topContainer;
		this.bottomContainer = bottomContainer;
		this.menuPopup = menuPopup2;
		if(bookshelfAdapter != null) {
			bookshelfAdapter.bindPanels(topContainer, bottomContainer);
		}
		if(this.menuPopup != null) {
			if(menuListener == null) {
				menuListener = new MenuClickListener();
			}
			this.menuPopup.setExtraClickListener(menuListener);
		}
	}

	@Override
	public void onAttach(Activity arg0) {
		super.onAttach(arg0);
		if(arg0 instanceof BookShelfFragmentListener) {
			listener = (BookShelfFragmentListener)arg0;
		}
	}

	private class MenuClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if(menuPopup == null) return;
			switch (v.getId()) {
			// Grid display is enabled exactly when ads are disabled, so this sets the mode rather
			// than toggling it, then rebuilds the adapters.
			case R.id.menu_list_bookshelf: // 切换书架显示模式
				menuPopup.setSecondaryEnabled(true);
				ConfigManager.setBookshelfUseGridView(!ReaderSettings.adEnabled);
				refreshAdapter();
				break;
			case R.id.menu_download_manager: // 缓存管理
				AppUtils.startActivity(getActivity(), CacheManagerActivity.class);
				break;
			case R.id.menu_import_localbook: // 本地导入
				AppUtils.startActivity(activity, LocalBookBrowseActivity.class);
				break;
			case R.id.menu_sync_bookshelf: // 同步书架
				// Starts a pull refresh only when none is running; syncRequested makes the load
				// that the refresh triggers run as a sync (mode 3).
				if (bookListView != null && !bookListView.isRefreshing()) {
					menuPopup.setSecondaryEnabled(true);
					syncRequested = true;
					bookListView.setRefreshing();
				} else {
					showToast(R.string.bookshelf_is_refreshing);
				}
				break;
			case R.id.menu_read_record: // 阅读记录
				AppUtils.startActivity(getActivity(), ReadRecordActivity.class);
				break;
			case R.id.menu_share: // 分享社区
				WebViewActivity.start(getActivity(), UrlConfigManager.getInstance().getRawUrl("COMMUNITY_ACTIVITY"));
				break;
			case R.id.menu_more: // 更多设置
				activity.openActivity(SettingActivity.class);
				break;
			// Unhiding secret books requires the password dialog; hiding happens at once and
			// reloads the shelf.
			case R.id.layout_secret: // 私密切换
				boolean newHide = !ConfigManager.isSecretHidden();
				applySecretMode(newHide);
				break;
			case R.id.layout_night_mode: // 日夜间切换
				// Flips the stored theme and then shows or hides the activity mask to match the
				// new value.
				ReadSettings.getInstance().setNightTheme(!ReadSettings.getInstance().isNightTheme());
				if (ReadSettings.getInstance().isNightTheme()) {
					activity.showMask(true);
				} else {
					activity.hideMask(true);
				}
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (BaseActivity) getActivity();
		// The password is the string stored through ConfigManager.setSpds; with none stored,
		// hasPassword shows a hint and returns false, and checkPassword rejects every input.
		passwordDialog = new PasswordDialog(activity) {

			@Override
			protected void savePassword(String pwd) {
				showToast(R.string.bookshelf_password_set_succ_hint);
				ConfigManager.setSpds(pwd);
			}

			@Override
			protected boolean hasPassword() {
				String spds = ConfigManager.getSpds();
				if (StringUtils.isEmpty(spds)) {
					showToast(R.string.bookshelf_password_first_set_hint);
					return false;
				}
				return true;
			}

			@Override
			protected boolean checkPassword(String pwd) {
				String spds = ConfigManager.getSpds();
				return !StringUtils.isEmpty(spds) && spds.equals(pwd);
			}
		};
		// A correct password unhides secret books and reloads; both outcomes refresh the secret
		// item if the menu is open.
		passwordDialog.setCallback(new PasswordDialog.PasswordCallback() {

			@Override
			public void onSuccess() {
				showToast(R.string.bookshelf_password_login_succ_hint);
				ConfigManager.setSecretHide(false);
				reloadBookshelf();
				if(menuPopup != null && menuPopup.isSlidingOpen()) {
					menuPopup.refreshSecretItem();
				}
			}

			@Override
			public void onCancel() {
				if(menuPopup != null && menuPopup.isSlidingOpen()) {
					menuPopup.refreshSecretItem();
				}
			}
		});

		Logger.debug("BookShelfFragmentV2", "bs recent onCreate");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept across view recreation; on later calls it is detached from its
		// old parent so the container can add it again.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_book_shelf, container, false);

			emptyView = rootView.findViewById(R.id.layout_bookshelf_empty);
			
			addBookButton = rootView.findViewById(R.id.btn_add_new_book);
			addBookButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					listener.onAddBookRequested();
				}
			});

			rootView.findViewById(R.id.actionbar_imagebutton_search)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							AppUtils.startActivity(activity, SearchAllActivity.class);
						}
					});

			menuButton = rootView
					.findViewById(R.id.actionbar_imagebutton_menu);
			menuButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (menuPopup != null) {
						menuPopup.setSlidingEnabled(true);
					}
				}
			});
			
			menuIndicator = rootView.findViewById(R.id.menu_indicator);
			
			// 书架内容
			bookListView = (PullToRefreshListGridView) rootView.findViewById(R.id.grid_view_book_list);
			ViewGroup editHead = (ViewGroup)rootView.findViewById(R.id.edit_head);
			// topContainer and bottomContainer are still null here if setContainers has not run
			// yet.
			bookshelfAdapter = new BookshelfView(getActivity(), bookListView, 
					topContainer, bottomContainer, editHead);
			bookshelfAdapter.setEditListener(this);
			bookshelfAdapter.setFooterListener(this);

			bookListView.setOnRefreshListener(this);
			
			refreshAdapter();
		} else {
			final ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		}

		Logger.debug("BookShelfFragmentV2", "bs recent onCreateView");
		return rootView;
	}

	@Override
	public void onStop() {
		super.onStop();
		if(progressDialog != null) {
			progressDialog.dismiss();
		}
		hideHint();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		Logger.debug("BookShelfFragmentV2", "on resume");
		super.onResume();
		// Reloads when requested, when nothing has loaded yet, or when the last result was empty.
		if (needReload || bookshelf == null || bookshelf.isEmpty()) {
			reloadBookshelf();
			needReload = false;
		}
		// 如果是编辑模式，就不需要下拉刷新了
		if (bookshelfAdapter == null || !bookshelfAdapter.isEditMode()) {
			enablePullToRefresh();
		}
		if(ReaderSettings.verboseEnabled) {
			menuIndicator.setVisibility(View.VISIBLE);
		} else {
			menuIndicator.setVisibility(View.GONE);
		}
		PageStatistics.onResume(activity);
	}

	/**
	 * 实现统计功能的pause的代码
	 */
	@Override
	public void onPause() {
		super.onPause();
		PageStatistics.onPause(activity);
	}

	@Override
	public void onDestroy() {
		// Cancels a load still running so its callback does not touch this fragment after
		// destruction.
		if (!AppUtils.isTaskFinished(loadTask)) {
			loadTask.cancel(true);
		}
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if(bookshelfAdapter != null) {
			bookshelfAdapter.release();
		}
	}

	public void requestReload() {
		needReload = true;
	}

	private void refreshAdapter() {
		bookshelfAdapter.setupAdapters();
	}

	private void applySecretMode(boolean hide) {
		if (!hide) {
			passwordDialog.showDialog();
		} else {
			ConfigManager.setSecretHide(true);
			reloadBookshelf();
			if(menuPopup != null && menuPopup.isSlidingOpen()) {
				menuPopup.refreshSecretItem();
			}
		}
	}

	private void reloadBookshelf() {
		loadBookshelf(0);
	}

	private void loadBookshelf(int mode) {
		// True only for a mode-0 load that is also the first load. Example: the first onResume
		// gives mode 0 with firstLoad true, so autoReloadBook and showDialog are true; a later
		// pull refresh gives both false.
		final boolean autoReloadBook = mode == 0 & firstLoad;
		final boolean showDialog = firstLoad;
		firstLoad = false;
		// Keeps the mode before the remapping below, so onEmpty sees 1 for any pull refresh even
		// when it ran as mode 2 or 3.
		final int originalMode = mode;
		BookshelfController.BookshelfCallback callback = new BookshelfController.BookshelfCallback() {
			
			@Override
			public void onLoaded(Bookshelf _bookshelf) {
				loadTask = null;
				hideProgress();
				emptyView.setVisibility(View.GONE);
				bookListView.setVisibility(View.VISIBLE);
				bookshelf = _bookshelf;
				// Treated as 0 when the shelf is null.
				int updated = bookshelf != null && bookshelf.getUpdateNum() != 0 ? bookshelf.getUpdateNum() : 0;
				onLoadEnd(autoReloadBook, updated);
				promoIfDue(showDialog);
			}
			
			@Override
			public void onEmpty() {
				loadTask = null;
				hideProgress();
				bookshelf = null;
				// For mode 0 the empty view is left to onLoadEnd, which shows it only when the
				// load was not the automatic first one.
				if (originalMode != 0) {
					bookListView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
				onLoadEnd(autoReloadBook, 0);
				promoIfDue(showDialog);
			}

			private void onLoadEnd(final boolean autoReloadBook, int updateBookCount) {
				bookshelfAdapter.setBookshelf(bookshelf);
				bookshelfAdapter.refresh();
				// After a pull refresh the header shows the update count, for example "有3本书更新" for
				// 3 books, for 1000 ms before the refresh closes and an ad may show.
				if (bookListView.isRefreshing()) {
					String text = "没有更新";
					if (updateBookCount != 0) {
						text = String.format(ReaderSettings.displayLocale,
								"有%d本书更新", updateBookCount);
					}
					bookListView.getLoadingLayoutProxy().setHeaderText(text);
					bookListView.getLoadingLayoutProxy().showHeaderText();
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							bookListView.onRefreshComplete();
							if(bookshelfAdapter.shouldShowAd()) {
								bookshelfAdapter.showAd();
							}
						}
					}, 1000);

				} else if (autoReloadBook) {
					// On the first load a pull refresh starts after 300 ms; its onRefresh gives
					// mode 1, which becomes mode 2 if the shelf was empty.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if(bookshelf == null || bookshelf.isEmpty()) {
								emptyRefreshPending = true;
							}
							bookListView.setRefreshing();
						}
					}, 300);
				}
				// The automatic first load skips this because its follow-up refresh will show the
				// message and the empty view.
				if (!autoReloadBook) {
					if (!TextUtils.isEmpty(pendingMessage)) {
						showMessage(pendingMessage);
						pendingMessage = null;
					}
					if (bookshelf == null || bookshelf.isEmpty()) {
						bookListView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			}
			
			@Override
			public void onError(String type) {
				loadTask = null;
				hideProgress();
				// A cancelled load only closes the refresh header and leaves the shelf and views
				// untouched.
				if(type.equals("cancelled")) {
					if(bookListView != null) bookListView.onRefreshComplete();
				} else {
					onLoadEnd(autoReloadBook, 0);
					promoIfDue(showDialog);
				}
			}
		};

		// A call made while a load runs is dropped, but firstLoad has already been cleared above.
		if (loadTask == null) {
			// 下拉刷新(1)：书架为空时改为首次刷新(2)，请求同步时改为同步刷新(3)
			if(mode == 1) {
				if(emptyRefreshPending) {
					mode = 2;
				} else if(syncRequested) {
					mode = 3;
				}
			}
			loadTask = BookshelfController.getInstance().loadBookshelf(
					callback, mode,
					ConfigManager.isSecretHidden());
			syncRequested = false;
			emptyRefreshPending = false;
			
			Logger.debug("BookShelfFragmentV2", "get bookshelf");
			// Only modes 0 and 2 show the blocking dialog; modes 1 and 3 rely on the
			// pull-to-refresh header.
			if(mode == 0) {
				showProgress(getActivity().getString(R.string.bookshelf_is_refreshing));
			} else if(mode == 2){
				showProgress(getActivity().getString(R.string.bookshelf_is_first_refreshing));
			}
		}
	}

	private void promoIfDue(boolean showDialog) {
		// Runs only after the first load, only while flagBit9 is available, and at most once per
		// 259200000 ms (3 days), measured from the time stored when the dialog was last shown.
		if (showDialog && activity != null && !activity.isFinishing()) {
			if (DisposableResStore.getInstance().isAvailable(DisposableResStore.flagBit9)) {
				long last = ConfigManager.getLastCacheDialogRequestTime();
				long current = System.currentTimeMillis();
				if ((current - last) > 259200000) {
					ConfigManager.setLastCacheDialogRequestTime(current);
					CachePathDialog cpd = new CachePathDialog(activity);
					cpd.show();
				}
			}
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<GridView> refreshView) {
		loadBookshelf(1);
	}

	/*
	 * 显示进度条
	 */
	private void showProgress(String text) {
		// Created once and reused; hideProgress only hides it, and onStop dismisses it.
		if (progressDialog == null) {
			progressDialog = new WaitingDialog(getActivity());
		}
		progressDialog.setInfo(text);
		progressDialog.show();

	}

	/*
	 * 取消进度条
	 */
	private void hideProgress() {
		if (progressDialog != null) {
			progressDialog.hide();
		}
	}
	
	@Override
	public void onEditStart() {
		if(bookListView != null) 
			bookListView.setMode(PullToRefreshBase.Mode.DISABLED);
		if(menuPopup != null)
			menuPopup.setTouchModeAbove(2);
		if(getActivity() instanceof MainActivity) {
			((MainActivity)getActivity()).setScrollable(false);
		}
	}
	
	private void enablePullToRefresh() {
		if(bookListView != null) 
			bookListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		if(getActivity() instanceof MainActivity) {
			((MainActivity)getActivity()).setScrollable(true);
		}
	}

	@Override
	public void onEditExit() {
		// Undoes onEditStart, restoring pull-from-start refresh, scrolling and menu touch mode 1.
		enablePullToRefresh();
		if(menuPopup != null)
			menuPopup.setTouchModeAbove(1);
	}

	@Override
	public void onBookshelfEmpty() {
		// Called by the adapter when the shelf becomes empty; swaps the list for the empty view.
		if(bookListView != null && emptyView != null) {
			bookListView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		}
	}
	
	public void showMessage(String msg) {
		if(bookshelfAdapter != null) {
			bookshelfAdapter.jumpToBook(msg);
		}
	}
	
	public void setPendingMessage(String message) {
		pendingMessage = message;
	}
	
	
	// Returns true when the press was consumed: an open folder closes first, otherwise edit mode
	// exits.
	public boolean handleBackPressed() {
		boolean res = false;
		if(bookshelfAdapter != null) {
			// 书架退出文件夹
			if(bookshelfAdapter.isInDir()) {
				bookshelfAdapter.closeDir();
				res = true;
			} else if(bookshelfAdapter.isEditMode()) {
				bookshelfAdapter.exitEditMode();
				res = true;
			}
		}
		return res;
	}

	private void showToast(int resId) {
		Toast.makeText(activity, activity.getString(resId), Toast.LENGTH_SHORT).show();
	}
	
	private void hideHint() {
		if(hintView != null) {
			hintView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onFooterClick() {
		// Forwards the footer tap only when the host implements the listener.
		if(listener != null)
			listener.onAddBookRequested();
	}


}
