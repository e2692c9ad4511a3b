/*
 * Shows a paged list of points-mall items and the member's points balance. Requests go out through
 * Kktv4Call and their responses come back to the handler, which adds unexpired records to
 * ShopMallAdapter and shows or hides a "loading" footer row. The first page of the default list is
 * cached through CachDao and replayed when there is no network or when the cache is under 100000
 * ms old. The fields start, downflag, daoFlag and isclickFlag are shared by the handler, onCreate
 * and the list listeners. A logged-in start chains two calls: the member request, then the
 * account-stats request that fills the balance bar.
 */
package com.welmelor.v3;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welmelor.basic.BasicActivity;
import com.welmelor.basic.IsNetConnection;
import com.welmelor.nv.Kktv4Call;
import com.welmelor.nv.Kktv4DP;
import com.welmelor.sc.ShopMallDetail;
import com.welmelor.set.OfflineActivity;
import com.welmelor.sqlite.CachDao;
import com.welmelor.sqlite.CachHelper;
import com.welmelor.util.KKLog;
import com.welmelor.widget.MyListView;

public class KkyhMainSCActivity extends BasicActivity {
	private static String TAG = "KkyhMainSCActivity";
	private TextView integral;
	private MyListView listSC;
	/**
	 * Offset sent as the next request's "start". It counts every record received, expired ones
	 * included, and is reset to 0 on refresh.
	 */
	private  int start = 0;
	private LinearLayout integralLayout;
	private ProgressBar progress_sc;
	private String actTypeNo;
	private ShopMallAdapter adapter;
	String sc_spec = "couponName,cop,itemcode,name,remark,purchaseType,purchaseAmount,image1,image2";

	private String copNo = "2318";
	private String post_sc = "&activityType=7&copNo=" + copNo;
	private String post_memberId = "&copNo=" + copNo;
	public static final int MSG_MALLLISTINFO = 6;
	public static final int MSG_MEMBERINFO = 7;
	public static final int MSG_ACCOUNTINFO = 8;
	public static final int MSG_MALLKBCHANGELISTINFO = 9;
	public static final int MSG_GROUPONINFO = 20;
	private int balance;
	private String memberID;
	double canuse_sv = 0, rech_sv = 0;
	int canuse_pt = 0, rech_pt = 0;
	String actTypeSv, actTypePt;
	private String memberNo;
	/**
	 * Page size. The requests send the literal "10", and the handler treats fewer records than
	 * this as the last page.
	 */
	private int count = 10;
	private int total;
	private TextView text;
	private ImageButton sc_back;
	private RelativeLayout waitLayout;
	private int lastIndex;
	private int itemCount;
	private ProgressBar footBar;
	/**
	 * True only for a first load or a refresh, so the footer is added once. Scroll paging sets it
	 * to false.
	 */
	private boolean downflag = true;
	private boolean isLoad = false;
	private LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	private LinearLayout layoutbtn;
	private ImageView scBackDevide;
	int memberCount;
	public static final int MSG_Waiting = 10;
	public static final int MSG_NONETCACHE = 25;
	RelativeLayout noData;
	/**
	 * Static message ids set together with the null placeholder entry whenever the list has
	 * nothing to show.
	 */
	public static int show1, show2;
	// 判断是通过 发现 和 兑换按钮 和 正常的返利积分按钮 跳转过来
	private int flag;
	private boolean isclickFlag = true;
	private ImageView no_internet_img;
	private LinearLayout layout_no_internet;
	private TextView setting_internet;
	private TextView NoCommodity;
	private LinearLayout ProgressScLayout;
	private TextView integralType;
	private Button btn_resume;
	private TextView integralShow;
	private Intent intent;
	private String copName;
	private RelativeLayout resumeLayout;
	private LinearLayout integral_layout;
	private CachHelper helper;
	private CachDao dao;
	private ContentValues values;
	private long saveTime;
	String[] strActType;
	/**
	 * False while the list being shown came from the cache. This stops the handler from caching
	 * that page again and makes it show saveTime as the update time.
	 */
	private boolean daoFlag = true;


	/**
	 * The no-argument Handler binds to the looper of the thread that creates it, which here is the
	 * activity's main thread, so every case may touch views.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int i = 0;
			switch (msg.what) {
			// A refresh (also message 88) resets paging to offset 0 and sets downflag, so the
			// result re-adds the footer. It then picks the request by flag and copNo exactly as
			// onCreate does.
			case MSG_Waiting:// 显示正在加载
			case 88:
				start = 0;
				KKLog.i(KkyhMainSCActivity.this, TAG, "===MSG_WAITING==start=="+ start);
				isLoad = false;
				downflag = true;
				layoutbtn.setVisibility(View.VISIBLE);
				if (flag == 12 || flag == 10) {
					if (copNo.equals("2318")) {
						loadMallInfo();
					} else {
						loadKbExchangeMallInfo(copNo);
					}
				} else {
					loadMallInfo();
				}

				break;
			case MSG_ACCOUNTINFO:
				Kktv4Call v4call = (Kktv4Call) msg.obj;
				// loadAccountInfo accepts codes 0 and 501, but only a non-501 success sets the
				// balance.
				if (!v4call.tryAlertError() && v4call.code != 501) {
					actTypeNo = v4call.getIDVal("0/actType");
					balance = v4call.getIntVal("0/balance");
					setAccountBar();
				}
				break;
			case MSG_MALLKBCHANGELISTINFO:
				Kktv4Call v4callss = (Kktv4Call) msg.obj;
				KKLog.e(KkyhMainSCActivity.this, TAG, "Async Return " + v4callss.code);
				if (v4callss.tryAlertError()) {
					// On an error only an empty first page gets the placeholder, so a failed later
					// page leaves the items already shown.
					if (start == 0) {
						adapter.add(null);
						isclickFlag=false;
						show1=R.string.list_no_data;
						show2=R.string.list_no_data_action;
						waitLayout.setVisibility(View.GONE);
						listSC.setVisibility(View.VISIBLE);
						listSC.setAdapter(adapter);
						adapter.notifyDataSetChanged();
						listSC.setUpdateTime(System.currentTimeMillis());
						listSC.onRefreshComplete();
					}
				} else {
					// 对组循环的数据是否小于10:判断是否是最后的数据
					while (!v4callss.getVal(i + "/name").equals("")) {
						Kktv4DP dps = new Kktv4DP();
						dps.retrieveFromV4Call(v4callss, i
								+ "");
						// Records whose expiry is not after now are skipped, but start still
						// advances. Example: 10 records with 3 expired add 7 rows and raise start
						// by 10, so the next page begins after all ten.
						long time = OfflineActivity.getTime(dps.getVal("expiry"));
						if (time > System.currentTimeMillis()) {
							adapter.add(dps);
						}
						i++;
						start++;
						KKLog.i(KkyhMainSCActivity.this, TAG, "===start==" + start);
					}
					if (start != 0 && adapter.getCount() != 0) {
						if (downflag) {
							listSC.addFooterView(layoutbtn);
							listSC.setAdapter(adapter);
						}
						// Fewer than count records means the server has no more. Example: 4
						// records gives i=4<10, so the footer is removed and isLoad is set.
						if (i == 0 || i < count) {
							isLoad = true;
							listSC.removeFooterView(layoutbtn);
						}
						if (!daoFlag) {
							listSC.setUpdateTime(saveTime);
						}else {
							listSC.setUpdateTime(System.currentTimeMillis());
						}
						waitLayout.setVisibility(View.GONE);
						listSC.setVisibility(View.VISIBLE);
						listSC.onRefreshComplete();
						adapter.notifyDataSetChanged();
						isclickFlag = true;
					} else {
						// This runs when nothing at all was received or every record had expired.
						// isclickFlag=false makes item clicks ignore the placeholder.
						adapter.add(null);
						isclickFlag=false;
						show1=R.string.list_no_cop_data;
						show2=R.string.list_no_cop_data_action;
						waitLayout.setVisibility(View.GONE);
						listSC.setVisibility(View.VISIBLE);
						listSC.setAdapter(adapter);
						adapter.notifyDataSetChanged();
						listSC.setUpdateTime(System.currentTimeMillis());
						listSC.onRefreshComplete();
					}
				}
				break;
			case MSG_MEMBERINFO:
				Kktv4Call v4calls = (Kktv4Call) msg.obj;
				// Keeps the first member's id, which loadAccountInfo sends. That is why the
				// account request is chained here and not started in onCreate.
				memberCount = v4calls.getIntVal("total");
				memberID = v4calls.getVal("0/id");
				loadAccountInfo();

				break;
			case MSG_MALLLISTINFO:
				Kktv4Call v4calll = (Kktv4Call) msg.obj;
				KKLog.e(KkyhMainSCActivity.this, TAG, "Async Return " + v4calll.code);
				if (v4calll.tryAlertError()) {
					if (start == 0) {
						adapter.add(null);
						isclickFlag=false;
						show1=R.string.list_no_data;
						show2=R.string.list_no_data_action;
						waitLayout.setVisibility(View.GONE);
						listSC.setVisibility(View.VISIBLE);
						listSC.setAdapter(adapter);
						adapter.notifyDataSetChanged();
						listSC.setUpdateTime(System.currentTimeMillis());
						listSC.onRefreshComplete();
					}
				} else {
					// 对组循环的数据是否小于10:判断是否是最后的数据
					while (!v4calll.getVal(i + "/name").equals("")) {
						Kktv4DP dps = new Kktv4DP();
						dps.retrieveFromV4Call(v4calll, i
								+ "");
						long time = OfflineActivity.getTime(dps.getVal("expiry"));
						if (time > System.currentTimeMillis()) {
							adapter.add(dps);
						}
						i++;
						start++;
					}
					// 首页数据写入本地缓存
					if ((start <= count && IsNetConnection.getInstance(
							KkyhMainSCActivity.this).isConnecting())&&daoFlag) {
						// When dao.isNotMallData() returns true, the stored rows are cleared
						// before the new row is inserted.
						if (dao.isNotMallData()) {
							dao.deleteMallAll();
						}
						ContentValues values = new ContentValues();
						String data = v4calll.flatten();
						long time = System.currentTimeMillis();
						values.put("data", data);
						values.put("time", time);
						dao.insertMall(values);
						
					}
					// Here start==0 means the response held no records.
					if (start == 0) {
						adapter.add(null);
						isclickFlag=false;
						show1=R.string.list_no_cop_data;
						show2=R.string.list_no_cop_data_action;
						waitLayout.setVisibility(View.GONE);
						listSC.setVisibility(View.VISIBLE);
						listSC.setAdapter(adapter);
						adapter.notifyDataSetChanged();
						listSC.setUpdateTime(System.currentTimeMillis());
						listSC.onRefreshComplete();
					} else {
						if (downflag) {
							listSC.addFooterView(layoutbtn);
							listSC.setAdapter(adapter);
						}
						if (i == 0 || i < count) {
							isLoad = true;
							listSC.removeFooterView(layoutbtn);
						}
						if (!daoFlag) {
							listSC.setUpdateTime(saveTime);
						}else {
							listSC.setUpdateTime(System.currentTimeMillis());
						}
						waitLayout.setVisibility(View.GONE);
						listSC.setVisibility(View.VISIBLE);
						listSC.onRefreshComplete();
						adapter.notifyDataSetChanged();
						isclickFlag = true;
					}
				}
				break;
			case MSG_NONETCACHE:
				// This is reached from onCreate when there is neither network nor a cached page.
				adapter.add(null);
				isclickFlag=false;
				show1=R.string.list_sc_no_data;
				show2=R.string.list_no_data_action;
				waitLayout.setVisibility(View.GONE);
				listSC.setVisibility(View.VISIBLE);
				listSC.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kkyh_main_sc);
		findView();
		intent = getIntent();
		if (intent != null) {
			// flag defaults to 20 when the extra is absent. copid and copname replace the default
			// copNo.
			flag = intent.getIntExtra("flag", 20);
			copNo = intent.getStringExtra("copid");
			copName = intent.getStringExtra("copname");
		}
		// Only a logged-in user starts the member → account chain. Otherwise the balance text
		// shows the not-logged-in string.
		if (!readBooleanInfos("isLogin")) {
			integral.setText(R.string.no_login);
		} else {
			loadMemberInfo();
		}
		// setView must run before any handler message arrives, because the handler uses adapter
		// and layoutbtn.
		setView();
		clickView();
		helper = new CachHelper(this);
		dao = new CachDao(helper);
		// With no cached row saveTime stays 0, so the elapsed time is huge and the network path
		// wins whenever online.
		values = dao.getMallInfos();
		if (values != null) {
			saveTime = values.getAsLong("time");
		}
		// 缓存过期且有网络时重新请求，否则使用缓存
		if (((System.currentTimeMillis() - saveTime) > 100000) && IsNetConnection.getInstance(this).isConnecting()) {
			if (flag == 12 || flag == 10) {
				if (copNo.equals("2318")) {
					loadMallInfo();
				} else {
					loadKbExchangeMallInfo(copNo);
				}
			} else {
				loadMallInfo();
			}
			
		}else {
			if (values != null) {
				// The cache is only used for the copNo "2318" list or flag 20. Any other copNo
				// always requests the exchange list.
				if ("2318".equals(copNo)||flag==20) {
					Kktv4Call vCall= new Kktv4Call("");
					vCall.unFlatten(values.getAsString("data"));
					Message msg = new Message();
					msg.obj=vCall;
					msg.what=MSG_MALLLISTINFO;
					// daoFlag is cleared before the message is sent, so the handler shows saveTime
					// and does not write the replayed page back.
					daoFlag=false;
					handler.sendMessage(msg);
				}else {
					loadKbExchangeMallInfo(copNo);
				}
			}else {
				if ("2318".equals(copNo)||flag==20) {
					Message msg = new Message();
					msg.what=MSG_NONETCACHE;
					handler.sendMessageDelayed(msg, 1 * 1000);
				}else {
					loadKbExchangeMallInfo(copNo);
				}
			}
		}
		if (flag == 12) {
			sc_back.setVisibility(View.VISIBLE);
			scBackDevide.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {// 点击了物理返回健的下来事件
		// With flag 12 back closes this screen directly. Any other flag asks for confirmation
		// first.
		if (flag == 12) {
			finish();
		} else {
			sureDialog();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the CachDao opened in onCreate.
		dao.close();
	}

	public void sureDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_close);
		builder.setMessage(R.string.dialog_sure);
		builder.setPositiveButton(R.string.dialog_ok,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						// exitActivity comes from BasicActivity and runs before this activity
						// finishes.
						exitActivity();
						finish();
					}
				});
		builder.setNegativeButton(R.string.dialog_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	@Override
	public void clickView() {
		try {
			listSC.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
						// Clicks are ignored while the placeholder is shown (isclickFlag false) or
						// when offline.
						if (isclickFlag&&isConnecting()) {
							Intent intent = new Intent();
							intent.setClass(KkyhMainSCActivity.this, ShopMallDetail.class);
							// The adapter index is taken as the click position minus one.
							Kktv4DP dp = (Kktv4DP) adapter.getItem(position - 1);
							Bundle bundle = new Bundle();
							intent.putExtra("id", dp.getIDVal("name"));
							intent.putExtra("copNo", copNo);
							intent.putExtra("flag", flag);
							intent.putExtras(bundle);
							// With flags 20 and 10 this list is closed before the detail screen
							// opens.
							if (flag == 20 || flag == 10) {
								finish();
							}
							startActivity(intent);
						}
				}
			});
			/*
			 * 刷新优化
			 */
			listSC.setonRefreshListener(new MyListView.OnRefreshListener() {
				@Override
				public void onRefresh() {
					// Refresh refetches from offset 0 when online or when the list did not come
					// from the cache, and that first page is cached anew. Otherwise it replays the
					// cached response again.
					if (daoFlag||isConnecting()) {
						daoFlag = true;
						adapter.removeAll();
						listSC.removeFooterView(layoutbtn);
						Message msg = new Message();
						msg.what = MSG_Waiting;
						handler.sendMessageDelayed(msg, 1000);
					}else {
						// values is non-null here: daoFlag is false only after onCreate replayed a
						// cached row, and this branch needs daoFlag false.
						Kktv4Call vCall = new Kktv4Call("");
						adapter.removeAll();
						vCall.unFlatten(values.getAsString("data"));
						Message msg = new Message();
						msg.obj=vCall;
						msg.what=MSG_MALLLISTINFO;
						daoFlag=false;
						handler.sendMessageDelayed(msg, 1000);
					}

				}
			});
			
			listSC.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					int listLastIndex = adapter.getCount();
					// When scrolling stops and lastIndex equals the adapter count, the next page
					// is requested at the current start offset.
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
							&& lastIndex == listLastIndex && listLastIndex > 0) {
						if (flag == 20) {
							loadMallInfo();
						} else {
							if (copNo.equals("2318")) {
								loadMallInfo();
							} else {
								loadKbExchangeMallInfo(copNo);
							}
						}
						downflag = false;
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					itemCount = visibleItemCount;
					// Example: firstVisibleItem=5 and visibleItemCount=7 give lastIndex=10, which
					// matches an adapter holding 10 items.
					lastIndex = firstVisibleItem + visibleItemCount - 2;
					listSC.setFirstItemIndex(firstVisibleItem);
				}
			});
			sc_back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();

				}
			});
		} catch (Exception e) {
			// Any exception while wiring the listeners is only printed, and later listeners are
			// then left unset.
			e.printStackTrace();
		}
	}

	@Override
	public void findView() {
		integral = (TextView) findViewById(R.id.kkyh_integral);
		listSC = (MyListView) findViewById(R.id.kkyh_sc_list);
		integralLayout = (LinearLayout) findViewById(R.id.integral_layout);
		progress_sc = (ProgressBar) findViewById(R.id.progress_sc);
		sc_back = (ImageButton) findViewById(R.id.sc_back);
		scBackDevide = (ImageView) findViewById(R.id.sc_back_divide);
		waitLayout = (RelativeLayout) findViewById(R.id.th_waiting_layout);
		integralType = (TextView) findViewById(R.id.kkyh_integral_type);
		integralShow = (TextView) findViewById(R.id.kkyh_integral_type_show);

	}

	public void loadMallInfo() {
		// Requests up to 10 items starting at start, with the response handled under
		// MSG_MALLLISTINFO.
		Kktv4Call v4call = new Kktv4Call("Complex.KKTPointsMall.Req");
		v4call.pushReqVar("spec", "tinyCap,cap,buy,face,thumb,count,expiry");
		v4call.pushReqVar("count", "10");
		v4call.pushReqVar("start", start + "");
		v4call.asyncSend(handler, MSG_MALLLISTINFO);
	}
	
	public void loadKbExchangeMallInfo(String copNo){
		// Same paging request as loadMallInfo, but for the given copNo, with the response handled
		// under MSG_MALLKBCHANGELISTINFO.
		Kktv4Call v4call = new Kktv4Call("Complex.PointsMall.Req");
		v4call.pushReqVar("spec", "tinyCap,cap,buy,face,thumb,count,expiry");
		v4call.pushReqVar("copNo", copNo);
		v4call.pushReqVar("count", "10");
		v4call.pushReqVar("start", start + "");
		v4call.asyncSend(handler, MSG_MALLKBCHANGELISTINFO);
	}

	@Override
	public void setView() {
		adapter = new ShopMallAdapter(KkyhMainSCActivity.this, R.layout.sc_list_item, flag);
			text = new TextView(this);
			text.setText(R.string.kkyh_loading);
			text.setTextSize(20);
			text.setTextColor(getResources().getColor(R.color.orange));
			footBar = new ProgressBar(this);
			// Footer shown while more pages may follow: a spinner and the loading text, centred.
			// It is built once and added or removed by the handler.
			layoutbtn = new LinearLayout(this);
			layoutbtn.setOrientation(LinearLayout.HORIZONTAL);
			layoutbtn.addView(footBar, mLayoutParams);
			layoutbtn.addView(text, mLayoutParams);
			layoutbtn.setGravity(Gravity.CENTER);
			layoutbtn.setVisibility(View.VISIBLE);
			
	}

	public void loadMemberInfo() {
		Kktv4Call v4call = new Kktv4Call("Member.Req");
		// flag 20 always asks about the copNo "2318". Other flags use the copNo from the intent.
		if (flag == 20) {
			v4call.pushReqVar("copNo", "2318");
		}else{
			v4call.pushReqVar("copNo", copNo);
		}
		v4call.pushReqVar("cardType", "mobile");
		v4call.asyncSend(handler, MSG_MEMBERINFO);
	}

	public void loadAccountInfo() {
		Kktv4Call v4call = new Kktv4Call("Member.ReqAccountStats");
		v4call.pushReqVar("sum", "PT");
		v4call.pushReqVar("memberID", memberID);
		// Sets the call's code list to 0 and 501, and the handler then skips 501 itself.
		v4call.codes = ",0,501,";
		v4call.asyncSend(handler, MSG_ACCOUNTINFO);
	}

	public void setAccountBar() {
		if (flag == 12 || flag == 10) {
			if ("2318".equals(copNo)) {
				integralType.setText(getString(R.string.main_sc_integral_type));
				integralShow.setText(R.string.main_sc_integral_show);
				integral.setText(balance+"");
			}else {
				// For flags 12 and 10 with a copNo other than "2318", the label is the company
				// name from the intent.
				integralType.setText(copName+" ");
				integralShow.setText(R.string.main_sc_integral_show);
				integral.setText(balance+"");
			}
			
		}else{
			integralType.setText(R.string.main_sc_integral_type);
			integralShow.setText(R.string.main_sc_integral_show);
			integral.setText(balance+"");
		}
		// The balance bar becomes visible only for a positive balance and is never hidden again
		// here.
		if (balance > 0) {
			integralLayout.setVisibility(View.VISIBLE);
		}
	}
}
