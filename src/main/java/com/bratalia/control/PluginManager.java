/*
 * Downloads plugin files through the system DownloadManager and verifies them against known MD5
 * values and sizes. Plugins are registered in a static table keyed by ID. The DownloadManager ID
 * for each plugin is kept in private preferences so later calls find the same download.
 * prepareDownload enqueues or re-enqueues when needed and attaches a DownloadMonitor. The monitor
 * watches the downloads provider and the completion broadcast and reports a DownloadStatus built
 * from the queries below.
 */
package com.bratalia.control;

import android.app.DownloadManager;
import android.app.DownloadManager.Query;
import android.app.DownloadManager.Request;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.SparseArray;

import com.bratalia.ReaderApplication;
import com.bratalia.net.PrefsUtils;
import com.bratalia.net.StringUtils;
import com.utils.AppUtils;
import com.utils.storage.CloseUtils;
import com.utils.storage.PluginStorage;

import java.io.File;

public class PluginManager {

	public static final String TAG = PluginManager.class.getSimpleName();
	
	private static PluginManager instance;
	
	/**
	 * Plugin table keyed by plugin ID; each public method looks plugins up here and treats entries
	 * that fail isValid as missing.
	 */
	private static SparseArray<PluginInfo> plugins = new SparseArray<PluginInfo>();
	static {
		plugins.put(5001, new PluginInfo(
				"speakV1.irf",
				"http://reader.example/app/index.php?m=Home&c=Download&a=plugin&name=speakV1.irf",
				"f799d233098e6ba40756e4e43f511af4",
				"89371c0087bae1c60050cd7e370d713c",
				12045218L
				));
	}
	
	public static PluginManager getInstance() {
		if (null == instance) {
			instance = new PluginManager ();
		}
		return instance;
	}

	public static class PluginInfo {
		/** MD5值 */
		public String md5;
		/** 部分文件内容的 md5 值 */
		public String partialMd5;
		/** 文件名 */
		public String fileName;
		/** 地址 */
		public String url;
		/** 大小（字节） */
		public long size;
		
		protected PluginInfo(String fileName_, String url_, String md5_, String md5_part_, long size_) {
			md5 = md5_;
			partialMd5 = md5_part_;
			fileName = fileName_;
			url = url_;
			size = size_;
			// A non-positive size is stored as 1.
			if (size <= 0) {
				size = 1;
			}
		}
		
		protected boolean isValid() {
			return !(StringUtils.isEmpty(fileName) || StringUtils.isEmpty(md5) || StringUtils.isEmpty(url) || StringUtils.isEmpty(partialMd5));
		}
	}	

	/**
	 * The completion receiver sets bytesSoFar to -1 when the finished file fails its checksum.
	 */
	public static class DownloadStatus {
		public long totalSize;
		public long bytesSoFar;
	}
	
	/**
	 * 下载监听。<br>
	 * 自带注册取消注册，但是由于生命周期的问题，需要外部自己调用。
	 */
	public static abstract class DownloadMonitor {
		private DownloadObserver observer;
		private DownloadCompleteReceiver receiver;
		private boolean registered = false;
		private Context context = null;
		/**
		 * -1 means no download is being tracked; the observer and receiver ignore events until
		 * prepareDownload sets an ID.
		 */
		private long downloadId = -1;
		private int pluginId;
		
		public static final Uri DOWNLOADS_URI = Uri.parse("content://downloads/my_downloads");
		
		public DownloadMonitor(Context context_, int pluginId_) {
			context = context_;
			pluginId = pluginId_;
		}
		
		/**
		 * 开启监听，开启后需要在退出时进行取消注册。
		 */
		public synchronized boolean register() {
			// Returns false when already registered or when there is no context.
			boolean result = true;
			if (!registered && null != context) {
				if (null == observer) {
					// The observer's callbacks run on the main looper of the given context.
					observer = new DownloadObserver(new Handler(context.getMainLooper()));
					context.getContentResolver().registerContentObserver(DOWNLOADS_URI , true, observer);
				}
				if (null == receiver) {
					receiver = new DownloadCompleteReceiver();
					context.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
				}
				registered = true;
			}
			else{
				result = false;
			}
			return result;
		}
		
		/**
		 * 获取注册状态
		 */
		public boolean isRegistered(){
			return registered;
		}
		
		protected void setDownloadId(long downloadId_) {
			downloadId = downloadId_;
		}
		
		/**
		 * 取消监听
		 */
		public synchronized void unregister() {
			if (registered) {
				try {
					if (null != observer) {
						context.getContentResolver().unregisterContentObserver(observer);
					}
					if (null != receiver) {
						context.unregisterReceiver(receiver);
					}
				} catch (Exception e) {
				}
				observer = null;
				receiver = null;
				registered = false;
				downloadId = -1;
			}
		}
		
		/**
		 * 根据插件ID获取当前下载状态并通知
		 */
		private void notifyStatus() {
			DownloadStatus status = PluginManager.getInstance().getDownloadStatus(pluginId);
			this.onStatusChanged(status);
		}
		
		class DownloadObserver extends ContentObserver{

			public DownloadObserver(Handler handler) {
				super(handler);
			}
			
			@Override
			public void onChange(boolean selfChange){
				//刷新状态
				if (downloadId != -1) {
					notifyStatus();
				}
			}
		}
		
		class DownloadCompleteReceiver extends BroadcastReceiver {

			@Override
			public void onReceive(Context context_, Intent intent) {
				if (downloadId != -1) {
					Long curDownloadId = intent.getLongExtra(
							DownloadManager.EXTRA_DOWNLOAD_ID, -1);
					if (downloadId == curDownloadId.longValue()) {
						// 刷新状态
						DownloadStatus status = PluginManager.getInstance().queryStatus(downloadId);
						if (null == status) {
							status = new DownloadStatus();
							if (PluginManager.getInstance().isChecksumValid(pluginId)) {
								PluginInfo plugin = PluginManager.getInstance().getPlugin(pluginId);
								status.bytesSoFar = plugin.size;
								status.totalSize = plugin.size;
							}
							else {
								status.bytesSoFar = -1;
							}
						}
						onStatusChanged(status);
					}
				}
			}
			
		}
		
		public abstract void onStatusChanged(DownloadStatus status);
	}
	
	private PluginStorage fileManager;
	private DownloadManager downloadManager;
	private SharedPreferences prefs;
	
	private PluginManager() {
		fileManager = PluginStorage.getInstance();
		downloadManager = (DownloadManager) ReaderApplication.getAppContext().getSystemService(Context.DOWNLOAD_SERVICE);
		prefs = ReaderApplication.getAppContext().getSharedPreferences("plugin-manager", Context.MODE_PRIVATE);
	}
	
	/**
	 * 获取插件。
	 * 检查了完整信息、文件管理器是否可用。
	 * @param plugin
	 * @return
	 */
	public PluginInfo getPlugin(int plugin) {
		PluginInfo info = plugins.get(plugin);
		if (info == null || !info.isValid() || fileManager == null) {
			info = null;
		}
		return info;
	}
	
	/**
	 * 判断缓存是否完整
	 * 如果文件不大于4k，则进行完整校验
	 * 如果文件大小不对，则判定为不完整，否则进行partialMD5检查
	 * @param plugin
	 * @return
	 */
	public boolean isFileIntact(int plugin) {
		PluginInfo info = plugins.get(plugin);
		boolean intact = false;
		if (info != null && info.isValid() && fileManager != null) {
			// Files of up to 4096 bytes get a full checksum. Larger files must first match the
			// expected size, then their partial MD5 is computed with AppUtils.fileMd5 given the
			// size minus 4096.
			if (info.size <= 4 * 1024) {
				intact = isChecksumValid(plugin);
			}
			else {
				int size = fileManager.getFileSize(fileManager.getPluginFolderName() + "/" + info.fileName);
				if (size != info.size) {
					intact = false;
				}
				else {
					String fileName = fileManager.getPluginDir() + info.fileName;
					String md5Str = AppUtils.fileMd5(fileName, size - 4 * 1024);
					intact = info.partialMd5.equals(md5Str);
				}
			}
		}
		return intact;
	}
	
	/**
	 * 判断缓存是否完整
	 * 
	 * @param plugin 要校验的插件
	 * @return 校验数据是否符合文件本身
	 */
	public boolean isChecksumValid(int plugin) {
		PluginInfo info = plugins.get(plugin);
		boolean valid = false;
		if (info != null && info.isValid() && fileManager != null) {
			String md5Str = AppUtils.fileMd5(fileManager.getPluginDir() + info.fileName);
			valid = info.md5.equals(md5Str);
		}
		return valid;
	} 
	
	public DownloadStatus getDownloadStatus(int plugin) {
		PluginInfo info = plugins.get(plugin);
		DownloadStatus status = null;
		if (info != null && info.isValid()) {
			status = queryStatus(getDownloadId(plugin));
			// An active download whose counts differ is reported as is, with an unknown total
			// replaced by the plugin size. Otherwise the checksum decides between full size and
			// zero bytes: for example, no download and a bad file gives 0 of the plugin size.
			if (status != null && status.totalSize != status.bytesSoFar) {
				if (status.totalSize <= 0) {
					status.totalSize = info.size;
				}
			}
			else {
				if (status == null) {
					status = new DownloadStatus();
				}
				if (isChecksumValid(plugin)) {
					status.totalSize = info.size;
					status.bytesSoFar = info.size;
				}
				else {
					status.totalSize = info.size;
					status.bytesSoFar = 0;
				}
			}
		}
		return status;
	}

	private DownloadStatus queryStatus(long downloadId) {
		DownloadStatus result = null;
		if (downloadId != -1) {
			Query query = new Query().setFilterById(downloadId);
			Cursor cursor = downloadManager.query(query);
			try {
				if (cursor.moveToFirst() && !cursor.isAfterLast()) {
					int status = cursor.getInt(cursor
							.getColumnIndex(DownloadManager.COLUMN_STATUS));
					// Only paused, running and pending rows produce a status; successful, failed
					// or missing rows give null.
					if (status == DownloadManager.STATUS_PAUSED || status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PENDING) {
						DownloadStatus ds = new DownloadStatus();
						ds.totalSize = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
						ds.bytesSoFar = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
						result = ds;
					}					
				}
			} finally {
				CloseUtils.closeQuietly(cursor);
			}
		}
		return result;
	}
	
	/**
	 * 准备一个下载（如果需要的话）.
	 * 如果本身已下载完整则不会进行任何操作。
	 * 
	 * @param plugin 插件ID
	 * @param monitor 下载监听
	 */
	public void prepareDownload(int plugin, DownloadMonitor monitor) {
		// Nothing is done when the file on disk already passes its full checksum.
		if (downloadManager == null || isChecksumValid(plugin)) {
			// do nothing
		}
		else {
			long downloadId = getDownloadId(plugin);
			if (downloadId < 0) {
				enqueueDownload(plugin);
			}
			else {
				Query query = new Query().setFilterById(downloadId);
				Cursor cursor = downloadManager.query(query);
				try {
					if (cursor.moveToFirst() && !cursor.isAfterLast()) {
						int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
						// A finished entry whose file failed the checksum is removed and queued
						// again; pending, running and paused entries are left alone.
						if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
							downloadManager.remove(downloadId);
							enqueueDownload(plugin);
						}
					}
					else {
						// A stored ID with no row, for example one removed from the system list,
						// also triggers a new download.
						enqueueDownload(plugin);
					}
				}
				finally {
					CloseUtils.closeQuietly(cursor);
				}
			}
			if (null != monitor) {
				// The ID is read again because enqueueDownload may have just saved a new one.
				monitor.setDownloadId(getDownloadId(plugin));
				if (!monitor.isRegistered()) {
					monitor.register();
				}
			}
		}
	}
	
	/**
	 * 取消一个下载。
	 * 如果本身已下载完整则不会进行任何操作。
	 * 
	 * @param plugin 插件ID
	 */
	public void cancelDownload(int plugin) {
		if (downloadManager == null || isChecksumValid(plugin)) {
			// do nothing
		}
		else {
			long downloadId = getDownloadId(plugin);
			if (downloadId >= 0) {
				downloadManager.remove(downloadId);
			}
		}
	}
	
	/**
	 * 根据插件 ID 获取下载 ID
	 * @param plugin 插件ID
	 * @return
	 */
	private long getDownloadId(int plugin) {
		long downloadId = -1;
		if (prefs != null) {
			try {
				// The key must be spelled the same as in saveDownloadId.
				downloadId = prefs.getLong("dowload-" + plugin, -1);
			}
			catch (Exception ignored) {
			}
		}
		return downloadId;
	}
	
	private void enqueueDownload(int plugin) {
		PluginInfo info = plugins.get(plugin);
		if (info != null && info.isValid() && fileManager != null && downloadManager != null) {
			// An existing file is deleted first so the download can be written to the same
			// destination.
			if (fileManager.fileExists(fileManager.getPluginFolderName() + "/" + info.fileName)) {
				fileManager.deleteFile(fileManager.getPluginFolderName() + "/" + info.fileName);
			}
			// If enqueue throws, -1 is saved, so the next prepareDownload queues the download
			// again.
			long dowloadId = -1;
			try {
				Request request = new Request(Uri.parse(info.url));
				request.setAllowedNetworkTypes(Request.NETWORK_WIFI | Request.NETWORK_MOBILE);
				request.setAllowedOverRoaming(false);
		        request.setDestinationUri(Uri.withAppendedPath(Uri.fromFile(new File(fileManager.getPluginDir())), info.fileName));
		        request.setNotificationVisibility(Request.VISIBILITY_HIDDEN);
		        try {
					dowloadId = downloadManager.enqueue(request);
				}
				catch (Exception ignored) {
				}
			}
			finally {
				// record download id
				saveDownloadId(plugin, dowloadId);
			}
			
		}
	}

	private void saveDownloadId(int plugin, long downloadId) {		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			PrefsUtils.putValue(editor, "dowload-" + plugin, downloadId);
			// apply updates the in-memory preferences at once, so getDownloadId sees the new ID
			// immediately even though the write to disk happens later.
			editor.apply();
		}
	}
}
