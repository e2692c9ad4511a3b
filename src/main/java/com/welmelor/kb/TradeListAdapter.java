/*
 * Fills one row of KkyhStoredValueActivity's transaction list from a Kktv4DP record: the time,
 * serial number, store, trade type and amount are always set, and the remark line is shown only
 * when the record has a remark.
 */
package com.welmelor.kb;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welmelor.nv.Kktv4DP;
import com.welmelor.nv.Kktv4DPListAdapter;
import com.welmelor.nv.R;

/**
 * 额度沙交易记录列表adapter
 * 
 */
class TradeListAdapter extends Kktv4DPListAdapter {

	/**
	 * viewID is the row layout that the base adapter uses; it must contain every view ID that
	 * renderView looks up.
	 */
	public TradeListAdapter(Context activity_, int viewID) {
		super(activity_, viewID);
	}

	@Override
	public View renderView(int position, View convertView, Kktv4DP dp) {
		// Looks up the row's views by ID on each call and writes this record's values into them,
		// returning the same convertView.
		TextView time = (TextView) convertView
				.findViewById(R.id.kkyh_store_account_time);
		TextView Serial = (TextView) convertView
				.findViewById(R.id.kkyh_serial_num);
		TextView TransactionStore = (TextView) convertView
				.findViewById(R.id.kkyh_trading_store);
		TextView Type = (TextView) convertView.findViewById(R.id.kkyh_store_type);
		TextView Account = (TextView) convertView
				.findViewById(R.id.kkyh_amount);

		TextView beiZhu = (TextView) convertView
				.findViewById(R.id.kkyh_beizhu_amount);
		LinearLayout layout_beizhu = (LinearLayout) convertView
				.findViewById(R.id.beizhu);

		time.setText(dp.getVal("tradeTime"));
		// The serial number shown here is the same stanceNo that a tap on the row passes to the
		// detail screen.
		Serial.setText(dp.getVal("stanceNo"));
		TransactionStore.setText(dp.getNameVal("company"));
		Type.setText(dp.getNameVal("tradeType"));
		Account.setText(dp.getVal("volume"));

		// The remark line is hidden again when the record has no remark, so a reused row does not
		// show a remark left over from an earlier record.
		if (dp.getVal("remark").equals(""))
			layout_beizhu.setVisibility(View.GONE);
		else {

			layout_beizhu.setVisibility(View.VISIBLE);
			beiZhu.setText(dp.getVal("remark"));
		}
		return convertView;
	}

}
