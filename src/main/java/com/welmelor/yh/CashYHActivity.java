/*
 * Shows one offer's detail screen and its purchase options. onCreate reads the sample ID, copNo
 * and flag from the launching intent, wires the views, then fires asynchronous CouponSample.Req
 * and Company.Req calls whose replies all come back to the shared handler. The detail reply fills
 * dp, the purchase-option list and the text fields, and sets isClicker. onResume sends Member.Req
 * while total is still -1, and that reply sets total. A tap on a purchase option acts only after
 * both have arrived, while the share grid sends dp's fields by SMS or through the WeChat SDK.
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
import com.welmelor.widget.DeleteLineTextView2;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.weibo.oauthv2.OAuthV2;

import java.util.ArrayList;
import java.util.List;

/**
 * This is for Cash Store details
 * <code>CashYHActivity</code> 
 *
 */
public class CashYHActivity extends BasicActivity{
	private Intent intent;
	private NetImageView image;
	private ImageButton shopmall_back;
	/**
	 * Sample ID from the csID extra, sent as sampleID in the detail request.
	 */
	private String id;
	private TextView time,count,title_name,price,remark,CopIntegralTitle, CommodityContent,taContent,copName,
					 CommodityName,IntegralContent,tfTuanExpiry,tfTuanTinyCap;	
	private DeleteLineTextView2 value;
	private Button buy,same,Exchange;
	/**
	 * copNo starts as the intent's extra and is replaced by the cop ID of the detail reply, so
	 * each request sends whichever value it holds when it runs; cpnList is copied from the same
	 * reply.
	 */
	private String copNo,actType,itemcode,cpnList;
	private String flagStr;
	private static String TAG ="ShopMall";	
	private static final int MSG_IS_MEMBER         = 10;
	private static final int MSG_SAME_SHOP         = 11;

	private static final int MSG_BUYFREE           = 20;
	private GridView gridview;
	private final int MSG_SHOPMALLINFO     = 4;//商家信息
	private final int KB_MSG_SHOPMALLINFO = 5;//商家信息
	public int REQUEST_CODE = 1;
	/**
	 * Share captions built in onCreate, index-aligned with images and with the grid positions
	 * handled in getgridview: 0 share title, 1 SMS, 2 WeChat.
	 */
	private String[] title;
	/*
	 * 分享的图片
	 */
	private int[] images = new int[] { R.drawable.weibo_icon,
			R.drawable.sms_icon,
			R.drawable.weixin_icon};
	/**
	 * Created in onCreate and used by both WeChat paths for the install check, the API level check
	 * and sendReq.
	 */
	private IWXAPI api ;//发送到微信

	/**
	 * Holds one Kktv4DP per entry under "0/activities" of the detail reply; setView creates it,
	 * the handler fills it, and the list click reads rows back from it.
	 */
	private Kktv4DPListAdapter adapter; //支付方式和列表适配器
	/**
	 * Null until a detail reply with a non-empty "0/name" arrives; both click listeners return
	 * early while it is null.
	 */
	private Kktv4DP dp;
	/**
	 * The intent's "flag" extra, 0 when absent; it is only handed to PayTypeAdapter.
	 */
	private int flag;
	private ListView lvPayType; //支付列表....
	private String MemberID;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("ccccccccccccccccccc");
		// Caption order must match images: share title, SMS text, WeChat.
		title=new String[] { getResources().getString(R.string.share_title)+
			       getResources().getString(R.string.share_to_title),
				   getResources().getString(R.string.share_message),
				   getResources().getString(R.string.share_wechat)+
				   getResources().getString(R.string.share_to_title)};
		api = WXAPIFactory.createWXAPI(this,"YOUR_WECHAT_APP_ID");
		setContentView(R.layout.shopmall_detail);
		intent=getIntent();	
		// Without extras, id and copNo stay null and flag stays 0.
		if(intent!=null){
			id=intent.getStringExtra("csID");
			flag  = intent.getIntExtra("flag",0);
			copNo =intent.getStringExtra("copNo");
		}
		// Order matters: findView binds the widgets, setView needs lvPayType to attach the
		// adapter, and clickView and getgridview then attach listeners to those same widgets.
		findView();
        setView();
        clickView();
        getgridview();
		// The spec names the fields the reply should carry; it arrives as KB_MSG_SHOPMALLINFO and
		// is read under the "0/" prefix.
		Kktv4Call v4call = new Kktv4Call("CouponSample.Req");
		System.out.println("ddddddddddddddddd");
		v4call.pushReqVar("spec", "master,cop,tinyCap,cap,detCap,count,rule,content,buy,face,expiry,copImage1,thumb2,itemcode,activities,cpnList");
		v4call.pushReqVar("sampleID",id);
		v4call.asyncSend(handler, KB_MSG_SHOPMALLINFO);
		// Sent right after the detail request, before its reply, so copNo here is still the
		// intent's value.
		loadStoreInfo();
	}

	/**
	 * 判断用户是否是会员
	 */
	public void isMember(){
		// Asks for a mobile-card membership at copNo; the MSG_IS_MEMBER reply stores its count in
		// total.
		Kktv4Call v4Call = new Kktv4Call("Member.Req");
		v4Call.pushReqVar("copNo",copNo);
		v4Call.pushReqVar("cardType","mobile");
		v4Call.asyncSend(handler,MSG_IS_MEMBER);
	}

	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// total stays -1 until a membership reply parses, so each resume asks again until then;
		// users who are not logged in are not asked, and the list click sends them to login.
		if(total == -1){
			if(readBooleanInfos("isLogin"))
				isMember();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void clickView() {
		shopmall_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CashYHActivity.this.finish();
			}
		});
		// The same button stays hidden until the Company.Req reply reports more than one company;
		// it opens CopCityActivity with the cop ID and cpnList from dp.
		same.setOnClickListener(new View.OnClickListener() {   		
			@Override 
			public void onClick(View v) {
				// dp is filled by the detail reply; until then there is nothing to look up
				if (dp == null)
					return;
		    	Intent intent = new Intent();   									   
		    	intent.setClass(CashYHActivity.this, CopCityActivity.class);
		    	intent.putExtra("copNo",dp.getIDVal("cop"));
		    	intent.putExtra("cpnList",dp.getVal("cpnList"));
		    	startActivity(intent);
			}
		});
		//购买
		lvPayType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    // Not logged in opens LoginActivity with flag 11. Logged in but detail or membership
		    // still unknown gives a loading toast. With total 0 and a type other than 54, a free
		    // option (buy 0) goes to doFreeBuy and a priced one is refused. A member tapping a
		    // free non-54 option gets detail_had_get. Everything else, including every type 54
		    // option, opens KkyhSVPTBuyActivity.
		    @Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				Kktv4DP kdp =  (Kktv4DP) adapter.getItem(position);
			    // buy must parse as a number; it is read before the login check, so every row
			    // needs it.
			    double buyCount = Double.parseDouble(kdp.getVal("buy"));
				if(readBooleanInfos("isLogin")){
					// Example: with isClicker true and total 0, a type 57 row with buy "0" reaches
					// doFreeBuy; the same row with total 2 shows detail_had_get; a type 54 row
					// with total 0 opens the buy screen.
					if(!isClicker || total < 0)
						Toast.makeText(CashYHActivity.this, R.string.kkyh_loading, Toast.LENGTH_SHORT).show();
					else if(total==0 && !"54".equals(kdp.getIDVal("type"))){ //不是会员不能买
						if(buyCount > 0)
						    Toast.makeText(CashYHActivity.this, R.string.detail_not_member, Toast.LENGTH_SHORT).show();
						else{ //免费的ACT调用免费购买代码
							doFreeBuy(kdp.getVal("itemcode"));
						}
					}
					else if (buyCount==0 && !"54".equals(kdp.getIDVal("type")))
					    Toast.makeText(CashYHActivity.this, R.string.detail_had_get, Toast.LENGTH_SHORT).show();
					else{
						// The row's type and name IDs are passed on as activityType and
						// activityID.
						Kktv4DP dp =  (Kktv4DP) adapter.getItem(position);
						Intent intent = new Intent();
						intent.setClass(CashYHActivity.this, KkyhSVPTBuyActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("activityType",dp.getIDVal("type"));
						bundle.putSerializable("activityID",dp.getIDVal("name"));
						intent.putExtras(bundle);
						startActivity(intent);
					}
				}else{
		    		   // flag 11 marks a login started from the purchase list; the share grid
		    		   // passes 10.
		    		   Intent intent = new Intent();   									   
					    intent.setClass(CashYHActivity.this, LoginActivity.class);
					    intent.putExtra("flag", 11);					    
					    startActivity(intent);
				}
			}
		});

	}
	//免费购买
	private void doFreeBuy(String code){
		// Places a free Trade.BuyCoupon order through Common.Order for the given item code, using
		// copNo and the stored phone; the MSG_BUYFREE reply shows a success or failure toast.
		Kktv4Call v4call = new Kktv4Call("Common.Order");
		v4call.pushReqVar("copNo",copNo);
		v4call.pushReqVar("itemCode",code);
		v4call.pushReqVar("mobile",readInfos("phone"));
		v4call.pushReqVar("apiName2","Trade.BuyCoupon");
		v4call.pushReqVar("free","1");
		v4call.asyncSend(handler,MSG_BUYFREE);
	}
	 @Override  
	 public void onBackPressed() {
		 finish( );
	 }  
	@Override
	public void findView() {
		shopmall_back  = (ImageButton) findViewById(R.id.shopmall_detail_back);//返回
		image=(NetImageView) findViewById(R.id.shopmall_detail_icon);//优惠图片
		title_name=(TextView) findViewById(R.id.shopmall_detail_title);
		remark=(TextView) findViewById(R.id.shopmall_detail_remark);
		same=(Button) findViewById(R.id.shopmall_detail_same);//附近同类商家
		gridview=(GridView)findViewById(R.id.shopmall_gridview);//分享到的地方


		tfTuanTinyCap=(TextView) findViewById(R.id.shopmall_tiny_cap);
		taContent=(TextView) findViewById(R.id.shopmall_detail_content);
		tfTuanExpiry=(TextView) findViewById(R.id.shopmall_detail_time);
		lvPayType = (ListView) findViewById(R.id.pay_type_list);        //购买所有Type列表
	}
	@Override
	public void setView() {
		// Created before clickView runs and before any reply can arrive, so the handler and the
		// list listener find an adapter.
		adapter  = new PayTypeAdapter(this,R.layout.pay_item,flag);
		lvPayType.setAdapter(adapter);
	}

	public void setDetailData() {
		// Needs dp filled, and is called only from the handler after that. An empty thumb2 leaves
		// the image as laid out; each \r in the texts becomes \n so those breaks show as new
		// lines.
		if(!"".equals(dp.getURLVal("thumb2")))
			image.setImageUrl(dp.getURLVal("thumb2"));
		tfTuanTinyCap.setText(dp.getNameVal("name"));//活动名字
		title_name.setText(dp.getVal("cap").replace('\r', '\n'));//活动介绍
		remark.setText(dp.getVal("rule").replace('\r', '\n'));//使用规则
		taContent.setText(dp.getVal("content").replace('\r', '\n'));
	}

	//按所有条目的高度撑开列表
	private void setListViewHeight(ListView listView, int extHeight) {
		// Sizes the list to show every row at once: each row is built and measured unconstrained
		// (a spec of 0 is unspecified), then row heights, vertical margins, dividers between rows
		// and extHeight are summed.
		ListAdapter listAdapter = listView.getAdapter();
		// An empty or missing adapter leaves the height unchanged.
		if (listAdapter == null || listAdapter.getCount() == 0)
			return;
		int totalHeight = 0;
		int len = listAdapter.getCount();
		for (int i = 0; i < len; i++) {
			View listItem = listAdapter.getView(i, null, listView);
			if (listItem != null) {
				listItem.measure(0, 0);
				totalHeight += listItem.getMeasuredHeight();
			}
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// The cast needs the list's layout params to carry margins, which its parent layout
		// decides.
		ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
		// Example: three rows of 60 px, 1 px dividers, no margins and extHeight 40 give 180 + 2 +
		// 40 = 222 px.
		params.height = totalHeight + margins.topMargin + margins.bottomMargin
				+ listView.getDividerHeight() * (listAdapter.getCount() - 1) + extHeight;
		listView.setLayoutParams(params);
	}

	/**
	 * Created on the main thread, so replies are handled there and may touch views; each case
	 * casts msg.obj to the Kktv4Call that was sent with that code.
	 */
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			     case MSG_SAME_SHOP:
				    	Kktv4Call v4call= (Kktv4Call) msg.obj;
				    	// Counts companies returned by loadStoreInfo; the same button appears only
				    	// when there is more than one.
				    	totalSame = v4call.getIntVal("total");
					    if(totalSame > 1)
					        same.setVisibility(View.VISIBLE);
					    break;
			     case MSG_SHOPMALLINFO:
				    	Kktv4Call v4call6= (Kktv4Call) msg.obj;
				    	KKLog.e(CashYHActivity.this, TAG,"======code====="+v4call6.code);
				    	if(!v4call6.getVal("0/name").equals("")){
				    		dp = new Kktv4DP();
				    		dp.retrieveFromV4Call(v4call6, "0");
				    		copNo = dp.getIDVal("cop");
				    		Log.e(TAG,"========MSG_SHOPMALLINFO走这条线==");
				    		isClicker = true;
				    		setDetailData();
				    	}
				    	break;
			     case KB_MSG_SHOPMALLINFO:
				    	Kktv4Call v4call1= (Kktv4Call) msg.obj;
				    	KKLog.e(CashYHActivity.this, TAG,"======code====="+v4call1.code);
				    	// An empty "0/name" means no sample came back; dp, the list and isClicker
				    	// are then left as they were.
				    	if(!v4call1.getVal("0/name").equals("")){
				    		dp = new Kktv4DP();
				    		dp.retrieveFromV4Call(v4call1, "0");
				    		// From here on copNo is the cop ID of the reply, not the intent's
				    		// value.
				    		copNo = dp.getIDVal("cop");
				    		cpnList = dp.getVal("cpnList");
					    	int i =0;
					    	// Activities are read by index from 0 until the first entry with an
					    	// empty name; names at 0 and 1 and none at 2 add two rows.
					    	while(!v4call1.getVal("0/activities/"+i+"/name").equals("")){
					    		Kktv4DP dp = new Kktv4DP();
					    		dp.retrieveFromV4Call(v4call1, "0/activities/"+i);
					    		adapter.add(dp);
					    		i++;
					    	}
					    	adapter.notifyDataSetChanged(); //赠加以知显示上支付方式
					    	// Resizing follows notifyDataSetChanged so the new rows are measured;
					    	// 40 is extra height added to the sum.
					    	setListViewHeight(lvPayType, 40);
	 						isClicker = true;
					        setDetailData();
				    	}
				        break;	
				     case MSG_IS_MEMBER:
						 	Kktv4Call v4call2= (Kktv4Call) msg.obj;
						 	KKLog.e(CashYHActivity.this, TAG,"======code====="+v4call2.code);
						 	// When tryAlertError returns false, total becomes the reply's count,
						 	// which the list click reads as 0 for no membership and above 0 for a
						 	// member.
						 	if(!v4call2.tryAlertError()){
					    		total  = Integer.parseInt(v4call2.getVal("total"));
						 	}	
				        break;	
					 case MSG_BUYFREE:
						 	Kktv4Call v4call5=(Kktv4Call)msg.obj;
						 	// Reply to doFreeBuy; only the toast differs between outcomes.
						 	if(v4call5.tryAlertError()){
						 		Toast.makeText(CashYHActivity.this,R.string.detail_get_failure,Toast.LENGTH_SHORT).show();
						 	}else{
								KKLog.e(CashYHActivity.this, TAG, "======code=====" + v4call5.code);
						 		Toast.makeText(CashYHActivity.this,R.string.detail_get_success,Toast.LENGTH_SHORT).show();
						 	}
						 break;
						 /*
						  * 现新浪微博分享的回调
						  */
					 case 1 :
						 // Reply to addIntegration(1): when tryAlertError returns false, code 0
						 // with a total under 6 shows the points toast and anything else
						 // share_full_message; total 5 gives the points toast, total 6 the full
						 // one.
						 Kktv4Call v4call3=(Kktv4Call)msg.obj;
						 KKLog.e(CashYHActivity.this, TAG, "======code=====" + v4call3.code);
						 if(!v4call3.tryAlertError()){
							 totalCount = v4call3.getIntVal("total");
							 if(v4call3.code == 0&&totalCount<6){
									Toast.makeText(CashYHActivity.this,getString(R.string.more_share_sina_title)+getString(R.string.share_obtain) ,Toast.LENGTH_LONG).show();
							 }
							 else {
									Toast.makeText(CashYHActivity.this,R.string.share_full_message,Toast.LENGTH_LONG).show();
								}
						 }
						 break;

						 /*
						  * 腾迅微博分享的回调
						  */
					 case 2 :
						 // Reply to addIntegration(2), with the same rule as case 1 but without
						 // the tryAlertError check, so a nonzero code reaches share_full_message.
						 Kktv4Call v4call4=(Kktv4Call)msg.obj;
						 Log.e(TAG, "weibo" + v4call4.code);
						 totalCount = v4call4.getIntVal("total");
						 if(v4call4.code == 0&&totalCount<6)
											Toast.makeText(CashYHActivity.this,getString(R.string.more_share_tencent_title)+getString(R.string.share_obtain) ,Toast.LENGTH_LONG).show();
						 else{
											Toast.makeText(CashYHActivity.this,R.string.share_full_message,Toast.LENGTH_LONG).show();
						 }
						 break;
			}
		}

	};
	public void loadStoreInfo()
	{
		// Requests the first 10 companies for copNo in the stored city; the reply only decides
		// whether the same button shows.
		Kktv4Call v4call = new Kktv4Call("Company.Req");
		v4call.pushReqVar("copNo",copNo);
		v4call.pushReqVar("count",  "10");
		v4call.pushReqVar("cityNo",  readInfos("citycode"));
		v4call.pushReqVar("start",  "0");
		v4call.asyncSend(handler, MSG_SAME_SHOP);		
	}
	class PayTypeAdapter extends Kktv4DPListAdapter{
		/**
		 * Stored from the constructor; renderView does not read it.
		 */
		int flag;
		public  PayTypeAdapter(Context activity,int viewID,int adapterFlag){
            super(activity,viewID);
            flag  = adapterFlag;
		}
		@Override
		public View renderView(int position, View convertView, Kktv4DP dp) {
	    	 TextView lbActivityType = (TextView)convertView.findViewById(R.id.activity_type);
	    	 TextView lbActivityName = (TextView)convertView.findViewById(R.id.activity_name);
	    	 TextView lbGoodPrice    =  (TextView)convertView.findViewById(R.id.good_price);
	    	 TextView lbExpiry       =  (TextView)convertView.findViewById(R.id.expiry);
	    	 TextView lbGoodBuyCount =  (TextView)convertView.findViewById(R.id.good_buy_count);
	    	 TextView lbShow         =  (TextView)convertView.findViewById(R.id.good_price_text);
	         // type must be numeric. Types 54 and 60 show buy with the detail_yuan suffix, 57 and
	         // 55 with more_integral_balance_text1; for 57, 55 and 60 a buy of 0 shows the free
	         // label and hides good_price_text instead, and any other type leaves both labels
	         // unset.
	         switch(Integer.parseInt(dp.getIDVal("type"))){
	        		 case 54:
				         lbActivityType.setText(R.string.detail_tuan);
				         lbGoodPrice.setText((dp.getVal("buy"))+getString(R.string.detail_yuan));
	        		     break;
	        		 case 57:
	        			 lbActivityType.setText(R.string.integral_type1);
	        			 if(Double.parseDouble(dp.getVal("buy"))>0){
	        			      lbGoodPrice.setText(dp.getVal("buy")+getString(R.string.more_integral_balance_text1));
	        			 }else{
		     				   lbGoodPrice.setText(R.string.detail_free_action);
		     				   lbShow.setVisibility(View.GONE);
	        			 }
	        			 break;
	        		 case 55:
	        			 lbActivityType.setText(R.string.integral_type2);
	        			 if(Double.parseDouble(dp.getVal("buy"))> 0){
	     				    lbGoodPrice.setText(dp.getVal("buy")+getString(R.string.more_integral_balance_text1));
	        			 }else{
	     				   lbGoodPrice.setText(R.string.detail_free_action);
	     				   lbShow.setVisibility(View.GONE);
	        			 }
		     			 break;
	        		 case 60:
	        			 lbActivityType.setText(R.string.detail_value);
	        			 if(Double.parseDouble(dp.getVal("buy"))> 0)
	     				    lbGoodPrice.setText((dp.getVal("buy"))   +getString(R.string.detail_yuan));
	        			 else{
	     				   lbGoodPrice.setText(R.string.detail_free_action);
	     				  lbShow.setVisibility(View.GONE);
	        			 }
		     			 break;
	         }
			 lbActivityName.setText(dp.getNameVal("name"));
	    	 // Expiry text comes from Kktv4Util.diffTime with an empty first argument and the
	    	 // row's expiry value.
	    	 lbExpiry.setText(new Kktv4Util().diffTime("",dp.getVal("expiry")));
	         // purCount is shown as a whole number: "12.0" becomes 12, and fractions are cut
	         // toward zero.
	         double buyCount = Double.parseDouble(dp.getVal("purCount"));
	         int    buyCountInt = (int)buyCount;
	         lbGoodBuyCount.setText(""+buyCountInt);
	         return convertView;
		}
		
	}
	/**
	 * Feeds the share grid with one Picture per icon, captioned by the title at the same index.
	 */
	class PictureAdapter extends BaseAdapter{
		private List<Picture> pictures=new ArrayList<Picture>();
		private LayoutInflater inflater;
		public PictureAdapter(String []title,int[] images,Context context){
			inflater=LayoutInflater.from(context);;
			for(int i=0;i<images.length;i++){
				Picture picture=new Picture(title[i],images[i]);
				pictures.add(picture);
			}
		}
		@Override
		public int getCount() {
			return pictures!=null?pictures.size():0 ;
		}
		@Override
		public Object getItem(int position) {
			return pictures.get(position);
		}
		@Override
		public long getItemId(int position) {
			return  position;
		}
		@Override
		public View getView(int position, View convertView,ViewGroup parent) {
			ViewHolder viewHolder;
			// A new row is inflated and its views cached in a ViewHolder tag; a recycled row
			// reuses that tag and skips the lookups.
			if(convertView==null){
				convertView =inflater.inflate(R.layout.share_grideview_item, null);
				viewHolder= new  ViewHolder();
				viewHolder.title=(TextView)convertView.findViewById(R.id.grideview_item_text);
				viewHolder.image=(ImageView)convertView.findViewById(R.id.grideview_item_image);
				convertView.setTag(viewHolder);
			}
			else{
				viewHolder=(ViewHolder)convertView.getTag();
			}
			viewHolder.title.setText(pictures.get(position).getTitle());
			viewHolder.title.setTextColor(Color.BLACK);
			viewHolder.image.setImageResource(pictures.get(position).getImageId());
			return convertView;
		}
		class ViewHolder{ 
			   public ImageView image;
			   public TextView title;
			}
		class Picture{
			private String title;
			private int imageId;
			
			public Picture(){}
			public Picture(String title,int imageId){
				this.title=title;
				this.imageId=imageId;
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

	private void LoadSinaDate() {
	}

	private  void  LoadTencentDate(){
	}

	private String SinagetToken;
	private String SinagetSecret;
	private String TencentToken;
	private String TencentSecret;
	private Boolean sinashare;
	private Boolean tencentshare;
	private String IntegralBalanceValue;
	private String TencentOpenid;
	private String TencentOpenkey;
	private String TencentAuthorizeCode;
	private String TencentAccessToken;
	/**
	 * -1 until a membership reply parses, then the member count; the list click treats below 0 as
	 * still loading and 0 as no membership.
	 */
	private int total = -1;
	/**
	 * Count from the share-points replies, compared against 6.
	 */
	private int totalCount;
	/**
	 * Set once a detail reply with a name arrives; the purchase list shows a loading toast until
	 * then.
	 */
	private boolean isClicker = false;
	/**
	 * Company count from the Company.Req reply.
	 */
	private int totalSame = 0;
	public OAuthV2 oAuth;
	private String strtencent="<a href=\"www.shop.example\">";

	/**
	 * Sends a Trade.Accumulate order for the stored phone with a fixed copNo; i picks the remark
	 * and the reply's message code (1, 2 or 3), and any other i builds the call without sending
	 * it.
	 */
	private void addIntegration(int i){
		Kktv4Call v4call = new Kktv4Call("Common.Order");
		v4call.pushReqVar("apiName2", "Trade.Accumulate");
		v4call.pushReqVar("userName", readInfos("phone"));
		v4call.pushReqVar("type", "android");
		v4call.pushReqVar("copNo","2318");
		if(i==1){
			v4call.pushReqVar("remark","新浪微博分享获赠2分");
			v4call.asyncSend(handler,1);
		}
		else if(i==2){
			v4call.pushReqVar("remark","腾讯微博分享获赠2分");
			v4call.asyncSend(handler,2);
		}
		else if(i==3){
			v4call.pushReqVar("remark","微信分享获赠2分");
			v4call.asyncSend(handler,3);
		}
	}	
	/**
	 * Binds the share grid: position 0 shows a not-yet-open toast, 1 opens the SMS composer, 2
	 * asks whether to send to a WeChat chat or to the timeline.
	 */
	private void getgridview() //分享的具体实现
	{
		PictureAdapter adapter=new PictureAdapter(title,images,this);			
		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
									long id) {
				// Sharing requires login; otherwise LoginActivity opens with flag 10. Nothing is
				// shared before the detail reply has filled dp.
				if (dp == null)
					return;
				if(readBooleanInfos("isLogin")){
					switch (position) {
						case 0:    //微博分享
							Toast.makeText(CashYHActivity.this, "功能暂未开放", Toast.LENGTH_SHORT).show();
							break;
						case 1://分享到手机短信
							Intent it = new Intent(Intent.ACTION_VIEW);
							// The body joins the cop name, tinyCap, cap and buy from dp; the
							// trailing text goes through Html.fromHtml, which drops the markup tag
							// before it is appended.
							it.putExtra("sms_body", "商户名："+dp.getNameVal("cop")+",商品名("+dp.getVal("tinyCap")+")、商品介绍("+dp.getVal("cap")+");只要("+dp.getVal("buy")+")积分即可兑换;通惠积分越玩越多,下载:"+Html.fromHtml("http://m.shop.example</a>"));
							// This MIME type opens the platform messaging composer with sms_body
							// prefilled.
							it.setType("vnd.android-dir/mms-sms");
							startActivity(it);
							break;
						case 2://分享到微信
							new android.app.AlertDialog.Builder(CashYHActivity.this)
									.setTitle(getString(R.string.share_to_where)+getString(R.string.share_wechat))
									.setIcon(android.R.drawable.ic_dialog_info)
									.setItems(new String[]{getString(R.string.share_to_where)+
											getString(R.string.share_wechat)+
											getString(R.string.share_wechat_friend),
											getString(R.string.share_to_where)+
													getString(R.string.share_wechat)+
													getString(R.string.share_wechat_group)}, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// which is the tapped dialog item: 0 a single chat, 1
											// the timeline.
											switch (which) {
												case 0:    //发送给微信好友
													// If WeChat is missing, a dialog offers to open a
													// download page instead.
													if(api.isWXAppInstalled())     // 判断是否安装微信
													{
														// the picture is fetched and the message sent on a worker thread
														new Thread() {
															public void run() {
																WXWebpageObject webpage = new WXWebpageObject();
																webpage.webpageUrl = "http://m.shop.example/a.php?id=2318";
																WXMediaMessage msg = new WXMediaMessage(webpage);
																msg.mediaObject = webpage;
																Bitmap bit2;
																try {
																	// The thumbnail is downloaded from thumb2 and scaled
																	// to 100 x 100; any exception falls back to the
																	// bundled th_icon, so this path always has a
																	// thumbnail.
																	String imageUrl = dp.getURLVal("thumb2");
																	bit2 = Share.scaleImg(Share.getBitmapFormURL(imageUrl), 100, 100);
																} catch (Exception e) {
																	e.printStackTrace();
																	bit2 = Share.scaleImg(BitmapFactory.decodeResource(getResources(), R.drawable.th_icon), 100, 100);
																}
																msg.thumbData = Share.bmpToByteArray(bit2, true);  // 设置缩略图片
																msg.title =dp.getNameVal("cop")+"("+ dp.getVal("tinyCap")+")";
																msg.description =dp.getVal("cap");
																SendMessageToWX.Req req = new SendMessageToWX.Req();
																req.transaction = Share.buildTransaction("webpage");
																req.message = msg;
																// WXSceneSession sends to a single chat; the
																// timeline branch differs mainly in WXSceneTimeline.
																req.scene = SendMessageToWX.Req.WXSceneSession;
																boolean send = api.sendReq(req);
																if (send) {
																	KKLog.e(CashYHActivity.this, TAG, "=======微信好友发送成功========");
																}
															}
														}.start();
													}else{
														new AlertDialog.Builder(CashYHActivity.this)
																.setTitle(R.string.dialog_title).setMessage(getString(R.string.share_no_wechat))
																.setIcon(android.R.drawable.ic_dialog_info)
																.setNegativeButton(getString(R.string.share_no), new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(DialogInterface dialog, int which) {
																		dialog.dismiss();
																	}
																})
																.setPositiveButton(getString(R.string.share_yes), new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(DialogInterface dialog, int which) {
																		// A yes answer opens the download page in a browser
																		// via ACTION_VIEW.
																		String strurl = "http://dldir1.qq.com/foxmail/weixin42android.apk";
																		Uri uri = Uri.parse(strurl);
																		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
																		startActivity(intent);
																	}
																}).show();
													}
													break;
												case 1:    //发送到朋友圈
													// The timeline needs both an installed app and a
													// supported API level of at least
													// TIMELINE_SUPPORTED_SDK_INT; failing either shows
													// the same install prompt.
													int wxSdkVersion = api.getWXAppSupportAPI();
													boolean has = api.isWXAppInstalled();
													if(has && wxSdkVersion >= com.tencent.mm.sdk.openapi.Build.TIMELINE_SUPPORTED_SDK_INT )     // 判断是否安装微信
													{
														// the picture is fetched and the message sent on a worker thread
														new Thread() {
															public void run() {
																WXWebpageObject webpage = new WXWebpageObject();
																webpage.webpageUrl = "http://m.shop.example/a.php?id=2318";
																WXMediaMessage msg = new WXMediaMessage(webpage);
																msg.mediaObject = webpage;
																String imageUrl = dp.getURLVal("thumb2");
																System.out.println(imageUrl);
																Bitmap bit2 = Share.scaleImg(Share.getBitmapFormURL(imageUrl), 100, 100);
																msg.thumbData=Share.bmpToByteArray(bit2, true);
																// Here the title also carries cap on a second line,
																// besides the description.
																msg.title =dp.getNameVal("cop")+"("+ dp.getVal("tinyCap")+")"+"\n"+dp.getVal("cap");
																msg.description =dp.getVal("cap");
																SendMessageToWX.Req req = new SendMessageToWX.Req();
																req.transaction = Share.buildTransaction("webpage");
																req.message = msg;
																req.scene = SendMessageToWX.Req.WXSceneTimeline;
																boolean send = api.sendReq(req);
																if (send) {
																	KKLog.e(CashYHActivity.this, TAG, "=======微信好友发送成功========");
																}
															}
														}.start();
													}else{
														new AlertDialog.Builder(CashYHActivity.this)
																.setTitle(R.string.dialog_title).setMessage(R.string.share_no_wechat)
																.setIcon(android.R.drawable.ic_dialog_info)
																.setNegativeButton(R.string.share_no, new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(DialogInterface dialog, int which) {
																		dialog.dismiss();
																	}
																})
																.setPositiveButton(R.string.share_yes, new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(DialogInterface dialog, int which) {
																		String strurl = "http://dldir1.qq.com/foxmail/weixin42android.apk";
																		Uri uri = Uri.parse(strurl);
																		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
																		startActivity(intent);
																	}
																}).show();
													}
													break;
												default:
													break;
											}
										}
									}).setNegativeButton(R.string.dialog_cancel,null).show();
							break;
					}
				}else{
					// flag 10 marks a login started from the share grid.
					Intent intent1 = new Intent(CashYHActivity.this, LoginActivity.class);
					intent1.putExtra("flag", 10);
					startActivity(intent1);
				}
			}	
		});	
}
}
