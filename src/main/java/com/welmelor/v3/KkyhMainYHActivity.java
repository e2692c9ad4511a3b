/*
 * Runs the discount home screen: onCreate binds views, fills static labels and attaches click
 * handlers, in that order, because the later steps dereference the fields findView sets. onStart
 * picks the city label from stored values and either asks the server for the nearest city from
 * saved coordinates or starts a one-shot GPS fix. onResume starts a version check until the stored
 * "update" flag is set. Server replies arrive on the shared handler, which stores city or version
 * details and may open the switch-city or upgrade dialog. Clicks open the city picker, search,
 * scanner, group-buy and nearby screens, several of them gated on network state and stored city
 * values.
 */
package com.welmelor.v3;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welmelor.Zxing.CaptureActivity;
import com.welmelor.basic.BasicActivity;
import com.welmelor.basic.IsNetConnection;
import com.welmelor.nv.Kktv4Call;
import com.welmelor.nv.Kktv4Util;
import com.welmelor.nv.VersionItem;
import com.welmelor.util.KKLog;
import com.welmelor.widget.OpenProgress;
import com.welmelor.yh.NearYHActivity;
import com.welmelor.yh.SearchYHActivity;
import com.welmelor.yh.SelectedCityActivity;

/**
 * 优惠页面
 */
public class KkyhMainYHActivity extends BasicActivity implements
		View.OnClickListener {
	private static String TAG=KkyhMainYHActivity.class.getSimpleName();
	private Button btnLocation;
	private  Button btn_search;
	private LinearLayout city_tg_layout, near_yh_layout, qr_yh_layout,
			attention_yh_layout, ranking_yh_layout;
	private TextView near_yh_title, near_yh_content, city_tg_title,
			city_tg_content, qr_yh_title, qr_yh_content;
	

	/**
	 * What codes for the replies that Kktv4Call.asyncSend posts to handler; MSG_ENTERNEAR is
	 * posted locally by the nearby-tile click.
	 */
	private static final int MSG_GET_CITY = 1;
	private static final int MSG_ENTERNEAR=10;
	public static final int MSG_VERSION = 6;

	private String city;// 城市
	/**
	 * Holds the last switch-city dialog shown, so onStop can dismiss it while it is still open.
	 */
	private AlertDialog changeCity;
	/**
	 * Time in milliseconds of the last accepted nearby-tile click; a click within 2000 ms of it is
	 * ignored.
	 */
	private long time = 0;

	// 布局参数
	private LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
	OpenProgress openProgress;

	/**
	 * Builds a dialog showing the detected city; OK puts that city on the location button and
	 * clears "scity" and "scitycode", so later checks fall back to the detected city. Cancel keeps
	 * the selected city. Returns null if building throws.
	 */
	public AlertDialog changeCity() {
		AlertDialog dialog = null;
		try {
			AlertDialog.Builder factory = new AlertDialog.Builder(this);
			factory.setTitle(R.string.main_yh_change_city);
			LayoutInflater inflater = LayoutInflater.from(this);
			View view = inflater.inflate(R.layout.change_city_dialog_layout,
			null);

			TextView changeCity = (TextView) view.findViewById(R.id.change_city);
			changeCity.setText(readInfos("city"));

			factory.setView(view);
			factory.setPositiveButton(R.string.dialog_ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							btnLocation.setText(readInfos("city"));
							saveInfos("scity", "");
							saveInfos("scitycode", "");
						}
					});
			factory.setNegativeButton(R.string.dialog_cancel, null);
			dialog = factory.create();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return dialog;
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.kkyh_main_yh);

		findView();
		setView();
		clickView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The version check only runs when the current server is non-empty and "update" is not yet
		// set; the handler sets "update" after a successful reply, so later resumes skip the
		// request.
		Kktv4Util util = new Kktv4Util();
		String server = util.getCurrentServer();

		if (!"".equals(server)) {
			if (!readBooleanInfos("update")) {
				isUpdates();
				// Shows the dialog from upgrade details stored earlier, without waiting for the
				// reply to the request just sent.
				if(readBooleanPhones("versionFlag")){
					upgradeDialog().show();
				}
			}
		}
	}

	/**
	 * 检查更新
	 */
	private void isUpdates() {
		// Sends the version query asynchronously; the reply comes back to handler as MSG_VERSION.
		Kktv4Call kktv4Call = new Kktv4Call("System.Version.Req");
		kktv4Call.pushReqVar("prodName", "tonghui");
		kktv4Call.pushReqVar("status", "1");
		kktv4Call.pushReqVar("distro", "std");
		kktv4Call.pushReqVar("platform", "android");
		kktv4Call.pushReqVar("arch", "arm7");
		kktv4Call.pushReqVar("spec", "prod,update,innerNotes,outerNotes,file,ctime");
		kktv4Call.asyncSend(handler, MSG_VERSION);
	}

	/**
	 * 解析为下载地址
	 * @param file
	 * @return
	 */
	public String fileToURL(String file) {
		String fileURL = null;
		try {
			String[] arrayString = file.split("\\.");
			fileURL = "https://" + arrayString[0]
					+ ".cloud-host.example/clouds2/"
					+ arrayString[1].substring(0, 2) + "/" + arrayString[1]
					+ "." + arrayString[2];
			System.out.println("====fileURL===" + fileURL);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fileURL;
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		try {
			// With no selected city ("scity" empty), the detected city is shown. It is refreshed
			// from saved coordinates on a worker thread, or by starting GPS when none are saved,
			// but only while "gps" is not yet true.
			if ("".equals(readInfos("scity"))) {
				city = readInfos("city");
				btnLocation.setText(city);
				mLatitude = readDoublePhones("mLatitude");
				if (!readBooleanPhones("gps")) {
					// Only a positive saved latitude counts as a usable fix. Zero, or a southern
					// value such as -33.9, takes the GPS branch.
					if (mLatitude > 0) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								double latitude = readDoublePhones("mLatitude");
								double longitude = readDoublePhones("mLongitude");
								Kktv4Call kktv4Call = new Kktv4Call(
										"Common.MetropolisReq");
								kktv4Call.pushReqVar("type", "android");
								kktv4Call.pushReqVar("orderby", "distance");
								kktv4Call.pushReqVar("latitude", latitude + "");
								kktv4Call.pushReqVar("longitude", longitude
										+ "");
								kktv4Call.pushReqVar("spec", "country");
								kktv4Call.pushReqVar("count", "1");
								kktv4Call
										.asyncSend(handler, MSG_GET_CITY);
							}
						}).start();
						if(!readBooleanPhones("gpsflag")){
							savePhones("gpsflag", true);
						}
					} else {
						openGps(listener, 1000);
					}
				}
			} else {
				// "useing" requests a single fresh GPS fix even though a city is selected; it is
				// cleared right away, so the next start only shows "scity".
				if (readBooleanInfos("useing")) {
					btnLocation.setText(readInfos("scity"));
					openGps(listener, 1000);
					saveInfos("useing", false);
				} else {
					btnLocation.setText(readInfos("scity"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	// GPS监听
	public LocationListener listener = new LocationListener() {

		// Takes the first fix only. It records "gps" as true, so onStart stops re-querying, then
		// saves the fix and stops listening.
		public void onLocationChanged(Location gLocation) {
			
				KkyhMainYHActivity.this.location = gLocation;
				savePhones("gps", true);
				updateWithNewLocation();
				stopListening(listener);
		}

		public void onProviderDisabled(String provider) {

		}

		public void onProviderEnabled(String provider) {

		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		// GPS is closed and the dialog dismissed whenever the screen stops, so no listener or city
		// dialog outlives the visible activity.
		super.onStop();
		// 关闭GPS
		closeGps(listener);
		if (changeCity != null) {
			if (changeCity.isShowing()) {
				changeCity.dismiss();
			}
		}

	}

	/**
	 * 更新当前地理位置
	 */
	public void updateWithNewLocation() {
		
		// Coordinates are saved before doLocation because doLocation reads them back from storage,
		// not from the fields.
		if (location != null) {

				mLatitude = location.getLatitude();
				mLongitude = location.getLongitude();
				if (!readBooleanPhones("gpsflag")) {
					savePhones("gpsflag", true);
				}
				savePhones("mLatitude", mLatitude);
				savePhones("mLongitude", mLongitude);
				doLocation();
		} 
	}

	/**
	 * 当前位置请求服务器获取城市
	 */
	public void doLocation() {
		// 求当前纬度
		double latitude = readDoublePhones("mLatitude");
		// 求当前经度
		double longitude = readDoublePhones("mLongitude");
		// Asks for one result ordered by distance; the handler reads only entry 0 of the reply.
		Kktv4Call kktv4Call = new Kktv4Call("Common.MetropolisReq");
		kktv4Call.pushReqVar("orderby", "distance");
		kktv4Call.pushReqVar("type", "android");
		kktv4Call.pushReqVar("latitude", String.valueOf(latitude));
		kktv4Call.pushReqVar("longitude", String.valueOf(longitude));
		KKLog.e(this, TAG, "获取当前城市");
		kktv4Call.pushReqVar("spec", "country");
		kktv4Call.pushReqVar("count", "1");
		
		kktv4Call.asyncSend(handler, MSG_GET_CITY);
	}

	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			// 获取当前城市
			case MSG_GET_CITY:
				Kktv4Call kktv4Call = (Kktv4Call) msg.obj;
				// A true result from tryAlertError means the reply was an error, and the branch is
				// skipped.
				if (!kktv4Call.tryAlertError()) {
					int total = kktv4Call.getIntVal("total");
					KKLog.i(KkyhMainYHActivity.this, TAG, "=====city====total==" + total);
					if (total > 0) {
						// The city code is taken with getIDVal from the same "0/name" entry whose
						// name is stored as "city".
						saveInfos("city", kktv4Call.getNameVal("0/name"));
						saveInfos("citycode", kktv4Call.getIDVal("0/name"));
						saveInfos("country", kktv4Call.getNameVal("0/country"));
						saveInfos("countryID", kktv4Call.getIDVal("0/country"));
					}

					// When a selected city exists and differs from the newly detected one, the
					// user is asked whether to switch; otherwise the detected city is shown.
					if (!"".equals(readInfos("scity"))) {
						if (!readInfos("city").equals(readInfos("scity"))) {
							try {
								changeCity = changeCity();
								changeCity.show();
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							btnLocation.setText(readInfos("city"));
						}
					} else {
						btnLocation.setText(readInfos("city"));
					}
				}
				break;
				
				//返回检查更新
			case MSG_VERSION:
				Kktv4Call kktv4CallVer = (Kktv4Call) msg.obj;
				KKLog.i(KkyhMainYHActivity.this, TAG, "======code=="
						+ kktv4CallVer.code);
				
				// Branch order matters: forced is checked before recommended. With installed 1.0,
				// forced 1.2 and recommended 1.5, the forced branch runs. A negative compare
				// result means the installed version is older.
				if (!kktv4CallVer.tryAlertError()) {
					VersionItem versionItem =new VersionItem(kktv4CallVer.getVal("0/version"));
					
					KKLog.i(KkyhMainYHActivity.this, TAG, "====version=="+kktv4CallVer.getVal("0/version"));
					VersionItem recommandVersion  =new VersionItem(kktv4CallVer.getVal("0/recUpdVersion"));  
					VersionItem forcedVersion  =new VersionItem(kktv4CallVer.getVal("0/forcedUpdVersion"));  
					
					
					fileToURL(kktv4CallVer.getVal("0/file"));
					
					KKLog.i(KkyhMainYHActivity.this, TAG, "===主页 ==版本="+readPhones("versionName"));
					VersionItem upItem =new VersionItem(readPhones("versionName"));
					if(upItem.compare(forcedVersion)< 0){//强制升级
						KKLog.i(KkyhMainYHActivity.this, TAG, "===主页 ===强制升级");
						savePhones("versionFlag", true);
						savePhones("versionnotes", kktv4CallVer.getVal("0/outerNotes"));
						savePhones("versionfile", fileToURL(kktv4CallVer.getVal("0/file")));
						// Keeps only the part of ctime before the first space as the displayed
						// date.
						savePhones("versiontime", kktv4CallVer.getVal("0/ctime").split(" ")[0]);
						savePhones("newVersion", kktv4CallVer.getVal("0/version"));
						upgradeDialog().show();
					}else if(upItem.compare(recommandVersion) < 0){//推荐升级
						KKLog.i(KkyhMainYHActivity.this, TAG, "====主页==推荐升级");
						savePhones("newVersion", kktv4CallVer.getVal("0/version"));
						savePhones("versionFlag", true);
						savePhones("versionnotes", kktv4CallVer.getVal("0/outerNotes"));
						savePhones("versiontime", kktv4CallVer.getVal("0/ctime").split(" ")[0]);
						savePhones("versionfile", fileToURL(kktv4CallVer.getVal("0/file")));
						upgradeDialog().show();
					}else if(upItem.compare(versionItem)==0){
						KKLog.i(KkyhMainYHActivity.this, TAG, "===主页 =0==不升级");
						savePhones("versionFlag", false);
					}else{
						KKLog.i(KkyhMainYHActivity.this, TAG,"==主页=其它"+"===不升级");
						savePhones("versionFlag", false);
					}
					KKLog.i(KkyhMainYHActivity.this, TAG,"====其它值=="+upItem.compare(versionItem));
					// Set only after a reply that passed the error check, so a failed check is
					// retried on the next resume.
					saveInfos("update", true);
					
				}
				
				break;
			case MSG_ENTERNEAR:
				Intent intent  =new Intent();
				intent.putExtra("flag", 1);
				intent.setClass(KkyhMainYHActivity.this, NearYHActivity.class);
				// Finishes the parent activity, so this screen must be hosted in one; the progress
				// dialog opened by the nearby click is closed after navigating.
				getParent().finish();
				startActivity(intent);
				openProgress.closeDialog();
				break;
			}
		}
	};

	@Override
	public void clickView() {
		try {
			btnLocation.setOnClickListener(this);
			btn_search.setOnClickListener(this);
			city_tg_layout.setOnClickListener(this);
			
			ranking_yh_layout.setOnClickListener(this);
			attention_yh_layout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				}
			});
			near_yh_layout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
Message m;
					
					// Debounce: with time at 10000, a click at 11500 is ignored and a click at
					// 12000 is accepted.
					if (System.currentTimeMillis() - time >= 2000) {
						time = System.currentTimeMillis();
						if(isConnecting()){
							
							// Nearby needs saved coordinates. If a selected city differs from the
							// detected one, the switch dialog is shown instead of navigating.
							if(!"".equals(readPhones("mLatitude"))){
								if(!"".equals(readInfos("scity"))){
									if(!readInfos("city").equals(readInfos("scity"))){
												changeCity = changeCity();
												changeCity.show();
								            }else{
												// 进入附近商户页面
												openProgress = new OpenProgress(
														KkyhMainYHActivity.this,
														R.string.main_yh_near_prompt);
												openProgress.showDialog();
												m = new Message();
												m.what =MSG_ENTERNEAR;
												// Navigation happens in the handler one second
												// later, while the progress dialog is visible.
												handler.sendMessageDelayed(m, 1000);
								            }
								}else{
									// 进入附近商户页面
									openProgress = new OpenProgress(
											KkyhMainYHActivity.this,
											R.string.main_yh_near_prompt);
									openProgress.showDialog();
									m = new Message();
									m.what =MSG_ENTERNEAR;
									handler.sendMessageDelayed(m, 1000);
								}
							}else{
								Toast.makeText(KkyhMainYHActivity.this, R.string.main_yh_locate_prompt, Toast.LENGTH_SHORT).show();
							}
							
						}else{
							Toast.makeText(KkyhMainYHActivity.this, R.string.toast_net, Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
			qr_yh_layout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(KkyhMainYHActivity.this, CaptureActivity.class);
					startActivity(intent);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void findView() {
		btnLocation = (Button) findViewById(R.id.location_image_btn);
		near_yh_title = (TextView) findViewById(R.id.near_yh_title);
		near_yh_content = (TextView) findViewById(R.id.near_store_yh);
		city_tg_title = (TextView) findViewById(R.id.city_tg_title);
		city_tg_content = (TextView) findViewById(R.id.city_tg);
		qr_yh_title = (TextView) findViewById(R.id.qr_yh_title);
		qr_yh_content = (TextView) findViewById(R.id.qr_yh);

		near_yh_layout = (LinearLayout) findViewById(R.id.near_yh_layout);
		city_tg_layout = (LinearLayout) findViewById(R.id.city_tg_layout);
		qr_yh_layout = (LinearLayout) findViewById(R.id.qr_yh_layout);
		attention_yh_layout = (LinearLayout) findViewById(R.id.attention_layout);
		ranking_yh_layout = (LinearLayout) findViewById(R.id.ranking_layout);
		btn_search = (Button) findViewById(R.id.start_search);
	}

	@Override
	public void setView() {
		near_yh_title.setText(R.string.main_yh_near_item);
		near_yh_content.setText(R.string.main_yh_near_item_item1);
		city_tg_title.setText(R.string.main_yh_shop_item);
		city_tg_content.setText(R.string.main_yh_shop_item_item1);
		qr_yh_title.setText(R.string.main_yh_scan_item);
		qr_yh_content.setText(R.string.main_yh_scan_item_item1);
		if (!"".equals(readInfos("city"))) {
			btnLocation.setText(readInfos("city"));
		}
	}

	public void onClick(View v) {
		try {
			// Group-buy opens if either a detected or a selected city code is stored; it also
			// finishes the parent.
			if (v == city_tg_layout) {
				if (!"".equals(readInfos("citycode"))
						|| !"".equals(readInfos("scitycode"))) {
					Intent intent = new Intent();
					getParent().finish();
					intent.setClass(this, KkyhMainTGActivity.class);
					startActivity(intent);
				} else {
					Toast.makeText(this, R.string.location_city, Toast.LENGTH_SHORT).show();
				}
			} else if (v == btnLocation) {
				if(isConnecting()){
					Intent intent = new Intent();
					intent.setClass(this, SelectedCityActivity.class);
					startActivity(intent);
				}else{
					Toast.makeText(KkyhMainYHActivity.this, R.string.toast_net, Toast.LENGTH_SHORT).show();
				}
			}else if(IsNetConnection.getInstance(KkyhMainYHActivity.this).isConnecting()){
				 if(v ==btn_search){
					Intent intent = new Intent();
					intent.setClass(this, SearchYHActivity.class);
					startActivity(intent);
					getParent().finish();
				}else if(v ==attention_yh_layout){
				}
			} else {
				Toast.makeText(KkyhMainYHActivity.this, R.string.toast_net, Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes a visible progress dialog; otherwise it asks whether to close the app.
		if (openProgress != null) {
			if (openProgress.isShowing()) {
				openProgress.closeDialog();
			} else {
				sureDialog();
			}
		} else {
			sureDialog();
		}
	}

	/**
	 * 关闭程序
	 */
	public void sureDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_close);
		builder.setMessage(R.string.dialog_sure);
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// exitActivity runs before this activity finishes.
				exitActivity();
				finish();
			}
		});

		builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		builder.create().show();

	}
	/**
	 * 升级对话框
	 * @return
	 */
	public AlertDialog upgradeDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_upgrade_title);
		LayoutInflater inflater = LayoutInflater.from(this); 
        View view = inflater.inflate(R.layout.upgrade_dialog, null);
        TextView upgradeTitle = (TextView) view.findViewById(R.id.upgrade_dialog_title);
        TextView upgradeVersion = (TextView) view.findViewById(R.id.upgrade_dialog_version);
        TextView upgradeContent = (TextView) view.findViewById(R.id.upgrade_dialog_content);
        
        upgradeTitle.setText(R.string.dialog_upgrade_msg);
        upgradeVersion.setText(readPhones("newVersion"));
        // Comma-separated notes become dotted lines. For example "a,b" becomes ".a\n.b", followed
        // by the updated label and the stored date.
        upgradeContent.setText("."+readPhones("versionnotes").replaceAll(",", "\n.")+"\n"+this.getString(R.string.updated)+readPhones("versiontime"));
        builder.setView(view);
		builder.setPositiveButton(R.string.dialog_upgrade_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					// Opens the stored download URL with any app that handles ACTION_VIEW; a
					// failure to parse or start is caught and printed.
					String strurl=readPhones("versionfile");
                    Uri uri=Uri.parse(strurl);
				    Intent it  = new Intent(Intent.ACTION_VIEW, uri);
				    
				    startActivity(it);
					
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
		});

		builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
        return builder.create();
	}
}
