/*
 * Shows the receipt of a finished purchase paid with points or with stored value. Its values come
 * from the reply held in KkyhNativeService.crossActivityV4Call and from the offer name and remark
 * in the intent. payType picks which amount and balance lines are filled. The button opens
 * CardTabActivity for the same company.
 */
package com.welmelor.yh;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welmelor.basic.BasicActivity;
import com.welmelor.card.CardTabActivity;
import com.welmelor.nv.Kktv4Call;
import com.welmelor.nv.Kktv4DP;
import com.welmelor.nv.KkyhNativeService;
import com.welmelor.nv.R;

public class KkyhBuyResultActivity extends BasicActivity {
	private static final int MSG_PAYKABAI= 1;
	
	private static String TAG = KkyhBuyResultActivity.class.getSimpleName();
	private TextView payResultCopName;
	private TextView payResultYhName;
	private TextView payResultYhDetail;
	private TextView payResultPrice;
	private TextView payResultAccount;
	private TextView payResultBalance;
	private TextView payResultTime;
	private String mid;
	private String copNo;
	/**
	 * "_PT" or "_SV" selects the lines set in setView; any other value leaves price and balance as
	 * the layout has them.
	 */
	private String payType;
	
	private Intent intent;
	private Button payResultLook;
	private ImageButton buyBack;
	
	private String buyName;
	private String buyRemark;
	private String copName;
	private String copImageUrl;
	private boolean flag=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent != null) {
			mid = intent.getStringExtra("mid");
			copNo = intent.getStringExtra("copNo");
			payType = intent.getStringExtra("payType");
			buyName = intent.getStringExtra("buyName");
			buyRemark = intent.getStringExtra("buyRemark");
		}
		// Extras are read first and the views are found before setView, which writes into them.
		setContentView(R.layout.kkyh_pay_result);
		findView();
		setView();
		clickView();
	}

	@Override
	public void clickView() {
		buyBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		payResultLook.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// The intent carries only copNo; if starting the activity fails, the error is
					// printed and the receipt stays on screen.
					intent=new Intent();
					intent.putExtra("copNo", copNo);
					intent.setClass(KkyhBuyResultActivity.this, CardTabActivity.class);
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}
	private void getPayInfo() {
		Kktv4Call v4call = new Kktv4Call("Member.Req");
		v4call.pushReqVar("copNo", copNo);
		v4call.pushReqVar("mobile",readInfos("phone"));
		v4call.pushReqVar("spec", "cop,copImage1");
		v4call.asyncSend(handler, MSG_PAYKABAI);
	}
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_PAYKABAI:
				Kktv4Call v4call = (Kktv4Call) msg.obj;
				if (!v4call.tryAlertError()) {
					Kktv4DP dp = new Kktv4DP();
					dp.retrieveFromV4Call(v4call, "0");
					copName=dp.getNameVal("cop");
					copImageUrl = dp.getURLVal("copImage1");
					flag=true;
				}
				break;

			default:
				break;
			}
		}
	};

	@Override
	public void findView() {
		payResultCopName=(TextView)findViewById(R.id.kkyh_pay_result_cop_name);
		payResultYhName=(TextView)findViewById(R.id.kkyh_pay_result_yh_name);
		payResultYhDetail=(TextView)findViewById(R.id.kkyh_pay_result_yh_detail);
		payResultPrice=(TextView)findViewById(R.id.kkyh_pay_result_yh_value);
		payResultAccount=(TextView)findViewById(R.id.kkyh_pay_result_yh_account);
		payResultBalance=(TextView)findViewById(R.id.kkyh_pay_result_yh_balance);
		payResultTime=(TextView)findViewById(R.id.kkyh_pay_result_yh_time);
		payResultLook=(Button)findViewById(R.id.pay_result_look);
		buyBack=(ImageButton)findViewById(R.id.store_list_back);
		
	}

	@Override
	public void setView() {
		// the result of the payment is handed over from the previous activity; it is gone when
		// the screen is made anew after the app's process was stopped, and then the screen closes
		Kktv4Call v4call=KkyhNativeService.crossActivityV4Call;
		if (v4call == null) {
			finish();
			return;
		}
		payResultCopName.setText(v4call.getNameVal("cop"));
		payResultYhName.setText(buyName);
		payResultYhDetail.setText(buyRemark);
		if ("_PT".equals(payType)) {
			// substring(0) returns the whole string, so the points are shown unchanged before the
			// unit text.
			payResultPrice.setText(v4call.getNameVal("tradePoints").substring(0)+getString(R.string.card_integral_balance));
			payResultBalance.setText(v4call.getNameVal("ptBalance")+getString(R.string.more_integral_balance_text1));
		}
		if ("_SV".equals(payType)) {
			// The first character of tradeAmount is dropped, so a six-character value shows as its
			// last five characters before the unit.
			payResultPrice.setText(v4call.getVal("tradeAmount").substring(1)+getString(R.string.detail_yuan));
			payResultBalance.setText(v4call.getVal("svBalance")+getString(R.string.detail_yuan));
		}
		// An empty cardNo is taken as no card, so the mobile number is shown; otherwise memberNo
		// is shown.
		if (v4call.getVal("cardNo").equals("")) {
			payResultAccount.setText(v4call.getVal("mobile"));
		}else{
			payResultAccount.setText(v4call.getVal("memberNo"));
		}
		// The time shown is the one in the reply, not the device clock.
		payResultTime.setText(v4call.getVal("time"));
	}
	
}
