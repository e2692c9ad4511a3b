// Stand-in for the Sina Weibo SDK's callbacks from the Weibo app.
package com.sina.weibo.sdk.api;

public interface IWeiboHandler {

	public interface Response {
		void onResponse(BaseResponse resp);
	}
}
