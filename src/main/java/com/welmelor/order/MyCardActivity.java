/*
 * Runs the account screen shown inside a parent activity: it shows login state and the saved-item
 * count, and sends account requests whose replies come back through one Handler. Most entries need
 * the saved "isLogin" flag and otherwise send the user to LoginActivity. A member-card or goods
 * request answered with code 5 starts a chain: sign out, then log in again with the stored phone
 * and token, then resend the request. The loginOutType field carries that chain across the
 * asynchronous replies. selectCount counts retries after failed requests.
 */
package com.welmelor.order;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.welmelor.basic.BasicActivity;
import com.welmelor.kb.BindingVipActivity;
import com.welmelor.more.DeliveryAddress;
import com.welmelor.more.Monitor;
import com.welmelor.more.PersonalInfo;
import com.welmelor.nv.Kktv4Call;
import com.welmelor.nv.R;
import com.welmelor.set.LoginActivity;
import com.welmelor.set.OfflineActivity;
import com.welmelor.sqlite.CollectDao;
import com.welmelor.sqlite.LocalYhHelper;
import com.welmelor.util.KKLog;
import com.welmelor.v3.KkyhMainKBActivity;
import com.welmelor.widget.OpenProgress;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class MyCardActivity extends BasicActivity {
	private static final String TAG = "MyCardActivity";
	/**
	 * The what codes given to asyncSend, so each reply reaches its own case in handler.
	 */
	private static final int MSG_LOGINOUT = 2;
	private static final int MSG_GET_GROUP = 3;
	private static final int MSG_LOGIN = 5;
	private static final int MSG_MEMBERINFO = 4;
	private Button newCardLoginButton;
	private RelativeLayout newCardLayout;
	private RelativeLayout newCardGoodLayout;
	private RelativeLayout newCardMonitorLayout;
	private RelativeLayout newCardPrivateLayout;
	private RelativeLayout newCardBindLayout;
	private RelativeLayout newCardMessageLayout;
	private RelativeLayout newCardCollectLayout;
	private TextView newCardCollectText;
	private TextView newCardWelcomeText;
	private TextView newCardBindValue;
	private RelativeLayout newCardAddressLayout;
	private OpenProgress openProgress;
	/**
	 * dao reads the saved-item count through helper and is closed in onDestroy.
	 */
	private LocalYhHelper helper ;
    private CollectDao dao;
    /**
     * Push tag set built by autoLogin, holding only the stored phone number.
     */
    private Set<String> tag;
	/**
	 * Number of saved items, read in onCreate and again in each onResume.
	 */
	private int count;
	/**
	 * Retry counter shared by the member-card and goods requests; after the first failure the
	 * request is resent while it is below 3, so the fourth failure in a row closes the progress
	 * dialog.
	 */
	private int selectCount=0;
	private int start=0;
	/**
	 * 0 means the user signed out; 1 or 2 mean a code-5 reply forced the sign-out, and a later
	 * login resends the member-card (1) or goods (2) request.
	 */
	private int loginOutType = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		KKLog.i(this, TAG, "=====onCreate==");
		setContentView(R.layout.new_main_kb);
		helper = new LocalYhHelper(this);
		dao = new CollectDao(helper);
		// Read before findView, so findView can show the badge right away.
		count = dao.getCollectCount();
		findView();
		clickView();
	}
	
	
	/**
	 * Runs on the main thread and casts msg.obj to Kktv4Call, so each asyncSend here must post the
	 * finished call as the message object.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_LOGINOUT: {
				Kktv4Call v4call = (Kktv4Call) msg.obj;
				KKLog.e(MyCardActivity.this, TAG, "Async Return " + v4call.code);
				// Code 501 counts as a finished sign-out, the same as 0.
				if (!v4call.tryAlertError() && (v4call.code == 0||v4call.code==501)) {
					saveInfos("isLogin", false);
					saveInfos("loginFlag", false);
					// Only a user sign-out erases the stored phone and token; a forced one keeps
					// them for autoLogin below.
					if(loginOutType==0)
					{
						saveInfos("phone", "");
						saveInfos("password", "");
						Toast.makeText(MyCardActivity.this, R.string.mine_login_out_text, Toast.LENGTH_SHORT).show();
						setView();
					}
					// An empty alias with null tags detaches the device from the push alias that
					// autoLogin set.
					JPushInterface.setAliasAndTags(getApplicationContext(), "",null);
					if(loginOutType==1||loginOutType==2)
					{
						autoLogin();
					}
				}
				break;
			}
			case MSG_LOGIN:
				Kktv4Call v4call = (Kktv4Call) msg.obj;
				if (!v4call.tryAlertError()) {
					// Code 7 means the stored token was refused: the token is erased, this
					// screen's parent is finished and the user must log in by hand.
					if (v4call.code == 7){
						Toast.makeText(MyCardActivity.this, R.string.login_falure_message,Toast.LENGTH_SHORT).show();
						saveInfos("loginFlag", false);
						saveInfos("password", "");
						Intent intent=new Intent();
						intent.setClass(MyCardActivity.this, LoginActivity.class);
						intent.putExtra("flag", 1);
						getParent().finish();
						startActivity(intent);
						return;
					}
					if(v4call.code == 0){
						saveInfos("isLogin", true);
						// The refresh token from the reply is stored under "password", which
						// autoLogin sends on the next forced re-login.
						saveInfos("password", v4call.getVal("refreshToken"));
						saveInfos("loginFlag", true);
						saveInfos("isLogin", true);
						// Resends the request that a code-5 reply broke off, then sets
						// loginOutType back to 0 so a later login does nothing extra.
						if(loginOutType==1)
						{
							loadMemberInfo();
							loginOutType=0;
						}else if(loginOutType==2)
						{
							getGroupData();
							loginOutType=0;
						}
						// 更新常用坐标
						 double latitude =readDoublePhones("mLatitude");
						 double longitude =readDoublePhones("mLongitude");
							Kktv4Call v4call1 = new Kktv4Call("Common.SetLocal");
							v4call1.pushReqVar("latitude", latitude+"");
							v4call1.pushReqVar("longitude", longitude+"");
							v4call1.pushReqVar("lang", Locale.getDefault().toString());
							v4call1.pushReqVar("country", Locale.getDefault().getCountry());
							// getRawOffset is in milliseconds, so dividing by 60000 gives minutes:
							// UTC+8 gives 28800000 / 60000 = 480.
							v4call1.pushReqVar("timezone", TimeZone.getDefault().getRawOffset() / 60000 + "");
							v4call1.send();
					}
				}
			  break;
			case MSG_GET_GROUP:
				Kktv4Call groupCall = (Kktv4Call) msg.obj;
				// A failed call is resent until selectCount reaches 3; the progress dialog stays
				// open while it retries.
				if (groupCall.tryAlertError()) {
					 if (selectCount == 3) {
							openProgress.closeDialog();
							KKLog.e(MyCardActivity.this, TAG, "2131296743");
						} else {
                      getGroupData();
                      selectCount++;
					}
				}else
				{
					// Code 5 starts the forced sign-out; loginOutType is set after loadLoginOut
					// returns, which still comes before the reply, because that reply is handled
					// later on this same thread.
					if(groupCall.code==5)
					{
						loadLoginOut();
						loginOutType=2;
						openProgress.closeDialog();
					}else{
					  // The whole reply is flattened to a string and passed as the "data" extra,
					  // which the next screen parses.
					  String data = groupCall.flatten();
					  Intent intent = new Intent();
					  intent.putExtra("data", data);
					  intent.setClass(MyCardActivity.this, GroupActivityList.class);
					  startActivity(intent);
					  openProgress.closeDialog();
					  selectCount = 0;
					}
				}
				break;
			case MSG_MEMBERINFO:
				groupCall = (Kktv4Call) msg.obj;
				KKLog.e(MyCardActivity.this, TAG, "Async Return " + groupCall.code);
				if (groupCall.tryAlertError()) {
					if (selectCount == 3) {
						openProgress.closeDialog();
						KKLog.e(MyCardActivity.this, TAG, "2131296743");
					} else {
						loadMemberInfo();
						selectCount++;
					}
				} else {
					  // Same code-5 chain as the goods reply, but loginOutType 1 makes the next
					  // login resend the member-card request.
					  if(groupCall.code==5)
					  {
						   loadLoginOut();
						   loginOutType=1;
						   openProgress.closeDialog();
					  }else
					  {
                          String data = groupCall.flatten();
                          Intent intent = new Intent();
                          intent.putExtra("data", data);
                          intent.putExtra("flag", 1);
                          intent.setClass(MyCardActivity.this, KkyhMainKBActivity.class);
                          startActivity(intent);
                          openProgress.closeDialog();
                          selectCount = 0;
					  }
				}
				break;
			}

		}
	};
	/**
	 * Logs in again without the login screen, using the phone and the refresh token kept under
	 * "password"; the reply goes to MSG_LOGIN.
	 */
	private void autoLogin()
	{
		KKLog.i(this, TAG, "====auton login===");
		tag = new HashSet<String>();
		tag.add(readInfos("phone"));
		// The alias is cleared first and then set to the phone number, with that number as the
		// only tag.
		JPushInterface.setAliasAndTags(getApplicationContext(), "",null);
		JPushInterface.setAliasAndTags(getApplicationContext(), readInfos("phone"),tag);
		Kktv4Call v4call = new Kktv4Call("Distro.HT.CommonSignIn");
		v4call.pushReqVar("optNo", readInfos("phone")+"");
		v4call.pushReqVar("refreshToken", readInfos("password")+"");
		v4call.pushReqVar("tmnNo", "10000009");
		// Lists 0 and 7, the two codes the MSG_LOGIN case branches on.
		v4call.codes=",0,7,";
		v4call.asyncSend(handler,MSG_LOGIN);
	}
	/**
	 * The reply goes to MSG_LOGINOUT, where loginOutType decides whether to clear credentials or
	 * log in again.
	 */
	private void loadLoginOut() {
		Kktv4Call v4call = new Kktv4Call("Common.SignOut");
        v4call.codes=",0,501,";
		v4call.asyncSend(handler, MSG_LOGINOUT);
	}
	
	/**
	 * Asks for the first 20 logistics records, starting at 0, with the fields named in spec.
	 */
	private void getGroupData()
	{
        Kktv4Call v4call = new Kktv4Call("Trade.Logistics.Req");
        v4call.pushReqVar("start","0");
        v4call.pushReqVar("count","20");
        v4call.pushReqVar("spec", "name,stance,ctime,status,vendor,tradeName,cop");
        v4call.codes=",0,5,";
        v4call.asyncSend(handler, MSG_GET_GROUP);
	}
	@Override
	public void clickView() {
		newCardLoginButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(readBooleanInfos("isLogin"))
				{
					// the user's own sign-out, whatever an earlier forced one left here
					loginOutType = 0;
					loadLoginOut();
				}else
				{
					// Every entry that needs a login uses this same path: open LoginActivity with
					// flag 1 and finish the parent activity.
					Intent intent = new Intent();
					intent.setClass(MyCardActivity.this, LoginActivity.class);
					intent.putExtra("flag", 1);
					getParent().finish();
					startActivity(intent);
				}
			}	
		});
		
		newCardBindLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(readBooleanInfos("isLogin"))
				{
					Intent intent = new Intent(MyCardActivity.this, BindingVipActivity.class);
					startActivity(intent);
				}else
				{
					Intent intent = new Intent();
					intent.setClass(MyCardActivity.this, LoginActivity.class);
					intent.putExtra("flag", 1);
					getParent().finish();
					startActivity(intent);
				}
			}	
		});
		
		newCardPrivateLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(readBooleanInfos("isLogin"))
				{
					Intent intent = new Intent(MyCardActivity.this, PersonalInfo.class);
					intent.putExtra("flag", 1);
					startActivity(intent);
				}else{
					Intent intent = new Intent();
					intent.setClass(MyCardActivity.this, LoginActivity.class);
					intent.putExtra("flag", 1);
					getParent().finish();
					startActivity(intent);
				}
			}	
		});
		
		newCardMonitorLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(readBooleanInfos("isLogin"))
				{
					Intent intent = new Intent(MyCardActivity.this, Monitor.class);
					intent.putExtra("flag", 1);
					startActivity(intent);
				}else{
					Intent intent =new Intent();
					intent.setClass(MyCardActivity.this, LoginActivity.class);
					intent.putExtra("flag", 1);
					getParent().finish();
					startActivity(intent);
				}
			}	
		});
		
		newCardAddressLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(readBooleanInfos("isLogin"))
				{
					Intent intent =new Intent(MyCardActivity.this, DeliveryAddress.class);
					intent.putExtra("flag", 1);
					startActivity(intent);
				}else{
					Intent intent = new Intent();
					intent.setClass(MyCardActivity.this, LoginActivity.class);
					intent.putExtra("flag", 1);
					getParent().finish();
					startActivity(intent);
				}
			}	
		});
		
		newCardLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(readBooleanInfos("isLogin"))
				{
					// The dialog is created before the request, because every outcome in the
					// MSG_MEMBERINFO case closes it.
					openProgress = new OpenProgress(MyCardActivity.this, R.string.my_card_text);
					openProgress.showDialog();
					loadMemberInfo();
				}else
				{
					Intent intent = new Intent();
					intent.setClass(MyCardActivity.this, LoginActivity.class);
					intent.putExtra("flag", 1);
					getParent().finish();
					startActivity(intent);
				}
			}	
		});
		
		newCardCollectLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// count is as of the last onResume.
				if(count<1)
				{
					Toast.makeText(MyCardActivity.this, R.string.main_more_offline_text, Toast.LENGTH_SHORT).show();
				}else{
					Intent intent =new Intent();
					intent.setClass(MyCardActivity.this, OfflineActivity.class);
					startActivity(intent);
				}
				
			}	
		});
		
		newCardGoodLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(readBooleanInfos("isLogin"))
				{
					// openProgress is set here before getGroupData, because the MSG_GET_GROUP case
					// closes it on each outcome.
					openProgress = new OpenProgress(MyCardActivity.this, R.string.mine_select_goods_text);
				    openProgress.showDialog();
				    getGroupData();
				}else
				{
					Intent intent = new Intent();
					intent.setClass(MyCardActivity.this, LoginActivity.class);
					intent.putExtra("flag", 1);
					getParent().finish();
					startActivity(intent);
				}
			}	
		});
		
		newCardMessageLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// This entry only shows a toast and has no login check.
				Toast.makeText(MyCardActivity.this, R.string.mine_show_text, Toast.LENGTH_SHORT).show();
			}	
		});
		
	}
    
	/**
	 * Asks for up to 10 member-card records from offset start; start is never changed in this
	 * class, so it is always 0.
	 */
	public void loadMemberInfo() {
		Kktv4Call v4call = new Kktv4Call("CardUser.ReqMemberCop");
		v4call.pushReqVar("spec", "image2,cop,num");
		v4call.pushReqVar("count", "10");
		v4call.pushReqVar("start", start+"");
		v4call.codes=",0,5,";
		v4call.asyncSend(handler, MSG_MEMBERINFO);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the welcome text and button label, since login state can change while another
		// screen is open, and rereads the saved items, which other screens add and delete.
		setView();
		count = dao.getCollectCount();
		// Hides the badge when the count falls to 0, which findView alone would not do.
		newCardCollectText.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
		newCardCollectText.setText(""+count);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the dao that onCreate opened.
		dao.close();
	}

	@Override
	public void findView() {
		newCardLoginButton = (Button)findViewById(R.id.new_card_login_out);
		newCardWelcomeText = (TextView)findViewById(R.id.kb_welcome_text);
		newCardLayout = (RelativeLayout)findViewById(R.id.new_my_card);
		newCardGoodLayout = (RelativeLayout)findViewById(R.id.new_my_good);
		newCardBindLayout = (RelativeLayout)findViewById(R.id.new_card_bind);
		newCardPrivateLayout = (RelativeLayout)findViewById(R.id.new_card_private);
		newCardMonitorLayout = (RelativeLayout)findViewById(R.id.new_card_monitor);
		newCardAddressLayout = (RelativeLayout)findViewById(R.id.new_card_address);
		newCardMessageLayout = (RelativeLayout)findViewById(R.id.new_card_message);
		newCardCollectLayout = (RelativeLayout)findViewById(R.id.new_card_collect);
		newCardCollectText = (TextView)findViewById(R.id.new_card_collect_value);
		// With no saved items the badge keeps the visibility set in the layout.
		if(count>0)
		{
			newCardCollectText.setVisibility(View.VISIBLE);
			newCardCollectText.setText(""+count);
		}
	}

	@Override
	public void setView() {
		// When logged in, the stored phone number is put in front of the welcome text.
		if(readBooleanInfos("isLogin"))
		{
			newCardWelcomeText.setText(readInfos("phone")+getString(R.string.mine_welcome_text));
			newCardLoginButton.setText(R.string.sign_out);
		}else{
			newCardWelcomeText.setText(R.string.no_login);
			newCardLoginButton.setText(R.string.login_text);
		}
	}

 	@Override
	public void onBackPressed() {
		// Back does not close the screen right away; it opens a confirmation dialog.
		sureDialog();
	}

	
	public void sureDialog()
	{
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_close);
        builder.setMessage(R.string.dialog_sure);
        builder.setPositiveButton(R.string.dialog_ok,new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Confirming calls exitActivity and then finishes the parent activity that hosts
				// this screen.
				exitActivity();
				getParent().finish();
			}
        });
        builder.setNegativeButton(R.string.dialog_cancel,new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
        });
        Dialog dialog=builder.create();
        dialog.show();
	}
}
