/*
 * Lists the kinds of store offer that have a nonzero count, one row per kind. The constructor
 * takes a count array indexed by the ITEM_COUNT_ constants, which needs at least five entries. It
 * builds a compact key list in the fixed order disc, gift, sign, show, group. getCount returns how
 * many keys were kept, and getView maps each key back to its icon, label and count. For example,
 * {3,0,1,0,2} gives the rows disc, sign and group, so the count is 3.
 */
package com.welmelor.yh;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmelor.nv.R;

class StoreYHListAdapter extends BaseAdapter {

	/**
	 * These constants are positions in the count array, not values.
	 */
	public static final int  ITEM_COUNT_DISC = 0;
	public static final int  ITEM_COUNT_GIFT = 1;
	public static final int  ITEM_COUNT_SIGN = 2;
	public static final int  ITEM_COUNT_SHOW = 3;
	public static final int  ITEM_COUNT_GROUP = 4;
	private Context context ;
	/**
	 * Holds the caller's array itself, so later changes to it alter the counts shown but not which
	 * rows exist.
	 */
	int[] items ;
	private int yhCounts ;
	private String[] yhItems ;
	String[] descriptions = {"出示即可使用共<font color=\"red\">", "凭券参加各种活动表演电影共<font color=\"red\">", "用于兑换礼品共<font color=\"red\">", 
			  "可直接作为现金共<font color=\"red\">", "申请会员卡获得贵宾待遇共<font color=\"red\">"} ;
	
	public StoreYHListAdapter(Context context, int[] items_) {
		this.context = context ;
		items = items_ ;
		yhCounts=0;
		// There are ten slots, but at most five are filled.
		yhItems = new String[10] ;

		// Only counts above zero make a row, so zero or negative kinds are skipped.
		if (items[StoreYHListAdapter.ITEM_COUNT_DISC] > 0)
			yhItems[yhCounts++] = "disc" ; 
		
		if (items[StoreYHListAdapter.ITEM_COUNT_GIFT] > 0)
			yhItems[yhCounts++] = "gift" ;
		
		if (items[StoreYHListAdapter.ITEM_COUNT_SIGN] >0)
			yhItems[yhCounts++] = "sign" ;
		
		if (items[StoreYHListAdapter.ITEM_COUNT_SHOW] > 0)
			yhItems[yhCounts++] = "show" ;
		
		if (items[StoreYHListAdapter.ITEM_COUNT_GROUP] > 0)
			yhItems[yhCounts++] = "group" ;
	}

	@Override
	public int getCount() {
		return yhCounts;
	}

	@Override
	public Object getItem(int position) {
		// Returns the kind key such as "sign", not the count.
		return yhItems[position] ;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row when given one; otherwise it inflates with no parent.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.store_business_item, null);
		}
		
		ImageView detail_business_img = (ImageView) convertView.findViewById(R.id.store_list_img) ;
		TextView detail_business_name = (TextView) convertView.findViewById(R.id.store_yh_name) ;
		TextView detail_business_count = (TextView) convertView.findViewById(R.id.store_yh_count) ;
		TextView detail_business_info = (TextView) convertView.findViewById(R.id.store_yh_info) ;
		
		// Each branch reads its count from the same index that admitted the row, so the number
		// shown is always positive.
		if (yhItems[position].equals("disc")) {
			detail_business_img.setImageResource(R.drawable.near_yh_xianjin) ;
			detail_business_name.setText(R.string.store_cash) ;
			detail_business_count.setText(Html.fromHtml("[<font color=\"red\">"+items[StoreYHListAdapter.ITEM_COUNT_DISC]+"</font>]")) ;
		}else if (yhItems[position].equals("gift")){
			detail_business_img.setImageResource(R.drawable.near_yh_li) ;
			detail_business_name.setText(R.string.store_gift) ;
			detail_business_count.setText(Html.fromHtml("[<font color=\"red\">"+items[StoreYHListAdapter.ITEM_COUNT_GIFT]+"</font>]")) ;
		}else if (yhItems[position].equals("sign")){
			detail_business_img.setImageResource(R.drawable.near_yh_men) ;
			detail_business_name.setText(R.string.store_enter) ;
			detail_business_count.setText(Html.fromHtml("[<font color=\"red\">"+items[StoreYHListAdapter.ITEM_COUNT_SIGN]+"</font>]")) ;
		}else if(yhItems[position].equals("show")){
			detail_business_img.setImageResource(R.drawable.near_yh_shi) ;
			detail_business_name.setText(R.string.store_show) ;
			detail_business_count.setText(Html.fromHtml("[<font color=\"red\">"+items[StoreYHListAdapter.ITEM_COUNT_SHOW]+"</font>]")) ;
		}else if(yhItems[position].equals("group")){
			detail_business_img.setImageResource(R.drawable.near_yh_tuan) ;
			detail_business_name.setText(R.string.store_gropun) ;
			detail_business_count.setText(Html.fromHtml("[<font color=\"red\">"+items[StoreYHListAdapter.ITEM_COUNT_GROUP]+"</font>]")) ;
		}
		return convertView;
	}

}
