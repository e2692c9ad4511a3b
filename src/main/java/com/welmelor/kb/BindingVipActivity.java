/*
 * Lists the user's bound VIP cards page by page, and lets the user bind a new card by number and
 * password or unbind one from the list. Each request is a Kktv4Call sent with asyncSend, and its
 * reply comes back to the handler under the message code passed in. There, tryAlertError ends
 * handling on failure; otherwise the list or the visibility of its views is updated. Paging state
 * is shared: start is sent as the offset and grows with each item received, loadFlag turns off
 * after a short page, and the scroll listener asks for the next page when scrolling stops with the
 * last row showing. Unbinding records the row in currentPosition so that the reply can remove it.
 */
package com.welmelor.kb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welmelor.basic.BasicActivity;
import com.welmelor.http.NetImageView;
import com.welmelor.nv.Kktv4Call;
import com.welmelor.nv.Kktv4DP;
import com.welmelor.nv.Kktv4DPListAdapter;
import com.welmelor.nv.R;
import com.welmelor.util.KKLog;
import com.welmelor.v3.KkyhMainActivity;

/**
 * 普通用户绑定VIP卡
 */
public class BindingVipActivity extends BasicActivity implements View.OnClickListener {

	private static String TAG = "BindingVipActivity";

	private ImageButton btn_back;
	private Button btn_binding;
	private ListView binding_vip_list;
	private BindVipCardsListAdapter bindvipcardAdapter;
	Button unBinding;
	NetImageView copImage;
	TextView copName;
	TextView bdvipNum;

	private LinearLayout progressBindingVip;
	private LinearLayout layout_bindingVip;
	private TextView text_no_bindcard;

	/**
	 * Row being unbound: set when the dialog is confirmed, read by UnBindCard and
	 * removeCurrentPosition, and reset to -1 after the row is removed.
	 */
	private int currentPosition;

	private EditText vipcardNum;
	private EditText vipcardPwd;
	private TextView textShow;
	

	/**
	 * Handler code for the reply to a bind request.
	 */
	public static final int MSG_LOADINDOK 			= 9;
	private final int MSG_LOADBINDVIPCARDS 			= 20;
	private final int MSG_LOADUNBIND 				= 21;
	private final int MSG_LOADUNBINDONLIST			= 22;

	/**
	 * Page size sent as "count"; start is the offset sent with each request.
	 */
	private int count = 10;
	private int start = 0;
	private int itemCount;
	/**
	 * Set by onScroll to one past the last visible row, then compared with the adapter count when
	 * scrolling stops.
	 */
	private int lastIndex;

	/**
	 * Fields requested for each card; loadBindCardList appends ",no" so that the card number comes
	 * back as well.
	 */
	String spec = "cop,copImages";

	// 当没有更多数据的时候设置loadFlag为false不再加载数据
	private boolean loadFlag 		  = true;
	
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Kktv4Call v4call;
			switch (msg.what) {
			case MSG_LOADINDOK:
				v4call = (Kktv4Call) msg.obj;
				KKLog.i(BindingVipActivity.this, TAG, "Async Return "
						+ v4call.code);
				// When tryAlertError reports an error, handling stops here and the list is left
				// unchanged.
				if (v4call.tryAlertError())
					return;
				Toast.makeText(BindingVipActivity.this, R.string.bind_vip_success, Toast.LENGTH_SHORT).show();
				// The list is cleared and start reset to 0, so this reload begins from the first
				// page.
				bindvipcardAdapter.removeAll();
				start = 0;
				loadBindCardList();
				break;
			case MSG_LOADBINDVIPCARDS:
				v4call = (Kktv4Call) msg.obj;
				KKLog.i(BindingVipActivity.this, TAG, "Async Return "
						+ v4call.code);
				if (v4call.tryAlertError())
					return;
				int i = 0;
				// Cards are keyed by index, and the loop stops at the first index with an empty
				// "cop". start grows by one per card, so the next request continues after the last
				// card received; for example, pages of 10 and then 4 leave start at 14.
				while (!v4call.getVal(i + "/cop").equals("")) {
					Kktv4DP dp = new Kktv4DP();
					dp.retrieveFromV4Call(v4call, i + "");
					bindvipcardAdapter.add(dp);
					i++;
					start++;
				}
				
				// A page shorter than 10 is taken as the last one; for example, 4 cards set
				// loadFlag to false, and the scroll listener then stops asking for more.
				if(i<10){
					loadFlag = false;
				}
				
				// If any cards are loaded, the list is shown; otherwise the "no card" text is
				// shown. The progress view is hidden either way.
				if(bindvipcardAdapter.getCount()!=0){
					progressBindingVip.setVisibility(View.GONE);
					layout_bindingVip.setVisibility(View.VISIBLE);
					text_no_bindcard.setVisibility(View.GONE);
					bindvipcardAdapter.notifyDataSetChanged();
				}else if(bindvipcardAdapter.getCount()==0){
					layout_bindingVip.setVisibility(View.GONE);
					progressBindingVip.setVisibility(View.GONE);
					text_no_bindcard.setVisibility(View.VISIBLE);
				}else{
					layout_bindingVip.setVisibility(View.GONE);
					progressBindingVip.setVisibility(View.GONE);
					text_no_bindcard.setVisibility(View.GONE);
				}
				break;
			case MSG_LOADUNBIND:
				v4call = (Kktv4Call) msg.obj;
				KKLog.i(BindingVipActivity.this, TAG, "Async Return "
						+ v4call.code);
				if (v4call.tryAlertError())
					return;
				Toast.makeText(BindingVipActivity.this, R.string.bind_vip_failure, Toast.LENGTH_SHORT).show();
				// Removes the row recorded in currentPosition when the unbind was confirmed.
				bindvipcardAdapter.removeCurrentPosition();
				bindvipcardAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.binding_vip);
		findView();
		// setView must run before loadBindCardList, because the reply handler adds to
		// bindvipcardAdapter; findView must run before both, because setView uses the list view.
		setView();
		loadBindCardList();
		clickView();
	}

	@Override
	public void clickView() {
		btn_back.setOnClickListener(this);
		btn_binding.setOnClickListener(this);
		
		binding_vip_list.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				int listLastIndex= bindvipcardAdapter.getCount();
				    // A request is made only when scrolling comes to rest with the last loaded row
				    // in view; for example, with 10 cards, a first visible row of 6 and 4 rows
				    // showing give lastIndex 10, which matches the count, so the next page is
				    // requested.
				    if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastIndex == listLastIndex) {
				    	if (loadFlag) {
				    		loadBindCardList();
						}
				    }  
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				itemCount = visibleItemCount;
				lastIndex = firstVisibleItem + visibleItemCount;
			}
		});
	}

	@Override
	public void findView() {
		btn_back = (ImageButton) findViewById(R.id.binding_vip_back);
		binding_vip_list = (ListView) findViewById(R.id.binding_vip_list);
		btn_binding = (Button) findViewById(R.id.binding_btn);
		vipcardNum = (EditText) findViewById(R.id.bd_editvipnum);
		vipcardPwd = (EditText) findViewById(R.id.bd_editvippwd);
		textShow = (TextView) findViewById(R.id.text_show);
		progressBindingVip = (LinearLayout) findViewById(R.id.progress_layout_bindingvipcards);
		layout_bindingVip = (LinearLayout) findViewById(R.id.binding_vip_layout);
		text_no_bindcard = (TextView) findViewById(R.id.text_no_bindcard);
	}

	@Override
	public void setView() {
		bindvipcardAdapter = new BindVipCardsListAdapter(BindingVipActivity.this,
				R.layout.kb_binding_vip_list_item);
		binding_vip_list.setAdapter(bindvipcardAdapter);
	}

	public void bindCard() {
		Kktv4Call v4call = new Kktv4Call("CardUser.BindCard");
		v4call.pushReqVar("cardNo", vipcardNum.getText().toString());
		v4call.pushReqVar("pass", vipcardPwd.getText().toString());
		v4call.asyncSend(handler, MSG_LOADINDOK);
	}

	public void UnBindCard() {
		Kktv4Call v4call = new Kktv4Call("CardUser.BindUndo");
		Kktv4DP item = (Kktv4DP) bindvipcardAdapter.getItem(currentPosition);
		// Sends the "no" field of the row that the confirm button stored in currentPosition just
		// before this call.
		v4call.pushReqVar("cardNo", ((Kktv4DP) bindvipcardAdapter.getItem(currentPosition)).getVal("no"));
		v4call.asyncSend(handler, MSG_LOADUNBIND);
	}
	
	@Override
	public void onBackPressed() {
		// The system back key does the same as the back button: it reopens the main screen with
		// "selected" set to 2 and closes this one.
		Intent intent = new Intent();
		intent.setClass(this, KkyhMainActivity.class);
		intent.putExtra("selected", 2);
		startActivity(intent);
		finish();
	}
	

	@Override
	public void onClick(View v) {
		if (v == btn_back) {
			Intent intent = new Intent();
			intent.setClass(this, KkyhMainActivity.class);
			intent.putExtra("selected", 2);
			startActivity(intent);
			finish();
		} else if (v == btn_binding) {
			// A bind request is sent only when the card number has exactly 16 characters; any
			// other length just shows a toast. The password is sent as typed.
			if(vipcardNum.getText().toString().length()!=16){
				Toast.makeText(BindingVipActivity.this, R.string.bind_vip_card_toast, Toast.LENGTH_SHORT).show();
			}else{
				bindCard();
			}
		}
	}

	public void loadBindCardList() {
		Kktv4Call v4call = new Kktv4Call("Card.Req");
		v4call.pushReqVar("spec", spec + ",no");
		v4call.pushReqVar("count", count + "");
		v4call.pushReqVar("start", start + "");
		v4call.asyncSend(handler, MSG_LOADBINDVIPCARDS);
	}

	class BindVipCardsListAdapter extends Kktv4DPListAdapter {
		public BindVipCardsListAdapter(Context activity_, int viewID) {
			super(activity_, viewID);
		}
		
		public void removeCurrentPosition(){
			// After the removal, -1 marks that no unbind is pending.
			remove(currentPosition);
			currentPosition =-1;
		}

		@Override
		public View renderView(final int position, View convertView,
				final Kktv4DP dp) {
			// The row's views are stored in activity fields, so each rendered row overwrites them.
			copImage 	= (NetImageView) convertView.findViewById(R.id.bd_vip_img);
			copName 	= (TextView) convertView.findViewById(R.id.bd_cop_name);
			bdvipNum 	= (TextView) convertView.findViewById(R.id.bd_vip_num);
			unBinding 	= (Button) convertView.findViewById(R.id.unbinding_img);
			copImage.setImageUrl(dp.getURLVal("copImage2"));
			copName.setText(dp.getNameVal("cop"));
			bdvipNum.setText(dp.getVal("no"));
			unBinding.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					LayoutInflater inflater 	= LayoutInflater.from(BindingVipActivity.this);
					View dialogview 			= inflater.inflate(R.layout.unbinding_vip_dialog,null);
					TextView cop_Name 			= (TextView) dialogview.findViewById(R.id.jbvip_copname);
					TextView card_Num 			= (TextView) dialogview.findViewById(R.id.jbvip_cardnum);
					// The item is read again from the adapter at click time, using the position
					// captured when the row was rendered.
					Kktv4DP dp 					= (Kktv4DP) bindvipcardAdapter.getItem(position);
					cop_Name.setText(dp.getNameVal("cop"));
					card_Num.setText(dp.getVal("no"));
					new AlertDialog.Builder(BindingVipActivity.this)
							.setTitle(R.string.bind_vip_card_dialog_title).setView(dialogview)
							.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									// currentPosition is set only when the user confirms;
									// cancelling leaves it as it was.
									currentPosition = position;
									UnBindCard();
								}
							}).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).show();
				}
			});
			return convertView;
		}
	}
}
