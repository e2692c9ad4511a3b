/*
 * Shows one discount entry saved for offline use, passed in through the "collect" intent extra,
 * and lets the user delete it from the local database. onCreate reads the entry and opens a
 * CollectDao over a LocalYhHelper. It then inflates the layout and runs findView, setView and
 * clickView in that order, because setView needs both the views and the entry. Every exit path
 * (the back key, the back button or a confirmed delete) closes the DAO and then starts
 * OfflineActivity again instead of simply returning to the previous screen.
 */
package com.welmelor.set;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.welmelor.basic.BasicActivity;
import com.welmelor.basic.entity.CollectInto;
import com.welmelor.http.NetImageView2;
import com.welmelor.nv.R;
import com.welmelor.sqlite.CollectDao;
import com.welmelor.sqlite.LocalYhHelper;
import com.welmelor.widget.LineTextView;

/**
 * 类描述：离线收藏优惠
 */
public class OfflineYhActivity extends BasicActivity{
	private static final String TAG = "OfflineYhActivity";
	private ImageButton offlineBack;
	private LineTextView endtimeTextView,timeTextView,copTextView,yhnameTextView;
	private NetImageView2 collectImageView;
	private Button deleteButton;
	private LocalYhHelper helper;
	private CollectDao dao;
	private CollectInto collect;
	private Intent intent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		intent = getIntent();
		if(intent != null){
			// The entry stays null when the intent carries no "collect" extra, and setView reads
			// its fields directly, so this extra is required.
			collect = (CollectInto) intent.getSerializableExtra("collect");
		}
		helper = new LocalYhHelper(this);
		// The DAO is created here and closed in finished() or after a delete, so those two paths
		// own its shutdown.
		dao = new CollectDao(helper);
		setContentView(R.layout.offline_yh);
		findView();
		setView();
		clickView();
	}

	// back
	@Override
	public void onBackPressed() {
		finished();
	}

	// click View
	@Override
	public void clickView() {
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteDialog();
			}
		});
		offlineBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finished();
			}
		});
	}

	// findView
	@Override
	public void findView() {
		endtimeTextView = (LineTextView) findViewById(R.id.offline_yh_endtime);
		timeTextView = (LineTextView) findViewById(R.id.offline_yh_time);
		copTextView = (LineTextView) findViewById(R.id.offline_yh_cop);
		collectImageView = (NetImageView2) findViewById(R.id.offline_yh_image);
		deleteButton = (Button) findViewById(R.id.offline_yh_delete);
		yhnameTextView = (LineTextView) findViewById(R.id.offline_yh_name);
		offlineBack = (ImageButton) findViewById(R.id.offline_yh_back);
	}

	// set View
	@Override
	public void setView(){
		// The image is requested only when the stored image URL is non-empty; otherwise the view
		// keeps its layout default.
		if(!"".equals(collect.getCopImage())){
			collectImageView.setImageUrl(collect.getCopImage(), this);
		}
		// Both timestamps go through OfflineActivity.getTimeString, so they use the same format as
		// the offline list.
		endtimeTextView.setText(OfflineActivity.getTimeString(collect.getEndtime()));
		timeTextView.setText(OfflineActivity.getTimeString(collect.getTime()));
		copTextView.setText(collect.getCopName());
		yhnameTextView.setText(collect.getYhName());
	}
	
	//deleteDialog
	private void deleteDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_title);
		String baseText = getResources().getString(R.string.more_yhoffline_dialog_text);
		// The discount name is appended to the localized prompt, so the dialog names the entry
		// that will be removed.
		builder.setMessage(baseText+collect.getYhName());
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// The row is deleted by getYhId(). The DAO is closed before this activity
				// finishes, and a new OfflineActivity is started after the row is gone.
				dao.deleteCollect(collect.getYhId());
				Intent intent = new Intent();
				intent.setClass(OfflineYhActivity.this, OfflineActivity.class);
				dao.close();
				finish();
				startActivity(intent);
			}
		});
		builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton){

			}
		});
		builder.create().show();
	}

	// close the database and return to the offline list
	private void finished(){
		// The database is released before this activity goes away, then the list screen is started
		// as a new activity.
		dao.close();
		Intent intent = new Intent();
		intent.setClass(OfflineYhActivity.this, OfflineActivity.class);
		finish();
		startActivity(intent);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		finish();
	}
}
