/*
 * Registers the app ID with the WeChat SDK each time this receiver gets a broadcast, whatever its
 * action.
 */
package com.welmelor.v3.wxapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信分享
 */
public class AppRegister extends BroadcastReceiver {

	private static final String APP_ID = "YOUR_WECHAT_APP_ID";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// 将该app注册到微信
		WXAPIFactory.createWXAPI(context, APP_ID, true).registerApp(APP_ID);
	}
}
