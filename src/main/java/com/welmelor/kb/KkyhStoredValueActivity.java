/*
 * Shows one member's transaction history for a card, using the action type passed in as "sv_act",
 * and loads it ten records at a time from "Trade.AccountChange". setView attaches a
 * TradeListAdapter and asks for the first page. The handler appends each returned record, advances
 * start and clears the loading flag. The scroll listener asks for the next page only when the last
 * row is on screen and no request is pending. Tapping a row opens TradeDetailActivity with flag 2.
 */
package com.welmelor.kb;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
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

public class KkyhStoredValueActivity extends BasicActivity implements
		View.OnClickListener {
	private static final String TAG = "KkyhStoredValueActivity";
	// 返回
	private ImageButton btn_back;
	// 标银会标
	private NetImageView copImage;
	// 标银名
	private TextView copName;
	// 卡号
	private TextView cardNum;
	// 交易列表
	private ListView list_account;
	// 标银会标
	private String copImagetitle;
	// 标银所在标银会
	private String copNameTitle;
	// 卡号
	private String cardtitle;
	// 获取上一个页面传递过来的值
	private Intent intent;
	// 标银Id
	private String copNo;
	// actType
	private String actType_pt;
	private String actType_sv;
	private String cop_id;
	private String canuse_pt;
	private String canuse_sv;
	private String card_num;
	private String accountBalance;
	private TextView account_balance;
	// actType
	private String actTypeNo;
	private String memberID;
	private Kktv4DPListAdapter adapter;
	private LinearLayout ProgressStoreLayout;
	private TextView NoAccountData;
	private String cop_name;
	// 加载更多
	private int lastIndex;
	private int itemCount;

	/**
	 * The what code that loadTradeListInfo passes to asyncSend and the handler matches.
	 */
	public static final int MSG_LOADTRADELIST = 2;
	int count = 10;
	/**
	 * Offset sent with the next request; it grows by one for each record received.
	 */
	int start = 0;
	/** A page has been asked for and its reply has not come yet. */
	boolean loading = false;
	private int total;
	private String mobile;
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_LOADTRADELIST:
				Kktv4Call v4call = (Kktv4Call) msg.obj;
				// Cleared as soon as a reply arrives, so the next bottom-of-list stop can ask for
				// another page.
				loading = false;
				KKLog.i(KkyhStoredValueActivity.this, TAG,
						"Async Return " + v4call.code);
				// 解析交易记录信息
				int i = 0;
				// Reads "0/id", "1/id" and onward until an empty id. For example, 10 returned
				// records move start from 10 to 20.
				while (true) {
					if (!v4call
							.getVal(Integer.toString(i) + "/id")
							.equals("")) {
						Kktv4DP dp = new Kktv4DP();
						dp.retrieveFromV4Call(v4call, Integer.toString(i));
						adapter.add(dp);
						i++;
						start = start + 1;
					} else {
						break;
					}
				}
				// The no-data text appears only if no record has been loaded on any page.
				if (adapter.getCount() != 0) {
					ProgressStoreLayout.setVisibility(View.GONE);
					list_account.setVisibility(View.VISIBLE);
					adapter.notifyDataSetChanged();
				} else {
					ProgressStoreLayout.setVisibility(View.GONE);
					list_account.setVisibility(View.GONE);
					NoAccountData.setVisibility(View.VISIBLE);
				}
				break;
			// A message with what 0 only hides the no-data text.
			case 0:
				NoAccountData.setVisibility(View.GONE);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kkyh_storevalue);
		findView();
		intent = getIntent();
		if (intent != null) {
			copNo = intent.getStringExtra("copNo");
			// The action type sent with every page request.
			actTypeNo = intent.getStringExtra("sv_act");
			copNameTitle = intent.getStringExtra("copName");
			copImagetitle = intent.getStringExtra("copImage");
			memberID = intent.getStringExtra("memberID");
			cardtitle = intent.getStringExtra("card_num");
			accountBalance = intent.getStringExtra("account_balance");
		}
		setView();
		clickView();
	}

	/**
	 * 各种点击事件
	 */
	@Override
	public void clickView() {
		// 返回
		btn_back.setOnClickListener(this);
		// 点击ListView item,跳转至详情界面
		list_account.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// Passes the row's stanceNo with flag 2, which makes the detail screen use its
				// second title.
				Kktv4DP dp = (Kktv4DP) adapter.getItem(position);
				Intent intent = new Intent();
				intent.setClass(KkyhStoredValueActivity.this,
						TradeDetailActivity.class);
				intent.putExtra("flag", 2);
				intent.putExtra("stanceNo", dp.getVal("stanceNo"));
				startActivity(intent);
			}

		});
		/**
		 * 监听滑动事件
		 */
		list_account.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				itemCount = visibleItemCount;
				lastIndex = firstVisibleItem + visibleItemCount;
			}

			/**
			 * 当滚动状态改变时触发
			 */
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Request more only when scrolling has stopped and lastIndex, one past the last
				// visible row, equals the row count, that is, when the last row is on screen, and
				// no page is on its way.
				int listLastIndex = adapter.getCount();
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& lastIndex == listLastIndex && !loading) {
					loadTradeListInfo();
				}
			}
		});
	}

	/**
	 * 找到各种组件
	 */
	@Override
	public void findView() {
		btn_back = (ImageButton) findViewById(R.id.account_back);
		copImage = (NetImageView) findViewById(R.id.account_cop_img);
		copName = (TextView) findViewById(R.id.account_cop_name);
		cardNum = (TextView) findViewById(R.id.account_card_num);
		account_balance = (TextView) findViewById(R.id.account_balance);
		list_account = (ListView) findViewById(R.id.account_list);
		NoAccountData = (TextView) findViewById(R.id.account_no_data);
		ProgressStoreLayout = (LinearLayout) findViewById(R.id.progress_layout_more_storevalues);
	}

	/**
	 * 额度沙加载数据列表
	 */
	public void loadTradeListInfo() {
		Kktv4Call v4call = new Kktv4Call("Trade.AccountChange");
		v4call.pushReqVar("spec", "id,tradeType,time,volume,locCompany,stance,remark");
		v4call.pushReqVar("memberID", memberID);
		v4call.pushReqVar("copNo", copNo);
		v4call.pushReqVar("actType", actTypeNo);
		v4call.pushReqVar("count", "10");
		v4call.pushReqVar("start", start + "");
		// Set before sending, so a second idle scroll stop that comes before the reply does not
		// ask for the same start offset twice.
		loading = true;
		v4call.asyncSend(handler, MSG_LOADTRADELIST);
	}

	/**
	 * 传值
	 */
	@Override
	public void setView() {
		// TradeListAdapter fills each row with time, serial number, store, type, amount and an
		// optional remark.
		adapter = new TradeListAdapter(KkyhStoredValueActivity.this,
				R.layout.kkyh_store_account_item);
		list_account.setAdapter(adapter);
		// The adapter must already be attached here, because the reply handler adds into it.
		loadTradeListInfo();
		if (copImagetitle != null && !copImagetitle.equals("")) {
			copImage.setImageUrl(copImagetitle);
		}

		// A null card number is not equal to "" and is passed to setText as is; only an empty one
		// shows memberID instead.
		if (!"".equals(cardtitle)) {
			cardNum.setText(cardtitle);
		} else {
			cardNum.setText(memberID);
		}
		copName.setText(copNameTitle);
		account_balance.setText(accountBalance);
	}

	@Override
	public void onClick(View v) {
		// Finishing returns to the previous screen.
		if (v == btn_back) {
			finish();
		}

	}
}
