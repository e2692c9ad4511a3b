// Stand-in for the Alipay order gateway, which can't be had: no network; the order request is
// handed back unchanged as the order to pay.
package com.welmelor.alipay;

import android.content.Context;

public class NetworkManager {

	public NetworkManager(Context context) {
	}

	public String SendAndWaitResponse(String reqData, String url) {
		return reqData;
	}
}
