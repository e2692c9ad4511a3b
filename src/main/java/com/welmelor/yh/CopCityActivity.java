/*
 * Shows a company's stores in the current city and lets the user open a chosen store in an
 * installed map app. onCreate binds the views, installs an empty list adapter and sends two async
 * Company.Req calls, whose replies reach the handler as MSG_SHOP_LIST (rows for the list) and
 * MSG_SHOP_DESC (company image and description). A background thread meanwhile builds the parallel
 * mapStr/mapType arrays from installed packages. Tapping a row saves that store's location into
 * fields, shows a progress dialog, and 1.5 s later message 10 opens a chooser whose pick launches
 * the matching map app.
 */
package com.welmelor.yh;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welmelor.basic.BasicActivity;
import com.welmelor.http.NetImageView;
import com.welmelor.nv.Kktv4Call;
import com.welmelor.nv.Kktv4DP;
import com.welmelor.nv.Kktv4DPListAdapter;
import com.welmelor.nv.R;
import com.welmelor.util.KKLog;
import com.welmelor.widget.OpenProgress;

import java.net.URISyntaxException;
import java.util.List;

public class CopCityActivity extends BasicActivity {
	private static String TAG = "CopCityActivity";
	private static final int MSG_SHOP_LIST = 2;
	private static final int MSG_SHOP_DESC = 3;
	private ImageButton homeButton;

	private TextView noData;
	Kktv4DP dp;
	private ListView sameStore;
	private Intent intent;
    private String cpnList;
	private String copNo;
	private String copName;
	private int copid;
	private String copDesc;
	private String copImageUrl;
	private TextView copInfo;
	private NetImageView copImageView;
	private CopCityListAdatper sameStoreAdapter;
	private LinearLayout cityLayout;
	private String spec = "phone,address,coord,cop,copImage1,copImage2";
	private int total = 0;
	/**
	 * Counts rows received so far and is sent as each request's start offset.
	 */
	private int start = 0;
	private int count = 10;
	private ProgressDialog progressLogin;
	private String[] mapStr;
	private int[] mapType;
	private Dialog dialogMap;
	AlertDialog dialog ;
	OpenProgress openProgress;
	String latitude, longitude, storeName, address;

	// 统计已安装的地图应用数量, 并按数量分配地图名称和类型数组
	public int showMap() {
		// 得到已安装可用的应用列表
		PackageManager packageManager = getPackageManager();
		List<ApplicationInfo> packs = packageManager
				.getInstalledApplications(PackageManager.GET_ACTIVITIES);
		int i = 0;
		for (ApplicationInfo packageInfo : packs) {
			if (packageInfo.packageName.equals("com.google.android.apps.maps")) {
				i++;
			} else if (packageInfo.packageName.equals("com.autonavi.minimap")) {
				i++;
			} else if (packageInfo.packageName.equals("com.baidu.BaiduMap")) {
				i++;
			}
		}
		mapStr = new String[i];
		mapType = new int[i];
		return i;
	}

	/**
	 * Fills the arrays in the installed-list order, not a fixed order, so type codes 1 (Google), 2
	 * (Baidu) and 3 (Autonavi) travel with each name. If only Baidu is installed, mapStr[0] is the
	 * Baidu label and mapType[0] is 2.
	 */
	public String[] showMapName() {
		showMap();
		PackageManager packageManager = getPackageManager();
		List<ApplicationInfo> packs = packageManager
				.getInstalledApplications(PackageManager.GET_ACTIVITIES);
		int i = 0;
		for (ApplicationInfo packageInfo : packs) {
			if (packageInfo.packageName.equals("com.google.android.apps.maps")) {
				this.mapStr[i] = this.getString(R.string.store_google_map);
				mapType[i] = 1;
				i++;
			} else if (packageInfo.packageName.equals("com.baidu.BaiduMap")) {
				this.mapStr[i] = this.getString(R.string.store_baidu_map);
				mapType[i] = 2;
				i++;
			} else if (packageInfo.packageName.equals("com.autonavi.minimap")) {
				this.mapStr[i] = this.getString(R.string.store_navi_map);
				mapType[i] = 3;
				i++;
			}
		}
		return mapStr;
	}

	/**
	 * 弹出选择地图应用的对话框
	 */
	public void ShowMapType() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.store_map_open);
		builder.setSingleChoiceItems(mapStr, -1,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (mapType[whichButton] == 1) {
							// The Google Maps activity is named explicitly, so the view intent is
							// handled by that app with the coordinates and the store name in
							// parentheses.
							Intent intent = new Intent(
									"android.intent.action.VIEW", Uri
											.parse("http://ditu.google.cn/maps?hl=zh&mrt=loc&q="
													+ latitude
													+ ","
													+ longitude
													+ "("
													+ storeName
													+ ")"));
							intent.addFlags(0);
							intent.setClassName("com.google.android.apps.maps",
									"com.google.android.maps.MapsActivity");
							startActivity(intent);
						} else if (mapType[whichButton] == 2) {
							try {
								// Intent.getIntent parses the intent: URI, taking the scheme and
								// target package from the #Intent fragment; if parsing fails, the
								// trace is printed and nothing is launched.
								Intent intent = Intent
										.getIntent("intent://map/marker?location="
												+ latitude
												+ ","
												+ longitude
												+ "&title="
												+ storeName
												+ "&content="
												+ address
												+ "&referer=通惠#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
								startActivity(intent);
							} catch (URISyntaxException e) {
								e.printStackTrace();
							}
						} else if (mapType[whichButton] == 3) {
							// A geo: URI carrying latitude, longitude and store name, restricted
							// to the Autonavi package by setPackage.
							Intent intent = new Intent(
									"android.intent.action.VIEW");
							Uri uri = Uri.parse("geo:" + latitude + ","
									+ longitude + "," + storeName);
							intent.setData(uri);
							intent.setPackage("com.autonavi.minimap");
							startActivity(intent);
						}
					}
				});
		dialogMap = builder.create();
		// Closes the progress dialog that the item click opened before the chooser appears;
		// message 10 is only sent from that click, after dialog is assigned.
		dialog.dismiss();
		dialogMap.show();
	}

	/**
	 * Handles async replies and delayed messages through the Looper of the thread that constructs
	 * the activity, so it may touch views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Kktv4Call v4call ;
			switch (msg.what) {
			// Refreshes the current adapter, then replaces it with a new empty one.
			case 1:
				sameStoreAdapter.notifyDataSetChanged();
				updateSameStore();
				break;
			case MSG_SHOP_LIST:
				v4call = (Kktv4Call) msg.obj;
				total = v4call.getIntVal("total");
				int i = 0;
				// Reply rows are keyed "0/name", "1/name", and so on; the loop stops at the first
				// empty name. Rows 0–2 with an empty "3/name" add 3 items and move start from 0 to
				// 3.
				while (!v4call.getVal(i + "/name").equals("")) {
					dp = new Kktv4DP();
					dp.retrieveFromV4Call(v4call, i + "");
					sameStoreAdapter.add(dp);
					i++;
					start = start + 1;
				}
				// Which view becomes visible depends on the server's total, not on how many rows
				// were added.
				if (total > 0) {
					cityLayout.setVisibility(View.VISIBLE);
					sameStoreAdapter.notifyDataSetChanged();
				} 
				else {
					noData.setVisibility(View.VISIBLE);
				}
				break;
			case 10:
				ShowMapType();
				break;
			case MSG_SHOP_DESC:
				v4call = (Kktv4Call) msg.obj;
				KKLog.e(CopCityActivity.this, TAG, "Async Return " + v4call.code);
				dp = new Kktv4DP();
				// The description reply is read from row "0" only.
				dp.retrieveFromV4Call(v4call, "0");
				// The image is replaced only for a non-empty URL; otherwise the layout's default
				// image stays.
				if (dp.getURLVal("copImage2") != null
						&& !"".equals(dp.getURLVal("copImage2"))) {
					copImageView.setImageUrl(dp.getURLVal("copImage2"));
				}
				if (!"".equals(dp.getVal("copDesc"))) {
					copInfo.setText(dp.getVal("copDesc"));
				} else {
					copInfo.setText(R.string.store_have_no_introduce);
				}
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// findView must run before updateSameStore, which needs the ListView, and the adapter must
		// exist before the list reply arrives. Both requests read start while it is still 0.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.same_city);
		System.out.println("bbbbbbbbbbbbbbbbbbbbbbb");
		intent = getIntent();
		// Without an intent, copNo and cpnList stay null and are sent as such.
		if(intent!=null){
			copNo = intent.getStringExtra("copNo");
			cpnList = intent.getStringExtra("cpnList");
		}
		
		findView();
		updateSameStore();
		loadStoreInfo();
		loadStoreDescInfo();
		clickView();
		// The package scan runs off the main thread; its arrays are read later, when the chooser
		// is built.
		new Thread(){
			public void run(){
				showMapName();
			}
		}.start();
	}
	
	@Override
	public void clickView() {
		// Stores the tapped store's coordinates, label and address in fields that the map
		// chooser's click handler reads later.
		sameStore.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openProgress = new OpenProgress(CopCityActivity.this,
						R.string.cop_city_dialog_prompt);
				dialog = openProgress.create();
				dialog.show();

				Kktv4DP dp = (Kktv4DP) sameStoreAdapter.getItem(position);
				latitude = dp.getVal("latitude");
				longitude = dp.getVal("longitude");
				// Builds the label as company name, "--", store name; company A and store B gives
				// "A--B".
				storeName = dp.getNameVal("cop") + "--" + dp.getNameVal("name");
				address = dp.getVal("address");
				Message msg = new Message();
				msg.what = 10;
				// The chooser opens 1500 ms later through the handler, while the progress dialog
				// stays on screen until then.
				handler.sendMessageDelayed(msg, 1500);
			}
		});
		homeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
	@Override
	protected void onPause() {
		super.onPause();
		if (dialogMap != null)

		{
			if (dialogMap.isShowing()) {
				dialogMap.dismiss();
			}
		}
	}
	
	/**
	 * Asks for a single row with copImage2 and copDesc for the company and city; the reply arrives
	 * as MSG_SHOP_DESC.
	 */
	public void loadStoreDescInfo(){
		Kktv4Call v4call = new Kktv4Call("Company.Req");
		v4call.pushReqVar("copNo", copNo);
		v4call.pushReqVar("spec", "copImage2,copDesc");
		v4call.pushReqVar("count", "1");
		v4call.pushReqVar("cityNo", readInfos("citycode"));// 城市编号
		v4call.pushReqVar("start", start + "");// 请求起始位置
		v4call.asyncSend(handler, MSG_SHOP_DESC);
	}
	public void loadStoreInfo(){
		// Asks for up to 10 rows with phone, address, cop and coord for the company, coupon list
		// and city; the reply arrives as MSG_SHOP_LIST.
		Kktv4Call v4call = new Kktv4Call("Company.Req");
		v4call.pushReqVar("copNo", copNo);
		System.out.println("aaaaaaaaaaaaaaaaaaaaaaa");
		v4call.pushReqVar("cpnList", cpnList);
		v4call.pushReqVar("spec", "phone,address,cop,coord");
		v4call.pushReqVar("count", "10");
		v4call.pushReqVar("cityNo", readInfos("citycode"));// 城市编号
		v4call.pushReqVar("start", start + "");// 请求起始位置
		v4call.asyncSend(handler, MSG_SHOP_LIST);
		Log.e(TAG, "asyncSend ");
	}
	
	

	@Override
	public void findView() {
		sameStore = (ListView) findViewById(R.id.kkyh_same_store_list);
		homeButton = (ImageButton) findViewById(R.id.store_back);
		copImageView = (NetImageView)findViewById(R.id.cop_city_image);
		copInfo = (TextView)findViewById(R.id.cop_city_info);
		cityLayout = (LinearLayout)findViewById(R.id.city_layout);
		noData = (TextView)findViewById(R.id.same_city_no_data);
	}
	@Override
	public void setView() {
		// Applies the same image and description rules as the MSG_SHOP_DESC branch, using the
		// shared dp field, which must already be set.
		if (dp.getURLVal("copImage2") != null
				&& !"".equals(dp.getURLVal("copImage2"))) {
			copImageView.setImageUrl(dp.getURLVal("copImage2"));
		}
		if (!"".equals(dp.getVal("copDesc"))) {
			copInfo.setText(dp.getVal("copDesc"));
		} else {
			copInfo.setText(R.string.store_have_no_introduce);
		}
	}

	/**
	 * Each call installs a new, empty adapter, clearing whatever rows the list held.
	 */
	private void updateSameStore() {
		sameStoreAdapter = new CopCityListAdatper(CopCityActivity.this, R.layout.kkyh_same_store_item);
		sameStore.setAdapter(sameStoreAdapter);
	}
	
	/**
	 * Fills a store row with the store name, address and phone from its record.
	 */
	class CopCityListAdatper extends Kktv4DPListAdapter{
		public CopCityListAdatper(Context activity_, int viewID) {
			super(activity_, viewID);
		}

		public View renderView(int position, View convertView, Kktv4DP dp) {
			TextView kkyh_same_item_name = (TextView) convertView.findViewById(R.id.kkyh_same_item_name);
			TextView kkyh_same_item_address = (TextView) convertView.findViewById(R.id.kkyh_same_item_address);
			TextView kkyh_same_item_phone = (TextView) convertView.findViewById(R.id.kkyh_same_item_phone);
			kkyh_same_item_name.setText(dp.getNameVal("name"));
			kkyh_same_item_address.setText(dp.getVal("address"));
			kkyh_same_item_phone.setText(dp.getVal("phone"));
			return convertView;
	}

	}
}
