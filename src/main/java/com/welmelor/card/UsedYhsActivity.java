/*
 * Shows a card's used coupons in two interchangeable views, a ListView and a Gallery, both backed
 * by the shared datas list. onCreate reads copNo from the launching Intent, binds the views,
 * installs both adapters and then sends a request whose reply is delivered to the handler. The
 * handler appends each returned record to datas, advances start and refreshes both adapters, or
 * shows a no-data layout when datas is still empty. The change button and list-row taps swap which
 * of the two views is visible, and flag records which one is showing.
 */
package com.welmelor.card;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welmelor.basic.BasicActivity;
import com.welmelor.http.NetImageView;
import com.welmelor.nv.Kktv4Call;
import com.welmelor.nv.Kktv4DP;
import com.welmelor.nv.R;
import com.welmelor.util.KKLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class UsedYhsActivity extends BasicActivity{
	
	private static String TAG = "UsedYhsActivity";
	private Intent intent;
	/**
	 * Stays null when the launching Intent carries no copNo extra; it is sent as the cardCop
	 * request variable.
	 */
	private String copNo;
	/**返回按钮*/
	private ImageButton usedBack;
	/**切换按钮*/
	private Button changeBtn;
	/**列表视图*/
	private ListView usedList;
	/**滚动列表视图*/
	private ScrollView usedGalleryLayout;
	/**画廊视图*/
	private Gallery usedGallery;
	
	/**
	 * Offset sent as the start request variable; the handler adds one per record received, so a
	 * repeated call asks for records after those already loaded.
	 */
	private int start = 0;
	/**
	 * True means the next change-button tap hides the list and shows the gallery; false means the
	 * opposite.
	 */
	private boolean flag = true;
	private BaseAdapter adapterList;
	private BaseAdapter adapterGallery;
	public static final int MSG_LOADUSEDCOUPON = 1;
	LinearLayout layoutNoData;
	// LayoutParams
	private LinearLayout.LayoutParams FFlayoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
	/**
	 * Shared by both adapters and only appended to, inside the handler on the thread that owns it.
	 */
	List<Kktv4DP> datas = new ArrayList<Kktv4DP>();
	
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_LOADUSEDCOUPON:
				Kktv4Call v4call = (Kktv4Call)msg.obj;
				KKLog.e(UsedYhsActivity.this, TAG, "Async Return "+v4call.code);
				// When tryAlertError returns true the reply is dropped, leaving datas, start and
				// the views unchanged.
				if(v4call.tryAlertError()){
					break;
				}
				// Records are keyed by index, as "0/id", "1/id" and so on, and the loop stops at
				// the first index whose id is empty. For example, ids at 0, 1 and 2 with none at 3
				// add three records and raise start by 3.
				for(int i=0;!v4call.getVal(i+"/id").equals("");i++){
					Kktv4DP dp = new Kktv4DP();
					dp.retrieveFromV4Call(v4call, i+"");
					datas.add(dp);
					start++;
				}
				// Tests the whole accumulated list rather than this reply, so a later empty reply
				// keeps the items already shown.
				if (datas.size() > 0) {
					// 数据适配
					adapterGallery.notifyDataSetChanged();
					adapterList.notifyDataSetChanged();
					usedGalleryLayout.setVisibility(View.VISIBLE);
				} else {
					// Each pass through this branch inflates a new no-data view and adds it to
					// layoutNoData.
					View layout = LayoutInflater.from(UsedYhsActivity.this)
							.inflate(R.layout.card_layout_nodata, null);
					layoutNoData.setVisibility(View.VISIBLE);
					layoutNoData.addView(layout, FFlayoutParams);
				}
				break;
			}
		}
	};
	
	/**
	 * Asks for up to 10 used coupons of this card starting at offset start, with spec naming the
	 * fields to return; the reply reaches the handler as MSG_LOADUSEDCOUPON.
	 */
	public void loadUsedCouponList() {
	     Kktv4Call v4call= new Kktv4Call("Coupon.Req");
	        v4call.pushReqVar("spec", "copImage2,sample,rnum,,no,sendTime,total");// 请求的数据内容
	        v4call.pushReqVar("cardCop", copNo);
	        v4call.pushReqVar("used","1");
	        v4call.pushReqVar("endDate","now");
	        v4call.pushReqVar("count","10");
	        v4call.pushReqVar("start",start+"");
	        v4call.asyncSend(handler,MSG_LOADUSEDCOUPON);
	}
	
	protected void onCreate(Bundle savedInstanceState) {
	     super.onCreate(savedInstanceState);
		 setContentView(R.layout.used_yh_layout);
		 intent=this.getIntent();
		 if (intent!=null) {
			copNo=intent.getStringExtra("copNo");
		} 
	     findView();
	     setView();
	     // The adapters must be set before the request goes out, because the reply handler
	     // notifies them.
	     loadUsedCouponList();
	     clickView();
	}
	@Override
	public void clickView() {
		usedBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				UsedYhsActivity.this.finish();
			}
		});
		changeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (flag) {
					usedList.setVisibility(View.GONE);
					usedGallery.setVisibility(View.VISIBLE);
					flag=false;
				} else {
					usedList.setVisibility(View.VISIBLE);
					usedGallery.setVisibility(View.GONE);
					// getItemId returns the position, so the gallery's selected id is the position
					// of the coupon it shows, and the list scrolls to that same coupon.
					usedList.setSelection((int)usedGallery.getSelectedItemId());
					flag=true;
				}
			}
		});
		// Tapping a row opens the gallery at that row's coupon; flag becomes false so the next
		// change-button tap returns to the list.
		usedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				usedList.setVisibility(View.GONE);
				usedGallery.setVisibility(View.VISIBLE);
				usedGallery.setSelection(position);
				flag=false;
			}
		});
	}
	@Override
	public void findView() {
		usedBack=(ImageButton) findViewById(R.id.used_list_back);
		changeBtn=(Button)findViewById(R.id.used_change_button);
		usedList=(ListView) findViewById(R.id.used_yh_list);
		usedGalleryLayout=(ScrollView)findViewById(R.id.used_gallery_layout);
		usedGallery=(Gallery) findViewById(R.id.used_gallery);
		layoutNoData=(LinearLayout)findViewById(R.id.used_layout_nodata);
	}
	@Override
	public void setView() {
		adapterList=new UsedListAdapter();
		usedList.setAdapter(adapterList);
		adapterGallery=new UsedGalleryAdapter();
		usedGallery.setAdapter(adapterGallery);
	}
	
	@SuppressWarnings("static-access")
	public static String getTimeString(String str,String format) {
    	String getTime="";
    	SimpleDateFormat formatNow=new SimpleDateFormat("yyyy-MM-dd HH:mm");
    	SimpleDateFormat formatTime=new SimpleDateFormat(format);
    	long time;
		try {
			time = formatNow.parse(str).getTime();
			getTime=formatTime.format(time);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return getTime;
    }
	class UsedListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public Object getItem(int position) {
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id equals the position, which the change button relies on when it moves the list
			// to the gallery's selection.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated only when there is no recycled view; its TextViews are cached
			// in a ViewHolder kept as the view's tag.
			if (convertView == null) {
				convertView=LayoutInflater.from(UsedYhsActivity.this).inflate(R.layout.used_list_item, null);
				holder=new ViewHolder();
				holder.yhName=(TextView) convertView.findViewById(R.id.used_list_item_title);
				holder.yhUseTime=(TextView) convertView.findViewById(R.id.used_list_item_time);
				holder.yhNo=(TextView) convertView.findViewById(R.id.used_list_item_no);
				holder.yhBuy=(TextView)  convertView.findViewById(R.id.used_list_item_buy);
				convertView.setTag(holder);
			} else {
				holder=(ViewHolder) convertView.getTag();
			}
			Kktv4DP data = datas.get(position);
			holder.yhName.setText(data.getNameVal("sample"));
			holder.yhUseTime.setText(UsedYhsActivity.this.getString(R.string.conpun_used_time)+
			getTimeString(data.getVal("sendTime"), "yyyy-MM-dd"));
			// 显示券号的后4位，不足4位时显示全部
			String no = data.getVal("no");
			// For a 10-character number, substring(6) keeps the last four characters; a
			// 3-character number is shown whole.
			holder.yhNo.setText(UsedYhsActivity.this.getString(R.string.conpun_last_no)+
			(no.length() > 4 ? no.substring(no.length()-4) : no));
			holder.yhBuy.setText(UsedYhsActivity.this.getString(R.string.conpun_order_time)
			+getTimeString(data.getVal("sendTime"), "yyyy-MM-dd"));
			return convertView;
		}
	}
	
	class UsedGalleryAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public Object getItem(int position) {
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GalleryViewHolder view;
			if (convertView == null) {
				convertView=LayoutInflater.from(UsedYhsActivity.this).inflate(R.layout.used_gallery_item, null);
				view=new GalleryViewHolder();
				view.copImage=(NetImageView)convertView.findViewById(R.id.used_gallery_icon);
				view.usedName=(TextView)convertView.findViewById(R.id.used_gallery_yh_name);
				view.mainImage=(NetImageView)convertView.findViewById(R.id.used_gallery_item_image);
				view.usedTime=(TextView)convertView.findViewById(R.id.used_gallery_item_time);
				view.usedNo=(TextView)convertView.findViewById(R.id.used_gallery_item_no);
				view.usedRemark=(TextView)convertView.findViewById(R.id.used_gallery_item_remark);
				convertView.setTag(view);
			} else {
				view=(GalleryViewHolder)convertView.getTag();
			}
			Kktv4DP kdp = datas.get(position);
			// Falls back to the th_icon drawable when the record has no copImage2 URL.
			if (!"".equals(kdp.getURLVal("copImage2"))) {
				view.copImage.setImageUrl(kdp.getURLVal("copImage2"));
			} else{
				view.copImage.setImageResource(R.drawable.th_icon);
			}
			if (!"".equals(kdp.getNameVal("sample"))) {
				view.usedName.setText(kdp.getNameVal("sample"));
			} else{
				view.usedName.setText(kdp.getNameVal("sample"));
			}
			// Each text below is set only when its value is non-empty.
			if (!"".equals(kdp.getVal("sendTime"))) {
				view.usedTime.setText(UsedYhsActivity.this.getString(R.string.conpun_used_time)+
				getTimeString(kdp.getVal("sendTime"), "yyyy-MM-dd"));
			}
			if (!"".equals(kdp.getVal("no"))) {
				view.usedNo.setText(UsedYhsActivity.this.getString(R.string.conpun_used_no)
						+kdp.getVal("no"));
			}
			if (!"".equals(kdp.getVal("valueDesc"))) {
				view.usedRemark.setText(UsedYhsActivity.this.getString(R.string.conpun_used_desc)
						+kdp.getVal("valueDesc"));
			}
			return convertView;
		}
	}
	/**
	 * Caches a list row's TextViews so that rebinding a recycled row skips findViewById.
	 */
	static class ViewHolder{
		TextView yhName;
		TextView yhUseTime;
		TextView yhNo;
		TextView yhBuy;
	}
	
	/**
	 * Holds the same kind of cache for gallery items, stored as each item view's tag.
	 */
	static class GalleryViewHolder {
		NetImageView mainImage;
		NetImageView copImage;
		TextView usedName;
		TextView usedTime;
		TextView usedNo;
		TextView usedRemark;
	}
}
