/*
 * Shows the member cards of one copNo as swipeable pages in a ViewFlipper, or as a list. onCreate
 * sends one asynchronous Member.Req call, and the handler parses the reply into datas, builds the
 * page at location and attaches the list adapter. getView(int) builds pages lazily: it inflates
 * one page and inserts it at the same index as its record, so the flipper child index, the datas
 * index and location line up. Flings and list taps move location and build pages up to it before
 * showing one, and the button switches between the flipper and the list.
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
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.welmelor.basic.BasicActivity;
import com.welmelor.http.NetImageView;
import com.welmelor.kb.KkyhIntegralAccountActivity;
import com.welmelor.kb.KkyhStoredValueActivity;
import com.welmelor.nv.Kktv4Call;
import com.welmelor.nv.Kktv4DP;
import com.welmelor.nv.R;
import com.welmelor.v3.KkyhMainSCActivity;
import com.welmelor.widget.MyScrollView;

import java.util.ArrayList;
import java.util.List;

public class CardsActivity extends BasicActivity {

	private static final String TAG = "CardsActivity";

	/**
	 * The what code of the reply to loadVipCardList; it is the only message the handler acts on.
	 */
	private static final int MSG_LOADCARDINFO = 1;

	ViewFlipper flipper;

	private MyScrollView myScrollView;

	private ListView cardLists;

	Kktv4Call v4call;

	Intent intent;

	private Button changeList;

	private BaseAdapter adapter;

	private String copNo;

	private ImageButton imageBack;

	private View view;

	/**
	 * Prefix for a 200x200 QR chart image; each page's WebView loads it with that card's mobile,
	 * cardNo or id appended.
	 */
	private String url = "http://chart.apis.google.com/chart?cht=qr&chs=200x200&chl=";

	GestureDetector detector;

	Animation[] animations = new Animation[4];

	/**
	 * Minimum horizontal travel, in pixels, between the start and end of a fling for it to count
	 * as a page swipe.
	 */
	final int FLIP_DISTANCE = 50;

	int mycount = 0;

	/**
	 * Index of the current card, shared by the flipper, the list selection and the page builder;
	 * onFling and the list click keep it equal to the flipper child being shown.
	 */
	private int location = 0;

	/**
	 * Offset sent as the start parameter of the request; it grows by one for each record parsed.
	 */
	private int start = 0;

	/**
	 * True while the flipper is showing, false while the list is showing.
	 */
	private boolean changeFlag = true;

	private List<Kktv4DP> datas = new ArrayList<Kktv4DP>();

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_LOADCARDINFO:
				v4call = (Kktv4Call) msg.obj;
				// Records are read only when tryAlertError returns false.
				boolean error = v4call.tryAlertError();
				if (!error) {
					// Records come back under keys 0/id, 1/id and so on, and parsing stops at the
					// first index whose id is empty. For example, three cards fill datas at
					// indices 0 to 2 and add 3 to start.
					int i = 0;
					while (!v4call.getVal(i + "/id").equals("")) {
						Kktv4DP dp = new Kktv4DP();
						dp.retrieveFromV4Call(v4call,i+"");
						datas.add(dp);
						i++;
						start++;
					}
					// With no records, no page is built and no adapter is set; otherwise only the
					// page at location (0 on the first load) is built, and the rest are built on
					// demand.
					if (datas.size() > 0) {
						getView(location);
						setView();
					}

				}
				break;
			default:
				break;
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kb_cards);
		intent = this.getIntent();
		if (intent != null) {
			copNo = intent.getStringExtra("copNo");
		}

		detector = new GestureDetector(new CommonGestureListener());
		findView();
		loadVipCardList();
		clickView();
		animations[0] = AnimationUtils.loadAnimation(this, R.anim.left_in);
		animations[1] = AnimationUtils.loadAnimation(this, R.anim.left_out);
		animations[2] = AnimationUtils.loadAnimation(this, R.anim.right_in);
		animations[3] = AnimationUtils.loadAnimation(this, R.anim.right_out);
	}

	/**
	 * Asks for up to 20 records starting at offset start. The reply comes back through handler,
	 * which was created on the activity's thread, as MSG_LOADCARDINFO.
	 */
	public void loadVipCardList() {
		Kktv4Call v4Call = new Kktv4Call("Member.Req");
		// The ud1 to ud4 fields are requested only for this copNo, and getView reads them under
		// the same condition.
		if ("2976".equals(copNo))
			v4Call.pushReqVar("spec","id,mobile,cardNo,copImage2,cop,svBal,ptBal,svAct,ptAct,ud1,ud2,ud3,ud4");
		else
			v4Call.pushReqVar("spec","id,mobile,cardNo,copImage2,cop,svBal,ptBal,svAct,ptAct");
		v4Call.pushReqVar("copNo",copNo);
		v4Call.pushReqVar("count","20");
		v4Call.pushReqVar("start",start + "");
		v4Call.asyncSend(handler, MSG_LOADCARDINFO);
	}

	@Override
	public void clickView() {
		myScrollView.setOnTouchListener(onTouchListener);
		myScrollView.setGestureDetector(detector);
		// From the flipper, this shows the list scrolled to location; from the list, it shows the
		// flipper child at location again. changeFlag records which of the two is visible.
		changeList.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (changeFlag) {
					changeList.setText(R.string.show_qr);
					myScrollView.setVisibility(View.GONE);
					cardLists.setVisibility(View.VISIBLE);
					cardLists.setSelection(location);
					cardLists.setSelected(true);
					changeFlag = false;
				} else {
					changeList.setText(R.string.card_list);
					myScrollView.setVisibility(View.VISIBLE);
					cardLists.setVisibility(View.GONE);
					flipper.setDisplayedChild(location);
					changeFlag = true;
				}
			}
		});
		cardLists.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Pages 0 to position are built in order because addView inserts at index
				// location, which cannot be past the current child count. For example, tapping
				// item 4 with only page 0 built adds pages 1 to 4 one after another; indices that
				// already have a child are skipped.
				location = position;
				changeList.setText(R.string.card_list);
				myScrollView.setVisibility(View.VISIBLE);
				cardLists.setVisibility(View.GONE);
				changeFlag = true;
				try {
					for (int i = 0; i <= position; i++) {
						getView(i);
					}
					getView(location);
					flipper.setDisplayedChild(location);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		imageBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CardsActivity.this.finish();
			}
		});
	}

	@Override
	public void findView() {
		flipper = (ViewFlipper) findViewById(R.id.card_flipper);
		myScrollView = (MyScrollView) findViewById(R.id.card_scroll);
		cardLists = (ListView) findViewById(R.id.card_list);
		cardLists.setSelector(R.drawable.text_bg);
		changeList = (Button) findViewById(R.id.change_card_list);
		imageBack = (ImageButton) findViewById(R.id.card_back);
	}

	@Override
	public void setView() {
		adapter = new CardListAdapter();
		cardLists.setAdapter(adapter);
	}

	/**
	 * Inflates and fills the page for datas[location], then inserts it into the flipper at that
	 * index unless a child is already there. The parameter shadows the field of the same name.
	 * Because each call inflates a fresh layout, labels built by appending to the layout's text,
	 * such as cardNo below, are never prefixed twice.
	 */
	public void getView(int location) {
		view = LayoutInflater.from(this)
				.inflate(R.layout.card_flipper, null);

		final LinearLayout layout = (LinearLayout) view.findViewById(R.id.card_flipper_layout);
		layout.setBackgroundResource(R.drawable.card_bg1);

		final NetImageView imageIcon = (NetImageView) view.findViewById(R.id.card_yh_icon);
		final WebView web = (WebView) view.findViewById(R.id.qr_webview);
		web.setClickable(false);
		final TextView cardCopName = (TextView) view.findViewById(R.id.card_cop_name);
		final TextView cardCopNo = (TextView) view.findViewById(R.id.card_copNo);
		final TextView cardCopIntegral = (TextView) view.findViewById(R.id.card_jf);
		final TextView cardCopValue = (TextView) view.findViewById(R.id.card_value);
		final TextView cardNo = (TextView) view.findViewById(R.id.kkyh_coupon_num);
		final Button exchangeButton = (Button) view.findViewById(R.id.card_exchange);
		final RelativeLayout jfLayout = (RelativeLayout) view.findViewById(R.id.card_jf_layout);
		final RelativeLayout valuefLayout = (RelativeLayout) view.findViewById(R.id.card_value_layout);
		
		final Kktv4DP data = datas.get(location);
		
		//copNo为2976时，由后台返回的ud字段数据显示中奖记录
		RelativeLayout winLayout = (RelativeLayout) view.findViewById(R.id.card_winrecord);
		// Shows the win-record area only when at least one of ud1 to ud4 is positive, and inside
		// it one row per positive count. Each row's text is the count followed by a text resource;
		// for example, ud2 = 3 shows row 2 with 3 before that text.
		if("2976".equals(copNo) && (data.getIntVal("ud1")>0 || data.getIntVal("ud2")>0 || data.getIntVal("ud3")>0 || data.getIntVal("ud4")>0))
		{
			winLayout.setVisibility(View.VISIBLE);
			if(data.getIntVal("ud1")>0)
			{
				TableRow winCard1 = (TableRow) view.findViewById(R.id.win_card1);
				winCard1.setVisibility(View.VISIBLE);
				TextView wincard1Text = (TextView) view.findViewById(R.id.win_card1_count);
				wincard1Text.setText(data.getIntVal("ud1") + getString(R.string.card_prise_count_text));
			}
			if(data.getIntVal("ud2")>0)
			{
				TableRow winCard2 = (TableRow) view.findViewById(R.id.win_card2);
				winCard2.setVisibility(View.VISIBLE);
				TextView wincard2Text = (TextView) view.findViewById(R.id.win_card2_count);
				wincard2Text.setText(data.getIntVal("ud2") + getString(R.string.card_prise_count_text));
			}
			if(data.getIntVal("ud3")>0)
			{
				TableRow winCard3 = (TableRow) view.findViewById(R.id.win_card3);
				winCard3.setVisibility(View.VISIBLE);
				TextView wincard2Text = (TextView) view.findViewById(R.id.win_card3_count);
				wincard2Text.setText(data.getIntVal("ud3") + getString(R.string.card_prise_count_text));
			}
			if(data.getIntVal("ud4")>0)
			{
				TableRow winCard4 = (TableRow) view.findViewById(R.id.win_card4);
				winCard4.setVisibility(View.VISIBLE);
				TextView wincard2Text = (TextView) view.findViewById(R.id.win_card4_count);
				wincard2Text.setText(data.getIntVal("ud4") + getString(R.string.card_prise_count_text));
			}
			
		}
		
		cardCopName.setText(data.getNameVal("cop"));
		// Uses the copImage2 URL when it is non-empty, otherwise the bundled icon.
		if (!"".equals(data.getURLVal("copImage2"))) {
			imageIcon.setImageUrl(data.getURLVal("copImage2"));
		} else {
			imageIcon.setImageResource(R.drawable.th_icon);
		}
		// The number shown and encoded in the QR image is the first non-empty value of mobile,
		// cardNo and id. Only with a mobile do the exchange button and the icon open
		// KkyhMainSCActivity with flag 12.
		if(!"".equals(data.getVal("mobile"))){
			cardCopNo.setText(data.getVal("mobile"));
			exchangeButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(CardsActivity.this, KkyhMainSCActivity.class);
					intent.putExtra("flag", 12);
					intent.putExtra("copid",copNo);
					intent.putExtra("copname", data.getNameVal("cop"));
					CardsActivity.this.startActivity(intent);
				}
			});
			// Appends the number to the label text the freshly inflated layout already holds.
			cardNo.setText(cardNo.getText() + data.getVal("mobile"));
			web.loadUrl(url + data.getVal("mobile"));
			imageIcon.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(CardsActivity.this, KkyhMainSCActivity.class);
					intent.putExtra("flag", 12);
					intent.putExtra("copid", copNo);
					intent.putExtra("copname", data.getNameVal("cop"));
					CardsActivity.this.startActivity(intent);
				}
			});
		}else if(!"".equals(data.getVal("cardNo"))){
			cardNo.setText(cardNo.getText() + data.getVal("cardNo"));
			cardCopNo.setText(data.getVal("cardNo"));
			web.loadUrl(url + data.getVal("cardNo"));
		}else{
			cardNo.setText(cardNo.getText() + data.getVal("id"));
			cardCopNo.setText(data.getVal("id"));
			web.loadUrl(url + data.getVal("id"));
		}

		// The points area and the exchange button are shown only for a positive ptBal; otherwise
		// they keep their layout visibility.
		if(data.getIntVal("ptBal") > 0) {
			jfLayout.setVisibility(View.VISIBLE);
			exchangeButton.setVisibility(View.VISIBLE);
			cardCopIntegral.setText(data.getVal("ptBal"));
		}
		// Stored-value area only for a positive balance; an empty or non-numeric one shows none.
		if(data.getVal("svBal").matches("[0-9]*\\.?[0-9]+") && Double.parseDouble(data.getVal("svBal")) > 0){
			// Reached for values such as "12.50" or ".5"; values like "-3" or "1,000" fail the
			// pattern, so parseDouble never sees them.
			valuefLayout.setVisibility(View.VISIBLE);
			cardCopValue.setText(data.getVal("svBal"));
		}
		// Both detail screens get the card number as mobile, or cardNo when mobile is empty;
		// unlike the display rule above, id is never used here.
		jfLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CardsActivity.this,KkyhIntegralAccountActivity.class);
				intent.putExtra("copNo", copNo);
				intent.putExtra("copName", data.getNameVal("cop"));
				intent.putExtra("copImage", data.getURLVal("copImage2"));
				intent.putExtra("memberID", data.getVal("id"));
				if(!"".equals(data.getVal("mobile"))){
					intent.putExtra("card_num", data.getVal("mobile"));
				} else {
					intent.putExtra("card_num", data.getVal("cardNo"));
				}
				// ptAct comes from this card's record.
				intent.putExtra("pt_act", data.getIDVal("ptAct"));
				intent.putExtra("integral_balance", data.getVal("ptBal"));
				startActivity(intent);
			}
		});
		valuefLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CardsActivity.this,KkyhStoredValueActivity.class);
				intent.putExtra("copNo", copNo);
				intent.putExtra("copName", data.getNameVal("cop"));
				intent.putExtra("copImage", data.getURLVal("copImage2"));
				intent.putExtra("memberID", data.getVal("id"));
				if(!"".equals(data.getVal("mobile"))){
					intent.putExtra("card_num", data.getVal("mobile"));
				} else {
					intent.putExtra("card_num", data.getVal("cardNo"));
				}
				// svAct likewise comes from this card's record.
				intent.putExtra("sv_act", data.getIDVal("svAct"));
				intent.putExtra("account_balance", data.getVal("svBal"));
				startActivity(intent);
			}
		});
		// Inserts only when the slot is empty, so building a page that already exists changes
		// nothing in the flipper. Any exception from addView, such as an index past the child
		// count, is printed and the page is left out.
		try {
			if (flipper.getChildAt(location) == null)
				flipper.addView(view,location);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lists every loaded record with its mobile or cardNo and its stored-value and points
	 * balances. The position doubles as the item id and as the flipper index used on click.
	 */
	class CardListAdapter extends BaseAdapter {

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
			ViewHolder holder;
			// Rows are recycled: a new row keeps its TextViews in a ViewHolder set as its tag, and
			// a reused row takes them back from that tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(CardsActivity.this).inflate(
						R.layout.card_list_item, null);
				holder = new ViewHolder();
				holder.cardName = (TextView) convertView.findViewById(R.id.card_list_item_name);
				holder.cardJf = (TextView) convertView.findViewById(R.id.card_list_item_jf);
				holder.cardNo = (TextView) convertView.findViewById(R.id.card_list_item_no);
				holder.cardValue = (TextView) convertView.findViewById(R.id.card_list_item_value);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Kktv4DP data = datas.get(position);
			if(!"".equals(data.getVal("mobile"))){
				holder.cardName.setText(R.string.card_phone_no);
				holder.cardNo.setText(data.getVal("mobile"));	
			} else {
				holder.cardName.setText(R.string.card_gold_no);
				holder.cardNo.setText(data.getVal("cardNo"));			
			}
			holder.cardValue.setText(getResources().getString(R.string.card_value_balance) + data.getVal("svBal"));
			holder.cardJf.setText(getResources().getString(R.string.card_integral_balance) + data.getVal("ptBal"));
			return convertView;
		}

	}

	static class ViewHolder {
		TextView cardName,cardNo,cardJf,cardValue;
		
	}

	/**
	 * Passes every touch on the scroll view to detector, whose result decides whether the touch
	 * counts as handled.
	 */
	private View.OnTouchListener onTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return detector.onTouchEvent(event);
		}

	};

	/**
	 * Only onFling acts; the other callbacks return false, do nothing or defer to the base class.
	 */
	class CommonGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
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
		public void onShowPress(MotionEvent e) {
			super.onShowPress(e);
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			boolean flag = false;
			// A left swipe beyond FLIP_DISTANCE moves location forward and builds that page before
			// showing it; on the last child nothing is shown and location stays.
			if (e1.getX() - e2.getX() > FLIP_DISTANCE) {
				location++;
				if (location < datas.size())
					getView(location);
				// Example with three cards and pages 0 to 2 built, showing page 2: location goes
				// to 3, no page is built, and since the last child is showing, location returns to
				// 2 and the fling reports false.
				if (flipper.getDisplayedChild() == flipper.getChildCount() - 1) {
					location--;
					flipper.stopFlipping();
					return flag;
				}
				flipper.setInAnimation(animations[0]);
				flipper.setOutAnimation(animations[1]);
				flipper.showNext();
				flag = true;
			} else if (e2.getX() - e1.getX() > FLIP_DISTANCE) {
				if (flipper.getDisplayedChild() == 0) {
					flipper.stopFlipping();
					return flag;
				}
				location--;
				flipper.setInAnimation(animations[2]);
				flipper.setOutAnimation(animations[3]);
				flipper.showPrevious();
				flag = true;
			}
			// True only when a page change was started.
			return flag;
		}

	}

}
