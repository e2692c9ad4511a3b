package com.welmelor.nv;

/**
 * 描述这个版本的version code.
 */
public class VersionItem {
	int majorCode;
	int minorCode;
	String patchCode;
	@Override
	public String toString() {
		return new StringBuilder().append(majorCode).append(".")
		.append(minorCode).append(".").append(patchCode).toString();
	}
    
	
	/**
	 *  比较自己和 viAnother
	 * @param viAnother VersionItem
	 * @return 1 if this version is greater than viAnother<br>
	 *         0 if majorCode, minorCode and patchCode are all equal<br>
	 *         -1 if this version is smaller than viAnother
	 */
	public int compare(VersionItem viAnother) {
		if (majorCode > viAnother.majorCode) {
			return 1;
		}else if (majorCode < viAnother.majorCode) {
			return -1;
		}else if (minorCode > viAnother.minorCode) {
			return 1;
		}else if (minorCode < viAnother.minorCode) {
			return -1;
		}else if (patchCode.length() != viAnother.patchCode.length()) {
			return patchCode.length() > viAnother.patchCode.length() ? 1 : -1;
		}else if (patchCode.compareTo(viAnother.patchCode) > 0) {
			return 1;
		}else if (patchCode.compareTo(viAnother.patchCode) < 0) {
			return -1;
		}
		return 0;
	}
	
	
	/*
	 * 描述一个version对应的item.
	 */
	public VersionItem(String version){
		String versionTemp = version;
    	int pos = versionTemp.indexOf('.');
    	if (pos == -1) {
			majorCode = 0;
    	}else {
    		majorCode = Integer.parseInt(versionTemp.substring(0,pos));
    		versionTemp = versionTemp.substring(pos + 1);
    	}
    	pos = versionTemp.indexOf('.');
		if (pos == -1) {
			minorCode = 0;
    	}else {
    		minorCode = Integer.parseInt(versionTemp.substring(0,pos));
    		versionTemp = versionTemp.substring(pos + 1);
    	}
		patchCode = versionTemp; //最后一个版本号.
	}
}
