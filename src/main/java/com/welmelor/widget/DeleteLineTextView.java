/*
 * Text view that draws a nearly opaque red line across its full width over the text, placed higher
 * on tall screens.
 */
package com.welmelor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.welmelor.basic.TaskManager;

/**
 * 重写了TextView的OnDraw()，在原来文字基础上加了一条删除线
 */
public class DeleteLineTextView extends TextView {

	private Paint mPaint;
	DisplayMetrics metrics;

	public DeleteLineTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint();
		// 画线的style，建议用下面这一句，有空心和实心之分，
		// 其中，Style.FILL_AND_STROKE 为实心
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		// 设置线的颜色，第一个参数为透明值
		mPaint.setARGB(250, 250, 0, 0);
		metrics = new DisplayMetrics();
	}

	/**
	 * onDraw
	 * 
	 * @param canvas
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// 根据屏幕高度决定删除线距底部的位置
		if (TaskManager.screenHeight >= 800) {
			canvas.drawLine(0, this.getHeight() - 15, this.getWidth(), this.getHeight() - 15, mPaint);
		} else {
			canvas.drawLine(0, this.getHeight() - 9, this.getWidth(), this.getHeight() - 9, mPaint);
		}
	}
}
