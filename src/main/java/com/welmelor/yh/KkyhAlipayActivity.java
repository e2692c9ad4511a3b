/*
 * Places a coupon purchase order paid through Alipay and shows the payment pages in a WebView.
 * onCreate reads the offer and delivery details from the intent, findView fills the summary and
 * wires the buttons, and doAlipayOrder sends the order request. Its reply reaches the handler,
 * which stores stance and pvHash and only then calls setView to load the payment page with them.
 * Page loads decide when the page area is revealed and when the success panel appears. The
 * pay-success button then queries the trade detail by stance, retrying on error, and opens
 * GroupActivityDetail with the result.
 */
package com.welmelor.yh;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welmelor.basic.BasicActivity;
import com.welmelor.nv.Kktv4Call;
import com.welmelor.nv.Kktv4DP;
import com.welmelor.nv.R;
import com.welmelor.order.GroupActivityDetail;
import com.welmelor.widget.OpenProgress;

import java.text.SimpleDateFormat;

public class KkyhAlipayActivity extends BasicActivity {
	private static String TAG = KkyhAlipayActivity.class.getSimpleName();
	private WebView alipay;
	private Intent intent;
	private String subject;
	private String copNameStr;
	private String remark;
	private String price;
	private String address;
	private String phone;
	private String reciver;
	private String stance;
	private String pvHash;
	private String url = "http://m.shop.example/v4/facility/alipay/purchase/startPage.php?";
	private ProgressDialog progressDialog;
	private Button paySuccess;
	AlertDialog dialog;
	OpenProgress openProgress;
	private WebSettings ws;
	/**
	 * Counts finished page loads whose URL contains "awid"; the page area is revealed when it
	 * reaches exactly 2, and it is never reset.
	 */
	int count = 0;
	/**
	 * Error replies to trade-detail requests since the pay-success button was last pressed; at 3
	 * the retries stop.
	 */
	int detailTries = 0;
	private LinearLayout layout;
	private String copImageUrl;
	private String copname;
	TextView copName;
	TextView yhName;
	TextView yhDetail;
	TextView yhPrice;
	LinearLayout alipayLayout;
	TextView yhTime;
	private static final int MSG_ALIPAY = 5;
	private static final int MSG_ORDERALIPAY = 10;
	private static final int MSG_GROUP_DETAIL = 15;
	private String itemCode;
	private String copNo;
	private String memberID;

	private ImageButton alipayBack;
	
	private boolean flag=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kkyh_alipay);
		intent = getIntent();
		if (intent != null) {
			subject = intent.getStringExtra("yhname");
			copNameStr = intent.getStringExtra("copName");
			remark = intent.getStringExtra("remark");
			price = intent.getStringExtra("price");
			address = intent.getStringExtra("logiAddr");
			phone = intent.getStringExtra("logiMob");
			reciver = intent.getStringExtra("logiRecver");
			itemCode = intent.getStringExtra("itemCode");
			copNo = intent.getStringExtra("copNo");
			memberID = intent.getStringExtra("memberID");
		}

		findView();
		doAlipayOrder();

		// The payment area stays hidden behind the progress dialog until page loads in setView
		// reveal it.
		layout.setVisibility(View.GONE);
		openProgress = new OpenProgress(this,
				R.string.alipay_dialog_prompt);
		openProgress.showDialog();
	}
	
	@Override
	public void findView() {
		alipay = (WebView) findViewById(R.id.kkyh_alipay_web);
		paySuccess = (Button) findViewById(R.id.kkyh_alipay_success);
		alipayLayout = (LinearLayout) findViewById(R.id.alipay_layout);
		copName = (TextView) findViewById(R.id.alipay_cop_name);
		yhName = (TextView) findViewById(R.id.alipay_yh_name);
		yhDetail = (TextView) findViewById(R.id.alipay_yh_detail);
		yhPrice = (TextView) findViewById(R.id.alipay_yh_price);
		yhTime = (TextView) findViewById(R.id.alipay_yh_time);
		layout = (LinearLayout) findViewById(R.id.kkyh_alipay_layout);
		copName.setText(copNameStr);
		yhName.setText(subject);
		yhDetail.setText(remark);
		yhPrice.setText(price + getString(R.string.detail_yuan));
		alipayBack = (ImageButton) findViewById(R.id.alipay_back);
		alipayBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});

		paySuccess.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The new dialog replaces the field, so onBackPressed and the handler close this
				// one from now on.
				openProgress = new OpenProgress(KkyhAlipayActivity.this,"查看订单中...");
				openProgress.showDialog();
				// Reset so that each press gets three tries.
				detailTries = 0;
				getGroupDetail(stance);

			}
		});

	}

	@Override
	public void setView() {
		// Both values are set from the order reply, and setView is only called from that reply, so
		// they are filled by now.
		String str = "stanceNo=" + stance + "&stanceHash=" + pvHash;

		ws = alipay.getSettings();
		ws.setAllowFileAccess(false);
		ws.setJavaScriptEnabled(true);
		System.out.println("====url + str====" + (url + str));
		alipay.loadUrl(url + str);
		alipay.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				System.out.println("===onPageFinished===url===" + url);
				// Each index is -1 when the word is absent; the checks below use > 0, so a match
				// at position 0 does not count.
				int a = url.indexOf("result");
				int b = url.indexOf("success");
				int c = url.indexOf("awid");
				// the payment page is shown once the second "awid" page has loaded
				if (c > 0) {
					count++;
					if (count==2) {
						layout.setVisibility(View.VISIBLE);
						openProgress.closeDialog();
					}
				}
				// a "result ... success" url means the payment went through
				if (a > 0) {
					// Requires "success" after "result": for ".../result?status=success" a is
					// smaller than b and the success panel shows, while b of -1 or a "success"
					// before "result" shows nothing.
					if (b > a) {
						alipayLayout.setVisibility(View.VISIBLE);
						// The time shown is the device clock at the moment the result page
						// finished, not a time from the server.
						yhTime.setText(getTime(System.currentTimeMillis()));
						paySuccess.setVisibility(View.VISIBLE);
						alipay.setVisibility(View.GONE);
					}
				}
				System.out.println("========count===" + count + "=="+"c="+c);
				// A first page without "awid" reveals the area at once; once any "awid" page has
				// loaded, later pages without it change nothing here.
				if (c==-1) {
					if (count==0) {
						layout.setVisibility(View.VISIBLE);
					}
					
				}
			}

			@Override
			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link, redirects of the payment flow included, loads in this WebView;
				// returning true keeps the system from passing the URL to another app.
				view.loadUrl(url);
				return true;
			}

		});

	}

	@Override
	public void clickView() {

	}

	@Override
	protected void onResume() {
		super.onResume();
	
		// Message 20 closes the current progress dialog 1.5 seconds after every resume, including
		// the first one after onCreate and the return from GroupActivityDetail.
		Message msg = new Message();
		msg.what = 20;
		handler.sendMessageDelayed(msg, 1500);
	}

	private void getPayInfo() {
		Kktv4Call v4call = new Kktv4Call("Member.Req");
		v4call.pushReqVar("copNo", "" + copNo);
		v4call.pushReqVar("mobile", readInfos("phone"));
		v4call.pushReqVar("spec", "cop,copImage1");
		v4call.asyncSend(handler, MSG_ALIPAY);
	}
	
	
	
	private void getGroupDetail(String stanceNo) {
		Kktv4Call v4call = new Kktv4Call("Trade.Detail");
		v4call.pushReqVar("stanceNo", stanceNo);
		v4call.pushReqVar("spec", "log");
		v4call.asyncSend(handler, MSG_GROUP_DETAIL);
	}
	
	
	
	
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				paySuccess.setVisibility(View.VISIBLE);
				break;

			case MSG_ALIPAY:
				Kktv4Call v4call = (Kktv4Call) msg.obj;
				if (!v4call.tryAlertError()) {
					Kktv4DP dp = new Kktv4DP();
					dp.retrieveFromV4Call(v4call, "0");
					copname = dp.getNameVal("cop");
					copImageUrl = dp.getURLVal("copImage1");
					flag = true;
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
				}
				break;
			case MSG_ORDERALIPAY:
				Kktv4Call v4call2 = (Kktv4Call) msg.obj;
				System.out.println("====code====" + v4call2.code);
				if (!v4call2.tryAlertError()) {
					// stance and pvHash become the stanceNo and stanceHash query parameters in
					// setView, and stance is also the key for the trade-detail query.
					stance = v4call2.getVal("stance");
					pvHash = v4call2.getVal("pvHash");
					System.out.println("=======stance==" + stance + "===pvHash=="
							+ pvHash);
					setView();
				}
				break;
				
			case MSG_GROUP_DETAIL:
				Kktv4Call v4call3=(Kktv4Call)msg.obj;
				// On an error reply the same stance is queried again: errors on tries 1 and 2
				// resend, and the third closes the dialog and shows a toast instead.
				if (v4call3.tryAlertError()) {
					detailTries++;
					if (detailTries==3) {
						openProgress.closeDialog();
						Toast.makeText(KkyhAlipayActivity.this, "订单查询失败...", Toast.LENGTH_SHORT).show();
						return;
					}
					getGroupDetail(stance);
				}else{
					// The whole reply is flattened into one string and passed as the "data" extra;
					// the progress dialog is left open until onResume's delayed message closes it.
					String data=v4call3.flatten();
					Intent intent=new Intent();
					intent.putExtra("data", data);
					intent.setClass(KkyhAlipayActivity.this, GroupActivityDetail.class);
					startActivity(intent);
				}
				break;
			case 20:
				openProgress.closeDialog();
				break;
			}
		};

	};

	public void doAlipayOrder() {
		Kktv4Call v4call = new Kktv4Call("Common.Order");
		v4call.pushReqVar("copNo", copNo);
		v4call.pushReqVar("apiName2", "Trade.BuyCouponAlipay");
		// The item code is sent with this fixed suffix appended as is.
		v4call.pushReqVar("itemCode", itemCode + " 1,065009");
		// Only the first 10 characters of the subject are sent; for example, a 14-character
		// subject sends characters 0 to 9.
		v4call.pushReqVar("name", subject.substring(0, Math.min(10, subject.length())));
		v4call.pushReqVar("memberID", memberID);
		v4call.pushReqVar("logiAddr", address);
		v4call.pushReqVar("logiRecver", reciver);
		v4call.pushReqVar("logiMob", phone);
		v4call.pushReqVar("preview", "1");
		v4call.asyncSend(handler, MSG_ORDERALIPAY);
	}

	private String getTime(long time) {
		// Formats in the device's default time zone on a 24-hour clock; format receives the long
		// boxed as a Number and reads it as milliseconds since the epoch.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String time_temp = sdf.format(time);
		return time_temp;

	}

	@Override
	public void onBackPressed() {
		// A back press while the progress dialog shows only closes it; the next press finishes the
		// activity.
		if (openProgress != null && openProgress.isShowing()) {
			openProgress.closeDialog();
		} else {
			finish();
		}
	}
	
}
