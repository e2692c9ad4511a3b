/*
 * Displays a scan result: the decoded text from the "result" extra next to the captured "bitmap"
 * extra scaled to a fixed width. Its buttons reopen the scanner or close the screen.
 */
package com.welmelor.scan;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmelor.Zxing.CaptureActivity;
import com.welmelor.basic.BasicActivity;
import com.welmelor.nv.R;

/**
 * 扫描二维码展示结果的界面
 */
public class ScanResultActivity extends BasicActivity {

	private Intent intent;
	private ImageView resultImage;
	private TextView resultText;
	private Button resultAngin;
	private ImageButton resultBack;

	private Bitmap map;
	private String result;

	private String regex = "^[(http://)[^\\s]]*$|[(www.)[^\\s]]";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan_other);
		intent = this.getIntent();
		if (null != intent) {
			// setView reads map without a null check, so the launching intent must carry the
			// bitmap.
			map = (Bitmap) intent.getParcelableExtra("bitmap");
			result = intent.getStringExtra("result");
		}
		findView();
		setView();
		clickView();
	}

	@Override
	public void clickView() {
		resultAngin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ScanResultActivity.this, CaptureActivity.class);
				// Finishing first drops this screen, so leaving the scanner does not come back
				// here.
				finish();
				startActivity(intent);
			}
		});
		resultBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ScanResultActivity.this.finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		ScanResultActivity.this.finish();
	};

	@Override
	public void findView() {
		resultImage = (ImageView) findViewById(R.id.scan_result_image);
		resultText = (TextView) findViewById(R.id.scan_result_text);
		resultAngin = (Button) findViewById(R.id.scan_result_continue);
		resultBack = (ImageButton) findViewById(R.id.scan_other_back);
	}

	@Override
	public void setView() {
		// Scales to 300 px wide and keeps the aspect ratio. A 600x400 bitmap gives newHeight 200
		// and both scale factors 0.5, so the shown image is 300x200.
		int newWidth = 300;
		Matrix matrix = new Matrix();
		float newHeight = (float) newWidth / map.getWidth() * map.getHeight();
		float scaleWidth = ((float) newWidth) / map.getWidth();
		float scaleHeight = newHeight / map.getHeight();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap resizedBitmap = Bitmap.createBitmap(map, 0, 0, map.getWidth(), map.getHeight(), matrix, true);
		resultImage.setImageBitmap(resizedBitmap);
		resultText.setText(result);
	}
}
