/*
 * Runs a three-step phone registration screen: enter a number, confirm an SMS code, then set a
 * password. Each server request is a Kktv4Call sent with asyncSend to the shared handler, and the
 * message code in each reply decides the next request. The chain runs: existence check, SMS code
 * request, user creation, registration order, and finally sign-in, which stores the login data and
 * opens KkyhMainActivity. stepFlag tracks the visible step, and flag records whether the number
 * starts with 1; numbers that don't start with 1 skip the SMS step. Back handling walks the steps
 * backwards and, from the first step, returns to the main-screen tab chosen by comeFlag.
 */
package com.welmelor.set;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.welmelor.basic.BasicActivity;
import com.welmelor.nv.Kktv4Call;
import com.welmelor.nv.R;
import com.welmelor.util.KKLog;
import com.welmelor.v3.KkyhMainActivity;

import java.util.HashSet;
import java.util.Set;

/**
 * 类描述：注册
 */
public class RegisterActivity extends BasicActivity {
	private static String TAG = "RegisterActivity";
	private ImageButton regiseterBack;
	private LinearLayout first, secoud, third;
	private Button getCode, submitCode, submitButton;
	private TextView firstTextView, secoudTextView, thirdTextView, secondShow;
	private EditText phoneText, passwordText, passwordText2, codeText;
	/**
	 * phoneNumber is captured when the code button is pressed and reused by every later request.
	 * reqKey comes back with the SMS code and is sent again when the user is created.
	 */
	private String phoneNumber = "",reqKey;
	/**
	 * Accepts exactly 11 digits: a three-digit prefix (120, 13x, 147, 15x, 18x, or any of 200 to
	 * 999) followed by eight digits. For example, 13812345678 matches, but the 10-digit 1381234567
	 * does not.
	 */
	private String regex = "^(120|13[0-9]|147|15[0-9]|18[0-9]|[2-9][0-9]{2})[0-9]{8}$";
	/**
	 * Passwords must be 6 to 8 ASCII digits, so "12345a" fails even though its length is allowed.
	 */
	private String passregex = "^[0-9]{6,8}$";
	private String codeStr,password1,password2,uid;
	/**
	 * time is the click time of the latest code request. lastCodeTime is updated only after the
	 * number is confirmed unregistered, so a rejected or failed check does not start the 60-second
	 * wait.
	 */
	private long time,lastCodeTime = 0;
	/**
	 * Read from the "flag" extra, defaulting to 0. Only 1 and 8 open the main screen on leaving
	 * (with selected tab 2 or 3); any other value just finishes.
	 */
	private int comeFlag;
	/**
	 * 1 when the phone number starts with "1", otherwise 2. The phone text watcher sets it, and it
	 * chooses between the SMS path and a direct jump to the password step.
	 */
	private int flag = 1;
	/**
	 * The current step, 1 to 3; the back handlers use it to decide which layout to show again.
	 */
	private int stepFlag = 1;
	/**
	 * Each request passes its own message code to asyncSend, so the handler can tell which reply
	 * it is reading.
	 */
	private static final int MSG_LOADISREGISTER = 10;
	private static final int MSG_LOADCODE = 11;
	private static final int MSG_SUMMITREGISTER = 12;
	private static final int MSG_CREATEUSER = 13;
	private static final int MSG_LOGIN = 15;
	private Intent intent;
	private Set<String> tag;
	
	/**
	 * Created without a looper argument on the UI thread, so asyncSend replies are handled on the
	 * thread that owns the views. Each case casts msg.obj to the Kktv4Call that was sent and
	 * continues only when tryAlertError() returns false.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// 验证手机号是否注册过
			case MSG_LOADISREGISTER:
				Kktv4Call v4call = (Kktv4Call) msg.obj;
				KKLog.i(RegisterActivity.this, TAG, "======v4call====="
						+ v4call.code);
				if (!v4call.tryAlertError()) {
					// total is the count the reply reports for this mobile number;
					// Integer.parseInt throws NumberFormatException if the value is not a plain
					// integer.
					int total = Integer.parseInt(v4call.getVal("total"));
					if (total > 0) {
						Toast.makeText(RegisterActivity.this,R.string.register_registered,Toast.LENGTH_SHORT).show();
					} else {
						// The 60-second throttle starts only here, using the time stamped on the
						// click that triggered this check.
						lastCodeTime = time;
						String phone = phoneText.getText().toString();
						loadRegisterCode(phone);
					}
				}
				break;
			// 获取验证码成功
			case MSG_LOADCODE:
				Kktv4Call v4call1 = (Kktv4Call) msg.obj;
				KKLog.i(RegisterActivity.this, TAG, "======v4call====="
						+ v4call1.code);
				if (!v4call1.tryAlertError()) {
					// reqKey must be kept for loadCreateUser, which sends it together with the
					// typed code.
					reqKey = v4call1.getVal("reqKey");
					firstTextView.setBackgroundResource(R.drawable.register_first_n);
					secoudTextView.setBackgroundResource(R.drawable.register_secoud_s);
					first.setVisibility(View.GONE);
					secoud.setVisibility(View.VISIBLE);
					String phone1 = phoneText.getText().toString();
					// Masks the middle of the number by keeping characters 0–2 and everything from
					// index 7 on. For an 11-digit number, 13812345678 is shown as 138****5678
					// after the prompt text.
					secondShow.setText(RegisterActivity.this.getString(R.string.register_send_code)+phone1.substring(0, 3)+"****"+phone1.substring(7));
					// Moves from step 1 to step 2, matching the layouts just swapped.
					stepFlag++;
				}
				break;
			// 创建用户成功
			case MSG_CREATEUSER:
				Kktv4Call v4call2 = (Kktv4Call) msg.obj;
				if (!v4call2.tryAlertError()) {
					// loadSureRegisterCode needs the uid of the new user, so the second account
					// request can only start here.
					uid = v4call2.getVal("uid");
					//sureregiste
					loadSureRegisterCode();
				}
				break;
			//提交注册成功
			case MSG_SUMMITREGISTER:
				Kktv4Call v4call5 = (Kktv4Call) msg.obj;
				if (!v4call5.tryAlertError()) {
					// Signs in with the same number and password, so the user is logged in right
					// after registering.
					autoLogin();
				}
				break;
			case MSG_LOGIN:
				Kktv4Call v4call3 = (Kktv4Call) msg.obj;
				KKLog.i(RegisterActivity.this, TAG, "======v4call=====" + v4call3.code);
				if (!v4call3.tryAlertError()) {
					// Both 0 and 501 count as success here, matching the codes string set in
					// autoLogin.
					if(v4call3.getCode() == 0 || v4call3.getCode() == 501){
						saveInfos("phone", phoneNumber);
						// The value stored under "password" is the refreshToken from the reply,
						// not the typed password.
						saveInfos("password", v4call3.getVal("refreshToken"));
						saveInfos("loginFlag", true);
						saveInfos("isLogin", true);
						Toast.makeText(RegisterActivity.this, R.string.register_success,Toast.LENGTH_LONG).show();
						Intent mainIntent = new Intent();
						mainIntent.setClass(RegisterActivity.this, KkyhMainActivity.class);
						// selected 2 chooses the tab opened in KkyhMainActivity, the same value
						// used when leaving with comeFlag 1.
						mainIntent.putExtra("selected", 2);
						startActivity(mainIntent);
						finish();
					}
				}
				break;
			}
		}
	};

	//autoLogin
	private void autoLogin(){
		// Runs after the registration order succeeds; password1 still holds the password typed in
		// step 3.
		Kktv4Call v4call = new Kktv4Call("Common.SignIn");
		v4call.pushReqVar("tmnNo", "10000009");
		v4call.pushReqVar("optNo", phoneNumber);
		v4call.pushReqVar("optPass", password1);
		v4call.pushReqVar("type", "android");
		// codes lists 0 and 501 between commas; the MSG_LOGIN case accepts exactly these two
		// codes.
		v4call.codes =",0,501,";
		v4call.asyncSend(handler, MSG_LOGIN);
	}
	
	//loadIsRegisterCode
	private void loadIsRegister(String phone){
		// Asks the server whether the mobile number already has an account; the reply's "total"
		// decides whether an SMS code is requested.
		Kktv4Call v4call = new Kktv4Call("System.Order");
		v4call.pushReqVar("apiCopNo","0");
		v4call.pushReqVar("apiOptNo","OA");
		v4call.pushReqVar("apiName2","CardUser.ReqWithMobile");
		v4call.pushReqVar("mobile", phone);
		v4call.asyncSend(handler, MSG_LOADISREGISTER);
	}
	
	//loadRegisterCode
	private void loadRegisterCode(String phone){
		// Requests an SMS code for the number; the reply carries the reqKey used when the user is
		// created.
		Kktv4Call v4call = new Kktv4Call("Common.SMSToken");
		KKLog.i(this, TAG, "======获取验证码======");
		v4call.pushReqVar("masterType", "38");
		v4call.pushReqVar("masterNo", phone);
		v4call.asyncSend(handler, MSG_LOADCODE);
	}
	
	//loadCreateUser
	private void loadCreateUser(){
		// First of the two account requests. It sends the phone number as both user name and
		// mobile, the SMS code with its reqKey, and the password; its reply supplies the uid.
		Kktv4Call v4call = new Kktv4Call("CardUser.Create");
		v4call.pushReqVar("userName", phoneNumber);
		v4call.pushReqVar("verifyCode", codeStr);
		v4call.pushReqVar("reqKey", reqKey);
		v4call.pushReqVar("mode", "mobile");
		v4call.pushReqVar("mobile", phoneNumber);
		v4call.pushReqVar("pwd", password1);
		v4call.asyncSend(handler, MSG_CREATEUSER);
	}
	
	//loadSureRegisterCode
	private void loadSureRegisterCode(){
		// Second account request, started only from the MSG_CREATEUSER reply. It needs uid, and
		// its codes string lists 0 and 42 in the same comma form as autoLogin.
		Kktv4Call v4call = new Kktv4Call("Common.Order");
		v4call.pushReqVar("copNo", "2318");
		v4call.pushReqVar("apiName2", "Trade.Register");
		v4call.pushReqVar("userID", uid);
		v4call.pushReqVar("mobile", phoneNumber);
		v4call.pushReqVar("autoMobile", "1");
		v4call.pushReqVar("newPin", password1);
		v4call.pushReqVar("type", "android");
		v4call.codes = ",0,42,";
		v4call.asyncSend(handler, MSG_SUMMITREGISTER);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		intent = getIntent();
		if(intent != null){
			// When the extra is missing, comeFlag stays 0, so leaving the first step just finishes
			// without opening the main screen.
			comeFlag = intent.getIntExtra("flag", 0);
		}
		setContentView(R.layout.register);
		findView();
		setView();
		clickView();
	}

	// findView
	@Override
	public void findView() {
		regiseterBack = (ImageButton) findViewById(R.id.register_back);

		first = (LinearLayout) findViewById(R.id.register_first_layout);
		secoud = (LinearLayout) findViewById(R.id.register_secound_layout);
		third = (LinearLayout) findViewById(R.id.register_third_layout);

		getCode = (Button) findViewById(R.id.register_get_code);

		firstTextView = (TextView) findViewById(R.id.register_first_text);
		secoudTextView = (TextView) findViewById(R.id.register_second_text);
		thirdTextView = (TextView) findViewById(R.id.register_third_text);

		secondShow = (TextView) findViewById(R.id.register_second_show);

		phoneText = (EditText) findViewById(R.id.register_number);

		submitCode = (Button) findViewById(R.id.register_code_submit);
		codeText = (EditText) findViewById(R.id.register_code);

		submitButton = (Button) findViewById(R.id.register_submit);
		passwordText = (EditText) findViewById(R.id.register_password);
		passwordText2 = (EditText) findViewById(R.id.register_repassword);
	}

	// set Text
	@Override
	public void setView() {

	}

	// click View
	@Override
	public void clickView() {
		regiseterBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same navigation as onBackPressed, except that leaving from step 1 calls finish()
				// instead of super.onBackPressed().
				if (flag == 1) {
					// For numbers starting with 1, the steps go 1, 2, 3 and back one at a time.
					if (stepFlag == 2) {
						stepFlag--;
						first.setVisibility(View.VISIBLE);
						secoud.setVisibility(View.GONE);
						firstTextView
								.setBackgroundResource(R.drawable.register_first_s);
						secoudTextView
								.setBackgroundResource(R.drawable.register_secoud_n);
					} else if (stepFlag == 3) {
						stepFlag--;
						secoud.setVisibility(View.VISIBLE);
						third.setVisibility(View.GONE);
						thirdTextView
								.setBackgroundResource(R.drawable.register_third_n);
						secoudTextView
								.setBackgroundResource(R.drawable.register_secoud_s);
					} else if (stepFlag == 1) {
						if(comeFlag == 1){
							Intent mainIntent = new Intent();
							mainIntent.setClass(RegisterActivity.this, KkyhMainActivity.class);
							mainIntent.putExtra("selected", 2);
							startActivity(mainIntent);
						}
						if(comeFlag == 8){
							Intent mainIntent = new Intent();
							mainIntent.setClass(RegisterActivity.this, KkyhMainActivity.class);
							mainIntent.putExtra("selected", 3);
							startActivity(mainIntent);
						}
						finish();
					}
				} else {
					// Other numbers went from step 1 straight to step 3, so back jumps two steps
					// to the first layout.
					if (stepFlag == 3) {
						stepFlag -= 2;
						first.setVisibility(View.VISIBLE);
						third.setVisibility(View.GONE);
						thirdTextView
								.setBackgroundResource(R.drawable.register_third_n);
						firstTextView
								.setBackgroundResource(R.drawable.register_first_s);
					} else if (stepFlag == 1) {
						if(comeFlag == 1){
							Intent mainIntent = new Intent();
							mainIntent.setClass(RegisterActivity.this, KkyhMainActivity.class);
							mainIntent.putExtra("selected", 2);
							startActivity(mainIntent);
						}
						if(comeFlag == 8){
							Intent mainIntent = new Intent();
							mainIntent.setClass(RegisterActivity.this, KkyhMainActivity.class);
							mainIntent.putExtra("selected", 3);
							startActivity(mainIntent);
						}
						finish();
					}
				}
			}
		});

		phoneText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Only the first non-space character matters: "1" keeps the SMS path, and anything
				// else relabels the button and sets flag 2. An empty field leaves flag unchanged.
				String phoneInput = phoneText.getText().toString().trim();
				if (phoneInput.length() > 0) {
					String firstDigit = phoneInput.substring(0, 1);
					if (!"1".equals(firstDigit)) {
						getCode.setText(R.string.register_third);
						flag = 2;
					} else {
						getCode.setText(R.string.register_get_code);
						flag = 1;
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		getCode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The untrimmed text is used, so surrounding spaces make the regex check fail.
				phoneNumber = phoneText.getText().toString();
				if ("".equals(phoneNumber)) {
					Toast toast = Toast.makeText(RegisterActivity.this,
							R.string.login_no_account_toast, Toast.LENGTH_LONG);
					toast.show();
					phoneText.requestFocus();
				} else if (!phoneNumber.matches(regex)) {
					Toast.makeText(RegisterActivity.this,
							R.string.login_account_no_match, Toast.LENGTH_LONG)
							.show();
					phoneText.requestFocus();
				} else {
					if (flag == 1) {
						time = System.currentTimeMillis();
						// If a code was requested at t and the button is pressed again at t+30s,
						// 30000 is not over 60000, so only a toast is shown; at t+61s the check
						// runs again. lastCodeTime starts at 0, so the first click always passes.
						if(time - lastCodeTime > 60*1000){
							loadIsRegister(phoneNumber);
						}else{
							Toast.makeText(RegisterActivity.this, R.string.register_after,Toast.LENGTH_LONG).show();
						}
					} else {
						// Numbers not starting with 1 skip the existence check and the SMS code
						// and go straight to the password step.
						firstTextView.setBackgroundResource(R.drawable.register_first_n);
						thirdTextView.setBackgroundResource(R.drawable.register_secoud_s);
						first.setVisibility(View.GONE);
						third.setVisibility(View.VISIBLE);
						stepFlag+=2;
					}
				}

			}
		});

		submitCode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The code is checked here only for being non-empty; it reaches the server later
				// through loadCreateUser.
				codeStr = codeText.getText().toString().trim();
				if ("".equals(codeStr)) {
					Toast.makeText(RegisterActivity.this, R.string.register_code_toast, Toast.LENGTH_LONG).show();
					codeText.requestFocus();
				} else{
					secoud.setVisibility(View.GONE);
					third.setVisibility(View.VISIBLE);
					// The push alias and tags are set twice: first with an empty alias and null
					// tags, then with the phone number as the alias and as the only tag.
					JPushInterface.setAliasAndTags(RegisterActivity.this,"",null);
					tag = new HashSet<String>();
					tag.add(phoneNumber);
					JPushInterface.setAliasAndTags(RegisterActivity.this,phoneNumber,tag);
					secoudTextView
							.setBackgroundResource(R.drawable.register_secoud_n);
					thirdTextView
							.setBackgroundResource(R.drawable.register_secoud_s);
					stepFlag++;
				}
			}
		});

		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks run in order: empty fields, length 6 to 8, equality, digits only. The
				// first failure shows its toast and focuses its field. For example, "1234567"
				// typed twice passes every check and starts loadCreateUser, while "12345" stops at
				// the length check.
				password1 = passwordText.getText().toString().trim();
				password2 = passwordText2.getText().toString().trim();
				if ("".equals(password1)) {
					Toast.makeText(RegisterActivity.this, R.string.register_password_toast, Toast.LENGTH_LONG).show();
					passwordText.requestFocus();
				} else if ("".equals(password2)) {
					Toast.makeText(RegisterActivity.this, R.string.register_password_toast_again, Toast.LENGTH_LONG).show();
					passwordText2.requestFocus();
				} else if(password1.length()< 6 || password1.length()>8){
					Toast.makeText(RegisterActivity.this, R.string.register_password_length, Toast.LENGTH_LONG).show();
					passwordText.requestFocus();
				} else if (!password1.equals(password2)) {
					Toast.makeText(RegisterActivity.this, R.string.register_password_wrong, Toast.LENGTH_LONG).show();
					passwordText2.requestFocus();
				} else if (!password1.matches(passregex)) {
					Toast.makeText(RegisterActivity.this, R.string.register_password_regex, Toast.LENGTH_LONG).show();
					passwordText.requestFocus();
				}else{
					loadCreateUser();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		finish();
	}

	@Override
	public void onBackPressed() {
		// The back key mirrors the on-screen back button. From step 1 it opens the main screen for
		// comeFlag 1 or 8, then lets the default handling close this activity.
		if (flag == 1) {
			if (stepFlag == 2) {
				stepFlag--;
				first.setVisibility(View.VISIBLE);
				secoud.setVisibility(View.GONE);
				firstTextView
						.setBackgroundResource(R.drawable.register_first_s);
				secoudTextView
						.setBackgroundResource(R.drawable.register_secoud_n);
			} else if (stepFlag == 3) {
				stepFlag--;
				secoud.setVisibility(View.VISIBLE);
				third.setVisibility(View.GONE);
				thirdTextView.setBackgroundResource(R.drawable.register_third_n);
				secoudTextView
						.setBackgroundResource(R.drawable.register_secoud_s);
			} else if (stepFlag == 1) {
				if(comeFlag == 1){
					Intent mainIntent = new Intent();
					mainIntent.setClass(RegisterActivity.this, KkyhMainActivity.class);
					mainIntent.putExtra("selected", 2);
					startActivity(mainIntent);
				}
				if(comeFlag == 8){
					Intent mainIntent = new Intent();
					mainIntent.setClass(RegisterActivity.this, KkyhMainActivity.class);
					mainIntent.putExtra("selected", 3);
					startActivity(mainIntent);
				}
				super.onBackPressed();
			}
		} else {
			if (stepFlag == 3) {
				stepFlag -= 2;
				first.setVisibility(View.VISIBLE);
				third.setVisibility(View.GONE);
				thirdTextView.setBackgroundResource(R.drawable.register_third_n);
				firstTextView
						.setBackgroundResource(R.drawable.register_first_s);
			} else if (stepFlag == 1) {
				if(comeFlag == 1){
					Intent mainIntent = new Intent();
					mainIntent.setClass(RegisterActivity.this, KkyhMainActivity.class);
					mainIntent.putExtra("selected", 2);
					startActivity(mainIntent);
				}
				if(comeFlag == 8){
					Intent mainIntent = new Intent();
					mainIntent.setClass(RegisterActivity.this, KkyhMainActivity.class);
					mainIntent.putExtra("selected", 3);
					startActivity(mainIntent);
				}
				super.onBackPressed();
			}
		}
	}
}
