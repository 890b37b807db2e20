/*
 * Builds the settings screen. It looks up the rows and switches, fills each one from stored reader
 * and config values, and wires listeners that write changes back and refresh the row's end text.
 * Screen-off time and page animation each map a stored value to a list index for display, and map
 * a chosen popup position back to a value. The cache row gathers removable files into the shared
 * cacheFiles list on a background thread, and a confirmed clear deletes that same list. Update
 * checks pass updateListener to UpdateManager, and onPause removes it there.
 */
package com.bratalia.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.bratalia.R;
import com.bratalia.ReaderApplication;
import com.bratalia.control.BookshelfController;
import com.bratalia.control.ConfigManager;
import com.bratalia.control.UpdateManager;
import com.bratalia.control.UserManager;
import com.bratalia.dialog.MessageDialog;
import com.bratalia.dialog.WaitingDialog;
import com.bratalia.localreader.LocalBookDao;
import com.bratalia.settings.ReadSettings;
import com.bratalia.settings.ReadSettings.AnimationType;
import com.bratalia.widget.ActionPopup;
import com.bratalia.widget.LineLayout;
import com.bratalia.widget.SwitchButton;
import com.utils.AppUtils;
import com.utils.NetworkUtils;
import com.utils.config.ReaderSettings;
import com.utils.storage.ExternalStorage;
import com.utils.storage.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class SettingActivity extends BaseActivity {

	private LineLayout sleepTimeLayout;
	private SwitchButton notifySwitch = null;
	private SwitchButton volumeKeySwitch = null;
	private SwitchButton adSwitch = null;
	private SwitchButton picWifiSwitch = null;
	private SwitchButton fullScreenSwitch =null;
	private LineLayout checkUpdateLayout = null;
	private LineLayout infoLayout = null;
	private LineLayout aboutLayout = null;
	private LineLayout clearCacheLayout= null;
	private View resetPwdView = null;
	private View logoutView = null;
	private ActionPopup screenOffDialog = null;
	private String[] screenOffItems;
	private LineLayout pageAnimationLayout;
	private ActionPopup pageAnimationDialog;
	private String[] pageAnimationItems;
	private AsyncTask cancelTask = null;
	/**
	 * Background job that deletes secret shelf records and secret local books; any earlier one is
	 * cancelled before a new one starts.
	 */
	private AsyncTask resetTask = null;
	/**
	 * Built on the first reset click and reused for later clicks; dismissed in onDestroy.
	 */
	private MessageDialog resetDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		// Must run before setupViews, which dereferences the fields this call fills.
		showShareDialog();
		setupViews();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// checkUpdateLayout is nulled once hidden for the Yx channel, so later resumes skip it;
		// otherwise the end indicator is re-read on each resume so it follows the current update
		// state.
		if (checkUpdateLayout != null) {
			if (AppUtils.isYxChannel()) {
				checkUpdateLayout.setVisibility(View.GONE);
				checkUpdateLayout = null;
			} else {
				if (UpdateManager.getInstance(this).shouldShowInUpdate()) checkUpdateLayout.showEndIndicator();
				else checkUpdateLayout.hideEndIndicator();
			}
		}
		// Logout is shown only for a logged-in user outside the Yx channel; it is re-evaluated on
		// each resume, so a login made on another screen shows the row on return.
		if (UserManager.getInstance().getPersonalInfo().isLogin() && !AppUtils.isYxChannel()) logoutView.setVisibility(View.VISIBLE);
		else logoutView.setVisibility(View.GONE);
	}
	
	/**
	 * Shows the network info row, with the current network description as its end text, only when
	 * debug mode or crash reporting is on; a click opens NetInfoActivity.
	 */
	void initMaskView() {
		if (ReaderSettings.debugMode || ReaderSettings.crashReportEnabled) {
			infoLayout.setEndText(NetworkUtils.getNetworkInfo());
			infoLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AppUtils.startActivity(SettingActivity.this, NetInfoActivity.class);
				}
			});
			infoLayout.setVisibility(View.VISIBLE);
		} else infoLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Looks up the screen's rows and switches into fields. The switches are null-checked in
	 * setupViews but the other views are used directly, so those ids must exist in
	 * activity_setting.
	 */
	void showShareDialog() {
		notifySwitch = (SwitchButton) findViewById(R.id.switch_btn_notify);
		volumeKeySwitch = (SwitchButton) findViewById(R.id.switch_btn_use_volume_key);
		adSwitch = (SwitchButton) findViewById(R.id.switch_btn_ad_visiable);
		picWifiSwitch = (SwitchButton) findViewById(R.id.switch_show_pic_only_in_wifi);
		fullScreenSwitch = (SwitchButton) findViewById(R.id.switch_is_full_screen);
		sleepTimeLayout = (LineLayout) findViewById(R.id.layout_reader_sleep_time);
		pageAnimationLayout = (LineLayout)findViewById(R.id.layout_page_animation);
		checkUpdateLayout = (LineLayout) findViewById(R.id.line_check_update);
		clearCacheLayout = (LineLayout) findViewById(R.id.text_view_clear_cache);
		infoLayout = (LineLayout) findViewById(R.id.text_view_info);
		aboutLayout = (LineLayout) findViewById(R.id.linelayout_about);
		resetPwdView = findViewById(R.id.text_view_reset_pwd);
		logoutView = findViewById(R.id.view_logout);
	}
	
    void setupViews() {
		if (notifySwitch != null) {
			// Push counts as enabled when the enable-push key has never been stored.
			notifySwitch.setChecked(ConfigManager.getBoolean2("enable-push", true));
			notifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Comparing with the stored value makes the setChecked calls that restore the
					// switch after a cancel, which fire this listener again, do nothing.
					if (ConfigManager.getBoolean2("enable-push", true) != isChecked) {
						// Turning push off needs confirmation in a dialog; turning it on takes
						// effect at once.
						if (!isChecked) {
							MessageDialog dialog = new MessageDialog(SettingActivity.this);
							dialog.setTitle(R.string.alert_title);
							dialog.setMessage(R.string.menu_switch_notify_notice);
							dialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									// Cancel puts the switch back to the stored value, which is
									// still true at this point.
									notifySwitch.setChecked(ConfigManager.getBoolean2("enable-push", true));
								}
							});
							dialog.setPositiveButton(R.string.confirm, new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									ConfigManager.putValue("enable-push", false);
									// read back from the preferences (getBoolean2), so written through at once
									ConfigManager.applyEdits();
									// Push is paused only after the flag has been stored.
									com.xiaomi.mipush.sdk.MiPushClient.pausePush((Context) SettingActivity.this, (String) null);
								}
							});
							// Cancelling the dialog without pressing a button also restores the
							// switch.
							dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
								
								@Override
								public void onCancel(DialogInterface dialog) {
									notifySwitch.setChecked(ConfigManager.getBoolean2("enable-push", true));
								}
							});
							dialog.show();
						} else {
							ConfigManager.putValue("enable-push", true);
							// read back from the preferences (getBoolean2), so written through at once
							ConfigManager.applyEdits();
							com.xiaomi.mipush.sdk.MiPushClient.resumePush(SettingActivity.this, null);
						}
					}
				}
			});
		}
		
		if (volumeKeySwitch != null) {
			volumeKeySwitch.setChecked(ReadSettings.getInstance().isUseVolumeKey());
			volumeKeySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					ReadSettings.getInstance().setUseVolumeKey(isChecked);
				}
			});
		}
		
		if (adSwitch != null) {
			adSwitch.setChecked(ReaderSettings.autoLoginEnabled);
			adSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					ConfigManager.setAdViewVisible(isChecked);
				}
			});
		}
		
		if (picWifiSwitch != null) {
			picWifiSwitch.setChecked(ReaderSettings.pushEnabled);
			picWifiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					ConfigManager.setPicOnlyInWifi(isChecked);
				}
			});
		}
		
		if (fullScreenSwitch != null) {
			// The switch shows the inverse of the full-screen flag: checked means not full screen,
			// and the listener writes the inverse back.
			fullScreenSwitch.setChecked(!ReadSettings.getInstance().isFullScreen());
			fullScreenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					ReadSettings.getInstance().setFullScreen(!isChecked);
				}
			});
		}
		
		Resources res = getResources();
		// The order of this array must match getScreenOffIndex and the popup mapping: index 0 is 1
		// minute, index 1 is 5 minutes, index 2 is the value 0.
		screenOffItems = res.getStringArray(R.array.toolbar_screen_off_items);
		sleepTimeLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			  showScreenOffDialog();
			}
		});                                  
		// Shows the array entry at the index for the stored minutes.
		sleepTimeLayout.setEndText(getScreenOffText());
		
	    // The order must match getPageAnimationIndex: Slide, Fangzhen, Shangxia, None.
	    pageAnimationItems = res.getStringArray(R.array.page_animation_items);
		pageAnimationLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showPageAnimationDialog();
			}
		});
		pageAnimationLayout.setEndText(getPageAnimationText());
		
		setupClearCache();
		
		initMaskView();
		
		aboutLayout.setText(getString(R.string.test_build));
	    aboutLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
	    aboutLayout.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
		// For the Yx channel the row is hidden and the field nulled, so onResume skips it from
		// then on.
		if (AppUtils.isYxChannel()) {
			checkUpdateLayout.setVisibility(View.GONE);
			checkUpdateLayout = null;
		} else {
			if (UpdateManager.getInstance(this).shouldShowInUpdate()) checkUpdateLayout.showEndIndicator();
			else checkUpdateLayout.hideEndIndicator();
			checkUpdateLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Each updateListener callback hides this loading indicator again.
					showLoading();
					UpdateManager.getInstance(SettingActivity.this).checkUpdate(false, updateListener, true);
				}
			});
			// Shows the installed version name as the row's end text.
			checkUpdateLayout.setEndText(ReaderApplication.getPackageInfo().versionName);
		}
		
		resetPwdView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// When secret content is hidden, a reset first deletes the secret shelf records
				// and local secret books behind a confirmation; otherwise only the password is
				// cleared.
				if (ConfigManager.isSecretHidden()) {
					if (resetDialog == null) {
						resetDialog = new MessageDialog(SettingActivity.this);
						resetDialog.setTitle(R.string.alert_title);
						resetDialog.setMessage(R.string.confirm_reset_secret_pwd);
						// The negative button carries the confirm label and starts the deletion.
						resetDialog.setNegativeButton(R.string.confirm, new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Cancels any earlier reset job so that only one runs at a time.
								AppUtils.cancelTask(resetTask);
								showLoading();
								resetTask = new AsyncTask() {

									@Override
									protected Object doInBackground(Object... params) {
										BookshelfController.getInstance().removeSecretRecords();
										LocalBookDao.getInstance().deleteSecretBooks();
										return null;
									}
									
									@Override
									protected void onPostExecute(Object result) {
										// The password is cleared only after both deletions have
										// finished.
										resetSecretPassword();
										hideLoading();
									}
									
									@Override
									protected void onCancelled() {
										// Hides the loading indicator when the job is cancelled
										// instead of finishing.
										hideLoading();
									}
									
								};
								resetTask.execute();
							}
						});
						// The cancel label sits on the positive button, with no listener attached.
						resetDialog.setPositiveButton(R.string.cancel, null);
					}
					resetDialog.show();
				} else {
					resetSecretPassword();
				}
			}
		});
		
		logoutView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MessageDialog dialog = new MessageDialog(SettingActivity.this);
				dialog.setMessage(R.string.logout_notify);
				dialog.setTitle(R.string.alert_title);
				dialog.setNegativeButton(R.string.confirm, new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Logs out and hides the row at once, without waiting for the next
						// onResume.
						UserManager.getInstance().getPersonalInfo().logout();
						logoutView.setVisibility(View.GONE);
					}
				});
				dialog.setPositiveButton(R.string.cancel, null);
				dialog.show();
			}
		});
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		// Detaches updateListener so UpdateManager no longer holds this screen's listener while it
		// is paused.
		UpdateManager.getInstance(this).removeListener(updateListener);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (!AppUtils.isTaskFinished(cancelTask)) {
			cancelTask.cancel(true);
			cancelTask = null;
		}
		// Dismisses the reset dialog so it does not stay attached to a destroyed activity.
		if (resetDialog != null) resetDialog.dismiss();
	}
	
	/**
	 * Clears the stored value through setSpds and confirms with a success toast.
	 */
	private void resetSecretPassword() {
		ConfigManager.setSpds("");
		Toast.makeText(SettingActivity.this, getString(R.string.reset_secret_pwd_suc), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Returns null when the array is not loaded or the index is out of range; setupViews loads the
	 * array before the first call.
	 */
	private String getPageAnimationText() {
		int index = getPageAnimationIndex();
		if (pageAnimationItems != null) {
			if (index >= 0 && index < pageAnimationItems.length) return pageAnimationItems[index];
		}
		return null;
	}
	
	/**
	 * Same lookup as getPageAnimationText, over the screen-off items.
	 */
	private String getScreenOffText() {
		int idx = getScreenOffIndex();
		if (screenOffItems != null) {
			if (idx >= 0 && idx < screenOffItems.length) return screenOffItems[idx];
		}
		return null;
	}
	
	/**
	 * An animation type not listed here keeps the default index 0.
	 */
	private int getPageAnimationIndex() {
		int ret = 0;
		switch (ReadSettings.getInstance().getAnimationType()) {
		case Slide:
			ret = 0;
			break;
			
		case Fangzhen:
			ret = 1;
			break;
			
		case Shangxia:
			ret = 2;
			break;
			
		case None:
			ret = 3;
			break;
		}
		return ret;
	}
	private int getScreenOffIndex() {
		// Maps stored minutes to an array index: 1 gives 0, 5 gives 1, and 0 or any other value
		// gives 2. For example, a stored 7 shows the item at index 2.
		int ret = 2;
		switch (ReadSettings.getInstance().getScreenOffMinutes()) {
		case 0:
			ret = 2;
			break;

		case 1:
			ret = 0;
			break;

		case 5:
			ret = 1;
			break;
		}
		return ret;
	}

	/**
	 * The popup is built once and reused; each show preselects the index of the current setting.
	 */
	private void showPageAnimationDialog() {
		if (pageAnimationDialog == null) {
			pageAnimationDialog = new ActionPopup(this, pageAnimationItems);
			pageAnimationDialog.setOnItemSelectedListener(new ActionPopup.OnItemSelectedListener() {
				
				@Override
				public void onItemSelected(int position) {
					// Inverse of getPageAnimationIndex; a position outside 0 to 3 falls back to
					// Slide.
					AnimationType type = AnimationType.Slide;
					switch (position) {
					
					case 0:
						type = AnimationType.Slide;
						break;
						
					case 1:
						type = AnimationType.Fangzhen;
						break;
						
					case 2:
						type = AnimationType.Shangxia;
						break;
						
					case 3:
						type = AnimationType.None;
						break;
					}
					ReadSettings.getInstance().setAnimationType(type);
					// Refreshes the row from the stored setting, so it shows what was actually
					// saved.
					pageAnimationLayout.setEndText(getPageAnimationText());
				}
			});
		}
		pageAnimationDialog.show(getPageAnimationIndex());
	}

	private void showScreenOffDialog() {
		if (screenOffDialog == null) {
			screenOffDialog = new ActionPopup(this, screenOffItems);
			screenOffDialog.setOnItemSelectedListener(new ActionPopup.OnItemSelectedListener() {
				
				@Override
				public void onItemSelected(int position) {
					// Inverse of getScreenOffIndex: position 1 stores 5, position 2 stores 0, and
					// position 0 or any other position stores 1.
					int sec = 1;
					switch (position) {
					case 0:
						sec = 1;
						break;

					case 1:
						sec = 5;
						break;

					case 2:
						sec = 0;
						break;
					}
					ReadSettings.getInstance().setScreenOffMinutes(sec);
					sleepTimeLayout.setEndText(getScreenOffText());
				}
			});
		}
		screenOffDialog.show(getScreenOffIndex());
	}
	
	/**
	 * Starts the background size count and makes a click on the row offer to delete the counted
	 * files.
	 */
	private void setupClearCache() {
		computeCacheSize();
		clearCacheLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reads the size text last written by computeCacheSize or by a finished clear.
				String tmp = clearCacheLayout.getEndText().getText().toString();
				if (!TextUtils.isEmpty(tmp)) {
					final MessageDialog dialog = new MessageDialog(SettingActivity.this);
					dialog.setMessage(R.string.clear_cache_notify);
					dialog.setTitle(R.string.alert_title);
					dialog.setNegativeButton(R.string.confirm, new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							final WaitingDialog waitingDialog = new WaitingDialog(SettingActivity.this);
							waitingDialog.show();
							// Deletes the entries gathered by computeCacheSize off the UI thread,
							// with directories removed recursively; the list is not rebuilt
							// afterwards.
							AppUtils.executeRunnable(new Runnable() {

								@Override
								public void run() {
									if (cacheFiles != null) {
										int count = cacheFiles.size();
										for (int i = 0; i < count; i++) {
											File file = cacheFiles.get(i);
											if (file.isDirectory()) {
												FileUtils.deleteDirectory(file);
											} else {
												FileUtils.deleteFile(file);
											}
										}
									}
									// Dialogs and the row are touched only on the UI thread, after
									// every deletion has run.
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											dialog.dismiss();
											waitingDialog.dismiss();
											// With the size text blanked, the row stays inert
											// until computeCacheSize runs again in a new onCreate.
											clearCacheLayout.setEndText("");
											Toast.makeText(SettingActivity.this, R.string.clear_cache_success, Toast.LENGTH_SHORT).show();
										}
									});
								}
							});
						}
					});
					dialog.setPositiveButton(R.string.cancel, null);
					dialog.show();
				}
			}
		});
	}
	
	/**
	 * Filled by the computeCacheSize worker and read by the clear worker; both use whichever list
	 * computeCacheSize last created.
	 */
	ArrayList<File> cacheFiles;
	// Collects the removable cache files in the background and shows their total size.
	private void computeCacheSize() {
		// Replaced before the worker starts, so the worker and a later clear both see this
		// instance.
		cacheFiles = new ArrayList<File>();
		AppUtils.executeRunnable(new Runnable() {
			
			@Override
			public void run() {
				String path = ExternalStorage.getInstance().getRootPath();
				File file = new File(path);
				// Without a storage root nothing is added and no size text is written.
				if (!file.exists() || !file.isDirectory()) return;
				// These fixed folders and files count as cache in full whenever they exist.
				addFileIfExists(path + File.separator + "log");
				addFileIfExists(path + File.separator + "MiPushLog");
				addFileIfExists(path + File.separator + "pic");
				addFileIfExists(path + File.separator + "cache/bookinfo_temporarily_cache");
				addFileIfExists(path + File.separator + "cache/bangdan");
				addFileIfExists(path + File.separator + "cache/common");
				addFileIfExists(path + File.separator + "cache/web");
			
				// Book-related entries count as cache only when their book is not on the shelf.
				addBookInfoFiles(path + File.separator + "cache/bookinfo_permanently_cache" + File.separator + "chapters");
				addBookInfoFiles(path + File.separator + "cache/bookinfo_permanently_cache" + File.separator + "wap");
				addDiskCacheFiles(path + File.separator + "cache/bookinfo_permanently_cache" + File.separator + "list");
				addDiskCacheFiles(path + File.separator + "cache/bookinfo_permanently_cache" + File.separator + "offline_list");
				
				long size = 0;
				final int count = cacheFiles.size();
				for (int i = 0; i < count; i++) {
					File f = cacheFiles.get(i);
					// Directories add their full recursive size; plain files add their length. For
					// example, a 3,000,000-byte pic folder plus a 200,000-byte log file gives
					// 3,200,000.
					if (f.isDirectory()) size += FileUtils.getDirectorySize(f);
					else size += f.length();
				}
				final long totalSize = size;
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// Shows no size when the total is 0 bytes.
						// An empty end text also makes a click on the row do nothing.
						if (totalSize <= 0) clearCacheLayout.setEndText("");
						else clearCacheLayout.setEndText(AppUtils.formatFileSize(totalSize));
					}
				});
			}
		});
	}

	// Adds "diskcache-" entries whose book is no longer on the shelf.
	private void addDiskCacheFiles(String path) {
		File dir = new File(path);
		if (dir.exists()) {
			File[] files = dir.listFiles();
			// listFiles returns null for a non-directory or on an I/O error, so that case and an
			// empty folder add nothing.
			if (files == null || files.length == 0) return;
			for (File file : files) {
				String name = file.getName();
				if (name.contains("diskcache-")) {
					// For example, an entry named diskcache-123 is checked against the shelf as
					// book id 123.
					String bookid = name.replace("diskcache-", "");
					if (!BookshelfController.getInstance().isOnShelf(bookid)) {
						cacheFiles.add(file);
					}
				}
			}
		}
	}

	// Adds entries named by a book id whose book is no longer on the shelf.
	private void addBookInfoFiles(String path) {
		File dir = new File(path);
		if (dir.exists()) {
			File[] files = dir.listFiles();
			if (files == null || files.length == 0) return;
			for (File file : files) {
				String name = file.getName();
				// The entry's name itself is taken as the book id.
				if (!BookshelfController.getInstance().isOnShelf(name)) {
					cacheFiles.add(file);
				}
			}
		}
	}

	/**
	 * Adds the path only when something exists there; an empty path is ignored.
	 */
	private void addFileIfExists(String path) {
		if (!TextUtils.isEmpty(path)) {
			File file = new File(path);
			if (file.exists()) cacheFiles.add(file);
		}
	}
	
	/**
	 * Every callback first hides the loading indicator shown when the check began.
	 */
	private UpdateManager.UpdateListener updateListener = new UpdateManager.UpdateListener() {

		@Override
		public void onUpdateAvailable(UpdateManager.NewestVersionInfo info) {
			hideLoading();
			Intent intent = new Intent(SettingActivity.this, VersionUpdateActivity.class);
			// Adds UpdateManager's update extras to the intent before VersionUpdateActivity is
			// started.
			intent = UpdateManager.getInstance(SettingActivity.this).putUpdateExtras(intent);
			AppUtils.startActivity(SettingActivity.this, intent);
		}

		@Override
		public void onUpdateFailed(String errMsg) {
			hideLoading();
			Toast.makeText(SettingActivity.this, errMsg, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onUpToDate() {
			hideLoading();
			// No newer version, so the row's update indicator is cleared.
			checkUpdateLayout.hideEndIndicator();
			Toast.makeText(SettingActivity.this, R.string.update_newest, Toast.LENGTH_SHORT).show();
		}
		
	};
}
