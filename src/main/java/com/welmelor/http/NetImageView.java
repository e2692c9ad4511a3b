/*
 * Image view that fetches its picture on a new background thread per request and posts the decoded
 * bitmap back to the main thread. load can use a file as a cache: it reads the file when present
 * and otherwise writes the downloaded bytes to it. currentUrl ties the two threads together. A
 * result is shown only if its address is still the latest one requested, so a recycled row never
 * shows a stale picture.
 */
package com.welmelor.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络图片控件：在子线程下载图片，在主线程显示
 */
public class NetImageView extends ImageView {
	/**
	 * Static and bound to the main looper, so worker threads of any instance can post results to
	 * the UI.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper());

	// 最近一次请求的地址，列表行被复用时丢弃旧的回复
	private String currentUrl;

	public NetImageView(Context context) {
		super(context);
	}

	public NetImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageUrl(String url) {
		load(url, null);
	}

	/**
	 * 加载图片，file不为空时先读本地文件，没有则下载后存入该文件
	 */
	protected void load(final String url, final File file) {
		// Set before the empty check, so a null or empty address also cancels display of any
		// download still running.
		currentUrl = url;
		if (url == null || "".equals(url)) {
			return;
		}
		new Thread() {
			public void run() {
				Bitmap bitmap = null;
				try {
					if (file != null && file.exists()) {
						bitmap = BitmapFactory.decodeFile(file.getPath());
					} else {
						byte[] data = download(url);
						bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
						// Only bytes that decode to a bitmap are cached, so a failed or non-image
						// response is never written to the file.
						if (file != null && bitmap != null) {
							FileOutputStream out = new FileOutputStream(file);
							out.write(data);
							out.close();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				final Bitmap result = bitmap;
				handler.post(new Runnable() {
					public void run() {
						// If the view was given another address in the meantime, this result is
						// dropped.
						if (result != null && url.equals(currentUrl)) {
							setImageBitmap(result);
						}
					}
				});
			}
		}.start();
	}

	public static byte[] download(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Allows 10 s to connect and 20 s per read. A timeout throws, and load then shows nothing.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(20000);
		try {
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			return out.toByteArray();
		} finally {
			conn.disconnect();
		}
	}
}
