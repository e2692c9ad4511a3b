// Stand-in for the Tencent Weibo SDK's OAuth v2 holder: the app only declares fields of this type.
package com.tencent.weibo.oauthv2;

import java.io.Serializable;

public class OAuthV2 implements Serializable {
	private static final long serialVersionUID = 1L;
}
