/*
 * Groups a flat list of shelf items into a main list (area 0) and per-area DirBooks, which are
 * kept in both an ordered list and an area-keyed map, and tracks the total and per-directory
 * update counts. parseFrom rebuilds everything. findBook yields Position values whose dirNo and
 * pos index the current lists. remove and move consume maps of those positions, so positions must
 * come from the same layout they are applied to. After remove or move, empty directories are
 * dropped from both containers and their ids are released in DirectoryIdMap.
 */
package com.bratalia.modal;

import android.text.TextUtils;

import com.bratalia.control.BookshelfController;
import com.bratalia.control.BookshelfController.BookshelfItem;
import com.bratalia.control.ConfigManager;
import com.bratalia.control.DirectoryIdMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 书架对象
 */
public class Bookshelf {
	List<BookshelfItem> mMainBooks = new ArrayList<BookshelfItem>();
	/**
	 * mMap and mDirs hold the same DirBooks objects; parseFrom, move and clearDirs add to or drop
	 * from both together.
	 */
	HashMap<Integer, DirBooks> mMap = new HashMap<Integer, DirBooks>();
	List<DirBooks> mDirs = new ArrayList<DirBooks>();
	
	private int mTotalUpdateNum;
	private int mTotalBookNum;  // 全部书架书籍数
	
	/**
	 * Most recently read first (higher read timestamp first); equal timestamps fall back to
	 * ascending name order.
	 */
	private Comparator<BookshelfItem> mComparator = new Comparator<BookshelfItem>() {		
		@Override
		public int compare(BookshelfItem lhs, BookshelfItem rhs) {
			int d = lhs.record.getReadTimestamp() - rhs.record.getReadTimestamp(); 
			
			if(d == 0){
				return lhs.meta.getName().compareTo(rhs.meta.getName());
			}else{
				return -d;
			}
		}
	};
	
	/**
	 * Orders directories by ascending area; parseFrom applies it, but a directory created in move
	 * is appended at the end unsorted.
	 */
	private Comparator<DirBooks> mDirComparator = new Comparator<DirBooks>() {		
		@Override
		public int compare(DirBooks lhs, DirBooks rhs) {
			int d = lhs.getArea() - rhs.getArea(); 

			return d;
		}
	};
	
	public enum DIR_TYPE {
		DIR_TYPE_MAIN,
		DIR_TYPE_LOCAL,
		DIR_TYPE_FAT,
		DIR_TYPE_CJ,
		DIR_TYPE_NORMAL,
	}
	
	public static class Position{
		int dirNo;   // -1表示在主目录
		/**
		 * pos is the index inside the main list or the directory; area is the book's area, 0 for
		 * main books.
		 */
		int pos;
		int area;
		BookshelfItem book;
		
		public Position(BookshelfItem book, int dirNo, int pos, int area){
			this.dirNo = dirNo;
			this.pos = pos;
			this.area = area;
			this.book = book;
		}
		
		public int getArea(){
			return this.area;
		}
		
		public String getBid(){
			return book.record.getId();
		}
		
		public String getCid(){
			return book.record.getCid();
		}
		
		public BookshelfItem getBook(){
			return this.book;
		}
		
		public int getPos(){
			return pos;
		}
		
		public int getDirNo(){
			return dirNo;
		}
	}
	
	public static class DirBooks{
		private int mArea;
		private List<BookshelfItem> mBooks;
		protected int mUpdateNum;
		
		public DirBooks(int area){
			this.mArea = area;
			mBooks = new ArrayList<BookshelfItem>();
		}
		
		public DirBooks(int area, List<BookshelfItem> books){
			this.mArea = area;
			this.mBooks = books;
		}
		
		public void add(BookshelfItem book){
			this.mBooks.add(book);
		}
		
		public String getDirName(){
			return DirectoryIdMap.getInstance().getName(mArea);
		}
		
		public String getDirDesc(){
			return DirectoryIdMap.getInstance().getReservedName(mArea);
		}
		
		public int size(){
			return mBooks == null || mBooks.size() == 0 ? 0 : mBooks.size();
		}
		
		public BookshelfItem get(int idx){
			return idx >= 0 && idx < size() ? mBooks.get(idx) : null;
		}
		
		public List<BookshelfItem> getBooks(){
			return mBooks;
		}
		
		public int getUpdateNum(){
			return this.mUpdateNum;
		}
		
		public int getArea(){
			return mArea;
		}
		
		/**
		 * Recounts, for area 1 only, the books whose unread count reaches
		 * ConfigManager.getAutoRemoveChapterNum(); on any other area or an empty list it returns
		 * and leaves mUpdateNum as it was.
		 */
		public void calcFatNum() {
			if(mArea != 1 || mBooks == null || mBooks.size() == 0){
				return;
			}
			
			mUpdateNum = 0;
			for(BookshelfItem book : mBooks){
				if(book.getUnreadCount() >= ConfigManager.getAutoRemoveChapterNum()){
					mUpdateNum ++; // 叠加了
				}
			}
		}
	}

	/**
	 * Excludes the books in the area 3 directory; mTotalBookNum itself is set by parseFrom and
	 * reduced by remove.
	 */
	public int getTotalNum(){
		DirBooks booksWrite = getDirByArea(3);
		int writeNum = booksWrite == null ? 0 : booksWrite.size();
		
		return this.mTotalBookNum - writeNum;
	}
	
	public boolean isEmpty(){
		return ((mMainBooks == null || mMainBooks.size() == 0) 
				&& (mDirs == null || mDirs.size() == 0)); 
	}
	
	/**
	 * Area 0 means the main list; any other area counts only when its directory exists and is
	 * non-empty, so getDirByArea also returns null for an empty directory.
	 */
	public boolean containsArea(int area){
		if(area == 0){   // 主Dir
			return mMainBooks != null && mMainBooks.size() > 0;
		}else{
			if(mMap == null || mMap.size() == 0){
				return false;
			}
			
			DirBooks books = mMap.get(area);
			return books != null && books.size() > 0;
		}
	}
	
	public int getDirNum(){
		return mDirs == null ? 0 : mDirs.size();
	}
	
	public int getUpdateNum(){
		return this.mTotalUpdateNum;
	}
	
	public DirBooks getDir(int idx){
		return mDirs == null || idx < 0 || idx >= mDirs.size() ? null : mDirs.get(idx); 
	}
	
	public DirBooks getDirByArea(int area){
		return mDirs == null || !containsArea(area) ? null : mMap.get(area); 
	}
	
	public int getMainBooksSize(){
		return mMainBooks == null ? 0 : mMainBooks.size();
	}
	
	public List<BookshelfItem> getMainBooks(){
		return this.mMainBooks;
	}
	
	/**
	 * Returns 0 for a main-list book, the directory's area for a book in a directory, and -1 for
	 * an empty id or no match; the main list is searched first.
	 */
	public int getBookArea(String bid){
		if(TextUtils.isEmpty(bid)){
			return -1;
		}
		
		for(BookshelfItem book : mMainBooks){
			if(bid.equals(book.record.getId())){
				return 0;
			}
		}
		
		if(mDirs == null || mDirs.size() == 0){
			return -1;
		}else{
			for(DirBooks dir : mDirs){
				for(BookshelfItem book : dir.getBooks()){
					if(bid.equals(book.record.getId())){
						return dir.getArea();
					}
				}
			}
		}
		
		return -1;
	}
	
	/**
	 * Rebuilds all state from scratch and always returns true. Example: three hasNew books in
	 * areas 0, 1 (unread 5, threshold 3) and 2 give mTotalUpdateNum 2, an area 1 count of 1 and an
	 * area 2 count of 1.
	 */
	public boolean parseFrom(List<BookshelfController.BookshelfItem> booksMeta){
		mDirs.clear();
		mMap.clear();
		mMainBooks.clear();
		mTotalUpdateNum = 0;
		mTotalBookNum = 0;
		
		for(BookshelfController.BookshelfItem meta : booksMeta){
			int area = meta.record.getBookshelfArea();
			boolean hasNew = meta.record.isHasNew();
			
			mTotalBookNum ++;
			if(hasNew){
				mTotalUpdateNum ++;
			}
			
			if(area == 0){
				mMainBooks.add(meta);
			}else{
				DirBooks books = null;
				
				if(mMap.containsKey(area)){
					books = mMap.get(area);
					books.add(meta);
				}else{
					// Directories enter mDirs in first-seen order until the sort at the end.
					books = new DirBooks(area);
					books.add(meta);
					mDirs.add(books);
					mMap.put(area, books);
					books.mUpdateNum = 0;
				}
				
				//更新叠加
				if(area == 1){
					//叠加
					if(meta.getUnreadCount() >= ConfigManager.getAutoRemoveChapterNum()){
						// Area 1's directory counts books whose unread count reaches the
						// configured threshold, and the decrement below takes its hasNew books
						// back out of the shelf-wide total.
						books.mUpdateNum ++;
					}
					
					if(hasNew){
						mTotalUpdateNum --; // 叠加了
					}
				}else{
					//其他目录处理
					if(hasNew){
						books.mUpdateNum ++;
					}
				}
			}
		}
		
		Collections.sort(mDirs, mDirComparator);
		DirectoryIdMap.getInstance().clearUnusedIds();
		return true;
	}
	
	/**
	 * Searches the main list first, then directories in mDirs order. The returned Position has
	 * dirNo -1 and area 0 for main books, or otherwise the mDirs index and the directory's area.
	 * Returns null for an empty id or no match.
	 */
	public Position findBook(String bid){
		if(TextUtils.isEmpty(bid)){
			return null;
		}
		
		if(mMainBooks != null && mMainBooks.size() > 0){
			for(int i = 0; i < mMainBooks.size(); ++ i){
				BookshelfItem meta = mMainBooks.get(i);
				
				if(bid.equals(meta.record.getId())){
					return new Position(meta,-1, i, 0);
				}
			}
		}
		
		if(mDirs == null || mDirs.size() == 0){
			return null;
		}
		
		for(int i = 0; i < mDirs.size(); ++ i){
			DirBooks books = mDirs.get(i);
			if(books == null || books.size() == 0){
				continue;
			}
			
			for(int j = 0; j < books.size(); ++ j){
				BookshelfItem meta = books.get(j);
				
				if(bid.equals(meta.record.getId())){
					return new Position(meta, i, j, books.getArea());
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Removes the given positions, recounts area 1, drops empty directories and lowers the book
	 * total by the number actually removed, which is below books.size() when some positions are
	 * out of range.
	 */
	public int remove(HashMap<String, Position> books){
		int n = 0;
		
		if(books == null || books.size() == 0){
			return 0;
		}
		
		n = removeInternal(books, false);
		DirBooks fat = mMap.get(1);
		if(fat != null){
			fat.calcFatNum();
		}
		clearDirs();
		mTotalBookNum -= n;
		return n;
	}
	
	/**
	 * Books in area 3 stay where they are. Returns 0 without adding anything when nothing could be
	 * removed. Otherwise the removed books are appended to the main list or to the target
	 * directory, which is created if absent, and sorted there; an area 3 target keeps insertion
	 * order. The book total is unchanged because books only change place.
	 */
	public int move(HashMap<String, Position> books, int toDestArea){
		int count = 0;
		
		if(books == null || books.size() == 0){
			return 0;
		}
		
		count = removeInternal(books, true);
		
		if(mDirs == null || count == 0){
			return 0;
		}
		
		if(toDestArea == 0){
			addInternal(books,null, true);
			
			sortMainDir();
		}else{
			DirBooks dest = null;
			int area = toDestArea;
			
			if(mMap.containsKey(area)){
				dest = mMap.get(area);
			}else{
				dest = new DirBooks(area);    //尝试创建
				mMap.put(area, dest);
				mDirs.add(dest);
			}
			
			addInternal(books, dest, true);
			
			sortDir(dest);
			
			if(area == 1){
				dest.calcFatNum();
			}
		}
		
		// Recounted even when the target is another area, since books may have left area 1.
		DirBooks fat = mMap.get(1);
		if(fat != null){
			fat.calcFatNum();
		}
		
		clearDirs();
		return count;
	}
	
	/**
	 * Skips positions whose index no longer fits their list and, when moving, positions in area 3;
	 * the count covers only the removals actually made.
	 */
	private int removeInternal(HashMap<String, Position> books, boolean isMove){
		int count = 0;
		
		if(books == null || books.size() == 0){
			return 0;
		}
		
		Position[] all = new Position[books.size()];
		all = books.values().toArray(all);
		// 按目录、位置倒序，保证删除时下标不受影响
		Arrays.sort(all, new Comparator<Bookshelf.Position>() {
			@Override
			public int compare(Position lhs, Position rhs) {
				return (lhs.dirNo != rhs.dirNo ? 
						(rhs.dirNo - lhs.dirNo) : 
							(rhs.pos - lhs.pos));
			}
		});
		
		// Example: positions 2 and 5 in one directory are removed as 5, then 2. The other order
		// would leave index 5 pointing at the book that was at 6.
		for(int pos = 0; pos < all.length; ++ pos){
			Position position = all[pos];
			if(isMove && !canMove(position.area)){
				continue;
			}
			
			//删除书籍
			if(position.dirNo == -1){
				if(position.pos >= 0 && position.pos < mMainBooks.size()){
					mMainBooks.remove(position.pos);
				}else{
					continue;
				}
			}else{
				DirBooks books2 = getDir(position.dirNo);
				
				if(books2 != null && position.pos >= 0 && position.pos < books2.size()){
					books2.getBooks().remove(position.pos);
				}else{
					continue;
				}
			}
			
			count ++;
		}
		
		return count;
	}
	
	/**
	 * Uses the same descending dir/pos order as removeInternal, so books are appended in reverse
	 * of their former layout; sortMainDir or sortDir reorders them afterwards, except in an area 3
	 * directory.
	 */
	private int addInternal(HashMap<String, Position> books, DirBooks dest, boolean isMove){
		int count = 0;
		
		if(books == null || books.size() == 0){
			return 0;
		}
		
		Position[] all = new Position[books.size()];
		all = books.values().toArray(all);
		Arrays.sort(all, new Comparator<Bookshelf.Position>() {
			@Override
			public int compare(Position lhs, Position rhs) {
				return (lhs.dirNo != rhs.dirNo ? 
						(rhs.dirNo - lhs.dirNo) : 
							(rhs.pos - lhs.pos));
			}
		});
		
		for(int pos = 0; pos < all.length; ++ pos){
			Position position = all[pos];
			if(!isMove || canMove(position.area)){
				if(dest == null){
					mMainBooks.add(all[pos].book);
				}else{
					dest.add(all[pos].book);
				}
				
				count ++;
			}
		}
		
		return count;
	}
	
	private void sortMainDir(){
		if(mMainBooks == null || mMainBooks.size() == 0 || mComparator == null){
			return;
		}
		
		Collections.sort(mMainBooks, mComparator);
	}
	
	private void sortDir(DirBooks dirBooks){
		if(dirBooks == null || dirBooks.size() == 0 
				|| !needSort(dirBooks.getArea()) || mComparator == null){
			return;
		}
		
		Collections.sort(dirBooks.getBooks(), mComparator);
	}
	
	/**
	 * Walks backwards so that removing entry i does not shift the entries still to visit; each
	 * empty directory is dropped from mDirs and mMap, and its area is released through
	 * DirectoryIdMap.removeId.
	 */
	public void clearDirs(){
		if(mDirs != null){
			for(int i = mDirs.size() - 1; i >= 0; i --){
				if(mDirs.get(i).size() == 0){
					int area = mDirs.get(i).getArea();
					DirectoryIdMap.getInstance().removeId(area);
					
					mDirs.remove(i);
					mMap.remove(area);
				}
			}
		}
	}

	/**
	 * Area 3 is the one area excluded both from reordering here and from moving in canMove.
	 */
	private boolean needSort(int area){
		return area != 3;
	}
	
	private boolean canMove(int area){
		return area != 3;
	}
}
