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
		// Items with pinyin come first, by pinyin with the Chinese collator; those whose pinyin
		// is empty or null follow, by name with the English collator.
		boolean noPinyin = pingYin == null || "".equals(pingYin);
		if (noPinyin != (another.pingYin == null || "".equals(another.pingYin))) {
			return noPinyin ? 1 : -1;
		}
		Collator collator = noPinyin ? Collator.getInstance(Locale.ENGLISH) : Collator.getInstance(Locale.CHINESE);
		return noPinyin ? collator.compare(getName(),another.getName())
			: collator.compare(getPingYin(), another.getPingYin());
	}
	@Override
	public String toString() {
		return "CityInfo [id=" + id + ", name=" + name + "]";
	}
	
}
