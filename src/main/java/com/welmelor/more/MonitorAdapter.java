/*
 * Renders each favourite row as "name(cop)". Each row's cancel button is sent to the owning
 * Monitor's alertDialog, using the row position stored as the button's tag.
 */
package com.welmelor.more;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welmelor.nv.Kktv4DP;
import com.welmelor.nv.Kktv4DPListAdapter;
import com.welmelor.nv.R;

class MonitorAdapter extends Kktv4DPListAdapter implements View.OnClickListener{

	public Monitor monitor;
	public static final int ITEMID_IMGCANCEL=1;
	public static final int ITEMID_POPDLG_OK=2;
	public static final int ITEMID_POPDLG_CANCEL=3;

	public MonitorAdapter(Monitor activity_, int viewID) {
		super(activity_, viewID);
		this.monitor=activity_;		
	}

	@Override
	public View renderView(int position, View convertView, Kktv4DP item) {
		TextView textViewCopName = (TextView) convertView
				.findViewById(R.id.store_name);
		Button imgCancel = (Button)convertView.findViewById(R.id.un_monitor_img);
		// The tag is reset on every render because convertView may be reused for another row. Row
		// 3 gets tag "3", which onClick parses back to alertDialog(3).
		imgCancel.setTag(position+"");
		imgCancel.setOnClickListener(this);

		textViewCopName.setText(item.getNameVal("name") + "(" +item.getNameVal("cop")+")");
		return convertView;	
	}

	@Override
	public void onClick(View v) {
		int position = Integer.parseInt(v.getTag().toString());
		monitor.alertDialog(position);
	}	
}
