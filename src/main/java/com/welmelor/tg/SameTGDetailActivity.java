/*
 * Shows one group-buy deal. onCreate reads a deal id and copNo from the launching Intent and sends
 * an async "Complex.Groupon.Req" call. When the reply carries a non-empty name, the handler copies
 * it into dp and fills the views through setDetailData. A grid backed by PictureAdapter offers
 * three share actions: a placeholder toast, SMS and WeChat. The buy button opens the purchase
 * screen, and both buy and share send users who are not logged in to LoginActivity with flag 11.
 * Replies to the store-count and point-accumulation calls come back on the same handler, told
 * apart by message code.
 */
package com.welmelor.tg;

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
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welmelor.basic.BasicActivity;
import com.welmelor.http.NetImageView;
import com.welmelor.more.Share;
import com.welmelor.nv.Kktv4Call;
import com.welmelor.nv.Kktv4DP;
import com.welmelor.nv.Kktv4Util;
import com.welmelor.nv.R;
import com.welmelor.set.LoginActivity;
import com.welmelor.util.KKLog;
import com.welmelor.widget.DeleteLineTextView2;
import com.welmelor.yh.KkyhSVPTBuyActivity;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.weibo.oauthv2.OAuthV2;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen for a single deal. Every server reply is handled on the main-thread handler below, so
 * view updates happen there and never on the share worker threads.
 */
public class SameTGDetailActivity extends BasicActivity {

	private ImageButton tuanBack;
	private NetImageView image;
	private TextView price, count, title, remark, tfTuanTinyCap,time,tfTuanExpiry;
	private DeleteLineTextView2 value;
	private Button buy, same;
	private GridView gridview;
	private String[] gridviewtitle;
	/**
	 * Index-aligned with gridviewtitle: PictureAdapter pairs the two arrays by position, and
	 * onItemClick's positions 0, 1 and 2 map to the weibo, SMS and WeChat icons in that order.
	 */
	private int[] images = { R.drawable.weibo_icon, R.drawable.sms_icon,
			R.drawable.weixin_icon };
	/**
	 * Stays null until a detail reply with a non-empty "0/name" arrives. The share branches also
	 * read it; an exception raised there is caught by the catch around the grid click handler.
	 */
	private Kktv4DP dp;
	private Intent intent;
	private String copNo;
	private static final String TAG = "SameTGDetailActivity";
	/**
	 * Message codes for asyncSend. The accumulation replies use the literal codes 2 and 3, and the
	 * store count uses MSG_SAME_SHOP.
	 */
	public static final int MSG_GROUPONDETAILINFO = 1;
	private static final int MSG_SAME_SHOP = 10;
	private Boolean sinashare, tencentshare;
	private String SinagetToken, SinagetSecret;
	private TextView taContent;
	private String TencentAuthorizeCode, TencentAccessToken, TencentOpenid,
			TencentOpenkey;
	public OAuthV2 oAuth;
	/**
	 * Set to true only after dp has been filled. Until then the buy button does nothing for
	 * logged-in users.
	 */
	private boolean isClicker = false;
	/**
	 * Last "total" read from an accumulation reply, case 2 or 3.
	 */
	private int total;
	/**
	 * Number of stores returned by loadStoreInfo's request.
	 */
	private int totalSame = 0;
	private IWXAPI api;
	/**
	 * Created as a field initializer, so it is built while the activity is constructed on the main
	 * thread. handleMessage therefore runs on the UI thread and may touch views directly.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_GROUPONDETAILINFO:
				Kktv4Call v4call = (Kktv4Call) msg.obj;
				KKLog.e(SameTGDetailActivity.this, TAG,
						"Async Return " + v4call.code);
				// The reply's rows sit under index prefixes. If row "0" has an empty name, nothing
				// is shown, dp stays null and isClicker stays false.
				if (!v4call.getVal("0/name").equals("")) {
					dp = new Kktv4DP();
					// Copies the fields of row "0" into dp before setDetailData reads them.
					dp.retrieveFromV4Call(v4call, "0");
					isClicker = true;
					setDetailData();
				}
				break;
			case 2:
				Kktv4Call v4call1 = (Kktv4Call) msg.obj;
				KKLog.e(SameTGDetailActivity.this, TAG,
						"Async Return " + v4call1.code);
				total = v4call1.getIntVal("total");
				// A toast reports points gained only when the call succeeded and total is below 6.
				// For example, code 0 with total 5 shows the gain, while total 6 or any nonzero
				// code shows share_full_message.
				if (v4call1.code == 0 && total < 6) {
					Toast.makeText(
							SameTGDetailActivity.this,
							getString(R.string.more_share_sina_title)
									+ getString(R.string.share_obtain),
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(SameTGDetailActivity.this,
							R.string.share_full_message, Toast.LENGTH_LONG)
							.show();
				}
				break;
			case 3:
				Kktv4Call v4Call2 = (Kktv4Call) msg.obj;
				KKLog.e(SameTGDetailActivity.this, TAG,
						"Async Return " + v4Call2.code);
				total = v4Call2.getIntVal("total");
				// Same rule as case 2, using the other share title: success needs code 0 and total
				// under 6.
				if (v4Call2.code == 0 && total < 6) {
					Toast.makeText(
							SameTGDetailActivity.this,
							getString(R.string.more_share_tencent_title)
									+ getString(R.string.share_obtain),
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(SameTGDetailActivity.this,
							R.string.share_full_message, Toast.LENGTH_LONG)
							.show();
				}
				break;
			case MSG_SAME_SHOP:
				Kktv4Call v4callSame = (Kktv4Call) msg.obj;
				totalSame = v4callSame.getIntVal("total");
				// Revealed only for two or more stores. It is never hidden here, so otherwise the
				// button keeps whatever visibility the layout gives it.
				if(totalSame>1){
					same.setVisibility(View.VISIBLE);
				}
				break;
			}
		}
	};

	/**
	 * Asks Company.Req for the first page (start 0, at most 10 rows) of stores for copNo in the
	 * city saved under "citycode". The handler reads only the reply's total.
	 */
	public void loadStoreInfo() {
		KKLog.e(this,TAG,"==========同城门店=======");
		Kktv4Call storeCall = new Kktv4Call("Company.Req");
		storeCall.pushReqVar("copNo", copNo);
		storeCall.pushReqVar("count", "10");
		storeCall.pushReqVar("cityNo", readInfos("citycode"));
		storeCall.pushReqVar("start", "0");
		storeCall.asyncSend(handler, MSG_SAME_SHOP);
	}

	/**
	 * Precondition: dp is non-null. This is called only from the handler after retrieveFromV4Call.
	 */
	public void setDetailData() {
		// When thumb2 is empty the image is left untouched, so it keeps the layout's default.
		if (!"".equals(dp.getURLVal("thumb2")))
			image.setImageUrl(dp.getURLVal("thumb2"));
		price.setText("￥" + dp.getVal("buy"));
		value.setText(getResources().getString(R.string.buy_price_text) + "￥"
				+ dp.getVal("face"));
		tfTuanTinyCap.setText(dp.getVal("tinyCap"));
		count.setText(getResources().getString(R.string.main_sc_item_buy_count1)+dp.getVal("purCount")+ getResources().getString(R.string.buy_count));
		// Carriage returns from the server become newlines so the TextView breaks lines, e.g.
		// "a\rb" shows as two lines.
		title.setText(dp.getVal("cap").replace('\r', '\n'));
		remark.setText(dp.getVal("rule").replace('\r', '\n'));
		taContent.setText(dp.getVal("content").replace('\r', '\n'));
		// The expiry text comes from Kktv4Util.diffTime, called with an empty first argument and
		// the deal's expiry value.
		tfTuanExpiry.setText(new Kktv4Util().diffTime("", dp.getVal("expiry")));
	}

	/**
	 * Order matters. gridviewtitle must exist before getgridview builds the adapter, and
	 * setContentView must precede findView. The views are bound before the request is sent, so
	 * setDetailData always finds them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		String id = "";
		super.onCreate(savedInstanceState);
		// Three titles, one per entry in images. The first and last are built from two strings
		// joined together.
		gridviewtitle = new String[] {
				getResources().getString(R.string.share_title)
				+getResources().getString(R.string.share_to_title),
				getResources().getString(R.string.share_message),
				getResources().getString(R.string.share_wechat)
				+getResources().getString(R.string.share_to_title) };
		intent = getIntent();
		// getStringExtra returns null for a missing extra, so a launch without "id" sends a null
		// id in the request.
		if (intent != null) {
			id = intent.getStringExtra("id");
			copNo = intent.getStringExtra("copNo");
		}
		// Created before the grid listener exists, since both WeChat share branches call this api
		// object.
		api = WXAPIFactory.createWXAPI(this,
				"YOUR_WECHAT_APP_ID");
		setContentView(R.layout.tuan_detail);
		findView();
		setView();
		clickView();
		getgridview();
		Kktv4Call v4call = new Kktv4Call("Complex.Groupon.Req");
		// Fields the server is asked to return. setDetailData and the share code read several of
		// them, such as thumb2, buy, face, tinyCap and cap.
		v4call.pushReqVar(
				"spec",
				"master,cop,tinyCap,cap,detCap,count,rule,content,buy,face,expiry,copImage1,thumb2,itemcode");
		v4call.pushReqVar("setViewed", "1");
		v4call.pushReqVar("id", id);
		v4call.asyncSend(handler, MSG_GROUPONDETAILINFO);
	}

	@Override
	public void clickView() {
		tuanBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		buy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Login state is the stored boolean "isLogin".
				if(!readBooleanInfos("isLogin")){
					Intent intent = new Intent();
					intent.setClass(SameTGDetailActivity.this, LoginActivity.class);
					intent.putExtra("flag", 11); // 标示从团购详情页跳到登陆页
					startActivity(intent);
				}else{
					// A tap before the detail reply arrives is ignored without feedback.
					if (isClicker) {
						Intent intent = new Intent();
						intent.setClass(SameTGDetailActivity.this,
								KkyhSVPTBuyActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("activityType", "54");
						// The purchase screen receives activityType "54" and the deal's id taken
						// from dp's "name" field.
						bundle.putSerializable("activityID", dp.getIDVal("name"));
						intent.putExtras(bundle);
						startActivity(intent);
					}
				}
			}

		});
	}

	@Override
	public void findView() {
		image = (NetImageView) findViewById(R.id.tuan_detail_image);
		price = (TextView) findViewById(R.id.tuan_detail_price);
		value = (DeleteLineTextView2) findViewById(R.id.tuan_detail_value);
		time = (TextView) findViewById(R.id.tuan_detail_time);
		buy = (Button) findViewById(R.id.tuan_detail_buy);
		count = (TextView) findViewById(R.id.tuan_detail_count);
		title = (TextView) findViewById(R.id.tuan_detail_title);
		remark = (TextView) findViewById(R.id.tuan_detail_remark);
		same = (Button) findViewById(R.id.tuan_detail_same);
		gridview = (GridView) findViewById(R.id.tuan_gridview);
		tfTuanTinyCap = (TextView) findViewById(R.id.tuan_tiny_cap);
		taContent = (TextView) findViewById(R.id.tuan_detail_content);
		tuanBack = (ImageButton) findViewById(R.id.tuan_back);
		tfTuanExpiry = (TextView) findViewById(R.id.tuan_detail_time);
	}

	@Override
	public void setView() {
	}

	/**
	 * Binds the three share tiles and routes taps by grid position.
	 */
	private void getgridview() {
		PictureAdapter adapter = new PictureAdapter(gridviewtitle, images, this);
		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				try {
					// Every share action requires login. The else branch sends the user to
					// LoginActivity instead.
					if(readBooleanInfos("isLogin")){
						switch (position) {
						/** 分享到微博，暂未开放 */
						case 0:
							// A duration of 0 equals Toast.LENGTH_SHORT.
							Toast.makeText(SameTGDetailActivity.this, "功能暂未开放",
									0).show();
							break;
						/** 执行短信分享 */
						case 1:
							// ACTION_VIEW with the type "vnd.android-dir/mms-sms" opens the
							// messaging app with the text in "sms_body" prefilled. The text is
							// built from the shop name, tinyCap, face price and buy price.
							Intent it = new Intent(Intent.ACTION_VIEW);
							it.putExtra(
									"sms_body",
									"商户名："
											+ dp.getNameVal("cop")
											+ ",商品："
											+ dp.getVal("tinyCap")
											+ ",价值:("
											+ dp.getVal("face")
											+ ")"
											+ "仅售:(￥"
											+ dp.getVal("buy")
											+ ");下载通惠可获取"
											+ Html.fromHtml("http://m.tuanapp.example/a.php?id=2318</a>"));
							it.setType("vnd.android-dir/mms-sms");
							startActivity(it);
							break;
						/** 执行分享到微信 */
						case 2:
							// Offers two targets: item 0 sends a webpage link to a chat, and item
							// 1 posts an image to the timeline. Cancel just closes the dialog.
							new AlertDialog.Builder(SameTGDetailActivity.this)
									.setTitle(
											getString(R.string.share_to_where)
													+ getString(R.string.share_wechat))
									.setIcon(android.R.drawable.ic_dialog_info)
									.setItems(
											new String[] {
													getString(R.string.share_to_where)
															+ getString(R.string.share_wechat)
															+ getString(R.string.share_wechat_friend),
													getString(R.string.share_to_where)
															+ getString(R.string.share_wechat)
															+ getString(R.string.share_wechat_group) },
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													switch (which) {
													case 0:
														// Only installation is checked here. The timeline
														// branch also checks the reported support level.
														if (api.isWXAppInstalled()) {
															// the picture is fetched and the message sent on a worker thread
															new Thread() {
																// When thumb2 is empty the bundled th_icon is used,
																// so a thumbnail exists either way. Both cases are
																// scaled to 100x100 before encoding into thumbData.
																public void run() {
																	WXWebpageObject webpage = new WXWebpageObject();
																	webpage.webpageUrl = "http://m.tuanapp.example/a.php?id=2318";
																	WXMediaMessage msg = new WXMediaMessage(
																			webpage);
																	Bitmap bit;
																	String imageUrl = dp
																			.getURLVal("thumb2");
																	if ("".equals(imageUrl)){
																		bit = BitmapFactory.decodeResource(getResources(),R.drawable.th_icon);
		                                                                bit =Share.scaleImg(bit, 100, 100);                                                                   
		                                                            } else {                                                            	
		                                                            	bit = Share.scaleImg(Share.getBitmapFormURL(imageUrl), 100, 100); 
                                                            	
		                                                                }                                                           
		                                                            msg.thumbData = Share.bmpToByteArray(bit, true);
		                                                            msg.title = dp.getNameVal("cop");
		                                                            msg.description = dp.getVal("cap");
		                                                            SendMessageToWX.Req req = new SendMessageToWX.Req();
		                                                            req.transaction = Share.buildTransaction("webpage");
		                                                            req.message = msg;
		                                                            // WXSceneSession delivers the link to a chat rather
		                                                            // than the timeline.
		                                                            req.scene =SendMessageToWX.Req.WXSceneSession;
																	boolean send = api.sendReq(req);
																	// A false result from sendReq is not reported to the
																	// user; only success is logged.
																	if (send) {
																		KKLog.e(SameTGDetailActivity.this, TAG, "======微信好友发送成功=====");
																	}
																}
															}.start();
														} else {
															// With no WeChat client installed, the user is asked
															// whether to download it. "Yes" opens the download
															// address through ACTION_VIEW, and "No" dismisses
															// the dialog.
															new AlertDialog.Builder(
																	SameTGDetailActivity.this)
																	.setTitle(
																			R.string.dialog_title)
																	.setMessage(
																			getString(R.string.share_no_wechat))
																	.setIcon(
																			android.R.drawable.ic_dialog_info)
																	.setNegativeButton(
																			getString(R.string.share_no),
																			new DialogInterface.OnClickListener() {

																				@Override
																				public void onClick(
																						DialogInterface dialog,
																						int which) {
																					dialog.dismiss();
																				}
																			})
																	.setPositiveButton(
																			getString(R.string.share_yes),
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
													case 1:
														// 判断是否安装了微信客户端
														int wxSdkVersion = api
																.getWXAppSupportAPI();
														// Both values are read before the dialog branch
														// below. The timeline is offered only when the
														// client is installed and its support level is at
														// least the threshold constant.
														boolean isInstalled = api
																.isWXAppInstalled();
														// 判断显示朋友圈支持情况
														if (isInstalled
																&& wxSdkVersion >= 553779201) {
															// the picture is fetched and the message sent on a worker thread
															new Thread() {
																// Runs off the main thread for the same reason as
																// the chat branch, because the image may come over
																// the network. Fallback and scaling are the same as
																// before.
																public void run() {
																	String imageUrl = dp
																			.getURLVal("thumb2");
																	Bitmap bit;
																	if ("".equals(imageUrl)){
																		bit = BitmapFactory.decodeResource(getResources(),R.drawable.th_icon);
		                                                                bit =Share.scaleImg(bit, 100, 100);                                                                   
		                                                            } else {                                                          
		                                                            	bit = Share.scaleImg(Share.getBitmapFormURL(imageUrl), 100, 100); 
                                                            	
		                                                                } 
																	// Unlike the chat branch, the timeline post carries
																	// the scaled bitmap itself as an image object, not a
																	// webpage link with a thumbnail.
																	WXImageObject imgObj = new WXImageObject(
																			bit);
																	WXMediaMessage msg = new WXMediaMessage(
																			imgObj);
																	msg.mediaObject = imgObj;
																	msg.title = dp.getNameVal("cop");
																	msg.description = dp.getVal("cap");
																	SendMessageToWX.Req req = new SendMessageToWX.Req();
																	req.transaction = Share
																			.buildTransaction("img");
																	req.message = msg;
																	// WXSceneTimeline posts to the user's timeline
																	// instead of a chat.
																	req.scene = SendMessageToWX.Req.WXSceneTimeline;
																	boolean send = api
																			.sendReq(req);
																	if (send) {
																		KKLog.i(SameTGDetailActivity.this,
																				TAG,
																				"=====微信朋友圈发送成功===");
																	}
																}
															}.start();
														} else {
															// Same download prompt as the chat branch, but built
															// from resource ids instead of resolved strings.
															new AlertDialog.Builder(
																	SameTGDetailActivity.this)
																	.setTitle(
																			R.string.dialog_title)
																	.setMessage(
																			R.string.share_no_wechat)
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
													}
												}
											})
									.setNegativeButton(R.string.dialog_cancel,
											null).show();
							break;
						}						
					}else{
						// Flag 11 marks the login as coming from the deal detail page, matching
						// the buy button.
						Intent intent1 = new Intent(SameTGDetailActivity.this, LoginActivity.class);
						intent1.putExtra("flag", 11); // 标示从团购详情页跳到登陆页
					    startActivity(intent1);					
					}
					
				} catch (Exception e) {
					// Any exception in the tap handling is printed and swallowed, so the screen
					// stays open. An example is dp still being null before the detail reply
					// arrives.
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Records share points for the stored "phone" user. i == 1 sends one channel and delivers the
	 * reply to case 2; i == 2 sends the other channel and delivers it to case 3. Any other i
	 * builds the call but never sends it.
	 */
	private void addIntegration(int i) {
		Kktv4Call accumulateCall = new Kktv4Call("Distro.HT.TradeAccumulate");
		accumulateCall.pushReqVar("userName", readInfos("phone"));
		accumulateCall.pushReqVar("type", "android");
		accumulateCall.pushReqVar("copNo", "2318");

		if (i == 1) {
			accumulateCall.pushReqVar(
					"remark",
					"新浪微博分享获赠2分");
			accumulateCall.pushReqVar("channel", "sina");
			accumulateCall.asyncSend(handler, 2);
		} else if (i == 2) {

			accumulateCall.pushReqVar("remark",
					"腾讯微博分享获赠2分");
			accumulateCall.pushReqVar("channel", "QQ");

			accumulateCall.asyncSend(handler, 3);
		}

	}

	private void LoadSinaDate() {
	}

	private void LoadTencentDate() {
	}

	/**
	 * Backs the share grid with one Picture per entry in images.
	 */
	class PictureAdapter extends BaseAdapter {
		private List<Picture> pictures = new ArrayList<Picture>();
		/**
		 * 数据源 适配器通过LayoutInflater为每一个Item获取对应的View对象,
		 * 其代表了GirdView之中的单个组件.
		 */
		private LayoutInflater inflater;

		/**
		 * 构造函数，初始化 LayoutInflater
		 */
		public PictureAdapter(String[] title, int[] images, Context context) {
			inflater = LayoutInflater.from(context);
			// Loops over images.length, so title must have at least as many entries or indexing
			// throws. Here both arrays have three.
			for (int i = 0; i < images.length; i++) {
				Picture picture = new Picture(title[i], images[i]);
				pictures.add(picture);
			}
		}

		/**
		 * 得到Item的数量
		 */
		@Override
		public int getCount() {
			return (pictures != null) ? pictures.size() : 0;
		}

		/**
		 * 得到Item代表的对象
		 */
		@Override
		public Object getItem(int position) {
			// Throws for a position outside 0..getCount()-1.
			return pictures.get(position);
		}

		/**
		 * 得到Item的id
		 */
		@Override
		public long getItemId(int position) {
			// The row id is simply the position, so onItemClick's id and position agree.
			return position;
		}

		/**
		 * 得到每个View视图
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycles row views. A new view is inflated only when convertView is null, and its
			// ViewHolder is stored as the tag so later binds skip findViewById.
			ViewHolder viewHolder = null;
			if (convertView == null) {
				// 获得view对象
				convertView = inflater.inflate(R.layout.share_grideview_item,
						null);
				// 初始化容器
				viewHolder = new ViewHolder();
				// 容器内放入view
				viewHolder.title = (TextView) convertView
						.findViewById(R.id.grideview_item_text);
				viewHolder.image = (ImageView) convertView
						.findViewById(R.id.grideview_item_image);
				// The tag is what the else branch reads back. A recycled view without this tag
				// would not yield a ViewHolder.
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// 设置view对象
			viewHolder.title.setText(pictures.get(position).getTitle());
			// Set on every bind, so recycled rows never keep a different color.
			viewHolder.title.setTextColor(Color.BLACK);
			viewHolder.image.setImageResource(pictures.get(position)
					.getImageId());
			return convertView;
		}

		/**
		 * view容器，可以提高屏幕滑动时的流畅性
		 */
		class ViewHolder {
			public TextView title;
			public ImageView image;
		}

		/**
		 * GridView中Item展现的对象
		 */
		class Picture {
			private String title;
			private int imageId;

			public Picture() {

			}

			public Picture(String title, int imageId) {
				this.title = title;
				this.imageId = imageId;
			}

			public String getTitle() {
				return title;
			}

			public void setTitle(String title) {
				this.title = title;
			}

			public int getImageId() {
				return imageId;
			}

			public void setImageId(int imageId) {
				this.imageId = imageId;
			}

		}
	}

}
