/*
 * Builds an account from the phone and password typed here, bound to the rand extra of the
 * starting intent, and then signs in with that rand. A click checks both fields and calls
 * createUser. When CardUser.Create succeeds, the handler calls login. When the sign-in reply
 * succeeds, it stores the user keys, sets the JPush alias and tag, closes any LoginActivity and
 * opens KkyhMainActivity. Both requests reply through the one handler, and msg.what tells them
 * apart.
 */
package com.welmelor.third;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.welmelor.basic.BasicActivity;
import com.welmelor.nv.Kktv4Call;
import com.welmelor.nv.R;
import com.welmelor.set.LoginActivity;
import com.welmelor.v3.KkyhMainActivity;

import java.util.HashSet;
import java.util.Set;

/**
 * 第三方账号第一次登录时注册: 用手机号和密码建一个与第三方账号(rand)绑定的账号, 然后登录
 */
public class ThirdRegisterActivity extends BasicActivity {

	private static final int MSG_CREATEUSER = 1;
	private static final int MSG_LOGIN = 2;
	private EditText nickText;
	private EditText passText;
	private Button registerButton;
	private String rand;
	private String phone;
	/**
	 * A phone must be 11 digits: one of the listed three-digit prefixes, then eight digits. For
	 * example, 13800000001 passes as 138 plus 00000001, while 12800000001 fails because 128 is not
	 * a listed prefix.
	 */
	private String regex = "^(120|13[0-9]|147|15[0-9]|18[0-9])[0-9]{8}$";
	/**
	 * Passwords are six to eight digits and nothing else: 123456 passes, while 12345 or abc123
	 * fail.
	 */
	private String passregex = "^[0-9]{6,8}$";
	private Set<String> tag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tencent_register);
		// rand is read once here, and both createUser and login send it as exRand, so the starting
		// intent must carry it.
		rand = getIntent().getStringExtra("rand");
		findView();
		setView();
		clickView();
	}

	/**
	 * Replies of both requests arrive here with the call itself as msg.obj. tryAlertError returns
	 * true, and toasts the server's message, when the reply is an error, so each step goes on only
	 * after a success.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Kktv4Call v4call = (Kktv4Call) msg.obj;
			switch (msg.what) {
			case MSG_CREATEUSER:
				if (!v4call.tryAlertError()) {
					// Sign-in goes by rand, which the create request has just bound to the new
					// account, so it must come after that request succeeds.
					login();
				}
				break;
			case MSG_LOGIN:
				if (!v4call.tryAlertError()) {
					Toast.makeText(ThirdRegisterActivity.this, R.string.third_login_success, Toast.LENGTH_SHORT).show();
					saveInfos("phone", v4call.getVal("userName"));
					// The refreshToken from the reply is stored under the password key, just as
					// AppTest.signIn stores it.
					saveInfos("password", v4call.getVal("refreshToken"));
					saveInfos("loginFlag", true);
					saveInfos("isLogin", true);
					tag = new HashSet<String>();
					tag.add(v4call.getVal("userName"));
					// The first call sends an empty alias; the second sets the alias, and a single
					// tag, to the signed-in user name.
					JPushInterface.setAliasAndTags(getApplicationContext(), "", null);
					JPushInterface.setAliasAndTags(getApplicationContext(), v4call.getVal("userName"), tag);
					// LoginActivity.activity is a static reference; finishing it keeps the login
					// screen from staying below the main tabs.
					if (LoginActivity.activity != null) {
						LoginActivity.activity.finish();
					}
					Intent intent = new Intent();
					intent.setClass(ThirdRegisterActivity.this, KkyhMainActivity.class);
					intent.putExtra("selected", 2);
					// This screen finishes before the main tabs start; the selected extra of 2
					// picks the tab they open on.
					finish();
					startActivity(intent);
				}
				break;
			}
		}
	};

	/** 建立与第三方账号绑定的账号 */
	private void createUser(String password) {
		Kktv4Call v4call = new Kktv4Call("CardUser.Create");
		v4call.pushReqVar("userName", phone);
		v4call.pushReqVar("mobile", phone);
		v4call.pushReqVar("pwd", password);
		v4call.pushReqVar("mode", "sns");
		v4call.pushReqVar("exRand", rand);
		v4call.asyncSend(handler, MSG_CREATEUSER);
	}

	private void login() {
		Kktv4Call v4call = new Kktv4Call("Distro.HT.CommonSignIn");
		v4call.pushReqVar("tmnNo", "10000009");
		v4call.pushReqVar("exRand", rand);
		v4call.asyncSend(handler, MSG_LOGIN);
	}

	@Override
	public void setView() {
	}

	@Override
	public void findView() {
		nickText = (EditText) findViewById(R.id.tencent_register_nick);
		passText = (EditText) findViewById(R.id.tencent_register_pass);
		registerButton = (Button) findViewById(R.id.tencent_register_btn);
	}

	@Override
	public void clickView() {
		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// phone is kept in a field because createUser reads it after the click.
				phone = nickText.getText().toString().trim();
				String password = passText.getText().toString().trim();
				// The checks run in order and only the first failure is toasted; nothing is sent
				// until all of them pass.
				if ("".equals(phone)) {
					Toast.makeText(ThirdRegisterActivity.this, R.string.login_no_account_toast, Toast.LENGTH_SHORT).show();
				} else if (!phone.matches(regex)) {
					Toast.makeText(ThirdRegisterActivity.this, R.string.login_account_no_match, Toast.LENGTH_SHORT).show();
				} else if (!password.matches(passregex)) {
					Toast.makeText(ThirdRegisterActivity.this, R.string.register_password_regex, Toast.LENGTH_SHORT).show();
				} else {
					createUser(password);
				}
			}
		});
	}
}
