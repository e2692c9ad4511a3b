// Stand-in for the Alipay secure-payment plugin (billing): it never takes a payment. Each pay
// request is answered later, through the caller's handler, with resultStatus 6001 (cancelled,
// unpaid).
package com.welmelor.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

public class MobileSecurePayer {

	public static final String RESULT_UNPAID = "resultStatus={6001};memo={用户取消支付};result={}";

	public boolean pay(String orderInfo, Handler callback, int what, Activity activity) {
		// orderInfo and activity are ignored, though the real payer uses both.
		callback.sendMessage(Message.obtain(callback, what, RESULT_UNPAID));
		return true;
	}
}
