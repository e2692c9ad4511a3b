// Stand-in for the Sina Weibo SDK's multi-part message.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
	public WebpageObject mediaObject;
}
