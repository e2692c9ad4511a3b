/*
 * Shows the member's bound merchant cards as a paged list, fetched ten at a time with the
 * CardUser.ReqMemberCop call, and offers buttons to bind a VIP card and to sign out. onCreate
 * wires the views in the order findView, setView, clickView. It then either requests the first
 * page or, when started with flag 1, feeds the passed-in data string through the same handler
 * path. Replies from Kktv4Call.asyncSend arrive on the handler, which appends rows and advances
 * start. The scroll listener, together with the loading and loadFlag fields, decides when the next
 * page is asked for, and sign-out clears the stored login fields before returning to
 * KkyhMainActivity.
 */
package com.welmelor.v3;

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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.welmelor.basic.BasicActivity;
import com.welmelor.card.CardTabActivity;
import com.welmelor.kb.BindingVipActivity;
import com.welmelor.nv.Kktv4Call;
import com.welmelor.nv.Kktv4DP;
import com.welmelor.nv.Kktv4DPListAdapter;
import com.welmelor.nv.KkyhNativeService;
import com.welmelor.util.KKLog;

public class KkyhMainKBActivity extends BasicActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private static String TAG = "KkyhMainKBActivity";
	private RelativeLayout resume_kb, cardBack;
	private Button btn_binding, btn_signOut;
	private ListView applyedList;
	private LinearLayout ProgressKbLayout;
	private Kktv4DPListAdapter applyedAdapter;
	private Intent intent;
	private ProgressBar progress, progressBottom;
	private TextView CountStore;
	private String data;
	private int count = 10;
	/**
	 * start counts the rows already added to the adapter and is sent as the offset of the next
	 * page; lastIndex holds one past the last visible position, as reported by onScroll.
	 */
	private int start = 0, btncount = 0, total, size, lastIndex, itemCount;
	private String countStr = "共<font color=\"red\">";
	private static final int MSG_MEMBERINFO = 4;
	private static final int MSG_FAVORITEINFO = 5;
	private static final int MSG_SIGNOUTOK = 6; //退出登录成功
	private boolean loadFlag = true; // 是否还有更多数据可加载
	private boolean loading = false; // 已请求的一页还没有回复
	private int comeFlag = 0; // 跳转来源标记，为1时使用传入的data
	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kkyh_main_kb);
		intent = getIntent();
		if (intent != null) {
			comeFlag = intent.getIntExtra("flag", 0);
			if (comeFlag == 1) {
				data = intent.getStringExtra("data");
			}
		}
		// findView must run first because setView and clickView dereference the views it looks up,
		// and setView must run before any reply arrives because the handler appends to
		// applyedAdapter.
		findView();
		setView();
		clickView();
		// A logged-in user opened without flag 1 gets the first page from the server. Otherwise
		// the data extra is unflattened into a call object and posted as if it were a
		// MSG_MEMBERINFO reply, so both paths fill the list the same way.
		if (readBooleanInfos("isLogin") && comeFlag == 0) {
			refreshView();
		} else {
			Kktv4Call vCall = new Kktv4Call("");
			vCall.unFlatten(data);
			Message msg = new Message();
			msg.obj = vCall;
			msg.what = MSG_MEMBERINFO;
			handler.sendMessage(msg);
		}
	};

	public void refreshView() {
		loadMemberInfo();
	}

	public void loadMemberInfo() {
		Kktv4Call v4call = new Kktv4Call("CardUser.ReqMemberCop");
		v4call.pushReqVar("spec", "image2,cop,num");
		v4call.pushReqVar("count", "10");
		// The offset is taken from start, which only the reply handler advances, so scrolling
		// asks for no further page while this one is on its way.
		v4call.pushReqVar("start", String.valueOf(start));
		// loading is set before sending so that the scroll listener's !loading check blocks a
		// second request until the handler clears it.
		loading = true;
		v4call.asyncSend(handler, MSG_MEMBERINFO);
	}

	public void loadFavoriteCount() {
		Kktv4Call v4call = new Kktv4Call("CardUser.Favorite.ReqCompany");
		v4call.pushReqVar("count", "0");
		v4call.asyncSend(handler, MSG_FAVORITEINFO);
	}

	public void signOut() {
		Kktv4Call v4call = new Kktv4Call("Common.SignOut");
		v4call.codes = ",0,501,";
		v4call.asyncSend(handler, MSG_SIGNOUTOK);
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_MEMBERINFO: { // 刷新会员卡对应商家列表
				// The progress layout is hidden and the list shown on every member reply,
				// including one that reports an error.
				ProgressKbLayout.setVisibility(LinearLayout.GONE);
				applyedList.setVisibility(LinearLayout.VISIBLE);
				loading = false;
				Kktv4Call v4call = (Kktv4Call) msg.obj;
				KKLog.e(KkyhMainKBActivity.this, TAG,
						"Async Return " + v4call.code);
				// When tryAlertError returns true, no rows are read. Because loading has already
				// been cleared, a later scroll to the bottom can request the same offset again.
				if (!v4call.tryAlertError()) {
					int i;
					// Rows are read by index until i/cop comes back empty. A page of 7 rows stops
					// at i = 7, which is under 10, so loadFlag turns false and paging ends; a full
					// page of 10 stops at i = 10 and leaves loadFlag true. The return leaves
					// handleMessage directly, after start has grown by the row count.
					for (i = 0;; i++) {
						if (v4call.getVal(String.valueOf(i) + "/cop").equals(
								"")) {
							if (i < 10)
								loadFlag = false;
							applyedAdapter.notifyDataSetChanged();
							return;
						}
						Kktv4DP dp = new Kktv4DP();
						dp.retrieveFromV4Call(v4call, String.valueOf(i));
						applyedAdapter.add(dp);
						start++;
					}
				}
				break;
			}
			case MSG_SIGNOUTOK: {
				Kktv4Call v4call = (Kktv4Call) msg.obj;
				KKLog.e(KkyhMainKBActivity.this, TAG,
						"Async Return " + v4call.code);
				if (!v4call.tryAlertError()) {
					// Clearing isLogin here makes onCreate skip the server request on the next
					// visit, since it checks that flag.
					saveInfos("isLogin", false);
					saveInfos("loginFlag", false);
					saveInfos("phone", "");
					saveInfos("password", "");
					// The JPush alias is set to an empty string with null tags once the session
					// ends.
					JPushInterface.setAliasAndTags(getApplicationContext(), "",
							null);
					// This screen closes and KkyhMainActivity starts with selected set to 2.
					KkyhMainKBActivity.this.finish();
					Intent intent = new Intent(KkyhMainKBActivity.this,
							KkyhMainActivity.class);
					intent.putExtra("selected", 2);
					startActivity(intent);
					break;
				}
				break;
			}
			// Reloads from the current start offset.
			case KkyhNativeService.MSG_COMMON_REFRESH:
				refreshView();
				break;
			}
		}
	};

	@Override
	public void onBackPressed() {
		// Back closes only this screen, without the confirmation dialog that sureDialog builds.
		finish();
	}

	/**
	 * The confirm button calls exitActivity from BasicActivity and then finishes this screen; the
	 * cancel button only dismisses the dialog.
	 */
	public void sureDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(KkyhMainKBActivity.this);
		builder.setTitle(R.string.dialog_close);
		builder.setMessage(R.string.dialog_sure);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() { // 继续
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						exitActivity();
						KkyhMainKBActivity.this.finish();
					}
				});
		builder.setNegativeButton(R.string.dialog_cancel,
				new DialogInterface.OnClickListener() { // 取消
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void clickView() {
		cardBack.setOnClickListener(new View.OnClickListener() { // 返回
					@Override
					public void onClick(View v) {
						KkyhMainKBActivity.this.finish();
					}
				});
		btn_binding.setOnClickListener(this);
		btn_signOut.setOnClickListener(this);
		applyedList.setOnItemClickListener(this); // 点击事件
		applyedList.setOnScrollListener(new AbsListView.OnScrollListener() { // 加载更多
					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
						int listLastIndex = applyedAdapter.getCount();
						// More rows are requested only when scrolling stops with the last visible
						// position (set in onScroll) equal to the adapter count, i.e. the bottom
						// row is on screen, loadFlag says more may exist and no page is on its way.
						if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
								&& lastIndex == listLastIndex && loadFlag && !loading) {
							loadMemberInfo();
						}
					}

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem,
							int visibleItemCount, int totalItemCount) {
						itemCount = visibleItemCount;
						// With firstVisibleItem 3 and 7 visible rows, lastIndex is 10. That equals
						// an adapter of 10 rows, so onScrollStateChanged may request the next
						// page.
						lastIndex = firstVisibleItem + visibleItemCount;
					}
				});
	};

	@Override
	public void findView() {
		btn_binding = (Button) findViewById(R.id.btn_bd_vip); // 绑定vip
		applyedList = (ListView) findViewById(R.id.kkyh_kb_applyed_list); // 已绑定列表
		btn_signOut = (Button) findViewById(R.id.login_out);
		ProgressKbLayout = (LinearLayout) findViewById(R.id.progress_layout_kb);
		cardBack = (RelativeLayout)findViewById(R.id.card_back);
	}

	@Override
	public void setView() {
		// The adapter is created once here; the handler later appends rows to it and calls
		// notifyDataSetChanged.
		applyedAdapter = new MemberListAdapter(KkyhMainKBActivity.this,
				R.layout.kb_applyed_vip_list_item); // 创建Adapter对象
		applyedList.setAdapter(applyedAdapter); // 初始化ListView对象
	}

	@Override
	public void onClick(View v) {
		try {
			if (v == btn_binding) { // 绑定VIP
				Intent intent = new Intent(KkyhMainKBActivity.this,
						BindingVipActivity.class);
				// A parent activity is closed as well before the binding screen starts; opened from
				// MyCardActivity the screen has none.
				if (KkyhMainKBActivity.this.getParent() != null) {
					KkyhMainKBActivity.this.getParent().finish();  //结束父窗体
				}
				startActivity(intent);
			} else if (v == btn_signOut) { // 退出登录
				// signOut runs only from the positive button; the negative button just dismisses
				// the dialog.
				new AlertDialog.Builder(KkyhMainKBActivity.this)
						.setTitle(R.string.dialog_back)
						.setMessage(R.string.dialog_asking)
						.setPositiveButton(R.string.dialog_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										signOut();
									}
								})
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).show();
			}
		} catch (Exception e) {
			// Any exception raised while handling a click is printed and then swallowed, so the
			// screen stays open.
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(KkyhMainKBActivity.this, CardTabActivity.class);
		Bundle bundle = new Bundle();
		// position indexes the adapter directly, so the item is the Kktv4DP that the handler built
		// for that row.
		Kktv4DP dp = (Kktv4DP) applyedAdapter.getItem(position);
		bundle.putSerializable("copNo", dp.getIDVal("cop"));
		bundle.putSerializable("copName", dp.getNameVal("cop"));
		bundle.putSerializable("copImgUrl", dp.getURLVal("image1"));
		intent.putExtras(bundle);
		// copNo travels both in the bundle and as a plain extra under the same key with the same
		// value, so the plain extra replaces the bundled one.
		intent.putExtra("copNo", dp.getIDVal("cop"));
		startActivity(intent);
	}

}
