// Stand-in for the WeChat SDK's shared image.
package com.tencent.mm.sdk.openapi;

import android.graphics.Bitmap;

public class WXImageObject implements IMediaObject {

	public Bitmap bitmap;

	public WXImageObject(Bitmap bmp) {
		bitmap = bmp;
	}
}
