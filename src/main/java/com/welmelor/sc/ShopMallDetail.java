/*
 * Shows one points-mall item and lets the user buy it or share it. onCreate reads id, flag and
 * copNo from the launching intent and sets up the views and share clients. It then sends one of
 * two detail requests, chosen by flag and copNo, and a same-shop request. Replies reach the shared
 * Handler by message code: a detail reply fills dp, adds it as a row of the pay-type list, resizes
 * that list and fills the text views. The share grid, the list and the same-shop button all read
 * dp, so they act only after a detail reply has arrived.
 */
package com.welmelor.sc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welmelor.basic.BasicActivity;
import com.welmelor.http.NetImageView;
import com.welmelor.more.Share;
import com.welmelor.nv.Kktv4Call;
import com.welmelor.nv.Kktv4DP;
import com.welmelor.nv.Kktv4DPListAdapter;
import com.welmelor.nv.Kktv4Util;
import com.welmelor.nv.R;
import com.welmelor.set.LoginActivity;
import com.welmelor.util.KKLog;
import com.welmelor.v3.KkyhMainActivity;
import com.welmelor.widget.DeleteLineTextView2;
import com.welmelor.yh.CopCityActivity;
import com.welmelor.yh.KkyhSVPTBuyActivity;
import com.sina.weibo.sdk.WeiboSDK;
import com.sina.weibo.sdk.api.BaseResponse;
import com.sina.weibo.sdk.api.IWeiboAPI;
import com.sina.weibo.sdk.api.IWeiboDownloadListener;
import com.sina.weibo.sdk.api.IWeiboHandler;
import com.sina.weibo.sdk.api.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.utils.Util;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.weibo.oauthv2.OAuthV2;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements IWeiboHandler.Response so that onResponse receives Weibo share results, which
 * onCreate and onNewIntent pass on through responseListener.
 */
public class ShopMallDetail extends BasicActivity implements IWeiboHandler.Response{
	// 日志tag
	private static final String TAG = "ShopMallDetail";
	// 标题返回
	private ImageButton shopmall_back;
	// 封面图片
	private NetImageView image;
	// 标题
	private TextView title_name;
	// 兑换规则
	private TextView remark;
	// 同款
	private Button same;
	// 分享
	private GridView gridview;
	// 小标题
	private TextView tfTuanTinyCap;
	// 详细信息
	private TextView taContent;
	// 失效时间
	private TextView tfTuanExpiry;
	private Button Exchange;
	private DeleteLineTextView2 value;
	/**
	 * Parallel to title: PictureAdapter pairs both arrays by index, so this order fixes grid
	 * positions 0, 1 and 2, which the share click switch relies on.
	 */
	private int[] images = { R.drawable.weibo_icon, R.drawable.sms_icon,
			R.drawable.weixin_icon };// 获取图片的id
	/**
	 * Built in onCreate in the same order as images; it must have at least as many entries as
	 * images, because PictureAdapter reads title[i] for each image.
	 */
	private String[] title;// 获取图片的title
	// 从其他界面获取id值
	private String id;
	// v4
	private Kktv4DPListAdapter adapter;

	// 个人中心
	private TextView CopIntegralTitle;
	private TextView IntegralContent;

	// 商品信息
	private TextView CommodityName;
	private TextView CommodityContent;
	private TextView copName;
	/**
	 * The last item parsed from a detail reply. It is null until then and is shared by the
	 * Handler, setDetailData, the click listeners and the WeChat worker threads.
	 */
	private Kktv4DP dp;
	private Intent intent;
	private TextView count;
	private TextView price;
	private TextView time;
	private Button buy;
	/**
	 * Holds "total" from a share-reward reply; the Handler compares it with 6 to pick the toast.
	 */
	private int totalCount;
	private String itemcode;
	private String actType;
	// 卡卡通积分商城详情请求
	private final int MSG_SHOPMALLINFO = 4;
	// 本行积分商城详情请求
	private final int KB_MSG_SHOPMALLINFO = 5;
	private String flagStr;// 区分本行积分跟卡卡通积分入口请求的字符串
	/**
	 * Read from the launch intent, default 0. The value 12 or 10 selects the PointsMall detail
	 * request unless copNo is "2318". 12 also makes back simply finish, and 20 selects activity
	 * type 57 when buying.
	 */
	private int flag;//区分本行积分跟卡卡通积分入口标识
	/**
	 * Read from the launch intent; sent in the same-shop request and compared with "2318" when
	 * choosing the request, the buy type and the row label.
	 */
	private String copNo;//本行积分跟同一商户下的商品

	private String strtencent = "<a href=\"www.shop.example\">";
	
	/**
	 * Replies with this code are handled exactly like MSG_SHOPMALLINFO.
	 */
	public final int MSG_KKTPTMALL_INFO = 100;
	/**分享到微信*/
	private IWXAPI api;
	
	public int REQUEST_CODE = 0x01; 
	/** 新浪微博分享 **/
	IWeiboAPI weiboAPI;

	/**
	 * Lists one row per accepted detail reply; setListViewHeight resizes it after each row is
	 * added.
	 */
	private ListView lvPayType;

	/** 标记详细数据是否已加载 **/
	private boolean isClicker = false;
	/** 同品牌张数*/
	private int totalSame = 0;

	private String IntegralBalanceValue;
	/**
	 * These codes, together with 4, 5 and 100, must stay distinct, because the one Handler tells
	 * replies apart only by msg.what.
	 */
	private static final int MSG_SINA = 1;
	private static final int MSG_QQ = 2;
	private static final int MSG_SAME_SHOP = 10;
	private String TencentOpenid;
	private String TencentOpenkey;
	private String TencentToken;
	public OAuthV2 oAuth;
	private String MemberID;
	private Boolean tencentshare;
	private Boolean sinashare;
	private String SinagetToken;
	private String SinagetSecret;
	private String TencentAccessToken;
	private String TencentSecret;
	/**腾讯授权码*/
	private String TencentAuthorizeCode;
	
	/**
	 * 请求同款商户及商品列表
	 */
	public void loadStoreInfo() {
		// Asks for up to 10 entries from offset 0 for copNo in the city stored as "citycode". The
		// reply arrives as MSG_SAME_SHOP, and a total above 1 reveals the same button.
		Kktv4Call v4call = new Kktv4Call("Company.Req");
		v4call.pushReqVar("copNo", copNo);
		v4call.pushReqVar("count", "10");
		v4call.pushReqVar("cityNo", readInfos("citycode"));
		v4call.pushReqVar("start", "0");
		v4call.asyncSend(handler, MSG_SAME_SHOP);
	}
	/**
	 * 初始化新浪微博sdk
	 */
	private void ininWeiboSDK() {
		// Creates the Weibo client with the app key and attaches a listener that shows a toast
		// when the user cancels downloading the Weibo client.
		weiboAPI = WeiboSDK.createWeiboAPI(this, "WEIBO_APP_KEY");
		/** 注册取消下载微博客户端的监听 */
		weiboAPI.registerWeiboDownloadListener(new IWeiboDownloadListener() {
			@Override
			public void onCancel() {
				Toast.makeText(ShopMallDetail.this, "取消下载", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * 向新浪微博应用注册
	 */
	private void regWeibo() {
		// Needs weiboAPI, so onCreate calls ininWeiboSDK before this.
		weiboAPI.registerApp();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Labels for the Weibo, SMS and WeChat entries, in the same order as images.
		title = new String[]{getString(R.string.share_title) + getResources().getString(R.string.share_to_title), getResources().getString(R.string.share_message), getResources().getString(R.string.share_wechat) + getResources().getString(R.string.share_to_title)};
		// Created before any share click, because the WeChat branches call api without a null
		// check.
		api = WXAPIFactory.createWXAPI(this, "WECHAT_APP_ID");
        setContentView(R.layout.shopmall_detail);
        //新浪活动创建与初始化
        ininWeiboSDK();
		regWeibo();
		// Hands the launching intent to the Weibo SDK, so a share result that started this
		// activity reaches onResponse.
		weiboAPI.responseListener(getIntent(), this);
        // A missing extra leaves id or copNo null and flag 0; flag 0 selects the KKTPointsMall
        // request.
        intent = getIntent();
		if (intent != null) {
			id = intent.getStringExtra("id");
			flag = intent.getIntExtra("flag", 0);
			copNo = intent.getStringExtra("copNo");
		}

		// The order matters: setView and clickView use the views found here, and clickView and the
		// Handler use the adapter that setView creates.
		findView();
		setView();
		clickView();
		getgridview();
		// 获取详细信息
		if ((flag != 12) && (flag != 10)||"2318".equals(copNo)) {
			Kktv4Call v4call = new Kktv4Call("Complex.KKTPointsMall.Req");
			// Lists the fields the server should return; the PointsMall request further down also
			// asks for activities.
			v4call.pushReqVar("spec","master,cop,tinyCap,cap,detCap,count,rule,content,buy,face,expiry,copImage1,thumb2,itemcode");
			v4call.pushReqVar("id", id);
			v4call.asyncSend(handler, MSG_SHOPMALLINFO);
		} else{
			Kktv4Call v4call = new Kktv4Call("Complex.PointsMall.Req");
			v4call.pushReqVar("spec","master,cop,tinyCap,cap,detCap,count,rule,content,buy,face,expiry,copImage1,thumb2,itemcode,activities");
			v4call.pushReqVar("id", id);
			v4call.asyncSend(handler, KB_MSG_SHOPMALLINFO);
		}
		
		// Sent independently of the detail request, so the two replies can arrive in either order.
		loadStoreInfo();
	}

	/**
	 * Created while the activity is constructed on the main thread, so replies run on the UI
	 * thread and can touch views. Each reply carries its Kktv4Call in msg.obj.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_KKTPTMALL_INFO:
				Kktv4Call v4call = (Kktv4Call) msg.obj;
				Log.e(TAG,"Async Return " + v4call.code);
				// A reply is used only if row 0 has a non-empty name; otherwise nothing changes
				// and dp keeps its previous value.
				if (!v4call.getVal("0/name").equals("")) {
					dp = new Kktv4DP();
					dp.retrieveFromV4Call(v4call, "0");
					// Rows are appended and never cleared, so each accepted reply adds one more
					// row to the list.
					adapter.add(dp);
					adapter.notifyDataSetChanged();
					setListViewHeight(lvPayType, 40);
					isClicker = true;
					setDetailData();
					
				}
				break;
			// 新浪通知商品
			case MSG_SINA:
				v4call = (Kktv4Call) msg.obj;
				KKLog.i(ShopMallDetail.this, TAG, "Async Return " + v4call.code);
				// Code 0 with a total below 6 shows the points-obtained toast. A total of 6 or
				// more, or any non-zero code, shows the full message.
				totalCount = v4call.getIntVal("total");
				if(v4call.code == 0&& totalCount <6){
					Toast.makeText(ShopMallDetail.this, getString(R.string.more_share_sina_title) + getString(R.string.share_obtain), Toast.LENGTH_LONG).show();
				} else{
					Toast.makeText(ShopMallDetail.this,R.string.share_full_message, Toast.LENGTH_LONG).show();
				}
				break;
			// 腾讯通知商品
			case MSG_QQ:
				v4call = (Kktv4Call) msg.obj;
				KKLog.i(ShopMallDetail.this, TAG, "Async Return " + v4call.code);
				totalCount = v4call.getIntVal("total");
				if(v4call.code == 0 && totalCount <6){
					Toast.makeText(ShopMallDetail.this, getString(R.string.more_share_tencent_title) + getString(R.string.share_obtain), Toast.LENGTH_LONG).show();
				} else{
					Toast.makeText(ShopMallDetail.this,R.string.share_full_message, Toast.LENGTH_LONG).show();
				}
				break;
			case MSG_SHOPMALLINFO:
				Kktv4Call v4call1 = (Kktv4Call) msg.obj;
				Log.e(TAG, "Async Return " + v4call1.code);
				// Same steps as MSG_KKTPTMALL_INFO: parse row 0 into dp, append it, resize the
				// list, then fill the text views.
				if (!v4call1.getVal("0/name").equals("")) {
					dp = new Kktv4DP();
					dp.retrieveFromV4Call(v4call1, "0");
					adapter.add(dp);
					adapter.notifyDataSetChanged();
					setListViewHeight(lvPayType, 40);
					isClicker = true;
					setDetailData();
				}
				break;
			case KB_MSG_SHOPMALLINFO:
				Kktv4Call v4call2 = (Kktv4Call) msg.obj;
				Log.e(TAG, "Async Return " + v4call2.code);
				// Reply to the PointsMall request; handled the same way as the other detail
				// replies.
				if (!v4call2.getVal("0/name").equals("")) {
					dp = new Kktv4DP();
					dp.retrieveFromV4Call(v4call2, "0");
					adapter.add(dp);
					adapter.notifyDataSetChanged();
					setListViewHeight(lvPayType, 40);
					isClicker = true;
					setDetailData();
					
				}
				break;
			case MSG_SAME_SHOP:
				v4call = (Kktv4Call) msg.obj;
				// A total of 1 or less leaves the button at its layout visibility; for example, 3
				// makes it visible.
				totalSame = v4call.getIntVal("total");
				if(totalSame > 1){
					same.setVisibility(View.VISIBLE);
				}
				break;
			}
		}
	};
	
	@Override
	public void clickView() {
		// With flag 12 back just closes this screen. Otherwise it also opens the main activity
		// with selected set to 1.
		shopmall_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (flag == 12) {
					finish();
				} else {
					Intent intent = new Intent();
					intent.setClass(ShopMallDetail.this, KkyhMainActivity.class);
					finish();
					intent.putExtra("selected", 1);
					startActivity(intent);
				}
				
			}
		});
		same.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This reads dp, which is only assigned once a detail reply with a name has
				// arrived; until then the button does nothing.
				if (dp == null)
					return;
				Intent intent = new Intent();
				intent.setClass(ShopMallDetail.this, CopCityActivity.class);
				// Opens the city list for the company ID taken from dp's "cop" field.
				intent.putExtra("copNo", dp.getIDVal("cop"));
				startActivity(intent);
			}
		});
		lvPayType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Login state comes from the stored "isLogin" flag. Without login, LoginActivity
				// opens with flag 11 instead of the buy screen.
				if (!readBooleanInfos("isLogin")) {// 需要登录
					Intent intent = new Intent();
					intent.setClass(ShopMallDetail.this,LoginActivity.class);
					intent.putExtra("flag", 11);
					startActivity(intent);
				} else {
					// This local dp is the tapped row, not the field.
					Kktv4DP dp = (Kktv4DP) adapter.getItem(position);
					Intent intent = new Intent();
					intent.setClass(ShopMallDetail.this, KkyhSVPTBuyActivity.class);
					Bundle bundle = new Bundle();
					// Flag 20 or copNo "2318" sends activity type 57, and any other case sends 55;
					// both use the row's "name" ID as the activity ID.
					if (flag == 20||"2318".equals(copNo)) {
						bundle.putSerializable("activityType", "57");
						bundle.putSerializable("activityID",dp.getIDVal("name"));
					}else {
						bundle.putSerializable("activityType", "55");
						bundle.putSerializable("activityID",dp.getIDVal("name"));
					}
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});
	}
	//点击手机返回按键结束当前Activity，必要时回到主界面
	public void onBackPressed() {
		// Does not call super. Unless flag is 12, it also opens the main activity on tab 1, like
		// the back button.
		if (flag == 12) {
			finish();
		} else {
			finish();
			Intent intent = new Intent();
			intent.setClass(this, KkyhMainActivity.class);
			finish();
			intent.putExtra("selected", 1);
			startActivity(intent);
		}
	}

	@Override
	public void findView() {
		// 返回
		shopmall_back = (ImageButton) findViewById(R.id.shopmall_detail_back);
		// 封面图片
		image = (NetImageView) findViewById(R.id.shopmall_detail_icon);
		// 标题
		title_name = (TextView) findViewById(R.id.shopmall_detail_title);
		// 兑换规则
		remark = (TextView) findViewById(R.id.shopmall_detail_remark);
		// 同款
		same = (Button) findViewById(R.id.shopmall_detail_same);
		// 分享
		gridview = (GridView) findViewById(R.id.shopmall_gridview);
		// 小标题
		tfTuanTinyCap = (TextView) findViewById(R.id.shopmall_tiny_cap);
		// 详细信息
		taContent = (TextView) findViewById(R.id.shopmall_detail_content);
		// 剩余时间
		tfTuanExpiry = (TextView) findViewById(R.id.shopmall_detail_time);

		// Holds the pay-type rows that PayTypeAdapter renders.
		lvPayType = (ListView) findViewById(R.id.pay_type_list);

	}

	@Override
	public void setView() {
		// Receives flag so that each row can pick its type label.
		adapter = new PayTypeAdapter(this, R.layout.pay_item, flag);
		lvPayType.setAdapter(adapter);
	}

	/**
	 * Measures each row unconstrained with measure(0, 0) and sums the heights. It then adds both
	 * margins, one divider per gap and extHeight. Example: one 120 px row, margins 0 and 10,
	 * extHeight 40 gives 120+0+10+0+40 = 170. The layout params must be MarginLayoutParams, and an
	 * empty adapter leaves the height unchanged.
	 */
	private void setListViewHeight(ListView listView,int extHeight) {
		// 获取ListView对应的Adapter
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter != null && listAdapter.getCount() != 0) {
			int totalHeight = 0;
			final int len = listAdapter.getCount();
			for (int i = 0; i < len; i++) { // listAdapter.getCount()返回数据项的数目
				View listItem = listAdapter.getView(i, null, listView);
				if (listItem != null) {
					listItem.measure(0, 0); // 计算子项View 的宽高
					totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
				}
			}
			// 获取ListView的布局参数
			ViewGroup.LayoutParams params = listView.getLayoutParams();
			// 设置高度
			totalHeight += ((ViewGroup.MarginLayoutParams) params).topMargin;
			params.height = totalHeight
					+ ((ViewGroup.MarginLayoutParams) params).bottomMargin
					+ (listView.getDividerHeight() * (listAdapter.getCount() - 1))
					+ extHeight;

			listView.getDividerHeight();
			// listView.getDividerHeight()获取子项间分隔符占用的高度
			// params.height最后得到整个ListView完整显示需要的高度
			// 将ListView的布局参数设置为计算高度的布局参数
			listView.setLayoutParams(params);
		}
	}

	/**
	 * 设置详细数据
	 */
	public void setDetailData() {
		/**
		 * 封面图片
		 */
		if (dp.getURLVal("thumb2") != "") {
			// NetImageView loads the picture from the URL. getWebpageObj later reads back whatever
			// drawable this view holds.
			image.setImageUrl(dp.getURLVal("thumb2"));
		}
		// 小标题
		tfTuanTinyCap.setText(dp.getNameVal("name"));
		// 标题
		title_name.setText(dp.getVal("cap").replace('\r', '\n'));
		// 兑换规则
		remark.setText(dp.getVal("rule").replace('\r', '\n'));
		// 商品介绍
		taContent.setText(dp.getVal("content").replace('\r', '\n'));
	}

	/**
	 * Fills the share grid from title and images; the click position is the array index.
	 */
	private void getgridview() {
		PictureAdapter adapter = new PictureAdapter(title, images, ShopMallDetail.this);
		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				try {
					// Every share option requires login; without it, LoginActivity opens with flag
					// 10. Any exception thrown while building a share is printed and swallowed, so
					// a failure leaves the screen as it was. Nothing is shared before the detail
					// reply has filled dp.
					if (dp == null)
						return;
					if (readBooleanInfos("isLogin")) {
						switch (position) {
						// 微博
						case 0:
							// The Weibo entry only shows a not-yet-available toast.
							Toast.makeText(ShopMallDetail.this, "功能暂未开放",Toast.LENGTH_SHORT).show();
							break;
						// 短信
						case 1:
							// ACTION_VIEW with the mms-sms type and a sms_body extra opens the
							// messaging app with the text filled in. The text contains the
							// company, tinyCap, cap and buy points from dp.
							Intent it = new Intent(Intent.ACTION_VIEW);
							it.putExtra("sms_body", "商户名："+dp.getNameVal("cop")+",商品名("+dp.getVal("tinyCap")
															+ ")、商品介绍("+ dp.getVal("cap")+ ");"
															+ "只要("+dp.getVal("buy")+")积分即可兑换;"
															+ "通惠积分越玩越多,下载:"
															+ Html.fromHtml("http://m.shop.example/a.php?id=2318</a>"));
							it.setType("vnd.android-dir/mms-sms");
							startActivity(it);
							break;
						case 2:
							 // Offers two targets: item 0 sends to a WeChat chat and item 1 to the
							 // timeline.
							 new AlertDialog.Builder(ShopMallDetail.this).setTitle(getString(R.string.share_to_where) + getString(R.string.share_wechat))//设置对话框标题  
					         .setIcon(android.R.drawable.ic_dialog_info)
					         .setItems(new String[] { getString(R.string.share_to_where) + getString(R.string.share_wechat) + getString(R.string.share_wechat_friend), getString(R.string.share_to_where) + getString(R.string.share_wechat) + getString(R.string.share_wechat_group)}, new DialogInterface.OnClickListener() {  
					                      public void onClick(DialogInterface dialog, int which) {
					                    	  switch (which) {
											//微信好友
											case 0:
												// Sending requires the WeChat app. Without it, a
												// dialog offers a download page opened through
												// ACTION_VIEW.
												if (api.isWXAppInstalled()) {
													// the picture is fetched and the message sent on a worker thread
													new Thread() {
														public void run() {
															WXWebpageObject webpage = new WXWebpageObject();  
													        webpage.webpageUrl = "http://m.shop.example/a.php?id=2318";  
															WXMediaMessage msg = new WXMediaMessage(webpage);
															msg.mediaObject = webpage;
															// An empty thumb2 uses the bundled icon; otherwise
															// the image is downloaded, which is why this runs
															// off the UI thread. Either way it is scaled to
															// 100x100 before being converted to thumbData.
															String imageUrl = dp.getURLVal("thumb2");
															System.out.println(imageUrl);
															Bitmap bit2 = null;
															if("".equals(imageUrl)){
																bit2 = Share.scaleImg(BitmapFactory.decodeResource(getResources(),R.drawable.th_icon),100,100);
															}else {
																bit2 = Share.scaleImg(Share.getBitmapFormURL(imageUrl),100,100);
															}
															msg.thumbData = Share.bmpToByteArray(bit2,true);
															msg.title = dp.getNameVal("cop") + "(" + dp.getVal("tinyCap")+")";
															msg.description = dp.getVal("cap");
															SendMessageToWX.Req req = new SendMessageToWX.Req();
															req.transaction = Share.buildTransaction("webpage");
															req.message = msg;
															req.scene = SendMessageToWX.Req.WXSceneSession;
															// The result of sendReq is only logged; there is no
															// feedback on failure.
															boolean send = api.sendReq(req);
															if (send) {
																KKLog.i(ShopMallDetail.this, TAG, "微信发送成功");
															}
														}
													}.start();
												}else {
													new AlertDialog.Builder(ShopMallDetail.this)
													   .setTitle(R.string.dialog_title)
													   .setMessage(R.string.share_no_wechat)
													   .setIcon(android.R.drawable.ic_dialog_info)
													   .setNegativeButton(R.string.share_no,new DialogInterface.OnClickListener() {
														    public void onClick(DialogInterface dialog,int whichButton) {
														     dialog.dismiss();
														    }
													   })
													   .setPositiveButton(R.string.share_yes, new DialogInterface.OnClickListener() {
														    public void onClick(DialogInterface dialog,int whichButton) {
														     String strurl = "http://dldir1.qq.com/foxmail/weixin42android.apk";
														     Uri uri = Uri.parse(strurl);
														     Intent intent = new Intent(Intent.ACTION_VIEW, uri);
														     startActivity(intent);
														    }
													   }).show();
												}
												break;
											//微信朋友圈
											case 1:
												int wxSdkVersion = api.getWXAppSupportAPI();
												boolean has = api.isWXAppInstalled();
												// The timeline needs the app installed and a
												// supported API level of at least this value;
												// otherwise the same install dialog appears.
												if (has && wxSdkVersion >= 553779201) {
													// the picture is fetched and the message sent on a worker thread
													new Thread() {
														public void run() {
															WXWebpageObject webpage = new WXWebpageObject();  
													        webpage.webpageUrl = "http://m.shop.example/a.php?id=2318";  
															WXMediaMessage msg = new WXMediaMessage(webpage);
															msg.mediaObject = webpage;
															String imageUrl = dp.getURLVal("thumb2");
															System.out.println(imageUrl);
															Bitmap bit2 = null;
															if("".equals(imageUrl)){
																bit2 = Share.scaleImg(BitmapFactory.decodeResource(getResources(),R.drawable.th_icon),100,100);
															}else {
																bit2 = Share.scaleImg(Share.getBitmapFormURL(imageUrl),100,100);
															}
															msg.thumbData = Share.bmpToByteArray(bit2,true);
															// Unlike the chat share, the timeline title also
															// carries cap after a newline.
															msg.title = dp.getNameVal("cop") + "(" + dp.getVal("tinyCap")+ ")" + "\n" + dp.getVal("cap");
															msg.description = dp.getVal("cap");
															SendMessageToWX.Req req = new SendMessageToWX.Req();
															req.transaction = Share.buildTransaction("webpage");
															req.message = msg;
															req.scene = SendMessageToWX.Req.WXSceneTimeline;
															boolean send = api.sendReq(req);
															if (send) {
																KKLog.i(ShopMallDetail.this, TAG, "微信朋友圈分享成功");
															}
														}
													}.start();
												}else {
													new AlertDialog.Builder(ShopMallDetail.this)
													   .setTitle(R.string.dialog_title)
													   .setMessage(R.string.share_no_wechat)
													   .setIcon(android.R.drawable.ic_dialog_info)
													   .setNegativeButton(R.string.share_no,new DialogInterface.OnClickListener() {
														    public void onClick(DialogInterface dialog,int whichButton) {
														     dialog.dismiss();
														    }
													   })
													   .setPositiveButton(R.string.share_yes, new DialogInterface.OnClickListener() {
														    public void onClick(DialogInterface dialog,int whichButton) {
														     String strurl = "http://dldir1.qq.com/foxmail/weixin42android.apk";
														     Uri uri = Uri.parse(strurl);
														     Intent intent = new Intent(Intent.ACTION_VIEW, uri);
														     startActivity(intent);
														    }
													   }).show();
												}
												break;
											}
					                        }
					          }).setNegativeButton(R.string.dialog_cancel, null) 
					          .show();

							break;
						}
					}
					else {
						Intent intent = new Intent(ShopMallDetail.this,
								LoginActivity.class);
						intent.putExtra("flag", 10);
						startActivity(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}
		});
	}

	/**
	 * 根据微博客户端支持的版本选择多条或单条消息分享
	 */
	private void reqMsg(boolean hasText, boolean hasImage, boolean hasWebpage, boolean hasMusic, boolean hasVedio,
			boolean hasVoice) {
		// Needs weiboAPI from onCreate. At supported API level 10351 or higher it sends a
		// multi-message, below that a single message, and without support only a toast.
		if (weiboAPI.isWeiboAppSupportAPI()) {
			Toast.makeText(this, "当前微博版本支持SDK分享", Toast.LENGTH_SHORT).show();
			if (weiboAPI.getWeiboAppSupportAPI() >= 10351) {
				Toast.makeText(this, "当前微博版本支持多条消息，Voice消息分享", Toast.LENGTH_SHORT).show();
				reqMultiMsg(hasText, hasImage, hasWebpage, hasMusic, hasVedio, hasVoice);
			} else {
				Toast.makeText(this, "当前微博版本只支持单条消息分享", Toast.LENGTH_SHORT).show();
				reqSingleMsg(hasText, hasImage, hasWebpage, hasMusic, hasVedio, hasVoice);
			}
		} else {
			Toast.makeText(this, "当前微博版本不支持SDK分享", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 发送多条消息到微博
	 */
	private void reqMultiMsg(boolean hasText, boolean hasImage, boolean hasWebpage, boolean hasMusic, boolean hasVedio,
			boolean hasVoice) {
		// Of the flags, only hasWebpage changes what is sent.
		WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
		if (hasWebpage) {
			weiboMessage.mediaObject = getWebpageObj();
		}
		SendMultiMessageToWeiboRequest req = new SendMultiMessageToWeiboRequest();
		// The current time in milliseconds serves as the transaction ID.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.multiMessage = weiboMessage;
		weiboAPI.sendRequest(this, req);
	}

	/**
	 * 发送单条消息到微博
	 */
	private void reqSingleMsg(boolean hasText, boolean hasImage, boolean hasWebpage, boolean hasMusic, boolean hasVedio,
			boolean hasVoice) {
		WeiboMessage weiboMessage = new WeiboMessage();
		if (hasWebpage) {
			weiboMessage.mediaObject = getWebpageObj();
		}
		SendMessageToWeiboRequest req = new SendMessageToWeiboRequest();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = weiboMessage;
		weiboAPI.sendRequest(this, req);
	}

	private String getActionUrl() {
		// Appends the current time in milliseconds, so each call gives a different URL.
		return "http://sina.com?eet" + System.currentTimeMillis();
	}

	/**
	 * 构造微博网页分享对象，缩略图取封面图片
	 */
	private WebpageObject getWebpageObj() {
		WebpageObject mediaObject = new WebpageObject();
		mediaObject.identify = Util.generateId();
		mediaObject.title = "aaaaa";
		mediaObject.description = "bbbbb";
		// Casts the cover image's drawable to BitmapDrawable, so the cover must hold a bitmap for
		// this to work.
		BitmapDrawable bitmapDrawable = (BitmapDrawable) image.getDrawable();
		mediaObject.setThumbImage(bitmapDrawable.getBitmap());
		mediaObject.actionUrl = getActionUrl();
		mediaObject.defaultText = "webpage默认文案";
		return mediaObject;
	}
	
/**
 * 图片的适配器
 */	
class PictureAdapter extends BaseAdapter {

		/**
		 * Filled once in the constructor; getItem and getView index into it by grid position.
		 */
		private List<Picture> pictures = new ArrayList<Picture>();
		private LayoutInflater inflater;

		class Picture {
			private String title;
			private int imageId;

			public Picture() {
				super();
			}

			public Picture(String title, int imageId) {
				super();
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

		public PictureAdapter(String[] title, int[] images, Context context) {
			inflater = LayoutInflater.from(context);
			// Iterates over images.length and reads title[i] in step with it.
			for (int i = 0; i < images.length; i++) {
				Picture picture = new Picture(title[i], images[i]);
				pictures.add(picture);
			}

		}

		@Override
		public int getCount() {
			return pictures != null ? pictures.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return pictures.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Inflates a cell only when none is recycled and caches its two views in the tag;
			// recycled cells reuse them and just get new text and icon.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.share_grideview_item,
						null);
				viewHolder = new ViewHolder();
				viewHolder.title = (TextView) convertView.findViewById(R.id.grideview_item_text);
				viewHolder.image = (ImageView) convertView.findViewById(R.id.grideview_item_image);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.title.setText(pictures.get(position).getTitle());
			viewHolder.title.setTextColor(Color.BLACK);
			viewHolder.image.setImageResource(pictures.get(position).getImageId());
			return convertView;

		}

		class ViewHolder {
			public TextView title;
			public ImageView image;
		}

	}

	@Override
	public void onResponse(BaseResponse baseResp) {
		// Error codes 0, 1 and 2 show success, cancel and failure toasts; any other code shows
		// nothing.
		switch (baseResp.errCode) {
		// 成功
		case 0:
			
			Toast.makeText(this, "成功！！", Toast.LENGTH_LONG).show();
			break;
		// 取消
		case 1:
				
			Toast.makeText(this, "用户取消！！", Toast.LENGTH_LONG).show();
			break;
		// 失败
		case 2:

			Toast.makeText(this, baseResp.errMsg + ":失败！！", Toast.LENGTH_LONG).show();
			break;
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// setIntent makes getIntent return the new intent, so the Weibo response it carries
		// reaches onResponse.
		setIntent(intent);
		weiboAPI.responseListener(getIntent(), this);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	/**
	 * 获取新浪微博数据
	 */
	private void LoadSinaDate() {
	}
	/**
	 * 获取腾讯微博数据
	 */
	private void LoadTencentDate() {
	}
	
	/**
	 * 发送分享获赠积分的通知
	 * @param shareType
	 */
	private void addIntegration(int shareType) {
		// Reports a share reward for the stored phone number. Type 1 goes out as "sina" and
		// replies as MSG_SINA, type 2 as "QQ" and replies as MSG_QQ; any other type is built but
		// never sent.
		Kktv4Call v4call = new Kktv4Call("Distro.HT.TradeAccumulate");
		v4call.pushReqVar("userName", readInfos("phone"));
		v4call.pushReqVar("copNo","2318");
		v4call.pushReqVar("type", "android");
		// 新浪
		if (shareType == 1) {
			v4call.pushReqVar("remark", "新浪微博分享获赠2分");
			v4call.pushReqVar("channel", "sina");
			v4call.asyncSend(handler, MSG_SINA);
		// 腾讯
		} else if (shareType == 2) {
			v4call.pushReqVar("remark", "腾讯微博分享获赠2分");
			v4call.pushReqVar("channel", "QQ");
			v4call.asyncSend(handler, MSG_QQ);
		}
	}
	/**
	 * adapter
	 */
	class PayTypeAdapter extends Kktv4DPListAdapter {

		/**
		 * Copied from the constructor argument; inside this adapter it hides the activity's flag.
		 */
		int flag;

		public PayTypeAdapter(Context activity, int viewID, int flagValue) {
			super(activity, viewID);
			flag = flagValue;

		}

		@Override
		public View renderView(int position, View convertView, Kktv4DP dp) {
			TextView lbActivityType = (TextView) convertView.findViewById(R.id.activity_type);
			TextView lbActivityName = (TextView) convertView.findViewById(R.id.activity_name);
			TextView lbGoodPrice = (TextView) convertView.findViewById(R.id.good_price);
			TextView lbExpiry = (TextView) convertView.findViewById(R.id.expiry);
			TextView lbGoodBuyCount = (TextView) convertView.findViewById(R.id.good_buy_count);
			if (flag == 12&&!"2318".equals(copNo)) {
				lbActivityType.setText(R.string.integral_type2);
			} else {
				lbActivityType.setText(R.string.integral_type1);
			}

			lbGoodPrice.setText(dp.getVal("buy")+getString(R.string.more_integral_balance_text1));
			lbActivityName.setText(dp.getNameVal("name"));
			lbExpiry.setText(new Kktv4Util().diffTime("", dp.getVal("expiry")));
			lbGoodBuyCount.setText(dp.getVal("purCount"));
			return convertView;
		}

	}
}
