/*
 * Same strike line as DeleteLineTextView, but drawn with an opaque black stroke paint instead of
 * red.
 */
package com.welmelor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.welmelor.basic.TaskManager;

public class DeleteLineTextView2 extends TextView {

	private Paint mPaint;

	public DeleteLineTextView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint();
		// 画线的style，建议用下面这一句，有空心和实心之分，
		// 其中，Style.FILL_AND_STROKE 为实心
		mPaint.setStyle(Paint.Style.STROKE);
		// 设置线的颜色，第一个参数为透明值
		mPaint.setARGB(255, 0, 0, 0);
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
