/*
 * Lists three third-party accounts with a check box showing whether each is bound. Every time the
 * screen starts, it asks the server for the current bindings. The asynchronous reply reaches the
 * Handler, which sets flag and id on the matching ThirdUser row and refreshes the adapter. Tapping
 * a bound row asks for confirmation and sends an unbind request, remembering the row in location
 * so the reply can clear it. Tapping an unbound row opens that provider's screen in bind mode.
 * Back, by key or by button, returns to the main screen with selected 3.
 */
package com.welmelor.third;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welmelor.basic.BasicActivity;
import com.welmelor.basic.entity.ThirdUser;
import com.welmelor.nv.Kktv4Call;
import com.welmelor.nv.Kktv4DP;
import com.welmelor.nv.R;
import com.welmelor.util.KKLog;
import com.welmelor.v3.KkyhMainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 第三方绑定
 */
public class BinderActivity extends BasicActivity{

	private static final String TAG = "BinderActivity";
	private static final int MSG_SELECT_BIND = 1;
	private static final int MSG_UNBIND = 2;
	
	private ListView bindList;
	private ImageButton backButton;
	private BaseAdapter adapter;
	/**
	 * Icons, names and idStr share index order: 0 matches vendor qq, 1 matches sina and 2 matches
	 * tencent. The handler's vendor branches and the item click cases use the same order.
	 */
	private int [] image = new int[]{
			R.drawable.ic_login_qq, R.drawable.ic_chk_sina_selected, R.drawable.ic_chk_qq_selected
			};
	/**
	 * All values are false by default, so every row starts unbound until the server reply arrives.
	 */
	private boolean [] flag = new boolean[3];
	private String[] name;
	private String[] idStr = {"", "", ""};
	/**
	 * Backing list for the adapter: its size is the row count, and list positions index it
	 * directly.
	 */
	List<ThirdUser> users = new ArrayList<ThirdUser>();
	
	/**
	 * Row whose unbind request is in flight. It is set in the dialog's OK handler and read when
	 * MSG_UNBIND arrives.
	 */
	private int location;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bind_action);
		
		// Filled here because getString needs the Activity's resources. It must be set before the
		// loop below reads name[i].
		name = new String[]{getString(R.string.binder_qq),getString(R.string.binder_sina),getString(R.string.binder_tencent)};
		
		// The loop bound is image.length, so idStr, flag and name need at least that many entries.
		for (int i = 0; i < image.length; i++) {
			ThirdUser user = new ThirdUser(idStr[i], flag[i], image[i], name[i]);
			users.add(user);
		}
		
		findView();
		setView();
		clickView();
	}
	
	private void selectBinding(){

		Kktv4Call v4call = new Kktv4Call("CardUser.SNS.ReqToken");  //查询绑定
		
		// The reply comes back to handler as MSG_SELECT_BIND, with the Kktv4Call in msg.obj.
		v4call.asyncSend(handler, MSG_SELECT_BIND);
	}
	
	private void unBinding(String id){
		Kktv4Call v4call = new Kktv4Call("CardUser.SNS.UnbindToken"); // 解绑
		
		// id is the binding id stored on the row from the query reply.
		v4call.pushReqVar("id", id);
		
		v4call.asyncSend(handler, MSG_UNBIND);
	}
	
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_SELECT_BIND:
				Kktv4Call v4call = (Kktv4Call) msg.obj;
				// Rows are only updated when tryAlertError returns false.
				if (!v4call.tryAlertError()) {
					int i = 0;
					// Reply entries are keyed 0/vendor, 1/vendor and so on. The loop stops at the
					// first index whose vendor equals the empty string. For example, bindings for
					// sina then qq set rows 1 and 0 and stop at i = 2.
					while(true){
						if(!v4call.getVal(i+"/vendor").equals("")){//取出返回的第三方的值
							Kktv4DP dp = new Kktv4DP();
							// Copies the fields under prefix i into dp so they can be read by
							// plain key such as vendor and id.
							dp.retrieveFromV4Call(v4call, i+"");
							// A vendor value matching no branch sets nothing, but i still advances
							// to the next entry.
							if("qq".equals(dp.getVal("vendor"))){
								users.get(0).setFlag(true);
								users.get(0).setId(dp.getVal("id"));
							}else if("sina".equals(dp.getVal("vendor"))){
								users.get(1).setFlag(true);
								users.get(1).setId(dp.getVal("id"));
							}else if("tencent".equals(dp.getVal("vendor"))){
								users.get(2).setFlag(true);
								users.get(2).setId(dp.getVal("id"));
							}else if("renren".equals(dp.getVal("vendor"))){
								users.get(3).setFlag(true);
								users.get(3).setId(dp.getVal("id"));
							}
							i++;//i+1,去循环取值
						}else{
							break; //没取到值则跳出循环
						}
					}
					// The list is redrawn once, after all entries are read.
					adapter.notifyDataSetChanged();
					KKLog.i(BinderActivity.this, TAG, "====code===" + v4call.code);
				}
				break;
				
			case MSG_UNBIND:
				Kktv4Call v4call2 = (Kktv4Call) msg.obj;
				if (!v4call2.tryAlertError()) {
					KKLog.i(BinderActivity.this, TAG, "====code===" + v4call2.code);
					// Clearing flag and id makes the next tap on this row start a bind instead of
					// an unbind.
					users.get(location).setFlag(false);
					users.get(location).setId("");
					Toast.makeText(BinderActivity.this, R.string.binder_success, Toast.LENGTH_SHORT).show();
					adapter.notifyDataSetChanged();
				}
				break;
			}
		}
	};
	
	protected void onResume() {
		super.onResume();
	};

	protected void onStart(){
		super.onStart();
		// Querying in onStart re-reads bindings each time the screen becomes visible. For example,
		// after a provider screen opened from this list finishes, a new binding shows as checked.
		selectBinding();
	}
	
	@Override
	public void onBackPressed() {
		// Starts the main screen with selected 3 instead of only finishing, then finishes and
		// slides right. The back button listener repeats the same steps.
		Intent intent = new Intent();
		intent.setClass(BinderActivity.this, KkyhMainActivity.class);
		intent.putExtra("selected", 3);
		BinderActivity.this.startActivity(intent);
		BinderActivity.this.finish();
		BinderActivity.this.overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
	}
	@Override
	public void clickView() {
		
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(BinderActivity.this, KkyhMainActivity.class);
				intent.putExtra("selected", 3);
				BinderActivity.this.startActivity(intent);
				BinderActivity.this.finish();
				BinderActivity.this.overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
			}
		});
		
		bindList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				//position,list下标
				if(users.get(position).isFlag()){
					sureDialog(position);
				}else{//跳转到第三方登录界面绑定
					switch (position) {
					case 0:
						Intent intent = new Intent();
						intent.setClass(BinderActivity.this, TencentActivity.class);
						// With isUnbind true, SinaActivity finishes after a successful bind
						// instead of going on to sign in.
						intent.putExtra("isUnbind", true);
						BinderActivity.this.startActivity(intent);
						BinderActivity.this.overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
						break;
					case 1:
						Intent sinaIntent = new Intent();
						sinaIntent.setClass(BinderActivity.this, SinaActivity.class);
						sinaIntent.putExtra("isUnbind", true);
						BinderActivity.this.startActivity(sinaIntent);
						BinderActivity.this.overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
						break;
					case 2:
						Intent tencentWeiboIntent = new Intent();
						tencentWeiboIntent.setClass(BinderActivity.this, TencentWeiboActivity.class);
						tencentWeiboIntent.putExtra("isUnbind", true);
						BinderActivity.this.startActivity(tencentWeiboIntent);
						BinderActivity.this.overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
						break;
					}
				}
			}
		});
	}
	
	
	/**
	 * The message is built from string resources with name[position] inserted. Only OK sends the
	 * unbind; Cancel does nothing beyond closing the dialog.
	 */
	public void sureDialog(final int position){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 builder.setIcon(android.R.drawable.ic_delete);
		 builder.setTitle(R.string.binder_dialog_title);
		 String message = getString(R.string.binder_message1) 
				 			+ getString(R.string.app_name) 
				 			+ getString(R.string.binder_message2)
				 			+ name[position]
				 			+ getString(R.string.binder_message3);
		 builder.setMessage(message);
		 builder.setPositiveButton(R.string.binder_dialog_ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Saved before the request so the MSG_UNBIND branch knows which row to clear.
				location = position;
				unBinding(users.get(position).getId());//解绑
			}
		});
		builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				
			}
		});
		builder.create().show();
	}
	
	@Override
	public void findView() {
		bindList = (ListView)findViewById(R.id.bind_list);
		backButton = (ImageButton)findViewById(R.id.binder_list_back);
	}

	@Override
	public void setView() {
		// Must run after findView, which sets bindList. The adapter reads users directly, so later
		// changes need only notifyDataSetChanged.
		adapter = new BinderAdapter();
		bindList.setAdapter(adapter);
	}
	
	class BinderAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return users.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder view = null;
			// A recycled row keeps its ViewHolder in the tag, so findViewById runs only when a row
			// is first inflated.
			if(convertView == null){
				convertView = LayoutInflater.from(BinderActivity.this).inflate(R.layout.bind_item, null);
				view = new ViewHolder();
				
				view.bindIcon = (ImageView)convertView.findViewById(R.id.bind_item_icon);
				view.bindText = (TextView)convertView.findViewById(R.id.bind_item_text);
				view.bindOn = (CheckBox)convertView.findViewById(R.id.bind_item_on);
				
				convertView.setTag(view);
			}else{
				view = (ViewHolder)convertView.getTag();
			}
			
			ThirdUser user = users.get(position);
			view.bindIcon.setImageResource(user.getImage());
			view.bindText.setText(user.getName());
			// Both branches set the check box because a recycled view may still show another row's
			// state.
			if(user.isFlag()){
				view.bindOn.setChecked(true);
			}else{
				view.bindOn.setChecked(false);
			}
			
			return convertView;
		}
		
	}

	static class ViewHolder{
		ImageView bindIcon;
		TextView bindText;
		CheckBox bindOn;
	}
	
}
