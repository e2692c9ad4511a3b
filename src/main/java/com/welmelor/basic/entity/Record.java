/*
 * Search-history entry holding the typed text and when it was made. Only the text can be read
 * back; id and time have setters only.
 */
package com.welmelor.basic.entity;

// 搜索记录实体类
public class Record {
	private int id;
	private String text;
	private long time;

	public void setId(int id) {
		this.id = id;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public void setTime(long time) {
		this.time = time;
	}
}
