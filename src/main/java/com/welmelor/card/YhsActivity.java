/*
 * Shows a coupon's unused coupons, selected by the "copNo" extra, either as swipeable cards in a
 * ViewFlipper or as a ListView. onCreate looks up the views, creates the Handler, wires listeners
 * and sends one asynchronous "Coupon.Req" request. The Handler fills the shared datas list and
 * builds the first card. Flings, list taps and the toggle button all move the shared location
 * index and keep the flipper's displayed child matching it. Cards are built lazily by getView, so
 * flipper child i holds datas item i only while children are added in order.
 */
package com.welmelor.card;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.welmelor.basic.BasicActivity;
import com.welmelor.http.NetImageView;
import com.welmelor.nv.Kktv4Call;
import com.welmelor.nv.Kktv4DP;
import com.welmelor.nv.R;
import com.welmelor.util.KKLog;
import com.welmelor.widget.MyScrollView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 未使用优惠券详情。 需要的参数 copNo
 * 
 */
public class YhsActivity extends BasicActivity {
	private static final String TAG = "YhsActivity";
	/**
	 * Message code passed to asyncSend and matched in the Handler's switch to recognise the coupon
	 * list reply.
	 */
	public static final int MSG_LOADUNUSEDCOUPON = 17; // 消息：加载未使用优惠券

	private Handler handler;
	private Intent intent;
	ViewFlipper flipper;
	private View view;
	/**
	 * Prefix for the QR image; getView appends the coupon's "no" value and loads the result in the
	 * card's WebView.
	 */
	private String url = "http://chart.apis.google.com/chart?cht=qr&chs=200x200&chl=";
	GestureDetector detector;
	private ImageButton backButton;
	private Button changeButton;
	private BaseAdapter adapter;
	/**
	 * Offset sent as the "start" request parameter; the Handler adds one for each coupon it reads.
	 */
	private int start = 0;
	private String copNo;
	/**
	 * Shared by the flipper cards, the list adapter and the Handler, which is the only code that
	 * appends to it.
	 */
	List<Kktv4DP> datas = new ArrayList<Kktv4DP>();
	private MyScrollView myScrollView;
	LinearLayout layoutNoData;
	/**
	 * Order matters: 0 and 1 are used when swiping left (showNext), 2 and 3 when swiping right
	 * (showPrevious).
	 */
	Animation[] animations = new Animation[4];
	/**
	 * Minimum horizontal travel, in pixels, between the fling's start and end points before it
	 * counts as a swipe.
	 */
	final int FLIP_DISTANCE = 50;
	private ListView unyhListView;
	int mycount = 0;
	/**
	 * Index into datas of the coupon shown, which is also the flipper child index.
	 */
	private int location = 0;
	/**
	 * True while the card view is visible; false while the list is visible.
	 */
	private boolean changeFlag = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kkyh_unusedcoupondetail);
		intent = getIntent();
		if (intent != null) {
			copNo = intent.getStringExtra("copNo");
		}
		// Created before clickView, which hands this detector to the scroll view.
		detector = new GestureDetector(new CommonGestureListener());
		findView();
		setView();
		clickView();
		animations[0] = AnimationUtils.loadAnimation(this, R.anim.left_in);
		animations[1] = AnimationUtils.loadAnimation(this, R.anim.left_out);
		animations[2] = AnimationUtils.loadAnimation(this, R.anim.right_in);
		animations[3] = AnimationUtils.loadAnimation(this, R.anim.right_out);
		// Runs after findView, so the Handler that receives the reply already exists.
		loadUnUsedCouponList();
	}

	public void loadUnUsedCouponList() {
		Kktv4Call v4call = new Kktv4Call("Coupon.Req");
		v4call.pushReqVar("spec",
				"sample,rnum,copImage2,valueDesc,status,expiry,sampleRemark,no,sendTime,total");
		v4call.pushReqVar("cardCop", copNo);
		v4call.pushReqVar("activated", "1");
		// Page size of 10; "start" gives the offset within the full result.
		v4call.pushReqVar("endDate", "now");
		v4call.pushReqVar("count", "10");
		v4call.pushReqVar("start", start + "");
		v4call.asyncSend(handler, MSG_LOADUNUSEDCOUPON);
	}

	/**
	 * Precondition: location < datas.size(), since List.get throws for any other index.
	 */
	public void getView(int location) {
		view = LayoutInflater.from(this).inflate(
				R.layout.uncard_flipper_item, null);
		LinearLayout card = (LinearLayout) view
				.findViewById(R.id.flipper_card);
		card.setBackgroundResource(R.drawable.card_yh_bg);
		WebView qrWebView = (WebView) view.findViewById(R.id.qr_webview);
		qrWebView.setClickable(false);
		TextView yhCardTitle = (TextView) view.findViewById(R.id.card_yh_title);
		TextView yhCardName = (TextView) view.findViewById(R.id.card_yh_name);
		TextView yhCardDel = (TextView) view.findViewById(R.id.card_yh_detail);
		TextView coupenNum = (TextView) view.findViewById(R.id.kkyh_coupon_num);
		TextView endTime = (TextView) view.findViewById(R.id.card_yh_endtime);
		NetImageView cardIcon = (NetImageView) view
				.findViewById(R.id.card_yh_icon);
		Kktv4DP data = datas.get(location);
		// A coupon with an empty "copImage2" URL gets the bundled icon instead.
		if (!"".equals(data.getURLVal("copImage2"))) {
			cardIcon.setImageUrl(data.getURLVal("copImage2"));
		} else {
			cardIcon.setImageResource((R.drawable.th_icon));
		}
		yhCardTitle.setText(data.getNameVal("sample"));
		yhCardName.setText(data.getNameVal("sample"));
		yhCardDel.setText(data.getVal("sampleRemark"));
		coupenNum.setText(data.getVal("no"));
		// The expiry time is shortened to its date, for example "2011-08-11 12:12" becomes
		// "2011-08-11".
		endTime.setText(getTimeString(data.getVal("expiry"), "yyyy-MM-dd"));
		qrWebView.loadUrl(url + data.getVal("no"));

		// A card is added only when the slot is empty, so calling this again for a built index
		// adds no duplicate.
		if (flipper.getChildAt(location) == null) {
			flipper.addView(view, location);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches on the activity and on the scroll view both go to the same detector, so flings
		// work on either.
		return detector.onTouchEvent(event);
	}

	private View.OnTouchListener onTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return detector.onTouchEvent(event);
		}
	};

	class CommonGestureListener extends GestureDetector.SimpleOnGestureListener {
		/** 通过重载onFling 来完成 手势动作的侦听 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			boolean bl = false;

			// Example with 3 coupons, cards 0 and 1 built and 1 shown: location becomes 2, card 2
			// is built and showNext runs. On the next left swipe location is 3, no card is built
			// and the last-child check below puts it back to 2.
			if (e1.getX() - e2.getX() > FLIP_DISTANCE) {// 像左滑动
				location = location + 1;
				if (location < datas.size()) {
					getView(location);
				}

				// At the last built child the flipper stays put, and so does location.
				if (flipper.getDisplayedChild() == flipper.getChildCount() - 1) {
					location = location - 1;
					flipper.stopFlipping();
				} else {
					flipper.setInAnimation(animations[0]);
					flipper.setOutAnimation(animations[1]);
					flipper.showNext();
					bl = true;
				}
			} else if (e2.getX() - e1.getX() > FLIP_DISTANCE) {// 右滑
				// 判断何时停止滑动
				if (flipper.getDisplayedChild() == 0) {
					flipper.stopFlipping();
				} else {
					location = location - 1;
					flipper.setInAnimation(animations[2]);
					flipper.setOutAnimation(animations[3]);
					flipper.showPrevious();
					bl = true;
				}
			}

			return bl;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {

			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		@Override
		public boolean onDown(MotionEvent e) {

			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			super.onShowPress(e);
		}

		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		public boolean onSingleTapConfirmed(MotionEvent e) {
			return false;
		}
	}

	@Override
	public void clickView() {
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				YhsActivity.this.finish();
			}
		});

		changeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switches between card and list view; the button text names the view that the
				// next click will show.
				if (changeFlag) {
					changeButton.setText(R.string.show_qr);
					myScrollView.setVisibility(View.GONE);
					unyhListView.setVisibility(View.VISIBLE);
					// The list scrolls to the coupon currently shown as a card.
					unyhListView.setSelection(location);
					unyhListView.setSelected(true);
					changeFlag = false;
				} else {
					changeButton.setText(R.string.card_list);
					myScrollView.setVisibility(View.VISIBLE);
					unyhListView.setVisibility(View.GONE);
					// Depends on card number location already being built, which flings and list
					// taps ensure.
					flipper.setDisplayedChild(location);
					changeFlag = true;
				}
			}
		});

		unyhListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				// A tapped coupon may be far beyond the cards built so far.
				location = position;
				changeButton.setText(R.string.card_list);
				myScrollView.setVisibility(View.VISIBLE);
				unyhListView.setVisibility(View.GONE);
				changeFlag = true;
				try {
					// Builds every card from 0 through the tapped one, so flipper indexes match
					// datas indexes before setDisplayedChild.
					for (int j = 0; j <= location; j++) {
						getView(j);
					}
					getView(location);
					flipper.setDisplayedChild(location);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		myScrollView.setOnTouchListener(onTouchListener);
		myScrollView.setGestureDetector(detector);

	}

	@Override
	public void findView() {
		flipper = (ViewFlipper) findViewById(R.id.flipper);
		backButton = (ImageButton) findViewById(R.id.used_coupon_back);
		myScrollView = (MyScrollView) findViewById(R.id.card_yh_scroll);
		unyhListView = (ListView) findViewById(R.id.unyh_list);
		changeButton = (Button) findViewById(R.id.change_yh_list);
		layoutNoData = (LinearLayout) findViewById(R.id.used_layout_nodata);

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case MSG_LOADUNUSEDCOUPON:
					Kktv4Call v4call = (Kktv4Call) msg.obj;
					KKLog.e(YhsActivity.this, TAG, "Async Return " + v4call.code);
					// Results are read only when tryAlertError returns false.
					if (!v4call.tryAlertError()) {

						// 将所有返回的对象取出，放入datas
						int i = 0;
						// Items come back under keys "0/id", "1/id", and so on; the first index
						// whose id is empty ends the loop.
						while (!(v4call.getVal(i + "/id")).equals("")) {
							Kktv4DP app = new Kktv4DP();
							app.retrieveFromV4Call(v4call, i + "");
							datas.add(app);
							i++;
							start++;
						}

						// On a non-empty reply only the card at location is built, and the list
						// adapter is refreshed to the new size.
						if (datas.size() > 0) {
							getView(location);
							adapter.notifyDataSetChanged();
							myScrollView.setVisibility(View.VISIBLE);
						} else {
							LayoutInflater inflater = LayoutInflater
									.from(YhsActivity.this);
							View view = inflater.inflate(
									R.layout.card_layout_nodata, null);
							layoutNoData.setVisibility(View.VISIBLE);
							// FFlayoutParams is a field initializer, so it is already set when
							// this reply arrives.
							layoutNoData.addView(view, FFlayoutParams);
						}
					}
					break;
				default:
					break;
				}
			}
		};
	}
	private LinearLayout.LayoutParams FFlayoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);

	@Override
	public void setView() {
		adapter = new UNUsedGalleryAdapter();
		unyhListView.setAdapter(adapter);

	}

	class UNUsedGalleryAdapter extends BaseAdapter {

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

		ViewHolder view;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated and its ViewHolder is stored as the tag; recycled rows reuse
			// that holder from the tag.
			if (convertView == null) {
				LayoutInflater.from(YhsActivity.this).inflate(
						R.layout.used_gallery_item, null);
				convertView = LayoutInflater.from(YhsActivity.this).inflate(
						R.layout.kkyh_unusedcoupon_item, null);
				view = new ViewHolder();
				view.yhName = (TextView) convertView
						.findViewById(R.id.unusedcoupon_name);
				view.yhContent = (TextView) convertView
						.findViewById(R.id.unusedcoupon_content);
				view.yhOrder = (TextView) convertView
						.findViewById(R.id.unusedcoupon_order);
				convertView.setTag(view);
			} else {
				view = (ViewHolder) convertView.getTag();
			}
			Kktv4DP data = datas.get(position);
			view.yhName.setText(data.getNameVal("sample"));
			// The send time is reformatted, for example "2011-08-11 12:12" becomes "11-08-11
			// 12:12".
			view.yhOrder.setText(getString(R.string.conpun_order_time)
					+ getTimeString(data.getVal("sendTime"), "yy-MM-dd HH:mm"));
			// Shows the last four characters of "no", or all of a shorter one.
			view.yhContent.setText(getString(R.string.conpun_last_no)
					+ data.getVal("no").substring(Math.max(0, data.getVal("no").length() - 4), data.getVal("no").length())
					+ ","
					+ getResources().getString(
							R.string.conpun_endtime)
					+ getTimeString(data.getVal("expiry"), "yyyy-MM-dd"));
			return convertView;

		}
	}

	static class ViewHolder {
		TextView yhName;
		TextView yhContent;
		TextView yhOrder;
	}

	/**
	 * 将“2011-08-11 12:12” 类似的时间 转换为 format 指定格式的字符串
	 * 
	 * @param dateText
	 *            日期文本 2011-08-11 12:12
	 * @param format
	 *            目标格式
	 * @return 返回的结果
	 */
	public static String getTimeString(String dateText, String format) {
		String result = "";
		// Input must match "yyyy-MM-dd HH:mm"; the caller's format only controls the output.
		SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		SimpleDateFormat f = new SimpleDateFormat(format);
		try {
			long dt = simple.parse(dateText).getTime();
			result = f.format(dt);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return result;
	}
}
