/*
 * Reports whether an active Wi-Fi or mobile network is connected, using a ConnectivityManager
 * cached in a static field. getInstance stores the Context and returns a new object on every call,
 * but the managers are looked up only once, so only the first Context supplied is used to obtain
 * them.
 */
package com.welmelor.basic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class IsNetConnection {
	private static Context con;
	private static ConnectivityManager mConnectivity;	  
    private static TelephonyManager mTelephony;
    
    
    /**
     * The constructor depends on getInstance having set con; after the first lookup the cached
     * managers are kept.
     */
    public IsNetConnection() {
		if (mConnectivity == null) {
			mConnectivity = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
			mTelephony = (TelephonyManager) con.getSystemService(Context.TELEPHONY_SERVICE); 
	    }
	}
    
    public static IsNetConnection getInstance(Context context){
    	con = context;
    	return new IsNetConnection();
    	
    }
    
    //判断手机网络
    public boolean isConnecting() {
        boolean flag = false;
        NetworkInfo ni = mConnectivity.getActiveNetworkInfo();
        if (ni != null) {
            // Any other network type leaves flag false, even when that network is connected.
            int type = ni.getType();
            /**
             * 网络状态
             * ConnectivityManager.TYPE_MOBILE   手机网络
             * ConnectivityManager.TYPE_WIFI     WIFI网络
             */
            if (type == ConnectivityManager.TYPE_WIFI) {
                flag =  ni.isConnected();
            } else if (type == ConnectivityManager.TYPE_MOBILE) {
               flag = ni.isConnected();
            } 
        }
        return flag;
    }

}
