/*
 * Shows the outcome of registering a scanned product code for points. onCreate takes the part of
 * the scanned "RESULT" extra after "PL", and loadScanInfo sends it in an asynchronous Common.Order
 * request. The reply arrives in handler on the main thread. handler hides the waiting layout and
 * then either shows a status message or calls setView, which reads the reply kept in the v4call
 * field. The two buttons return to the scanner or open the card screen for merchant 2976.
 */
package com.welmelor.scan;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welmelor.Zxing.CaptureActivity;
import com.welmelor.basic.BasicActivity;
import com.welmelor.card.CardTabActivity;
import com.welmelor.nv.Kktv4Call;
import com.welmelor.nv.Kktv4DP;
import com.welmelor.nv.R;
import com.welmelor.util.KKLog;

public class ScanActivity extends BasicActivity {

	private static final int MSG_SCANINFO = 1;
	private static final int MSG_ALIPAY = 5;

	private TextView copName;
	private TextView goodsName;
	private TextView count;
	private TextView sumCount;
	private Button buttonContinue;// 继续扫
	private Button buttonQuiry;// 积分查询
	private Intent intent;
	private String spc = "&api_name=Common.Order&copNo=2976&apiName2=Distro.LTKJ.ProdReg&prodNum=";
	private Kktv4DP dp;
	private String code;
	private int codeNum;
	private String codeStr;
	private LinearLayout resultLayout;// 扫描到结果时出现的布局
	private String copname;
	private String copImageUrl;
	private TextView scanedResult;// 扫描结果提示信息
	private TextView scanSuccess;// 扫描成功
	private ImageButton scanBack;// 返回按钮
	private RelativeLayout waitingLayout;// 等待加载的布局
	private TextView winText;// 里面的礼物
	/**
	 * Reply from the product-registration request. It is set in handler before setView reads it,
	 * so setView must not run earlier.
	 */
	Kktv4Call v4call;

	/**
	 * Indexed by extInfo minus one, so only extInfo values 1 to 4 select an entry.
	 */
	private String[] winTextArray = { "云杉", "眼霜", "专注", "20年" };
	private static String TAG = "ScanActivity";

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_SCANINFO:
				v4call = (Kktv4Call) msg.obj;
				KKLog.i(ScanActivity.this, TAG, "Async Return " + v4call.code);

				waitingLayout.setVisibility(View.GONE);

				// Codes 164 and 165 each map to their own fixed message and skip tryAlertError.
				// Any other code goes through tryAlertError, and only a reply with no error
				// reaches setView.
				if (v4call.code == 164) {
					scanedResult.setVisibility(View.VISIBLE);
					scanedResult.setText(R.string.scan_lt_text_scaned);
				} else if (v4call.code == 165) {
					scanedResult.setVisibility(View.VISIBLE);
					scanedResult.setText(R.string.scan_lt_no_found);
				} else {
					if (v4call.tryAlertError()) {
						// 如果返回错误信息 显示 扫描出错
						scanedResult.setVisibility(View.VISIBLE);
						scanedResult.setText(R.string.scan_lt_text_failure);
					} else {
						// 视图转换
						setView();
					}
				}
				break;

			case MSG_ALIPAY:
				Kktv4Call v4Call = (Kktv4Call) msg.obj;
				KKLog.i(ScanActivity.this, TAG, "Async Return " + v4Call.code);
				// Only a reply with no error is parsed. Row "0" of the reply supplies the cop name
				// and the copImage1 address.
				if (!v4Call.tryAlertError()) {
					Kktv4DP dp = new Kktv4DP();
					dp.retrieveFromV4Call(v4Call, "0");
					copname = dp.getNameVal("cop");
					copImageUrl = dp.getURLVal("copImage1");
				}
				break;
			}
		}
	};

	/**
	 * 获取商户信息
	 */
	private void getCopInfo() {
		// Requests the cop name and copImage1 for merchant 2976 and the stored phone. The reply is
		// handled under MSG_ALIPAY.
		Kktv4Call v4call = new Kktv4Call("Member.Req");
		v4call.pushReqVar("copNo", "2976");
		v4call.pushReqVar("mobile", readInfos("phone"));
		v4call.pushReqVar("spec", "cop,copImage1");
		v4call.asyncSend(handler, MSG_ALIPAY);
	}

	/**
	 * 获取积分代码
	 */
	private void loadScanInfo() {
		Kktv4Call v4call = new Kktv4Call("Common.Order");
		v4call.pushReqVar("spec", "mobile,cop,id");
		v4call.pushReqVar("copNo", "2976");
		v4call.pushReqVar("apiName2", "Distro.LTKJ.ProdReg");
		// code is the segment taken from the scanned text in onCreate.
		v4call.pushReqVar("prodNum", code);
		v4call.pushReqVar("type", "android");
		v4call.pushReqVar("userName", readInfos("phone"));
		v4call.asyncSend(handler, MSG_SCANINFO);
	}

	/**
	 * 初始化控件
	 */
	@Override
	public void findView() {
		copName = (TextView) findViewById(R.id.kkyh_scan_cop);
		goodsName = (TextView) findViewById(R.id.kkyh_scan_goods);
		count = (TextView) findViewById(R.id.kkyh_scan_count);
		sumCount = (TextView) findViewById(R.id.kkyh_scan_sumcount);
		buttonContinue = (Button) findViewById(R.id.kkyh_scan_continue);
		buttonQuiry = (Button) findViewById(R.id.kkyh_scan_quiry);
		// 扫描结果布局
		resultLayout = (LinearLayout) findViewById(R.id.kkyh_scan_result_layout);
		scanedResult = (TextView) findViewById(R.id.kkyh_scaned_result);
		scanSuccess = (TextView) findViewById(R.id.scan_success_text);
		scanBack = (ImageButton) findViewById(R.id.scan_back);
		waitingLayout = (RelativeLayout) findViewById(R.id.scan_waiting_layout);
		winText = (TextView) findViewById(R.id.scan_win_text);
	}

	/**
	 * 给控件进行布局
	 */
	@Override
	public void setView() {
		scanSuccess.setVisibility(View.VISIBLE);
		resultLayout.setVisibility(View.VISIBLE);
		// 商户名称
		copName.setText(v4call.getNameVal("cop"));
		goodsName.setText(v4call.getVal("prodName"));// 商品名称
		count.setText(v4call.getVal("tradePoints") + getResources().getString(R.string.more_integral_balance_text1));// 剩余积分
		sumCount.setText(
				v4call.getVal("ptBalance") + getResources().getString(R.string.more_integral_balance_text1));// 总共积分
		try {
			// extInfo 2 shows the second entry. An out-of-range or unreadable value throws; the
			// exception is caught and printed, and the text stays as laid out.
			winText.setText(winTextArray[v4call.getIntVal("extInfo") - 1]);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 给控件进行响应
	 */
	@Override
	public void clickView() {
		scanBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ScanActivity.this.finish();
			}
		});
	}

	/**
	 * 给控件点击事件
	 */
	private void buttonClicker() {
		buttonContinue.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				// Finishing before starting the scanner removes this screen, so going back from
				// the scanner does not return here.
				intent.setClass(ScanActivity.this, CaptureActivity.class);
				finish();
				startActivity(intent);
			}
		});
		buttonQuiry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Reuses the intent field, which replaces the launch intent read in onCreate.
				intent = new Intent();
				// 必须获取copNo
				intent.putExtra("copNo", "2976");
				intent.setClass(ScanActivity.this, CardTabActivity.class);
				ScanActivity.this.startActivity(intent);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan_result);
		intent = this.getIntent();
		if (intent != null) {
			codeStr = intent.getStringExtra("RESULT");
			// For "XPL123", code becomes "123". When "PL" appears twice, only the middle segment
			// is kept, and text without "PL" has no index 1.
			String[] parts = codeStr.split("PL");
			code = parts[1];
		}
		// findView must run before loadScanInfo and the click setup, because handler and the
		// listeners use the views it looks up.
		findView();
		loadScanInfo();
		buttonClicker();
		clickView();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onBackPressed() {
		ScanActivity.this.finish();
	}
}
