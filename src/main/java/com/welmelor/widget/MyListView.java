/*
 * Pulls the list's header down with the finger and turns a long enough pull into a refresh. The
 * constructor measures the header once and hides it with a negative top padding of its own height.
 * onTouchEvent starts counting a drag only while firstItemIndex is 0, moves the header by a third
 * of the finger's travel, and chooses between the pull and release tips. On release past the
 * header height it enters REFRESHING and calls the listener, and the header stays open until
 * onRefreshComplete.
 */
package com.welmelor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welmelor.nv.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 下拉刷新列表，列表头部为一个刷新提示视图
 * 第一项的位置由使用者的OnScrollListener通过setFirstItemIndex传入
 */
public class MyListView extends ListView {
	private final static int RELEASE_TO_REFRESH = 0;
	private final static int PULL_TO_REFRESH = 1;
	private final static int REFRESHING = 2;
	private final static int DONE = 3;

	// 手指移动距离与头部偏移距离的比例
	private final static int RATIO = 3;

	private View headView;
	private ImageView arrowImageView;
	private ProgressBar progressBar;
	private TextView tipsTextview;
	private TextView lastUpdatedTextView;

	/**
	 * Measured with unspecified specs, this height is both the hiding padding and the distance a
	 * pull must reach.
	 */
	private int headContentHeight;
	private int startY;
	/**
	 * True while a drag counts as a pull; every up or cancel resets it.
	 */
	private boolean isRecored;
	/**
	 * A pull can start only when this is 0; the default 0 allows one before any scroll callback
	 * arrives.
	 */
	private int firstItemIndex;
	private int state = DONE;

	private OnRefreshListener refreshListener;

	public interface OnRefreshListener {
		public void onRefresh();
	}

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headView = LayoutInflater.from(context).inflate(R.layout.head, null);
		arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tipsTextview = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);

		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headContentHeight = headView.getMeasuredHeight();
		// Added as not selectable, so the header is row 0 of the list and cannot be chosen.
		addHeaderView(headView, null, false);
		changeHeaderView(DONE);
	}

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	public void setFirstItemIndex(int firstItemIndex) {
		this.firstItemIndex = firstItemIndex;
	}

	public void setUpdateTime(long time) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		lastUpdatedTextView.setText(getContext().getString(R.string.last_refresh)
				+ format.format(new Date(time)));
	}

	public void onRefreshComplete() {
		changeHeaderView(DONE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (firstItemIndex == 0) {
				isRecored = true;
				startY = (int) event.getY();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int tempY = (int) event.getY();
			// A drag that began while the list was scrolled can still become a pull once the top
			// is reached; startY is then taken from this move, not from the down.
			if (!isRecored && firstItemIndex == 0) {
				isRecored = true;
				startY = tempY;
			}
			if (isRecored && state != REFRESHING) {
				// Example: a 60 px header needs 180 px of finger travel. At 90 px the offset is
				// 30, so the padding is 30 − 60 = −30 and the tip says pull. At 180 px the offset
				// reaches 60 and the tip says release.
				int offset = (tempY - startY) / RATIO;
				if (offset > 0) {
					changeHeaderView(offset >= headContentHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
					headView.setPadding(0, offset - headContentHeight, 0, 0);
				} else if (state != DONE) {
					changeHeaderView(DONE);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Only a real up past the threshold refreshes. A cancel or a shorter pull collapses
			// the header, while a refresh already running keeps its header.
			if (state == RELEASE_TO_REFRESH && event.getAction() == MotionEvent.ACTION_UP) {
				changeHeaderView(REFRESHING);
				if (refreshListener != null) {
					refreshListener.onRefresh();
				}
			} else if (state != REFRESHING) {
				changeHeaderView(DONE);
			}
			isRecored = false;
			break;
		}
		// The event always goes on to ListView, so ordinary scrolling carries on during a pull.
		return super.onTouchEvent(event);
	}

	// 根据状态改变头部视图
	private void changeHeaderView(int newState) {
		// state changes first. REFRESHING pins the header fully open and DONE hides it, while the
		// two pull states change only the tip text, because the caller sets their padding.
		state = newState;
		switch (state) {
		case RELEASE_TO_REFRESH:
			tipsTextview.setText(R.string.relax_refresh);
			break;
		case PULL_TO_REFRESH:
			tipsTextview.setText(R.string.down_refresh);
			break;
		case REFRESHING:
			headView.setPadding(0, 0, 0, 0);
			progressBar.setVisibility(View.VISIBLE);
			arrowImageView.setVisibility(View.GONE);
			tipsTextview.setText(R.string.refreshing);
			break;
		case DONE:
			headView.setPadding(0, -headContentHeight, 0, 0);
			progressBar.setVisibility(View.GONE);
			arrowImageView.setVisibility(View.VISIBLE);
			tipsTextview.setText(R.string.down_refresh);
			break;
		}
	}
}
