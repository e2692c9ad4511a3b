/*
 * Plain serializable record of a coupon saved for offline viewing: shop and coupon names, two
 * image addresses, and the save and end times as longs. It is built through setters, and id can be
 * set but not read back.
 */
package com.welmelor.basic.entity;

import java.io.Serializable;

// 离线收藏的优惠实体类
public class CollectInto implements Serializable {
	/**
	 * Explicit, so Java serialization does not derive a value from the class shape.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Row id; write-only here, as there is no getter.
	 */
	private int id;
	private int yhId;
	// 商户图片
	private String copImage;
	private String copName;
	// 商户logo
	private String image;
	private String yhName;
	// 收藏时间
	private long time;
	// 截止时间
	private long endtime;

	public void setId(int id) {
		this.id = id;
	}
	public int getYhId() {
		return yhId;
	}
	public void setYhId(int yhId) {
		this.yhId = yhId;
	}
	public String getCopImage() {
		return copImage;
	}
	public void setCopImage(String copImage) {
		this.copImage = copImage;
	}
	public String getCopName() {
		return copName;
	}
	public void setCopName(String copName) {
		this.copName = copName;
	}
	public String getImage() {
		return image;
	}
	public void setImage(String image) {
		this.image = image;
	}
	public String getYhName() {
		return yhName;
	}
	public void setYhName(String yhName) {
		this.yhName = yhName;
	}
	public long getTime() {
		return time;
	}
	public void setTime(long time) {
		this.time = time;
	}
	public long getEndtime() {
		return endtime;
	}
	public void setEndtime(long endtime) {
		this.endtime = endtime;
	}
}
