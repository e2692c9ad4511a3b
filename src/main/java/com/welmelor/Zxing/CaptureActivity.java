/*
 * Runs a live camera preview, decodes barcodes frame by frame with ZXing, and sends the first
 * decoded text to a result screen before closing. The camera is opened only once the preview
 * surface exists. onResume either opens it directly or waits for surfaceCreated, onPause closes
 * it, and hasSurface carries that state between them. Frames arrive one at a time through a
 * one-shot preview callback, which onPreviewFrame re-arms only after a failed decode, so decoding
 * stops on the first hit. A separate loop keeps refocusing: each finished autofocus posts a
 * delayed message whose handler starts the next one, and closeCamera cancels it.
 */
package com.welmelor.Zxing;

import java.util.List;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.welmelor.basic.BasicActivity;
import com.welmelor.nv.R;
import com.welmelor.scan.ScanActivity;
import com.welmelor.scan.ScanCopActivity;
import com.welmelor.scan.ScanResultActivity;
import com.welmelor.scan.ScanWebView;
import com.welmelor.set.LoginActivity;

/**
 * 扫描二维码
 * 打开相机预览，逐帧解码，读到内容后按内容打开对应的结果页面并关闭自己
 */
public class CaptureActivity extends BasicActivity implements SurfaceHolder.Callback, Camera.PreviewCallback,
		Camera.AutoFocusCallback {

	/**
	 * Delay in milliseconds between the end of one autofocus and the start of the next.
	 */
	private static final long AUTO_FOCUS_INTERVAL = 1500L;

	private Camera camera;
	private SurfaceView previewView;
	private ImageButton scanBack;
	/**
	 * True between surfaceCreated and surfaceDestroyed, and decides whether onResume can open the
	 * camera at once.
	 */
	private boolean hasSurface;
	/**
	 * One reader is reused for every frame, so it is reset after each decode attempt.
	 */
	private MultiFormatReader reader = new MultiFormatReader();

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 隔一段时间再对一次焦
			if (msg.what == R.id.auto_focus && camera != null) {
				camera.autoFocus(CaptureActivity.this);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan);
		findView();
		setView();
		clickView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceHolder holder = previewView.getHolder();
		// A surface that survived the pause will not fire surfaceCreated again, so in that case
		// the camera must be opened here.
		if (hasSurface) {
			openCamera(holder);
		} else {
			holder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		closeCamera();
		// The callback is unregistered only if the surface never appeared. Once the surface
		// exists, keeping the callback lets surfaceDestroyed clear hasSurface later.
		if (!hasSurface) {
			previewView.getHolder().removeCallback(this);
		}
	}

	/**
	 * 打开相机并开始预览，预览帧交给onPreviewFrame
	 */
	private void openCamera(SurfaceHolder holder) {
		// Prevents a second open, since both onResume and surfaceCreated lead here.
		if (camera != null) {
			return;
		}
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
		} catch (Exception e) {
			e.printStackTrace();
			// Releases the camera if opening succeeded but attaching the surface failed, then
			// leaves the screen.
			closeCamera();
			Toast.makeText(this, "无法打开相机", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		camera.setDisplayOrientation(90);
		camera.startPreview();
		// A one-shot callback delivers a single frame, and onPreviewFrame asks for the next one,
		// so frames never pile up while a decode runs.
		camera.setOneShotPreviewCallback(this);
		List<String> focusModes = camera.getParameters().getSupportedFocusModes();
		// Autofocus starts only when the auto mode is offered; otherwise the refocus loop in
		// onAutoFocus never begins.
		if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			camera.autoFocus(this);
		}
	}

	private void closeCamera() {
		// Removing pending focus messages first stops the refocus loop from reaching the camera
		// after release.
		handler.removeMessages(R.id.auto_focus);
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		// Runs whether or not focus succeeded, so the loop continues until closeCamera removes the
		// pending message.
		handler.sendEmptyMessageDelayed(R.id.auto_focus, AUTO_FOCUS_INTERVAL);
	}

	/**
	 * 解码一帧预览（NV21，前width*height个字节是亮度），读不出内容就等下一帧
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The whole frame is the luminance region, with no crop and no mirroring.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
				size.width, size.height, false);
		Result result = null;
		try {
			result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			// 这一帧没有码
		} finally {
			// Reset runs on success and failure alike, so state from this frame does not carry
			// into the next.
			reader.reset();
		}
		if (result == null) {
			// No code in this frame, so exactly one more frame is requested.
			camera.setOneShotPreviewCallback(this);
		} else {
			handleDecode(result.getText(), source);
		}
	}

	/**
	 * 按扫到的内容打开结果页面：
	 * 网址带copNo参数的是商户码（mmCode参数是它的微信地址，没有则为""），其他网址用网页打开；
	 * 不是网址而含有PL的是产品码（PL之后是码）；其余的文字连同扫到的图片一起显示
	 */
	private void handleDecode(String text, PlanarYUVLuminanceSource source) {
		Intent intent = new Intent();
		// The prefix checks use the lower-cased text, but the Uri is built from the original text,
		// so query names such as copNo stay case-sensitive.
		String lower = text.toLowerCase();
		boolean isWeb = lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("www.");
		Uri uri = Uri.parse(lower.startsWith("www.") ? "http://" + text : text);
		if (isWeb && uri.getQueryParameter("copNo") != null) {
			String mmCode = uri.getQueryParameter("mmCode");
			intent.setClass(this, ScanCopActivity.class);
			intent.putExtra("copNo", uri.getQueryParameter("copNo"));
			intent.putExtra("mmCode", mmCode == null ? "" : mmCode);
		} else if (isWeb) {
			intent.setClass(this, ScanWebView.class);
			intent.setData(uri);
		} else if (text.split("PL").length > 1) {
			// 积分要用手机号，没登录先登录，登录后LoginActivity把RESULT转给ScanActivity
			if (readBooleanInfos("isLogin")) {
				intent.setClass(this, ScanActivity.class);
			} else {
				intent.setClass(this, LoginActivity.class);
				intent.putExtra("flag", 2);
			}
			// The product branch is taken only when PL is followed by at least one character. For
			// example, ABPL12 splits into AB and 12 (two parts), while ABPL splits into one part
			// because split drops trailing empty strings.
			intent.putExtra("RESULT", text);
		} else {
			// The thumbnail is a downscaled greyscale copy of the decoded frame, shown together
			// with the text.
			int[] pixels = source.renderThumbnail();
			Bitmap bitmap = Bitmap.createBitmap(pixels, source.getThumbnailWidth(), source.getThumbnailHeight(),
					Bitmap.Config.ARGB_8888);
			intent.setClass(this, ScanResultActivity.class);
			intent.putExtra("bitmap", bitmap);
			intent.putExtra("result", text);
		}
		startActivity(intent);
		// Closing after starting the result screen means each new scan needs a fresh launch of
		// this screen.
		finish();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Only the first creation after a destroy opens the camera.
		if (!hasSurface) {
			hasSurface = true;
			openCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only clears the flag; the camera itself is closed in onPause.
		hasSurface = false;
	}

	@Override
	public void findView() {
		previewView = (SurfaceView) findViewById(R.id.preview_view);
		scanBack = (ImageButton) findViewById(R.id.scan_back);
	}

	@Override
	public void setView() {
		// The push-buffer type is required for camera preview surfaces on older Android versions.
		previewView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	public void clickView() {
		scanBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CaptureActivity.this.finish();
			}
		});
	}
}
