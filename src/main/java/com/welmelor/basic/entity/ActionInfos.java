/*
 * Holds push extras that Gson fills through the fields directly, which is why there are getters
 * only.
 */
package com.welmelor.basic.entity;

// 推送附加信息实体类，由Gson解析
public class ActionInfos {
	// 商户编号
	private String no;
	// 1:打开会员卡页面
	private int flag;
	private int page;

	public String getNo() {
		return no;
	}
	public int getFlag() {
		return flag;
	}
	public int getPage() {
		return page;
	}
}
