// Stand-in for the Sina Weibo SDK's response: the result code and text Weibo reports back.
package com.sina.weibo.sdk.api;

public class BaseResponse {
	public int errCode;
	public String errMsg;
}
