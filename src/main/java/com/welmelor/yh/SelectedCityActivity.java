/*
 * Lets the user pick a city from a server list, or fall back to the located city, and records the
 * choice through saveInfos before finishing. onCreate sends two requests. The city reply fills and
 * sorts citys for CityAdapter. The country reply is kept whole, so that a click on the country
 * text can hand it, flattened, to SelectCountryActivity. onResume redraws the country name on
 * return from that screen.
 */
package com.welmelor.yh;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welmelor.basic.BasicActivity;
import com.welmelor.basic.entity.CityInfo;
import com.welmelor.country.SelectCountryActivity;
import com.welmelor.nv.Kktv4Call;
import com.welmelor.nv.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 选择城市
 * 选中的城市存为scity/scitycode, 优惠页与团购页随后使用它; 点定位城市则回到定位的城市.
 */
public class SelectedCityActivity extends BasicActivity {
	private static final int MSG_CITY_LIST = 1;
	private static final int MSG_COUNTRY_LIST = 2;

	private ImageButton cityBack;
	private TextView countryText;
	private ListView cityListView;
	private LinearLayout locationLayout;
	private TextView locationCity;
	private CityAdapter adapter;
	/**
	 * Filled once by the city reply and shared with CityAdapter.
	 */
	private List<CityInfo> citys = new ArrayList<CityInfo>();
	// 国家列表, 整体传给SelectCountryActivity
	private Kktv4Call countryCall;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Kktv4Call v4call = (Kktv4Call) msg.obj;
			switch (msg.what) {
			case MSG_CITY_LIST:
				if (!v4call.tryAlertError()) {
					int i = 0;
					// Rows are read at indexes 0, 1, 2 and so on, until the first index whose name
					// is empty. A missing key reads as the empty string, so an empty reply adds no
					// city.
					while (!v4call.getVal(i + "/name").equals("")) {
						CityInfo city = new CityInfo();
						// One name value holds both an id and a name; for example, the test
						// reply's 0/name gives 3301 from getIDVal and 杭州 from getNameVal.
						city.setId(v4call.getIDVal(i + "/name"));
						city.setName(v4call.getNameVal(i + "/name"));
						city.setPingYin(v4call.getVal(i + "/pinyin"));
						citys.add(city);
						i++;
					}
					// The list must be sorted before the redraw, because CityAdapter groups rows
					// by comparing each pinyin initial with the one in the row above.
					Collections.sort(citys);
					adapter.notifyDataSetChanged();
				}
				break;
			case MSG_COUNTRY_LIST:
				if (!v4call.tryAlertError()) {
					// Kept only on success; until then, a click on the country text does nothing.
					countryCall = v4call;
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.city_main);
		findView();
		setView();
		clickView();

		Kktv4Call v4call = new Kktv4Call("Common.MetropolisReq");
		v4call.pushReqVar("type", "android");
		v4call.pushReqVar("spec", "country");
		v4call.pushReqVar("count", "100");
		v4call.pushReqVar("start", "0");
		// Both requests go out together, and their replies may arrive in either order.
		v4call.asyncSend(handler, MSG_CITY_LIST);

		Kktv4Call v4call2 = new Kktv4Call("Common.RegionReq");
		v4call2.pushReqVar("spec", "name");
		v4call2.pushReqVar("count", "100");
		v4call2.pushReqVar("start", "0");
		v4call2.asyncSend(handler, MSG_COUNTRY_LIST);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 从选择国家返回时显示新选的国家
		if ("".equals(readInfos("country"))) {
			countryText.setText(R.string.country_title_text);
		} else {
			countryText.setText(readInfos("country"));
		}
	}

	@Override
	public void findView() {
		cityBack = (ImageButton) findViewById(R.id.city_back);
		countryText = (TextView) findViewById(R.id.city_main_country);
		cityListView = (ListView) findViewById(R.id.list_view);
	}

	@Override
	public void setView() {
		View head = LayoutInflater.from(this).inflate(R.layout.gps_layout_head, null);
		locationLayout = (LinearLayout) head.findViewById(R.id.location_layout);
		locationCity = (TextView) head.findViewById(R.id.location_city);
		// With an empty city key, the header keeps the text its layout gives it.
		if (!"".equals(readInfos("city"))) {
			locationCity.setText(readInfos("city"));
		}
		// The header is added before setAdapter. It shifts item positions, which the item click
		// undoes through getHeaderViewsCount.
		cityListView.addHeaderView(head);
		adapter = new CityAdapter();
		cityListView.setAdapter(adapter);
	}

	@Override
	public void clickView() {
		cityBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		countryText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (countryCall != null) {
					Intent intent = new Intent();
					intent.setClass(SelectedCityActivity.this, SelectCountryActivity.class);
					intent.putExtra("data", countryCall.flatten());
					startActivity(intent);
				}
			}
		});
		locationLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 使用定位的城市: 清除选中的城市
				if (!"".equals(readInfos("city"))) {
					saveInfos("scity", "");
					saveInfos("scitycode", "");
					saveInfos("cityflag", true);
					finish();
				}
			}
		});
		cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// With one header, index = position − 1, so a click on the header row gives −1 and
				// is ignored here; the header has its own listener.
				int index = position - cityListView.getHeaderViewsCount();
				if (index >= 0 && index < citys.size()) {
					CityInfo city = citys.get(index);
					saveInfos("scity", city.getName());
					saveInfos("scitycode", city.getId());
					// 团购页重新加载一次; 优惠页再定位一次, 与定位城市不同时提示切换
					saveInfos("cityflag", true);
					// Only a picked city sets useing; the located-city path does not.
					saveInfos("useing", true);
					finish();
				}
			}
		});
	}

	/**
	 * Shows citys in order and reuses row views through convertView.
	 */
	class CityAdapter extends BaseAdapter {

		public int getCount() {
			return citys.size();
		}

		public Object getItem(int position) {
			return citys.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(SelectedCityActivity.this).inflate(
						R.layout.city_list_item, null);
			}
			TextView alpha = (TextView) convertView.findViewById(R.id.alpha);
			TextView name = (TextView) convertView.findViewById(R.id.name);
			// Example: for the pinyin beijing, baoding and changsha, row 0 shows B and row 2 shows
			// C above them, while row 1 hides its letter.
			String letter = letter(position);
			// 每个首字母的第一个城市上方显示该字母
			if (position == 0 || !letter.equals(letter(position - 1))) {
				alpha.setText(letter);
				alpha.setVisibility(View.VISIBLE);
			} else {
				alpha.setVisibility(View.GONE);
			}
			name.setText(citys.get(position).getName());
			return convertView;
		}

		private String letter(int position) {
			String pingYin = citys.get(position).getPingYin();
			// A city with no pinyin is grouped under #; otherwise the first character is used,
			// upper-cased, so hangzhou gives H.
			return pingYin == null || "".equals(pingYin) ? "#" : pingYin.substring(0, 1).toUpperCase();
		}
	}
}
