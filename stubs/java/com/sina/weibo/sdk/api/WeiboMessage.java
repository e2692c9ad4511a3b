// Stand-in for the Sina Weibo SDK's single message.
package com.sina.weibo.sdk.api;

public class WeiboMessage {
	public WebpageObject mediaObject;
}
