/*
 * Runs batches of HTTP downloads on a background thread per key URL and relays progress and
 * results through a static Handler. That Handler is bound to the looper of the thread that first
 * loads the class. startTask registers the task in taskMap and starts its thread. Each item is
 * either fetched as text when it has no path, or streamed to a temporary file that is then renamed
 * to the path. The worker posts messages with codes 0 to 3, which the handler turns into calls on
 * the worker's callback methods. The finish message also removes the key, so the same URL can be
 * started again.
 */
package com.bratalia.control;

import android.os.Handler;
import android.os.Message;

import com.bratalia.net.HttpUtils;
import com.bratalia.net.StringUtils;
import com.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class DownloadManagerCore {

	private static DownloadManagerCore instance = null;
	
	/**
	 * Keyed by the task URL; written by startTask and by start(), and cleared by the handler when
	 * a finish message arrives.
	 */
	private HashMap<String, DownloadTask> taskMap = null;
	
	private DownloadManagerCore() {
		taskMap = new HashMap<String, DownloadTask>();
	}
	
	public static DownloadManagerCore getInstance() {
		if (null == instance) {
			instance = new DownloadManagerCore();
		}
		return instance;
	}
	
	/**
	 * Returns null when a task for the same URL is still registered; the new items are then
	 * ignored.
	 */
	public DownloadTask startTask(String url, List<DownloadItem> items, DownloadCallback listener) {
		DownloadTask task = null;
		/* 有同名任务在下载，屏蔽新的 */
		if (null != taskMap.get(url)) {
		}
		else {
			DownloadThread downThread = new DownloadThread(url, items, listener);
			task = new DownloadTask(downThread);
			// The task must be registered before start(), because start() removes it again at once
			// when the item list is null or empty.
			taskMap.put(url, task);
			downThread.start();
		}
		return task;
	}
	
	public DownloadTask startSingleTask(String url, DownloadItem item, DownloadCallback listener) {
		List<DownloadItem> items = new ArrayList<DownloadItem>(1);
		items.add(item);
		return startTask(url, items, listener);
	}
	
	public void removeTask(String url) {
		taskMap.remove(url);
	}
	
	/**
	 * Carries the posting worker plus positional arguments whose meaning depends on the message
	 * code.
	 */
	private class MessageArgs {
		DownloadThread owner;
		Object[] args;
		public MessageArgs(DownloadThread owner_, Object... args_) {
			owner = owner_;
			args = args_;
		}
		public DownloadThread getOwner() {
			return owner;
		}
		public Object getArg(int idx) {
			return args[idx];
		}
	}
	
	static Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			MessageArgs args = (MessageArgs) msg.obj;
			switch (msg.what) {
			case 0:
				args.getOwner().onProgress((Integer) args.getArg(0));
				break;
			case 1:
				args.getOwner().onIntResult((Integer)args.getArg(0), (Integer) args.getArg(1));
				break;
			case 2:
				args.getOwner().onStringResult((Integer) args.getArg(0), (String) args.getArg(1));
				break;
			case 3:
				// Argument 0 of a finish message is the task URL, so the success flag is argument
				// 1.
				args.getOwner().onFinished((Boolean) args.getArg(1));
				/* 任务完成需要移除下目前的任务状态 */
				DownloadManagerCore.getInstance().removeTask((String) args.getArg(0));
				break;
			default:
				break;
			}
		}
	};
	
	private class DownloadThread extends Thread {

		private boolean cancelled = false;
		private boolean paused = false;
		private String url = null;
		private List<DownloadItem> items = null;
		private int index = 0;
		/* 失败或取消的项数 */
		private int doneCount = 0;
		private DownloadCallback listener = null;
		private int percent = 0;
		/**
		 * Last percentage actually sent; reportProgress compares against it to throttle messages.
		 */
		private int lastPercent = 0;
		
		public DownloadThread(String url_, List<DownloadItem> items, DownloadCallback listener_) {
			url = url_;
			this.items = items;
			listener = listener_;
		}
		
		@Override
		public void start() {
			// With no items no thread runs and no callback fires; the caller still gets a task
			// object.
			if (!(null == items || 0 == items.size())) {
				super.start();
			}
			else {
				removeTask(url);
			}
		}
		
		@Override
		public void run() {
			int total = items.size();
			while (index < total) {
				
				if(cancelled || paused) {
					break;
				}
				
				// Progress at the start of an item counts only finished items: index 1 of 4 gives
				// 25.
				percent = (int)((float)index/(float)total*100f);
				this.reportProgress();
				
				DownloadItem item = items.get(index);
				// This local URL shadows the field; postFinished still uses the field, which is
				// the task key.
				String url = item.url;
				/* url为空的项直接跳过，不产生回调 */
				if (url == null || url.length() == 0) {
					index++;
					continue;
				}
				if (null == item.path) {
					try {
						String result = HttpUtils.fetchText(url);
						postStringResult(index, result);
					} catch (Exception e) {
						postIntResult(index, 2);
						e.printStackTrace();
					}
				} else {
					InputStream input = null;
					try {
						HttpUriRequest request = new HttpGet(url);
						if (!StringUtils.isEmpty(item.referer)) {
							request.addHeader("referer", item.referer);
						}
						HttpResponse response = HttpUtils.executeRequest(url, request, 20000);
						if (null == response) {
							throw new Exception();
						}
						long totalSize = response.getEntity().getContentLength();
						input = response.getEntity().getContent();
						
						//如果已存在，先删除原文件
						File outFile = new File(item.path + "_temp");
						if(outFile.exists()){
							outFile.delete();
						}
						FileOutputStream fos = new FileOutputStream(outFile);
						int readCount = 0;
						byte[] buffer = new byte[512];
						int len = 0;
						try {
							while( (len = input.read(buffer)) > 0 ){
								readCount += len;
								// Adds the fraction of the current item: index 1 of 4 with 500 of
								// 1000 bytes read gives 25 + 12 = 37.
								percent = (int)((float)index/(float)total*100f) + (totalSize > 0 ? (int)((float)readCount/(float)totalSize/(float)total*100f) : 0); 
								this.reportProgress();
								fos.write(buffer, 0, len); 
								if(cancelled) {
									break;
								}
							}
						} finally {
							fos.close();
						}
						// With an unknown length (negative), the item succeeds unless cancelled.
						// Otherwise the byte count must match exactly; a cancel part way through
						// is reported as 1, and other short reads as 2.
						if (totalSize < 0 ? cancelled : readCount != totalSize) {
							Logger.warn("download manager", "read fail:" + readCount + " vs " + totalSize);
							postIntResult(index, cancelled ? 1 : 2);
						}
						else{
							File destFile = new File(item.path);
							if (!outFile.renameTo(destFile)) {
								postIntResult(index, 2);
							}
							else {
								// After the rename, progress counts the item as done: index 1 of 4
								// gives 50.
								percent = (int)((float)(index + 1)/(float)total*100f);
								this.reportProgress();
								postStringResult(index, destFile.getPath());
							}
						}
					} catch (Exception e) {
						postIntResult(index, 2);
						e.printStackTrace();
					} finally {
						HttpUtils.closeQuietly(input);
					}
				}
				index++;
			}
			// A loop that stops through paused leaves index below total, so no finish message is
			// sent and the URL stays in taskMap. Items skipped for an empty URL do not count
			// against success.
			if (cancelled || index == total) {
				postFinished(doneCount == 0);
			}
		}
		
		/**
		 * 单项结果（1为取消，2为失败），同时计入失败数
		 * 
		 * @param index_
		 * @param err
		 */
		private void postIntResult(int index_, int err) {
			if (null != listener) {
				Message msg = handler.obtainMessage(1, new MessageArgs(this,
						index_, err));
				handler.sendMessage(msg);
			}
			// Counts the item even when there is no listener, so the finish flag still reflects
			// failures.
			doneCount++;
		}
		
		protected void onIntResult(int index, int err) {
			if (null != listener) {
				listener.onCountReport(index, err);
			}
		}

		/**
		 * 单项字符串结果
		 * 
		 * @param index_
		 * @param result
		 */
		private void postStringResult(int index_, String result) {
			if (null != listener) {
				Message msg = handler.obtainMessage(2, new MessageArgs(this,
						index_, result));
				handler.sendMessage(msg);
			}
		}

		protected void onStringResult(int index, String result) {
			if (null != listener) {
				// Every string result, including downloaded text and saved file paths, is
				// delivered through onFailed.
				listener.onFailed(index, result);
			}
		}

		/**
		 * 结束回调，参数为true表示没有失败或取消的项
		 * 
		 * @param hasError
		 */
		private void postFinished(boolean hasError) {
			Message msg = handler.obtainMessage(3, new MessageArgs(this,
					url, hasError));
			handler.sendMessage(msg);
		}

		protected void onFinished(boolean result) {
			if (null != listener) {
				listener.onDone(result);
			}
		}

		/**
		 * 进度回调，比上次通知的进度多出1以上时才通知
		 */
		private void reportProgress() {
			// A message is sent only when progress rose by more than 1: 0 to 2 is sent, 0 to 1 is
			// not.
			if (null != listener && (percent - lastPercent) > 1 ) {
				Message msg = handler.obtainMessage(0, new MessageArgs(
						this, percent));
				handler.sendMessage(msg);
				lastPercent = percent;
			}
		}
		
		protected void onProgress(int index) {
			if (null != listener) {
				listener.onProgress(index);
			}
		}
		
	}
	
	/**
	 * Handle returned to callers; it only keeps a reference to its worker thread.
	 */
	public static class DownloadTask {
		private DownloadThread thread = null;
		
		DownloadTask(DownloadThread thread_) {
			thread = thread_;
		}
		
	}
	
	/**
	 * Its private fields are read directly by the worker thread, which the nesting allows.
	 */
	public static class DownloadItem {
		/** 下载地址 */
		private String url = null;
		/** 存放路径 */
		private String path = null;
		/** 参考地址 */
		private String referer = null;
		
		public DownloadItem(String url_, String path_) {
			url = url_;
			path = path_;
		}
		
	}
	
	public interface DownloadCallback {
		
		/**
		 * 单项失败或取消的回调<br>
		 * 第一个参数对应item顺序，从0开始<br>
		 * 第二个参数：1为取消，2为失败
		 * @param index
		 * @param err
		 */
		public void onCountReport(int index, int err);
		/**
		 * 单项的字符串结果<br>
		 * 没有存放路径时为下载到的文本，否则为文件路径
		 * @param index
		 * @param err
		 */
		public void onFailed(int index, String err);
		/**
		 * 全部处理结束<br>
		 * 参数为true表示没有失败或取消的项
		 * @param err
		 */
		public void onDone(boolean err);
		
		/**
		 * 下载进度回调
		 */
		public void onProgress(int progress); 
	}
}
