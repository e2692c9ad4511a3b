package com.welmelor.util;

import android.util.Log;

import com.welmelor.basic.BasicActivity;

/**
 * Each call rereads the flag through context, so context must not be null.
 */
public class KKLog {
	// prints only while the stored "debugMode" flag is not set
	public static void e(BasicActivity context,String TAG,String message){
		if (!(context.readBooleanInfos("debugMode"))) {
			Log.e(TAG, message);
		}
	}
	public static void i(BasicActivity context,String TAG,String message){
		if (!(context.readBooleanInfos("debugMode"))) {
			Log.i(TAG, message);
		}
	}
}
