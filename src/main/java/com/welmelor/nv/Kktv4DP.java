/*
 * Holds a copy of one section of a call's reply in the native service, so its values can be read
 * with keys relative to that section. The constructor runs Kktv4Call.init before creating the
 * native provider. The getters read whatever retrieveFromV4Call last copied in.
 */
package com.welmelor.nv;

/**
 * 数据提供者: 保存一次调用返回值中的一部分, 键名相对于该部分.
 */
public class Kktv4DP {
	private String dpName;

	public Kktv4DP() {
		Kktv4Call.init();
		dpName = KkyhNativeService.kns.createDataProvider();
	}

	public void retrieveFromV4Call(Kktv4Call call, String section) {
		KkyhNativeService.kns.copyDataProviderFromV4Call(dpName, call.name(), section);
	}

	public String getVal(String key) {
		return Kktv4Util.nonNull(KkyhNativeService.kns.dataProviderGetVal(dpName, key));
	}

	public String getIDVal(String key) {
		return Kktv4Util.idPart(getVal(key));
	}

	public String getNameVal(String key) {
		return Kktv4Util.namePart(getVal(key));
	}

	//图片文件引用转为URL, 空值返回""
	public String getURLVal(String key) {
		String val = getVal(key);
		// An empty value returns early, so the native translation is never given an empty
		// reference.
		if (val.length() == 0) {
			return "";
		}
		return KkyhNativeService.kns.translateCloudsURL(val);
	}

	public int getIntVal(String key) {
		return Kktv4Util.toInt(getVal(key));
	}
}
