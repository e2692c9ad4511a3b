/*
 * Shows a list of gift coupons for the coupon ID in the launching intent, fetched through the
 * remote call "Company.Activity.GiftCup". onCreate reads the extras, binds the widgets, sets the
 * title, installs the adapter and listeners, then sends one asynchronous request. The handler
 * turns each numbered entry of the reply into a Kktv4DP row appended to the adapter. Tapping a row
 * opens CashYHActivity with the row's values and its free flag, and the back button closes the
 * screen. The start counter is shared by the handler and the request.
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

public class StoreGiftListActivity extends BasicActivity{
	private static String TAG = "KkyhYhStoreActivity";
	private Intent intent;
	private TextView storeListTitle;
	private ImageButton storeListBack;
	private ListView storeList;
	private String copName ;
	private String copNo ;
	private String storeName;
	private String cpnID;
	private Kktv4DPListAdapter adapter;
	private String sCopMember;
	private static final int MSG_LISTDATA_LOAD = 4;
	private int total;
	/**
	 * Offset for the next request; raised by one for each row the handler appends, so it equals
	 * the rows loaded so far.
	 */
	private int start = 0;
	private int count = 20;
	
	
		/**
		 * 初始化页面
		 * 
		 * */
		@Override
		protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_disc_list);
		intent = this.getIntent();
		if (this.intent != null) {
			// Missing extras leave these fields null; cpnID goes into the request and copNo is
			// passed on when a row is tapped.
			copName = (String) intent.getSerializableExtra("copName");
			storeName = (String) intent.getSerializableExtra("storeName");
			cpnID = (String) intent.getSerializableExtra("cpnID");
			copNo = intent.getStringExtra("copNo");
		}
		// findView must come first because setView and clickView use its widgets, and the adapter
		// must exist before the reply reaches the handler.
		findView();
		setView();
		clickView();
		loadActivityInfo();
	}
	
	/**
	 * Constructed with the activity on the main thread, so handleMessage runs there and can update
	 * the adapter directly.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Kktv4Call v4call;
			Kktv4DP dp;
			int i;
			switch (msg.what) {
			case MSG_LISTDATA_LOAD:
				v4call = (Kktv4Call) msg.obj;

				KKLog.e(StoreGiftListActivity.this, TAG, "Async Return " + v4call.code);

				// Reads entries under keys "0/name", "1/name" and onward until the first empty
				// name. For example, two named entries followed by an empty one add two rows and
				// raise start from 0 to 2.
				for (i = 0; true != v4call.getVal(i + "/name").equals(""); i++) {
					dp = new Kktv4DP();
					dp.retrieveFromV4Call(v4call, i + "");
					adapter.add(dp);
					start++;
				}
				// Runs even when nothing was added, leaving the list as it was.
				adapter.notifyDataSetChanged();
				break;
			// Code 1 only redraws; no rows are added and start is unchanged.
			case 1:
				adapter.notifyDataSetChanged();
				break;
			}
		}
	};
	
	public void loadActivityInfo(){
		// cpnID picks the coupon set, spec names the fields each entry returns, including name,
		// sFree, tinyCap and activated, which the row and the click read, count is a page of 20,
		// and start makes a repeat call continue after the rows already shown.
		Kktv4Call v4call = new Kktv4Call("Company.Activity.GiftCup");
		v4call.pushReqVar("cpnID", cpnID);
		v4call.pushReqVar("spec", "name,user,sFree,absExpiry,face,image1,tinyCap,cap,count,face,thumb,counter,activated");
		v4call.pushReqVar("count", "20");
		v4call.pushReqVar("start",start+"");
		v4call.asyncSend(handler, MSG_LISTDATA_LOAD);
	}

	
	

	/**
	 * 实现点击事件操作，跳转到点击的页面
	 * 
	 * */
	@Override
	public void clickView() {
		
		storeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
			Intent intent = new Intent();
			intent.setClass(StoreGiftListActivity.this, CashYHActivity.class);
			// position maps directly to the order rows were appended.
			Kktv4DP dp = (Kktv4DP) adapter.getItem(position);
			Bundle bundle = new Bundle();
			bundle.putSerializable("csID", dp.getIDVal("name"));
			bundle.putSerializable("title", dp.getNameVal("name"));
			// sFree must be a decimal integer string; an empty or non-numeric value makes
			// Integer.parseInt throw NumberFormatException and the next screen is not started.
			intent.putExtra("isFree", Integer.parseInt(dp.getVal("sFree")));
			intent.putExtra("flag", 1);
			intent.putExtra("copNo", copNo);
			intent.putExtras(bundle);
			StoreGiftListActivity.this.startActivity(intent);
			}
		});
		
	
		
		/** 
		 * 返回按钮监听
		 */
		storeListBack.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				StoreGiftListActivity.this.finish();
			}

		});
	}

	/**
	 * 获取页面控件
	 * 
	 * */

	@Override
	public void findView() {
		storeList = (ListView) findViewById(R.id.store_yh_list);
		storeListTitle = (TextView) findViewById(R.id.store_list_name_title);
		storeListBack = (ImageButton) findViewById(R.id.store_list_back);
	}

	/**
	 * 设置显示控件的值
	 * */
	@Override
	public void setView() {
		// Needs storeListTitle from findView, so this must follow it.
		storeListTitle.setText(R.string.store_gift);
		adapter = new StoreGiftListAdapter(this, R.layout.coupon_list_item);
		storeList.setAdapter(adapter);
		
	}

	/**
	 * 自定义适配器 使用axml填充数据
	 */
	class StoreGiftListAdapter extends Kktv4DPListAdapter {
		public StoreGiftListAdapter(Context activity_, int viewID) {
			super(activity_, viewID);
		}

		@Override
		public View  renderView(int postition, View convertView, Kktv4DP dp) {
			
			// For a null item the row shows the empty-state block with the two static messages
			// from KkyhMainTGActivity and hides the data block.
			if (null == dp ) {
				RelativeLayout no_data_layout = (RelativeLayout) convertView.findViewById(R.id.no_data_layout);
				RelativeLayout list_have_data = (RelativeLayout) convertView.findViewById(R.id.list_have_data);
				TextView list_no_data = (TextView) convertView.findViewById(R.id.list_no_data);
				TextView list_no_data_show = (TextView) convertView.findViewById(R.id.list_no_data_show);
				list_no_data.setText(KkyhMainTGActivity.show1);
				list_no_data_show.setText(KkyhMainTGActivity.show2);
				// 没有数据显示
				no_data_layout.setVisibility(View.VISIBLE);
				list_have_data.setVisibility(View.GONE);
			}else {
			NetImageView item_img = (NetImageView)convertView.findViewById(R.id.good_image);
			TextView name = (TextView)convertView.findViewById(R.id.good_name);
			TextView money = (TextView)convertView.findViewById(R.id.good_price);
			// good_value in the layout must be a DeleteLineTextView, or this cast throws
			// ClassCastException.
			TextView buyPrice = (DeleteLineTextView)convertView.findViewById(R.id.good_value);
			TextView activity_num = (TextView)convertView.findViewById(R.id.good_buy_count);
			TextView discription = (TextView)convertView.findViewById(R.id.good_detail);
			
			// An image is set in both branches so a recycled row drops the earlier picture; an
			// empty thumb uses the bundled icon.
			if ("".equals(dp.getURLVal("thumb"))) {
				item_img.setImageResource(R.drawable.th_icon);
			} else{
				item_img.setImageUrl(dp.getURLVal("thumb"));
			}  
			// The row title comes from tinyCap, while the click handler takes csID and title from
			// name.
			name.setText(dp.getNameVal("tinyCap"));
			// Cleared on each bind so a reused row view shows no leftover price.
			money.setText("");
			// Example: face "25" gives the buy_price_text string, the fullwidth yen sign, then 25.
			buyPrice.setText(getString(R.string.buy_price_text)+"\uFFE5"+dp.getVal("face"));
			// Html.fromHtml renders the activated count in red, set off by non-breaking spaces
			// between the two label strings.
			activity_num.setText(Html.fromHtml(getString(R.string.main_sc_item_buy_count1)+"&nbsp;"+"<font color=\"red\">"+dp.getVal("activated")+"</font>"+"&nbsp;"+getString(R.string.buy_count)+""));
			discription.setText(dp.getVal("cap"));
			
			}
			
			// The passed-in view is filled in place and returned in both branches.
			return convertView;
		}
	}
	
	
}
