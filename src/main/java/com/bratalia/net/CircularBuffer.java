/*
 * A fixed-capacity FIFO backed by an array with one spare slot. head equal to tail means the
 * buffer is empty, and tail one step behind head means it is full. When the buffer is full, push
 * first pops the oldest item and returns it. toList copies the items from oldest to newest, and
 * returns null only if no array exists.
 */
package com.bratalia.net;

import java.util.ArrayList;
import java.util.List;

public class CircularBuffer<T> {
	
	Object[] items		= null;
	int capacity 		= 0;
	int head  			= 0;
	int tail  			= 0;
	
	@SuppressWarnings("unused")
	private CircularBuffer(){}
	
	public CircularBuffer (int capacity){
		if(capacity < 1){
			throw new Error( "can't construct a circlearray less than 1 elements");
		}
		
		// 多留一个空位用于区分满与空
		this.items 	= new Object[capacity+1];
		this.capacity 	= capacity+1;
		this.head		= 0;
		this.tail		= 0;
	}

	
	public List<T> toList (){
		if(this.items==null ||this.items.length==0){
			return null;
		}else{
			List<T> list = new ArrayList<T>(size());
			for(int i = 0; i < size() ; i++){
				int index =(this.head+i)%this.capacity;
				@SuppressWarnings("unchecked")
				T elem =(T) this.items[index];
				list.add(elem);
			}
			return list;
		}
	}
	
	/**
	 * Example: capacity 4 (3 usable slots), head 3 and tail 1 give 1-3+4 = 2 items.
	 */
	public int size(){
		if(tail>=head){
			return tail-head;
		}else{
			return tail-head+capacity;
		}
	}
	
	public boolean isFull(){
		return ((tail+1)%capacity)==head;
	}
	public boolean isEmpty(){
		return tail==head;
	}

	/**
	 * 写入元素；已满时先移出最早的元素并将其返回
	 */
	public T push(T elem){
		T oldHeadData = null;
		
		// Popping frees a slot first, so advancing tail can never land on head and make the buffer
		// read as empty.
		if(isFull()){
			oldHeadData= pop();
		}
		advanceTail();
		// Writes into the slot tail has just passed; when tail has wrapped to 0, that slot is the
		// last index.
		this.items[previousTailIndex()] =elem;
		return oldHeadData;
	}
	
	@SuppressWarnings("unchecked")
	public T pop(){
		
		T elem = null;
		if(!isEmpty()){
			elem = (T)this.items[head];
			
			// Clearing the slot stops the buffer from holding a reference to a popped item.
			this.items[head] = null;
			advanceHead();
		}
		return elem;
	}
	private void advanceTail (){
		tail = (tail+1)%capacity;
	}
	private void advanceHead(){
		head = (head+1)%capacity;
	}
	private int previousTailIndex(){
		if(tail!=0){
			return tail-1;
		}else{
			return capacity-1;
		}
	}
}
