package com.welmelor.v3;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welmelor.http.NetImageView;
import com.welmelor.nv.Kktv4DP;
import com.welmelor.nv.Kktv4DPListAdapter;
import com.welmelor.widget.DeleteLineTextView;

/**
 * 积分商城中展示商品
 */
class ShopMallAdapter extends Kktv4DPListAdapter {

	int flag;

	public ShopMallAdapter(Context activity_, int viewID, int flag_) {
		super(activity_, viewID);
		flag = flag_;
	}

	/**
	 * 处理显示V列表项
	 */
	@Override
	public View renderView(int position, View convertView, Kktv4DP dp) {
		// A null item stands for an empty list. The row then shows the two texts from
		// KkyhMainSCActivity and hides the data layout; an item shows the data layout again.
		RelativeLayout nodataLayout = (RelativeLayout) convertView.findViewById(R.id.no_data_layout);
		RelativeLayout haveDataLayout = (RelativeLayout) convertView.findViewById(R.id.list_have_data);
		if (dp == null) {
			TextView noData = (TextView) convertView.findViewById(R.id.list_no_data);
			TextView noDataShow = (TextView) convertView.findViewById(R.id.list_no_data_show);
			noData.setText(KkyhMainSCActivity.show1);
			noDataShow.setText(KkyhMainSCActivity.show2);
			nodataLayout.setVisibility(View.VISIBLE);
			haveDataLayout.setVisibility(View.GONE);
		} else {
			nodataLayout.setVisibility(View.GONE);
			haveDataLayout.setVisibility(View.VISIBLE);
			NetImageView icon = (NetImageView) convertView.findViewById(R.id.good_image);
			TextView nameView = (TextView) convertView.findViewById(R.id.good_name);
			TextView priceView = (TextView) convertView.findViewById(R.id.good_price);
			// This view draws a strike line over the face value, while buy is shown as the price.
			TextView faceView = (DeleteLineTextView) convertView.findViewById(R.id.good_value);
			TextView buyCountView = (TextView) convertView.findViewById(R.id.good_buy_count);
			TextView detailView = (TextView) convertView.findViewById(R.id.good_detail);
			if ("".equals(dp.getURLVal("thumb"))) {
				icon.setImageResource(R.drawable.th_icon);
			} else {
				icon.setImageUrl(dp.getURLVal("thumb"));
			}
			nameView.setText(dp.getNameVal("name"));
			priceView.setText(dp.getVal("buy"));
			// The ￥ prefix is added only for a non-empty face; an empty face leaves the view empty.
			if (!"".equals(dp.getVal("face"))) {
				faceView.setText("￥" + dp.getVal("face"));
			} else {
				faceView.setText("");
			}
			buyCountView.setText(dp.getVal("purCount"));
			detailView.setText(dp.getVal("cap"));
		}
		return convertView;
	}

}
