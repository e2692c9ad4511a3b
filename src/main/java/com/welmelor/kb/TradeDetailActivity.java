/*
 * Shows the details of one trade, named by the "stanceNo" extra. onCreate reads the extras, finds
 * the views and sets the title from flag (1 or 2 gives a different string). setView then sends a
 * "Trade.Detail" request. Its reply reaches the handler on the main thread, and setTradeDetail
 * copies the reply's fields into the text views, with fallbacks for an empty card number, discount
 * and remark.
 */
package com.welmelor.kb;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welmelor.basic.BasicActivity;
import com.welmelor.nv.Kktv4Call;
import com.welmelor.nv.R;

/**
 * 交易详情界面
 */
public class TradeDetailActivity extends BasicActivity {
	// 标银会
	private TextView copName;
	// 标银所在商户
	private TextView shopName;
	// 终端号
	private TextView TerminalNumber;
	// 卡号
	private TextView cardNum;
	// 操作员ID
	private TextView OperatorID;
	// 交易类型
	private TextView Type;
	// 原交易流水
	private TextView OldSerialNum;
	// 交易流水
	private TextView SerialNum;
	// 凭证号
	private TextView VoucherNum;
	// 时间
	private TextView Time;
	// 交易金额
	private TextView Amount;
	// 获取积分
	private TextView Integral;
	// 现金支付
	private TextView CashPayment;
	// 优惠折扣
	private TextView SaleDiscount;
	// 返回
	private ImageButton img_back;
	//备注
	private TextView Beizhu;
	// 获取上一个界面传过来的值
	private Intent intent;
	// 交易流水号
	private String stanceNo;

	private String card_num;
	/**
	 * 1 or 2 from the list screen that opened this one; it picks the title text.
	 */
	private int flag;
	private TextView tradeTitle;

	String spec = "cop, company, terminal, cardNo, opt, tradeType, cancelStance, stance, posStance, time, tradeAmount, tradePoints, tradeCash, enjoy,remark";
	private static final int MSG_LOADTRADEDETAIL = 2;
	/**
	 * Receives the asyncSend reply on the main thread, so setTradeDetail can change views
	 * directly.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_LOADTRADEDETAIL:
				Kktv4Call v4call = (Kktv4Call) msg.obj;
				setTradeDetail(v4call);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trade_detail);
		/**
		 * 拿到上一个界面传过来的值
		 */
		intent = getIntent();
		if (intent != null) {
			stanceNo = intent.getStringExtra("stanceNo");
			// Defaults to 0 when the extra is missing; then neither title branch runs and the
			// layout's own title text stays.
			flag = intent.getIntExtra("flag", 0);
		}
		Log.e("ff", "dfhfc");
		// Must run before the title is set and before setTradeDetail writes into the views.
		findView();
		if (flag == 1) {
			tradeTitle.setText(R.string.trade_detail_title1);// 积分交易
		} else if (flag == 2) {
			tradeTitle.setText(R.string.trade_detail_title2);// 额度沙交易
		}
		setView();
		clickView();
	}

	@Override
	public void clickView() {
		// 返回键
		img_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void findView() {
		// 标银
		copName = (TextView) findViewById(R.id.transaction_copname);
		// 店名
		shopName = (TextView) findViewById(R.id.transaction_shopname);
		// 终端号
		TerminalNumber = (TextView) findViewById(R.id.transaction_terminal_number);
		// 卡号
		cardNum = (TextView) findViewById(R.id.transaction_card_number);
		// 操作员ID
		OperatorID = (TextView) findViewById(R.id.transaction_operator_id);
		// 交易类型
		Type = (TextView) findViewById(R.id.transaction_type);
		// 原交易流水
		OldSerialNum = (TextView) findViewById(R.id.transaction_old_serial_num);
		// 交易流水
		SerialNum = (TextView) findViewById(R.id.transaction_serial_num);
		// 凭证号
		VoucherNum = (TextView) findViewById(R.id.transaction_voucher_num);
		// 交易时间
		Time = (TextView) findViewById(R.id.transaction_time);
		// 交易金额
		Amount = (TextView) findViewById(R.id.transaction_amount);
		// 交易积分
		Integral = (TextView) findViewById(R.id.transaction_integral);
		// 现金支付
		CashPayment = (TextView) findViewById(R.id.transaction_cash_payment);
		// 优惠折扣
		SaleDiscount = (TextView) findViewById(R.id.transaction_sale_discount);
		// 返回键控件事例
		img_back = (ImageButton) findViewById(R.id.accont_trade_back);
		//备注
		Beizhu=(TextView) findViewById(R.id.transaction_beizhu);
		tradeTitle = (TextView) findViewById(R.id.trade_title);

	}

	/**
	 * 获取交易详情
	 */
	public void loadTradeDetail() {
		Kktv4Call v4call = new Kktv4Call("Trade.Detail");
		v4call.pushReqVar("stanceNo", stanceNo);
		// The reply arrives later under MSG_LOADTRADEDETAIL and is handed to setTradeDetail.
		v4call.asyncSend(handler, MSG_LOADTRADEDETAIL);
	}

	/**
	 * Fills every field from one reply. Text fields are set directly, even when empty, except for
	 * the fallbacks below.
	 */
	public void setTradeDetail(Kktv4Call v4call) {
		copName.setText(v4call.getNameVal("cop"));
		shopName.setText(v4call.getNameVal("company"));
		TerminalNumber.setText(v4call.getVal("terminal"));
		// When the trade has no card number, the member's mobile value is shown in the card field.
		if (v4call.getNameVal("cardNo").equals("")) {
			cardNum.setText(v4call.getNameVal("mobile"));
		} else {
			cardNum.setText(v4call.getNameVal("cardNo"));
		}

		OperatorID.setText(v4call.getNameVal("opt"));
		Type.setText(v4call.getNameVal("tradeType"));
		OldSerialNum.setText(stanceNo);
		SerialNum.setText(stanceNo);
		VoucherNum.setText(v4call.getVal("posStance"));
		Time.setText(v4call.getVal("time"));
		Amount.setText(v4call.getVal("tradeAmount"));
		Integral.setText(v4call.getVal("tradePoints"));
		CashPayment.setText(v4call.getVal("tradeCash"));
		// An empty discount shows the shared no-data string instead of a blank.
		if (v4call.getVal("enjoy").equals("")) {
			SaleDiscount.setText(R.string.trade_detail_no_data);
		} else {
			SaleDiscount.setText(v4call
					.getVal("enjoy"));
		}

		// An empty remark is handled the same way, with the no-data string.
		if (v4call.getVal("remark").equals("")) {
			Beizhu.setText(R.string.trade_detail_no_data);
		} else {
			Beizhu.setText(v4call
					.getVal("remark"));
		}
	}

	@Override
	public void setView() {
		// The only thing this screen sets up from data is the single detail request.
		loadTradeDetail();
	}

}
