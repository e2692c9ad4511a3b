// Stand-in for the JPush SDK: no push service here; it keeps the alias and tags the app sets
// (null leaves a value as it was, "" or an empty set clears it) and names the broadcast actions.
package cn.jpush.android.api;

import java.util.HashSet;
import java.util.Set;

import android.content.Context;

public class JPushInterface {

	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	public static final String ACTION_RESTOREPUSH = "cn.jpush.android.intent.RESTOREPUSH";
	public static final String ACTION_STOPPUSH = "cn.jpush.android.intent.STOPPUSH";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	public static boolean debugMode;
	public static boolean inited;
	public static int latestNotificationNumber;
	public static String alias = "";
	public static Set<String> tags = new HashSet<String>();

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	public static void init(Context context) {
		inited = true;
	}

	public static void setLatestNotifactionNumber(Context context, int maxNum) {
		latestNotificationNumber = maxNum;
	}

	public static void setAliasAndTags(Context context, String newAlias, Set<String> newTags) {
		if (newAlias != null)
			alias = newAlias;
		if (newTags != null)
			tags = new HashSet<String>(newTags);
	}
}
