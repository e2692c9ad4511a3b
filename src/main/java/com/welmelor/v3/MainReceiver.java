/*
 * Handles JPush broadcasts but only acts when the user opens a notification. The push's JSON extra
 * is parsed into an ActionInfos. If a stored login flag is set and the payload has a number with
 * flag 1, CardTabActivity is started with that number and page. Registration, message,
 * notification-received, restore and stop actions are accepted without doing any work, and any
 * other action is only logged.
 */
package com.welmelor.v3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.welmelor.basic.entity.ActionInfos;
import com.welmelor.card.CardTabActivity;

/**
 * 接收JPush推送的类
 */
public class MainReceiver extends BroadcastReceiver {
	private static final String TAG = "MainReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		String sValue = "";
		ActionInfos actionInfos = null;
		// Any failure while reading or parsing the extra, such as a missing bundle or malformed
		// JSON, is caught and leaves actionInfos null, which later skips the open branch.
		try {
			sValue =  bundle.getString(JPushInterface.EXTRA_EXTRA);
			if(sValue != null) {
				Gson gson = new Gson();
				actionInfos = gson.fromJson(sValue, ActionInfos.class);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			// JPush用户注册成功
		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			// 接受到推送下来的自定义消息
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent
				.getAction())) {
			// 接受到推送下来的通知
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent
				.getAction())) {
			// All three checks must pass: a parsed payload, a true isLogin value in the user_info
			// preferences (false when absent), and a non-null number.
			if(actionInfos != null && readBooleanInfos(context,"isLogin") && actionInfos.getNo()!= null) {
				Intent intentResponse = null ;
				if(actionInfos.getFlag() == 1) {
					
					intentResponse = new Intent(context, CardTabActivity.class);
				}else if(actionInfos.getFlag() == 2) {
				}
				// 只有flag为1时才有可打开的页面
				if (intentResponse != null) {
					// A receiver's context is not an Activity, so the new-task flag is needed for
					// startActivity to launch from here.
					intentResponse .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intentResponse.putExtra("copNo", actionInfos.getNo());
					intentResponse.putExtra("page",  actionInfos.getPage());
					context.startActivity(intentResponse);
				}
			}
		} else if(JPushInterface.ACTION_RESTOREPUSH.equals(intent.getAction())){
			
		}else if(JPushInterface.ACTION_STOPPUSH.equals(intent.getAction())) {
			
		}else {
			Log.d(TAG, "Unhandled intent - " + intent.getAction());
		}
	}

	private static String printBundle(Bundle bundle) {
		StringBuilder sb = new StringBuilder();
		for (String key : bundle.keySet()) {
			sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
		}
		return sb.toString();
	}
	/**
	 * Returns the named boolean from the private user_info preferences, or false when it is unset.
	 */
	public boolean readBooleanInfos(Context context,String info) {
		SharedPreferences sp = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
		boolean infos = sp.getBoolean(info,false);
		return infos;
	}
}
