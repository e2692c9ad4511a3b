/*
 * Passes every touch event, including ones bound for child views, to an optional GestureDetector
 * before normal dispatch. The detector's result never changes dispatch, so scrolling and child
 * clicks behave as usual.
 */
package com.welmelor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * 可识别手势的ScrollView：子视图上的触摸事件也交给手势识别器，同时保持上下滚动
 */
public class MyScrollView extends ScrollView {
	private GestureDetector gestureDetector;

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGestureDetector(GestureDetector gestureDetector) {
		this.gestureDetector = gestureDetector;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (gestureDetector != null) {
			gestureDetector.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}
}
