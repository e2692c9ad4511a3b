/*
 * Fills one points-transaction row from a Kktv4DP: trade time, serial number, store, trade type,
 * volume and an optional remark. Company and trade type are read through getNameVal; the other
 * fields are read as raw values through getVal. The remark block is hidden when "remark" is empty
 * and shown with its text otherwise.
 */
package com.welmelor.kb;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welmelor.nv.Kktv4DP;
import com.welmelor.nv.Kktv4DPListAdapter;
import com.welmelor.nv.R;

class IntegralListAdapter extends Kktv4DPListAdapter {

	public IntegralListAdapter(Context activity_, int viewID) {
		super(activity_, viewID);
	}

	@Override
	public View renderView(int position, View convertView, Kktv4DP dp) {
		TextView account	 		=	(TextView) convertView.findViewById(R.id.integral_account_title);
		TextView time				=	(TextView) convertView.findViewById(R.id.integral_account_time);
		TextView serial				=   (TextView) convertView.findViewById(R.id.integral_serial_num_title);
		TextView	Serial = (TextView) convertView.findViewById(R.id.integral_serial_num);
		TextView store	 	=	(TextView) convertView.findViewById(R.id.integral_store_title);
		TextView TransactionStore	 	=	(TextView) convertView.findViewById(R.id.integral_store);
		TextView storeType	 =	(TextView) convertView.findViewById(R.id.integral_store_type_title);
		TextView	Type		=	(TextView) convertView.findViewById(R.id.integral_store_type);
		TextView amount		 =	(TextView) convertView.findViewById(R.id.integral_amount_title);
		TextView	Account	=	(TextView) convertView.findViewById(R.id.integral_amount);
		TextView beizhu		 =	(TextView) convertView.findViewById(R.id.kkyh_integral_beizhu_title);
		TextView beiZhu		=	(TextView) convertView.findViewById(R.id.kkyh_integral_beizhu_amount);
		LinearLayout layout_beizhu	=	(LinearLayout) convertView.findViewById(R.id.integral_beizhu);
		
		time.setText(dp.getVal("tradeTime"));
		Serial.setText(dp.getVal("stanceNo"));
		TransactionStore.setText(dp.getNameVal("company"));
		Type.setText(dp.getNameVal("tradeType"));
		Account.setText(dp.getVal("volume"));
		String remark 	=  dp.getVal("remark");
		// Visibility is set in both branches, so the remark block depends only on this item and
		// not on whatever state the view held before.
		if(remark.equals("")){	
			layout_beizhu.setVisibility(LinearLayout.GONE);			
		}else{
			layout_beizhu.setVisibility(LinearLayout.VISIBLE);		
			beiZhu.setText(remark);
		}
			
		return convertView;
	}

}
