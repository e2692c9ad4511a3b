/*
 * Shows a pull-to-refresh list of nearby stores that have activities, fetched ten rows at a time
 * and filtered by radius, category, keyword or brand, above a line showing the current address.
 * onCreate reads the intent extras, builds the views and the loading footer, asks the server for
 * the address and the first page, then starts location updates. Server replies arrive in the
 * handler: MSG_REFRESH_ADDRESS fills the address text, and code 4 appends store rows to
 * YhNearAdapter. The fields start, isLoad, downflag and isclickFlag track paging and clickability,
 * and every new query resets them and empties the adapter before calling loadStoreInfo.
 */
package com.welmelor.yh;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welmelor.basic.BasicActivity;
import com.welmelor.http.NetImageView;
import com.welmelor.nv.Kktv4Call;
import com.welmelor.nv.Kktv4DP;
import com.welmelor.nv.Kktv4DPListAdapter;
import com.welmelor.nv.R;
import com.welmelor.util.KKLog;
import com.welmelor.v3.KkyhMainActivity;
import com.welmelor.widget.MyListView;

import java.util.Locale;
import java.util.TimeZone;

public class NearYHActivity extends BasicActivity {
	/**
	 * Message code for address replies; loadAddress and refreshAddress both pass it to asyncSend,
	 * and the handler then writes the address text.
	 */
	private static final int MSG_REFRESH_ADDRESS = 3;
	private static String TAG = "NearYHActivity";
	private MyListView yhListView;

	private ImageButton nearBack;

	private LinearLayout searchLayout;//有关键字参数时，搜索栏出现

	private RelativeLayout channelLayout;//分类选择bar
	private RelativeLayout distanceLayout;//距离选择bar
	private TextView titleTextView;//标题栏
	private TextView channelTextView;//分类文字
	private TextView distanceTextView;//距离文字
	RelativeLayout noData;		// 列表暂无数据
	private Button searchButton;//搜索栏按钮
	private TextView nearAddress;//当前地址
	private ImageView addressFresh;//刷新当前位置
	private RelativeLayout waitLayout;//等待动画

	/**
	 * Radius in metres sent with Company.Req; 0 means no distance parameter is sent at all, which
	 * search entry (flag 2), brand entry (flag 3) and the last distance option select.
	 */
	int distance = 5000;//默认选择范围
	/**
	 * Offset of the next page. The handler adds one per row received, so after a full first page
	 * and a second page of 7 rows it is 17; every new query resets it to 0.
	 */
	int start = 0;//数据截取开始位
	private Intent intent;
	/**
	 * Sent as the tag parameter; the category dialog copies it from channelValue at the chosen
	 * index.
	 */
	private String type = "";//默认查询的分类

	private String[] channelArray;//所有分类名称
	private String[] distanceArray;//所有distance

	/**
	 * Staged value from the distance dialog, copied into distance only when OK is pressed.
	 */
	private int selectedDistance;//被选中distance
	public static final int MSG_Waiting = 20;
	private String distanceShow;//显示的distance
	private String channelShow;//显示的分类名
	/**
	 * Taken from the copNo extra; when it is non-null every Company.Req is narrowed to that value.
	 */
	private String comeCop;//品牌编号

	private TextView text;//加载
	private ProgressBar footBar;
	private LinearLayout layoutbtn;
	private String fuzzyName = "";//有关键字时
	private int flag;//2代表搜索 0代表不是搜索

	private LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);

	private LinearLayout.LayoutParams FFlayoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.FILL_PARENT);

	private Kktv4DPListAdapter adapter;

	//加载提示文字
	public static String show1 = "";
	/**
	 * Texts for the placeholder row; the handler sets both before adding the null item, and
	 * YhNearAdapter reads them when it renders that item.
	 */
	public static String show2 = "";

	/**
	 * Parallel to channelArray: both hold 11 entries, and the same index gives the displayed name
	 * and the tag value sent to the server.
	 */
	private String[] channelValue = {"", "77", "117", "151", "185", "205",
			"165", "241", "267", "287", "305"};

	/**
	 * Set to 1 when an option is tapped in the dialog, so OK reloads only after a choice; reset to
	 * 0 by OK.
	 */
	private int distanceFlag = 0;//distance选择标志
	private int channelFlag = 0;//分类选择标志
	private int itemCount;
	/**
	 * Set in onScroll and compared with the adapter count when scrolling stops, to decide whether
	 * to fetch the next page.
	 */
	private int lastIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		start = 0;
		//距离选择提示文字数组
		distanceArray = new String[]{"500m", "1000m", "2000m", "3000m", "5000m",
				getString(R.string.near_distance_city)};
		//分类选择提示文字数组
		channelArray = new String[]{getString(R.string.near_channel_all),
				getString(R.string.near_channel_food),
				getString(R.string.near_channel_entertainment),
				getString(R.string.near_channel_shopping),
				getString(R.string.near_channel_beauty),
				getString(R.string.near_channel_marry),
				getString(R.string.near_channel_child),
				getString(R.string.near_channel_sport),
				getString(R.string.near_channel_hotel),
				getString(R.string.near_channel_car),
				getString(R.string.near_channel_life)};
		setContentView(R.layout.near);
		intent = this.getIntent();
		// findView must run first because setView and clickView use the views it finds; setView
		// also creates the adapter and the footer the handler needs. The first address and store
		// requests use the coordinates already saved, before openGps delivers a new fix.
		try {
			if (intent != null) {
				flag = intent.getIntExtra("flag", 0);
				comeCop = intent.getStringExtra("copNo");
				// A search entry uses the typed text as fuzzyName and drops the radius so the
				// keyword is matched without a distance limit.
				if (flag == 2) {//搜索进入
					fuzzyName = intent.getStringExtra("content");
					distance = 0;//distance选择 全岛
				} else if (flag == 3) {//品牌逛一逛
					distance = 0;//distance选择 全岛
				}
			}
			findView();
			setView();
			clickView();
			loadAddress();
			loadStoreInfo();
			openGps(listener,10000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 在监听到位置发生改变时，更新位置。
	 */
	public void updateWithNewLocation() {
		// Without a fix nothing is saved or requested.
		if (location != null) {
			/*获取android经纬度*/
			mLatitude = location.getLatitude();
			mLongitude = location.getLongitude();
			
			if (!readBooleanPhones("gpsflag")) {
				savePhones("gpsflag", true);
			}
			// The coordinates are saved under the keys that loadAddress, refreshAddress and
			// loadStoreInfo read back, so saving before loadAddress makes that request use the new
			// fix.
			savePhones("mLatitude", mLatitude);
			savePhones("mLongitude", mLongitude);
			loadAddress();
		}
	}

	/**
	 * 根据获取的经纬度获取地址
	 */
	public void loadAddress() {
		// Asks for the address of the saved coordinates, each sent as its decimal string; the
		// reply goes to the handler as MSG_REFRESH_ADDRESS.
		Kktv4Call v4call = new Kktv4Call("Resource.LBS.AddrSeek");
		v4call.pushReqVar("latitude", readDoublePhones("mLatitude") + "");
		v4call.pushReqVar("longitude", readDoublePhones("mLongitude") + "");
		v4call.asyncSend(handler, MSG_REFRESH_ADDRESS);
	};

	protected void onStop() {
		super.onStop();
		// GPS updates stop whenever the screen is no longer visible, and start again when it is.
		closeGps(listener);
	};

	@Override
	protected void onRestart() {
		super.onRestart();
		openGps(listener, 10000);
	}
	/**
	 *刷新地址
	 */
	public void refreshAddress() {
		// Sends Common.SetLocal with send() and fixed timezone, language and country values before
		// the same AddrSeek request loadAddress makes.
		Kktv4Call setLocalCall = new Kktv4Call("Common.SetLocal");
		setLocalCall.pushReqVar("latitude", readDoublePhones("mLatitude") + "");
		setLocalCall
				.pushReqVar("longitude", readDoublePhones("mLongitude") + "");
		setLocalCall.pushReqVar("timezone", "480");
		setLocalCall.pushReqVar("lang", "zh_CN");
		setLocalCall.pushReqVar("country", "cn");
		setLocalCall.pushReqVar("scale", "eu");
		setLocalCall.send();
		Kktv4Call v4call = new Kktv4Call("Resource.LBS.AddrSeek");
		v4call.pushReqVar("latitude", readDoublePhones("mLatitude") + "");
		v4call.pushReqVar("longitude", readDoublePhones("mLongitude") + "");
		v4call.asyncSend(handler, MSG_REFRESH_ADDRESS);
	}

	/**
	 * 根据当前位置经纬度加载当前位置附近的数据
	 */
	public void loadStoreInfo() {
		// Reports the device locale before asking for stores. The timezone is the raw offset in
		// minutes: UTC+8 gives 28800000 ms / 60000 = 480.
		Kktv4Call v4call = new Kktv4Call("Common.SetLocal");
		v4call.pushReqVar("latitude", readDoublePhones("mLatitude") + "");
		v4call.pushReqVar("longitude", readDoublePhones("mLongitude") + "");
		v4call.pushReqVar("lang", Locale.getDefault().toString());
		v4call.pushReqVar("country", Locale.getDefault().getCountry());
		v4call.pushReqVar("timezone", TimeZone.getDefault().getRawOffset()
				/ (60 * 1000) + "");
		v4call.pushReqVar("scale", "eu");
		v4call.send();

		// Asks for 10 rows starting at start, ordered by distance and limited to stores with
		// activities; the reply arrives in the handler as code 4.
		Kktv4Call companyCall = new Kktv4Call("Company.Req");
		companyCall.pushReqVar("spec", "cop,copImage2,hours,user,distance,sum,activity");
		companyCall.pushReqVar("count", "10");
		companyCall.pushReqVar("start", start + "");
		if (distance > 0) {//非全岛时
			companyCall.pushReqVar("distance", distance + "");
		}
		if (comeCop != null) {//品牌进入
			companyCall.pushReqVar("copNo", comeCop);
		}
		companyCall.pushReqVar("tag", type + "");
		companyCall.pushReqVar("hasActivity", "1");
		companyCall.pushReqVar("fuzzyName", fuzzyName);
		companyCall.pushReqVar("order", "distance");
		companyCall.asyncSend(handler, 4);
	};

	/**
	 * Created during construction of the activity on the main thread, so its messages run there
	 * and may change views directly.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 0:
					adapter.notifyDataSetChanged();
					break;
				case 1:
					yhListView.setVisibility(View.VISIBLE);
					initListView();
					break;

				// Posted by pull-to-refresh one second after the list is cleared; restarts paging
				// from 0 and marks the footer to be added again when rows arrive.
				case MSG_Waiting:
					start = 0;
					isLoad = false;
					downflag = true;
					layoutbtn.setVisibility(View.VISIBLE);
					loadStoreInfo();
					break;
				case MSG_REFRESH_ADDRESS: {
					Kktv4Call v4call = (Kktv4Call) msg.obj;
					KKLog.i(NearYHActivity.this, TAG, "=======code==" + v4call.code);
					// When tryAlertError returns true the address text is left unchanged.
					if (v4call.tryAlertError()) {
					} else {//局部刷新当前位置
						// Without a simpleAddr value the raw coordinates are shown as
						// "latitude,longitude".
						if (!"".equals(v4call.getVal("simpleAddr"))) {
							nearAddress.setText(v4call.getVal("simpleAddr"));
						} else {
							nearAddress.setText(readDoublePhones("mLatitude")
									+ "," + readDoublePhones("mLongitude"));
						}
					}
				}
				break;
				case 4: {
					Kktv4Call v4call = (Kktv4Call) msg.obj;
					// An error on the first page shows the single placeholder row and ends the
					// refresh animation; an error on a later page leaves the list as it is.
					if (v4call.tryAlertError()) {//首页没有加载到数据
						if (start == 0) {
							isclickFlag = false;
							adapter.add(null);
							show1 = getString(R.string.list_no_data);
							show2 = getString(R.string.list_no_data_action);
							waitLayout.setVisibility(View.GONE);
							yhListView.setVisibility(View.VISIBLE);
							yhListView.setAdapter(adapter);
							adapter.notifyDataSetChanged();
							yhListView.setUpdateTime(System.currentTimeMillis());
							yhListView.onRefreshComplete();
						}
					} else {
						KKLog.e(NearYHActivity.this, TAG, "Async Return "
								+ v4call.code);
						// Rows come back keyed "0/name", "1/name" and so on; the loop stops at the
						// first empty name, and each row becomes a Kktv4DP appended to the adapter
						// while both i and start grow by one.
						int i = 0;
						while (!v4call.getVal(i + "/name").equals("")) {
							Kktv4DP dp = new Kktv4DP();
							dp.retrieveFromV4Call(v4call, i + "");
							adapter.add(dp);
							i++;
							start++;
						}
						// start still 0 means the first page came back empty, so the placeholder
						// row with the nearby no-data texts is shown and the break leaves the
						// switch.
						if (start == 0) {
							adapter.add(null);
							isclickFlag = false;
							show1 = getString(R.string.near_list_no_data);
							show2 = getString(R.string.near_list_no_data_action);
							waitLayout.setVisibility(View.GONE);
							yhListView.setVisibility(View.VISIBLE);
							yhListView.setAdapter(adapter);
							adapter.notifyDataSetChanged();
							yhListView
									.setUpdateTime(System.currentTimeMillis());
							yhListView.onRefreshComplete();
							break;
						} else if (downflag) {
							yhListView.addFooterView(layoutbtn);
							yhListView.setAdapter(adapter);
							downflag = false;
						}
						//加载条小于10条时
						if (i == 0 || i < 10) {//数据已全部加载完，或当前服务器无数据
							isLoad = true;
							yhListView.removeFooterView(layoutbtn);
						}
						waitLayout.setVisibility(View.GONE);
						yhListView.setVisibility(View.VISIBLE);
						yhListView.setUpdateTime(System.currentTimeMillis());
						yhListView.onRefreshComplete();
						adapter.notifyDataSetChanged();
						// Rows are clickable again once real data is present.
						isclickFlag = true;
					}
				}
				break;
			}
		}
	};

	/**
	 * 位置变化时保存并更新位置
	 */
	public LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location gLocation) {
			location = gLocation;
			savePhones("gps", true);
			updateWithNewLocation();
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};
	private boolean downflag = true;
	private boolean isclickFlag = true;//判断列表item是否能点击
	private boolean isLoad = false;

	/**
	 * Back replaces this screen with KkyhMainActivity rather than returning to the previous one.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.setClass(NearYHActivity.this, KkyhMainActivity.class);
		finish();
		this.startActivity(intent);
	}

	@Override
	public void clickView() {
		try {
			// Pull-to-refresh empties the list and removes the footer right away, then reloads
			// through MSG_Waiting one second later.
			yhListView.setonRefreshListener(new MyListView.OnRefreshListener() {
				public void onRefresh() {
					adapter.removeAll();
					Message msg = new Message();
					msg.what = MSG_Waiting;
					yhListView.removeFooterView(layoutbtn);
					handler.sendMessageDelayed(msg, 1000);
				}
			});
			nearBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(NearYHActivity.this, KkyhMainActivity.class);
					finish();
					NearYHActivity.this.startActivity(intent);
				}
			});
			// Opens SearchYHActivity and finishes this screen.
			searchButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(NearYHActivity.this, SearchYHActivity.class);
					finish();
					NearYHActivity.this.startActivity(intent);
				}
			});
			yhListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					if (isclickFlag && position - 1 < adapter.getCount()) {
						// The adapter index is one less than the list position. isclickFlag is
						// false whenever the adapter holds only the null placeholder, so that row
						// is never opened, and the loading footer below the rows opens nothing.
						Kktv4DP dp = (Kktv4DP) adapter.getItem(position - 1);
						Intent intent = new Intent();
						intent.setClass(NearYHActivity.this, StoreYhActivity.class);
						// The store screen receives the row's name ID as cpnID and its cop ID as
						// copNo.
						intent.putExtra("cpnID", dp.getIDVal("name"));
						intent.putExtra("copNo", dp.getIDVal("cop"));
						NearYHActivity.this.startActivity(intent);
					}
				}
			});
			// The address is blanked first so the reply to refreshAddress visibly replaces it.
			addressFresh.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					nearAddress.setText("");
					refreshAddress();
				}
			});
			yhListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// The next page loads only when scrolling stops, lastIndex equals the number
					// of adapter rows, there is at least one row, and isLoad is still false.
					int itemsLastIndex = adapter.getCount();
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
							&& lastIndex == itemsLastIndex && itemsLastIndex > 0) {
						if (!isLoad) {
							loadStoreInfo();
						}
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					itemCount = visibleItemCount;
					// With firstVisibleItem 4 and 8 visible rows, lastIndex is 10, which matches
					// an adapter holding 10 rows and so triggers the next page once scrolling
					// stops.
					lastIndex = firstVisibleItem + visibleItemCount - 2;
					yhListView.setFirstItemIndex(firstVisibleItem);
				}
			});
			/**
			 *区域选择
			 */
			distanceLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					distanceDialog();
				}
			});
			/**
			 * 分类选择
			 */
			channelLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					channelDialog();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 弹出区域选择对话框
	 */
	public void distanceDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.near_select_distance);
		// No option is preselected (-1); a tap only stages the choice until OK.
		builder.setSingleChoiceItems(distanceArray, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String distanceStr = distanceArray[whichButton];
				// Every option but the last ends in a single "m", so stripping it gives metres:
				// "2000m" becomes 2000. The last option sets 0, which sends no radius.
				if (whichButton < distanceArray.length - 1) {
					distanceFlag = 1;
					distanceShow = distanceStr;
					selectedDistance = Integer.parseInt(distanceStr.substring(0, distanceStr.length() - 1));
				} else {//当distance不规定时
					selectedDistance = 0;
					distanceFlag = 1;
					distanceShow = distanceStr;
				}
			}
		});
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// A staged choice resets paging, removes the footer, clears the rows, applies the
				// radius and label, then reloads; the flag is cleared either way.
				if (distanceFlag == 1) {
					start = 0;
					isLoad = false;
					downflag = true;
					yhListView.removeFooterView(layoutbtn);
					distance = selectedDistance;
					distanceTextView.setText(distanceShow);
					adapter.removeAll();
					loadStoreInfo();
				}
				distanceFlag = 0;
			}
		});
		builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		builder.create().show();
	}

	/**
	 * 弹出分类选择对话框
	 */
	public void channelDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.near_select_channel);
		// type is assigned on the tap itself, while the label update and reload wait for OK.
		builder.setSingleChoiceItems(channelArray, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				channelShow = channelArray[whichButton];
				type = channelValue[whichButton];
				channelFlag = 1;
			}
		});
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				if (channelFlag == 1) {
					channelTextView.setText(channelShow);
					start = 0;
					isLoad = false;
					downflag = true;
					yhListView.removeFooterView(layoutbtn);
					adapter.removeAll();
					loadStoreInfo();
				}
				channelFlag = 0;
			}
		});
		builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		builder.create().show();
	}

	@Override
	public void findView() {
		// The ids belong to R.layout.near, so this must run after setContentView.
		yhListView = (MyListView) this.findViewById(R.id.near_list);
		nearBack = (ImageButton) this.findViewById(R.id.near_back);
		searchLayout = (LinearLayout) this.findViewById(R.id.near_button_panel);
		titleTextView = (TextView) this.findViewById(R.id.near_title);
		searchButton = (Button) this.findViewById(R.id.search_text);
		nearAddress = (TextView) this.findViewById(R.id.near_address_text);
		addressFresh = (ImageView) this.findViewById(R.id.near_address_fresh);
		distanceLayout = (RelativeLayout) this
				.findViewById(R.id.relative_distance);
		channelLayout = (RelativeLayout) this
				.findViewById(R.id.relative_channel);
		distanceTextView = (TextView) this.findViewById(R.id.distance_text);
		channelTextView = (TextView) this.findViewById(R.id.channel_text);
		waitLayout = (RelativeLayout) this.findViewById(R.id.th_waiting_layout);
	}

	/**
	 * Replaces the list's adapter with a fresh, empty YhNearAdapter; setView and handler message 1
	 * call it.
	 */
	public void initListView() {
		adapter = new YhNearAdapter(this, R.layout.near_item);
		yhListView.setAdapter(adapter);
	}

	@Override
	public void setView() {
		// The footer built here, a progress bar beside a loading text, is attached to the list
		// only by the handler, once the first rows of a query arrive.
		initListView();
		if (flag == 1) {
			titleTextView.setVisibility(View.VISIBLE);
		}
		if (flag == 2) {
			searchLayout.setVisibility(View.VISIBLE);
			searchButton.setText(fuzzyName);
		}
		text = new TextView(this);
		text.setText(R.string.kkyh_loading);
		text.setTextSize(20);
		text.setTextColor(getResources().getColor(R.color.orange));
		footBar = new ProgressBar(this);
		layoutbtn = new LinearLayout(this);
		layoutbtn.setOrientation(LinearLayout.HORIZONTAL);
		layoutbtn.addView(footBar, mLayoutParams);
		layoutbtn.addView(text, mLayoutParams);
		layoutbtn.setGravity(Gravity.CENTER);
		layoutbtn.setVisibility(View.VISIBLE);
	}

	/**
	 * Renders near_item rows; a null item is the placeholder row that shows the show1 and show2
	 * texts instead of store data.
	 */
	class YhNearAdapter extends Kktv4DPListAdapter {

		public YhNearAdapter(Context activity_, int viewID) {
			super(activity_, viewID);
		}

		@Override
		public View renderView(int position, View convertView, Kktv4DP dp) {
			// The placeholder shows the no-data layout and hides the store layout of the same row
			// view.
			if (dp == null) {
				RelativeLayout layout = (RelativeLayout) convertView.findViewById(R.id.no_data_layout);
				RelativeLayout layout2 = (RelativeLayout) convertView.findViewById(R.id.list_have_data);
				TextView noDataText = (TextView) convertView.findViewById(R.id.list_no_data);
				TextView noDataShowText = (TextView) convertView.findViewById(R.id.list_no_data_show);
				noDataText.setText(show1);
				noDataShowText.setText(show2);
				layout.setVisibility(View.VISIBLE);
				layout2.setVisibility(View.GONE);
			} else {
				NetImageView business_icon = (NetImageView) convertView
						.findViewById(R.id.near_item_image);
				TextView business_name = (TextView) convertView
						.findViewById(R.id.near_item_cop);
				TextView lbStoreName = (TextView) convertView
						.findViewById(R.id.near_item_store);
				LinearLayout lbMapLayout = (LinearLayout) convertView
						.findViewById(R.id.near_item_map_layout);
				TextView lbActLogo = (TextView) convertView
						.findViewById(R.id.near_item_actLogo);
				TextView business_distance = (TextView) convertView
						.findViewById(R.id.near_item_map_distance);
				TextView nearYhCount = (TextView) convertView
						.findViewById(R.id.near_item_yh_count);
				// The loading image shows until the URL image loads; an empty copImage2 gives the
				// default icon.
				business_icon.setImageResource(R.drawable.loading);
				String url = dp.getURLVal("copImage2");
				if (!url.equals("")) {
					business_icon
							.setImageUrl(url);
				} else {
					business_icon.setImageResource(R.drawable.th_icon);
				}
				// Reading the value as metres, as the labels do, it becomes units of 100 m plus
				// one: 350 gives 4 and "400m"; 1250 gives 13 and "1.3km". Above 10000 units the
				// text ">100km" is shown.
				int distance = dp.getIntVal("distance") / 100 + 1;
				if (distance < 10) {//m为单位
					business_distance.setText((distance * 100) + "m");
				} else if (distance <= 10000) {//km为单位
					business_distance.setText((distance / 10) + "." + ((distance % 10)) + "km");
				} else {//超出显示范围
					business_distance.setText(">100km");
				}
				business_name.setText(dp.getNameVal("cop"));
				lbStoreName.setText(dp.getNameVal("name"));
				// Each activity kind with a positive count adds one coloured label to an HTML
				// string; disc 2 and gift 0 shows only the cash label.
				String stActLogo = "";
				if (dp.getIntVal("activityCount/disc") > 0) {
					stActLogo += " <font color=\"green\">" + getString(R.string.near_cash) + "</font>";
				}
				if (dp.getIntVal("activityCount/gift") > 0) {
					stActLogo += " <font color=\"red\">" + getString(R.string.near_gift) + "</font>";
				}
				if (dp.getIntVal("activityCount/sign") > 0) {
					stActLogo += " <font color=\"blue\">" + getString(R.string.near_enter) + "</font>";
				}
				if (dp.getIntVal("activityCount/show") > 0) {
					stActLogo += " <font color=\"purple\">" + getString(R.string.near_show) + "</font>";
				}
				if (dp.getIntVal("activityCount/prod") > 0) {
					stActLogo += " <font color=\"purple\">" + getString(R.string.near_group_text) + "</font>";
				}
				lbActLogo.setText(Html.fromHtml(stActLogo));
				// autoNotice wins, then copCurAct; otherwise the five activity counts are summed
				// and shown in red between the two total texts, so counts 2, 1, 0, 0, 0 display 3.
				if (!dp.getVal("autoNotice").equals("")) {
					nearYhCount.setText(dp.getVal("autoNotice"));
				} else if (!dp.getVal("copCurAct").equals("")) {
					nearYhCount.setText(dp.getVal("copCurAct"));
				} else {
					int activityCount = dp.getIntVal("activityCount/disc")
							+ dp.getIntVal("activityCount/gift")
							+ dp.getIntVal("activityCount/sign")
							+ dp.getIntVal("activityCount/show")
							+ dp.getIntVal("activityCount/prod");
					String countText = getString(R.string.near_total_text1)
							+ " " + "<font color=\"red\">" + activityCount
							+ "</font>" + " "
							+ getString(R.string.near_total_text2);
					nearYhCount.setText(Html.fromHtml(countText));
				}
			}
			return convertView;
		}
	}
}
