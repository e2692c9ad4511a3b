/*
 * Robolectric tests for the barcode scanner. openScanner builds CaptureActivity and fires
 * surfaceCreated on its preview surface. scan then builds a grey NV21 frame, draws a QR code into
 * its luma plane, and feeds the frame through the camera preview callback. Each decoded text
 * routes to a different screen: product codes, shop company links, other web addresses and plain
 * text. Product codes go to sign-in first when the user is signed out.
 */
package com.welmelor.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.welmelor.AppTest;
import com.welmelor.Zxing.CaptureActivity;
import com.welmelor.set.LoginActivity;
import com.welmelor.v3.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

public class CaptureTest extends AppTest {

	/** Opens the scanner as the deals tab does and lets its preview surface appear. */
	static CaptureActivity openScanner() {
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(
				(SurfaceView) capture.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
		// The callbacks are copied into an array first, so the loop never walks the live
		// collection while callbacks run.
		for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
			callback.surfaceCreated(holder);
		}
		return capture;
	}

	/** Hands the camera one 640x480 NV21 preview frame showing the text as a QR code (null: no code). */
	static Intent scan(CaptureActivity capture, String text) throws Exception {
		// An NV21 frame holds 640*480 luma bytes followed by half as many interleaved chroma
		// bytes, 460800 bytes in all.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		// A fill of 128 makes the chroma bytes neutral; only the luma plane is redrawn below.
		Arrays.fill(frame, (byte) 128);
		// With null text the matrix is all clear, so the frame is uniformly light and holds
		// nothing to decode.
		BitMatrix code = text == null ? new BitMatrix(640, 480)
				: new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 640, 480,
				Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
		for (int y = 0; y < 480; y++) {
			for (int x = 0; x < 640; x++) {
				// Set modules become dark luma 16 and the rest light luma 235, the video-range
				// black and white values.
				frame[y * 640 + x] = (byte) (code.get(x, y) ? 16 : 235);
			}
		}
		// camera is a private field read by reflection, so renaming that field breaks this helper.
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		shadowOf(camera).invokePreviewCallback(frame);
		// This returns null when the frame decoded to nothing and no activity was started.
		return shadowOf(capture).getNextStartedActivity();
	}

	@Test
	public void frameWithoutCodeKeepsScanningThenProductCodeOpensItsScreen() throws Exception {
		signIn("13800000001", "123456");
		CaptureActivity capture = openScanner();
		// A frame with no code starts nothing and leaves the scanner open for the next frame.
		assertNull(scan(capture, null));
		assertFalse(capture.isFinishing());
		Intent next = scan(capture, "LTPL100001");
		assertEquals(ScanActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("LTPL100001", next.getStringExtra("RESULT"));
		assertTrue(capture.isFinishing());
	}

	@Test
	public void eachKindOfCodeOpensItsScreen() throws Exception {
		// Signed out, a product code goes to LoginActivity with flag 2 and keeps the code in
		// RESULT.
		Intent next = scan(openScanner(), "LTPL100001");
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(2, next.getIntExtra("flag", 0));
		assertEquals("LTPL100001", next.getStringExtra("RESULT"));

		// copNo and mmCode are split out of the query string, even though the mmCode value is
		// itself a URL.
		next = scan(openScanner(), "http://m.shop.example/cop?copNo=3001&mmCode=http://weixin.qq.com/r/abc");
		assertEquals(ScanCopActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("3001", next.getStringExtra("copNo"));
		assertEquals("http://weixin.qq.com/r/abc", next.getStringExtra("mmCode"));

		next = scan(openScanner(), "https://news.example.com/a/1");
		assertEquals(ScanWebView.class.getName(), next.getComponent().getClassName());
		assertEquals("https://news.example.com/a/1", next.getDataString());

		next = scan(openScanner(), "会员日 全场八折");
		assertEquals(ScanResultActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("会员日 全场八折", next.getStringExtra("result"));
		// The attached picture is 320 pixels wide, half the 640-pixel frame.
		assertEquals(320, ((Bitmap) next.getParcelableExtra("bitmap")).getWidth());
	}
}
