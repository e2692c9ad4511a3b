/*
 * Shows a store's sign-up coupons as a paged list and opens a coupon screen when one is tapped.
 * onCreate reads identifiers from the launching intent, binds the views, then sends an async
 * "Company.Activity.SignCup" request for cpnID starting at the current offset. The handler
 * receives the reply on MSG_LISTDATA_LOAD, turns each numbered entry into a Kktv4DP, appends it to
 * the adapter and advances start. The inner adapter draws each entry, or a no-data layout when the
 * entry is null.
 */
package com.welmelor.yh;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welmelor.basic.BasicActivity;
import com.welmelor.http.NetImageView;
import com.welmelor.nv.Kktv4Call;
import com.welmelor.nv.Kktv4DP;
import com.welmelor.nv.Kktv4DPListAdapter;
import com.welmelor.nv.R;
import com.welmelor.util.KKLog;
import com.welmelor.v3.KkyhMainTGActivity;
import com.welmelor.widget.DeleteLineTextView;

public class StoreSignListActivity extends BasicActivity {

	private static String TAG = "KkyhYhStoreActivity" ;
	private TextView storeListTitle ;
	private ListView storeList ;
	private ImageButton storeListBack ;
	private Kktv4DPListAdapter adapter;
	private int total;
	/**
	 * Offset of the next page to request; the handler adds one per entry received.
	 */
	private int start = 0;
	private int count = 20;
	private Intent intent ;
	private String copName ;
	private String storeName ;
	private String cpnID;
	private String copNo;
	/**
	 * What code the async call posts its reply with; the handler switches on it.
	 */
	private static final int MSG_LISTDATA_LOAD = 4;
	private String sCopMember;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_disc_list) ;
		intent = getIntent() ;
		if(intent !=null) {
			// These extras are cast to String, so an extra of another type throws
			// ClassCastException here.
			copName = (String)intent.getSerializableExtra("copName") ;
			storeName = (String)intent.getSerializableExtra("storeName") ;
			cpnID = (String)intent.getSerializableExtra("cpnID") ;
			copNo = intent.getStringExtra("copNo");
		}
		// findView must run first because setView and clickView use the fields it sets, and the
		// adapter must exist before the async reply reaches the handler.
		findView() ;
        setView() ;
        clickView() ;
        loadActivityInfo();
	}
	
	/**
	 * Each call asks for the page beginning at start. After a first reply of 20 entries start is
	 * 20, so the next call asks from offset 20.
	 */
	public void loadActivityInfo() {
		Kktv4Call v4call = new Kktv4Call("Company.Activity.SignCup");
		v4call.pushReqVar("cpnID", cpnID);
		v4call.pushReqVar("spec", "user,sFree,absExpiry,face,image1,tinyCap,cap,count,face,thumb,counter");
		v4call.pushReqVar("count", "20");
		v4call.pushReqVar("start", start + "");
		// start得记下来，每次有变化，不然每次都从第一张券开始
		v4call.asyncSend(handler, MSG_LISTDATA_LOAD);
	}
	
	@Override
    public void clickView() {
		storeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
					Intent intent = new Intent() ;
					intent.setClass(StoreSignListActivity.this, CashYHActivity.class) ;
					Kktv4DP dp = (Kktv4DP) adapter.getItem(position);
					Bundle bundle = new Bundle() ;
					bundle.putSerializable("csID", dp.getIDVal("name")) ;
					bundle.putSerializable("title", dp.getNameVal("name")) ;
					/**
					 * 如果sFree不为空则传值到下个页面
					 */
					System.out.println("===============sFree================" + dp.getVal("sFree"));
					// An empty sFree adds no isFree extra; any other value must parse as an int or
					// NumberFormatException is thrown.
					if(!"".equals(dp.getVal("sFree"))){
					    intent.putExtra("isFree", Integer.parseInt(dp.getVal("sFree")));	
					}
					intent.putExtra("flag", 1);
					intent.putExtra("copNo", copNo);
					intent.putExtras(bundle) ;
					startActivity(intent) ;
			}
		}) ;
	
		storeListBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				StoreSignListActivity.this.finish() ;
			}
		}) ;
    }

	@Override
	public void findView() {
		storeList = (ListView) findViewById(R.id.store_yh_list) ;
		storeListTitle = (TextView) findViewById(R.id.store_list_name_title) ;
		storeListBack = (ImageButton) findViewById(R.id.store_list_back) ;
	}

	@Override
	public void setView() {
		storeListTitle.setText(R.string.store_enter);
		adapter = new StoreSignListAdapter(this, R.layout.coupon_list_item);
		storeList.setAdapter(adapter);
	}
	
	/**
	 * The base adapter passes a null dp when there is no data, so renderView handles both cases on
	 * the same convertView.
	 */
	class StoreSignListAdapter extends Kktv4DPListAdapter {

		public StoreSignListAdapter(Context activity_, int viewID) {
			super(activity_, viewID);
		}

		@Override
		public View renderView(int position, View convertView, Kktv4DP dp) {
			// With no entry, the no-data texts come from KkyhMainTGActivity.show1 and show2, and
			// the data layout is hidden.
			if (null == dp) {
				RelativeLayout nodatalayout = (RelativeLayout) convertView
						.findViewById(R.id.no_data_layout);
				RelativeLayout dataLayout = (RelativeLayout) convertView.findViewById(R.id.list_have_data);
				TextView noDataText = (TextView) convertView.findViewById(R.id.list_no_data);
				TextView noDataShowText = (TextView) convertView.findViewById(R.id.list_no_data_show);
				noDataText.setText(KkyhMainTGActivity.show1);
				noDataShowText.setText(KkyhMainTGActivity.show2);
				nodatalayout.setVisibility(View.VISIBLE);
				dataLayout.setVisibility(View.GONE);
			} else {
				NetImageView mainListThumb = (NetImageView) convertView
						.findViewById(R.id.good_image);
				TextView mainListTinyCap = (TextView) convertView
						.findViewById(R.id.good_name);
				TextView mainListFace = (TextView) convertView
						.findViewById(R.id.good_price);
				TextView mainListMarketPrice = (DeleteLineTextView) convertView
						.findViewById(R.id.good_value);
				TextView mainListBuyCount = (TextView) convertView
						.findViewById(R.id.good_buy_count);
				TextView mainListdetail = (TextView) convertView
						.findViewById(R.id.good_detail);
				// An empty thumb URL falls back to the bundled th_icon image instead of a network
				// load.
				if ("".equals(dp.getURLVal("thumb")))
					mainListThumb.setImageResource(R.drawable.th_icon);
				else
					mainListThumb.setImageUrl(dp.getURLVal("thumb"));
				mainListTinyCap.setText(dp.getNameVal("tinyCap"));
				mainListFace.setText("");
				// The face value goes into the good_value view, prefixed by the label and a ￥
				// sign, while good_price is cleared.
				mainListMarketPrice.setText(getString(R.string.buy_price_text)
						+ "￥" + dp.getVal("face"));
				// Html.fromHtml renders the activated count in red between non-breaking spaces.
				mainListBuyCount.setText(Html.fromHtml(getString(R.string.main_sc_item_buy_count1) + "&nbsp;"
						+ "<font color=\"red\">"+dp.getVal("activated")+"</font>" + "&nbsp;" + getString(R.string.buy_count)));
				mainListdetail.setText(dp.getVal("cap"));
			}
			return convertView;
		}
	}
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that creates the activity, so
	 * adapter updates run on that thread.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_LISTDATA_LOAD:
				Kktv4Call v4call2 = (Kktv4Call) msg.obj;
				KKLog.e(StoreSignListActivity.this, TAG,
						"Async Return " + v4call2.code);
				// 逐条读取返回结果，直到没有 name 为止
				int i = 0;
				// Entries are keyed "0/name", "1/name" and so on; the loop stops at the first
				// empty name. With names at 0 to 2 and none at 3, three items are added and start
				// grows by 3.
				while (!v4call2.getVal(i + "/name").equals("")) {
					Kktv4DP dp = new Kktv4DP();
					dp.retrieveFromV4Call(v4call2, i + "");
					adapter.add(dp);
					i++;
					start++;
				}
				// Refreshes the list once, after the whole batch has been added.
				adapter.notifyDataSetChanged();
				break;
			// This code only refreshes the list without adding data.
			case 1:
					adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};

}
