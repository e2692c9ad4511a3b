/*
 * Sets up process-wide state when the app starts: it stores the application context in the static
 * fields of TaskManager and BasicActivity, sets debug modes, and starts JPush keeping 3 latest
 * notifications. It then registers with WeChat.
 */
package com.welmelor.v3;

import android.app.Application;

import cn.jpush.android.api.JPushInterface;

import com.welmelor.basic.BasicActivity;
import com.welmelor.basic.TaskManager;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class MainApplication extends Application {
	
	/**
	 * WeChat API handle, created and registered under the same app id.
	 */
	private IWXAPI api;

	private void regToWx(){
	api=WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
	api.registerApp("YOUR_WECHAT_APP_ID");
	}
	@Override
	public void onCreate() {
		super.onCreate();
		
		// 获得应用的全局上下文  
		TaskManager.context =getApplicationContext();
		// Set before the JPush calls below, which read this context.
		BasicActivity.context = getApplicationContext();  
		// 关闭DEBUG模式  
		BasicActivity.setDebugMode(false);
		// 设置开启极光推送日志
		JPushInterface.setDebugMode(true);
		// 初始化极光推送
		JPushInterface.init(this);
		JPushInterface.setLatestNotifactionNumber(BasicActivity.context, 3);
		// 注册到微信
		regToWx();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

}
