/*
 * An Android screen that shows, adds or edits one delivery address (recipient, mobile, street
 * address, postcode) and picks its region through linked province, city and district spinners.
 * onCreate binds the views and adapters, then asks the server for the first stored address. The
 * reply fills the fields and stores the region codes, which start the province, city and district
 * list requests. Every server call is an asynchronous Kktv4Call whose reply reaches the single
 * handler by message code, and that handler fills the adapters and pre-selects the stored codes.
 * Save checks the form, then sends an add or an update depending on the save button's text, and
 * leaves the screen according to the "flag" extra.
 */
package com.welmelor.more;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.welmelor.basic.BasicActivity;
import com.welmelor.nv.Kktv4Call;
import com.welmelor.nv.Kktv4DP;
import com.welmelor.nv.Kktv4DPListAdapter;
import com.welmelor.nv.R;
import com.welmelor.util.KKLog;
import com.welmelor.v3.KkyhMainActivity;
import com.welmelor.yh.KkyhSVPTBuyActivity;

public class DeliveryAddress extends BasicActivity implements View.OnClickListener {
	private EditText delivery_name, delivery_phone_num, delivery_address,
			delivery_zipcode;
	private Button delivery_save, delivery_cancel;
	private ImageButton delivery_address_back;
	/**
	 * Comes from the "flag" intent extra, default 0; 2 means the screen was opened for a purchase
	 * flow and reports back to KkyhSVPTBuyActivity after saving, while other values open
	 * KkyhMainActivity with "selected" 3 on leaving.
	 */
	private int flag;
	private Intent intent;
	private Spinner spinner_sheng, spinner_shi, spinner_qu;
	private int ShengCount;
	private String ShiCount;
	private String ShengValue, ShiValue, QuValue;
	/**
	 * Region codes of the chosen district, city and province, with "0" meaning none; pcode is the
	 * parentID for the city request, ShiPcode for the district request, and Qucode is sent as
	 * districtNo on add or update.
	 */
	private String Qucode, ShiPcode,pcode;
	private QuListAdapter quAdapter;
	private ShiListAdapter shiAdapter;
	private ShengListAdapter shengAdapter;
	Kktv4DP dp;
	Kktv4Call v4call;
	/**
	 * Offset sent as the request's "start" value; the handler adds one for each region row it
	 * parses, and LoadDeliveryAddress, loadShi, loadQu and addAddress reset it to 0 before
	 * sending.
	 */
	private int start = 0;
	private String TAG = "DeliveryAddress";
	/**
	 * Each value is passed to asyncSend as the reply's msg.what and picks one case in handler.
	 */
	private final int MSG_DELIVERYADDRESS = 0, MSG_SHENG = 1, MSG_SHI = 2,
			MSG_QU = 3, MSG_SAVE = 4, MSG_ADD = 5;
	private String AddressId;
	private String province = null, city = null, district = null;
	/**
	 * The handler sets the province and city flags after filling a list so that the next selection
	 * event, caused by setSelection rather than the user, skips the reload-and-clear path once;
	 * the listener then resets the flag.
	 */
	private boolean sAutoSelectedProvince = false, sAutoSelectedCity = false,
			sAutoSelectedArea = false;
	// 手机号码正则表达式
	private String phoneMathces = "^(120|13[0-9]|147|15[0-9]|18[0-9])[0-9]{8}$";
	// 邮编正则表达式
	private String zCodeMathces = "^[1-9][0-9]{5}$";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.welmelor.nv.R.layout.delivery_address);
		intent = getIntent();
		if (intent != null)
			flag = intent.getIntExtra("flag", 0);

		// findView must run first because every later step uses the spinners and buttons; the
		// address request goes last so its reply finds the adapters and listeners already in
		// place.
		findView();
		initSpinnerSheng();
		setView();
		clickView();
		LoadDeliveryAddress();
	}

	@Override
	public void clickView() {// 监听器
		// A View keeps only one click listener, so the anonymous listener below replaces this one
		// for the save button, and save clicks never reach onClick.
		delivery_save.setOnClickListener(this);
		delivery_address_back.setOnClickListener(this);
		delivery_cancel.setOnClickListener(this);
		delivery_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in order and the first failure shows its toast and stops: empty
				// fields, then name length, phone pattern, address length and postcode pattern.
				String phone = delivery_phone_num.getText().toString().trim();
				String detailAddress = delivery_address.getText().toString()
						.trim();
				String zCode = delivery_zipcode.getText().toString().trim();
				if (v == delivery_save) {
					// 判断收货人是否为空
					if ("".equals(delivery_name.getText().toString().trim())) {
						Toast.makeText(DeliveryAddress.this,
								R.string.more_address_receive_dialog,
								Toast.LENGTH_SHORT).show();
						// 判断手机是否为空
					} else if ("".equals(phone)) {
						Toast.makeText(DeliveryAddress.this,
								R.string.more_address_phone_dialog,
								Toast.LENGTH_SHORT).show();
						// 判断详细地址是否为空
					} else if ("".equals(detailAddress)) {
						Toast.makeText(DeliveryAddress.this,
								R.string.more_address_detail_dialog,
								Toast.LENGTH_SHORT).show();
						// 判断邮编是否为空
					} else if ("".equals(zCode)) {

						Toast.makeText(DeliveryAddress.this,
								R.string.more_address_zcode_dialog,
								Toast.LENGTH_SHORT).show();
					}
					//收货人长度不符
					else if ((delivery_name.getText().toString().length()) > 10
							|| ((delivery_name.getText().toString().length()) < 2)) {
						Toast.makeText(DeliveryAddress.this,
								R.string.more_address_reveice_toast,
								Toast.LENGTH_SHORT).show();
					}
					// 手机号码不满足正则表达式
					else if (!(phone.matches(phoneMathces))) {
						Toast.makeText(DeliveryAddress.this,
								R.string.more_address_phone_toast,
								Toast.LENGTH_SHORT).show();
					}
					// 详细地址长度超出
					else if (detailAddress.length() > 20) {
						Toast.makeText(DeliveryAddress.this,
								R.string.more_address_detail_toast,
								Toast.LENGTH_SHORT).show();

					} else if (!(zCode.matches(zCodeMathces))) {
						Toast.makeText(DeliveryAddress.this,
								R.string.more_address_zcode_toast,
								Toast.LENGTH_SHORT).show();
					} else {
						// The handler puts this string on the button when the server reports no
						// stored address, so a matching label means add and any other label means
						// update the loaded address.
						String btnStr = getResources().getString(
								R.string.more_address_add_btn);
						
						if (btnStr.equals(delivery_save.getText().toString())) {
							// Add Address
							addAddress();
						} else {
							// Update Address
							loadsave();
						}

					}

				}
			}
		});
		initSpinnerSheng();
		initSpinnerShi();
		initSpinnerQu();
	}

	@Override
	public void findView() {
		delivery_name = (EditText) findViewById(com.welmelor.nv.R.id.delivery_name);
		delivery_phone_num = (EditText) findViewById(com.welmelor.nv.R.id.delivery_phone_num);
		delivery_address = (EditText) findViewById(com.welmelor.nv.R.id.delivery_address);
		delivery_zipcode = (EditText) findViewById(com.welmelor.nv.R.id.delivery_zipcode);
		delivery_save = (Button) findViewById(com.welmelor.nv.R.id.delivery_save);
		delivery_cancel = (Button) findViewById(com.welmelor.nv.R.id.delivery_cancel);
		delivery_address_back = (ImageButton) findViewById(com.welmelor.nv.R.id.delivery_address_back);
		spinner_sheng = (Spinner) findViewById(com.welmelor.nv.R.id.spinner_sheng);
		spinner_shi = (Spinner) findViewById(com.welmelor.nv.R.id.spinner_shi);
		spinner_qu = (Spinner) findViewById(com.welmelor.nv.R.id.spinner_qu);
	}

	/**
	 * Same routing as the on-screen back button: flag 1 or 2 just finishes, and any other flag
	 * returns to the main screen on tab 3.
	 */
	public void onBackPressed() {
		if (flag == 1) {
			finish();
		} else if (flag == 2) {
			finish();
		} else {
			Intent intent = new Intent();
			intent.setClass(DeliveryAddress.this, KkyhMainActivity.class);
			intent.putExtra("selected", 3);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Asks for one address (count 1, start 0) with the listed fields; the reply is handled under
	 * MSG_DELIVERYADDRESS.
	 */
	public void LoadDeliveryAddress() {
		start = 0;
		Kktv4Call v4call = new Kktv4Call("CardUser.ReqAddress");
		v4call.pushReqVar("spec", "reciever,mobile,address,postcode,province,city,area,id,districtNo");
		v4call.pushReqVar("count", "1");
		v4call.pushReqVar("start", String.valueOf(start));
		v4call.asyncSend(handler, MSG_DELIVERYADDRESS);
	}

	public void setView() {
		// 设置提示标语
		spinner_sheng.setPrompt(this.getResources().getString(
				R.string.more_address_province));
		spinner_shi.setPrompt(this.getResources().getString(
				R.string.more_address_city));
		spinner_qu.setPrompt(this.getResources().getString(
				R.string.more_address_county));
		shengAdapter = new ShengListAdapter(this,
				R.layout.delivery_address_item);
		spinner_sheng.setAdapter(shengAdapter);

	}

	/**
	 * Empty region IDs become "0" so the later equals("0") checks mean "not set". The province
	 * list always loads, cities load only for a known province, and districts only for a known
	 * city. These loads are asynchronous, so the matching rows are selected later in the handler.
	 */
	public void showAddressInfo(Kktv4DP dp) { 
		
		if (dp.getIDVal("province").equals("")) {
			pcode = "0";
		} else {
			pcode = dp.getIDVal("province");
		}
		if (dp.getIDVal("city").equals("")) {
			ShiPcode = "0";
		} else {
			ShiPcode = dp.getIDVal("city");
		}
		if (dp.getIDVal("area").equals("")) {
			Qucode = "0";
		} else {
			Qucode = dp.getIDVal("area");
		}
		loadSheng();
		if(!pcode.equals("0")){
			System.out.println("xxxxxx");
			loadShi();
		}
		 if(!ShiPcode.equals("0")){
			loadQu();
		 }
		
		delivery_name.setText(dp.getVal("reciever"));
		delivery_phone_num.setText(dp.getVal("mobile"));
		delivery_address.setText(dp.getVal("address"));
		delivery_zipcode.setText(dp.getVal("postcode"));
	}

	public void GetAddressInfo(Kktv4DP dp) {
		// Kept for loadsave, which sends it as addressID.
		AddressId = dp.getVal("id");

	}

	/**
	 * Created with the no-argument constructor while the activity is being built, so replies run
	 * on the main thread and may touch the views and adapters.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case MSG_DELIVERYADDRESS:
				v4call = (Kktv4Call) msg.obj;
				dp = new Kktv4DP();
				// The address is read from row "0" of the reply.
				dp.retrieveFromV4Call(v4call, "0");
				showAddressInfo(dp);
				GetAddressInfo(dp);
				try {
					// A total of 0 switches the button to the add label; a non-numeric total is
					// caught and logged, and the button keeps its label.
					if (Integer.parseInt(v4call.getVal("total")) == 0) {
						delivery_save
								.setText(R.string.more_address_add_btn);

					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				break;
			case MSG_SHENG:
				v4call = (Kktv4Call) msg.obj;
				KKLog.i(DeliveryAddress.this, TAG, "Async Return "
						+ v4call.code);
			

				// An empty row at position 0 becomes the "choose" prompt drawn by renderView,
				// which is why the matching loops below start at 1.
				shengAdapter.add(new Kktv4DP());
				int i = 0;
				// Reads rows "0/name", "1/name", … until the first empty name; with three
				// provinces, rows 0 to 2 are added and the adapter holds four items.
				while (!v4call.getVal(String.valueOf(i) + "/name").equals("")) {

					dp = new Kktv4DP();
					dp.retrieveFromV4Call(v4call, String.valueOf(i));
					shengAdapter.add(dp);
					i++;
					start = start + 1;
				}
				shengAdapter.notifyDataSetChanged();
				sAutoSelectedProvince = true;
				if (!pcode.equals("0")) {
					// The loop does not break, so if several rows match the code, the last match
					// is selected.
					for (i = 1; i < shengAdapter.getCount(); i++) {
						if (pcode.equals(((Kktv4DP) shengAdapter.getItem(i))
								.getIDVal("name"))) {
							spinner_sheng.setSelection(i);
						}
					}

				}
				break;
			case MSG_SHI:
				v4call = (Kktv4Call) msg.obj;
				KKLog.i(DeliveryAddress.this, TAG, "Async Return "
						+ v4call.code);

				shiAdapter.add(new Kktv4DP());
				i = 0;
				while (!v4call.getVal(String.valueOf(i) + "/name").equals("")) {

					dp = new Kktv4DP();
					dp.retrieveFromV4Call(v4call, String.valueOf(i));
					shiAdapter.add(dp);
					i++;
					start += 1;
				}
				shiAdapter.notifyDataSetChanged();
				sAutoSelectedCity = true;
				// Selects the city that matches the stored code, in the same way as the province
				// case.
				if (!ShiPcode.equals("0")) {
					for (i = 1; i < shiAdapter.getCount(); i++) {
						if (ShiPcode.equals(((Kktv4DP) shiAdapter.getItem(i))
								.getIDVal("name"))) {
							spinner_shi.setSelection(i);
						}
					}

				}

				break;
			case MSG_QU:
				v4call = (Kktv4Call) msg.obj;
				KKLog.i(DeliveryAddress.this, TAG, "Async Return "
						+ v4call.code);

				quAdapter.add(new Kktv4DP());
				i = 0;
				while (!v4call.getVal(String.valueOf(i) + "/name").equals("")) {
					dp = new Kktv4DP();
					dp.retrieveFromV4Call(v4call, String.valueOf(i));
					quAdapter.add(dp);
					i++;
					start = start + 1;
				}
				
				quAdapter.notifyDataSetChanged();
				// The district has no auto-select flag because its listener only records the code
				// and loads nothing.
				if (!Qucode.equals("0")) {
					for (i = 1; i < quAdapter.getCount(); i++) {
						if (Qucode.equals(((Kktv4DP) quAdapter.getItem(i))
								.getIDVal("name"))) {

							spinner_qu.setSelection(i);
						}
					}

				}
				break;
			case MSG_SAVE:
				// a refused address stays on screen with the server's message
				if (((Kktv4Call) msg.obj).tryAlertError())
					break;
				Intent intent = new Intent();
				// In the purchase flow the screen closes and sends what=2 to
				// KkyhSVPTBuyActivity.addressHandler; otherwise it confirms with a toast and
				// returns to the main screen on tab 3.
				if (flag == 2) {
					finish();
					Message msg2 = new Message();
					msg2.what = 2;
					KkyhSVPTBuyActivity.addressHandler.sendMessage(msg2);
				} else {

					Toast.makeText(DeliveryAddress.this,
							R.string.more_personal_action_text2,
							Toast.LENGTH_LONG).show();
					intent.setClass(DeliveryAddress.this,
							KkyhMainActivity.class);
					intent.putExtra("selected", 3);
					startActivity(intent);
					finish();

				}
				break;
			case MSG_ADD:
				// Same routing as MSG_SAVE, with a different confirmation toast.
				if (((Kktv4Call) msg.obj).tryAlertError())
					break;
				Intent intent4 = new Intent();
				if(flag==2){
					finish();
					Message msg2 = new Message();
					msg2.what =2;
					KkyhSVPTBuyActivity.addressHandler.sendMessage(msg2);
				}
				else{
				
				Toast.makeText(DeliveryAddress.this,
						R.string.more_address_new_add, Toast.LENGTH_SHORT)
						.show();
				intent4.setClass(DeliveryAddress.this, KkyhMainActivity.class);
				intent4.putExtra("selected", 3);
				startActivity(intent4);
				finish();
				}
				break;
			}
		}
	};

	public void initSpinnerSheng() {
		shengAdapter = new ShengListAdapter(this,
				R.layout.delivery_address_item);
		spinner_sheng.setAdapter(shengAdapter);
		spinner_sheng
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					// 省
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						// For a user choice, the prompt row clears the city list, and a real
						// province resets the codes, takes pcode from the row and loads its
						// cities. The district list is cleared in both cases because it belonged
						// to the old city.
						if (!sAutoSelectedProvince) {

							if (position == 0) {

								clearShi();

							} else {
								// The city and district codes are reset so the newly loaded city
								// list is not matched against the previous province's city, and
								// the previous province's district is not saved with it.
								ShiPcode = "0";
								Qucode = "0";
								Kktv4DP dp = (Kktv4DP) shengAdapter.getItem(position);
								pcode = dp.getIDVal("name");
								loadShi();
							}
							clearQu();
						}
						sAutoSelectedProvince = false;

					}

					@Override
					public void onNothingSelected(AdapterView<?> adapterView) {
					}
				});
	}

	public void initSpinnerShi() {
		shiAdapter = new ShiListAdapter(this, R.layout.delivery_address_item);
		spinner_shi.setAdapter(shiAdapter);
		spinner_shi
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					// 市
					@Override
					public void onItemSelected(AdapterView<?> adapterView,
							View view, int position, long id) {

						// Mirrors the province listener one level down: the prompt row clears the
						// districts, and a real city resets Qucode, stores ShiPcode and loads its
						// districts.
						if (!sAutoSelectedCity) {
							if (position == 0) {

								clearQu();

							} else {
								Qucode = "0";
								Kktv4DP dp = (Kktv4DP) shiAdapter.getItem(position);
								ShiPcode = dp.getIDVal("name");
								loadQu();
							}
						}
						sAutoSelectedCity = false;
					}

					@Override
					public void onNothingSelected(AdapterView<?> adapterView) {
					}

				});
	}

	public void initSpinnerQu() {
		quAdapter = new QuListAdapter(this, R.layout.delivery_address_item);
		spinner_qu.setAdapter(quAdapter);
		spinner_qu
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					// 区
					@Override
					public void onItemSelected(AdapterView<?> adapterView,
							View view, int position, long id) {

						// The prompt row leaves Qucode unchanged, so an earlier district code
						// stays until the user picks another one.
						if (position != 0) {

							Kktv4DP dp = (Kktv4DP) quAdapter.getItem(position);
							Qucode = dp.getIDVal("name");

						}

					}

					@Override
					public void onNothingSelected(AdapterView<?> adapterView) {
					}
				});
	}

	public void clearSheng() {
		// Removes every row, including the prompt row, so the next load adds a new prompt row
		// first.
		shengAdapter.removeAll();
		shengAdapter.notifyDataSetChanged();
	}

	public void clearShi() {
		shiAdapter.removeAll();
		shiAdapter.notifyDataSetChanged();
	}

	public void clearQu() {
		quAdapter.removeAll();
		quAdapter.notifyDataSetChanged();
	}

	// 加载省
	public void loadSheng() {
		// Requests up to 50 names under parent ID "1" using the current start value, which this
		// method does not reset.
		clearSheng();
		Kktv4Call v4call = new Kktv4Call("Common.RegionReq");
		v4call.pushReqVar("spec", "name");
		v4call.pushReqVar("parentID", "1");
		v4call.pushReqVar("count", "50");
		v4call.pushReqVar("start", String.valueOf(start));
		v4call.asyncSend(handler, MSG_SHENG);
	}

	// 加载市
	public void loadShi() {
		// Clears the old cities before the request, so the reply is not added to a stale list.
		clearShi();
		start = 0;
		Kktv4Call v4call = new Kktv4Call("Common.RegionReq");
		v4call.pushReqVar("spec", "name");
		v4call.pushReqVar("parentID", pcode);
		v4call.pushReqVar("count", "50");
		v4call.pushReqVar("start", String.valueOf(start));
		v4call.asyncSend(handler, MSG_SHI);
	}

	// 加载区
	public void loadQu() {
		// Requests up to 100 districts under ShiPcode.
		clearQu();
		start = 0;
		Kktv4Call v4call = new Kktv4Call("Common.RegionReq");
		v4call.pushReqVar("spec", "name");
		v4call.pushReqVar("parentID", ShiPcode);
		v4call.pushReqVar("count", "100");
		v4call.pushReqVar("start", String.valueOf(start));
		v4call.asyncSend(handler, MSG_QU);

	}

	// 添加地址
	public void addAddress() {
		// The location is sent only as the district code Qucode; the other fields go as typed,
		// without trimming.
		start = 0;
		Kktv4Call v4call = new Kktv4Call("CardUser.AddAddress");
		v4call.pushReqVar("districtNo", Qucode);
		v4call.pushReqVar("reciever", delivery_name.getText().toString());
		v4call.pushReqVar("mobile", delivery_phone_num.getText().toString());
		v4call.pushReqVar("address", delivery_address.getText().toString());
		v4call.pushReqVar("postcode", delivery_zipcode.getText().toString());
		v4call.asyncSend(handler, MSG_ADD);
	}

	// 保存收货人信息
	public void loadsave() {
		// Updates the address loaded at start through AddressId with the same fields as
		// addAddress; the reply is handled under MSG_SAVE.
		Kktv4Call v4call = new Kktv4Call("CardUser.SetAddress");
		v4call.pushReqVar("addressID", AddressId);
		v4call.pushReqVar("districtNo", Qucode);
		v4call.pushReqVar("reciever", delivery_name.getText().toString());
		v4call.pushReqVar("mobile", delivery_phone_num.getText().toString());
		v4call.pushReqVar("address", delivery_address.getText().toString());
		v4call.pushReqVar("postcode", delivery_zipcode.getText().toString());
		v4call.asyncSend(handler, MSG_SAVE);
	}

	@Override
	public void onClick(View v) {
		// Back finishes for flag 1 or 2, but cancel finishes only for flag 2; in every other case
		// both open the main screen on tab 3.
		if (v == delivery_address_back) {
			if (flag == 2)
				finish();
			else if (flag == 1) {
				finish();
			} else {
				Intent intent = new Intent();
				intent.setClass(DeliveryAddress.this, KkyhMainActivity.class);
				intent.putExtra("selected", 3);
				startActivity(intent);
				finish();
			}

		}

		else if (v == delivery_cancel) {
			if (flag == 2)
				finish();
			else {
				Intent intent = new Intent();
				intent.setClass(DeliveryAddress.this, KkyhMainActivity.class);
				intent.putExtra("selected", 3);
				startActivity(intent);
				finish();
			}

		}
	}

	/**
	 * All three adapters draw position 0 as the "choose" prompt and other rows by name. While
	 * drawing, each one also writes the drawn row's values into the activity's fields: district
	 * name here, province code and name, and city code and name. Those fields therefore hold
	 * whichever row was drawn last.
	 */
	class QuListAdapter extends Kktv4DPListAdapter {
		public QuListAdapter(Context activity_, int viewID) {
			super(activity_, viewID);
		}

		public View renderView(int position, View convertView, Kktv4DP dp) {
			TextView textViewName = (TextView) convertView
					.findViewById(R.id.textViewName);
			if (position == 0)
				textViewName.setText(R.string.more_address_choice);
			else {
				textViewName.setText(dp.getNameVal("name"));
				QuValue = dp.getNameVal("name");
			}
			return convertView;
		}
	}

	class ShengListAdapter extends Kktv4DPListAdapter {
		public ShengListAdapter(Context activity_, int viewID) {
			super(activity_, viewID);
		}

		public View renderView(int position, View convertView, Kktv4DP dp) {
			TextView textViewName = (TextView) convertView
					.findViewById(R.id.textViewName);
			if (position == 0)
				textViewName.setText(R.string.more_address_choice);
			else {
				textViewName.setText(dp.getNameVal("name"));
				// Overwrites pcode each time a province row is drawn, not only when one is
				// selected.
				pcode = dp.getIDVal("name");
				ShengValue = dp.getNameVal("name");

			}
			return convertView;
		}
	}

	class ShiListAdapter extends Kktv4DPListAdapter {
		public ShiListAdapter(Context activity_, int viewID) {
			super(activity_, viewID);
		}

		public View renderView(int position, View convertView, Kktv4DP dp) {
			TextView textViewName = (TextView) convertView
					.findViewById(R.id.textViewName);
			if (position == 0)
				textViewName.setText(R.string.more_address_choice);
			else {
				textViewName.setText(dp.getNameVal("name"));
				// Overwrites ShiPcode each time a city row is drawn, not only when one is
				// selected.
				ShiPcode = dp.getIDVal("name");
				ShiValue = dp.getNameVal("name");
			}
			return convertView;
		}
	}
}
