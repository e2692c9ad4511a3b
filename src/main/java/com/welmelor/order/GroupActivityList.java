/*
 * Lists a user's group-buy orders and opens the detail of the tapped one. onCreate unflattens the
 * "data" extra and posts it to the handler. The handler turns each indexed section into a Kktv4DP
 * row of the adapter. A tap shows a progress dialog and sends an async "Trade.Detail" request,
 * whose reply comes back to the same handler. On success the reply is flattened into the "data"
 * extra for GroupActivityDetail; on failure it is retried. stanceNo and count are shared between
 * the click listener and the handler so that retries target the same order.
 */
package com.welmelor.order;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welmelor.basic.BasicActivity;
import com.welmelor.http.NetImageView;
import com.welmelor.nv.Kktv4Call;
import com.welmelor.nv.Kktv4DP;
import com.welmelor.nv.Kktv4DPListAdapter;
import com.welmelor.nv.R;
import com.welmelor.util.KKLog;
import com.welmelor.widget.OpenProgress;

/**
 * 团购界面 显示团购列表
 * 
 */
public class GroupActivityList extends BasicActivity{
	private String data;
	private Intent intent;
	private ListView groupList;
	private GroupAdapter adapter;
	private ImageButton groupBack;
	private OpenProgress openProgress;
	/**
	 * Order number of the last tapped row, reused by each retry.
	 */
	private String stanceNo;
	/**
	 * Failed attempts for the current tap; each tap resets it to 0.
	 */
	private int count = 0;
	private static final String TAG = "GroupActivityList";
	private final static int MSG_SET_GROUP = 1;
	private final static int MSG_GROUP_DETAIL = 2;
	
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case MSG_SET_GROUP:
				Kktv4Call v4call = (Kktv4Call) msg.obj;
				KKLog.e(GroupActivityList.this, TAG, "====country code===" + v4call.code);
				int i = 0;
				// Walks the sections "0/", "1/" and so on until an id is empty. For example, if
				// "0/id" and "1/id" are set and "2/id" is empty, this gives two rows built from
				// sections "0" and "1". Sections after the first gap are never read.
				while(!(v4call.getVal(new StringBuilder().append(i).append("/id").toString()).equals(""))){
					Kktv4DP dp = new Kktv4DP();
					dp.retrieveFromV4Call(v4call, new StringBuilder().append(i).toString());
					adapter.add(dp);
					i++;
				}
				// Notifies once, after all rows are added, instead of once per row.
				adapter.notifyDataSetChanged();
				break;
				case MSG_GROUP_DETAIL:
					Kktv4Call call = (Kktv4Call) msg.obj;
					// A true result is handled here as a failed request.
					if(call.tryAlertError()){
						// 失败时重试, 第3次失败后放弃
						count++;
						// The first failure makes count 1 and resends, and the second makes it 2
						// and resends. The third stops, so there are at most three requests per
						// tap.
						if(count == 3){
							openProgress.closeDialog();
							Toast.makeText(GroupActivityList.this, "订单查询失败...", Toast.LENGTH_SHORT).show();;
						}else{
							getGroupDetail(stanceNo);
						}
					}else{
						// The reply travels as text because the intent extra is a string;
						// GroupActivityDetail unflattens it again.
						String data = call.flatten();
						Intent intent = new Intent();
						intent.putExtra("data", data);
						intent.setClass(GroupActivityList.this, GroupActivityDetail.class);
						startActivity(intent);
					}
					break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.group_list);
		intent = this.getIntent();
		if(intent != null){
			data = intent.getStringExtra("data");
		}
		findView();
		// The adapter exists before the message is posted, so the handler has a target for add.
		adapter = new GroupAdapter(GroupActivityList.this, R.layout.group_list_item);
		groupList.setAdapter(adapter);
		Kktv4Call vCall = new Kktv4Call("");
		vCall.unFlatten(data);
		Message msg = new Message();
		msg.obj = vCall;
		msg.what = MSG_SET_GROUP;
		handler.sendMessage(msg);
		clickView();
	}

	/**
	 * 获取订单详细信息
	 * @param stanceNo
	 */
	private void getGroupDetail(final String stanceNo){
		// Asks for the detail of one order with spec "log"; the detail screen reads keys under
		// "log/".
		Kktv4Call v4call = new Kktv4Call("Trade.Detail");
		v4call.pushReqVar("stanceNo", stanceNo);
		v4call.pushReqVar("spec", "log");
		// The handler casts the reply's msg.obj to Kktv4Call under MSG_GROUP_DETAIL.
		v4call.asyncSend(handler, MSG_GROUP_DETAIL);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// The success path does not close the dialog itself; it closes here once the detail screen
		// covers this one or the user leaves during a request.
		if(openProgress != null){
			if(openProgress.isShowing()){
				openProgress.closeDialog();
			}
		}
	}

	
	@Override
	public void setView() {
		
	}

	@Override
	public void clickView() {
		groupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Each tap makes a new dialog, which the handler or onStop later closes.
				openProgress = new OpenProgress(GroupActivityList.this, "查询订单...");
				openProgress.showDialog();
				Kktv4DP dp = (Kktv4DP) adapter.getItem(position);
				stanceNo = dp.getVal("stance");
				count = 0;
				getGroupDetail(stanceNo);
			}
		});
		groupBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GroupActivityList.this.finish();
			}
		});
	}

	@Override
	public void findView() {
		groupList = (ListView) this.findViewById(R.id.group_list);
		groupBack = (ImageButton) this.findViewById(R.id.group_back_button);
	}
	
	class GroupAdapter extends Kktv4DPListAdapter{
		int flag;

		public GroupAdapter(Context context, int viewID) {
			super(context, viewID);
		}

		@Override
		public View renderView(int position, View convertView, Kktv4DP dp) {
			// A null data provider returns the row view unchanged.
			if(dp != null){
				NetImageView view = (NetImageView) convertView.findViewById(R.id.group_item_image);
				TextView groupName = (TextView) convertView.findViewById(R.id.group_item_cop);
				TextView groupCop = (TextView) convertView.findViewById(R.id.group_item_store);
				TextView groupTime = (TextView) convertView.findViewById(R.id.group_item_time);
				TextView groupOrderNo = (TextView) convertView.findViewById(R.id.group_item_order);
				TextView view1 = (TextView) convertView.findViewById(R.id.near_item_sum);
				// An empty tradeName shows a placeholder. Other fields are left empty when empty, so
				// a reused row does not keep another order's values.
				if(!"".equals(dp.getVal("tradeName"))){
					groupName.setText(dp.getVal("tradeName"));
				}else{
					groupName.setText("……无名券……");
				}
				if(!"".equals(dp.getNameVal("cop"))){
					groupCop.setText(dp.getNameVal("cop"));
				}else{
					groupCop.setText("");
				}
				if(!"".equals(dp.getVal("ctime"))){
					groupTime.setText("订单时间:" + dp.getVal("ctime"));
				}else{
					groupTime.setText("");
				}
				if(!"".equals(dp.getVal("stance"))){
					groupOrderNo.setText("订单编号:" + dp.getVal("stance"));
				}else{
					groupOrderNo.setText("");
				}
			}
			return convertView;
		}
	}
}
