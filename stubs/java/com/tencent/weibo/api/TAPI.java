// Stand-in for the Tencent Weibo SDK's posting API: there is no Tencent Weibo here. It records the
// texts posted (in order) and answers in JSON as the service does: "ret" 0 when the text was
// posted, "ret" 1 for an empty text.
package com.tencent.weibo.api;

import java.util.ArrayList;
import java.util.List;

import com.tencent.weibo.oauthv2.OAuthV2;

public class TAPI {

	public static final List<String> sent = new ArrayList<String>();

	/**
	 * Ignores oauthVersion, which the SDK's TAPI uses to choose request signing.
	 */
	public TAPI(String oauthVersion) {
	}

	public String add(OAuthV2 oAuth, String format, String content) {
		if (content == null || content.trim().length() == 0) {
			return "{\"ret\":1,\"msg\":\"empty content\"}";
		}
		sent.add(content);
		return "{\"ret\":0,\"msg\":\"ok\",\"data\":{\"id\":\"" + sent.size() + "\"}}";
	}
}
