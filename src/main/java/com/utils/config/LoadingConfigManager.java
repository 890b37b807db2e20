/*
 * Manages the resources shown on the loading screen: a protobuf set of downloadable files with an
 * optional start and end time, a display duration and one main entry. The saved config is read at
 * construction, and the files live in a "/loading/" directory on external storage. A sync update
 * with a higher version queues every listed file with the system DownloadManager over Wi-Fi only,
 * then saves the new config. isResourcesReady later checks the active time window and each file's
 * presence and MD5, requeues whatever is missing or wrong, and records the main file's path, which
 * getFileUri and readMainText then use.
 */
package com.utils.config;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.bratalia.ReaderApplication;
import com.bratalia.control.DownloadManagerHelper;
import com.bratalia.net.StringUtils;
import com.utils.AppUtils;
import com.utils.TimeUtils;
import com.utils.Logger;
import com.utils.storage.CloseUtils;
import com.utils.storage.ExternalStorage;
import com.utils.storage.FileStorage;
import com.utils.storage.FileUtils;

import java.io.File;

import proto.Packet;
import proto.ReaderConfig;

public class LoadingConfigManager implements ConfigManager.ConfigItem {
	private static final String tag = LoadingConfigManager.class.getSimpleName();

	private static LoadingConfigManager instance;

	public static LoadingConfigManager getInstance() {
		if (instance == null) {
			instance = new LoadingConfigManager();
		}
		return instance;
	}

	/**
	 * Null until a saved config parses or an update is accepted.
	 */
	private ReaderConfig.Resources resources = null;
	private FileStorage storage;
	/**
	 * A storage-relative path such as "/loading/x.html", set only inside isResourcesReady;
	 * getFileUri and readMainText rely on a prior successful check.
	 */
	private String currentResourcePath;
	private DownloadManager downloadManager;
	/**
	 * The absolute form of the same "/loading/" folder, used as the DownloadManager destination
	 * while storage calls use the relative path.
	 */
	private File downloadDir;

	private LoadingConfigManager() {
		init();
	}

	private void init() {

		if (FileUtils.exists("loading.config", "config")) {
			byte[] buff = FileUtils.readBytes("loading.config", "config");

			try {
				resources = ReaderConfig.Resources.parseFrom(buff);
			} catch (InvalidProtocolBufferException e) {
				Logger.error(tag, e);
			}
		}
		downloadManager = (DownloadManager) ReaderApplication.getAppContext()
				.getSystemService(Context.DOWNLOAD_SERVICE);

		storage = ExternalStorage.getInstance();
		
		if (!storage.fileExists("/loading/")) {
			storage.createDir("/loading/");
		}

		// The directory is created above first, so queued downloads have an existing destination.
		downloadDir = new File(storage.getRootPath() + "/loading/");
	}

	/**
	 * 检测当前加载资源是否已就绪，缺失或校验失败的资源会重新下载
	 */
	public synchronized boolean isResourcesReady() {
		if (this.resources == null || resources.getResourcesCount() == 0) {
			return false;
		}

		// Times are in seconds, and a 0 start or end means no bound on that side; for example,
		// start 1000, end 2000 and now 2500 gives false.
		int now = TimeUtils.currentSeconds();

		if (resources.getStart() != 0 && now < resources.getStart()) {
			return false;
		}

		if (resources.getEnd() != 0 && now > resources.getEnd()) {
			return false;
		}

		final int COUNT = resources.getResourcesCount();

		final String ROOT = storage.getRootPath();
		String fileName;
		for (int index = 0; index < COUNT; index++) {
			ReaderConfig.Resource r = resources.getResources(index);
			// The local name is the last URI segment, so two resources whose URIs end in the same
			// name share one file.
			fileName = "/loading/" + extractFileName(r.getUri());

			if (!storage.fileExists(fileName)) {
				// 文件不存在
				redownload(r.getUri());
				// Returns on the first bad file, so each call queues at most one download and
				// checks no later files until the next call.
				return false;
			}

			String md5 = AppUtils.fileMd5(ROOT + fileName);

			// An exact string comparison, so the stored MD5 must match the case and format that
			// AppUtils.fileMd5 returns.
			boolean md5Check = md5.equals(r.getMd5());
			if (!md5Check) {
				// md5校验失败，重新下载
				redownload(r.getUri());
				return false;
			}

			// If several resources are marked main, the last one in list order wins.
			if (r.getIsmain()) {
				// 主资源
				currentResourcePath = fileName;
			}
		}

		// A set with no main resource is never ready, even when every file verifies.
		if (StringUtils.isEmpty(currentResourcePath)) {
			return false;
		}

		return true;
	}

	public String getFileUri() {
		return "file://" + storage.getRootPath() + currentResourcePath;
	}

	public String readMainText() {
		byte[] buff = storage.readFile(currentResourcePath);
		String s = null;

		try {
			// Decodes as UTF-8 and returns null after logging when reading or decoding fails.
			s = new String(buff, "UTF-8");
		} catch (Exception e) {
			Logger.error(tag, e);
		}

		return s;
	}

	public long getShowTime() {
		if (resources == null) {
			return 0;
		}

		return resources.getShow();
	}

	@Override
	public String getName() {
		return "LoadingConfig";
	}

	@Override
	public int getVersion() {
		// Reports 0 with no config loaded, so the first update with any positive version passes
		// the check in applyUpdate.
		return this.resources == null ? 0 : this.resources.getConfigversion();
	}

	@Override
	public synchronized void applyUpdate(Packet.Action a) {
		if (isEnabled()) {
			if ("LoadingConfig".equals(a.getName())) {
				if (a.getVersion() > getVersion()) {
					try {
						ByteString data = a.getData();
						ReaderConfig.Resources tmpRes = ReaderConfig.Resources.parseFrom(data);

						// An update with no resources is dropped, and the current set and saved
						// file stay in place.
						if (tmpRes.getResourcesCount() == 0) {
							return;
						}

						// Compares the version inside the payload, which can differ from the
						// action's version checked above; the update proceeds only when the
						// payload is newer than the current set.
						if (resources == null) {
							// do download
						} else if (tmpRes.getConfigversion() > resources.getConfigversion()) {
							// do download
						} else {
							return;
						}
						String fn;
						final int COUNT = tmpRes.getResourcesCount();

						for (int index = 0; index < COUNT; index++) {
							ReaderConfig.Resource r = tmpRes.getResources(index);
							fn = extractFileName(r.getUri());

							// A URI ending in "/" stops the whole update; files queued earlier in
							// the loop stay queued, but the config is neither saved nor swapped
							// in.
							if (StringUtils.isEmpty(fn)) {
								return;
							}

							// enqueueDownload returns quietly when downloads are not allowed, and
							// the config is still saved below; isResourcesReady later requeues
							// whatever files are missing.
							enqueueDownload(r.getUri(), fn);
						}

						// The raw payload bytes are stored, so the next start parses exactly what
						// the server sent.
						FileUtils.writeBytes("loading.config", "config", data.toByteArray());

						// Swapped in last, so an exception anywhere above leaves the previous set
						// active.
						resources = tmpRes;
					} catch (Exception e) {
						Logger.error(tag, e);
					}
				}
			}
		}
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	private String extractFileName(String uri) {
		String s;
		int i = uri.lastIndexOf("/");
		if (i >= 0 && i < uri.length() - 1) {
			s = uri.substring(i + 1);
		} else {
			s = "";
		}

		return s;
	}

	private void enqueueDownload(String uri, String fn) {
		if (!isNetworkAllowed()) {
			return;
		}

		String p = "/loading/" + fn;
		if (storage.fileExists(p)) {
			storage.deleteFile(p);
		}

		try {
			DownloadManager.Request req;

			req = new DownloadManager.Request(Uri.parse(uri));
			// Wi-Fi only, no roaming and no visible notification; the file lands in downloadDir
			// under the extracted name, which is the path isResourcesReady checks.
			req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
			req.setAllowedOverRoaming(false);
			req.setDestinationUri(Uri.withAppendedPath(Uri.fromFile(downloadDir), fn));
			req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);

			downloadManager.enqueue(req);

		} catch (Exception e) {

			Logger.error(tag, e);
		}
	}

	private void redownload(String uri) {
		Logger.debug(tag, "redownload:" + uri);

		if (!isNetworkAllowed()) {
			return;
		}

		if (StringUtils.isEmpty(uri)) {
			return;
		}

		String fn = extractFileName(uri);
		if (StringUtils.isEmpty(fn)) {
			return;
		}

		// 查找是否已经在下载
		DownloadManager.Query q = new DownloadManager.Query();
		// The status flags are OR-ed, so the query returns paused, pending and running downloads
		// together.
		q.setFilterByStatus(DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_PENDING
				| DownloadManager.STATUS_RUNNING);

		Cursor c = downloadManager.query(q);
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					int id = c.getColumnIndex(DownloadManager.COLUMN_URI);
					String _uri = c.getString(id);
					// Matches on the exact requested URI string; a finished or failed download of
					// the same URI does not match, so that URI is queued again.
					if (uri.equals(_uri)) {
						// 已经在下载
						CloseUtils.closeQuietly(c);
						return;
					}
				} while (c.moveToNext());
			}
		}
		// Also closes the cursor on the path where nothing matched.
		CloseUtils.closeQuietly(c);

		enqueueDownload(uri, fn);
	}

	private boolean isNetworkAllowed() {
		// Both enqueueDownload and redownload stop without queueing when this returns false.
		return DownloadManagerHelper.isDownloadManagerEnabled(ReaderApplication.getAppContext());
	}

}
