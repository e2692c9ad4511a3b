/*
 * Shows four swipeable intro pages in a ViewFlipper after running app start-up setup, and its
 * button goes to the main screen. setView must run before findView, because the views exist only
 * after setContentView. Fling gestures reach the flipper through onTouchEvent, which relies on the
 * detector built in clickView.
 */
package com.welmelor.start;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ViewFlipper;

import com.welmelor.basic.BasicActivity;
import com.welmelor.basic.TaskManager;
import com.welmelor.nv.R;
import com.welmelor.v3.KkyhMainActivity;

/**
 * 启动页: 初始化后显示引导页, 按钮进入主界面.
 * 从"更多"的帮助进入时(flag=1), 按钮只关闭本页.
 */
public class StartPageActivity extends BasicActivity {
	private ViewFlipper viewpager;
	private Button startBtn;
	private GestureDetector detector;
	private int flag;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		flag = getIntent().getIntExtra("flag", 0);
		// Start-up setup and recording the screen height happen only on the normal launch route,
		// not when opened as help.
		if (flag != 1) {
			doInit();
			TaskManager.doInit();
			DisplayMetrics dm = getResources().getDisplayMetrics();
			TaskManager.screenHeight = dm.heightPixels;
		}
		setView();
		findView();
		clickView();
	}

	@Override
	public void setView() {
		setContentView(R.layout.start_page_view);
	}

	@Override
	public void findView() {
		viewpager = (ViewFlipper) findViewById(R.id.viewpager);
		startBtn = (Button) findViewById(R.id.startBtn);
		int[] pages = { R.layout.start_page1, R.layout.start_page2, R.layout.start_page3, R.layout.start_page4 };
		for (int page : pages) {
			// Inflated with the flipper as parent but not attached, so the layout params apply and
			// addView does the attaching.
			viewpager.addView(getLayoutInflater().inflate(page, viewpager, false));
		}
	}

	@Override
	public void clickView() {
		detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// A leftward fling (negative x velocity) moves forward and a rightward one moves
				// back. Both stop at the ends rather than wrapping.
				if (velocityX < 0 && viewpager.getDisplayedChild() < viewpager.getChildCount() - 1) {
					viewpager.showNext();
				} else if (velocityX > 0 && viewpager.getDisplayedChild() > 0) {
					viewpager.showPrevious();
				}
				// Returning true marks every fling as handled, even at the ends.
				return true;
			}
		});
		startBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opened as help, only this page closes; otherwise the main screen starts first.
				if (flag != 1) {
					startActivity(new Intent(StartPageActivity.this, KkyhMainActivity.class));
				}
				finish();
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return detector.onTouchEvent(event);
	}
}
