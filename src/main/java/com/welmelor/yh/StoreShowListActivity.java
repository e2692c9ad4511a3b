/*
 * Shows the coupons of one store, named by the cpnID intent extra, both as a scrolling list and as
 * a swipeable gallery, with a grid of three actions: collect, SMS and WeChat share. onCreate wires
 * the views and adapters, then sends one asynchronous Complex.Poster.Req request whose reply
 * arrives on handler. Each item parsed from that reply is appended both to the list adapter and to
 * datas, which backs the gallery and every action. The field location holds the gallery index that
 * the action grid and the share threads read. getIsCollect keeps the first grid cell's label and
 * icon in step with whether that coupon is already in the local collection database, reached
 * through the CollectDao opened in onCreate and closed in onStop.
 */
package com.welmelor.yh;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welmelor.basic.BasicActivity;
import com.welmelor.basic.entity.CollectInto;
import com.welmelor.http.NetImageView;
import com.welmelor.http.NetImageView2;
import com.welmelor.more.Share;
import com.welmelor.nv.Kktv4Call;
import com.welmelor.nv.Kktv4DP;
import com.welmelor.nv.Kktv4DPListAdapter;
import com.welmelor.nv.R;
import com.welmelor.set.LoginActivity;
import com.welmelor.sqlite.CollectDao;
import com.welmelor.sqlite.LocalYhHelper;
import com.welmelor.util.KKLog;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.util.ArrayList;
import java.util.List;

public class StoreShowListActivity extends BasicActivity {


	/**
	 * The what code the request posts its reply with; loadActivityInfo and the handler switch must
	 * use the same value.
	 */
	private static final int MSG_LISTDATA_LOAD = 4;
	private static String TAG = "KkyhYhStoreActivity";

	private String cpnID; // 店铺ID
	private int total; // 优惠劵的总量
	/**
	 * Number of items received so far, sent as the request offset.
	 */
	private int start = 0;
	private int count = 20;
	private ListView storeList; // 显示优惠劵的list列表
	private ImageButton storeListBack; // 返回按钮
	private Kktv4DPListAdapter adapter; // 显示优惠劵的适配器
	private TextView storeListTitle; // 顶部显示的标题
	private Intent intent;
	private String[] title; // 按钮
	private String storeName; // 店铺名称
	private String copName;
	private String copNo;
	private IWXAPI api;
	/**
	 * Same items as the list adapter, in the same order; the gallery adapter, getIsCollect and
	 * every grid action index it by gallery position.
	 */
	List<Kktv4DP> datas = new ArrayList<Kktv4DP>();
	private LocalYhHelper yhHelper;
	private CollectInto collectInto;
	private CollectDao dao;
	Button changeButton;
	/**
	 * Which view the change button last showed: true means the list is visible, false means the
	 * gallery is.
	 */
	boolean flag = true;
	BaseAdapter galleryAdapter;
	LinearLayout galleryLayout;
	Gallery galleryList;
	/**
	 * Icons for the three grid actions, parallel to title; getIsCollect swaps entry 0 between the
	 * collected and uncollected icon.
	 */
	private int[] images = { R.drawable.my_focus_icon,
			R.drawable.sms_icon,
			R.drawable.weixin_icon };
	private GridView actionGridView;
	private BaseAdapter gridAdapter;

	/**
	 * Gallery index of the coupon the actions work on; it starts at -1 so that the first selection
	 * id ShowAdapter sees differs and triggers getIsCollect.
	 */
	private int location = -1;

	/**
	 * Created during construction on the UI thread and bound to that thread's looper, so the
	 * adapters can be changed inside handleMessage.
	 */
	public Handler handler = new Handler() {

		public void handleMessage(Message msg_) {
			super.handleMessage(msg_);
			Message msg = msg_;
			switch (msg.what) {
			case 1:
				adapter.notifyDataSetChanged();
				break;
			// 返回网络请求数据
			case MSG_LISTDATA_LOAD:
				Kktv4Call v4call = (Kktv4Call) msg.obj;
				KKLog.e(StoreShowListActivity.this, TAG, "Async Return "
						+ v4call.code);
				// Reads items by index until the first one whose name is empty. A reply holding
				// items 0, 1 and 2, with nothing under "3/name", adds three entries and moves
				// start from 0 to 3, so a later loadActivityInfo would ask for the page from
				// offset 3.
				for (int i = 0;; i++) {
					if (!v4call.getVal(i + "/name").equals("")) {
						Kktv4DP dp = new Kktv4DP();
						dp.retrieveFromV4Call(v4call, i + "");
						adapter.add(dp);
						datas.add(dp);
						start++;
					} else {
						break;
					}
				}
				// Both adapters are notified because the list and the gallery show the same items,
				// and the gallery reads datas directly.
				adapter.notifyDataSetChanged();
				galleryAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}

	};

	/**
	 * onCreate()方法实现
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		yhHelper = new LocalYhHelper(this);
		// Labels of the grid actions, in the order collect, SMS, WeChat; PictureAdapter takes its
		// count from this array and getIsCollect rewrites entry 0.
		title = new String[] { getString(R.string.show_collect),
				getString(R.string.share_message),
				getString(R.string.share_wechat)
						+ getString(R.string.share_to_title) };
		dao = new CollectDao(yhHelper);

		setContentView(R.layout.store_show_list);
		intent = getIntent();
		if (intent != null) {
			// A missing extra leaves cpnID null; an extra of another type than String would throw
			// ClassCastException here.
			cpnID = (String) intent.getSerializableExtra("cpnID");
			copNo = intent.getStringExtra("copNo");
		}

		// 初始化组件
		findView();
		// 设置组件的属性
		setView();
		// 设置组件的监听器
		clickView();
		// 获取网络返回数据
		loadActivityInfo();
		// Creates gridAdapter, which getIsCollect notifies; the gallery's getView, which calls
		// getIsCollect, first runs in a layout pass after onCreate returns, so gridAdapter already
		// exists by then.
		getgridview();
	}

	protected void onStop() {
		super.onStop();
		// Closes dao, which onCreate built on yhHelper.
		dao.close();
	}

	/**
	 * Requests one page of up to 20 coupons for cpnID starting at offset start, asking for the
	 * fields listed in spec; the reply is posted to handler as MSG_LISTDATA_LOAD and parsed there.
	 */
	public void loadActivityInfo() {
		Kktv4Call v4call = new Kktv4Call("Complex.Poster.Req");
		v4call.pushReqVar("cpnID", cpnID);
		v4call.pushReqVar("spec",
				"cop,thumbImage,remark,cap,expiry,count,mainImage");
		v4call.pushReqVar("count", "20");
		v4call.pushReqVar("start", start + "");
		v4call.asyncSend(handler, MSG_LISTDATA_LOAD);
		Log.e(TAG, "asyncSend");
	}

	@Override
	public void clickView() {
		// 优惠劵列表的监听事件
		storeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Switches to the gallery and moves it to the tapped coupon; list position and
				// gallery position address the same datas entry.
				storeList.setVisibility(View.GONE);
				galleryLayout.setVisibility(View.VISIBLE);
				galleryList.setSelection(position);
			}
		});

		// 顶部的返回按钮监听事件
		storeListBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		changeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (flag) {
					storeList.setVisibility(View.GONE);
					galleryLayout.setVisibility(View.VISIBLE);
					flag = false;
				} else {
					storeList.setVisibility(View.VISIBLE);
					galleryLayout.setVisibility(View.GONE);
					flag = true;
				}
			}
		});

	}

	@Override
	public void findView() {
		storeList = (ListView) this.findViewById(R.id.store_yh_list);
		storeListBack = (ImageButton) this.findViewById(R.id.store_list_back);
		changeButton = (Button) this.findViewById(R.id.change_button);
		galleryLayout = (LinearLayout) findViewById(R.id.show_gallery_layout);
		galleryList = (Gallery) findViewById(R.id.gallery_list);
		actionGridView = (GridView) this.findViewById(R.id.gallery_gridview);
	}

	@Override
	public void setView() {

		// The list adapter is filled through add() in handler, in step with datas.
		adapter = new StoreShowListAdapter(this, R.layout.store_yh_item);
		storeList.setAdapter(adapter);

		storeList.setVisibility(View.VISIBLE);

		// Reads datas directly instead of holding its own items.
		galleryAdapter = new ShowAdapter();
		galleryList.setAdapter(galleryAdapter);
		
	}

	class StoreShowListAdapter extends Kktv4DPListAdapter {

		public StoreShowListAdapter(Context activity_, int viewID) {
			super(activity_, viewID);
		}

		/**
		 * Fills one list row from dp: the thumbnail when the thumb URL is non-empty, the name, and
		 * an expiry line; the value field is hidden on every call.
		 */
		public View renderView(int position, View convertView, Kktv4DP dp) {
			NetImageView store_item_image = (NetImageView) convertView
					.findViewById(R.id.store_yh_item_image);
			TextView kkyh_store_item_name = (TextView) convertView
					.findViewById(R.id.kkyh_store_item_name);
			TextView kkyh_store_item_time = (TextView) convertView
					.findViewById(R.id.kkyh_store_item_time);
			TextView kkyh_store_item_value = (TextView) convertView
					.findViewById(R.id.kkyh_store_item_value);

			kkyh_store_item_value.setVisibility(View.GONE);

			String url = dp.getURLVal("thumb");
			if (!"".equals(url)) {
				store_item_image.setImageUrl(url);
			}
			kkyh_store_item_name.setText(dp.getNameVal("name"));
			// Shows the label followed by the first ten characters of expiry; a non-empty expiry
			// shorter than ten characters would make substring throw
			// StringIndexOutOfBoundsException.
			if (!dp.getVal("expiry").equals("")) {
				kkyh_store_item_time.setText(getString(R.string.more_offline_item_text) + dp.getVal("expiry").substring(0, 10));
			}
			return convertView;
		}

	}

	/**
	 * Gallery adapter over datas; besides binding a page, it notices when the gallery selection
	 * has moved and refreshes the collect action for the new coupon.
	 */
	class ShowAdapter extends BaseAdapter {
		/**
		 * Holder of the page bound most recently, reassigned on every getView.
		 */
		ViewHolder view;

		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public Object getItem(int position) {
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = LayoutInflater.from(StoreShowListActivity.this)
						.inflate(R.layout.show_item, null);
				view = new ViewHolder();
				view.image = (NetImageView2) convertView
						.findViewById(R.id.show_item_image);
				view.showText = (TextView) convertView.findViewById(R.id.gallery_show_name);
				view.showRemark = (TextView) convertView.findViewById(R.id.gallery_detail);
				view.showDetailLayout = (RelativeLayout) convertView.findViewById(R.id.gallery_remark_layout);
				view.showTimeLayout = (RelativeLayout) convertView.findViewById(R.id.gallery_time_layout);
				view.showTime= (TextView) convertView.findViewById(R.id.gallery_time);
				convertView.setTag(view);
			} else {
				view = (ViewHolder) convertView.getTag();
			}

			// getView runs whenever gallery pages are laid out, so it serves as the hook for
			// selection changes: when the selected id differs from location, location follows it
			// and getIsCollect re-reads the collect state. The selected id equals the position
			// because getItemId returns the position.
			if (location != (int)galleryList.getSelectedItemId()) {
				location = (int)galleryList.getSelectedItemId();
				getIsCollect();
			}
			Kktv4DP kdp = datas.get(position);
			// The cap and expiry rows are made visible only for non-empty values; the expiry text
			// goes through getTimeToString with the yyyy-MM-dd pattern.
			if (!"".equals(kdp.getVal("cap"))) {
				view.showDetailLayout.setVisibility(View.VISIBLE);
				view.showRemark.setText(kdp.getVal("cap"));
			}
			if (!"".equals(kdp.getVal("expiry"))) {
				view.showTime.setText(getTimeToString(kdp.getVal("expiry"), "yyyy-MM-dd"));
				view.showTimeLayout.setVisibility(View.VISIBLE);
			} 
			view.showText.setText(kdp.getNameVal("name"));
			if (!"".equals(kdp.getURLVal("mainPic"))) {
				view.image.setImageUrl(kdp.getURLVal("mainPic"), StoreShowListActivity.this);
			}
			return convertView;
		}
	}

	/**
	 * Holds the views of one gallery page, stored as its tag so that a recycled page skips the
	 * findViewById lookups.
	 */
	static class ViewHolder {
		NetImageView2 image;
		TextView showText;
		TextView showAction;
		TextView showRemark;
		LinearLayout imageLayout;
		RelativeLayout showDetailLayout;
		RelativeLayout showTimeLayout;
		TextView showTime;
	}
	
	/**
	 * Looks up the coupon at location by its ID. When isCollect returns a positive count, entry 0
	 * gets the collected label and icon, otherwise the collect label and icon, and the grid is
	 * redrawn either way. location must index datas, or get throws.
	 */
	public void getIsCollect() {
		int b = dao.isCollect(datas.get(location).getIDVal("name"));
		if (b > 0) {
			title[0] = getString(R.string.show_collected);
			images[0] = R.drawable.my_focus_icon_normal;
			gridAdapter.notifyDataSetChanged();
		} else {
			title[0] = getString(R.string.show_collect);
			images[0] = R.drawable.my_focus_icon;
			gridAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Builds the three-cell action grid and its click handler; each click acts on the coupon at
	 * the gallery's current selection.
	 */
	private void getgridview() {
		gridAdapter = new PictureAdapter(this);
		actionGridView.setAdapter(gridAdapter);
		actionGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position,
					long id) {
				// Re-read from the gallery here, not taken from the value ShowAdapter last stored,
				// so the action uses the coupon now selected.
				location = (int)galleryList.getSelectedItemId();
				// before the list reply there is no coupon to act on
				if (location >= datas.size())
					return;
				// b > 0 means the coupon's ID is already collected; case 0 uses it to skip a
				// second insert and only show a toast.
				int b = dao.isCollect(datas.get(location).getIDVal("name"));
				switch (position) {
				case 0:
					if (b > 0) {
						Toast.makeText(StoreShowListActivity.this,
								R.string.show_collect_toast,
								Toast.LENGTH_SHORT).show();

					} else {
						// Builds the collection record: the ID parsed as an int (a non-numeric ID
						// throws NumberFormatException), the main and thumb image URLs or empty
						// strings, the store name, the current time in milliseconds, an end time
						// only when expiry is non-empty, and the coupon name.
						collectInto = new CollectInto();
						collectInto.setYhId(Integer.parseInt(datas.get(location)
								.getIDVal("name")));
						if (!"".equals(datas.get(location)
								.getURLVal("mainPic"))) {
							collectInto.setCopImage(datas.get(location)
									.getURLVal("mainPic"));
						} else {
							collectInto.setCopImage("");
						}
						collectInto.setCopName(datas.get(location).getNameVal("cop"));
						if (!"".equals(datas.get(location).getURLVal(
								"thumb"))) {
							collectInto.setImage(datas.get(location)
									.getURLVal("thumb"));
						} else {
							collectInto.setImage("");
						}
						collectInto.setTime(System.currentTimeMillis());
						if (!"".equals(datas.get(location).getVal(
								"expiry"))) {
							collectInto.setEndtime(getTimeToLong(datas.get(location).getVal(
									"expiry")));
						}
						collectInto.setYhName((datas.get(location).getNameVal("name")));
						dao.insertCollect(collectInto);
						// Re-reads the state after the insert so the grid shows the collected
						// label and icon at once.
						getIsCollect();
						Toast.makeText(StoreShowListActivity.this,
								R.string.show_collect_success,
								Toast.LENGTH_SHORT).show();
					}
					break;
				case 1:
					// Opens the messaging app with a prefilled body naming the store (cop) and the
					// coupon (name); ACTION_VIEW with the mms-sms type and the sms_body extra is
					// the platform convention for this.
					Intent it = new Intent(Intent.ACTION_VIEW); 
					it.putExtra("sms_body", "推荐一家店铺给你,"
							+ "店铺名：" + datas.get(location).getNameVal("cop")
							+ "(" + datas.get(location).getNameVal("name")
							+ ")" + "【通惠】"); 
					it.setType("vnd.android-dir/mms-sms");
					startActivity(it);break;
				case 2:
					// Sharing needs a logged-in user; otherwise LoginActivity is opened with flag
					// 9. The dialog's two choices map to which 0, a web page shared to a chat
					// session, and which 1, an image posted to the timeline.
					if (readBooleanInfos("isLogin")) {
						new AlertDialog.Builder(StoreShowListActivity.this)
								.setTitle(
										getString(R.string.share_to_where)
												+ getString(R.string.share_wechat))
								.setIcon(android.R.drawable.ic_dialog_info)
								.setItems(
										new String[] {
												getString(R.string.share_to_where)
										+ getString(R.string.share_wechat) + getString(R.string.share_wechat_friend),
												getString(R.string.share_to_where)
														+ getString(R.string.share_wechat) + getString(R.string.share_wechat_group)

										},

										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												switch (which) {
												case 0:

													// 判断手机上微信是否安装
													if (api.isWXAppInstalled()) {
														// the picture is fetched and the message sent on a worker thread
														new Thread() {
															// datas and location are read when run() executes,
															// so they reflect the gallery selection at that
															// moment rather than at the tap.
															public void run() {
																WXWebpageObject webpage = new WXWebpageObject();
																// The shared link is a fixed literal; only the
																// title, description and thumbnail come from the
																// coupon.
																webpage.webpageUrl = "http://m.store.example/a.php?id=2318";
																WXMediaMessage msg = new WXMediaMessage(
																		webpage);
																msg.mediaObject = webpage;
																String imageUrl = datas
																		.get(location)
																		.getURLVal(
																				"thumb");
																// The thumb image is scaled to 100 by 100 and
																// converted to bytes; the title is "store(coupon)"
																// and the description is cap.
																msg.thumbData = Share
																		.bmpToByteArray(
																				Share.scaleImg(
																						Share.getBitmapFormURL(imageUrl),
																						100,
																						100),
																				true); // 设置缩略图

																msg.title = datas
																		.get(location)
																		.getNameVal(
																				"cop")
																		+ "("
																		+ datas.get(
																				location)
																				.getNameVal(
																						"name")
																		+ ")";
																msg.description = datas
																		.get(location)
																		.getVal("cap");
																SendMessageToWX.Req req = new SendMessageToWX.Req();
																// The type tag, "webpage" here and "img" in the
																// timeline branch, goes into the request's
																// transaction id.
																req.transaction = Share
																		.buildTransaction("webpage");
																req.message = msg;
																// 发送到微信朋友
																req.scene = SendMessageToWX.Req.WXSceneSession;
																// sendReq hands the request to the WeChat app; its
																// boolean result is only logged.
																boolean send = api
																		.sendReq(req);
																if (send) {
																	KKLog.e(StoreShowListActivity.this,
																			TAG,
																			"发送成功 ");
																}
															}
														}.start();
													} else {
														new AlertDialog.Builder(
																StoreShowListActivity.this)
																.setTitle(
																		R.string.dialog_title)
																.setMessage(
																		getString(R.string.share_no_wechat))
																.setIcon(
																		android.R.drawable.ic_dialog_info)
																.setNegativeButton(
																		R.string.share_no,
																		new DialogInterface.OnClickListener() {
																			@Override
																			public void onClick(
																					DialogInterface dialog,
																					int which) {
																				dialog.dismiss();
																			}
																		})
																.setPositiveButton(
																		R.string.share_yes,
																		new DialogInterface.OnClickListener() {

																			@Override
																			public void onClick(
																					DialogInterface dialog,
																					int which) {
																				// When WeChat is missing, the positive button opens
																				// its installer download in a viewer app through
																				// ACTION_VIEW.
																				String strurl = "http://dldir1.qq.com/foxmail/weixin42android.apk";
																				Uri uri = Uri
																						.parse(strurl);
																				Intent intent = new Intent(
																						Intent.ACTION_VIEW,
																						uri);
																				startActivity(intent);
																			}
																		})
																.show();
													}
													break;
												case 1:
													// 判断 api 是否支持分享到朋友圈
													int wxSdkVersion = api
															.getWXAppSupportAPI();
													final boolean has = api
															.isWXAppInstalled();
													// 553779201 (0x21020001): lowest API level with timeline support
													if (has && wxSdkVersion >= 553779201) {

														// the picture is fetched and the message sent on a worker thread
														new Thread() {
															public void run() {
																String imageUrl = datas
																		.get(location)
																		.getURLVal(
																				"thumb");
																System.out
																		.println(imageUrl);
																// The same bitmap is both the shared image and,
																// scaled to 100x100, its thumbnail.
																// With no thumb image the bundled icon is shared.
																Bitmap bit = "".equals(imageUrl) ? BitmapFactory
																		.decodeResource(getResources(), R.drawable.th_icon)
																		: Share.getBitmapFormURL(imageUrl);
																WXImageObject imgObj = new WXImageObject(
																		bit);
																WXMediaMessage msg = new WXMediaMessage(
																		imgObj);
																msg.mediaObject = imgObj;
																msg.thumbData = Share
																		.bmpToByteArray(
																				Share.scaleImg(
																						bit,
																						100,
																						100),
																				true); // 设置缩略图

																msg.title = datas
																		.get(location)
																		.getNameVal(
																				"cop")
																		+ "("
																		+ datas.get(
																				location)
																				.getNameVal(
																						"name")
																		+ ")";
																msg.description = datas
																		.get(location)
																		.getVal("cap");
																SendMessageToWX.Req req = new SendMessageToWX.Req();
																req.transaction = Share
																		.buildTransaction("img");
																req.message = msg;
																// WXSceneTimeline posts to the timeline, where the
																// chat branch uses WXSceneSession.
																req.scene = SendMessageToWX.Req.WXSceneTimeline;
																boolean send = api
																		.sendReq(req);
																if (send) {
																	KKLog.e(StoreShowListActivity.this,
																			TAG,
																			"微信朋友圈发送成功");
																}
															}
														}.start();
													} else {
														new AlertDialog.Builder(
																StoreShowListActivity.this)
																.setTitle(
																		R.string.dialog_title)
																.setMessage(
																		getString(R.string.share_no_wechat))
																.setIcon(
																		android.R.drawable.ic_dialog_info)
																.setNegativeButton(
																		R.string.share_no,
																		new DialogInterface.OnClickListener() {
																			@Override
																			public void onClick(
																					DialogInterface dialog,
																					int which) {
																				dialog.dismiss();
																			}
																		})
																.setPositiveButton(
																		R.string.share_yes,
																		new DialogInterface.OnClickListener() {

																			@Override
																			public void onClick(
																					DialogInterface dialog,
																					int which) {
																				String strurl = "http://dldir1.qq.com/foxmail/weixin42android.apk";
																				Uri uri = Uri
																						.parse(strurl);
																				Intent intent = new Intent(
																						Intent.ACTION_VIEW,
																						uri);
																				startActivity(intent);
																			}
																		})
																.show();
													}
													break;
												default:
													break;
												}
											}

										}).setNegativeButton(R.string.dialog_cancel, null)
								.show();
					} else {
						Intent intent = new Intent(StoreShowListActivity.this,
								LoginActivity.class);
						intent.putExtra("flag", 9);
						startActivity(intent);
					}
				// case 2 has no break and falls into default, which only breaks.
				default:
					break;
				}

			}
		});
	}

	/**
	 * Adapter for the action grid: one cell per title entry, showing title[i] in black with
	 * images[i]. It reads both arrays on every bind, so the changes getIsCollect makes appear once
	 * notifyDataSetChanged runs.
	 */
	class PictureAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public PictureAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return title.length;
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

			// Inside PictureAdapter this name means its own inner ViewHolder below, which shadows
			// the activity's static ViewHolder.
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.share_grideview_item,
						null);
				viewHolder = new ViewHolder();
				viewHolder.title = (TextView) convertView
						.findViewById(R.id.grideview_item_text);
				viewHolder.image = (ImageView) convertView
						.findViewById(R.id.grideview_item_image);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.title.setText(title[position]);
			viewHolder.title.setTextColor(Color.BLACK);
			viewHolder.image.setImageResource(images[position]);
			return convertView;
		}

		class ViewHolder {
			public TextView title;
			public ImageView image;
		}

	}

}
