/*
 * Serializable holder for shop, coupon and image fields that are filled from combined strings.
 * Most fields have a parsing setter that keeps one segment of a hyphen-delimited value, and a Raw
 * setter that stores the value as given. setName fills both name and nameId in one call. The image
 * setters build a full address from a dotted file name, using the http and url fields.
 */
package com.welmelor.sc;

import java.io.Serializable;

/**
 * Holds shop and coupon fields. Each setX trims a combined "id-name" style value, while the
 * matching setXRaw stores the value unchanged.
 */
public class MyShop implements Serializable {

	private String purchaseType;

	private String purchaseAmount;

	private String couponName;

	private String copId;

	private String itemcode;

	private String nameId;

	private String name;

	private String copname;

	private String remark;

	private String image1;

	private String image2;

	/**
	 * Prefix and suffix that setImage1 and setImage2 wrap around the segments of an image name.
	 */
	private String http = "http://";

	private String url = ".imagehost.example/clouds/";

	public String getPurchaseType() {
		return purchaseType;
	}

	public void setPurchaseTypeRaw(String purchaseType) {
		this.purchaseType = purchaseType;
	}

	public void setPurchaseType(String purchaseType) {
		// Splits on the two-character sequence "-_" and keeps what comes before it, so "3-_Cash"
		// stores "3". A value without the sequence is kept whole.
		this.purchaseType = purchaseType.split("-_")[0];
	}

	public String getPurchaseAmount() {
		return purchaseAmount;
	}

	public void setPurchaseAmount(String purchaseAmount) {
		this.purchaseAmount = purchaseAmount;
	}

	public String getCouponName() {
		return couponName;
	}

	public void setCouponNameRaw(String couponName) {
		this.couponName = couponName;
	}

	public void setCouponName(String couponName) {
		// Keeps the text after the first hyphen, so "7-Spring" stores "Spring". The input must
		// contain at least one hyphen, or index 1 does not exist.
		this.couponName = couponName.split("-")[1];
	}

	public String getCopId() {
		return copId;
	}

	public void setCopIdRaw(String copId) {
		this.copId = copId;
	}

	public void setCopId(String copId) {
		// Keeps the text before the first hyphen, so "7-Spring" stores "7". Input without a hyphen
		// is kept whole.
		this.copId = copId.split("-")[0];
	}

	public String getItemcode() {
		return itemcode;
	}

	public void setItemcode(String itemcode) {
		this.itemcode = itemcode;
	}

	public String getNameId() {
		return nameId;
	}

	public void setNameIdRaw(String nameId) {
		this.nameId = nameId;
	}

	public void setNameId(String nameId) {
		this.nameId = nameId.split("-")[0];
	}

	public String getName() {
		return name;
	}

	public void setNameRaw(String name) {
		this.name = name;
	}

	public void setName(String name) {
		// For "12-Store" this sets name to "Store" and nameId to "12". Text after a second hyphen
		// is dropped, and at least one hyphen is required.
		String[] strName = name.split("-");
		this.name = strName[1];
		this.nameId = strName[0];
	}

	public String getCopname() {
		return copname;
	}

	public void setCopnameRaw(String copname) {
		this.copname = copname;
	}

	public void setCopname(String copname) {
		this.copname = copname.split("-")[1];
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getImage1() {
		return image1;
	}

	public void setImage1Raw(String image1) {
		this.image1 = image1;
	}

	public void setImage1(String image1) {
		// Null or empty input returns early and leaves any earlier image1 in place.
		if (image1 == null || "".equals(image1)) {
			return;
		}
		// The name needs at least two dots. For "a.b.png" the stored value is the http prefix,
		// "a", the url suffix, then "b.png". Segments after the third are dropped.
		String[] image = image1.split("\\.");
		this.image1 = http + image[0] + url + image[1] + "." + image[2];
	}

	public String getImage2() {
		return image2;
	}

	public void setImage2Raw(String image2) {
		this.image2 = image2;
	}

	public void setImage2(String image2) {
		if (image2 == null || "".equals(image2)) {
			return;
		}
		String[] image = image2.split("\\.");
		// Same composition as setImage1, and it also needs at least two dots in the name.
		this.image2 = http + image[0] + url + image[1] + "." + image[2];
	}

	@Override
	public String toString() {
		return "MyShop [copId=" + copId + ", copname=" + copname + ", couponName=" + couponName + ", image1="
				+ image1 + ", image2=" + image2 + ", itemcode=" + itemcode + ", name=" + name + ", nameId=" + nameId
				+ ", purchaseAmount=" + purchaseAmount + ", purchaseType=" + purchaseType + ", remark=" + remark + "]";
	}
}
