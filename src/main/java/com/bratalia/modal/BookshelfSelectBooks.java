/*
 * Tracks a selection of shelf books in two maps kept in step: bid to Position, and area to the set
 * of selected bids, so per-area counts and per-area clearing need no scan. The bid-to-Position map
 * has the form that Bookshelf.remove and move take.
 */
package com.bratalia.modal;

import com.bratalia.modal.Bookshelf.Position;

import java.util.HashMap;
import java.util.HashSet;

public class BookshelfSelectBooks {
	public HashMap<Integer, HashSet<String>> mSelectDirs;
	public HashMap<String, Position> mSelectBooks;
	
	public BookshelfSelectBooks(){
		mSelectDirs = new HashMap<Integer, HashSet<String>>();
		mSelectBooks = new HashMap<String, Bookshelf.Position>();
	}
	
	public int size(){
		return this.mSelectBooks.size();
	}
	
	public int getSelectNum(int area){
		return mSelectDirs.containsKey(area) ? (mSelectDirs.get(area)).size() : 0;
	}
	
	public void clear(){
		this.mSelectDirs.clear();
		this.mSelectBooks.clear();
	}

	/**
	 * Drops every selected bid of that area from both maps; an unknown area does nothing.
	 */
	public void clear(int area){
		if(mSelectDirs.containsKey(area)){
			HashSet<String> books = mSelectDirs.get(area);
			
			for(String bid : books){
				mSelectBooks.remove(bid);
			}
			
			mSelectDirs.remove(area);
		}
	}
	
	public void put(String bid, Position pos){
		mSelectBooks.put(bid, pos);
		
		int area = pos.area;
		
		if(!mSelectDirs.containsKey(area)){
			mSelectDirs.put(area, new HashSet<String>());
		}
		
		mSelectDirs.get(area).add(bid);
	}
	
	/**
	 * Finds the set through the stored Position's area; removing a bid can leave an empty set,
	 * which getSelectNum reports as 0.
	 */
	public void remove(String bid){
		if(mSelectBooks.containsKey(bid)){
			Position pos = mSelectBooks.get(bid);
			
			if(mSelectDirs.containsKey(pos.area)){
				mSelectDirs.get(pos.area).remove(bid);
			}
			
			mSelectBooks.remove(bid);
		}
	}
	
	public HashMap<String, Position> getAll(){
		return mSelectBooks;
	}
	
	public boolean containsKey(String bid){
		return mSelectBooks.containsKey(bid);
	}
}
