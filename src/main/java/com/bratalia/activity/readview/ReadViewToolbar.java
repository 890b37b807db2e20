/*
 * Contract for the reading page toolbar: title, brightness and touch lock, download panels, float
 * icon, plus show, hide, reset and release for its lifetime. WapReadToolbar implements it and
 * reports layout type 1.
 */
package com.bratalia.activity.readview;

import android.view.ViewGroup;

import com.bratalia.modal.CacheJob;

public interface ReadViewToolbar {

	String getTitle();

	void setTitle(String title);

	void setContainer(ViewGroup container);

	void setSystemBrightness(boolean isSystem);

	void updateDownloadProgress(int progress, CacheJob.Status status);

	void showContentToolbar();

	void setTouchLocked(boolean lock);

	void showPrepareDownloading();

	void setFloatIconVisible(boolean visible);

	void showDownloading();

	void dismissDownloading();

	// 关闭阅读页工具条
	void release();

	int getLayoutType();

	// 显示阅读页工具条
	void show();

	// 隐藏阅读页工具条
	void hide();

	void reset();

	void hideFloatIcon();
}
