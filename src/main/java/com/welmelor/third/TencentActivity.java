/*
 * Runs a QQ web sign-in inside a WebView and turns its result into an app login. onCreate asks the
 * server for an address key through loadTencent. The handler's MSG_GET_KEY branch stores that key
 * and calls setView, which loads the login page with the key appended. When a finished page URL
 * carries "code=", bindTencent sends that code together with the key. A successful bind then
 * either closes the screen (unbind mode) or calls LoginTencent, whose reply opens registration or
 * saves credentials and routes by the incoming "flag" extra. All three requests answer through the
 * one handler, so each step starts only after the previous reply.
 */
package com.welmelor.third;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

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

import java.util.HashSet;
import java.util.Set;

public class TencentActivity extends BasicActivity {
	private static String TAG = TencentActivity.class.getSimpleName();
	private Intent intent;
	/**
	 * Value of the "flag" extra; after a successful login it picks the screen to open, and it
	 * stays 0 when the extra is absent, which matches no target.
	 */
	private int comeFlag;
	WebView webTencent;
    private String url = "https://login.example/l?";
	/**
	 * tencentKey is the server's addrKey: it is appended to the login URL and reused as rand and
	 * exRand in the bind and login requests. code is the text after "code=" in the redirect URL.
	 */
	String tencentKey, code;
	private OpenProgress openProgress;
	private WebSettings ws;
	private ImageButton qqBack;
	/**
	 * onPageFinished binds only while this is 0, so a page that finishes more than once with a
	 * code in its URL still triggers one bind.
	 */
	int flag = 0;
	/**
	 * True when the "isUnbind" extra is set; a successful bind then just closes the screen instead
	 * of logging in.
	 */
	private boolean bindflag=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tencent_open);
		intent = this.getIntent();
		if (intent != null) {
			comeFlag = intent.getIntExtra("flag", 0);
			bindflag=intent.getBooleanExtra("isUnbind", false);
		}
		findView();
		// Only sends the key request; the page loads later in setView, once the handler has the
		// key, so webTencent stays blank until then.
		loadTencent();
		clickView();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Created once per activity instance, so returning from another screen does not show the
		// dialog again; it is dismissed when a page without a code finishes.
		if (openProgress == null) {
			openProgress = new OpenProgress(this, getString(R.string.third_login_page));
			openProgress.showDialog();
		}
	}

	/** 加载登入的url **/
	public void loadTencent() {
		Kktv4Call call = new Kktv4Call("Resource.QQ.LoginAddr");
		call.pushReqVar("masterType", "10");
		call.asyncSend(handler, MSG_GET_KEY);
	}

	/** 绑定 **/
	public void bindTencent() {
		Kktv4Call call = new Kktv4Call("Resource.QQ.BindTokenClient");
		call.pushReqVar("code", code);
		call.pushReqVar("rand", tencentKey);
		call.asyncSend(handler, MSG_BIND);
	}

	/** 登入 **/
	public void LoginTencent() {
		Kktv4Call call = new Kktv4Call("Distro.HT.CommonSignIn");
		call.pushReqVar("tmnNo", "10000009");
		call.pushReqVar("exRand", tencentKey);
		// Lists 0 and 5, the two result codes the MSG_LOGIN branch acts on.
		call.codes = ",0,5,";
		call.asyncSend(handler, MSG_LOGIN);
	}

	@Override
	public void onBackPressed() {
		// A back press while the dialog is up only dismisses it; the next press leaves with the
		// slide-out animation.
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
		qqBack.setOnClickListener(new View.OnClickListener() {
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
		webTencent = (WebView) findViewById(R.id.tencent_web);
		ws = webTencent.getSettings();
		// The login page needs JavaScript to run; file access is switched off for this WebView.
		ws.setAllowFileAccess(false);
		ws.setJavaScriptEnabled(true);
		qqBack = (ImageButton) findViewById(R.id.tencent_back);
	}

	@Override
	public void setView() {
		// Needs tencentKey from the MSG_GET_KEY reply; url ends in "?", so the key becomes the
		// whole query string.
		webTencent.loadUrl(url + tencentKey);
		webTencent.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				String key = "code=";
				// Example: for ".../cb?code=ab12&state=x", index points at "code=" and code
				// becomes "ab12&state=x", because the substring runs to the end of the URL, later
				// parameters included.
				int index = url.indexOf(key);
				if (index > 0 && flag == 0) {
					flag++;
					code = url.substring(index + key.length(), url.length());
					bindTencent();
					// Hides the redirect page while the bind and login replies are awaited; the
					// dialog is not closed in this branch.
					webTencent.setVisibility(View.GONE);
				} else {
					if (null != openProgress && openProgress.isShowing()) {
						openProgress.closeDialog();
					}
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// 在开始加载网页时会回调
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 只有登录页所在的站点在带 local_obj 的页面里打开，其他链接交给浏览器
				if (Uri.parse(TencentActivity.this.url).getHost().equals(Uri.parse(url).getHost())) {
					view.loadUrl(url);
				} else {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
				// Returning true in both cases stops the WebView's own navigation; same-host links
				// are loaded explicitly above.
				return true;
			}
		});
		// 注册 local_obj 对象，网页可通过 showSource 方法回传 html 源码（4.2 以下的反射漏洞不注册）
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			webTencent.addJavascriptInterface(new InJavaScriptLocalObj(),
					"local_obj");
		}
	}

	/**
	 * Exposed to page JavaScript as local_obj.showSource; it only writes the received HTML to the
	 * debug log.
	 */
	final class InJavaScriptLocalObj {
		@JavascriptInterface
		public void showSource(String html) {// 获取html源码
			Log.d("HTML", html);
		}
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
				// Each branch checks tryAlertError first, and the next step runs only when it
				// returns false.
				if (!call.tryAlertError()) {
					tencentKey = call.getVal("addrKey");
					setView();
				}
				break;

			case MSG_BIND:
				call = (Kktv4Call) msg.obj;
				if (!call.tryAlertError()) {
					// A bind reply with any other code leaves the screen as is, with the WebView
					// already hidden.
					if (call.code == 0) {
						if(bindflag){
							TencentActivity.this.finish();
						}else{
							LoginTencent();
						}
					}
				}
				break;
			case MSG_LOGIN:
				call = (Kktv4Call) msg.obj;
				if (!call.tryAlertError()) {
					// Code 5 passes the same key to ThirdRegisterActivity as "rand" and closes
					// this screen; the code 0 test below is separate, not an else.
					if (call.code == 5) {
						Intent intent = new Intent();
						intent.setClass(TencentActivity.this,ThirdRegisterActivity.class);
						intent.putExtra("rand", tencentKey);
						startActivity(intent);
						finish();
					}
					if (call.code == 0) {
						Toast.makeText(TencentActivity.this,R.string.third_login_success, Toast.LENGTH_SHORT).show();

						// The user name is stored under "phone" and the refresh token under
						// "password".
						saveInfos("phone", call.getVal("userName"));
						saveInfos("password", call.getVal("refreshToken"));
						saveInfos("loginFlag", true);
						saveInfos("isLogin", true);
						// 推送别名和标签
						tag = new HashSet<String>();
						tag.add(call.getVal("userName"));
						// Called first with an empty alias and null tags, then with the user name
						// as both the alias and the only tag.
						JPushInterface.setAliasAndTags(getApplicationContext(),"", null);
						JPushInterface.setAliasAndTags(getApplicationContext(),call.getVal("userName"), tag);

						Intent intent = new Intent();
						// comeFlag 8, 0 or any unlisted value starts nothing and only closes the
						// login screens.
						if (comeFlag == 1) {
							intent.setClass(TencentActivity.this,KkyhMainActivity.class);
							intent.putExtra("selected", 2);
							startActivity(intent);
						} else if (comeFlag == 2) {
							intent.setClass(TencentActivity.this,ScanActivity.class);
							// Reads RESULT from the activity's launch intent, not from the local
							// one being built.
							intent.putExtra("RESULT",TencentActivity.this.intent.getStringExtra("RESULT"));
							startActivity(intent);
						}else if (comeFlag == 6) {
							intent.setClass(TencentActivity.this,PersonalInfo.class);
							startActivity(intent);
						}else if (comeFlag == 7) {
							intent.setClass(TencentActivity.this,Monitor.class);
							startActivity(intent);
						}else if (comeFlag == 8) {
							;
						}else if (comeFlag == 9) {
							intent.setClass(TencentActivity.this,CashYHActivity.class);
							startActivity(intent);
						}else if (comeFlag == 40) {
							intent.setClass(TencentActivity.this,HowAboutIntegral.class);
							intent.putExtra("selected", 3);
							startActivity(intent);
						}else if (comeFlag == 41) {
							intent.setClass(TencentActivity.this,DeliveryAddress.class);
							startActivity(intent);
						}
						// Also closes the LoginActivity held in its static field, so both login
						// screens leave the stack.
						LoginActivity.activity.finish();
						finish();
					}
				}
				break;
			}
		};
	};
	private Set<String> tag;
}
