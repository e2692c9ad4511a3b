/*
 * Shows a list of countries unpacked from a serialized call passed as the intent extra "data", and
 * saves the tapped country before closing. onCreate unflattens the string into a Kktv4Call and
 * posts it to the handler, which wraps each indexed entry in a Kktv4DP for the adapter. A tap
 * stores the country's name and ID through saveInfos, then posts a delayed message whose handling
 * finishes the activity.
 */
package com.welmelor.country;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.welmelor.basic.BasicActivity;
import com.welmelor.nv.Kktv4Call;
import com.welmelor.nv.Kktv4DP;
import com.welmelor.nv.Kktv4DPListAdapter;
import com.welmelor.nv.R;
import com.welmelor.util.KKLog;

/**
 * 选择国籍
 */
public class SelectCountryActivity extends BasicActivity{
	private static final String TAG = "SelectCountryActivity";
	
	/**
	 * Message codes handled by the handler below: one fills the list, the other closes the screen.
	 */
	private static final int MSG_SET_COUNTRY = 1;
	private static final int MSG_SELECT_COUNTRY = 2;
	
	private Intent intent;
	
	private Kktv4DPListAdapter adapter;
	
	private ListView countryList;
	private ImageButton countryBack;
	
	private String data;
	private Kktv4Call vCall;
	
	
	
	
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Kktv4Call v4call;
			switch (msg.what) {
			case MSG_SET_COUNTRY :
				v4call = (Kktv4Call)msg.obj;
				KKLog.e(SelectCountryActivity.this, TAG, "====country code===" + v4call.code);
				int i = 0;
				// Entries are keyed "0/name", "1/name" and so on, and the loop stops at the first
				// index whose name is empty; for example, three countries fill indexes 0 to 2 and
				// the loop ends at i = 3.
				while (!v4call.getVal(i+"/name").equals("")) {
					Kktv4DP dp = new Kktv4DP();
					dp.retrieveFromV4Call(v4call, i+"");
					adapter.add(dp);
					i++;
					
				}
				
				// The adapter is refreshed once, after every entry has been added.
				adapter.notifyDataSetChanged();
				break;
				
			case MSG_SELECT_COUNTRY :
				finish();
				break;
			}
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.country);
		intent 	= getIntent();
		if(intent!= null) {
			data = intent.getStringExtra("data");
		}
		
		findView();
		
		adapter 	 	= new CountryListAdapter(this,R.layout.country_item);
		countryList.setAdapter(adapter);
		
		vCall = new Kktv4Call("");
		vCall.unFlatten(data);

		// Posting to the handler, which runs on the main thread, means the list is filled after
		// onCreate returns rather than inside it.
		Message msg = new Message();
		msg.obj = vCall;
		msg.what = MSG_SET_COUNTRY;
		handler.sendMessage(msg);
		// Listeners are attached after findView, because they need the views it looks up.
		clickView();
		
		
	}

	@Override
	public void clickView() {
		countryBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Kktv4DP dp = (Kktv4DP) adapter.getItem(position);
				
				// The display name and the ID both come from the same "name" field of the tapped
				// entry.
				saveInfos("country", dp.getNameVal("name"));
				saveInfos("countryID", dp.getIDVal("name"));
				System.out.println("=====dp.getIDVal(name)====" + dp.getNameVal("name"));
				System.out.println("=====dp.getIDVal(name)====" + dp.getIDVal("name"));
				Message msg  = new Message();
				msg.what 	 = MSG_SELECT_COUNTRY;
				// The screen closes about 1000 ms after the tap, when the handler receives this
				// message.
				handler.sendMessageDelayed(msg, 1000);
			}
		});
		
	}

	@Override
	public void findView() {
		countryList 		 = (ListView)findViewById(R.id.country_list);
		countryBack		     = (ImageButton)findViewById(R.id.country_back);
		
	}
	
	@Override
	public void setView() {
		
	}
	
	class CountryListAdapter extends Kktv4DPListAdapter {	
		public CountryListAdapter(Context activity_, int viewID) {
			super(activity_, viewID);
		}
		
		@Override
		public View renderView(int position, View convertView, Kktv4DP dp) {
			if (dp != null) {
				TextView countryName = (TextView)convertView.findViewById(R.id.country_name);
				 
				try {
					// The text is set only when the name is non-empty, and any exception while
					// reading the name is printed and the row is still returned.
					if(!"".equals(dp.getNameVal("name"))){
						countryName.setText(dp.getNameVal("name"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			return convertView;
		}
	}
}
