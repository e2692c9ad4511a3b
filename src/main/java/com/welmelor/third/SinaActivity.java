/*
 * Runs a web login in a WebView, then binds the account and optionally signs in. The steps chain
 * through the Handler. First, the server returns a key, which is appended to url and loaded. When
 * a finished page contains "code=", the code and key are sent to bind. After a bind with code 0,
 * the screen finishes in bind mode or otherwise signs in with the same key. Sign-in result 5 opens
 * ThirdRegisterActivity; result 0 saves credentials, sets push alias and tags, and opens a screen
 * chosen by the flag extra.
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

public class SinaActivity extends BasicActivity{
	
	private static final String TAG = "SinaActivity";
	private static final int MSG_BIND = 2;
	private static final int MSG_GET_KEY = 1;
	private static final int MSG_LOGIN = 3;
	
	private ImageButton sinaBack;
	private String url = "https://login.example/l?";
	private WebView webSina;
	private WebSettings ws;
	private Intent intent;
	
	/**
	 * Defaults to 0. After sign-in it picks the next screen: 1 is the main screen with selected 2,
	 * 2 is scan with RESULT forwarded, and 6, 7, 9, 40 and 41 are other screens. 8 and any
	 * unlisted value open nothing.
	 */
	private int comeFlag;//判断从哪个界面跳转而来的
	
	/**
	 * True when started with isUnbind true, as BinderActivity does; a successful bind then only
	 * closes this screen.
	 */
	private boolean bindflag = false;
	
	String code;
	/**
	 * 0 until code is captured, so the bind request is sent at most once.
	 */
	int flag = 0;
	/**
	 * Key from the login address reply. It is appended to url, sent as rand when binding and as
	 * exRand when signing in, and passed to registration.
	 */
	String sinaKey;
	private OpenProgress openProgress;
	
	private Set<String> tag;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.sina_open_layout);
		
		intent = getIntent();
		
		if(intent != null){
			// Both extras fall back to defaults when absent: bindflag false and comeFlag 0.
			bindflag = intent.getBooleanExtra("isUnbind", false);
			comeFlag = intent.getIntExtra("flag", 0);
		}
		findView();
		loadSina();
		clickView();
		
		// Closed by the first finished page without "code=", by the back key, or by the back
		// button.
		openProgress = new OpenProgress(this, getString(R.string.third_login_page));
		openProgress.showDialog();
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	public void loadSina(){
		Kktv4Call v4call = new Kktv4Call("Resource.Sina.LoginAddr"); // 新浪登录地址
		v4call.pushReqVar("masterType", "10");
		v4call.asyncSend(handler, MSG_GET_KEY);
	}
	
	public void bindSina(){
		Kktv4Call v4call = new Kktv4Call("Resource.Sina.BindTokenClient"); // 绑定新浪
		v4call.pushReqVar("code", code);
		v4call.pushReqVar("rand", sinaKey);
		v4call.asyncSend(handler, MSG_BIND);
	}
	
	public void loginSina(){
		Kktv4Call v4call = new Kktv4Call("Distro.HT.CommonSignIn"); // 登录新浪登录
		v4call.pushReqVar("tmnNo", "10000009");
		v4call.pushReqVar("exRand", sinaKey);
		// Codes 0 and 5 are listed here, and they are the two results the MSG_LOGIN branch acts
		// on.
		v4call.codes = ",0,5,";
		v4call.asyncSend(handler, MSG_LOGIN);
	}
	
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Kktv4Call v4call;
			switch (msg.what) {
			case MSG_GET_KEY:
				v4call = (Kktv4Call) msg.obj;
				if (!v4call.tryAlertError()) {
					sinaKey = v4call.getVal("addrKey");
					setView();
				}
				break;
				
			case MSG_BIND:
				v4call = (Kktv4Call) msg.obj;
				if (!v4call.tryAlertError()) {
					// Only code 0 continues. In bind mode the flow ends here; otherwise the bound
					// account is used to sign in.
					if(v4call.code == 0){
						if(bindflag){
							SinaActivity.this.finish();
							SinaActivity.this.overridePendingTransition(R.anim.fade, R.anim.hold);
						}else{
							loginSina();
						}
					}
				}
				break;
				
			case MSG_LOGIN:
				v4call = (Kktv4Call) msg.obj;
				if (!v4call.tryAlertError()) {
					// First sign-in for this account: registration gets the same key as rand, and
					// this screen finishes.
					if(v4call.code == 5){//第一次登录
						Intent intent = new Intent();
						intent.setClass(SinaActivity.this, ThirdRegisterActivity.class);
						intent.putExtra("rand", sinaKey);
						SinaActivity.this.startActivity(intent);
						SinaActivity.this.finish();
					}
					if(v4call.code == 0){
						Toast.makeText(SinaActivity.this, R.string.third_login_success, Toast.LENGTH_SHORT).show();
						
						tag = new HashSet<String>();
						tag.add(v4call.getVal("userName"));
						// Alias and tags are first cleared with an empty alias and null tags. They
						// are then set to the user name and a one-element tag set holding that
						// name.
						JPushInterface.setAliasAndTags(SinaActivity.this.getApplicationContext(), "", null);
						JPushInterface.setAliasAndTags(SinaActivity.this.getApplicationContext(), v4call.getVal("userName"), tag);
						
						Intent nextIntent = new Intent();
						if(comeFlag == 1){
							nextIntent.setClass(SinaActivity.this, KkyhMainActivity.class);
							nextIntent.putExtra("selected", 2);
							SinaActivity.this.startActivity(nextIntent);
						}else if(comeFlag == 2){
							nextIntent.setClass(SinaActivity.this, ScanActivity.class);
							// intent here is the launch intent field, because the local intent
							// from the code 5 block is out of scope. RESULT is therefore forwarded
							// from whoever started this screen.
							nextIntent.putExtra("RESULT", intent.getStringExtra("RESULT"));
							SinaActivity.this.startActivity(nextIntent);
						}else if(comeFlag == 6){
							nextIntent.setClass(SinaActivity.this, PersonalInfo.class);
							SinaActivity.this.startActivity(nextIntent);
						}else if(comeFlag == 7){
							nextIntent.setClass(SinaActivity.this, Monitor.class);
							SinaActivity.this.startActivity(nextIntent);
						}else if(comeFlag == 8){
							// 不跳转
						}else if(comeFlag == 9){
							nextIntent.setClass(SinaActivity.this, CashYHActivity.class);
							SinaActivity.this.startActivity(nextIntent);
						}else if(comeFlag == 40){
							nextIntent.setClass(SinaActivity.this, HowAboutIntegral.class);
							nextIntent.putExtra("selected", 3);
							SinaActivity.this.startActivity(nextIntent);
						}else if(comeFlag == 41){
							nextIntent.setClass(SinaActivity.this, DeliveryAddress.class);
							SinaActivity.this.startActivity(nextIntent);
						}

						// Finishes the Activity held in LoginActivity.activity. It then stores
						// userName as phone and refreshToken as password, with both login flags
						// set.
						LoginActivity.activity.finish();
						saveInfos("phone", v4call.getVal("userName"));
						saveInfos("password", v4call.getVal("refreshToken"));
						saveInfos("loginFlag", true);
						saveInfos("isLogin", true);
						SinaActivity.this.finish();
					}
				}
				break;
			}
		}
	};
	
	@Override
	public void onBackPressed() {
		//加载框显示时按返回键先关闭加载框
		if(openProgress != null && openProgress.isShowing()){
			openProgress.closeDialog();
		}else{
			SinaActivity.this.finish();
			SinaActivity.this.overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
		}
	}
	
	@Override
	public void clickView() {
		
		sinaBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Unlike the back key, this button closes any dialog and finishes in a single tap.
				if(openProgress != null && openProgress.isShowing()){
					openProgress.closeDialog();
				}
				SinaActivity.this.finish();
				SinaActivity.this.overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
			}
		});
	}
	
	@Override
	public void findView() {
		webSina = (WebView)findViewById(R.id.sina_web);
		sinaBack = (ImageButton)findViewById(R.id.sina_back);
	}

	@Override
	public void setView() {
		ws = webSina.getSettings();
		ws.setAllowFileAccess(false);
		// 这里需要注意一下这个必须得设置允许进行页面上的JS的操作
		ws.setJavaScriptEnabled(true);
		
		webSina.loadUrl(url + sinaKey);
		
		webSina.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				String regex = "code=";
				int index = url.indexOf(regex);
				// The first URL with "code=" after position 0 triggers the bind, and flag skips
				// later matches. For example, "...?code=xyz" gives code "xyz". Any other page
				// closes the progress dialog and nulls it, so it closes once.
				if (index > 0 && flag == 0){
					flag++;
					code = url.substring(
							index + regex.length(), url.length());
					bindSina();
					webSina.setVisibility(View.GONE);
				}else if(openProgress != null && openProgress.isShowing()){
					openProgress.closeDialog();
					openProgress = null;
				}
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading every link here keeps redirects inside the WebView, so the URL carrying
				// code reaches onPageFinished.
				view.loadUrl(url);
				return true;
			}
		});
		
	}
	
}
