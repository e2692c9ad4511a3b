/*
 * Fills one member-card list row from a Kktv4DP record with the company image, company name, card
 * number and balance, then returns the same row view it was given.
 */
package com.welmelor.yh;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.welmelor.http.NetImageView;
import com.welmelor.nv.Kktv4DP;
import com.welmelor.nv.Kktv4DPListAdapter;
import com.welmelor.nv.R;

class BuyMemberAdapter extends Kktv4DPListAdapter{
	public BuyMemberAdapter(Context activity_, int viewID) {
		super(activity_, viewID);
	}

	public View renderView(int position, View convertView, Kktv4DP dp) {
		NetImageView copImage = (NetImageView) convertView.findViewById(R.id.kkyh_buy_member_item_image);
		TextView copName = (TextView) convertView.findViewById(R.id.kkyh_buy_member_item_copname);
		TextView card = (TextView) convertView.findViewById(R.id.kkyh_buy_member_list_card);
		TextView balance = (TextView) convertView.findViewById(R.id.kkyh_buy_member_list_amount);
		// An empty URL shows the placeholder, so a reused row does not keep the image it showed before.
		if(!dp.getURLVal("copImage1").equals("")){
        	copImage.setImageUrl(dp.getURLVal("copImage1"));
        }else{
        	copImage.setImageResource(R.drawable.th_icon);
        }
		copName.setText(dp.getNameVal("cop"));
		// When the record has no card value, the mobile field is shown in the card slot instead.
		if(dp.getVal("card").equals("")){
			card.setText(dp.getVal("mobile"));
		}else{
			card.setText(dp.getVal("card"));
		}
		
		// The amount string is shown as received after the literal label, with no number
		// formatting.
		balance.setText("余额:"+dp.getVal("amount")); 
		return convertView;
	}
}
