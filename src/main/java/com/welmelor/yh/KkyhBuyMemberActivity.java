/*
 * Lists the payment accounts a member holds for one company and activity type, and hands the
 * chosen one to KkyhPayActivity. onCreate reads the offer from the intent's extras, creates the
 * adapter, and wires the list and back button. It then requests the accounts, and the reply in the
 * handler appends each account to the adapter. A tap forwards the account's pin and id along with
 * the offer details.
 */
package com.welmelor.yh;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.welmelor.nv.Kktv4Call;
import com.welmelor.nv.Kktv4DP;
import com.welmelor.nv.Kktv4DPListAdapter;
import com.welmelor.nv.R;

public class KkyhBuyMemberActivity extends Activity {
	private static String TAG = KkyhBuyMemberActivity.class.getSimpleName();
	private ListView memberList;
	private int flag;
	private String itemcode;
	private Kktv4DPListAdapter adapter;
	private Intent intent;
	private String yhName;
	private String actType;
	private String remark;
	private String price;
	private String copNo;
	private ImageButton buttonBack;
	public static final int MSG_REQPAYACCOUNTS = 1;

	/**
	 * Number of accounts added to the adapter; it keeps growing if more replies arrive.
	 */
	private int start = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kkyh_buy_member);
		intent = getIntent();
		if (intent != null) {
			actType = (String) intent.getSerializableExtra("actType");
			copNo = (String) intent.getSerializableExtra("copNo");
			yhName = (String) intent.getSerializableExtra("yhName");
			itemcode = (String) intent.getSerializableExtra("itemcode");
			Log.e("itemcode", "0 " + itemcode);
			remark = (String) intent.getSerializableExtra("remark");
			price = (String) intent.getSerializableExtra("price");
			// The "flag" extra must hold an integer string, or parseInt throws.
			flag = Integer.parseInt((String) intent.getSerializableExtra("flag"));
		}

		findView();
		// Must run before loadAccountList so that the adapter exists when the reply is handled.
		updateList();
		clickView();
		loadAccountList();
	}

	public void loadAccountList() {
		Kktv4Call v4call = new Kktv4Call("Member.ReqPayAccounts");
		v4call.pushReqVar("actType", actType);
		v4call.pushReqVar("copNo", copNo+"");
		// The rows and the tap handler read cop and pin from these requested fields.
		v4call.pushReqVar("spec", "card,mobile,pin,cop,copImage1");
		v4call.asyncSend(handler, MSG_REQPAYACCOUNTS);
	}
	
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_REQPAYACCOUNTS:
				Kktv4Call v4call = (Kktv4Call) msg.obj;
				Log.e(TAG,"Async Return " + v4call.code);
				if (!v4call.tryAlertError()) {
					// read accounts until an entry without an id is reached
					for (int i = 0; true; i++) {
						if (v4call.getVal(i + "/id").equals(""))
							break;
						Kktv4DP dp = new Kktv4DP();
						dp.retrieveFromV4Call(v4call, i + "");
						// Rows are appended, so a second reply would add to the rows already
						// shown.
						adapter.add(dp);
						start++;
					}
					adapter.notifyDataSetChanged();
				}
				break;

			default:
				break;
			}
		}
	};

	

	private void findView() {
		memberList = (ListView) findViewById(R.id.kkyh_buy_member_list);
		buttonBack = (ImageButton) findViewById(R.id.kkyh_buy_member_back);
	}

	private void updateList() {
		adapter = new BuyMemberAdapter(this, R.layout.kkyh_buy_member_item);
		memberList.setAdapter(adapter);
	}

	private void clickView() {
		memberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				Kktv4DP dp = (Kktv4DP) adapter.getItem(position);
				Intent intent = new Intent();
				intent.setClass(KkyhBuyMemberActivity.this,
						KkyhPayActivity.class);
				Bundle bundle = new Bundle();
				// The pay screen is always told "2" here, whatever flag this screen received.
				bundle.putSerializable("flag", "2");
				bundle.putSerializable("copName", dp.getNameVal("cop"));
				bundle.putSerializable("copNo", copNo);
				bundle.putSerializable("yhName", yhName);
				bundle.putSerializable("remark", remark);
				bundle.putSerializable("price", price);
				bundle.putSerializable("pin", dp.getVal("pin"));
				// The account's "id" travels under the key "member_id".
				bundle.putSerializable("member_id", dp.getVal("id"));
				bundle.putSerializable("itemcode", itemcode);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		buttonBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	
}
