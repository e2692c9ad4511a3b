// Stand-in for the Sina Weibo SDK's API handle (see WeiboSDK).
package com.sina.weibo.sdk.api;

import android.app.Activity;
import android.content.Intent;

public interface IWeiboAPI {

	void registerWeiboDownloadListener(IWeiboDownloadListener listener);

	boolean registerApp();

	boolean responseListener(Intent intent, IWeiboHandler.Response response);

	boolean isWeiboAppSupportAPI();

	int getWeiboAppSupportAPI();

	boolean sendRequest(Activity act, SendMessageToWeiboRequest req);

	boolean sendRequest(Activity act, SendMultiMessageToWeiboRequest req);
}
