/*
 * Renders one member list row. The item's numeric cop id picks one of three row backgrounds by its
 * remainder mod 3. The image2 URL is loaded, or a default icon is shown when it is empty. The name
 * is shown with the num value in brackets.
 */
package com.welmelor.v3;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welmelor.http.NetImageView;
import com.welmelor.nv.Kktv4DP;
import com.welmelor.nv.Kktv4DPListAdapter;

/**
 * 会员领取适配器
 */
class MemberListAdapter extends Kktv4DPListAdapter {

	public MemberListAdapter(Context activity_, int viewID) {
		super(activity_, viewID);
	}

	/**
	 * 处理显示V列表项
	 */
	@Override
	public View renderView(int position, View convertView, Kktv4DP dp) {
		NetImageView vipcard_icon = (NetImageView) convertView.findViewById(R.id.kb_item_img);
		TextView copName = (TextView) convertView.findViewById(R.id.cop_name);
		LinearLayout ll = (LinearLayout) convertView.findViewById(R.id.kb_list_item_bg);
		// The cop id must parse as an integer or parseInt throws; for example 7 gives 7 % 3 = 1,
		// so the row gets bg3.
		int intCop = Integer.parseInt(dp.getIDVal("cop"));
		if (intCop % 3 == 0) {
			ll.setBackgroundResource(R.drawable.bg2);
		}
		if (intCop % 3 == 1) {
			ll.setBackgroundResource(R.drawable.bg3);
		}
		if (intCop % 3 == 2) {
			ll.setBackgroundResource(R.drawable.bg4);
		}
		String url = dp.getURLVal("image2");
		if (!"".equals(url)) {
			vipcard_icon.setImageUrl(url);
		} else {
			vipcard_icon.setImageResource(R.drawable.th_icon);
		}
		copName.setText(dp.getNameVal("cop") + "[" + dp.getVal("num") + "]");
		return convertView;
	}

}
