// Stand-in for the Alipay secure-payment plugin's install check: the plugin is taken as present.
package com.welmelor.alipay;

import android.content.Context;

public class MobileSecurePayHelper {

	public MobileSecurePayHelper(Context context) {
	}

	public boolean detectMobile_sp() {
		return true;
	}
}
