/*
 * Opens a web login page inside a WebView. On create, it asks the server for a login address key.
 * When the reply arrives, the key is appended to url and the page is loaded. The first finished
 * page whose URL contains "code=" after its start has the text after that marker stored in code,
 * and the WebView is hidden. Later pages are ignored because flag is then above zero.
 */
package com.welmelor.third;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.welmelor.basic.BasicActivity;
import com.welmelor.nv.Kktv4Call;
import com.welmelor.nv.R;

/**
 * 人人登录
 */
public class RenRenActivity extends BasicActivity{
	
	private static final int MSG_GET_KEY = 1;
	
	private TextView titleText;
	private String url = "https://login.example/l?";
	private WebView webRenRen;
	private WebSettings ws;
	
	
	/**
	 * Set by onPageFinished to everything after the first "code=" in the finished page's URL.
	 */
	String code;
	/**
	 * 0 until code has been captured; it is raised once so capture happens only for the first
	 * matching page.
	 */
	int flag = 0;
	String renRenKey;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.sina_open_layout);
		findView();
		loadRenRen();
		
	}
	
	public void loadRenRen(){
		System.out.println("===========获取===");
		Kktv4Call v4call = new Kktv4Call("Resource.RenRen.LoginAddr"); // 人人登录地址
		v4call.pushReqVar("masterType", "10");
		v4call.asyncSend(handler, MSG_GET_KEY);
	}
	
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Kktv4Call v4call;
			switch (msg.what) {
			case MSG_GET_KEY:
				v4call = (Kktv4Call) msg.obj;
				if (!v4call.tryAlertError()) {
					System.out.println("=======url===" + url);
					renRenKey = v4call.getVal("addrKey");
					// setView runs only after the key arrives, so the page is loaded with
					// renRenKey already set.
					setView();
				}
				break;
			}
		}
	};
	
	@Override
	public void clickView() {
		
	}
	
	@Override
	public void findView() {
		webRenRen = (WebView)findViewById(R.id.sina_web);
		titleText = (TextView)findViewById(R.id.third_title);
		titleText.setText("人人登录");
	}

	@Override
	public void setView() {
		ws = webRenRen.getSettings();
		ws.setAllowFileAccess(false);
		// 这里需要注意一下这个必须得设置允许进行页面上的JS的操作
		ws.setJavaScriptEnabled(true);
		
		System.out.println("======url==="+url);
		webRenRen.loadUrl(url + renRenKey);
		
		webRenRen.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				String regex = "code=";
				int index = url.indexOf(regex);
				// index > 0 ignores a match at position 0. For a URL ending "?code=abc", code
				// becomes "abc", and any text after it, including later parameters, is kept too.
				if (index > 0 && flag == 0){
					flag++;
					code = url.substring(
							index + regex.length(), url.length());
					webRenRen.setVisibility(View.GONE);
				}
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		
	}
	
}
