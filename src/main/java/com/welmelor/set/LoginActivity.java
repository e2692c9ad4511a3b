/*
 * Signs a user in with phone and password, or hands off to a third-party login screen, then opens
 * a next screen chosen by the integer "flag" extra it was started with. login() reads and trims
 * both fields, sets the push alias to the phone number and sends an asynchronous Common.SignIn
 * call. Its reply comes back to the handler as MSG_LOGIN. On code 0 or 501 the handler stores the
 * phone number, refresh token and login flags, sends location and registration calls, then
 * finishes or starts the screen that flag selects. The back key and the back button use a second
 * flag table to decide where the user returns.
 */
package com.welmelor.set;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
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
import com.welmelor.third.RenRenActivity;
import com.welmelor.third.SinaActivity;
import com.welmelor.third.TencentActivity;
import com.welmelor.third.TencentWeiboActivity;
import com.welmelor.util.KKLog;
import com.welmelor.v3.KkyhMainActivity;
import com.welmelor.widget.LineEditText;
import com.welmelor.widget.OpenProgress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class LoginActivity extends BasicActivity{
	
	/**
	 * Set to this instance just before each third-party login screen is started; being static, it
	 * keeps that reference until it is overwritten.
	 */
	public static LoginActivity activity;
	private static String TAG = "LoginActivity";
	private static final int MSG_LOGIN = 3;
	private static final int MSG_GET_USER = 10;
	private ImageView ClearPhone;
	private ImageView ClearPwd;
	private LineEditText phoneEditText; 
	private EditText passwordEditText; 
	/**
	 * Static and written by login(); the MSG_LOGIN handler reads it later, so it holds whatever
	 * the latest login() call stored when the reply arrives.
	 */
	private static String phoneStr; 
	private static String passwordStr; 
	private Button button_submit;
	private ListView listView;
	private String[] name;
	private BaseAdapter adapter;
	/**
	 * Icons for the alternative-login rows. getAdapter pairs image[i] with name[i], so this array
	 * and name must keep the same order, and the three entries here set the row count.
	 */
	private int[] image = {R.drawable.ic_login_qq,R.drawable.ic_chk_sina_selected,R.drawable.ic_chk_qq_selected};
	private String regex = "^(120|13[0-9]|147|15[0-9]|18[0-9])[0-9]{8}$";//手机号正则
	/** 设置别名 */
	private Set<String> tag;
	private String monitor;
	private String share;
	private String personal;
	private Intent intent;
	/**
	 * Read from the starting intent's "flag" extra in onCreate, default 0. It picks the
	 * destination after a successful login and on back, and is forwarded to the register and
	 * third-party screens.
	 */
	private int flag;
	private OpenProgress openprogress;
	private AlertDialog dialog;
	private String push_notify;
	private String url;
	private RelativeLayout btn_log_back;
	private Button resetButton;
	private Button loginNew;
	/**
	 * Created with the activity, so it handles messages on the UI thread; both message kinds carry
	 * the Kktv4Call reply in msg.obj.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MSG_LOGIN:
					Kktv4Call v4call = (Kktv4Call) msg.obj;
					KKLog.i(LoginActivity.this, TAG, "======v4call====="+v4call.code);
					// Goes on only when tryAlertError() returns false; codes 0 and 501, the same
					// two listed in login(), then count as a successful sign-in.
					if(!v4call.tryAlertError()){
						if(v4call.getCode() == 0 || v4call.getCode() == 501){
							// The number typed at the latest login() call, read from the static
							// phoneStr.
							String phone = phoneStr;
							boolean loginFlag = true;
							/************************存储登录信息及位置信息**********************/
							saveInfos("phone", phone);
							// The "password" key gets the server's refreshToken, not the typed
							// password, so later reads of this key get the token.
							saveInfos("password", v4call.getVal("refreshToken"));
							saveInfos("loginFlag", loginFlag);
							saveInfos("isLogin", loginFlag);
							
							// Coordinates saved earlier under these keys are reported through
							// Common.SetLocal; this call and the next are sent without a handler,
							// so their replies are not handled here.
							double latitude   = readDoublePhones("mLatitude");
							double longitude   = readDoublePhones("mLongitude");
							
							Kktv4Call call1 = new Kktv4Call("Common.SetLocal");
							call1.pushReqVar("latitude",latitude+"");
							call1.pushReqVar("longitude",longitude+"");
							call1.pushReqVar("lang",Locale.getDefault().toString());
							call1.pushReqVar("country", Locale.getDefault().getCountry());
							// getRawOffset is in milliseconds, so dividing by 60000 gives minutes:
							// UTC+8 gives 28800000 / 60000 = 480. The raw offset leaves out
							// daylight saving.
							int timezone = TimeZone.getDefault().getRawOffset()/60000;
							call1.pushReqVar("timezone",timezone+"");
							call1.send();

							// Sent with the phone number after each successful sign-in; its code
							// list adds 42 to 0.
							Kktv4Call call = new Kktv4Call("Common.Order");
							call.pushReqVar("copNo","2318");
							call.pushReqVar("apiName2","Trade.Register");
							call.pushReqVar("userName",phone);
							call.pushReqVar("autoMobile","1");
							call.codes = ",0,42,";//42错误不弹框
							call.send();
							/*********************登录成功后跳转**********************/
							Intent intent = new Intent();
							// Flags 4, 5, 8, 9, 10, 11 and 12 only finish, returning to the
							// caller; their break leaves the switch before startActivity runs.
							// Flags 2, 6, 7, 40 and 41 open a specific screen, and any other flag
							// opens KkyhMainActivity with "selected" 2.
							if(flag == 2){//跳转到扫描页面
								intent.setClass(LoginActivity.this, ScanActivity.class);
								// Passes the caller's "RESULT" extra on to the scan screen.
								intent.putExtra("RESULT", LoginActivity.this.intent.getStringExtra("RESULT"));
							}else if(flag == 4){
								LoginActivity.this.finish();
								break;
							}else if(flag == 5){
								LoginActivity.this.finish();
								break;
							}else if(flag ==6){//跳转到基本信息
								intent.setClass(LoginActivity.this, PersonalInfo.class);
							}else if(flag == 7){
								intent.setClass(LoginActivity.this, Monitor.class);
							}else if(flag == 8){
								LoginActivity.this.finish();
								break;
							}else if(flag == 9){
								LoginActivity.this.finish();
								break;
							}else if(flag == 10){
								LoginActivity.this.finish();
								break;
							}else if(flag == 11){
								LoginActivity.this.finish();
								break;
							}else if(flag == 40){//跳转到积分页面
								intent.setClass(LoginActivity.this, HowAboutIntegral.class);
								intent.putExtra("selected",3);
							}else if(flag == 41){//跳转到收货地址页面
								intent.setClass(LoginActivity.this, DeliveryAddress.class);
							}else if(flag == 12){
								LoginActivity.this.finish();
								break;
							}else{
								intent.setClass(LoginActivity.this, KkyhMainActivity.class);
								intent.putExtra("selected",2);
							}
							
							// Finishing before starting the next screen keeps the login screen off
							// the back stack.
							LoginActivity.this.finish();
							startActivity(intent);	
						}
					}
					break;
				// Reply to loadUser(); only the userName value is kept.
				case MSG_GET_USER:
					Kktv4Call c = (Kktv4Call) msg.obj;
					String userName = c.getVal("userName");
					saveInfos("userName", userName);
					break;
			}

		}
	};
	
	/**获取个人信息*/
	public void loadUser(){
			Kktv4Call call = new Kktv4Call("CardUser.Get");
			// Asynchronous; the result reaches the handler as MSG_GET_USER.
			call.asyncSend(handler, MSG_GET_USER);
		}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built here, not in a field initialiser, because getString needs the activity's
		// resources, which a constructor-time initialiser cannot reach.
		name  = new String[]{getString(R.string.login_qq),getString(R.string.login_sina),getString(R.string.login_tencent)};
		intent = getIntent();
		// With no intent, flag stays 0, and a successful login then opens the main screen.
		if (intent != null) {
			flag = intent.getIntExtra("flag", 0);
		}
		setContentView(R.layout.login);
		// findView has to run after setContentView and before setView and clickView, which use the
		// views it looks up.
		findView();
		setView();
		clickView();
	}
	
	@Override
	public void findView() {
		listView = (ListView)findViewById(R.id.login_list);
		loginNew = (Button)findViewById(R.id.login_new);
		phoneEditText = (LineEditText)findViewById(R.id.login_phone);
		passwordEditText = (EditText)findViewById(R.id.login_password);
		button_submit = (Button)findViewById(R.id.login_submit);
		btn_log_back = (RelativeLayout)findViewById(R.id.login_back);
		ClearPhone = (ImageView)findViewById(R.id.clear_phone);
		ClearPwd = (ImageView)findViewById(R.id.clear_pwd);
		resetButton = (Button)findViewById(R.id.login_reset);
	}
	@Override
	public void setView() {
		//设置3rd信息
		adapter = getAdapter(image, name);
		listView.setAdapter(adapter);
		// Sizes the list to show every row at once; see setListViewHeight.
		setListViewHeight(listView);
		
	}
	@Override
	public void onBackPressed(){
		// Flag 1 returns to KkyhMainActivity with "selected" 2; flags 6, 7, 8 and 41 return to it
		// with "selected" 3; flag 40 opens HowAboutIntegral; any other flag only finishes. The
		// back button listener in clickView repeats this table, so the two should change together.
		if(flag == 1){
			Intent intent = new Intent();
			intent.setClass(this, KkyhMainActivity.class);
			intent.putExtra("selected", 2);
			finish();
			startActivity(intent);
		}else if(flag == 6 || flag == 7 || flag == 8){
			Intent intent = new Intent();
			intent.setClass(this, KkyhMainActivity.class);
			intent.putExtra("selected", 3);
			finish();
			startActivity(intent);
			this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		}else if(flag == 40){
			Intent intent = new Intent();
			intent.setClass(this, HowAboutIntegral.class);
			finish();
			startActivity(intent);
			this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		}else if(flag == 41){
			Intent intent = new Intent();
			intent.setClass(this, KkyhMainActivity.class);
			intent.putExtra("selected", 3);
			finish();
			startActivity(intent);
			this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		}else{finish();
			this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);}
	}

	@Override
	public void clickView() {
		//输入手机号后手机号输入框显示去除图标
		phoneEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Only a non-empty phone field shows the clear icon and switches loginNew's text
				// to login_text, which makes loginNew run login() instead of opening registration
				// (see its click listener).
				if(phoneEditText.getText().length() >= 0 && phoneEditText.getText().length() != 0){
					ClearPhone.setVisibility(View.VISIBLE);
					loginNew.setText(R.string.login_text);
				}else{
					ClearPhone.setVisibility(View.GONE);
					loginNew.setText(R.string.login_title_right_btn_text);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});

		//输入密码后按Enter键自动登录
		passwordEditText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// The key is consumed either way (down and up), but login only runs on key-down
				// while the input method reports itself active.
				if (keyCode == KeyEvent.KEYCODE_ENTER){   
				    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				    boolean isOpen = imm.isActive();//isOpen若返回true，则表示输入法打开
				    if (isOpen && event.getAction() == KeyEvent.ACTION_DOWN) {
				        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);//隐藏键盘
				        login();//自动登录
				    }
				    return true;  
				}
				return false;
			}
		});
		//输入密码后密码输入框显示去除图标
		passwordEditText.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				// The clear icon for the password is shown only while the field holds text.
				if(passwordEditText.getText().length() >= 0 && passwordEditText.getText().length() != 0){
					ClearPwd.setVisibility(View.VISIBLE);
				}else{
					ClearPwd.setVisibility(View.GONE);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
			
		});
		//点击手机号输入框后的去除图标
		ClearPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				phoneEditText.setText("");
			}
		});
		//点击密码输入框后的去除图标
		ClearPwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				passwordEditText.setText("");
			}
		});
		//返回键
		btn_log_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same routing as onBackPressed, flag for flag.
				if(flag == 7 || flag == 6 || flag == 8){
					Intent intent = new Intent();
					intent.setClass(LoginActivity.this, KkyhMainActivity.class);
					intent.putExtra("selected", 3);
					finish();
					startActivity(intent);
					LoginActivity.this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				}else if(flag ==40){
					Intent intent = new Intent();
					intent.setClass(LoginActivity.this, HowAboutIntegral.class);
					finish();
					startActivity(intent);
					LoginActivity.this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				}else if(flag ==41){
					Intent intent = new Intent();
					intent.setClass(LoginActivity.this, KkyhMainActivity.class);
					intent.putExtra("selected", 3);
					finish();
					startActivity(intent);
					LoginActivity.this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				}else if(flag == 1){
					Intent intent = new Intent();
					intent.setClass(LoginActivity.this, KkyhMainActivity.class);
					intent.putExtra("selected", 2);
					finish();
					startActivity(intent);
				}else{
					finish();
					LoginActivity.this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				}
			}
		});
		loginNew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button's current text decides its action. While it shows the register text,
				// which the phone watcher sets when the field is empty, it opens RegisterActivity
				// with flag forwarded; otherwise it runs login().
				if(loginNew.getText().toString().equals(getString(R.string.login_title_right_btn_text))){
					if(isConnecting()){
						Intent intent = new Intent();
						intent.putExtra("flag", flag);
						System.out.println("=========flag===="+flag);
						intent.setClass(LoginActivity.this, RegisterActivity.class);
						finish();
						startActivity(intent);
					}else{
						Toast.makeText(LoginActivity.this, R.string.no_net, Toast.LENGTH_SHORT).show();
					}
				}else{
					login();
				}
			}
		});
		//提交按钮
		button_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
				
			}
		});
		
		//重置按钮
				resetButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Unlike the register path, this does not finish, so the user comes back
						// to this login screen after a reset.
						if(isConnecting()){
							Intent intent = new Intent();
							intent.setClass(LoginActivity.this, ResetActivity.class);
							startActivity(intent);
						}else{
							Toast.makeText(LoginActivity.this, R.string.no_net, Toast.LENGTH_SHORT).show();
						}
					}
				});
		
		//其他登录方式
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions 0 to 2 match the rows built from image and name: QQ, Sina and Tencent
				// Weibo. Each branch stores this instance in the static activity field and
				// forwards flag, and these three the scan's "RESULT" for flag 2, before starting
				// the third-party screen.
				switch (position) {
				case 0:		//QQ登录
					Intent tencentIntent = new Intent();
					activity = LoginActivity.this;
					tencentIntent.putExtra("flag", flag);
					tencentIntent.putExtra("RESULT", intent.getStringExtra("RESULT"));
					tencentIntent.setClass(LoginActivity.this, TencentActivity.class);
					startActivity(tencentIntent);
					LoginActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					break;
				case 1:		//Sina微博登录
					Intent sinaIntent = new Intent();
					activity =LoginActivity.this;
					sinaIntent.putExtra("flag", flag);
					sinaIntent.putExtra("RESULT", intent.getStringExtra("RESULT"));
					sinaIntent.setClass(LoginActivity.this, SinaActivity.class);
					startActivity(sinaIntent);
					LoginActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					break;
				case 2:		//腾讯微博登录
					Intent qqIntent = new Intent();
					activity = LoginActivity.this;
					qqIntent.putExtra("flag", flag);
					qqIntent.putExtra("RESULT", intent.getStringExtra("RESULT"));
					qqIntent.setClass(LoginActivity.this, TencentWeiboActivity.class);
					startActivity(qqIntent);
					LoginActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					break;
				case 3:		//人人登录
					Intent renrenIntent = new Intent();
					activity = LoginActivity.this;
					renrenIntent.putExtra("flag", flag);
					renrenIntent.setClass(LoginActivity.this, RenRenActivity.class);
					startActivity(renrenIntent);
					break;
				default:
					break;
				}
			}
		});
	}
	
	/**
	 * 登录
	 */
	public void login(){
		// Both fields are trimmed, so input of only spaces counts as empty and is rejected with a
		// toast.
		phoneStr = phoneEditText.getText().toString().trim(); 
		passwordStr = passwordEditText.getText().toString().trim();
		// Connectivity is checked first, so without a network neither field is validated.
		if(isConnecting()){
			if("".equals(phoneStr)){
				Toast.makeText(LoginActivity.this, R.string.login_no_account_toast, Toast.LENGTH_LONG).show();
			}else if("".equals(passwordStr)){
				Toast.makeText(LoginActivity.this, R.string.login_no_password_toast, Toast.LENGTH_LONG).show();
			}else{
				/************************设置别名********************************/
				tag = new HashSet<String>();
				tag.add(phoneStr);
				JPushInterface.setAliasAndTags(getApplicationContext(), "", null);
				JPushInterface.setAliasAndTags(LoginActivity.this, phoneStr,tag);
				
				Kktv4Call v4call = new Kktv4Call("Common.SignIn");
				v4call.pushReqVar("tmnNo", "10000009");
				v4call.pushReqVar("optNo", phoneStr);
				v4call.pushReqVar("optPass", passwordStr);
				v4call.pushReqVar("type","android");
				// Lists 0 and 501 in the same comma-wrapped form as the Common.Order call; the
				// handler treats these same two codes as success.
				v4call.codes = ",0,501,";
				v4call.asyncSend(handler,MSG_LOGIN);
			}
		}else{
			Toast.makeText(LoginActivity.this, R.string.no_net, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 设置listView
	 */
	private BaseAdapter getAdapter(int[] image,String[] name){
		// Builds one map per icon with keys "image" and "name", which SimpleAdapter binds to the
		// icon and text views of login_type_item. The loop runs over image, so name needs at least
		// as many entries.
		ArrayList<HashMap<String,Object>> data = new ArrayList<HashMap<String,Object>> ();
		for (int i = 0; i < image.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("image", image[i]);
			map.put("name", name[i]);
			data.add(map);
		}
		return new SimpleAdapter(this, data, R.layout.login_type_item, 
				new String[]{"image","name"}, 
				new int[]{R.id.login_type_icon,R.id.login_type_text});
	}
	/**
	 * Measures each row unconstrained, adds the heights plus one divider between each pair of
	 * rows, and fixes the list's height to that total. For example, three rows of 100px with a 2px
	 * divider give 300 + 2 * 2 = 304. With no adapter or no rows it returns without changing the
	 * height.
	 */
	private void setListViewHeight(ListView listView) {
	    ListAdapter listAdapter = listView.getAdapter();
	    if (listAdapter == null || listAdapter.getCount() == 0) {
	        return;
	    }
	    int totalHeight = 0;
	    int len = listAdapter.getCount();
	    for (int i = 0; i < len; i++) {
	        View listItem = listAdapter.getView(i, null, listView);
	        listItem.measure(0, 0);
	        totalHeight += listItem.getMeasuredHeight();
	    }
	    ViewGroup.LayoutParams params = listView.getLayoutParams();
	    params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() -1));
	    listView.setLayoutParams(params);

	}

}
