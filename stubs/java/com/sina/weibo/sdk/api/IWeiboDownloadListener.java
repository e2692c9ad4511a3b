// Stand-in for the Sina Weibo SDK's listener for a declined Weibo app download.
package com.sina.weibo.sdk.api;

public interface IWeiboDownloadListener {
	void onCancel();
}
