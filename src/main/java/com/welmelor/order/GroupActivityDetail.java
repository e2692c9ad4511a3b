/*
 * Shows the details of one group-buy order. onCreate reads the "data" extra, a flattened Kktv4Call
 * that GroupActivityList passes in, and unflattens it into a fresh call. It then posts the call to
 * its own handler, which runs setDetail to copy selected keys into the text views. The back button
 * finishes the screen.
 */
package com.welmelor.order;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welmelor.basic.BasicActivity;
import com.welmelor.nv.Kktv4Call;
import com.welmelor.nv.R;
import com.welmelor.util.KKLog;

/**
 * 团购详细界面
 * 
 */
public class GroupActivityDetail extends BasicActivity{
	private Intent intent;
	private ImageButton groupBack;
	private TextView groupDetailTitle;
	private TextView groupDetailOrderState;
	private TextView groupDetailCop;
	private TextView groupDetailName;
	private TextView groupDetailPrice;
	private TextView groupDetailAddress;
	private TextView groupDetailShip;
	private TextView groupDetailOrder;
	private TextView groupDetailTime;
	private TextView groupDetailSum;
	private TextView groupDetailTotal;
	/**
	 * Flattened call text from the "data" extra; it stays null when there is no intent.
	 */
	private String data;
	
	private static final String TAG = "GroupActivityDetail";
	
	private final static int MSG_SET_GROUP_DETAIL = 1;
	
	
	/**
	 * Created during activity construction, so it is bound to the main thread's looper. The
	 * message posted in onCreate is handled only after onCreate returns and the views are found.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case MSG_SET_GROUP_DETAIL:
				Kktv4Call v4call = (Kktv4Call) msg.obj;
				KKLog.e(GroupActivityDetail.this, TAG, "====country code===" + v4call.code);
				setDetail(v4call);
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		intent = getIntent();
		if(intent != null){
			data = intent.getStringExtra("data");
		}
		this.setContentView(R.layout.group_detail);
		findView();
		clickView();
		// The empty name suits a call used only as a holder for the unflattened data, with nothing
		// sent.
		Kktv4Call vCall = new Kktv4Call("");
		vCall.unFlatten(data);
		Message msg = new Message();
		msg.obj = vCall;
		msg.what = MSG_SET_GROUP_DETAIL;
		handler.sendMessage(msg);
	}
	@Override
	public void setView() {
		
	}
	@Override
	public void clickView() {
		groupBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GroupActivityDetail.this.finish();
			}
		});
	}

	@Override
	public void findView() {
		// groupDetailOrder and groupDetailTime bind to the order1 and order2 views, which
		// setDetail fills with the order number and the deal time.
		groupBack = (ImageButton) this.findViewById(R.id.group_detail_back_button);
		groupDetailTitle = (TextView)this.findViewById(R.id.group_detail_title);
		groupDetailCop = (TextView)this.findViewById(R.id.group_detail_cop);
		groupDetailOrderState = (TextView)this.findViewById(R.id.group_detail_order_state);
		groupDetailName = (TextView)this.findViewById(R.id.group_detail_name);
		groupDetailPrice = (TextView)this.findViewById(R.id.group_detail_price);
		groupDetailAddress = (TextView)this.findViewById(R.id.group_detail_address);
		groupDetailOrder = (TextView)this.findViewById(R.id.group_detail_order1);
		groupDetailTime = (TextView)this.findViewById(R.id.group_detail_order2);
		groupDetailTotal = (TextView)this.findViewById(R.id.group_detail_total);
	}

	/**
	 * 绑定数据到当前界面上
	 * @param v4call
	 */
	private void setDetail(Kktv4Call v4call){
		System.out.println("====enjoy/item====" + v4call.getVal("enjoy/0"));
		// Each view is written only when its value is non-empty, so the layout's own text remains
		// otherwise. "enjoy/0" fills both the title and the name.
		if(!"".equals(v4call.getVal("enjoy/0"))){
			groupDetailTitle.setText(v4call.getVal("enjoy/0"));
			groupDetailName.setText(v4call.getVal("enjoy/0"));
		}
		// Builds address, a newline and then the receiver, adding the mobile in parentheses only
		// when it is present. For example, address "A", recver "B" and mobile "1" give "A\nB(1)".
		// The receiver itself is not checked for empty.
		if(!"".equals(v4call.getVal("log/address"))){
			if(!"".equals(v4call.getVal("log/mobile"))){
				groupDetailAddress.setText(v4call.getVal("log/address") + "\n" +  v4call.getVal("log/recver") + "(" + v4call.getVal("log/mobile") + ")");
			}else{
				groupDetailAddress.setText(v4call.getVal("log/address") + "\n" +  v4call.getVal("log/recver"));
			}
		}
		// The "cop" and "log/status" values are read with getNameVal, not getVal; cop gets the
		// suffix "各门店".
		if(!"".equals(v4call.getNameVal("cop"))){
			groupDetailCop.setText(v4call.getNameVal("cop") + "各门店");
		}
		if(!"".equals(v4call.getNameVal("log/status"))){
			groupDetailOrderState.setText(v4call.getNameVal("log/status"));
		}
		// "stance" is shown as the order number and "time" as the deal time, each after its label.
		if(!"".equals(v4call.getVal("stance"))){
			groupDetailOrder.setText("订单编号:" + v4call.getVal("stance"));
		}
		if(!"".equals(v4call.getVal("time"))){
			groupDetailTime.setText("成交时间:" + v4call.getVal("time"));
		}
	}

}
