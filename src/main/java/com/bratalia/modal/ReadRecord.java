/*
 * Holds one book's reading state: the current chapter as index, id and name, the page, chapter
 * totals, read and update timestamps, the bookshelf area and several flags. Chapter, page, area
 * and secret changes go through dedicated methods, and toV10 copies the state into a DBReadRecord.
 */
package com.bratalia.modal;

public class ReadRecord extends ModelBase{
	
	private static final long serialVersionUID = 505573378824622608L;
	public enum EBookshelfArea
	{
		E_BOOKSHELF_AREA_BASE,
		E_BOOKSHELF_AREA_FAT,
		E_BOOKSHELF_AREA_FAVORITES
	}
	
	private String id = "";
	/**
	 * -1 means no chapter or page has been recorded yet, and reset returns both fields to -1.
	 */
	private int cidx = -1;
	private int pageIdx = -1;
	private int lastTotal = 0;//上次看到的总章数
	private int total = 0;//总章数
	private int readTimestamp = 0;
	private int updateTimestamp = 0;
	private String cid = "";
	private String cname = "";
	private EBookshelfArea area_flag = EBookshelfArea.E_BOOKSHELF_AREA_BASE;	
	private boolean secret = false;
	private boolean mIsRecommended = false;
	private boolean mIsLocalMode = false;
	private boolean mHasNew = false;
	private boolean mIsAutoCache = false;
    
	public ReadRecord(String id) {
		this.id = id;
	}
	
	public void reset() {
		// Clears the position, counts, timestamps, area and the new and auto-cache flags, but
		// leaves secret, recommended and local mode as they were.
		id = "";
		cidx = -1;
		pageIdx = -1;
		readTimestamp = 0;
		updateTimestamp = 0;
		cid = "";
		cname = "";
		area_flag = EBookshelfArea.E_BOOKSHELF_AREA_BASE;
		mHasNew = false;
		lastTotal = 0;
		total = 0;
		mIsAutoCache = false;
	}
	
	public void updateBook(String  id) {
		this.id = id;
	}
	
	public void updateChapter(int cidx, String  cid, String cname) {
		this.cid = cid;
		this.cidx = cidx;
		this.cname = cname;
		// Opening a chapter stamps the read time in whole seconds since the epoch and clears the
		// new-chapter flag.
		this.readTimestamp = (int) (System.currentTimeMillis() / 1000);
		this.mHasNew = false;
		update();
	}
	
	public void setReadTimestamp(int readTimestamp) {
		this.readTimestamp = readTimestamp;
	}
	
	public void setUpdateTimestamp(int updateTimestamp) {
		this.updateTimestamp = updateTimestamp;
	}
	
	public void updatePage(int pageIdx) {
		this.pageIdx = pageIdx;
		update();
	}
	
	public void setBookshelfArea(EBookshelfArea flag) {
		this.area_flag = flag;
		update();
	}
	
	public void setHasNew(boolean hasNew){
		mHasNew = hasNew;
	}
	
	public int getCidx() {
		return this.cidx;
	}
	public String getId() {
		return this.id;
	}
	
	public int getPageIdx() {
		return this.pageIdx;
	}
	
	public String getCid() {
		return this.cid;
	}
	
	public String getCname() {
		return this.cname;
	}
	
	public int getReadTimestamp() {
		return this.readTimestamp;
	}
	
	public int getUpdateTimestamp() {
		return this.updateTimestamp;
	}
	
	public EBookshelfArea  getBookshelfArea() {
		return area_flag;
	}
	
	public boolean getSecret() {
		return secret;
	}
	
	public void setSecret(boolean secret) {
		this.secret = secret;
		update();
	}
	
	public boolean isLocalMode(){
		return mIsLocalMode;
	}

	public void setLocalMode(boolean mIsLocalMode){
		this.mIsLocalMode = mIsLocalMode;
	}
	
	public boolean isRecommended(){
		return mIsRecommended;
	}
	
	public void setRecommended(boolean isReccommended){
		this.mIsRecommended = isReccommended;
	}
	
	public boolean isHasNew(){
		return mHasNew;
	}
	
	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getLastTotal() {
		return lastTotal;
	}

	public void setLastTotal(int lastTotal) {
		this.lastTotal = lastTotal;
	}
		
	private void update(){

	}
	
	public void setIsAutoCache(boolean isAutoCache){
		mIsAutoCache = isAutoCache;
	}
	
	public boolean isAutoCache(){
		return mIsAutoCache;
	}
	
	public DBReadRecord toV10() {
		DBReadRecord r = new DBReadRecord(id);
		
		r.setCidx(cidx);
		r.setPageIdx(pageIdx);
		
		r.setTotal(total);

		r.setCName(cname);

		r.setReadTimestamp(readTimestamp);
		r.setUpdateTimestamp(updateTimestamp);
		// Stored as the enum ordinal (BASE 0, FAT 1, FAVORITES 2), so reordering EBookshelfArea
		// changes what stored records mean.
		r.setBookshelfArea(area_flag.ordinal());

		r.setSecret(secret);
		r.setLocalMode(mIsLocalMode);	

		r.setIsAutoCache(mIsAutoCache);
		
		// cid, lastTotal, the new flag and the recommended flag are not copied. Every record is
		// marked type 1 with delete flag 0 and an empty string.
		r.setRecordType(1);
		r.setDeleteFlag(0, "");
		
		return r;
	}

}
