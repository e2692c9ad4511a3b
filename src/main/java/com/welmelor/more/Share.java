package com.welmelor.more;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.welmelor.basic.BasicActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 分享
 */
public class Share extends BasicActivity {

	@Override
	public void setView() {
	}

	@Override
	public void findView() {
	}

	@Override
	public void clickView() {
	}

	/**
	 * 将图片缩放为指定大小，返回新图片，原图不变
	 */
	public static Bitmap scaleImg(Bitmap bm, int newWidth, int newHeight) {
		if (bm == null) {
			return null;
		}
		Bitmap newbm = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(newbm);
		canvas.drawBitmap(bm, null, new Rect(0, 0, newWidth, newHeight), new Paint(Paint.FILTER_BITMAP_FLAG));
		return newbm;
	}

	/**
	 * 根据地址下载图片，在子线程中下载并等待其结束，失败返回null
	 */
	public static Bitmap getBitmapFormURL(final String url) {
		if (url == null || "".equals(url)) {
			return null;
		}
		final Bitmap[] result = new Bitmap[1];
		Thread thread = new Thread() {
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(20000);
					InputStream in = conn.getInputStream();
					result[0] = BitmapFactory.decodeStream(in);
					in.close();
					conn.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
		try {
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return result[0];
	}

	/**
	 * 图片转为PNG格式的字节数组
	 */
	public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		if (bmp == null) {
			return null;
		}
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}
		return output.toByteArray();
	}

	public static String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
}
