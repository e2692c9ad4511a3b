package com.welmelor.basic.entity;

import java.text.Collator;
import java.util.Locale;

// 省份/城市信息显示实体类

public class CityInfo implements Comparable<CityInfo>{
	
	private String id;
	// 省份/城市名称
	private String name;
	
	private String pingYin;
	
	
	public String getPingYin() {
		return pingYin;
	}
	public void setPingYin(String pingYin) {
		this.pingYin = pingYin;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	@Override
	public int compareTo(CityInfo another) {
		// Uses the English collator on names when this item's pinyin is empty, otherwise the
		// Chinese collator on pinyin; only this item's pinyin picks the branch, and null pinyin
		// takes the pinyin branch.
		Collator collator = "".equals(pingYin) ? Collator.getInstance(Locale.ENGLISH) : Collator.getInstance(Locale.CHINESE);
		return "".equals(pingYin) ? collator.compare(getName(),another.getName())
			: collator.compare(getPingYin(), another.getPingYin());
	}
	@Override
	public String toString() {
		return "CityInfo [id=" + id + ", name=" + name + "]";
	}
	
}
