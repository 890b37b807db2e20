/*
 * Persists one book's chapter-cache download as an ORMLite row keyed by book id and moves it
 * through waiting, running, paused and deleted states, saving the row on each status change. run
 * hands the job to ChapterDownloader or SwitchSourceDownloader depending on type. prepare loads
 * the chapter list, updates the book's read record and fills the queue that getIds exposes.
 * downloadJobPlus advances the count, and deleteJob removes the row and marks the cache finished
 * on the read record.
 */
package com.bratalia.modal;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.bratalia.ReaderApplication;
import com.bratalia.control.BookGetter;
import com.bratalia.control.BookshelfController;
import com.bratalia.control.ChapterDownloader;
import com.bratalia.control.SwitchSourceDownloader;
import com.bratalia.database.DataBaseHelper;
import com.bratalia.modal.Book.BookInfo;
import com.bratalia.modal.Book.ChapterList;
import com.bratalia.modal.Book.ChapterMeta;
import com.utils.TimeUtils;
import com.utils.Logger;

import java.util.LinkedList;

/**
 * 缓存书籍任务对象(可k-v存储到本地或数据库，建议存数据库，优可持久化）
 */
@DatabaseTable(tableName="CacheJob")
public class CacheBookJob extends CacheDownloadJob{
	private static final String LOG_TAG = CacheBookJob.class.getSimpleName();
	
	@DatabaseField(id=true) private String id;
	@DatabaseField(defaultValue = "0") private int start = 0;
	@DatabaseField(defaultValue = "0") private int downloaded = 0;
	@DatabaseField(defaultValue = "0") private int total = 0;
	@DatabaseField(defaultValue = "0") private long size = 0;
	@DatabaseField(defaultValue = "" + 1) private int status = 1;
	@DatabaseField(defaultValue = "" + 0) private int timestamp;
	@DatabaseField(defaultValue = "" + false) private boolean ignoreNet = false;
	@DatabaseField(defaultValue = "" + 0) private int type = 0;
	private NetType mNetType = NetType.NONE;
	private ChapterList mCacheData = null;
	private LinkedList<ChapterMeta> mChapters = null;
	private int mSizePerChapter = 0;
	private NotifyJobFinish mJobFinishNotifier = null;
	
	/**
	 * Jobs are built through createCacheDownloadJob; the no-argument constructor also lets ORMLite
	 * create the rows it loads.
	 */
	private CacheBookJob(){
		
	}

	@Override
	public Priority getPriority() {
		return Priority.HIGH;
	}

	@Override
	public String getKey() {
		return id;
	}

	@Override
	public void run() {
		setStatus(Status.RUNNING);
		save();
		// 開始任務
		if(type == 0 || type == 1){
			// Types 0 and 1 go to ChapterDownloader; every other type goes to
			// SwitchSourceDownloader.
			ChapterDownloader.getInstance().startJob(this); 
		}else{
			SwitchSourceDownloader.getInstance().startJob(this);
		}
	}

	@Override
	public void finish() {
		if(mJobFinishNotifier != null){
			mJobFinishNotifier.notifyJobFinish();
		}
	}

	@Override
	public void setFinishNotify(NotifyJobFinish notify) {
		mJobFinishNotifier = notify;
	}

	@Override
	public void pause() {
		updateTimestamp();
		setStatus(Status.PAUSE);
	}

	@Override
	public void delete() {
		setStatus(Status.DELETED);
	}

	@Override
	public void restart() {
		setStatus(Status.WAITING);
	}
	
	@Override
	public void waiting() {
		updateTimestamp();
		setStatus(Status.WAITING);
	}

	@Override
	public Status getStatus() {
		return Status.valueOf(status);
	}
	
	@Override
	public void setStatus(Status status) {
		this.status = status.getValue();
		save();
	}

	/**
	 * A value of 10 means the chapter queue exists but nothing is counted yet; after that,
	 * progress runs from 10 to 100. Example: 30 of 60 downloaded gives 10 + 45 = 55.
	 */
	@Override
	public int getProgress() {
		int progress = 0;
		if(downloaded != 0){
			progress = 10 + (int)(downloaded / (float)total * 90);
		}else if(mChapters != null){
			progress = 10;
		}

		return progress;
	}

	@Override
	public boolean checkValidAndSetNetType(NetType type) {
		mNetType = type;
		return isNetAvalid();
	}
	
	@Override
	public boolean isContinue() {
		return isNetAvalid() && this.status == Status.RUNNING.getValue();
	}
	
	/**
	 * WIFI状态或数据同步流量，返回true
	 */
	@Override
	public boolean isNetAvalid(){
		// False with no network; otherwise true on Wi-Fi, and on any other network type only when
		// ignoreNet is set.
		return !(mNetType == NetType.NONE
				|| !(mNetType == NetType.WIFI || this.ignoreNet));
	}
	
	@Override
	public int getThreshold() {
		// Types 2 and 3 use a twentieth of the chapter total, but never less than 30 (1000
		// chapters give 50, 400 give 30); other types use three times the total.
		int threshold = 30;
		if(type == 2 || type == 3){
			int n20 = total / 20;
			threshold = n20 > 30 ? n20 : 30;
		}else{
			threshold = total * 3;
		}
		
		
		return threshold;
	}
	
	public int getDownloaded(){
		return this.downloaded;
	}
	
	public int getTotal(){
		return this.total;
	}
	
	public long getSize(){
		return this.size;
	}
	
	public void setTotal(int total){
		this.total = total;
	}
	
	public void setDownloaded(int downloaded){
		this.downloaded = downloaded;
	}
	
	public void updateTimestamp(){
		this.timestamp = TimeUtils.now();
	}
	
	public void setIsIgnoreNet(boolean ignore){
		this.ignoreNet = ignore;
	}
	
	/**
	 * New jobs start as WAITING; downloaded, total and size are filled in later by prepare.
	 */
	public static CacheBookJob createCacheDownloadJob(String bid, int startIdx, boolean ignoreNet, int type){
		CacheBookJob job = new CacheBookJob();
		job.id = bid;
		job.start = startIdx;
		job.status = Status.WAITING.getValue();
		job.ignoreNet = ignoreNet;
		job.type = type;
		
		return job;
	}

	@Override
	public boolean prepare() {
		// Fails fast unless the network is acceptable and the status is RUNNING; a call after a
		// successful one reuses the existing queue.
		if(!isContinue()){
			return false;
		}
		
		if(this.mChapters != null && this.mChapters.size() != 0){
			return true;
		}
		
		BookInfo info = null;
		switch(this.type){
		// Types 1 and 3 fetch remotely and then switch to 0 and 2 and save, so a later prepare
		// reads the stored data instead of fetching again.
		case 0:
			info = BookGetter.getInstance().getBookInfo(id, true);
			break;
		case 1:
			info = BookGetter.getInstance().fetchBookInfo(id);
			this.type = 0; // 抓取到数据
			save();
			break;
		case 2:
			info = BookGetter.getInstance().loadBookInfoFromDb(id);
			break;
		case 3:
			info = BookGetter.getInstance().fetchBookInfoFromWap(id);
			this.type = 2;   // 抓取到数据
			save();
			break;
		}
		
		// A missing book or an empty chapter list marks the job DELETED and stops it.
		if(info == null || info.isChapterListEmpty()){
			delete(); // can't fetch book info, so delete job.
			
			Logger.warn(LOG_TAG, "delete job " + this.id + " for no this book");
			return false;
		}
		
		//更新缓存信息
		DBReadRecord record = BookshelfController.getInstance().getReadRecord(id);

		// update config
		record.updateCacheSize((int)(info.mChapterList.getTotalChapterSize() / 1024)); // byte -> k格式
		// The read record gets the catalogue size in kilobytes, the start index, the chapter
		// count, the last chapter title and cache status 1.
		record.updateCacheStart(this.start);
		record.updateCacheChn(info.mChapterList.size());
		record.updateCacheLastTitle(info.mChapterList.getChapter(info.mChapterList.size() - 1).title);
		record.updateCacheStatus(1);
		
		Logger.info(LOG_TAG, "chapter size:" + info.mChapterList.getTotalChapterSize());
		// The average bytes per chapter times the chapters from start onward gives the size
		// estimate. Example: 2,048,000 bytes over 100 chapters is 20,480 each; with start 40,
		// total is 60 and size is 1,228,800.
		mSizePerChapter = (int) (info.mChapterList.getTotalChapterSize() / info.mChapterList.size());
		total = info.mChapterList.size() - start;
		size = (long) mSizePerChapter * total;
		mChapters = new LinkedList<ChapterMeta>();
		mCacheData = info.mChapterList;
		for(int i = 0; i < total; i++){
			// Stops as soon as the status leaves RUNNING, such as after pause or delete.
			if(status != Status.RUNNING.getValue()){
				return false;
			}
			
			int realIdx = start + i;
			
			if(type == 0 || type == 1){
				// This local id is the chapter id, while this.id stays the book id; types 0 and 1
				// queue only chapters that have no stored content.
				String id = info.mChapterList.getChapter(realIdx).id;
				if(!BookGetter.getInstance().hasChapterContent(this.id, id)){
					mChapters.offer(info.mChapterList.getChapter(realIdx));
				}
			}else{
				if(info.mChapterList.getChapter(realIdx) == null){
					 return false;
				}
				String id = info.mChapterList.getChapter(realIdx).id;
				
				// For types 2 and 3, outside read mode 1 a chapter is queued when it has no
				// content and removeChapterContent returns false; in read mode 1, only
				// removeChapterContent's result decides.
				if(record.getReadMode() != 1){
					if(!BookGetter.getInstance().hasChapterContent(this.id, id)
							&& !BookGetter.getInstance().removeChapterContent(this.id, id)){
						mChapters.offer(info.mChapterList.getChapter(realIdx));
					}
				}else{
					if(!BookGetter.getInstance().removeChapterContent(this.id, id)){
						mChapters.offer(info.mChapterList.getChapter(realIdx));
					}
				}
			}
		}
		
		// Chapters that were not queued count as already downloaded, so progress starts from what
		// is already stored.
		this.downloaded = total - mChapters.size();

		save();
		return true;
	}

	@Override
	public void deleteJob() {
		try{
			DataBaseHelper mDateBaseHelper = OpenHelperManager.getHelper(
					ReaderApplication.getAppContext(), DataBaseHelper.class);
			mDateBaseHelper.getCacheBookJobDao().deleteById(id);
		}catch(Exception e){
			Logger.error(LOG_TAG, e);
		}

		// Runs even if the row deletion failed, so the read record gets cache status 2 either way.
		onFinish();
	}

	@Override
	public LinkedList<ChapterMeta> getIds() {
		return this.mChapters;
	}

	@Override
	public void downloadJobPlus() {
		this.downloaded++;
		// Saves at counts 1, 11, 21 and so on, so the stored count can trail the in-memory one by
		// up to nine.
		if(this.downloaded % 10 == 1){
			this.save();
		}
	}

	@Override
	public int getJobType() {
		return this.type;
	}

	@Override
	public Object getCacheData() {
		return this.mCacheData;
	}

	/**
	 * Puts the book on the shelf in area 1 if it is absent, and resets the record's cache size and
	 * start to 0 with cache status 1, which onFinish later turns into 2.
	 */
	public void onAdded() {
		//添加到缓存，设置缓存状态
		if(!BookshelfController.getInstance().isOnShelf(id)){ 
			// 添加到书架
			BookshelfController.getInstance().addToShelfInArea(id, 1);
		}
		
		DBReadRecord record = BookshelfController.getInstance().getReadRecord(id);

		// add config
		record.updateCacheSize(0);
		record.updateCacheStart(0);
		record.updateCacheStatus(1);
	}

	public void onFinish() {
		//下载完成，修改缓存状态
		BookshelfController.getInstance().getReadRecord(id).updateCacheStatus(2);
	}
	
	/**
	 * Each save acquires the shared OpenHelperManager helper and releases it in finally, even when
	 * createOrUpdate throws.
	 */
	private void save(){
		DataBaseHelper helper = OpenHelperManager.getHelper(ReaderApplication.getAppContext(), DataBaseHelper.class);
		try{
			helper.getCacheBookJobDao().createOrUpdate(this);
		}finally{
			OpenHelperManager.releaseHelper();
		}
	}
}
