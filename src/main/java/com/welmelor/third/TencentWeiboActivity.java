/*
 * Runs the Tencent Weibo web sign-in in a WebView and converts it into an app login through a
 * three-step server exchange. onCreate requests an address key, and the handler stores it and
 * calls setView, which configures and loads the login page. A finished page URL containing "code="
 * triggers bindWeiboTencent. A successful bind either closes the screen in unbind mode or calls
 * loginWeiboTencent. The login reply opens registration on code 5; on code 0 it saves credentials
 * and opens the screen chosen by the "flag" extra, if any.
 */
package com.welmelor.third;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.welmelor.basic.BasicActivity;
import com.welmelor.more.DeliveryAddress;
import com.welmelor.more.HowAboutIntegral;
import com.welmelor.more.Monitor;
import com.welmelor.more.PersonalInfo;
import com.welmelor.nv.Kktv4Call;
import com.welmelor.nv.R;
import com.welmelor.scan.ScanActivity;
import com.welmelor.set.LoginActivity;
import com.welmelor.v3.KkyhMainActivity;
import com.welmelor.widget.OpenProgress;
import com.welmelor.yh.CashYHActivity;

public class TencentWeiboActivity extends BasicActivity {
	private static String TAG = TencentWeiboActivity.class.getSimpleName();
	private Intent intent;
	private int comeFlag;
	private WebView webTencentWeibo;
    private String url = "https://login-test.example/l?";
	/**
	 * tencentWeiboKey holds the server's addrKey, appended to the login URL and reused as rand and
	 * exRand; code is the text after "code=" in the redirect URL.
	 */
	String tencentWeiboKey, code;
	private OpenProgress openProgress;
	private WebSettings ws;
	private ImageButton qqWeiboBack;
	private TextView titleText;
	/**
	 * Stays 0 until the first code is captured, so only one bind request is sent.
	 */
	int flag = 0;
	/**
	 * Set from the "isUnbind" extra; when true, a successful bind only closes the screen.
	 */
	private boolean bindflag=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the Sina layout; findView replaces its title text.
		setContentView(R.layout.sina_open_layout);
		intent = this.getIntent();
		if (intent != null) {
			comeFlag = intent.getIntExtra("flag", 0);
			bindflag=intent.getBooleanExtra("isUnbind", false);
		}
		findView();
		// Only starts the key request; the page loads in setView once the reply arrives.
		loadWeiboTencent();
		clickView();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Created once per instance, so the dialog is not shown again when the activity restarts;
		// a finished page without a code dismisses it.
		if (openProgress == null) {
			openProgress = new OpenProgress(this, getString(R.string.third_login_page));
			openProgress.showDialog();
		}
	}

	/** 加载登入的url **/
	public void loadWeiboTencent() {
		Kktv4Call call = new Kktv4Call("Resource.Tencent.LoginAddr");
		call.pushReqVar("masterType", "10");
		call.asyncSend(handler, MSG_GET_KEY);
	}

	/** 绑定 **/
	public void bindWeiboTencent() {
		Kktv4Call call = new Kktv4Call("Resource.Tencent.BindTokenClient");
		call.pushReqVar("code", code);
		call.pushReqVar("rand", tencentWeiboKey);
		call.asyncSend(handler, MSG_BIND);
	}

	/** 登入 **/
	public void loginWeiboTencent() {
		Kktv4Call call = new Kktv4Call("Distro.HT.CommonSignIn");
		call.pushReqVar("tmnNo", "10000009");
		call.pushReqVar("exRand", tencentWeiboKey);
		// Lists 0 and 5, the two result codes the MSG_LOGIN branch handles.
		call.codes = ",0,5,";
		call.asyncSend(handler, MSG_LOGIN);
	}

	@Override
	public void onBackPressed() {
		// A back press while the dialog is up only dismisses it; the next press closes the screen.
		if (null != openProgress && openProgress.isShowing()) {
			openProgress.closeDialog();
		} else {
			this.finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
		}
	}

	@Override
	public void clickView() {
		qqWeiboBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (null != openProgress && openProgress.isShowing()) {
					openProgress.closeDialog();
				}
				finish();
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}
		});
	}

	@Override
	public void findView() {
		webTencentWeibo = (WebView) findViewById(R.id.sina_web);
		titleText = (TextView) findViewById(R.id.third_title);
		titleText.setText(R.string.tencent_title);
		qqWeiboBack = (ImageButton) findViewById(R.id.sina_back);
	}

	@Override
	public void setView() {
		// Settings are applied here, after the key arrives, but still before the first loadUrl
		// below.
		ws = webTencentWeibo.getSettings();
		ws.setAllowFileAccess(false);
		ws.setJavaScriptEnabled(true);
		// tencentWeiboKey must already be set by the MSG_GET_KEY reply; url ends in "?", so the
		// key forms the query.
		webTencentWeibo.loadUrl(url + tencentWeiboKey);
		webTencentWeibo.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				String key = "code=";
				// Everything after "code=" to the end is taken: "?code=ab12&state=x" yields
				// "ab12&state=x".
				int index = url.indexOf(key);
				if (index > 0 && flag == 0) {
					flag++;
					code = url.substring(index + key.length(), url.length());
					bindWeiboTencent();
					// Hides the redirect page while the bind and login replies are awaited.
					webTencentWeibo.setVisibility(View.GONE);
				} else {
					if (null != openProgress && openProgress.isShowing()) {
						openProgress.closeDialog();
					}
				}
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link, whatever its host, loads in this WebView; returning true stops the
				// default handling.
				view.loadUrl(url);
				return true;
			}
		});
	}

	private static final int MSG_GET_KEY = 1;
	private static final int MSG_BIND = 2;
	private static final int MSG_LOGIN = 3;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Kktv4Call call;
			switch (msg.what) {
			case MSG_GET_KEY:
				call = (Kktv4Call) msg.obj;
				// Each branch proceeds only when tryAlertError returns false.
				if (!call.tryAlertError()) {
					tencentWeiboKey = call.getVal("addrKey");
					setView();
				}
				break;
			case MSG_BIND:
				call = (Kktv4Call) msg.obj;
				if (!call.tryAlertError()) {
					if (call.code == 0) {
						if(bindflag){
							finish();
							// In unbind mode the screen closes with a fade, not the slide used by
							// the back button.
							overridePendingTransition(R.anim.fade, R.anim.hold);
						}else{
							loginWeiboTencent();
						}
					}
				}
				break;
			case MSG_LOGIN:
				call = (Kktv4Call) msg.obj;
				if (!call.tryAlertError()) {
					if (call.code == 5) {
						Intent intent = new Intent();
						intent.setClass(TencentWeiboActivity.this,ThirdRegisterActivity.class);
						intent.putExtra("rand", tencentWeiboKey);
						// finish only marks the activity to close, so the startActivity that
						// follows still runs.
						finish();
						startActivity(intent);
					}
					if (call.code == 0) {
						Toast.makeText(TencentWeiboActivity.this,R.string.third_login_success, Toast.LENGTH_SHORT).show();
						// The intent is only filled in here; it is started at the end, after the
						// credentials are saved.
						Intent intent = new Intent();
						if (comeFlag == 1) {
							intent.setClass(TencentWeiboActivity.this,KkyhMainActivity.class);
							intent.putExtra("selected", 2);
						} else if (comeFlag == 2) {
							intent.setClass(TencentWeiboActivity.this,ScanActivity.class);
							intent.putExtra("RESULT",TencentWeiboActivity.this.intent.getStringExtra("RESULT"));
						} else if (comeFlag == 6) {
							intent.setClass(TencentWeiboActivity.this,PersonalInfo.class);
						} else if (comeFlag == 7) {
							intent.setClass(TencentWeiboActivity.this,Monitor.class);
						} else if (comeFlag == 8) {
							;
						} else if (comeFlag == 9) {
							intent.setClass(TencentWeiboActivity.this,CashYHActivity.class);
						} else if (comeFlag == 40) {
							intent.setClass(TencentWeiboActivity.this,HowAboutIntegral.class);
							intent.putExtra("selected", 3);
						}else if (comeFlag == 41) {
							intent.setClass(TencentWeiboActivity.this,DeliveryAddress.class);
						}
						// Closes the login screen held in LoginActivity's static field before
						// storing credentials.
						LoginActivity.activity.finish();
						saveInfos("phone", call.getVal("userName"));
						// The refresh token is stored under "password", the user name under
						// "phone".
						saveInfos("password", call.getVal("refreshToken"));
						saveInfos("loginFlag", true);
						saveInfos("isLogin", true);
						finish();
						// 未指定目标页面时不跳转
						if (intent.getComponent() != null) {
							startActivity(intent);
						}
					}
				}
				break;
			}
		};
	};

}
