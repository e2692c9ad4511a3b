/*
 * Shows the "more" screen: settings and account entries, a saved-offline-items count and a logout
 * row. onCreate finds the views and opens a local database through LocalYhHelper and CollectDao to
 * count offline items. It then wires the clicks and sends an async favourites request. handler
 * deals with two async replies. The favourites reply fills in the count and shows the logout row
 * when signed in. The sign-out reply clears the stored credentials and the push alias, then
 * restarts KkyhMainActivity on this tab. Most entries in onClick need a connection and finish the
 * parent activity before opening their target. Back always goes through a confirmation dialog. The
 * DAO lives from onCreate to onDestroy.
 */
package com.welmelor.v3;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.welmelor.basic.BasicActivity;
import com.welmelor.more.AboutUs;
import com.welmelor.more.DeliveryAddress;
import com.welmelor.more.HowAboutIntegral;
import com.welmelor.more.Monitor;
import com.welmelor.more.PersonalInfo;
import com.welmelor.more.Share;
import com.welmelor.nv.Kktv4Call;
import com.welmelor.set.LoginActivity;
import com.welmelor.set.OfflineActivity;
import com.welmelor.sqlite.CollectDao;
import com.welmelor.sqlite.LocalYhHelper;
import com.welmelor.start.StartPageActivity;
import com.welmelor.third.BinderActivity;
import com.welmelor.util.KKLog;

public class KkyhMainGDActivity extends BasicActivity implements View.OnClickListener {
	private TextView personalInfoText,DeliveryAddressText,monitorText , pushNotifyText , shareText , aboutUsText , offLineText;
	private RelativeLayout personalLayout,DeliveryAddressLayout,monitorLayout , pushNotifyLayout , shareLayout , aboutLayout
				, offLineLayout,integralLayout,moreMonitorLayout,appsLayout,moreLoginOut,helpLayout,bindLayout;
	private TextView integralText,MonitorCount,OffLineCount,monitorUnLogin;
	private Button MonitorLogOut;
	private static String TAG = "KkyhMainGDActivity";
	/**
	 * Message ids for the two async replies that handler tells apart by msg.what.
	 */
	private static final int MSG_GET_MONITORCOUNT = 1;
	private static final int MSG_LOGINOUT = 2;
	private CollectDao dao;
    private LocalYhHelper helper;
    /**
     * Number of saved offline items from CollectDao. It is set in onCreate, re-read on every
     * onResume, and decides whether the offline entry opens.
     */
    private int count;
    private ImageView moreBindView;
    public int total;
    
    public String StrOffLineCount = "(共<font color=\"red\">";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);
		findView();
		
		//查询离线优惠
		helper = new LocalYhHelper(this);
        // Kept in a field so onResume can re-count, and closed in onDestroy.
        dao = new CollectDao(helper);
        count = dao.getCollectCount();
		
		setView();
		clickView();
		// Runs after findView, so the views the reply updates already exist. The result arrives as
		// MSG_GET_MONITORCOUNT.
		loadScanInfo();
	}
	
	private void loadScanInfo() {
		Kktv4Call v4call = new Kktv4Call("CardUser.Favorite.ReqCompany");
		v4call.pushReqVar("spec", "cop");
		v4call.asyncSend(handler, MSG_GET_MONITORCOUNT);
	}
	
	@Override
	public void clickView() {
		
		// Help opens StartPageActivity with flag 1 and, unlike the entries in onClick, has no
		// network check.
		helpLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(KkyhMainGDActivity.this,StartPageActivity.class);
					intent.putExtra("flag", 1);
					startActivity(intent);					
				}
			});
		
		moreLoginOut.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Confirmation is asked only when a connection exists. The positive button sends
				// the sign-out request; cancel just dismisses.
				if(isConnecting()){
					new AlertDialog.Builder(KkyhMainGDActivity.this)
				    .setTitle(R.string.dialog_back).setMessage(R.string.dialog_asking)
				    .setPositiveButton(R.string.dialog_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									loadLoginOut();
								}
							})
				    .setNegativeButton(R.string.dialog_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
				}else{
					Toast.makeText(KkyhMainGDActivity.this, R.string.no_net, Toast.LENGTH_SHORT).show();
				}
			}
		});
				
		// Each of these goes to onClick below, which tells them apart by comparing the view
		// reference.
		try {
			// 分别添加事件
			personalLayout.setOnClickListener(this);	
			monitorLayout.setOnClickListener(this);
			pushNotifyLayout.setOnClickListener(this);
			shareLayout.setOnClickListener(this);
			aboutLayout.setOnClickListener(this);
			offLineLayout.setOnClickListener(this);
			integralLayout.setOnClickListener(this);
			DeliveryAddressLayout.setOnClickListener(this);
			bindLayout.setOnClickListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void findView() {
		personalInfoText = (TextView) findViewById(R.id.personal_title);
		personalLayout = (RelativeLayout)findViewById(R.id.personal_layout);
		DeliveryAddressText = (TextView) findViewById(R.id.delivery_address_title);
		DeliveryAddressLayout = (RelativeLayout)findViewById(R.id.delivery_address_layout);
		monitorText = (TextView) findViewById(R.id.monitor_title);
		monitorLayout = (RelativeLayout)findViewById(R.id.monitor_layout);
		pushNotifyText = (TextView) findViewById(R.id.push_notify_title);
		pushNotifyLayout= (RelativeLayout)findViewById(R.id.push_notify_layout);
		shareText = (TextView) findViewById(R.id.share_title);
		shareLayout= (RelativeLayout)findViewById(R.id.share_layout);
		aboutUsText = (TextView) findViewById(R.id.about_us_title);
		aboutLayout= (RelativeLayout)findViewById(R.id.about_us_layout);
		offLineText = (TextView) findViewById(R.id.off_line_yh_title);
		offLineLayout= (RelativeLayout)findViewById(R.id.off_line_yh_layout);
		integralText = (TextView) findViewById(R.id.integral_title);
		integralLayout= (RelativeLayout)findViewById(R.id.integral_layout);
		MonitorCount = (TextView) findViewById(R.id.monitor_count);
		MonitorLogOut = (Button) findViewById(R.id.more_login_out);
		OffLineCount = (TextView) findViewById(R.id.off_line_count);
		moreLoginOut = (RelativeLayout) findViewById(R.id.more_login_out_layout);
		moreMonitorLayout = (RelativeLayout) findViewById(R.id.more_monitor_layout);
		monitorUnLogin = (TextView) findViewById(R.id.monitor_count_unlogin);
		
		moreBindView = (ImageView) findViewById(R.id.more_bind_line);
		helpLayout = (RelativeLayout)findViewById(R.id.help_layout);
		bindLayout = (RelativeLayout)findViewById(R.id.bind_layout);
		
		"CN".equals(getResources().getConfiguration().locale.getCountry());
	}

	@Override
	public void setView() {
		
	}

	protected void onStart() {
		super.onStart();
	}

	protected void onResume() {
		super.onResume();
		// Re-counted on each resume so the shown number and the offline gate match the database;
		// for example, 3 saved items show as "3".
		count = dao.getCollectCount();
		OffLineCount.setText(""+count+"");
	}

	protected void onStop() {
		super.onStop();
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_GET_MONITORCOUNT: {
				Kktv4Call v4call = (Kktv4Call) msg.obj;
				KKLog.e(KkyhMainGDActivity.this, TAG, "Async Return "
						+ v4call.code);
				// An error reply changes nothing. The logout row and count row are made visible
				// only here, for a good reply while isLogin is stored true, and total is shown
				// with a trailing space. Signed-out users see the no_login text instead.
				if(!v4call.tryAlertError()){
					if(readBooleanInfos("isLogin")){
						moreLoginOut.setVisibility(View.VISIBLE);
						MonitorCount.setText(v4call.getVal("total")+" ");
						moreMonitorLayout.setVisibility(View.VISIBLE);
					}else{
						monitorUnLogin.setVisibility(View.VISIBLE);
						monitorUnLogin.setText(R.string.no_login);
					}
				}
				break;
			}
			case MSG_LOGINOUT: {
				Kktv4Call v4call = (Kktv4Call) msg.obj;
				KKLog.e(KkyhMainGDActivity.this, TAG, "Async Return "
						+ v4call.code);
				// A good sign-out reply resets all four keys. Because loginFlag becomes false,
				// KkyhMainActivity will not try auto-login. The push alias is cleared the same way
				// autonLogin clears it first.
				if (!v4call.tryAlertError()) {
					saveInfos("isLogin",false);
					saveInfos("loginFlag",false);
					saveInfos("phone","");
					saveInfos("password","");
					JPushInterface.setAliasAndTags(getApplicationContext(), "", null);	
					// Finishes this screen and opens a new KkyhMainActivity with selected 3, the
					// fourth tab added there, which is this screen with radio_button4 checked.
					KkyhMainGDActivity.this.finish();
					
					Intent intent = new Intent(KkyhMainGDActivity.this, KkyhMainActivity.class);
					intent.putExtra("selected", 3);
					startActivity(intent);
					overridePendingTransition(
							R.anim.push_left_in, R.anim.push_left_out);

				}
				break;
			}
			}
		}
	};

	@Override
	public void onClick(View v) {
		try {
			Intent intent = new Intent();
			// Network-gated entries. Each one finishes the parent activity before starting its
			// target. When signed out, personal, delivery, monitor and share go to LoginActivity,
			// each with its own flag value. Bind only shows a toast, and integral has no login
			// check.
			if (isConnecting()) {
				if (v == personalLayout ) {
					if(readBooleanInfos("isLogin")){
						intent.setClass(this, PersonalInfo.class);
						// activity动画
						this.getParent().finish();
						startActivity(intent);
						overridePendingTransition(R.anim.push_left_in,
								R.anim.push_left_out);
					}else{
						Toast.makeText(getApplicationContext(), R.string.main_more_text, Toast.LENGTH_LONG).show();
						intent.setClass(this, LoginActivity.class);
						intent.putExtra("flag", 6);
						this.getParent().finish();
						startActivity(intent);
						overridePendingTransition(R.anim.push_left_in,
								R.anim.push_left_out);
					}
				} else if(v == bindLayout){
					if(readBooleanInfos("isLogin")){
						intent.setClass(this, BinderActivity.class);
						// activity动画
						this.getParent().finish();
						startActivity(intent);
						overridePendingTransition(R.anim.push_left_in,
								R.anim.push_left_out);
					}else{
						Toast.makeText(getApplicationContext(), R.string.main_more_text, Toast.LENGTH_LONG).show();
					}
				}else if (v == DeliveryAddressLayout) {
					if(readBooleanInfos("isLogin")){
						intent.setClass(this, DeliveryAddress.class);
						this.getParent().finish();
						startActivity(intent);
						overridePendingTransition(R.anim.push_left_in,
								R.anim.push_left_out);
					}else{
						intent.setClass(this, LoginActivity.class);
						intent.putExtra("flag", 41);
						this.getParent().finish();
						startActivity(intent);
						overridePendingTransition(R.anim.push_left_in,
								R.anim.push_left_out);
					}
				} else if (v == monitorLayout ) {				
					if(readBooleanInfos("isLogin")){
						intent.setClass(this,Monitor.class);
						intent.putExtra("flag", 2);
						// activity动画
						this.getParent().finish();
						startActivity(intent);
						overridePendingTransition(R.anim.push_left_in,
								R.anim.push_left_out);
					}else{
						Toast.makeText(getApplicationContext(), R.string.main_more_text, Toast.LENGTH_LONG).show();
						intent.setClass(this, LoginActivity.class);
						intent.putExtra("flag", 7);
						this.getParent().finish();
						startActivity(intent);
						overridePendingTransition(R.anim.push_left_in,
								R.anim.push_left_out);
					}
					
				} else if (v == pushNotifyLayout ) {
					// push notify entry opens nothing
				} else if (v == shareLayout ) {
					// Share calls no overridePendingTransition, so no custom slide is set for it.
					if(readBooleanInfos("isLogin")){
						intent.setClass(this, Share.class);
						intent.putExtra("flag", 1);
						this.getParent().finish();
						startActivity(intent);
					}else{
						Toast.makeText(getApplicationContext(), R.string.main_more_text, Toast.LENGTH_LONG).show();
						intent.setClass(this, LoginActivity.class);
						intent.putExtra("flag", 8);
						this.getParent().finish();
						startActivity(intent);
					}
				} else if (v == integralLayout) {
					intent.setClass(this, HowAboutIntegral.class);
					this.getParent().finish();
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);
				}
			} else {
				Toast.makeText(this, R.string.no_net,
						Toast.LENGTH_SHORT).show();
			}
			// The chain above has no branch for aboutLayout, so it is handled here. Unlike the
			// gated entries, it leaves the parent activity open.
			if (v == aboutLayout ) {
				intent.setClass(this, AboutUs.class);
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
			if(v == offLineLayout){
				// count below 1 means no saved offline items; for example, 0 shows the
				// main_more_offline_text toast instead of opening OfflineActivity.
				if(count < 1){
					Toast.makeText(this, R.string.main_more_offline_text, Toast.LENGTH_SHORT).show();
				}else{
					intent.setClass(this, OfflineActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);
				}
				
			}
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * loading loginout
	 */
	private void loadLoginOut() {

		// Sends no request variables; the reply is handled as MSG_LOGINOUT.
		Kktv4Call v4call = new Kktv4Call("Common.SignOut");
		v4call.codes = ",0,501,";
		v4call.asyncSend(handler, MSG_LOGINOUT);
	}

	@Override
	public void onBackPressed() {
		// Back is overridden without calling super, so it always goes through the confirmation
		// dialog.
		sureDialog();
	}

	public void sureDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_close);
		builder.setMessage(R.string.dialog_sure);
		builder.setPositiveButton(R.string.dialog_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// exitActivity from BasicActivity runs before finish(). The cancel button
						// adds nothing beyond the dialog closing itself.
						exitActivity();
						finish();
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				});
		builder.create().show();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the DAO opened in onCreate; onResume uses it, so it has to stay open until here.
		dao.close();
	}
}
