/*
 * Edit text that draws a light gray, partly transparent line along its bottom edge after the
 * normal text rendering.
 */
package com.welmelor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

public class LineEditText extends EditText {

	private Paint mPaint;

	public LineEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint();
		// 画线的style，建议用下面这一句，有空心和实心之分，
		// 其中，Style.FILL_AND_STROKE 为实心
		mPaint.setStyle(Paint.Style.STROKE);
		// 设置线的颜色，第一个参数为透明值
		mPaint.setARGB(230, 200, 200, 200);
	}

	/**
	 * onDraw
	 * 
	 * @param canvas
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// super.onDraw runs first so the line is painted on top; y = height - 1 keeps it on the
		// last pixel row inside the view.
		super.onDraw(canvas);
		// 在底部画一条线
		canvas.drawLine(0, this.getHeight() - 1, this.getWidth(), this.getHeight() - 1, mPaint);
	}
}
