/*
 * Row data for a third-party account binding. The id and bound state can change after
 * construction, while the icon resource and display name are fixed.
 */
package com.welmelor.basic.entity;

// 第三方账号绑定实体类
public class ThirdUser {
	private String id;
	// 是否已绑定
	private boolean flag;
	// 图标
	private int image;
	private String name;

	public ThirdUser(String id, boolean flag, int image, String name) {
		this.id = id;
		this.flag = flag;
		this.image = image;
		this.name = name;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public boolean isFlag() {
		return flag;
	}
	public void setFlag(boolean flag) {
		this.flag = flag;
	}
	public int getImage() {
		return image;
	}
	public String getName() {
		return name;
	}
}
