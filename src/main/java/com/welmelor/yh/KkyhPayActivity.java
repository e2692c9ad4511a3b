/*
 * Shows an offer's details taken from the launching Intent, makes the user fetch an SMS
 * verification code, and then places the order with asynchronous Kktv4Call requests. onCreate
 * reads the extras before setView and clicker use them. The click listeners start the requests,
 * and replies come back through the handler under the MSG_* codes. A successful SMS reply sets
 * reqKey, which the buy button needs. A successful order reply is stored in the static
 * KkyhNativeService.crossActivityV4Call before KkyhBuyResultActivity starts and this screen
 * finishes.
 */
package com.welmelor.yh;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.welmelor.basic.BasicActivity;
import com.welmelor.nv.Kktv4Call;
import com.welmelor.nv.KkyhNativeService;
import com.welmelor.nv.R;
import com.welmelor.util.KKLog;

public class KkyhPayActivity extends BasicActivity {

	private static String TAG = KkyhPayActivity.class.getSimpleName();
	private String copNameStr, yhNameStr, remarkStr, price, itemcode, copNo,
			memberID;
	private TextView copName, yhName, remark, yhPrice, BalanceText,balanceText;
	private ImageButton buttonBack;
	private Button buttonCode, buySure;
	private long time;
	/**
	 * Time in milliseconds of the last accepted code request; 0 lets the next press through,
	 * because the current time is then far more than 60000 ms past it.
	 */
	private long lastCodeTime = 0;
	private Intent intent;
	/**
	 * reqKey stays null until a successful SMS token reply, and the buy button refuses to order
	 * while it is null.
	 */
	private String editToken, reqKey, pin, editPin;
	private EditText code, password;
	private String buySuccess;
	/**
	 * Read from the "payFlag" extra, default 0; only the value 1 selects the mall coupon API in
	 * doBuy.
	 */
	private int payFlag;
	int flag;
	private TableRow passwordLayout;
	private String actType;//游乐类型
	private String payType;//支付类型
	private String Integral_Balance;//账户余额
	private LinearLayout IntegralBalanceLayout;
	/**
	 * what-codes given to asyncSend, so that each reply reaches the matching case of handler.
	 */
	public final static int MSG_SMSTOKEN = 8;
	public final static int MSG_BUYOK = 9;
	public final static int MSG_PIN = 10;

	/**
	 * Requests the pay accounts for actType and copNo; the reply is delivered to handler with
	 * MSG_PIN.
	 */
	public void loadAccountList(){
		Kktv4Call v4call = new Kktv4Call("Member.ReqPayAccounts");
         
		v4call.pushReqVar("actType", actType) ;
		// String concatenation turns a null copNo into the text "null" rather than passing null.
		v4call.pushReqVar("copNo", copNo+"") ;
		v4call.pushReqVar("spec", "card,mobile,pin,cop,copImage1") ;
		v4call.asyncSend(handler, MSG_PIN);
	}
	@Override
	public void clickView() {
	}

	@Override
	public void findView() {
		copName = (TextView) findViewById(R.id.kkyh_pay_cop_name);
		yhName = (TextView) findViewById(R.id.kkyh_pay_yh_name);
		remark = (TextView) findViewById(R.id.kkyh_pay_yh_detail);
		yhPrice = (TextView) findViewById(R.id.kkyh_pay_yh_value);
		buttonBack = (ImageButton) findViewById(R.id.kkyh_pay_back);
		buttonCode = (Button) findViewById(R.id.kkyh_pay_get_code);
		buySure = (Button) findViewById(R.id.kkyh_pay_sure_button);
		code = (EditText) findViewById(R.id.kkyh_pay_edit_code);
		password = (EditText) findViewById(R.id.kkyh_pay_edit_password);
		passwordLayout = (TableRow) findViewById(R.id.kkyh_pay_password);
		BalanceText = (TextView) findViewById(R.id.kkyh_pay_integral_value);
		balanceText = (TextView) findViewById(R.id.kkyh_pay_balance);
		IntegralBalanceLayout = (LinearLayout) findViewById(R.id.integral_balance_layout);
	}

	@Override
	public void setView() {

		copName.setText(copNameStr);
		yhName.setText(yhNameStr);
		remark.setText(remarkStr);
		
		if("_PT".equals(payType)){
			password.setVisibility(View.GONE);
			
			// A missing price or balance extra shows as "null" followed by the resource suffix.
			yhPrice.setText(price+getString(R.string.more_integral_balance_text1));
			BalanceText.setText(Integral_Balance+getString(R.string.more_integral_balance_text1));
		}else if("_SV".equals(payType)){
			password.setVisibility(View.GONE);
			System.out.println("===price==price="+price + "==="+Integral_Balance);
			yhPrice.setText(price+getString(R.string.detail_yuan));
			BalanceText.setText(Integral_Balance+getString(R.string.detail_yuan));
		}
	}

	private Handler handler = new Handler() { 
		// Created while the activity is being constructed, so this handler runs on that thread's
		// looper and may touch views directly.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				
				Intent intent = new Intent();
				intent.putExtra("buyresult", buySuccess);
				intent.setClass(KkyhPayActivity.this, KkyhBuyResultActivity.class);
				startActivity(intent);
				finish();
				break;
			case MSG_SMSTOKEN:
				Kktv4Call v4call = (Kktv4Call) msg.obj;
				// A nonzero code is a failure; resetting lastCodeTime to 0 lets the user ask again
				// at once instead of waiting out the 60-second window.
				if (v4call.code != 0) {
					lastCodeTime = 0;
					Toast.makeText(KkyhPayActivity.this,
							R.string.order_ok_send_failure, Toast.LENGTH_SHORT)
							.show();
				} else {
					reqKey = v4call.getVal("reqKey");
					// Logs only whether a key arrived, not the key itself.
					KKLog.i(KkyhPayActivity.this, TAG, "=====reqKey====" + (reqKey != null));
				}
				break;
			case MSG_BUYOK:
				KkyhNativeService.crossActivityV4Call = (Kktv4Call)msg.obj;
				// When tryAlertError reports an error, lastBuyTime is reset to 0 so the next buy
				// press is not held back by the 5-second window.
				if (KkyhNativeService.crossActivityV4Call.tryAlertError()) {
					lastBuyTime = 0;
				} else {
					Intent intent1 = new Intent();
					intent1.putExtra("mid", memberID);
					intent1.putExtra("copNo", copNo);
					intent1.putExtra("payType", payType);
					intent1.putExtra("buyName", yhNameStr);
					intent1.putExtra("buyRemark", remarkStr);
					intent1.setClass(KkyhPayActivity.this, KkyhBuyResultActivity.class);
					startActivity(intent1);
					finish();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Asks for a verification code tied to memberID; the reply carries the reqKey that doBuy later
	 * sends back with the typed code.
	 */
	private void getSMSToken() {
		Kktv4Call v4call = new Kktv4Call("Common.SMSToken");
		v4call.pushReqVar("masterType", "17");
		v4call.pushReqVar("masterNo", memberID);
		v4call.asyncSend(handler, MSG_SMSTOKEN);
	}

	/**
	 * The order pairs the code typed by the user (mobTokenPin) with the reqKey from the SMS reply
	 * (mobTokenKey).
	 */
	private void doBuy() {
		Log.e(TAG, "00 "+itemcode);
		Kktv4Call v4call = new Kktv4Call("Common.Order");
		v4call.pushReqVar("copNo", copNo);
		v4call.pushReqVar("itemCode", itemcode);
		if (payFlag == 1) {
			v4call.pushReqVar("apiName2", "Trade.BuyCouponKKTMall");
		} else {
			v4call.pushReqVar("apiName2", "Trade.BuyCoupon");
		}
		v4call.pushReqVar("memberID", memberID);
		v4call.pushReqVar("mobTokenPin", code.getText().toString().trim());
		v4call.pushReqVar("mobTokenKey", reqKey);
		v4call.asyncSend(handler, MSG_BUYOK);
	}
	
	/**
	 * Time of the last order sent, used to drop repeat presses that come within 5000 ms.
	 */
	long lastBuyTime = 0;

	private void clicker() {
		buttonBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		buttonCode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				time = System.currentTimeMillis();
				KKLog.i(KkyhPayActivity.this, TAG, "=====time===="+""+time);
				KKLog.i(KkyhPayActivity.this, TAG, "=====lastCodeTime===="+""+lastCodeTime);
				KKLog.i(KkyhPayActivity.this, TAG, "=====time===="+""+(time-lastCodeTime));
				// Example: with lastCodeTime at 70000 and a press at 100000, the gap is 30000,
				// which is below 60000, so only a toast shows.
				if (time - lastCodeTime < 60000) {
					Toast.makeText(KkyhPayActivity.this,
							R.string.register_after, Toast.LENGTH_SHORT).show();
				} else {
					lastCodeTime = time;
					KKLog.i(KkyhPayActivity.this, TAG, "=====lastCodeTime===="+""+lastCodeTime);
					// 获得短信验证码
					getSMSToken();
				}
			}
		});

		buySure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A code must first have been requested successfully.
				if (reqKey == null) {
					Toast.makeText(KkyhPayActivity.this,
							R.string.order_ok_before_code, Toast.LENGTH_SHORT)
							.show();
				} else {
					editToken = code.getText().toString().trim();
					if ("".equals(editToken)) {
						Toast toast = Toast.makeText(KkyhPayActivity.this,
								R.string.register_code_toast,
								Toast.LENGTH_SHORT);
						toast.show();
					} else if (System.currentTimeMillis() - lastBuyTime > 5000) {
						lastBuyTime = System.currentTimeMillis();
						doBuy();
					}
				}
			}
		});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kkyh_pay);
		findView();
		// The balance layout is made visible only when an Intent is present.
		intent = getIntent();
		if (intent != null) {
			copNameStr = intent.getStringExtra("copName");
			copNo = intent.getStringExtra("copNo");
			yhNameStr = intent.getStringExtra("yhName");
			remarkStr = intent.getStringExtra("remark");
			memberID = intent.getStringExtra("member_id");
			Log.e(TAG, "=====yhNameStr==="+yhNameStr);
			Log.e(TAG, "=====yhNameStr==="+remarkStr);
			itemcode = intent.getStringExtra("itemcode");
			price = intent.getStringExtra("price");
			payFlag = intent.getIntExtra("payFlag", 0);
			Log.e(TAG, "==========payFlag==="+payFlag);
			actType = intent.getStringExtra("actType");
			// payType comes from the "actTypeId" extra, not from a "payType" extra.
			payType = intent.getStringExtra("actTypeId");
			IntegralBalanceLayout.setVisibility(View.VISIBLE);
			Integral_Balance = intent.getStringExtra("integral_balance");
		}
		setView();
		clicker();
	}

}
