/*
 * Shows the signed-in member's points balance and routes to the points mall, the card screen or
 * login. onCreate starts a two-step load: loadMemberInfo sends an async request whose reply stores
 * memberID and memberNo and then calls loadAccountInfo. That second reply fills actTypeNo and
 * balance and calls setAccountBar. The order is required because the account request sends the
 * memberID taken from the first reply. Back, and any click not on the two layouts, reopen the main
 * activity with "selected" 3.
 */
package com.welmelor.more;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welmelor.basic.BasicActivity;
import com.welmelor.card.CardTabActivity;
import com.welmelor.nv.Kktv4Call;
import com.welmelor.nv.R;
import com.welmelor.set.LoginActivity;
import com.welmelor.v3.KkyhMainActivity;

public class HowAboutIntegral extends BasicActivity implements View.OnClickListener{
	
	private ImageButton btn_back;
	private RelativeLayout how_integral_layout, how_integral_content;
	private TextView text_how_integral_balance, balanceText;
	/**
	 * memberID is set only by the member reply and is needed by loadAccountInfo; memberNo is the
	 * card number, or the mobile number when the card number reads empty.
	 */
	private String  actTypeNo, memberID, memberNo;
	private int balance;
	/**
	 * Each value routes one async reply to its own branch in handler, so the two replies are never
	 * confused.
	 */
	private final int HOW_MSG_MEMBERINFO = 0;
	private final int HOW_MSG_ACCOUNTINFO = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.how_about_integral);
		findView();
		setView();
		clickView();
		// Runs after findView because the replies write into the views found there.
		loadMemberInfo();
		
	}

	@Override
	public void clickView() {
		btn_back.setOnClickListener(this);
		how_integral_layout.setOnClickListener(this);
		how_integral_content.setOnClickListener(this);
	}

	@Override
	public void findView() {
		btn_back = (ImageButton)findViewById(R.id.how_about_integral_back);
		how_integral_layout = (RelativeLayout)findViewById(R.id.how_integral_layout);
		text_how_integral_balance = (TextView)findViewById(R.id.how_integral_yu_e);
		how_integral_content = (RelativeLayout)findViewById(R.id.how_integral_content);
		balanceText = (TextView)findViewById(R.id.more_integral_balance_text1);
	}

	@Override
	public void setView() {
		
	}

	public void loadMemberInfo(){
		Kktv4Call v4call = new Kktv4Call("Member.Req");
		v4call.pushReqVar("spec", "mobile,cardNo,copImage1,cop,id");
		v4call.pushReqVar("copNo", "2318");
		// Only one record is requested, so the reply is read under index 0 ("0/id", "0/cardNo",
		// ...).
		v4call.pushReqVar("count", "1");
		v4call.asyncSend(handler,HOW_MSG_MEMBERINFO);
	}
	
	public void loadAccountInfo(){
		Kktv4Call v4call = new Kktv4Call("Member.ReqAccountStats");
		v4call.pushReqVar("sum", "PT");
		// This is called from the member-reply branch because memberID is only filled there.
		v4call.pushReqVar("memberID", memberID);
		v4call.asyncSend(handler,HOW_MSG_ACCOUNTINFO);
	}
	
	Handler handler=new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			switch(msg.what){
			case HOW_MSG_MEMBERINFO:
				Kktv4Call v4call = (Kktv4Call)msg.obj;
				memberID = v4call.getVal("0/id");
				// A member without a card number is identified by mobile. For example, if cardNo
				// reads "" then memberNo takes the "0/mobile" value.
				if (v4call.getVal("0/cardNo").equals("")) {
					memberNo = v4call.getVal("0/mobile");
				}else {
					memberNo = v4call.getVal("0/cardNo");
				}
				// The account request is chained here, after memberID has been stored.
				loadAccountInfo();
				break;
			case HOW_MSG_ACCOUNTINFO:
				Kktv4Call v4call2 = (Kktv4Call)msg.obj;
				actTypeNo = v4call2.getIDVal("0/actType");
				balance = v4call2.getIntVal("0/balance");
				setAccountBar();
				break;
			}
		}
	};
	
	public void setAccountBar(){
		// When the stored isLogin flag is true, the balance is printed as text (balance 250 gives
		// "250"). Otherwise the number view is hidden and the label shows the not-logged-in
		// string.
		if (readBooleanInfos("isLogin")) {
			text_how_integral_balance.setText(balance+"");
			balanceText.setVisibility(View.VISIBLE);
			balanceText.setText(R.string.more_integral_balance_text1);
		}else {
			text_how_integral_balance.setVisibility(View.GONE);
			balanceText.setText(R.string.no_login);
			balanceText.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onBackPressed() {
		// 我要返回
		finish();
		Intent intent = new Intent();
		// Calling finish first still lets startActivity run; this screen then closes instead of
		// staying under the main activity.
		intent.setClass(HowAboutIntegral.this, KkyhMainActivity.class);
		intent.putExtra("selected", 3);
		startActivity(intent);
	}
	
	@Override
	public void onClick(View v) {
		if (v == how_integral_layout) {
			//点此积分商城
			Intent intent = new Intent(HowAboutIntegral.this,KkyhMainActivity.class);
			intent.putExtra("selected", 1);
			intent.putExtra("flag", 10);
			finish();
			startActivity(intent);
			overridePendingTransition(R.anim.zoomout, R.anim.zoomin);
		}else if (v == how_integral_content) {
			//账户余额
			if (readBooleanInfos("isLogin")) {
				Intent intent = new Intent(this, CardTabActivity.class);
				intent.putExtra("copNo", "2318");
				startActivity(intent);
			}else {
				Intent intent = new Intent(HowAboutIntegral.this,LoginActivity.class);
				intent.putExtra("flag", 40);
				startActivity(intent);
				finish();
			}
			
		}else {
			// 我要返回
			finish();
			Intent intent = new Intent();
			intent.setClass(HowAboutIntegral.this, KkyhMainActivity.class);
			intent.putExtra("selected", 3);
			startActivity(intent);
		}
	}
	
}
