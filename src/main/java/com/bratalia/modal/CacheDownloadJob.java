/*
 * Abstract base that adds to CacheJob the hooks a cache downloader works with: a failure
 * threshold, network and continuation checks, preparation, the chapter queue, progress and end
 * callbacks, and the cached catalogue data.
 */
package com.bratalia.modal;

import com.bratalia.modal.Book.ChapterMeta;

import java.util.LinkedList;

/**
 * download cache job interface.
 */
public abstract class CacheDownloadJob implements CacheJob
{
	/**
	 * 获取任务检测阈值，用作连续失败数检测
	 */
	public abstract int getThreshold();
	
	/**
	 * True when the current network type allows this job to download.
	 */
	public abstract boolean isNetAvalid();
	
	/**
	 * True while downloading should go on; CacheBookJob also requires RUNNING status here.
	 */
	public abstract boolean isContinue();
	
	/**
	 * 一般为准备任务，包括获取目录数据并计算大小等
	 * @return true，继续；false，取消
	 */
	public abstract boolean prepare();
	
	/*************************************
	 * 定义的回调接口函数
	 *************************************/
	/**
	 * 删除下载任务
	 */
	public abstract void deleteJob();
	
	/**
	 * 下载任务加一
	 */
	public abstract void downloadJobPlus();
	
	/**
	 * 下载任务结束
	 */
	public abstract void finish();
	
	/**
	 * 获取待下载的章节任务
	 */
	public abstract LinkedList<ChapterMeta> getIds();
	
	/**
	 * 获取缓存的目录数据
	 */
	public abstract Object  getCacheData();
	
}
