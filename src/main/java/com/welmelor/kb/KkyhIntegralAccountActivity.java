/*
 * Shows one member's transaction history for a card, using the points action type passed in as
 * "pt_act", and loads it ten records at a time from the "Trade.AccountChange" service. onCreate
 * reads the intent extras, then setView attaches the adapter and asks for the first page. The
 * reply comes back on the main thread through the handler, which appends each record and advances
 * start. Scrolling the list to its last row asks for the next page. Tapping a row opens
 * TradeDetailActivity with flag 1, and the exchange button opens KkyhMainSCActivity with flag 12.
 */
package com.welmelor.kb;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welmelor.basic.BasicActivity;
import com.welmelor.http.NetImageView;
import com.welmelor.nv.Kktv4Call;
import com.welmelor.nv.Kktv4DP;
import com.welmelor.nv.R;
import com.welmelor.util.KKLog;
import com.welmelor.v3.KkyhMainSCActivity;

/**
 * 积分交易记录
 */
public class KkyhIntegralAccountActivity extends BasicActivity implements
		View.OnClickListener {
	public static final String TAG = "KkyhIntegralAccountActivity";
	// 返回
	private ImageButton btn_back;
	// 标银会标
	private NetImageView copImage;
	// 标银名
	private TextView IntegralCopName;
	// 卡号
	private TextView IntegralCardNum;
	// 积分交易列表
	private ListView IntegralList;
	// 积分余额
	private TextView IntegralBalance;
	// 积分余额Title
	private String IntegralBalancetitle;
	// 标银会标图片
	private String copImagetitle;
	// 标银所在标银会
	private String copNameTitle;
	// 卡号
	private String cardtitle;
	// 获取上一个页面传递过来的值
	private Intent intent;
	// 标银Id
	private String copNo;
	// 积分兑换
	private Button intergralExchange;
	private String canuse_pt;
	private String card_num;
	// actType
	private String actTypeNo;
	private String memberID;
	private LinearLayout ProgressIntegralLayout;
	private TextView NoIntegralData;
	private IntegralListAdapter adapter;
	private String cop_name;
	// 加载更多
	private int lastIndex;
	private int itemCount;

	/**
	 * The message code that loadIntegralListInfo passes to asyncSend; the handler uses it to
	 * recognise the reply.
	 */
	private final int MSG_LOADINTEGRALLIST = 1;
	private int count = 10;
	/**
	 * Offset of the next record to ask for. It grows by one for each record parsed, so each
	 * request carries on after the rows already shown.
	 */
	private int start = 0;
	/**
	 * Created on the main thread, so replies from asyncSend are parsed and the list is updated on
	 * the UI thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_LOADINTEGRALLIST:
				Kktv4Call v4call = (Kktv4Call) msg.obj;
				KKLog.i(KkyhIntegralAccountActivity.this, TAG,
						"Async Return " + v4call.code);
				// 解析交易记录信息
				int i = 0;
				// Records come back as indexed keys "0/id", "1/id" and so on; the loop stops at
				// the first index whose id is empty. For example, a reply with 3 records reads
				// indices 0, 1 and 2, stops at 3, and moves start from 0 to 3.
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
				// The count includes earlier pages, so a later empty page keeps the list visible;
				// the no-data text appears only when no record has ever arrived.
				if (adapter.getCount() != 0) {
					ProgressIntegralLayout.setVisibility(View.GONE);
					IntegralList.setVisibility(View.VISIBLE);
					adapter.notifyDataSetChanged();
				} else {
					ProgressIntegralLayout.setVisibility(View.GONE);
					IntegralList.setVisibility(View.GONE);
					NoIntegralData.setVisibility(View.VISIBLE);
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kkyh_integral_account);
		// Views must be found before setView uses them.
		findView();
		// The extras must be read before setView, because the first request sends memberID, copNo
		// and actTypeNo.
		intent = getIntent();
		if (intent != null) {
			copNo = intent.getStringExtra("copNo");
			actTypeNo = intent.getStringExtra("pt_act");
			copNameTitle = intent.getStringExtra("copName");
			copImagetitle = intent.getStringExtra("copImage");
			memberID = intent.getStringExtra("memberID");
			cardtitle = intent.getStringExtra("card_num");
			IntegralBalancetitle = intent.getStringExtra("integral_balance");
		}
		setView();
		clickView();

	}

	@Override
	public void clickView() {
		btn_back.setOnClickListener(this);
		IntegralList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// lastIndex is set in onScroll to one past the last visible row. For example, if
				// the first visible row is 5 and 5 rows are visible, lastIndex is 10; with 10 rows
				// loaded, stopping there requests the next page with start=10.
				int listLastIndex = adapter.getCount();
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& lastIndex == listLastIndex) {
					loadIntegralListInfo();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Updated on every scroll callback, so onScrollStateChanged sees the position
				// where scrolling stopped.
				itemCount = visibleItemCount;
				lastIndex = firstVisibleItem + visibleItemCount;
			}
		});
		intergralExchange.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hands the card's copNo and name to the exchange screen; flag 12 is the value
				// that screen receives from here.
				Intent intent = new Intent(KkyhIntegralAccountActivity.this,
						KkyhMainSCActivity.class);
				intent.putExtra("flag", 12);
				intent.putExtra("copid", copNo);
				intent.putExtra("copname", copNameTitle);
				startActivity(intent);
			}
		});
	}

	@Override
	public void findView() {
		btn_back = (ImageButton) findViewById(R.id.integral_back);
		copImage = (NetImageView) findViewById(R.id.integral_cop_img);
		IntegralCopName = (TextView) findViewById(R.id.integral_cop_name);
		IntegralCardNum = (TextView) findViewById(R.id.integral_card_num);
		IntegralBalance = (TextView) findViewById(R.id.integral_balance);
		IntegralList = (ListView) findViewById(R.id.integral_list);
		NoIntegralData = (TextView) findViewById(R.id.integral_no_data);
		ProgressIntegralLayout = (LinearLayout) findViewById(R.id.progress_layout_more_integral);
		intergralExchange = (Button) findViewById(R.id.jf_buy);
	}

	/**
	 * 积分交易记录列表
	 */
	public void loadIntegralListInfo() {
		// Asks for the listed fields of the member's account changes for this copNo and action
		// type. count is always sent as "10", and start is the current offset.
		Kktv4Call v4call = new Kktv4Call("Trade.AccountChange");
		v4call.pushReqVar("spec", "id,tradeType,time,volume,locCompany,stance,remark");
		v4call.pushReqVar("memberID", memberID);
		v4call.pushReqVar("copNo", copNo);
		v4call.pushReqVar("actType", actTypeNo);
		v4call.pushReqVar("count", "10");
		v4call.pushReqVar("start", start + "");
		// Returns at once; the reply arrives later in handler under MSG_LOADINTEGRALLIST.
		v4call.asyncSend(handler, MSG_LOADINTEGRALLIST);
	}

	@Override
	public void setView() {
		/**
		 * 交易
		 */
		adapter = new IntegralListAdapter(KkyhIntegralAccountActivity.this,
				R.layout.kkyh_integral_account_item);
		// The adapter must be attached before the first request, because the handler adds records
		// into it.
		IntegralList.setAdapter(adapter);
		loadIntegralListInfo();
		// The logo is loaded only when a non-empty image URL was passed.
		if (copImagetitle != null && !copImagetitle.equals("")) {
			copImage.setImageUrl(copImagetitle);
		}
		IntegralCopName.setText(copNameTitle);
		// Only an exact empty string falls back to memberID; a missing extra (null) is not equal
		// to "" and so takes the first branch.
		if (!"".equals(cardtitle)) {
			IntegralCardNum.setText(cardtitle);
		} else {
			IntegralCardNum.setText(memberID);
		}
		IntegralBalance.setText(IntegralBalancetitle);
		/**
		 * 跳转至交易详情界面
		 */
		IntegralList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The row's stanceNo identifies the trade for the detail screen, and flag
						// 1 selects the points title there.
						Kktv4DP dp = (Kktv4DP) adapter.getItem(position);
						Intent intent = new Intent();
						intent.setClass(KkyhIntegralAccountActivity.this,
								TradeDetailActivity.class);
						intent.putExtra("flag", 1);
						intent.putExtra("stanceNo", dp.getVal("stanceNo"));
						startActivity(intent);
					}

				});
	}

	@Override
	public void onClick(View v) {
		// Finishing returns to the previous screen.
		if (v == btn_back) {
			finish();
		}

	}

}
