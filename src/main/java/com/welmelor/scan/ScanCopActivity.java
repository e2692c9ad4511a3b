/*
 * Merchant page opened from a scan. It uses the "mmCode" link and the "copNo" merchant number from
 * the launching intent. onCreate requests the merchant's name, image and description, and onResume
 * asks whether the logged-in user already holds the merchant's card. Both replies come back
 * through handler, which fills the views and sets total. total then decides whether kbButton opens
 * the card screen or requests a new card through getCopCard. wechatButton opens mmCode in one
 * specific app, or opens a download link when that app is absent.
 */
package com.welmelor.scan;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.welmelor.basic.BasicActivity;
import com.welmelor.card.CardTabActivity;
import com.welmelor.http.NetImageView;
import com.welmelor.nv.Kktv4Call;
import com.welmelor.nv.Kktv4DP;
import com.welmelor.nv.R;
import com.welmelor.set.LoginActivity;
import com.welmelor.util.KKLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 扫码跳转的页面
 */
public class ScanCopActivity extends BasicActivity {

	private Intent intent;

	private String wechatUrl;
	private String cop;

	/**
	 * 点击尝试微信，如果没有微信程序，则跳转下载界面，如果已经安装，则跳转特殊界面
	 */
	private Button wechatButton;
	/**
	 * 点击跳转集卡界面
	 */
	private Button kbButton;
	/**
	 * 商家图片
	 */
	private NetImageView copImage;
	/**
	 * 商家名称
	 */
	private TextView copName;
	/**
	 * 商家介绍
	 */
	private TextView copDesc;
	/**
	 * 返回按钮
	 */
	private ImageButton scanCopBack;

	/**
	 * Turns full-width brackets, exclamation mark, colon, comma, full stop and enumeration comma
	 * into ASCII, deletes 『 and 』, and trims. For example, "【A】：B" becomes "[A]:B".
	 */
	public static String stringFilter(String str) {
		String strTemp = str.replaceAll("【", "[").replaceAll("】", "]").replaceAll("！", "!").replaceAll("：", ":")
				.replaceAll("，", ",").replaceAll("。", ".").replaceAll("、", ",");
		String regEx = "[『』]";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(strTemp);
		return m.replaceAll("").trim();
	}

	private static String TAG = "ScanCopActivity";

	/**
	 * 返回程序，查询商户信息
	 */
	private static final int MSG_COP_INFO = 1;
	/**
	 * 查询是否被商户收录
	 */
	private static final int MSG_IS_MEMBER = 2;
	/**
	 * 领取会员卡
	 */
	private static final int MSG_COP_CARD = 3;
	Kktv4DP dp;

	/**
	 * Membership count. It is -1 until the membership reply is handled, then holds the parsed
	 * total, and is set to 1 after a card is issued. Any value above 0 opens the card screen
	 * directly.
	 */
	private int total = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wechat_cop_info);
		intent = this.getIntent();
		if (null != intent) {
			wechatUrl = intent.getStringExtra("mmCode");
			cop = intent.getStringExtra("copNo");
		}
		findView();
		setView();
		clickView();
		loadCopInfo();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The membership query runs only while total is still -1 and the user is logged in.
		// Otherwise the button label follows the known total, and both -1 and 0 show the get-card
		// label.
		if (readBooleanInfos("isLogin") && total < 0) {
			isMember();
		} else if (total > 0) {
			kbButton.setText(getString(R.string.scan_cop_kb));
		} else {
			kbButton.setText(getString(R.string.scan_cop_card));
		}
	}

	/**
	 * 是否已经被收录为会员
	 */
	public void isMember() {
		Kktv4Call v4Call = new Kktv4Call("Common.Order");
		v4Call.pushReqVar("apiName2", "Member.Req");
		v4Call.pushReqVar("userName", readInfos("phone"));
		v4Call.pushReqVar("copNo", cop);
		// The reply is handled under MSG_IS_MEMBER, which sets total.
		v4Call.asyncSend(handler, MSG_IS_MEMBER);
	}

	/**
	 * 加载商户信息
	 */
	public void loadCopInfo() {
		Kktv4Call v4call = new Kktv4Call("Company.Req");
		v4call.pushReqVar("copNo", cop);
		v4call.pushReqVar("spec", "cop,copImage2,copDesc");
		// count 1 from start 0 asks for a single row, which handler reads as row "0".
		v4call.pushReqVar("count", "1");
		v4call.pushReqVar("start", "0");
		v4call.asyncSend(handler, MSG_COP_INFO);
	}

	/**
	 * 领取会员卡
	 */
	public void getCopCard() {
		Log.e(TAG, "=======领取会员");
		Kktv4Call v4call = new Kktv4Call("Common.Order");
		v4call.pushReqVar("copNo", cop);
		v4call.pushReqVar("userName", readInfos("phone"));
		v4call.pushReqVar("apiName2", "Trade.Register");
		v4call.asyncSend(handler, MSG_COP_CARD);
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Kktv4Call v4call;
			switch (msg.what) {
			case MSG_COP_INFO:
				v4call = (Kktv4Call) msg.obj;
				KKLog.i(ScanCopActivity.this, TAG, "Async Return " + v4call.code);
				dp = new Kktv4DP();
				dp.retrieveFromV4Call(v4call, "0");
				// The image and the name keep their layout defaults when the reply lacks them. An
				// empty description is replaced with a fixed no-introduction text.
				if (dp.getURLVal("copImage2") != null && !"".equals(dp.getURLVal("copImage2"))) {
					copImage.setImageUrl(dp.getURLVal("copImage2"));
				}
				if (!"".equals(dp.getVal("copDesc"))) {
					copDesc.setText(getString(R.string.scan_cop_introduce) + dp.getVal("copDesc"));
				} else {
					copDesc.setText(
							getString(R.string.scan_cop_introduce) + getString(R.string.store_have_no_introduce));
				}
				if (!"".equals(dp.getNameVal("cop"))) {
					copName.setText(dp.getNameVal("cop"));
				}
				break;
			case MSG_IS_MEMBER:
				v4call = (Kktv4Call) msg.obj;
				KKLog.i(ScanCopActivity.this, TAG, "Async Return " + v4call.code);
				if (!v4call.tryAlertError()) {
					// total must be numeric here, because Integer.parseInt throws otherwise.
					total = Integer.parseInt(v4call.getVal("total"));
					if (total > 0) {
						kbButton.setText(R.string.scan_cop_kb);
					} else {
						kbButton.setText(R.string.scan_cop_card);
					}
				}
				break;
			case MSG_COP_CARD:
				v4call = (Kktv4Call) msg.obj;
				KKLog.i(ScanCopActivity.this, TAG, "Async Return " + v4call.code);
				// Code 42 shows the already-has-card toast without calling tryAlertError. Any
				// other code opens the card screen only when tryAlertError reports no error.
				if (v4call.code == 42) {
					Toast.makeText(ScanCopActivity.this, getString(R.string.scan_cop_had_card), Toast.LENGTH_LONG)
							.show();
				} else {
					if (!v4call.tryAlertError()) {
						Toast.makeText(ScanCopActivity.this, getString(R.string.scan_cop_success), Toast.LENGTH_LONG)
								.show();
						// Setting total to 1 makes later kbButton clicks go straight to the card
						// screen, and stops onResume from sending the membership query again.
						total = 1;
						kbButton.setText(getString(R.string.scan_cop_kb));
						Intent intent = new Intent();
						intent.setClass(ScanCopActivity.this, CardTabActivity.class);
						intent.putExtra("copNo", cop);
						startActivity(intent);
					}
				}
				break;
			}
		}
	};

	@Override
	public void onBackPressed() {
		ScanCopActivity.this.finish();
	}

	@Override
	public void clickView() {
		wechatButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PackageInfo packageInfo;
				try {
					// getPackageInfo throws NameNotFoundException when the package is absent. The
					// exception is mapped to null so the download branch runs.
					packageInfo = getPackageManager().getPackageInfo("com.tencent.mm", 0);
				} catch (PackageManager.NameNotFoundException e) {
					packageInfo = null;
					e.printStackTrace();
				}
				if (packageInfo == null) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					Uri uri = Uri.parse("http://dldir1.qq.com/foxmail/weixin43android.apk");
					intent.setData(uri);
					startActivity(intent);
				} else {
					System.out.println("已经安装");
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// setPackage limits the view intent to that one app, so the mmCode link is not
					// offered to other handlers.
					intent.setPackage("com.tencent.mm");
					Uri uri = Uri.parse(wechatUrl);
					intent.setData(uri);
					startActivity(intent);
				}
			}
		});
		kbButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (readBooleanInfos("isLogin")) {
					// 先判断是否获取了会员
					if (total > 0) {
						Intent intent = new Intent();
						intent.setClass(ScanCopActivity.this, CardTabActivity.class);
						intent.putExtra("copNo", cop);
						startActivity(intent);
					} else {
						getCopCard();
					}
				} else {
					// When the user is not logged in, the login screen is opened with flag 12 and
					// no card request is sent.
					Intent intent = new Intent();
					intent.putExtra("flag", 12);
					intent.setClass(ScanCopActivity.this, LoginActivity.class);
					startActivity(intent);
				}
			}
		});
		scanCopBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ScanCopActivity.this.finish();
			}
		});
	}

	@Override
	public void findView() {
		wechatButton = (Button) findViewById(R.id.scan_wechat_btn);
		kbButton = (Button) findViewById(R.id.scan_kb_btn);
		copImage = (NetImageView) findViewById(R.id.scan_cop_icon);
		copName = (TextView) findViewById(R.id.scan_cop_name);
		copDesc = (TextView) findViewById(R.id.scan_cop_desc);
		copDesc.setMovementMethod(ScrollingMovementMethod.getInstance());
		scanCopBack = (ImageButton) findViewById(R.id.scan_cop_back);
	}

	@Override
	public void setView() {
		// Only an empty mmCode hides the button; a null one leaves it visible.
		if ("".equals(wechatUrl)) {
			wechatButton.setVisibility(View.GONE);
		}
	}
}
