// Stand-in for the Sina Weibo SDK: there is no Weibo app here. The API reports Weibo installed
// and able to take several messages, records the requests sent (in order), and hands a response
// carried by an intent (int extra "_weibo_resp_errcode", text "_weibo_resp_errstr") to the app.
package com.sina.weibo.sdk;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sina.weibo.sdk.api.BaseResponse;
import com.sina.weibo.sdk.api.IWeiboAPI;
import com.sina.weibo.sdk.api.IWeiboDownloadListener;
import com.sina.weibo.sdk.api.IWeiboHandler;
import com.sina.weibo.sdk.api.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.SendMultiMessageToWeiboRequest;

public class WeiboSDK {

	public static final String EXTRA_ERRCODE = "_weibo_resp_errcode";
	public static final String EXTRA_ERRSTR = "_weibo_resp_errstr";
	/** The API level the Weibo app here reports: enough for several messages at once. */
	public static final int SUPPORT_API = 10351;

	public static final List<Object> sent = new ArrayList<Object>();

	public static IWeiboAPI createWeiboAPI(Context context, String appKey) {
		return new IWeiboAPI() {
			public void registerWeiboDownloadListener(IWeiboDownloadListener listener) {
			}

			public boolean registerApp() {
				return true;
			}

			public boolean responseListener(Intent intent, IWeiboHandler.Response response) {
				if (intent == null || !intent.hasExtra(EXTRA_ERRCODE))
					return false;
				BaseResponse resp = new BaseResponse();
				resp.errCode = intent.getIntExtra(EXTRA_ERRCODE, 0);
				resp.errMsg = intent.getStringExtra(EXTRA_ERRSTR);
				response.onResponse(resp);
				return true;
			}

			public boolean isWeiboAppSupportAPI() {
				return true;
			}

			public int getWeiboAppSupportAPI() {
				return SUPPORT_API;
			}

			// Only records the request; the real SDK opens the Weibo app to share, so no reply
			// comes back on its own.
			public boolean sendRequest(Activity act, SendMessageToWeiboRequest req) {
				sent.add(req);
				return true;
			}

			public boolean sendRequest(Activity act, SendMultiMessageToWeiboRequest req) {
				sent.add(req);
				return true;
			}
		};
	}
}
