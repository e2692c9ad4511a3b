/*
 * Shows a purchase screen for one item and moves it to a payment step. Details, the buyer's member
 * record, account balance and delivery address are each loaded by a chain of asynchronous
 * Kktv4Call requests. onCreate picks the first request from the numeric activityType extra. Each
 * reply lands in handler, which fills activityDP and the views, looks up the member, registers one
 * if none exists, and then fetches the balance. The next button checks those results and starts
 * KkyhPayActivity, or on the "54" branch runs a client payment reported to mHandler or hands the
 * order to KkyhAlipayActivity.
 */
package com.welmelor.yh;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welmelor.alipay.AlixId;
import com.welmelor.alipay.BaseHelper;
import com.welmelor.alipay.MobileSecurePayHelper;
import com.welmelor.alipay.MobileSecurePayer;
import com.welmelor.alipay.NetworkManager;
import com.welmelor.basic.BasicActivity;
import com.welmelor.more.DeliveryAddress;
import com.welmelor.nv.Kktv4Call;
import com.welmelor.nv.Kktv4DP;
import com.welmelor.nv.R;
import com.welmelor.widget.OpenProgress;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class KkyhSVPTBuyActivity extends BasicActivity {

	private static String TAG = "KkyhSVPTBuy";

	private RelativeLayout buyTypeClick;

	private RelativeLayout buyNext;

	private TextView buyType;

	/**
	 * Decimal code from the launching intent; onCreate parses it to choose the request and the
	 * next button compares it as the string "54".
	 */
	private String activityType;

	private String activityID;

	/**
	 * Id part of the item's payType, stored when the item details arrive; doPointOrder sends only
	 * the text before the first "-_".
	 */
	private String actType;

	private TextView yhName;

	private TextView yhDetail;

	private TextView yhPrice;

	private TextView copName;

	/**
	 * Set either from the lookup reply ("0/id") or from the registration reply ("memberID"), and
	 * then passed to the balance request and to the next screen.
	 */
	private String memberID;

	private String spec = "card,mobile,pin,cop,copImage1";

	/**
	 * Static, so the static addressHandler and the instance handler both overwrite the same first
	 * address record.
	 */
	private static Kktv4DP addressDP;

	private String PayMemberId;

	private String remark;

	private String yhname;

	private String yhprice;

	/**
	 * Stays null until a balance reply arrives; the next button reads null as still loading and ""
	 * as no account.
	 */
	private String BalanceValue;

	private Intent intent;

	private int start;

	private static RelativeLayout addressLayout;

	/**
	 * These codes tag each asynchronous reply so a handler can tell them apart; MSG_GETADDRESS and
	 * MSG_REQPAYACCOUNTS are also handled by addressHandler.
	 */
	private static final int MSG_GETMEMBERID = 3;

	private static final int MSG_GETADDRESS = 10;

	private static final int MSG_ORDERALIPAY = 1;

	private static final int MSG_REQPAYACCOUNTS = 2;

	private static final int MSG_PTMALL_INFO = 12;

	private static final int MSG_PATACT_INFO = 13;

	private static final int MSG_KKTPTMALL_INFO = 14;

	private static final int MSG_GROUPON_INFO = 16;

	private static final int MSG_TRADE_REGISTER = 17;

	private static final int MSG_WEBMALL_INFO = 15;

	private TextView buyBalanceText;

	private LinearLayout layout;

	private LinearLayout alipayLayout;

	private TextView alipayText;

	private static TextView buyAddress;

	private RelativeLayout alipayClientLayout;

	private RelativeLayout alipayWapLayout;

	private RadioButton alipayRadioButton;

	private RadioButton alipayWapRadioButton;

	private String stance;

	private String pvHash;

	public String masterType;

	private String copNo;

	private String copname;

	private String itemCode;

	private static Kktv4Call addressCall;

	/**
	 * Static and read here in two places: 2 selects points wording and the "PT" sum, and any other
	 * value selects currency wording and "SV".
	 */
	public static int flag = 0;

	private ImageButton homeButton;

	private LinearLayout IntegralBalanceLayout;

	private TextView IntegralBalanceValue;

	/**
	 * Set by onCreate from activityType: 2 for 55, 1 for 57, 3 for 60, and left 0 for 54;
	 * loadPayAccounts asks for "SV" only when it is 3.
	 */
	private int payFlag;

	private TextView PayTypeTitle;

	/**
	 * Holds the first record of the item-details reply; setView, getOrderInfo and the next button
	 * all read it, so they depend on that reply having arrived.
	 */
	private Kktv4DP activityDP;

	/**
	 * Static and starts as ""; the next button treats "" as no delivery address loaded when
	 * masterType is "5".
	 */
	private static String addressStr = "";

	OpenProgress openProgress;

	AlertDialog dialog;

	public int StrFlag;

	/**
	 * At most one payment progress dialog is kept here so closeProgress can dismiss it before a
	 * new one is shown.
	 */
	private ProgressDialog mProgress = null;

	private String data;

	private String payType;

	/**
	 * Static handler for address replies that do not go through this instance: a
	 * MSG_REQPAYACCOUNTS message calls reloadAddress, and the reply comes back here as
	 * MSG_GETADDRESS. It writes the static buyAddress, so findView must have run first.
	 */
	public static Handler addressHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			case MSG_GETADDRESS:
				addressCall = (Kktv4Call) msg.obj;
				addressDP = new Kktv4DP();
				addressDP.retrieveFromV4Call(addressCall, "0");
				// Here the total is read as a number, while the instance handler compares it as
				// the string "0"; both show the add-address prompt when the list is empty.
				if (addressCall.getIntVal("total") == 0) {
					buyAddress.setText(R.string.order_add_address);
				} else {
					// The label joins receiver, mobile and address with "--", for example
					// "Li--138…--Road 1"; the same text fills addressStr for the next button's
					// check.
					addressStr = addressDP.getVal("reciever") + "--"
							+ addressDP.getVal("mobile") + "--" + addressDP.getVal("address");
					buyAddress.setText(addressStr);
				}
				break;

			case MSG_REQPAYACCOUNTS:
				reloadAddress();
				break;

			default:
				break;

			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.kkyh_buy_svpt);

		// The activityType extra must hold a decimal string, because parseInt below throws on null
		// or non-numeric text; codes other than 54, 55, 57 and 60 send no request, so no details
		// ever load.
		intent = getIntent();

		if (intent != null) {
			activityType = intent.getStringExtra("activityType");
			activityID = intent.getStringExtra("activityID");
		}

		findView();

		Kktv4Call v4call;

		switch (Integer.parseInt(activityType)) {
		case 54:

			v4call = new Kktv4Call("Complex.Groupon.Req");
			// Every branch asks for the same field list and differs only in the API name and the
			// reply code, which picks the matching case in handler.
			v4call
					.pushReqVar(
							"spec",
							"payType,master,cop,tinyCap,cap,detCap,count,rule,content,buy,face,expiry,copImage1,thumb2,itemcode,activities");
			v4call.pushReqVar("id", activityID);
			v4call.asyncSend(handler, MSG_GROUPON_INFO);

			alipayText.setText(R.string.order_alipay_ok);

			break;

		case 55: // 积分商城

			v4call = new Kktv4Call("Complex.PointsMall.Req");
			v4call
					.pushReqVar(
							"spec",
							"payType,master,cop,tinyCap,cap,detCap,count,rule,content,buy,face,expiry,copImage1,thumb2,itemcode,activities");
			v4call.pushReqVar("id", activityID);
			v4call.asyncSend(handler, MSG_PTMALL_INFO);

			payFlag = 2;// 判断积分券还是增值券

			break;

		case 57:

			v4call = new Kktv4Call("Complex.KKTPointsMall.Req");
			v4call
					.pushReqVar(
							"spec",
							"payType,master,cop,tinyCap,cap,detCap,count,rule,content,buy,face,expiry,copImage1,thumb2,itemcode,activities");
			v4call.pushReqVar("id", activityID);
			v4call.asyncSend(handler, MSG_KKTPTMALL_INFO);

			payFlag = 1;

			break;

		case 60: // 网店

			v4call = new Kktv4Call("Complex.WebMall.Req");
			v4call
					.pushReqVar(
							"spec",
							"payType,master,cop,tinyCap,cap,detCap,count,rule,content,buy,face,expiry,copImage1,thumb2,itemcode,activities");
			v4call.pushReqVar("id", activityID);
			v4call.asyncSend(handler, MSG_WEBMALL_INFO);

			payFlag = 3;

			break;

		default:
			break;
		}

		homebuttonclick();

		click();

		// The progress dialog is created here but dismissed only when a MSG_REQPAYACCOUNTS reply
		// succeeds.
		openProgress = new OpenProgress(KkyhSVPTBuyActivity.this,
				R.string.order_dialog_prompt);
		dialog = openProgress.create();

		// The pay-type row is always hidden and the next button always shown on this screen.
		buyTypeClick.setVisibility(View.GONE);

		buyNext.setVisibility(View.VISIBLE);

	}

	private void homebuttonclick() {
		homeButton = (ImageButton) findViewById(R.id.order_back);
		homeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Runs on the UI thread and drives the loading chain: item details, then the member lookup or
	 * registration, then the balance. Each details case must set copNo and actType before calling
	 * loadMemberInfo, because the later member and balance cases read those fields.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Kktv4Call v4call;
			switch (msg.what) {

			case MSG_ORDERALIPAY:
				v4call = (Kktv4Call) msg.obj;
				// When tryAlertError reports a failure the reply is dropped, so stance and pvHash
				// keep their old values.
				if (!v4call.tryAlertError()) {
					stance = v4call.getVal("stance");
					pvHash = v4call.getVal("pvHash");
				}
				break;

			case MSG_REQPAYACCOUNTS:
				v4call = (Kktv4Call) msg.obj;
				if (!v4call.tryAlertError()) {
					// The balance is read from the first entry of the reply list; an empty value
					// leaves the old label text, but the balance row and the main layout are still
					// shown.
					BalanceValue = v4call.getVal("0/balance");
					IntegralBalanceLayout.setVisibility(View.VISIBLE);
					if (flag == 2) {
						if (!"".equals(BalanceValue))
							IntegralBalanceValue.setText(BalanceValue
									+ getString(R.string.more_integral_balance_text1));
					} else {
						if (!"".equals(BalanceValue))
							IntegralBalanceValue.setText(BalanceValue
									+ getString(R.string.detail_yuan));
					}
					dialog.dismiss();
					layout.setVisibility(View.VISIBLE);
				}
				break;

			case MSG_GETADDRESS:
				addressCall = (Kktv4Call) msg.obj;
				addressDP = new Kktv4DP();
				addressDP.retrieveFromV4Call(addressCall, "0");
				// The first address record is kept even when the list is empty; the address row is
				// made visible in both cases so the user can tap through to DeliveryAddress.
				if ("0".equals(addressCall.getVal("total"))) {
					buyAddress.setText(R.string.order_add_address);
				} else {
					addressStr = addressDP.getVal("reciever") + "--"
							+ addressDP.getVal("mobile") + "--" + addressDP.getVal("address");
					buyAddress.setText(addressStr);
				}
				addressLayout.setVisibility(View.VISIBLE);
				break;

			// The details cases differ only in the title string, the price unit (points here and
			// for 57, currency for 54 and 60) and whether the Alipay block is shown.
			case MSG_PTMALL_INFO: // 积分商城
				v4call = (Kktv4Call) msg.obj;
				activityDP = new Kktv4DP();
				activityDP.retrieveFromV4Call(v4call, "0");

				PayTypeTitle.setText(R.string.order_type1);

				yhPrice.setText(activityDP.getVal("buy")
						+ getString(R.string.more_integral_balance_text1));

				// masterType "5" is the only value that loads a delivery address, and the next
				// button requires one only in that case.
				masterType = activityDP.getIDVal("masterType");

				// masterType 为 5 时加载收货地址
				if ("5".equals(masterType)) {
					loadAddress();
				}
				// setView must run after activityDP is replaced, because it also stores itemCode
				// for the order requests.
				setView();

				actType = activityDP.getIDVal("payType");
				copNo = activityDP.getIDVal("cop");

				// 取得会员消息
				loadMemberInfo(activityDP.getIDVal("cop"));

				break;

			case MSG_KKTPTMALL_INFO:

				v4call = (Kktv4Call) msg.obj;
				activityDP = new Kktv4DP();
				activityDP.retrieveFromV4Call(v4call, "0");
				PayTypeTitle.setText(R.string.order_type2);
				yhPrice.setText(activityDP.getVal("buy")
						+ getString(R.string.more_integral_balance_text1));

				masterType = activityDP.getIDVal("masterType");

				// masterType 为 5 时加载收货地址
				if ("5".equals(masterType)) {
					loadAddress();
				}
				setView();

				actType = activityDP.getIDVal("payType");
				copNo = activityDP.getIDVal("cop");

				// 取得会员消息
				loadMemberInfo(activityDP.getIDVal("cop"));

				break;

			// A total of "0" means no member record was found for this company, so one is
			// registered with the stored phone number before the balance is asked for; otherwise
			// the first record's id is used directly.
			case MSG_GETMEMBERID:
				v4call = (Kktv4Call) msg.obj;
				if (!v4call.tryAlertError()) {
					if ("0".equals(v4call.getVal("total"))) {
						v4call = new Kktv4Call("Common.Order");
						v4call.pushReqVar("copNo", copNo);
						v4call.pushReqVar("apiName2", "Trade.Register");
						v4call.pushReqVar("userName", readInfos("phone")); // 手机号码
						v4call.pushReqVar("autoMobile", "1");
						v4call.pushReqVar("newPin", "");
						v4call.asyncSend(handler, MSG_TRADE_REGISTER);
					} else {

						memberID = v4call.getVal("0/id");

						loadPayAccounts(copNo, actType, memberID);
					}
				}
				break;

			// Registration success continues the same path as a found member, so both routes end
			// in loadPayAccounts.
			case MSG_TRADE_REGISTER:
				v4call = (Kktv4Call) msg.obj;
				if (!v4call.tryAlertError()) {
					memberID = v4call.getVal("memberID");

					loadPayAccounts(copNo, actType, memberID);
				}
				break;

			case MSG_GROUPON_INFO:
				v4call = (Kktv4Call) msg.obj;
				activityDP = new Kktv4DP();
				activityDP.retrieveFromV4Call(v4call, "0");

				PayTypeTitle.setText(R.string.order_type4);
				yhPrice.setText(activityDP.getVal("buy")
						+ getString(R.string.detail_yuan));

				masterType = activityDP.getIDVal("masterType");

				// masterType 为 5 时加载收货地址
				if ("5".equals(masterType)) {
					loadAddress();
				}
				setView();

				// Only the 54 branch shows the Alipay choice, matching the next button, which asks
				// for an Alipay choice only on that branch.
				alipayLayout.setVisibility(View.VISIBLE);

				actType = activityDP.getIDVal("payType");
				copNo = activityDP.getIDVal("cop");

				// 取得会员消息
				loadMemberInfo(activityDP.getIDVal("cop"));

				break;

			case MSG_WEBMALL_INFO: // 网店
				v4call = (Kktv4Call) msg.obj;
				activityDP = new Kktv4DP();
				activityDP.retrieveFromV4Call(v4call, "0");

				PayTypeTitle.setText(R.string.order_type3);

				yhPrice.setText(activityDP.getVal("buy")
						+ getString(R.string.detail_yuan));

				masterType = activityDP.getIDVal("masterType");

				// masterType 为 5 时加载收货地址
				if ("5".equals(masterType)) {
					loadAddress();
				}
				setView();

				actType = activityDP.getIDVal("payType");

				copNo = activityDP.getIDVal("cop");

				// 取得会员消息
				loadMemberInfo(activityDP.getIDVal("cop"));

				break;

			// Final step of the loading chain. The account type name decides the wording: "_PT"
			// shows points and "_SV" relabels the row and shows currency. An empty balance shows a
			// no-account message instead of a number.
			case MSG_PATACT_INFO:
				v4call = (Kktv4Call) msg.obj;
				Kktv4DP dp = new Kktv4DP();
				dp.retrieveFromV4Call(v4call, "0");

				System.out.println("=====mobile 哈哈=====" + dp.getNameVal("actType"));

				if ("_PT".equals(dp.getNameVal("actType"))) {
					BalanceValue = dp.getVal("balance");
					if (!"".equals(BalanceValue))
						IntegralBalanceValue.setText(BalanceValue
								+ getString(R.string.more_integral_balance_text1));
					else
						IntegralBalanceValue
								.setText(R.string.order_no_integral);
				} else if ("_SV".equals(dp.getNameVal("actType"))) {
					buyBalanceText.setText(R.string.order_value_balance);
					BalanceValue = dp.getVal("balance");
					if (!"".equals(BalanceValue))
						IntegralBalanceValue.setText(BalanceValue
								+ getString(R.string.detail_yuan));
					else
						IntegralBalanceValue.setText(R.string.order_no_value);
				}
				// The balance row is shown even when the type name matches neither case, and its
				// text is then left as it was.
				IntegralBalanceLayout.setVisibility(View.VISIBLE);
				break;
			default:
				break;

			}
		}
	};

	// 在该商家的预付款账户、积分账户里面有多少钱
	public void loadPayAccounts(String copNo, String payTypeNo,
			String memberId) {
		// payFlag 3 (activityType 60) asks for the "SV" sum; 0, 1 and 2 ask for "PT". The reply
		// goes to MSG_PATACT_INFO, not MSG_REQPAYACCOUNTS.
		Kktv4Call v4call = new Kktv4Call("Member.ReqAccountStats");
		if (payFlag == 3)
			v4call.pushReqVar("sum", "SV");
		else
			v4call.pushReqVar("sum", "PT");
		v4call.pushReqVar("memberID", memberId);
		v4call.asyncSend(handler, MSG_PATACT_INFO);

	}

	/**
	 * Static so it can be called without an instance; it reads only the first address (count 1
	 * from 0) and its reply goes to addressHandler.
	 */
	public static void reloadAddress() {
		int start = 0;
		Kktv4Call v4call = new Kktv4Call("CardUser.ReqAddress");
		v4call
				.pushReqVar("spec",
						"reciever,mobile,address,postcode,province,city,area,id,districtNo");
		v4call.pushReqVar("count", "1");
		v4call.pushReqVar("start", start + "");
		v4call.asyncSend(addressHandler, MSG_GETADDRESS);
	}

	/**
	 * Same request as reloadAddress, but the reply goes to the instance handler, which also
	 * reveals the address row.
	 */
	public void loadAddress() {
		start = 0;
		Kktv4Call v4call = new Kktv4Call("CardUser.ReqAddress");
		v4call
				.pushReqVar("spec",
						"reciever,mobile,address,postcode,province,city,area,id,districtNo");
		v4call.pushReqVar("count", "1");
		v4call.pushReqVar("start", start + "");
		v4call.asyncSend(handler, MSG_GETADDRESS);
	}

	/**
	 * Looks the member up by company number and mobile card type; the reply decides between
	 * registering a new member and using the found id.
	 */
	public void loadMemberInfo(String copNo) {
		Kktv4Call v4call = new Kktv4Call("Member.Req");
		v4call.pushReqVar("copNo", copNo);
		v4call.pushReqVar("spec", "mobile,cardNo,copImage1,cop,id");
		v4call.pushReqVar("cardType", "mobile");
		v4call.asyncSend(handler, MSG_GETMEMBERID);

	}

	/**
	 * Its reply only stores stance and pvHash in handler; any tryAlertError failure leaves both
	 * unchanged.
	 */
	public void doAlipayOrder() {
		Kktv4Call v4call = new Kktv4Call("Common.Order");
		v4call.pushReqVar("copNo", activityDP.getIDVal("cop"));
		v4call.pushReqVar("apiName2", "Trade.BuyCouponAlipay");
		v4call.pushReqVar("itemCode", itemCode);
		v4call.pushReqVar("preview", "1");
		v4call.asyncSend(handler, MSG_ORDERALIPAY);
	}

	/**
	 * Uses the static flag, not payFlag, to pick the sum, and its reply goes to
	 * MSG_REQPAYACCOUNTS.
	 */
	public void loadAccountInfo() {
		Kktv4Call v4call = new Kktv4Call("Member.ReqAccountStats");
		if (flag == 2)
			v4call.pushReqVar("sum", "PT");
		else
			v4call.pushReqVar("sum", "SV");
		v4call.pushReqVar("memberID", memberID);
		v4call.asyncSend(handler, MSG_REQPAYACCOUNTS);
	}

	public void doPointOrder() {
		Kktv4Call v4call = new Kktv4Call("Member.ReqPayAccounts");
		v4call.pushReqVar("copNo", copNo + "");
		v4call.pushReqVar("apiName2", "Trade.BuyCouponAlipay");
		v4call.pushReqVar("itemCode", itemCode);
		// split treats "-_" as a pattern, and index 0 is the text before its first match; for
		// "A-_B" it sends "A", and text without "-_" is sent whole.
		v4call.pushReqVar("actType", actType.split("-_")[0]);
		v4call.pushReqVar("mobile", readInfos("phone"));
		v4call.pushReqVar("spec", "card,mobile,pin,cop,copImage1");
		v4call.asyncSend(handler, MSG_REQPAYACCOUNTS);
	}

	@Override
	public void clickView() {

	}

	/**
	 * Wires the two Alipay rows as one choice group, opens DeliveryAddress from the address row,
	 * and validates before leaving the screen.
	 */
	private void click() {

		alipayClientLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Each row unchecks the other radio button before checking its own, so at most one
				// payment route is selected.
				if (alipayWapRadioButton.isChecked())
					alipayWapRadioButton.setChecked(false);

				alipayRadioButton.setChecked(true);

			}
		});

		alipayWapLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (alipayRadioButton.isChecked())
					alipayRadioButton.setChecked(false);

				alipayWapRadioButton.setChecked(true);

			}
		});

		addressLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				// DeliveryAddress receives flag 2; this screen does not read the result back, only
				// the address handlers update the label.
				intent.putExtra("flag", 2);
				intent.setClass(KkyhSVPTBuyActivity.this,
						DeliveryAddress.class);
				startActivity(intent);
			}
		});

		try {
			buyNext.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// The Alipay branch checks a route is chosen, then that an address exists when
					// masterType is "5", then splits into the client route and the other route.
					if ("54".equals(activityType)) {
						if ((!alipayRadioButton.isChecked())
								&& (!alipayWapRadioButton.isChecked())) {
							Toast.makeText(KkyhSVPTBuyActivity.this,
									R.string.order_alipay_type,
									Toast.LENGTH_SHORT).show();
						} else if ("".equals(addressStr)
								&& "5".equals(masterType)) {
							Toast.makeText(KkyhSVPTBuyActivity.this,
									R.string.order_address_text,
									Toast.LENGTH_SHORT).show();
						} else if (alipayRadioButton.isChecked()) {

							// 调用安全支付服务的移动支付
							MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(
									KkyhSVPTBuyActivity.this);
							// 检测安全支付服务是否安装
							boolean isMobile_spExist = mspHelper
									.detectMobile_sp();
							// When the secure payment service is not installed nothing further
							// happens here.
							if (isMobile_spExist) {
								// the order is sent and its answer awaited on a worker thread;
								// the payment starts back on the UI thread
								final String orderInfo = getOrderInfo();
								new Thread() {
									public void run() {
										try {
											String url = "https://pay.example/alipay/trade.php?";

											NetworkManager nm = new NetworkManager(
													KkyhSVPTBuyActivity.this);

											String strRequestData = nm
													.SendAndWaitResponse(orderInfo, url);

											// The reply is URL-decoded before it is passed to pay;
											// a network or decoding failure goes to the catch and
											// shows a toast on the UI thread.
											final String strRet = URLDecoder.decode(
													strRequestData, "utf-8");

											runOnUiThread(new Runnable() {
												public void run() {
													MobileSecurePayer msp = new MobileSecurePayer();
													boolean bRet = msp.pay(strRet, mHandler,
															AlixId.RQF_PAY,
															KkyhSVPTBuyActivity.this);
													// The waiting dialog is shown only when pay returns
													// true; closeProgress first drops any earlier
													// dialog.
													if (bRet) {
														closeProgress();
														mProgress = BaseHelper
																.showProgress(
																		KkyhSVPTBuyActivity.this,
																		null,
																		getString(R.string.order_alipaying),
																		false, true);
													}
												}
											});

										} catch (Exception e) {
											runOnUiThread(new Runnable() {
												public void run() {
													Toast
															.makeText(
																	KkyhSVPTBuyActivity.this,
																	R.string.remote_call_failed,
																	Toast.LENGTH_SHORT).show();
												}
											});
										}
									}
								}.start();

							}

						} else {
							// Passes the order on to KkyhAlipayActivity; delivery details are
							// added only when masterType is "5".
							Intent intent = new Intent();
							intent.setClass(KkyhSVPTBuyActivity.this,
									KkyhAlipayActivity.class);
							intent.putExtra("yhname", activityDP
									.getVal("tinyCap"));
							intent.putExtra("copName", activityDP
									.getNameVal("cop"));
							intent.putExtra("remark",
									activityDP.getVal("cap"));
							intent.putExtra("price", yhprice);
							intent.putExtra("itemCode", itemCode);
							intent.putExtra("memberID", memberID);
							if ("5".equals(masterType)) {
								intent.putExtra("logiAddr", addressDP.getVal("address"));
								intent.putExtra("logiMob", addressDP
										.getVal("mobile"));
								intent.putExtra("logiRecver", addressDP
										.getVal("reciever"));
							}

							intent
									.putExtra("copNo", activityDP
											.getIDVal("cop"));
							// This second "price" replaces the one set from yhprice above, so the
							// buy value is what the next screen receives.
							intent.putExtra("price", activityDP.getVal("buy"));
							// finish runs before startActivity, so this screen is not left under
							// the next one.
							finish();
							startActivity(intent);
						}

					} else {

						// Checks run in order: balance not yet loaded, no account, then price
						// against balance. For example a buy of "30" against a balance of "25.5"
						// shows the balance toast because 30 > 25.5.
						if (BalanceValue == null)
							Toast.makeText(KkyhSVPTBuyActivity.this,
									getString(R.string.order_wrating),
									Toast.LENGTH_SHORT).show();
						else if ("".equals(BalanceValue))
							Toast.makeText(KkyhSVPTBuyActivity.this,
									R.string.order_no_account,
									Toast.LENGTH_SHORT).show();
						else if ((Double.parseDouble(activityDP
								.getVal("buy"))) > Double
								.parseDouble(BalanceValue))
							Toast.makeText(KkyhSVPTBuyActivity.this,
									R.string.order_balance_toast,
									Toast.LENGTH_SHORT).show();
						else {
							// Hands all item, member and balance details to KkyhPayActivity;
							// payFlag tells it which of the mall branches started the purchase.
							Intent intent = new Intent(KkyhSVPTBuyActivity.this,
									KkyhPayActivity.class);
							intent.putExtra("copName", activityDP
									.getNameVal("cop"));
							intent.putExtra("copNo", activityDP
									.getIDVal("cop"));
							intent.putExtra("yhName", activityDP
									.getVal("tinyCap"));
							intent.putExtra("remark", activityDP
									.getVal("cap"));
							intent.putExtra("itemcode", activityDP
									.getVal("itemcode"));
							intent.putExtra("price", activityDP.getVal("buy"));
							intent.putExtra("actType", activityDP
									.getIDVal("payType"));
							intent.putExtra("actTypeId", activityDP
									.getNameVal("payType"));
							intent.putExtra("member_id", memberID);
							intent
									.putExtra("integral_balance", BalanceValue);
							intent.putExtra("payFlag", payFlag);
							finish();
							startActivity(intent);
						}
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the form body sent to the order server: subject and body are URL-encoded in UTF-8,
	 * while total_fee is appended as it is. If encoding fails, whatever was built so far is
	 * returned.
	 */
	String getOrderInfo() {
		String strOrderInfo = "";
		try {
			strOrderInfo = "subject="
					+ URLEncoder.encode(activityDP.getVal("tinyCap"), "utf-8");
			strOrderInfo += "&";
			strOrderInfo += "body="
					+ URLEncoder.encode(activityDP.getVal("cap"), "utf-8");
			strOrderInfo += "&";
			strOrderInfo += "total_fee=" + activityDP.getVal("buy");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return strOrderInfo;
	}

	/**
	 * Joins the ten-digit month-to-second timestamp with a random int and keeps the first 15
	 * characters: for example "0312143005" + "1234567890" gives "031214300512345". A negative int
	 * puts a minus sign among the kept characters.
	 */
	String getOutTradeNo() {
		SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss");
		Date date = new Date();
		String strKey = format.format(date);

		Random r = new Random();
		strKey = strKey + r.nextInt();
		strKey = strKey.substring(0, 15);
		return strKey;
	}

	@Override
	protected void onStart() {
		super.onStart();	
	}

	/**
	 * Receives the payment result text from MobileSecurePayer, tagged AlixId.RQF_PAY.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				String strRet = (String) msg.obj;
				Log.e(TAG, strRet);
				switch (msg.what) {
				case AlixId.RQF_PAY: {

					// The waiting dialog shown after pay started is closed before the result is
					// shown.
					closeProgress();

					BaseHelper.log(TAG, strRet);

					// 处理交易结果
					try {
						// 获取交易状态码

						String tradeStatus = "resultStatus={";
						// The status sits between "resultStatus={" and "};memo=": for
						// "resultStatus={9000};memo={}" the start is 0 + 14 = 14, the end is 18,
						// and substring gives "9000".
						int imemoStart = strRet.indexOf("resultStatus=");
						imemoStart += tradeStatus.length();
						int imemoEnd = strRet.indexOf("};memo=");
						tradeStatus = strRet.substring(imemoStart, imemoEnd);

						// i and j bracket the text of the result={...} part: from just after its
						// opening brace to the last closing brace.
						int i = strRet.indexOf("result={") + "result={".length();

						int j = strRet.lastIndexOf("}");

						// 根据订单状态进行处理
						if (tradeStatus.equals("9000")) {
							// Only "9000" is shown as success; any other status is shown as a
							// failure with the status appended.
							BaseHelper
									.showDialog(
											KkyhSVPTBuyActivity.this,
											getString(R.string.dialog_title),
											getString(R.string.order_alipay_success)
													+ tradeStatus,
											R.drawable.infoicon);
						} else {
							// 其他状态值则为支付失败
							BaseHelper
									.showDialog(
											KkyhSVPTBuyActivity.this,
											getString(R.string.dialog_title),
											getString(R.string.order_alipay_failure)
													+ tradeStatus,
											R.drawable.infoicon);
						}

					} catch (Exception e) {
						// If either marker is missing, substring throws and the raw result text is
						// shown in the dialog instead.
						e.printStackTrace();
						BaseHelper.showDialog(KkyhSVPTBuyActivity.this,
								getString(R.string.dialog_title), strRet,
								R.drawable.infoicon);
					}

				}
					break;

				}
				// An outer catch guards the cast and logging, so a non-string message object is
				// only printed.
				super.handleMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Safe to call repeatedly: the field is nulled after dismissing, so a second call does
	 * nothing.
	 */
	void closeProgress() {
		try {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void findView() {
		layout = (LinearLayout) findViewById(R.id.kkyh_buy_layout);

		buyTypeClick = (RelativeLayout) findViewById(R.id.kkyh_buy_type);

		buyNext = (RelativeLayout) findViewById(R.id.buy_next);

		copName = (TextView) findViewById(R.id.kkyh_buy_cop_name);

		yhName = (TextView) findViewById(R.id.kkyh_buy_yh_name);

		yhDetail = (TextView) findViewById(R.id.kkyh_buy_yh_detail);

		yhPrice = (TextView) findViewById(R.id.kkyh_buy_yh_value);

		buyType = (TextView) findViewById(R.id.kkyh_buy_type_text);

		PayTypeTitle = (TextView) findViewById(R.id.pay_type_title);

		IntegralBalanceValue = (TextView) findViewById(R.id.integral_balance_value);

		IntegralBalanceLayout = (LinearLayout) findViewById(R.id.buy_integral);

		buyBalanceText = (TextView) findViewById(R.id.buy_balance_text);

		// addressLayout and buyAddress are static, so addressHandler writes into the views of the
		// most recently created instance.
		addressLayout = (RelativeLayout) findViewById(R.id.kkyh_buy_address_layout);

		buyAddress = (TextView) findViewById(R.id.kkyh_buy_address);

		alipayText = (TextView) findViewById(R.id.kkyh_alipay_text);

		alipayLayout = (LinearLayout) findViewById(R.id.kkyh_alipay_layout);

		alipayClientLayout = (RelativeLayout) findViewById(R.id.alipay_client_layout);
		alipayWapLayout = (RelativeLayout) findViewById(R.id.alipay_wap_layout);

		alipayRadioButton = (RadioButton) findViewById(R.id.alipay_client_radio);
		alipayWapRadioButton = (RadioButton) findViewById(R.id.alipay_wap_radio);
	}

	/**
	 * Called from every details case after activityDP is replaced; besides filling the labels it
	 * sets itemCode, which the order requests and the Alipay hand-off read.
	 */
	@Override
	public void setView() {

		copName.setText(activityDP.getNameVal("cop"));

		yhName.setText(activityDP.getVal("tinyCap"));

		yhDetail.setText(activityDP.getVal("cap"));

		itemCode = activityDP.getVal("itemcode");
	}
}
