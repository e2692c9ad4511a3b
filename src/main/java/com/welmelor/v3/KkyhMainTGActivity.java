/*
 * Shows a paged list of group-buy deals for the chosen city, or for one store when opened with a
 * coupon, taken from a remote call or from a locally cached first page. onCreate picks between a
 * fresh request and replaying the cache; both paths end in the handler's MSG_GROUPONINFO case,
 * which turns numbered rows into list items, stores a fresh first page and manages the loading
 * footer. Pull-to-refresh and scrolling to the end call loadGrouponInfo again, sharing start,
 * isLoad, loading, downflag and daoFlag. An empty result becomes a single null item that the
 * adapter draws as a no-data row using show1 and show2.
 */
package com.welmelor.v3;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welmelor.basic.BasicActivity;
import com.welmelor.http.NetImageView;
import com.welmelor.nv.Kktv4Call;
import com.welmelor.nv.Kktv4DP;
import com.welmelor.nv.Kktv4DPListAdapter;
import com.welmelor.set.OfflineActivity;
import com.welmelor.sqlite.CachDao;
import com.welmelor.sqlite.CachHelper;
import com.welmelor.tg.SameTGDetailActivity;
import com.welmelor.util.KKLog;
import com.welmelor.widget.DeleteLineTextView;
import com.welmelor.widget.MyListView;

public class KkyhMainTGActivity extends BasicActivity {
	private static String TAG = "KkyhMainTGActivity";
	RelativeLayout noData;
	/**
	 * Time the cached page was stored, read from the cache row; it stays 0 when nothing is cached,
	 * so the age check in onCreate fails.
	 */
	long saveTime;
	long time;
	// 用于显示无数据
	public static String show1 = "";
	/**
	 * Static, so the texts are shared by every instance; renderView reads both when it draws the
	 * null no-data item.
	 */
	public static String show2 = "";
	private String spec = "cop,remark,face,purchase,image1,image2,copImage2,name,endDate";
	int total;
	/**
	 * Offset of the next page sent as "start"; it counts every row received, expired ones
	 * included, and only MSG_Waiting resets it to 0.
	 */
	int start = 0;
	/**
	 * Page size sent with each request; a page with fewer rows than this is taken as the last one.
	 */
	private int count = 20;
	int isSave = 0;
	private RelativeLayout waitLayout;
	private ImageButton tuanBack;
	private TextView tuanTitle;
	/**
	 * Set in onScroll and compared with the adapter count to detect that the end of the list is
	 * visible.
	 */
	private int lastIndex;
	private MyListView goodsListView;
	private Kktv4DPListAdapter adapter;
	private ProgressBar footBar;
	private TextView text;
	private LinearLayout layoutbtn;
	private Button addButton;
	/**
	 * Becomes true once a short page arrives, which stops further scroll loads until a refresh
	 * clears it.
	 */
	private boolean isLoad = false;
	private Intent intent;
	private CachHelper helper;
	private CachDao dao;
	private LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);
	private LinearLayout.LayoutParams FFlayoutParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.FILL_PARENT);
	/**
	 * When true, the next result attaches the loading footer; a scroll load sets it false so the
	 * footer is not added twice.
	 */
	private boolean downflag = true;
	/**
	 * False while the list holds only the null no-data item, so taps do not try to open a deal.
	 */
	private boolean isclickFlag = true;
	/**
	 * True when shown data came from a request and may be cached; false while cached data is
	 * replayed.
	 */
	private boolean daoFlag = true;
	/** A page has been asked for and its reply has not come yet. */
	private boolean loading = false;
	public static final int MSG_GROUPONINFO = 4;
	public static final int MSG_Waiting = 5;
	public static final int MSG_NONETCACHE = 10;
	private boolean cpnComeFlag; // 为点击优惠券是true,不是为false
	private String useCpnID; // 优惠券ID
	private String copName;
	/**
	 * The cached row (keys "data" and "time") from the DAO; it is null when nothing is stored.
	 */
	private ContentValues values;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			helper = new CachHelper(this);
			dao = new CachDao(helper);
			values = dao.getGroupInfos();
			intent = getIntent();
			if (intent != null) {
				cpnComeFlag = intent.getBooleanExtra("cpnComeFlag", false);
				if (cpnComeFlag) {
					useCpnID = intent.getStringExtra("useCpnID");
					copName = intent.getStringExtra("copName");
				}
			}
			if (values != null) {
				saveTime = values.getAsLong("time");
			}
			// The layout must be set before findView looks up its views, and setView must build
			// the adapter before clickView wires listeners to it.
			setContentView(R.layout.kkyh_main_tg);
			findView();
			setView();
			clickView();
			// The cache is used when it is under 100000 ms (100 s) old and no coupon store is
			// shown, or when offline. Example: saved 60 s ago, online, no selected city, cityflag
			// false, so the cached page is replayed. Offline, both inner network branches fail and
			// the cache or the no-cache message is used.
			if (((System.currentTimeMillis() - saveTime) <= 100000&&!cpnComeFlag) || !isConnecting()) {
				if (!"".equals(readInfos("scity")) && isConnecting()) {
					loadGrouponInfo();
				} else if (readBooleanInfos("cityflag") && isConnecting()) {
					loadGrouponInfo();
					// The flag is cleared so it forces only one request.
					saveInfos("cityflag", false);
				} else {
					if (values != null) {
						Kktv4Call vCall = new Kktv4Call("");
						vCall.unFlatten(values.getAsString("data"));
						Message msg = new Message();
						msg.obj = vCall;
						msg.what = MSG_GROUPONINFO;
						// Marks the replay so it is not written back and the list shows saveTime
						// as its update time.
						daoFlag = false;
						handler.sendMessage(msg);
					} else {
						Message msg = new Message();
						msg.what = MSG_NONETCACHE;
						// With neither cache nor connection, the no-data row appears after 1 s.
						handler.sendMessageDelayed(msg, 1000);
					}
				}
			} else {
				loadGrouponInfo();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Kktv4DP dp;
			Kktv4Call v4call;
			int i;
			switch (msg.what) {
			case MSG_GROUPONINFO:
				// Cleared first so a later scroll load is allowed even when this reply is an
				// error.
				loading = false;
				v4call = (Kktv4Call) msg.obj;
				KKLog.e(KkyhMainTGActivity.this, TAG, "code===" + v4call.code);
				// On an error for the first page the no-data row is shown; for later pages the
				// list is left as it is.
				if (v4call.tryAlertError()) {
					if (start == 0) {
						isclickFlag = false;
						adapter.add(null);
						show1 = getResources().getString(R.string.list_no_data);
						show2 = getResources().getString(
								R.string.list_no_data_action);
						waitLayout.setVisibility(View.GONE);
						goodsListView.setVisibility(View.VISIBLE);
						goodsListView.setAdapter(adapter);
						adapter.notifyDataSetChanged();
						goodsListView.setUpdateTime(System.currentTimeMillis());
						goodsListView.onRefreshComplete();
					}
					return;
				}
				i = 0;
				// Rows arrive keyed by index ("0/name", "1/name", ...); the loop stops at the
				// first index with an empty name. Example: 20 rows leave i at 20 and raise start
				// by 20.
				while (!v4call.getVal(i + "/name").equals("")) {
					dp = new Kktv4DP();
					dp.retrieveFromV4Call(v4call, i + "");
					long time = OfflineActivity.getTime(dp.getVal("expiry"));

					// Expired deals are skipped but still counted in i and start, so the next
					// offset matches the server's rows.
					if (time > System.currentTimeMillis()) {
						adapter.add(dp);
					}
					i++;
					start++;
					KKLog.e(KkyhMainTGActivity.this, TAG, "====i===" + i);
				}

				// The first page (running total up to count, 20) is cached when it came from the
				// network for the city. daoFlag is false for cached data, so cached data is never
				// written back; a store's group-buys (cpnComeFlag) are not the city's.
				if (start <= count && isConnecting() && daoFlag && !cpnComeFlag) {
					if (dao.isNotData()) {
						dao.deleteAll();
					}
					ContentValues values = new ContentValues();
					String data = v4call.flatten();
					long time = System.currentTimeMillis();
					values.put("data", data);
					values.put("time", time);
					dao.insertCach(values);
				}

				// start is still 0 only when this and every earlier reply since the last reset
				// held no rows, so the city has no deals.
				if (start == 0) {
					adapter.add(null);
					isclickFlag = false;
					show1 = getResources()
							.getString(R.string.list_city_no_data);
					show2 = getResources().getString(
							R.string.list_change_city);
					goodsListView.setUpdateTime(System.currentTimeMillis());
					waitLayout.setVisibility(View.GONE);
					goodsListView.setVisibility(View.VISIBLE);
					goodsListView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
					goodsListView.onRefreshComplete();
					return;
				}

				// 首次加载或下拉刷新时为true，滚动加载更多时为false
				if (downflag) {
					// The adapter is set again after the footer is added so the list wraps the
					// footer with it.
					goodsListView.addFooterView(layoutbtn);
					goodsListView.setAdapter(adapter);
				}
				// 当小于count 就把加载更多去掉
				if (i == 0 || i < count) {
					isLoad = true;
					goodsListView.removeFooterView(layoutbtn);
				}
				waitLayout.setVisibility(View.GONE);
				goodsListView.setVisibility(View.VISIBLE);
				// A cached replay shows when the data was saved, not the current time.
				if (!daoFlag) {
					goodsListView.setUpdateTime(saveTime);
				} else {
					goodsListView.setUpdateTime(System.currentTimeMillis());
				}
				goodsListView.onRefreshComplete();
				adapter.notifyDataSetChanged();
				isclickFlag = true;
				break;
			case MSG_Waiting: {
				// Restarts paging from offset 0 after a refresh and shows the footer again.
				start = 0;
				isLoad = false;
				downflag = true;
				layoutbtn.setVisibility(View.VISIBLE);
				loadGrouponInfo();
			}
				break;
			case MSG_NONETCACHE: {
				// Used when offline with no cache; the list gets only the no-data row.
				adapter.add(null);
				isclickFlag = false;
				show1 = getResources().getString(R.string.list_buy_no_data);
				show2 = getResources().getString(R.string.list_no_data_action);
				waitLayout.setVisibility(View.GONE);
				goodsListView.setVisibility(View.VISIBLE);
				goodsListView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
				break;
			}
		}
	};

	/**
	 * Sends a locale call with the stored coordinates and fixed region values, then the deal
	 * request for the window start..start+count, delivering its reply to the handler as
	 * MSG_GROUPONINFO.
	 */
	public void loadGrouponInfo() {
		Kktv4Call v4call1 = new Kktv4Call("Common.SetLocal");
		v4call1.pushReqVar("latitude", readDoublePhones("mLatitude") + "");
		v4call1.pushReqVar("longitude", readDoublePhones("mLongitude") + "");
		v4call1.pushReqVar("timezone", "480");
		v4call1.pushReqVar("lang", "zh_CN");
		v4call1.pushReqVar("country", "cn");
		v4call1.pushReqVar("scale", "eu");
		v4call1.send();

		Kktv4Call v4call = new Kktv4Call("Complex.Groupon.Req");
		v4call.pushReqVar("spec", "cop,tinyCap,cap,count,buy,face,thumb,expiry");
		v4call.pushReqVar("count", count + "");
		v4call.pushReqVar("start", start + "");
		if (cpnComeFlag) {
			v4call.pushReqVar("useCpnID", useCpnID);
		}
		// A selected city (scity) wins over the located city's code.
		if ("".equals(readInfos("scity"))) {
			v4call.pushReqVar("metro", readInfos("citycode"));
		} else {
			v4call.pushReqVar("metro", readInfos("scitycode"));
		}
		// Set before the async send so the scroll listener cannot start a second request for the
		// same page.
		loading = true;
		v4call.asyncSend(handler, MSG_GROUPONINFO);

	}

	@Override
	public void onBackPressed() {
		// Coming from a coupon this only closes the screen; otherwise it reopens KkyhMainActivity.
		if (cpnComeFlag) {
			this.finish();
		}else{
			Intent intent = new Intent();
			intent.setClass(this, KkyhMainActivity.class);		
			this.finish();
			this.startActivity(intent);
		}
	}
	


	@Override
	public void clickView() {
		try {
			// The title-bar back button behaves exactly like the system back key.
			tuanBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (cpnComeFlag) {
						KkyhMainTGActivity.this.finish();
					}else{
						Intent intent = new Intent();
						intent.setClass(KkyhMainTGActivity.this, KkyhMainActivity.class);					
						KkyhMainTGActivity.this.finish();
						KkyhMainTGActivity.this.startActivity(intent);
					}
				}

			});
			goodsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					try {
						// The adapter index is position minus one, so tapping list position 1
						// opens deal 0; any failure shows the no-data toast.
						if (isclickFlag&&isConnecting()) {
							Kktv4DP dp = (Kktv4DP) adapter
									.getItem(position - 1);
							Intent intent = new Intent();
							// The deal and store IDs are passed to the detail screen.
							intent.putExtra("id", dp.getIDVal("name"));
							intent.putExtra("copNo", dp.getIDVal("cop"));
							intent.setClass(KkyhMainTGActivity.this,
									SameTGDetailActivity.class);
							KkyhMainTGActivity.this.startActivity(intent);
						}
					} catch (Exception e) {
						Toast.makeText(KkyhMainTGActivity.this,
								R.string.list_no_data, Toast.LENGTH_SHORT)
								.show();
					}
				}
			});
			goodsListView.setonRefreshListener(new MyListView.OnRefreshListener() {
				@Override
				public void onRefresh() {
					// Without a connection, and once cached data has been shown, refresh replays
					// the cached response after 1 s instead of requesting. This needs values to be
					// non-null. A request's first page is cached anew.
					if (daoFlag||isConnecting()) {
						// Set before the request so its first page is cached again.
						daoFlag = true;
						adapter.removeAll();
						goodsListView.removeFooterView(layoutbtn);
						Message msg = new Message();
						msg.what = MSG_Waiting;
						// The request runs 1 s later through MSG_Waiting, which also resets
						// paging.
						handler.sendMessageDelayed(msg, 1000);
					}else{
						Toast.makeText(KkyhMainTGActivity.this, R.string.toast_net,
								Toast.LENGTH_SHORT).show();
						Kktv4Call vCall = new Kktv4Call("");
						adapter.removeAll();
						vCall.unFlatten(values.getAsString("data"));
						Message msg = new Message();
						msg.obj = vCall;
						msg.what = MSG_GROUPONINFO;
						daoFlag = false;
						handler.sendMessageDelayed(msg, 1000);
					}
				}
			});

			goodsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					int listLastIndex = adapter.getCount();
					// Loads more only when scrolling stops at the end of the data, no load has
					// finished the list and no page is on its way. isLoad becomes true once a page
					// returns fewer than count rows.
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
							&& lastIndex == listLastIndex
							&& listLastIndex > 0 && !isLoad && !loading) {
						loadGrouponInfo();
						// Cleared so the reply for this later page does not add the footer again.
						downflag = false;
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// Example: first visible 14 and 8 visible give 20, which equals an adapter
					// count of 20 and lets a stop at that point load more.
					lastIndex = firstVisibleItem + visibleItemCount - 2;
					goodsListView.setFirstItemIndex(firstVisibleItem);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the DAO opened in onCreate.
		dao.close();
	}

	@Override
	public void findView() {
		goodsListView = (MyListView) this.findViewById(R.id.kkyh_tg_list);
		tuanBack = (ImageButton) findViewById(R.id.tuan_back);
		tuanTitle = (TextView) findViewById(R.id.tuan_title);
		waitLayout = (RelativeLayout) findViewById(R.id.th_waiting_layout);
		
	}

	@Override
	public void setView() {
		try {
			// The title shows the store name for a coupon, else the selected city, else the
			// located city.
			if (("".equals(readInfos("scity")))||cpnComeFlag) {
				if (cpnComeFlag) {
					tuanTitle.setText(getResources().getString(
							R.string.today_buy_title)
							+ "--"
							+ copName);
				}else{
					tuanTitle.setText(getResources().getString(
							R.string.today_buy_title)
							+ "--" + readInfos("city"));
				}				
			} else {
				tuanTitle.setText(getResources().getString(
						R.string.today_buy_title)
						+ "--"
						+ readInfos("scity"));
			}

			// The footer built below (spinner plus orange loading text) is the layoutbtn that the
			// handler adds and removes.
			adapter = new GrouponListAdapter(this, R.layout.tg_list_item);
			text = new TextView(this);
			text.setText(R.string.kkyh_loading);
			text.setTextSize(20);
			text.setTextColor(getResources().getColor(R.color.orange));// 加载字体的颜色

			footBar = new ProgressBar(this);
			layoutbtn = new LinearLayout(this);
			layoutbtn.setOrientation(LinearLayout.HORIZONTAL);
			layoutbtn.addView(footBar, mLayoutParams);
			layoutbtn.addView(text, mLayoutParams);
			layoutbtn.setGravity(Gravity.CENTER);
			layoutbtn.setVisibility(View.VISIBLE);
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws a null item as the no-data row and any other item as a deal row, within one item
	 * layout.
	 */
	class GrouponListAdapter extends Kktv4DPListAdapter {
		public GrouponListAdapter(Context activity_, int viewID) {
			super(activity_, viewID);
		}

		@Override
		public View renderView(int position, View convertView, Kktv4DP dp) {
			// Both layouts live in every item view, so each branch must set both visibilities or a
			// reused view would show the wrong one.
			if (dp == null) {
				RelativeLayout noDataLayout = (RelativeLayout) convertView
						.findViewById(R.id.no_data_layout);
				RelativeLayout haveDataLayout = (RelativeLayout) convertView
						.findViewById(R.id.list_have_data);				
				TextView noDataText = (TextView) convertView
						.findViewById(R.id.list_no_data);
				TextView noDataShowText = (TextView) convertView
						.findViewById(R.id.list_no_data_show);
				noDataText.setText(show1);
				noDataShowText.setText(show2);
				noDataLayout.setVisibility(View.VISIBLE);
				haveDataLayout.setVisibility(View.GONE);
				
			} else {
				NetImageView icon = ((NetImageView) convertView
						.findViewById(R.id.good_image));
				TextView goodName = ((TextView) convertView
						.findViewById(R.id.good_name));
				TextView goodPrice = ((TextView) convertView
						.findViewById(R.id.good_price));
				TextView goodFace = ((DeleteLineTextView) convertView
						.findViewById(R.id.good_value));
				TextView goodCount = ((TextView) convertView
						.findViewById(R.id.good_buy_count));
				TextView goodDetail = ((TextView) convertView
						.findViewById(R.id.good_detail));
				TextView comeCop = (TextView) convertView
						.findViewById(R.id.good_item_come);
				String th_icon = dp.getURLVal("thumb");
				// An empty thumbnail URL falls back to the bundled icon.
				if ("".equals(th_icon)) {
					icon.setImageResource(R.drawable.th_icon);
				} else {
					icon.setImageUrl(dp.getURLVal("thumb"));
				}
				comeCop.setText(dp.getNameVal("cop"));
				goodName.setText(dp.getNameVal("tinyCap"));// 标题
				goodPrice.setText("￥" + dp.getVal("buy"));// 售价
				goodFace.setText(getString(R.string.buy_price_text) + "￥"
						+ dp.getVal("face"));// face原价
				// The buyer count is drawn in red via Html.fromHtml between the two text
				// resources.
				goodCount
						.setText(Html
								.fromHtml(getString(R.string.main_sc_item_buy_count1)
										+ " "
										+ "<font color='#ff0000'>"
										+ dp.getVal("purCount")
										+ "</font>"
										+ " "
										+ getString(R.string.buy_count)));// 购买人数
				goodDetail.setText(dp.getVal("cap"));// 简单介绍
			}
			return convertView;
		}
	}

}
