/*
 * Loads the URI the activity was started with into a WebView, and closes when the back button is
 * pressed. findView must run before setView, which loads the address into the view that findView
 * looked up.
 */
package com.welmelor.scan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.welmelor.basic.BasicActivity;
import com.welmelor.nv.R;

/**
 * 第三方扫码的webview展示页面
 */
public class ScanWebView extends BasicActivity {

	private static final String TAG = "ScanWebView";
	private String url = "";
	private Intent intent;

	private WebView urlView;
	private ImageButton imageBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan_web);
		intent = this.getIntent();
		if (null != intent) {
			// The intent must carry data; getData returns the URI whose string form setView loads.
			url = intent.getData().toString();
		}
		findView();
		setView();
		clickView();
	}

	@Override
	public void clickView() {
		imageBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ScanWebView.this.finish();
			}
		});
	}

	@Override
	public void findView() {
		urlView = (WebView) findViewById(R.id.scan_web_view);
		imageBack = (ImageButton) findViewById(R.id.scan_other_back);
	}

	@Override
	public void setView() {
		urlView.loadUrl(url);
	}
}
