/*
 * Linear layout that paints a thin black line across its full width along its last pixel row,
 * after its own content.
 */
package com.welmelor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class LineLayout extends LinearLayout {
	private Paint mPaint;

	public LineLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(Color.BLACK);
	}

	/**
	 * onDraw
	 * 
	 * @param canvas
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Drawing at height - 1 keeps the line inside the view; height itself would fall just
		// outside.
		canvas.drawLine(0, this.getHeight() - 1, this.getWidth(), this.getHeight() - 1, mPaint);
	}
}
