/*
 * Lists the user's favourite companies page by page, lets a row be dropped after confirmation, and
 * opens a store screen when a row is tapped. loadFavorite asks for up to 10 rows from offset
 * start. In handler, each returned row is appended to the adapter and start is advanced by one per
 * row. The scroll listener calls loadFavorite again when scrolling stops with the last row
 * visible. Dropping runs from MonitorAdapter's row button to alertDialog to dropFavorite. The drop
 * reply removes the row whose index came back as ident, and start is lowered. The "flag" extra
 * decides whether back only closes the screen or reopens the main activity's tab 3.
 */
package com.welmelor.more;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.welmelor.basic.BasicActivity;
import com.welmelor.nv.Kktv4Call;
import com.welmelor.nv.Kktv4DP;
import com.welmelor.nv.Kktv4DPListAdapter;
import com.welmelor.nv.R;
import com.welmelor.util.KKLog;
import com.welmelor.v3.KkyhMainActivity;
import com.welmelor.yh.StoreYhActivity;

public class Monitor extends BasicActivity implements View.OnClickListener {
	private ImageButton btn_back;
	private ListView monitor_list;
	private Thread MonitorList;
	private int flag;
	private Intent intent;
	/**
	 * start is the offset sent with each page request. It rises by one per received row and falls
	 * by one per drop. After 10 rows and one drop, the next request asks from 9.
	 */
	private int count = 10,start = 0;
	private Button ResumeBtn;
	private static final String TAG = "Monitor";
	private RelativeLayout resume_layout;
	private int itemCount;//当前可见的条数
	/**
	 * onScroll sets this to first visible index plus visible count, so it equals the adapter count
	 * only when the final row is on screen.
	 */
	private int lastIndex;//最后一个下标
	private Kktv4DPListAdapter adapter;
	private LinearLayout ProgressMonitorLayout;
	private static final int MSG_FAVORITEINFO = 13;
	private static final int MSG_FAVORITEDROP = 14;
	/**
	 * This is set by alertDialog before the dialog shows, and read by dropFavorite when OK is
	 * pressed.
	 */
	public int selectedIdx;
	
	private ProgressBar progressMonitor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		intent = getIntent();
		if (intent != null) {
			// flag is 0 when the extra is absent; values 0 and 2 make back reopen the main
			// activity.
			flag = intent.getIntExtra("flag", 0);
		}
		setContentView(R.layout.monitor);
		findView();
		// The adapter holds this activity so that each row's button can call alertDialog.
		adapter = new MonitorAdapter(this,R.layout.monitor_items);
		monitor_list.setAdapter(adapter);
		clickView();
		loadFavorite();
	}

	String pec = "cop,name";
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_FAVORITEINFO:
				Kktv4Call v4call=(Kktv4Call)msg.obj;
				KKLog.i(Monitor.this, TAG, "Async Return "+v4call.code);				
				// Rows are read under "0/name", "1/name", ... until the first empty name. The page
				// size therefore follows the reply rather than a fixed bound.
				for(int i=0; ;i++) {
					String name = v4call.getVal(i+"/name");
					if (name.equals("")) break;
					Kktv4DP item = new Kktv4DP();
					item.retrieveFromV4Call(v4call, i+"");
					adapter.add(item);
					// For example, start 0 plus 10 returned rows gives start 10, so the next page
					// is asked from 10.
					start++;
				}
				adapter.notifyDataSetChanged();
				ProgressMonitorLayout.setVisibility(View.GONE);
				monitor_list.setVisibility(View.VISIBLE);
				break;
			case MSG_FAVORITEDROP:
				Toast.makeText(Monitor.this, R.string.more_monitor_cancel_monitor, Toast.LENGTH_SHORT).show();
				Kktv4Call v4call1=(Kktv4Call)msg.obj;
				// ident is the row index string that dropFavorite passed to asyncSend, so the same
				// row is removed.
				int idx = Integer.parseInt(v4call1.ident);
				adapter.remove(idx);
				// the next page starts one row earlier now
				start--;
				adapter.notifyDataSetChanged();
				break;
			case 1:
				Toast.makeText(Monitor.this, R.string.more_monitor_cancel_monitor, Toast.LENGTH_SHORT).show();//取消关注
				adapter.notifyDataSetChanged();
				resume_layout.setVisibility(View.GONE);
				break;
			case 2:
				adapter.notifyDataSetChanged();
				break;
			case 3:
				resume_layout.setVisibility(View.VISIBLE);//手动刷新
				monitor_list.setVisibility(View.GONE);
				ProgressMonitorLayout.setVisibility(View.GONE);
				break;
			}
		}
	};
	
	public void loadFavorite(){
		Kktv4Call v4call = new Kktv4Call("CardUser.Favorite.ReqCompany");      
		v4call.pushReqVar("spec", "cop,name");    
		v4call.pushReqVar("count", "10");         
		// The offset is start, so pages continue from the rows already shown.
		v4call.pushReqVar("start", start+ "");     
		v4call.asyncSend(handler, MSG_FAVORITEINFO);       
	}
	
	public void dropFavorite(){
		Kktv4DP item = (Kktv4DP)adapter.getItem(selectedIdx);
		
		Kktv4Call v4call = new Kktv4Call("CardUser.Favorite.Drop");      
		v4call.pushReqVar("id", item.getVal("fid"));   //－－这里的ID指的是关注记录的ID，不是companyID
		// The third argument carries the row index; it returns as the reply's ident.
		v4call.asyncSend(handler, MSG_FAVORITEDROP, selectedIdx + "");       
	}
	
	public void alertDialog(int position){
		// The index is stored before the dialog so that the OK button drops this same row.
		selectedIdx = position;
		Kktv4DP item = (Kktv4DP)adapter.getItem(selectedIdx);
		new AlertDialog.Builder(this)
		.setTitle(R.string.more_monitor_dialog_title)
		.setMessage(item.getNameVal("name"))
		.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dropFavorite();
			}
		})
		.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}

	@Override
	public void clickView() {
		btn_back.setOnClickListener(this);
		//给listView添加滚动事件
		monitor_list.setOnScrollListener(new AbsListView.OnScrollListener() {		
			public void onScrollStateChanged(AbsListView view, int scrollState) {		
				int listLastIndex = adapter.getCount();
				// With 15 rows and rows 5 to 14 visible, lastIndex is 5 + 10 = 15, which equals
				// the count, so an idle stop requests the next page.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& lastIndex == listLastIndex) {
					loadFavorite();
				}
			}			
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				itemCount = visibleItemCount;
				lastIndex = firstVisibleItem + visibleItemCount;				
			}
		});
		//ListItem点击事件		
		monitor_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				intent.setClass(Monitor.this, StoreYhActivity.class);
				Kktv4DP item = (Kktv4DP)adapter.getItem(position);
				// Both extras come from the tapped row's "name" and "cop" values via getIDVal.
				intent.putExtra("cpnID", item.getIDVal("name"));
				intent.putExtra("copNo", item.getIDVal("cop"));
				startActivity(intent);
			}
		});
	} 

	@Override
	public void findView() {
		btn_back = (ImageButton) findViewById(R.id.monitor_back);
		monitor_list = (ListView) findViewById(R.id.manitor_list);
		ProgressMonitorLayout = (LinearLayout) findViewById(R.id.progress_layout_monitor);
	}

	@Override
	public void setView() {

	}
	
	public void onClick(View v) {
		if (v == btn_back) {
			// flag 1, or any value other than 0 and 2, only closes. Flags 0 and 2 start the main
			// activity with "selected" 3 and then close.
			if (flag == 1) {
				finish();
			}else if (flag != 2 && flag != 0) {
				finish();
			}else {
				Intent intent = new Intent();
				intent.setClass(this, KkyhMainActivity.class);
				intent.putExtra("selected", 3);
				startActivity(intent);
				finish();
			}
		}
	}
	@Override
	public void onBackPressed() {
		// Uses the same flag rule as the back button in onClick.
		if (flag == 1) {
			finish();
		}else if (flag != 2 && flag != 0) {
			finish();
		}else {
			Intent intent = new Intent();
			intent.setClass(this, KkyhMainActivity.class);
			intent.putExtra("selected", 3);
			startActivity(intent);
			finish();
		}
	}
}
