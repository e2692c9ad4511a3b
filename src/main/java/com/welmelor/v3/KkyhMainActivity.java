/*
 * Hosts four screens as tabs and keeps a radio-button strip in step with them. onCreate adds the
 * tabs in a fixed order: 0 offers, 1 favourites, 2 card wallet, 3 more. It then opens the index
 * passed as the "selected" extra and checks the matching button, which also runs onCheckedChanged.
 * Choosing the card tab while signed out can start an automatic sign-in. Its reply comes back
 * through handler, which stores the outcome in the "user_info" preferences and then opens the card
 * tab. The save and read helpers all use those preferences, except readDoublePhones.
 */
package com.welmelor.v3;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.welmelor.nv.Kktv4Call;
import com.welmelor.nv.Kktv4Util;
import com.welmelor.order.MyCardActivity;
import com.welmelor.widget.OpenProgress;

import java.util.HashSet;
import java.util.Set;

public class KkyhMainActivity extends TabActivity implements
		RadioGroup.OnCheckedChangeListener {
	private static String TAG = "KkyhMainActivity";
	private Intent intent, iYh, iSc, iMore;
	private static Intent iKb;
	/**
	 * Tab index from the launching intent; it is 0, the first tab added, when the extra is absent.
	 */
	private int selected;
	/**
	 * Static, so handler and onCheckedChanged use whichever TabHost the latest onCreate stored
	 * here.
	 */
	private static TabHost tabhost;
	private RadioGroup mainTab;
	RadioButton radio;
	/**
	 * Picks the slide direction in onStart; it is false when the extra is missing.
	 */
	private boolean flag;
	/**
	 * Created only on the card tab's auto-login path, so it stays null until that path first runs.
	 */
	private OpenProgress openProgress;
	private static final int MSG_LOGIN = 1;
	public String USER_INFO = "user_info";
	public String PHONE_INFO = "phone_info";
	private Set<String> tag;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		intent = getIntent();
		if (intent != null) {
			selected = intent.getIntExtra("selected", 0);
			flag = intent.getBooleanExtra("flag", false);
		}
		try {
			mainTab = (RadioGroup) this.findViewById(R.id.main_tab);
			// The listener is attached before any tab exists, so the setChecked calls below
			// already go through onCheckedChanged.
			mainTab.setOnCheckedChangeListener(this);

			tabhost = this.getTabHost();

			// 优惠TAB
			iYh = new Intent(this, KkyhMainYHActivity.class);
			tabhost.addTab(tabhost
					.newTabSpec("iYh")
					.setIndicator(
							getResources().getString(R.string.main_yh),
							getResources().getDrawable(R.drawable.icon_1_n))
					.setContent(iYh));

			// 收藏TAB
			iSc = new Intent(this, KkyhMainSCActivity.class);
			iSc.putExtra("copid", "2318");
			iSc.putExtra("flag", 10);
			tabhost.addTab(tabhost
					.newTabSpec("iSc")
					.setIndicator(getResources().getString(R.string.main_sc),
							getResources().getDrawable(R.drawable.icon_3_n))
					.setContent(iSc));

			// 卡包TAB
			iKb = new Intent(this, MyCardActivity.class);
			tabhost.addTab(tabhost
					.newTabSpec("iKb")
					.setIndicator(
							getResources().getString(R.string.menu_kb),
							getResources().getDrawable(R.drawable.icon_4_n))
					.setContent(iKb));

			// 更多TAB
			iMore = new Intent(this, KkyhMainGDActivity.class);
			tabhost.addTab(tabhost
					.newTabSpec("iMore")
					.setIndicator(getResources().getString(R.string.more),
							getResources().getDrawable(R.drawable.icon_5_n))
					.setContent(iMore));
			// 选择TAB
			tabhost.setCurrentTab(selected);
			// Index order follows the addTab calls above. Checking a button re-enters
			// onCheckedChanged. For selected == 2, that sends the card tab through the sign-in
			// check, so a signed-out user with loginFlag stored and a non-empty server triggers
			// autonLogin right at start.
			if (selected == 2) {
				radio = (RadioButton) this.findViewById(R.id.radio_button3);
				radio.setChecked(true);
			}
			if (selected == 3) {
				radio = (RadioButton) this.findViewById(R.id.radio_button4);
				radio.setChecked(true);
			}
			if (selected == 1) {
				radio = (RadioButton) this.findViewById(R.id.radio_button2);
				radio.setChecked(true);
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}

	protected void onStart() {
		super.onStart();
		// When the launch passes flag=true, the left slide pair is used; otherwise the right pair
		// is used.
		if (flag) {
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

		} else {
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
		}

	}

	protected void onResume() {
		super.onResume();
	}

	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		// Runs on every pause, whatever flag was, so leaving always uses the left slide pair.
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		super.onPause();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		try {
			// Closes a dialog left from an earlier sign-in on any tab change, so it does not stay
			// over another tab.
			if (openProgress != null && openProgress.isShowing()) {
				openProgress.closeDialog();
			}
			switch (checkedId) {
			case R.id.radio_button0:
				tabhost.setCurrentTabByTag("iYh");
				break;
			case R.id.radio_button2:
				tabhost.setCurrentTabByTag("iSc");
				break;
			case R.id.radio_button3:
				// If signed in, the tab opens at once. Otherwise auto-login starts only when
				// getCurrentServer() is non-empty and loginFlag is stored true; in every other
				// case the tab opens without signing in.
				if(readBooleanInfos("isLogin")){
					tabhost.setCurrentTabByTag("iKb");
				}else{
					Kktv4Util kk = new Kktv4Util();
					String ec = kk.getCurrentServer();
					if (!"".equals(ec) && readBooleanInfos("loginFlag")) {
						openProgress = new OpenProgress(KkyhMainActivity.this,
								R.string.mine_logining_text);
						openProgress.showDialog();
						autonLogin();
					} else {
						tabhost.setCurrentTabByTag("iKb");
					}
				}
				break;
			case R.id.radio_button4:
				// the More tab was added with the others in onCreate
				tabhost.setCurrentTabByTag("iMore");
				break;
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 自动登录
	 * */
	private void autonLogin(){
		// A new set is built on each call and holds only the stored phone. The alias is first
		// cleared with an empty alias and null tags, then the phone is set as both alias and tag.
		tag = new HashSet<String>();
		tag.add(readInfos("phone"));
		JPushInterface.setAliasAndTags(getApplicationContext(), "", null);
		JPushInterface.setAliasAndTags(getApplicationContext(), readInfos("phone"), tag);
		// Sends the stored phone, and the stored password value as refreshToken. The reply is
		// posted to handler as MSG_LOGIN, with the call object in msg.obj.
		Kktv4Call v4call = new Kktv4Call("Common.SignIn");
		v4call.pushReqVar("optNo", readInfos("phone")+"");
		v4call.pushReqVar("refreshToken", readInfos("password")+"");
		v4call.pushReqVar("tmnNo", "10000009");
		// The handler below branches on 7, 0 and 501, the codes listed here.
		v4call.codes = ",0,7,501,";
		v4call.asyncSend(handler, MSG_LOGIN);
	}

	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_LOGIN: {
				Kktv4Call v4call = (Kktv4Call) msg.obj;
				// openProgress is always set before autonLogin runs, so it is non-null here. Any
				// reply closes it and opens the card tab, signed in or not.
				openProgress.closeDialog();
				// The code is read only when tryAlertError returns false. Code 7 clears loginFlag
				// and the password, so the next card-tab tap skips auto-login and opens the tab
				// directly.
				if (!v4call.tryAlertError()) {
					if (v4call.code == 7) {
						Toast.makeText(KkyhMainActivity.this,
								R.string.login_falure_message, Toast.LENGTH_SHORT).show();
						saveInfos("loginFlag",false);
						saveInfos("password","");
					} else if (v4call.code == 0 || v4call.code == 501) {
						saveInfos("isLogin",true);
						// The refreshToken from the reply replaces the stored password, so the
						// next autonLogin sends the new token.
						saveInfos("password",v4call.getVal("refreshToken"));

						// 侦码注册
						Kktv4Call v4call3 = new Kktv4Call("Common.Order");
						v4call3.pushReqVar("copNo", "2318");
						v4call3.pushReqVar("apiName2", "Trade.Register");
						v4call3.pushReqVar("userName", readInfos("phone"));
						v4call3.pushReqVar("autoMobile", "1");
						v4call3.codes = ",0,42,";
						// Uses send() rather than asyncSend, and its reply is not read here.
						v4call3.send();
					}
				}
				tabhost.setCurrentTabByTag("iKb");

			}
			}
		}
	};

	@Override
	public void onBackPressed() {
			super.onBackPressed();
	}
	
	/**
	 * Uses the same "user_info" file as USER_INFO. A missing key gives false, so isLogin and
	 * loginFlag both default to signed out.
	 */
	public boolean readBooleanInfos(String info) {
		SharedPreferences sp = this.getSharedPreferences("user_info",
				MODE_PRIVATE);
		boolean infos = sp.getBoolean(info, false);
		return infos;
	}

	/**
	 * commit() writes synchronously; its boolean result is ignored here and in the overloads
	 * below.
	 */
	public void saveInfos(String info, String infos) {
		SharedPreferences sp = this.getSharedPreferences(USER_INFO,
				MODE_PRIVATE);
		SharedPreferences.Editor spEd = sp.edit();
		spEd.putString(info, infos);
		spEd.commit();
	}

	public void saveInfos(String info, boolean flag) {
		SharedPreferences sp = this.getSharedPreferences(USER_INFO,
				MODE_PRIVATE);
		SharedPreferences.Editor spEd = sp.edit();
		spEd.putBoolean(info, flag);
		spEd.commit();
	}

	public void saveInfos(String info, int infos) {
		SharedPreferences sp = this.getSharedPreferences(USER_INFO,
				MODE_PRIVATE);
		SharedPreferences.Editor spEd = sp.edit();
		spEd.putInt(info, infos);
		spEd.commit();
	}

	public String readInfos(String info) {
		SharedPreferences sp = this.getSharedPreferences(USER_INFO,
				MODE_PRIVATE);
		String infos = sp.getString(info, "");
		return infos;
	}

	public String readInfos(String info, String defValue) {
		SharedPreferences sp = this.getSharedPreferences(USER_INFO,
				MODE_PRIVATE);
		String infos = sp.getString(info, defValue);
		return infos;
	}

	/**
	 * Unlike the other helpers, this reads "phone_info" and parses a stored string. A missing key
	 * yields 0.0, and a non-numeric value throws NumberFormatException.
	 */
	public double readDoublePhones(String info) {
		SharedPreferences sp = this.getSharedPreferences(PHONE_INFO,
				MODE_PRIVATE);
		String strDouble = sp.getString(info, "0.0");
		double infos = Double.parseDouble(strDouble);
		return infos;
	}
}
