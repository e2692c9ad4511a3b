/*
 * Lists the records stored through CollectDao and opens a tapped one in OfflineYhActivity.
 * onCreate loads every record and the record count before setting the layout. The inner adapter
 * draws each record with its logo, names and dates, and onDestroy closes the DAO. Two static
 * helpers convert between epoch milliseconds and "yyyy-MM-dd" strings.
 */
package com.welmelor.set;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.welmelor.basic.BasicActivity;
import com.welmelor.basic.entity.CollectInto;
import com.welmelor.http.NetImageView;
import com.welmelor.nv.R;
import com.welmelor.sqlite.CollectDao;
import com.welmelor.sqlite.LocalYhHelper;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class OfflineActivity extends BasicActivity {
	private static final String TAG = "OfflineActivity";
	private ListView offlineListView;
	private BaseAdapter adapter;
	/**
	 * Replaced in onCreate by the DAO's list; the adapter and the click listener both index into
	 * that same list.
	 */
	private List<CollectInto> collects = new ArrayList<CollectInto>();
	private ImageButton offlineBack;
	private LocalYhHelper helper;
	private CollectDao dao;
	private int count;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		helper = new LocalYhHelper(this);
		dao = new CollectDao(helper);
		collects = dao.getAllCollect();
		count = dao.getCollectCount();
		setContentView(R.layout.offline);
		
		findView();
		setView();
		clickView();
	}
	
	@Override
	public void clickView() {
		offlineBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		offlineListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			//离线列表的点击事件
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// Passes the tapped record as a Serializable extra under "collect", so CollectInto
				// must be serializable at run time or the cast throws. The list is finished first,
				// so back from the detail screen does not return here.
				bundle.putSerializable("collect", (Serializable) collects.get(position));
				intent.putExtras(bundle);
				intent.setClass(OfflineActivity.this, OfflineYhActivity.class);
				finish();
				startActivity(intent);
			}
			
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the DAO opened in onCreate.
		dao.close();
		finish();
	}

	@Override
	public void findView() {
		offlineListView = (ListView)findViewById(R.id.offline_list);
		offlineBack = (ImageButton)findViewById(R.id.offline_back);
	}

	@Override
	public void setView() {
		adapter = new OfflineAdapter(this, collects);
		offlineListView.setAdapter(adapter);
	}
	
	/**
	 * Reads rows from the list it was given; it holds the same list object that the activity field
	 * held when setView ran.
	 */
	class OfflineAdapter extends BaseAdapter{
		private List<CollectInto> collects;
		private Context context;
		
		public OfflineAdapter(Context context,List<CollectInto> collects){
			this.collects = collects;
			this.context = context;
		}
		@Override
		public int getCount() {
			return collects.size();
		}

		@Override
		public Object getItem(int position) {
			return collects.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder	view ;
			// Inflates a row and caches its three views in a ViewHolder only when nothing is
			// recycled; a recycled row gets its holder back from the view's tag.
			if(convertView == null){
				convertView = LayoutInflater.from(context).inflate(R.layout.offline_item, null);
				view = new ViewHolder();
				view.copImage = (NetImageView)convertView.findViewById(R.id.offline_copimage);
				view.business_name = (TextView)convertView.findViewById(R.id.offline_copname);
				view.endTime = (TextView)convertView.findViewById(R.id.offline_endtime);
				convertView.setTag(view);
			}else{
				view = (ViewHolder)convertView.getTag();
			}
			CollectInto collect = collects.get(position);
				// An empty image string falls back to the bundled th_icon; any other value is
				// loaded as a URL.
				if(!"".equals(collect.getImage())){//**copimage商户logo
					view.copImage.setImageUrl(collect.getImage());
				}else{
					view.copImage.setImageResource(R.drawable.th_icon);
				}
				// Text is shop name, a dash, record name, then the collect time as a date in
				// parentheses; the second line shows the end date.
				view.business_name.setText(collect.getCopName()+"-"+collect.getYhName()+"("+getTimeString(collect.getTime())+")");//**商户名称+折扣名称+时间
				view.endTime.setText(getTimeString(collect.getEndtime()));
		
			return convertView;
		}
	}
		static class ViewHolder{
			NetImageView copImage ;
			TextView business_name;
			TextView endTime;
		}
		/**
		 * 将用long标识的时间转化为字符串型
		 * @param str
		 * @return
		 */
		public static String getTimeString(long str){
			// Formats epoch milliseconds as year-month-day in the device's default time zone,
			// dropping the time of day.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		    String time = sdf.format(str);
		    return time;
		}
		
		/**
		 * 将字符串型时间转化为用long标识的时间
		 * @param str
		 * @return
		 */
		public static long getTime(String str){
			// Returns 0 when the string does not parse, and that result cannot be told apart from
			// the epoch itself.
			long time = 0 ;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			try {
				time = sdf.parse(str).getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		    return time;
		}

}
