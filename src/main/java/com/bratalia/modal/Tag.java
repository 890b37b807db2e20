/*
 * Serializable tag with a name and a like count; new tags start editable (1).
 */
package com.bratalia.modal;

import java.io.Serializable;

public class Tag implements Serializable{
	public String name;
	public int likes;
	public int editable;
	
	public Tag(){
		editable = 1;
	}
}
