/*
 * Shows the saved search keywords from SQLite through SqlDao and filters them as the user types.
 * Tapping the search prompt saves the keyword and opens NearYHActivity with flag 2 and the text.
 * Tapping a history row does the same without saving. The last row acts as the clear entry and
 * opens a dialog that deletes all history. Every change to the records field is followed by
 * message 1, which makes the handler rebuild the adapter over the new list.
 */
package com.welmelor.yh;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.welmelor.basic.BasicActivity;
import com.welmelor.basic.entity.Record;
import com.welmelor.nv.R;
import com.welmelor.sqlite.KkyhSqliteHelper;
import com.welmelor.sqlite.SqlDao;
import com.welmelor.v3.KkyhMainActivity;

import java.util.List;

public class SearchYHActivity extends BasicActivity {

	private EditText searchEditText;
	private TextView searchTextView;
	private ImageButton searchBack;
	private ListView recordListView;
	private BaseAdapter adapter;
	private List<Record> records;
	private KkyhSqliteHelper helper;
	private SqlDao dao;
	private static String TAG = SearchYHActivity.class.getSimpleName();

	/**
	 * Keeps its own reference to the list passed in, so reassigning the activity's records field
	 * does not change what this adapter shows until a new adapter is built.
	 */
	class RecordAdapter extends BaseAdapter {

		List<Record> records;

		public RecordAdapter(List<Record> records) {
			super();
			this.records = records;
		}

		@Override
		public int getCount() {
			return records.size();
		}

		@Override
		public Object getItem(int position) {
			return records.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Reuses the recycled row view when there is one and inflates record_item only when
			// there is none.
			if (convertView == null) {
				view = LayoutInflater.from(SearchYHActivity.this).inflate(
						R.layout.record_item, null);
			}
			TextView textView = (TextView) view
					.findViewById(R.id.record_item_text);
			Record record = records.get(position);
			// A list of exactly one row shows the no-record text in place of that row's own text.
			if (getCount() == 1) {
				textView.setText(R.string.search_cop_no_record);
			} else {
				textView.setText(record.getText());
			}
			return view;
		}
	}

	@Override
	public void findView() {
		searchEditText = (EditText) findViewById(R.id.search_text);
		recordListView = (ListView) findViewById(R.id.search_record);
		searchTextView = (TextView) findViewById(R.id.search_record_text);
		searchBack = (ImageButton) findViewById(R.id.search_back);
	}

	@Override
	public void setView() {
		// 填充数据
		adapter = new RecordAdapter(records);
		recordListView.setAdapter(adapter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		setContentView(R.layout.search);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		findView();
		// The window is asked to show the soft keyboard, then showSoftInput and toggleSoftInput
		// are called in that order.
		searchEditText.findFocus();
		imm.showSoftInput(searchEditText, 0);
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		helper = new KkyhSqliteHelper(this);
		dao = new SqlDao(helper);
		// The list is loaded with the clear-record label passed to the DAO.
		records = dao.getAllRecords(getString(R.string.search_cop_clear_record));

		setView();
		clickView();
	}

	@Override
	public void onBackPressed() {
		finish();
		Intent intent = new Intent();
		intent.setClass(SearchYHActivity.this, KkyhMainActivity.class);
		startActivity(intent);
	}

	@Override
	public void clickView() {
		searchBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				Intent intent = new Intent();
				intent.setClass(SearchYHActivity.this, KkyhMainActivity.class);
				startActivity(intent);
			}
		});

		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String keyword = searchEditText.getText().toString();
				// Only non-blank text filters the list here; blank text is handled in
				// afterTextChanged.
				if (!"".equals(searchEditText.getText().toString().trim())) {
					searchTextView.setVisibility(View.VISIBLE);
					searchTextView.setText(getResources().getString(
							R.string.search_cop_text)
							+ searchEditText.getText().toString());
					// Empties the list the current adapter still holds before the field points to
					// the DAO's new list.
					records.removeAll(records);
					records = dao.getRecords(keyword);
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				// Clearing the text reloads the full history with the clear label and hides the
				// search prompt.
				if ("".equals(searchEditText.getText().toString().trim())) {
					records = dao
							.getAllRecords(getString(R.string.search_cop_clear_record));
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
					searchTextView.setVisibility(View.GONE);
				}
			}
		});

		searchTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SearchYHActivity.this, NearYHActivity.class);
				intent.putExtra("flag", 2);
				intent.putExtra("content", searchEditText.getText().toString());
				// The keyword is saved with the current time before leaving, so it shows up in the
				// history later.
				ContentValues values = new ContentValues();
				values.put("keyWord", searchEditText.getText().toString());
				values.put("time", System.currentTimeMillis());
				dao.insertSearch(values);
				finish();
				startActivity(intent);
			}
		});

		recordListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Example: with 4 rows, positions 0 to 2 open a search and position 3 opens the
				// clear dialog; with a single row, a tap does nothing.
				if (position < records.size() - 1) {
					Intent intent = new Intent();
					intent.setClass(SearchYHActivity.this, NearYHActivity.class);
					intent.putExtra("flag", 2);
					intent.putExtra("content", records.get(position).getText());
					finish();
					startActivity(intent);
				} else if (position == records.size() - 1
						&& records.size() > 1) {
					distanceDialog();
				}
			}

		});

	}

	public void distanceDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_upgrade_title);
		builder.setMessage(R.string.search_cop_dialog_msg);

		builder.setPositiveButton(R.string.dialog_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Deletes all rows in the database, then reloads the list so only what
						// getAllRecords returns for the clear label is left.
						dao.deleteAll();
						records.removeAll(records);
						records = dao
								.getAllRecords(getString(R.string.search_cop_clear_record));

						Message msg = new Message();
						msg.what = 1;
						handler.sendMessage(msg);
					}
				});

		builder.setNegativeButton(R.string.dialog_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				});
		builder.create().show();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// notifyDataSetChanged refreshes the old adapter, and setView then builds a new
				// RecordAdapter over the current records list.
				adapter.notifyDataSetChanged();
				setView();
				break;
			default:
				break;
			}
		}
	};

	// 销毁时关闭数据库
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the DAO's database when the activity is destroyed.
		dao.close();
		finish();
	}

}
