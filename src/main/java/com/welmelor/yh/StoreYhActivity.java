/*
 * Shows one store's detail screen. onCreate reads cpnID, copNo and returnFlag from the launching
 * intent, then sends asynchronous Company.Req requests whose replies come back through the
 * main-thread handler, keyed by the MSG_ constants, and fill the address, phone, picture,
 * description, activity list and action grid from the shared dp record. The three-tile grid's
 * labels and icons live in the title and images arrays; the favourite add and cancel replies
 * rewrite them and ask PictureAdapter to redraw, so title[0] also serves as the favourite state. A
 * background thread started in onStart fills mapStr and mapType with the installed map apps, which
 * the address tap later offers in a chooser, while messaging and WeChat sharing build their
 * content from the same dp values.
 */
package com.welmelor.yh;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welmelor.basic.BasicActivity;
import com.welmelor.http.NetImageView;
import com.welmelor.more.Share;
import com.welmelor.nv.Kktv4Call;
import com.welmelor.nv.Kktv4DP;
import com.welmelor.nv.R;
import com.welmelor.set.LoginActivity;
import com.welmelor.util.KKLog;
import com.welmelor.v3.KkyhMainTGActivity;
import com.welmelor.widget.OpenProgress;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.net.URISyntaxException;
import java.util.List;

public class StoreYhActivity extends BasicActivity {
	String copImage1, copImage2;
	private TextView storeAddress, storePhone;
	private ImageButton storeBack;
	private GridView storeGridView;
	/**
	 * Holds the first record of the latest store reply. It is rebuilt on every MSG_STOREINFO with
	 * a positive total and read by the view setup, the click handlers and the share threads, so it
	 * is null until the first such reply arrives.
	 */
	Kktv4DP dp;
	private BaseAdapter adapter;
	String address;
	String fav;
	private ListView storeListView;
	String copNameStr;
	String cpnID;
	private String copNo;
	private Intent intent;
	String storeName;
	private TextView copName;
	private TextView tvStoreInfo;
	private int totalCop;
	String phone, latitude, longitude;
	/**
	 * Icons for the grid tiles, index-aligned with title. images[0] is swapped between the plain
	 * and the marked focus icon when the favourite state changes.
	 */
	private int[] images = { R.drawable.my_focus_icon, R.drawable.sms_icon,
			R.drawable.weixin_icon };
	/**
	 * Tile labels built in onCreate. title[0] is rewritten by getgridview and the favourite
	 * replies, and the tile-0 click compares it to decide between adding, logging in or removing.
	 */
	private String[] title;
	private int returnFlag;
	OpenProgress openProgress;
	AlertDialog dialog;
	int count = 10;
	int start = 0;
	private NetImageView copImage;
	private RelativeLayout copPhoneLayout, copAddressLayout, apply_layout,
			yhListLayout, cityLayout;
	String pec = "cop,name";
	private Dialog dialogMap;
	/**
	 * Map choices: mapStr holds display names and mapType the matching kind (1, 2 or 3) at the
	 * same index, both filled by showMapName.
	 */
	private String[] mapStr;
	private int[] mapType;
	private BaseAdapter gridAdapter;
	int grouponCount, showCount, signCount, giftCount, discCount;
	private boolean storeFlag = false;
	private static String TAG = "StoreYhActivity";
	private IWXAPI api;// 微信分享
	private int totalSame = 0;
	/**
	 * Message codes passed to asyncSend and matched in handler; code 10, used for the delayed map
	 * chooser, has no named constant.
	 */
	private static final int MSG_SAME_SHOP = 11;
	private static final int MSG_STOREINFO = 1;
	private static final int MSG_ATTENTION = 2;
	private static final int MSG_CANCELINFO = 3;
	private static final int MSG_GETFIDINFO = 4;
	/**
	 * Created as a field of the activity, so it is bound to the main thread's looper and every
	 * reply is handled on the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_STOREINFO:
				Kktv4Call v4call = (Kktv4Call) msg.obj;
				// Proceeds only when tryAlertError returns false and total is above zero;
				// otherwise the existing views stay as they were.
				if (!v4call.tryAlertError()) {
					totalCop = v4call.getIntVal("total");
					if (totalCop > 0) {
						dp = new Kktv4DP();
						// Index "0" selects the first record, matching the count of 1 requested in
						// loadStoreInfo.
						dp.retrieveFromV4Call(v4call, "0");
						copImage2 = dp.getURLVal("copImage2");
						if (dp.getVal("copDesc").length() > 0) {
							tvStoreInfo.setText(dp.getVal("copDesc"));
						} else {
							tvStoreInfo
									.setText(R.string.store_have_no_introduce);
						}
						// setView and initListView must run after dp is replaced. getgridview then
						// builds gridAdapter, which the favourite replies below need to exist.
						setView();
						initListView();
						storeFlag = true;
						getgridview();
					}

				}
				break;
			case MSG_ATTENTION:// 添加关注
				Kktv4Call v4Call_attention = (Kktv4Call) msg.obj;
				KKLog.i(StoreYhActivity.this, TAG,
						"Async Return " + v4Call_attention.code);
				if (!v4Call_attention.tryAlertError()) {
					Toast.makeText(StoreYhActivity.this,
							R.string.store_attention_success, Toast.LENGTH_SHORT)
							.show();
					// Switches tile 0 to its cancel label, so the next tap on it takes the
					// getFidInfo path.
					title[0] = getString(R.string.store_attention_cancel);
					images[0] = R.drawable.my_focus_icon_normal;
					gridAdapter.notifyDataSetChanged();
				}

				break;
			case MSG_CANCELINFO:
				Kktv4Call v4Callcancle = (Kktv4Call) msg.obj;
				Log.e(TAG, "Async Return " + v4Callcancle.code);
				if (!v4Callcancle.tryAlertError()) {
					Toast.makeText(StoreYhActivity.this,
							R.string.store_attention_failure, Toast.LENGTH_SHORT)
							.show();
					// Restores the add label, so the next tap on tile 0 sends loadAttention again.
					title[0] = getString(R.string.store_attention);
					images[0] = R.drawable.my_focus_icon;
					gridAdapter.notifyDataSetChanged();
				}
				break;
			case MSG_GETFIDINFO:
				Kktv4Call kktv4Call = (Kktv4Call) msg.obj;
				KKLog.i(StoreYhActivity.this, TAG,
						"Async Return " + kktv4Call.code);
				if (!kktv4Call.tryAlertError()) {
					// The favourite record id is read from the first result and handed straight to
					// cancelAttention, so removal is a chain of two requests.
					String fid = kktv4Call.getVal("0/fid");
					cancelAttention(fid);
				}
				break;
			// Sent with a one-second delay by the address tap, after the map fields have been
			// copied from dp.
			case 10:
				ShowMapType();
				break;
			case MSG_SAME_SHOP:
				Kktv4Call kktv4Call2 = (Kktv4Call) msg.obj;
				totalSame = kktv4Call2.getIntVal("total");
				// The layout is revealed only when the query reports at least two stores, and
				// nothing here hides it again.
				if (totalSame > 1) {
					cityLayout.setVisibility(View.VISIBLE);
				}
				break;
			default:
				break;
			}
		}
	};

	// 获取个数
	public void loadStoreCountsInfo() {
		// Asks for stores under the same copNo in the city saved under "citycode". Only the
		// reply's total is used, so count and start merely bound the returned page.
		Kktv4Call v4Call = new Kktv4Call("Company.Req");
		v4Call.pushReqVar("copNo", copNo);
		v4Call.pushReqVar("count", "10");
		v4Call.pushReqVar("cityNo", this.readInfos("citycode"));
		v4Call.pushReqVar("start", "0");
		v4Call.asyncSend(handler, MSG_SAME_SHOP);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		intent = getIntent();
		// The order fixes the grid: index 0 is the favourite tile, 1 the message tile, 2 the
		// WeChat tile. It must stay aligned with images and with the switch in getgridview.
		title = new String[] { getString(R.string.store_attention),
				getString(R.string.share_message),
				getString(R.string.share_wechat) + getString(R.string.share_to_title) };
		setContentView(R.layout.store);
		// cpnID keys the store request and the favourite calls, and copNo keys the same-shop
		// count.
		if (intent != null) {
			cpnID = intent.getStringExtra("cpnID");
			returnFlag = intent.getIntExtra("returnFlag", 0);
			copNo = intent.getStringExtra("copNo");
		}
		// findView must come first, because clickView and the handler replies use the views it
		// looks up.
		findView();
		loadStoreInfo();
		clickView();
		loadStoreCountsInfo();
	}

	private void regToWx() {
		// 通过WXAPIFactory工厂，获取IWXAPI的实例
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
		// 将应用的appId注册到微信
		api.registerApp("YOUR_WECHAT_APP_ID");
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Package scanning runs off the main thread; ShowMapType later reads the arrays it fills.
		new Thread() {
			public void run() {
				showMapName();
			}
		}.start();
	}

	// 获取门店信息
	public void loadStoreInfo() {
		// Fetches one store by cpnID. The spec lists the fields the reply must carry for setView,
		// initListView and sharing.
		Kktv4Call v4Call = new Kktv4Call("Company.Req");
		v4Call.pushReqVar("cpnNo", cpnID);
		// "cop" and "name" in this spec are what getNameVal("cop"), getIDVal("cop") and
		// getNameVal("name") read, and "coord" supplies latitude and longitude.
		v4Call.pushReqVar(
				"spec",
				"name,cop,phone,address,copImage1,copImage2,hours,user,"
						+ "distance,activity,coord,sum,copDesc,user,fav");
		v4Call.pushReqVar("count", "1");
		v4Call.asyncSend(handler, MSG_STOREINFO);
	}

	public void loadAttention() {
		// Adds the store (masterType 2, masterNo cpnID) to the user's favourites; the reply
		// switches tile 0 in the handler.
		Kktv4Call v4Call = new Kktv4Call("CardUser.Favorite.Add");
		v4Call.pushReqVar("masterType", "2");
		v4Call.pushReqVar("masterNo", cpnID);
		v4Call.asyncSend(handler, MSG_ATTENTION);
	}

	public void cancelAttention(String id) {
		// id must be the favourite record id obtained through getFidInfo, not the store number.
		Kktv4Call v4Call = new Kktv4Call("CardUser.Favorite.Drop");
		v4Call.pushReqVar("id", id);
		v4Call.asyncSend(handler, MSG_CANCELINFO);
	}

	public void getFidInfo() {
		// Looks up the user's favourite record for this store; the handler passes its fid on to
		// cancelAttention.
		Kktv4Call v4Call = new Kktv4Call("CardUser.Favorite.ReqCompany");
		v4Call.pushReqVar("cpnID", cpnID);
		v4Call.asyncSend(handler, MSG_GETFIDINFO);
	}

	@Override
	public void onBackPressed() {
		if (returnFlag == 2) {
			finish();
		} else {
			finish();
		}
	}

	/**
	 * Counts how many of the three recognised map packages are installed and sizes mapStr and
	 * mapType to that count, so showMapName can fill them without gaps. For example, two installed
	 * apps give arrays of length 2.
	 */
	public int showMap() {
		List<ApplicationInfo> packs = getPackageManager()
				.getInstalledApplications(1);
		int i = 0;
		for (ApplicationInfo packageInfo : packs) {
			if (packageInfo.packageName.equals("com.google.android.apps.maps")) {
				i = i + 1;
			} else if (packageInfo.packageName.equals("com.autonavi.minimap")) {
				i = i + 1;
			} else if (packageInfo.packageName.equals("com.baidu.BaiduMap")) {
				i = i + 1;
			}
		}
		mapStr = new String[i];
		mapType = new int[i];
		return i;
	}

	/**
	 * A second pass over the installed list writes a name and a type at consecutive indexes. It
	 * relies on showMap having just sized the arrays with the same three package tests, and the
	 * order follows the package list, not a fixed preference.
	 */
	public String[] showMapName() {
		showMap();
		PackageManager packageManager = this.getPackageManager();
		List<ApplicationInfo> packs = packageManager
				.getInstalledApplications(1);
		int i = 0;
		for (ApplicationInfo packageInfo : packs) {
			if (packageInfo.packageName.equals("com.google.android.apps.maps")) {
				mapStr[i] = getString(R.string.store_google_map);
				mapType[i] = 1;
				i = i + 1;
			} else if (packageInfo.packageName.equals("com.baidu.BaiduMap")) {
				mapStr[i] = getString(R.string.store_baidu_map);
				mapType[i] = 2;
				i = i + 1;
			} else if (packageInfo.packageName.equals("com.autonavi.minimap")) {
				mapStr[i] = getString(R.string.store_navi_map);
				mapType[i] = 3;
				i = i + 1;
			}
		}
		return mapStr;
	}

	/**
	 * Builds the chooser from mapStr and launches the selected app with the coordinates, name and
	 * address that the address tap stored in fields.
	 */
	public void ShowMapType() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.store_map_open);
		builder.setSingleChoiceItems(mapStr, -1,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// mapType, not the list position, decides how the app is launched, because
						// positions depend on which apps are installed.
						if (mapType[whichButton] == 1) {
							Intent intent = new Intent(
									"android.intent.action.VIEW",
									Uri.parse("http://ditu.google.cn/maps?hl=zh&mrt=loc&q="
											+ latitude
											+ ","
											+ longitude
											+ "("
											+ storeName + ")"));
							// The URL carries latitude,longitude with the store name in
							// parentheses, and setClassName sends it to one fixed activity of that
							// app.
							intent.addFlags(0);
							intent.setClassName("com.google.android.apps.maps",
									"com.google.android.maps.MapsActivity");
							startActivity(intent);
						} else if (mapType[whichButton] == 2) {
							try {
								// Intent.getIntent parses an intent: URI whose fragment names the
								// scheme and the target package. A parse failure is only printed,
								// so the tap then does nothing.
								Intent intent = Intent.getIntent("intent://map/marker?location="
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
							Intent intent = new Intent(
									"android.intent.action.VIEW");
							// A geo URI with the store name as a third component; setPackage
							// restricts it to that one app.
							Uri uri = Uri.parse("geo:" + latitude + ","
									+ longitude + "," + storeName);
							intent.setData(uri);
							intent.setPackage("com.autonavi.minimap");
							startActivity(intent);
						}
					}
				});
		dialogMap = builder.create();
		// dialog is the progress dialog created by the address tap, which is the only sender of
		// message 10 and assigns dialog first.
		dialog.dismiss();
		dialogMap.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Requests the store again every time the activity comes to the foreground, so the
		// favourite label follows changes such as a login done on another screen. On first launch
		// this follows the request already sent by onCreate.
		loadStoreInfo();

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Closes an open map chooser when the activity loses the foreground.
		if (dialogMap != null && dialogMap.isShowing()) {
			dialogMap.dismiss();
		}
	}

	@Override
	public void clickView() {

		// 返回
		storeBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (returnFlag == 2) {
					finish();
				} else {
					finish();
				}
			}
		});
		// Opens the list of other stores under the same company number. Any exception, including
		// dp still being null before the first reply, is caught and printed.
		cityLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					Intent intent = new Intent();
					intent.setClass(StoreYhActivity.this,
							CopCityActivity.class);
					intent.putExtra("copNo", dp.getIDVal("cop"));
					startActivity(intent);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		storeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String name;
				// The list adapter's items are key strings, and each key picks the target screen.
				name = (String) adapter.getItem(position);
				Intent intent2 = new Intent();
				if (name.equals("disc")) {
					intent2.setClass(StoreYhActivity.this,
							StoreDiscListActivity.class);
				} else if (name.equals("gift")) {
					intent2.setClass(StoreYhActivity.this,
							StoreGiftListActivity.class);
				} else if (name.equals("sign")) {
					intent2.setClass(StoreYhActivity.this,
							StoreSignListActivity.class);
				} else if (name.equals("show")) {
					intent2.setClass(StoreYhActivity.this,
							StoreShowListActivity.class);
				} else if (name.equals("group")) {
					intent2.setClass(StoreYhActivity.this,
							KkyhMainTGActivity.class);
					intent2.putExtra("cpnComeFlag", true);
					intent2.putExtra("useCpnID", cpnID);
					intent2.putExtra("copName",dp.getNameVal("cop"));
					startActivity(intent2);
					return;
				}
				// The remaining screens get the names and cpnID as serializable extras, and copNo
				// from the store's cop ID.
				Bundle bundle = new Bundle();
				bundle.putSerializable("copName", copNameStr);
				bundle.putSerializable("storeName", storeName);
				bundle.putSerializable("cpnID", cpnID);
				intent2.putExtra("copNo", dp.getIDVal("cop"));
				intent2.putExtras(bundle);
				startActivity(intent2);

			}
		});

		copAddressLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Creates the progress dialog that ShowMapType dismisses, copies the
					// coordinates, a combined "company--branch" name and the address into fields,
					// then posts message 10 one second later.
					openProgress = new OpenProgress(StoreYhActivity.this,
							R.string.cop_city_dialog_prompt);
					dialog = openProgress.create();
					Message msg = new Message();
					msg.what = 10;
					latitude = dp.getVal("latitude");
					longitude = dp.getVal("longitude");
					storeName = dp.getNameVal("cop") + "--"
							+ dp.getNameVal("name");
					address = dp.getVal("address");
					handler.sendMessageDelayed(msg, 1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void findView() {
		storeListView = (ListView) findViewById(R.id.store_list);
		storeAddress = (TextView) findViewById(R.id.kkyh_detail_address);
		storePhone = (TextView) findViewById(R.id.kkyh_detail_phone);
		storeBack = (ImageButton) findViewById(R.id.store_back);
		cityLayout = (RelativeLayout) findViewById(R.id.store_city_layout);
		copImage = (NetImageView) findViewById(R.id.store_image);
		copName = (TextView) findViewById(R.id.cop_name_title);
		tvStoreInfo = (TextView) findViewById(R.id.store_info);
		copPhoneLayout = (RelativeLayout) findViewById(R.id.cop_phone_layout);
		copAddressLayout = (RelativeLayout) findViewById(R.id.store_address_layout);
		storeGridView = (GridView) findViewById(R.id.store_gridview);
		apply_layout = (RelativeLayout) findViewById(R.id.apply_layout);
		yhListLayout = (RelativeLayout) findViewById(R.id.store_yhlist_layout);
	}

	// 门店商家详细信息
	public void initListView() {
		// These locals shadow the same-named fields, which stay untouched. The counts are passed
		// in the order disc, gift, sign, show, prod.
		int discCount = dp.getIntVal("activityCount/disc");
		int giftCount = dp.getIntVal("activityCount/gift");
		int signCount = dp.getIntVal("activityCount/sign");
		int showCount = dp.getIntVal("activityCount/show");
		int productCount = dp.getIntVal("activityCount/prod");
		int items[] = { discCount, giftCount, signCount, showCount,
				productCount };
		adapter = new StoreYHListAdapter(this, items);
		// The section is revealed only when the adapter reports at least one row; it is not hidden
		// here again.
		if (adapter.getCount() > 0) {
			yhListLayout.setVisibility(View.VISIBLE);
		}
		storeListView.setAdapter(adapter);
		// Sizes the list only after the adapter is set, because setListViewHeight measures through
		// getAdapter.
		setListViewHeight(storeListView);
	}

	@Override
	public void setView() {
		// An empty address hides the text view. An empty phone hides the whole phone row, which
		// then also gets no dial listener below.
		if ("".equals(dp.getVal("address")))
			storeAddress.setVisibility(View.GONE);
		else
			storeAddress.setText(dp.getVal("address"));
		if ("".equals(dp.getVal("phone")))
			copPhoneLayout.setVisibility(View.GONE);
		else
			storePhone.setText(dp.getVal("phone"));

		// Falls back to the bundled icon when the store has no copImage2 URL.
		if (!"".equals(dp.getURLVal("copImage2")))
			copImage.setImageUrl(dp.getURLVal("copImage2"));
		else
			copImage.setImageResource(R.drawable.th_icon);
		if (!"".equals(dp.getNameVal("cop")))
			copName.setText(dp.getNameVal("cop"));
		else
			copName.setText("");
		if (!"".equals(dp.getVal("phone"))) {
			// ACTION_DIAL opens the dialer with the trimmed number filled in, rather than placing
			// the call.
			copPhoneLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent("android.intent.action.DIAL",
							Uri.parse("tel:" + dp.getVal("phone").trim()));
					startActivity(intent);
				}
			});
		}
	}

	private void getgridview() {
		// The login flag decides tile 0's label. Logged in with fav "1" gives the cancel label;
		// any other fav value shows a toast and gives the add label; logged out gives the login
		// label and leaves images[0] as it was.
		if (readBooleanInfos("isLogin")) {
			if ("1".equals(dp.getVal("fav"))) {
				title[0] = getString(R.string.store_attention_cancel);
				images[0] = R.drawable.my_focus_icon_normal;
			} else {
				Toast.makeText(StoreYhActivity.this,
						R.string.store_un_attention, Toast.LENGTH_SHORT).show();
				title[0] = getString(R.string.store_attention);
				images[0] = R.drawable.my_focus_icon;
			}
		} else {
			title[0] = getString(R.string.no_login);
		}
		// A new adapter and a new click listener are installed on each store reply.
		gridAdapter = new PictureAdapter(this);
		storeGridView.setAdapter(gridAdapter);
		storeGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				switch (position) {
				case 0:
					// 关注
					if (title[0].equals(getString(R.string.store_attention))
							|| title[0].equals(getString(R.string.no_login))) {// 不登录或者登录未关注
						if (readBooleanInfos("isLogin")) {
							loadAttention();
						} else {
							Intent intent = new Intent(StoreYhActivity.this,
									LoginActivity.class);
							Bundle bundle = new Bundle();
							intent.putExtras(bundle);
							intent.putExtra("flag", 5);
							startActivity(intent);
						}
					} else {
						getFidInfo();
					}

					break;
				case 1:
					// 发送短信
					Intent it = new Intent(Intent.ACTION_VIEW);
					// The phone is appended only when it is non-null, non-empty and not the
					// literal text "null".
					if (dp.getVal("phone") != null
							&& !"".equals(dp.getVal("phone"))
							&& !"null".equals(dp.getVal("phone"))) {
						it.putExtra(
								"sms_body",
								"推荐一家店铺给你,店铺名："
										+ dp.getNameVal("cop") + "("
										+ dp.getNameVal("name") + ")"
										+ "    电话："
										+ dp.getVal("phone"));
					} else {
						it.putExtra(
								"sms_body",
								"推荐一家店铺给你,店铺名："
										+ dp.getNameVal("cop") + "("
										+ dp.getNameVal("name") + ")");
					}
					// Used with ACTION_VIEW, this type opens the messaging app with sms_body
					// filled in.
					it.setType("vnd.android-dir/mms-sms");
					startActivity(it);

					break;
				case 2:
					// 微信分享
					if (readBooleanInfos("isLogin")) {
						new AlertDialog.Builder(StoreYhActivity.this)
								.setTitle(getString(R.string.share_to_where) + getString(R.string.share_wechat))
								.setIcon(android.R.drawable.ic_dialog_info)
								.setItems(new String[] { getString(R.string.share_to_where) + getString(R.string.share_wechat) + getString(R.string.share_wechat_friend),
										getString(R.string.share_to_where) + getString(R.string.share_wechat) + getString(R.string.share_wechat_group) },
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												switch (which) {
												case 0:
													// Choice 0 sends a webpage link to a chat. When the
													// app is missing, a dialog offers a download page
													// instead.
													if (api.isWXAppInstalled()) {
														// the picture is fetched and the message sent on a worker thread
														new Thread() {
															public void run() {
																WXWebpageObject webpage = new WXWebpageObject();
																webpage.webpageUrl = "http://m.store.example/a.php?id=2318";
																WXMediaMessage msg = new WXMediaMessage(
																		webpage);

																msg.mediaObject = webpage;
																System.out
																		.println("====copImage1===="
																				+ dp.getURLVal("copImage1"));
																Bitmap bit = null;
																String imageUrl = dp
																		.getURLVal("copImage1");
																// Uses copImage1 fetched from the network when
																// present, otherwise the bundled icon; the thumbnail
																// is scaled to 100 by 100 before it is converted to
																// bytes.
																if (!"".equals(imageUrl)) {
																	bit = Share.getBitmapFormURL(imageUrl);
																} else {
																	bit = BitmapFactory
																			.decodeResource(
																					getResources(),
																					R.drawable.th_icon);
																}
																msg.thumbData = Share
																		.bmpToByteArray(
																				Share.scaleImg(
																						bit,
																						100,
																						100),
																				true);
																msg.title = dp
																		.getNameVal("cop")
																		+ "("
																		+ dp.getNameVal("name")
																		+ ")";
																msg.description = dp
																		.getVal("address");

																SendMessageToWX.Req req = new SendMessageToWX.Req();
																req.transaction = Share
																		.buildTransaction("webpage");
																req.message = msg;
																// WXSceneSession targets a single chat, unlike
																// choice 1, which posts to the timeline.
																req.scene = SendMessageToWX.Req.WXSceneSession;
																boolean send = api
																		.sendReq(req);// 发送会话
																if (send) {
																	KKLog.e(StoreYhActivity.this,
																			TAG,
																			"===发送成功==");
																}
															}
														}.start();

													} else {// 未安装微信，提示下载
														new AlertDialog.Builder(
																StoreYhActivity.this)
																.setTitle(
																		R.string.dialog_title)
																.setMessage(
																		R.string.share_no_wechat)
																.setIcon(
																		android.R.drawable.ic_dialog_info)
																.setNegativeButton(
																		R.string.share_no,
																		new DialogInterface.OnClickListener() {
																			@Override
																			public void onClick(
																					DialogInterface dialog,
																					int which) {
																				dialog.dismiss();
																			}
																		})
																.setPositiveButton(
																		R.string.share_yes,
																		new DialogInterface.OnClickListener() {
																			@Override
																			public void onClick(
																					DialogInterface dialog,
																					int which) {
																				String strurl = "http://dldir1.qq.com/foxmail/weixin42android.apk";
																				Uri uri = Uri
																						.parse(strurl);
																				Intent intent = new Intent(
																						Intent.ACTION_VIEW,
																						uri);
																				startActivity(intent);
																			}
																		})
																.show();
													}

													break;
												case 1:
													// 检查微信版本是否支持
													int wxSdkVersion = api
															.getWXAppSupportAPI();
													// 微信是否安装
													boolean has = api
															.isWXAppInstalled();
													// Choice 1 needs the app to be installed and its
													// supported API value to reach this threshold; if
													// either check fails, the download prompt is shown.
													if (has
															&& wxSdkVersion >= 0x21020001) {
														// the picture is fetched and the message sent on a worker thread
														new Thread() {
															public void run() {
																String imageUrl = dp
																		.getURLVal("copImage1");
																System.out
																		.println(imageUrl);

																// With no store image the bundled icon is shared, as
																// for a chat.
																Bitmap bit = "".equals(imageUrl) ? BitmapFactory
																		.decodeResource(getResources(), R.drawable.th_icon)
																		: Share.getBitmapFormURL(imageUrl);
																// Here the picture itself is the shared object, and
																// a 100 by 100 copy serves as the thumbnail.
																WXImageObject imgObj = new WXImageObject(
																		bit);
																WXMediaMessage msg = new WXMediaMessage(
																		imgObj);
																msg.mediaObject = imgObj;
																// 设置缩略图
																Bitmap thumbBmp = Share
																		.scaleImg(
																				bit,
																				100,
																				100);// 调用压缩方法压缩图片，指定大小
																msg.thumbData = Share
																		.bmpToByteArray(
																				thumbBmp,
																				true);

																msg.title = dp
																		.getNameVal("cop")
																		+ "("
																		+ dp.getNameVal("name")
																		+ ")";
																msg.description = dp
																		.getVal("address");
																SendMessageToWX.Req req = new SendMessageToWX.Req();
																req.transaction = Share
																		.buildTransaction("img");
																req.message = msg;
																req.scene = SendMessageToWX.Req.WXSceneTimeline;
																boolean send = api
																		.sendReq(req);

																if (send) {
																	KKLog.e(StoreYhActivity.this,
																			TAG,
																			"=====微信朋友圈发送成功==");
																}
															}
														}.start();
													} else {
														new AlertDialog.Builder(
																StoreYhActivity.this)
																.setTitle(
																		R.string.dialog_title)
																.setMessage(
																		R.string.share_no_wechat)
																.setIcon(
																		android.R.drawable.ic_dialog_info)
																.setNegativeButton(
																		R.string.share_no,
																		new DialogInterface.OnClickListener() {
																			@Override
																			public void onClick(
																					DialogInterface dialog,
																					int which) {
																				dialog.dismiss();
																			}
																		})
																.setPositiveButton(
																		R.string.share_yes,
																		new DialogInterface.OnClickListener() {
																			@Override
																			public void onClick(
																					DialogInterface dialog,
																					int which) {
																				String strurl = "http://dldir1.qq.com/foxmail/weixin42android.apk";
																				Uri uri = Uri
																						.parse(strurl);
																				Intent intent = new Intent(
																						Intent.ACTION_VIEW,
																						uri);
																				startActivity(intent);
																			}
																		})
																.show();
													}
													break;
												}
											}// end OnClickListener_onclick
										})
								.setNegativeButton(R.string.dialog_cancel, null)
								.show();
					} else {
						Intent intent = new Intent(StoreYhActivity.this,
								LoginActivity.class);
						intent.putExtra("flag", 9);
						startActivity(intent);
					}
					break;
				default:
					break;
				}
			}// end onItem
		});
	}

	/**
	 * Listview动态添加时，setListViewHeight测量listview高度显示
	 * 
	 * @param listView
	 */
	private void setListViewHeight(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter();
		// Returns early when there is no adapter or no row, leaving the height unchanged.
		if (listAdapter == null || listAdapter.getCount() == 0) {
			return;
		}
		int totalHeight = 0;
		int len = listAdapter.getCount();
		for (int i = 0; i < len; i++) { // listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, listView);
			// measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural height.
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// 显示的分隔线
		params.height = totalHeight
				+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		listView.getDividerHeight();
		listView.setLayoutParams(params);
	}

	/**
	 * Grid adapter that reads title and images again in each getView, so changing those arrays and
	 * calling notifyDataSetChanged redraws a tile. getItem returns null, and the grid's click
	 * listener works by position alone.
	 */
	class PictureAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public PictureAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// title.length (3) fixes the tile count, so images must be at least as long.
			return title.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Recycled views reuse the cached holder instead of looking up their children again.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.share_grideview_item, null);
				viewHolder = new ViewHolder();
				viewHolder.title = (TextView) convertView
						.findViewById(R.id.grideview_item_text);
				viewHolder.image = (ImageView) convertView
						.findViewById(R.id.grideview_item_image);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.title.setText(title[position]);
			viewHolder.title.setTextColor(Color.BLACK);
			viewHolder.image.setImageResource(images[position]);
			return convertView;
		}

		class ViewHolder {
			public TextView title;
			public ImageView image;
		}
	}
}
