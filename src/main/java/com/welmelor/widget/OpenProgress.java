/*
 * Builds a progress popup in two separate ways. create() wraps the inflated custom_dialog layout
 * in an AlertDialog. showDialog() adds a fresh copy of that layout straight to the window manager,
 * and closeDialog() removes it. The message comes from the string passed in, or from the resource
 * id when no string was given. mShowing tracks only the window-manager path.
 */
package com.welmelor.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welmelor.nv.R;

public class OpenProgress extends AlertDialog.Builder {

	Context context;
	View mydialog;
	WindowManager windowManager;
	TextView textView;
	ProgressBar bar;
	int text;
	String textStr;
	private boolean mShowing = false;

	public OpenProgress(Context context, int text) {
		super(context);
		this.context = context;
		this.text = text;

	}

	public OpenProgress(Context context, String text) {
		super(context);
		this.context = context;
		this.textStr = text;

	}

	@Override
	public AlertDialog.Builder setView(View view) {
		return super.setView(view);
	}

	@Override
	public AlertDialog create() {
		mydialog = LayoutInflater.from(context).inflate(R.layout.custom_dialog,
				null);
		bar = (ProgressBar) mydialog.findViewById(R.id.dialogbar);
		textView = (TextView) mydialog.findViewById(R.id.dialog_text);
		// textStr is null only when the int constructor was used, so that case sets the text from
		// the resource id.
		if (textStr == null)
			textView.setText(text);
		else
			textView.setText(textStr);

		// The layout must be set before super.create() so that the built dialog includes it.
		this.setView(mydialog);
		return super.create();

	}

	public void showDialog() {
		// The view is added as wrap-content and translucent, not focusable and not touchable, so
		// touches pass through to the window below.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		mydialog = LayoutInflater.from(context).inflate(R.layout.custom_dialog, null);
		textView = (TextView) mydialog.findViewById(R.id.dialog_text);
		if (textStr == null)
			textView.setText(text);
		else
			textView.setText(textStr);
		this.mShowing = true; 
		windowManager.addView(mydialog, lp);

	}

	public void closeDialog() {
		// The flag guards removeView, so a close without a prior showDialog, or a second close,
		// does nothing.
		if (mShowing) { 
            mShowing = false; 
            windowManager.removeView(mydialog);
        } 
	}
	
	public boolean isShowing() {
		return mShowing;
	}

}
