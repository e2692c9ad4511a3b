/*
 * Adds a disk cache to NetImageView. Each address maps to a file in the app's private images
 * folder, which load reads before going to the network.
 */
package com.welmelor.http;

import android.content.Context;
import android.util.AttributeSet;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * 带本地缓存的网络图片控件：图片保存在应用目录中，离线时也能显示
 */
public class NetImageView2 extends NetImageView {

	public NetImageView2(Context context) {
		super(context);
	}

	public NetImageView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageUrl(String url, Context ctx) {
		if (url == null || "".equals(url)) {
			// An empty address still goes through load so that any earlier request is cancelled.
			load(url, null);
			return;
		}
		File dir = new File(ctx.getFilesDir(), "images");
		dir.mkdirs();
		load(url, new File(dir, fileName(url)));
	}

	// 由地址得到文件名
	private static String fileName(String url) {
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			// Zero-padded to 32 hex digits, so digests with leading zero bytes still give
			// fixed-length names.
			return String.format("%032x", new BigInteger(1, md5));
		} catch (Exception e) {
			// Fallback if MD5 or UTF-8 is unavailable. The names are shorter and more likely to
			// collide.
			return Integer.toHexString(url.hashCode());
		}
	}
}
