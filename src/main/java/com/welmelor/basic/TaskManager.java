/*
 * Keeps app-wide session state in static fields, with helpers around it: a Context that the
 * preference methods and GPSHelper rely on, login, city and request-id values cleared by
 * activityExit, and a location-reporting chain. doLocation sends the sensor coordinates with
 * Common.SetLocal. While cityCode is unknown it also starts an asynchronous chain on the static
 * handler: the Resource.LBS.AddrSeek reply trims the city name and is forwarded to
 * MSG_GET_ADDRESS, which requests Common.RegionReqPath, and the reply to that fills cityCode and
 * cityName.
 */
package com.welmelor.basic;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.welmelor.nv.Kktv4Call;
import com.welmelor.nv.Kktv4Sensor;

public class TaskManager{

	private static String TAG = "TaskManager";
	/**
	 * This must be assigned before doInit or any Save or read method runs, and before
	 * BasicActivity.setDebugMode is used.
	 */
	public static Context context;
	public static String phone;//=="联系电话
	public static String address; //===地址
	public static String selectedCity;  //=存当前城市名
	public static String pwd;  //==用户密码
	public static String sid;
	public static String cityName; //==当前城市名
	public static String cityCode; //==当前城市区域编号
	public static String selectedCityId; //=存当前城市ID
	public static boolean isFirstGroup = false;
	public static boolean isFirstMall = false;
	public static int screenHeight;
	public static String USER_INFO = "user_info";
	/**
	 * addReqid increments this counter and activityExit resets it to 0.
	 */
	public static int reqid = 0;	
	public static boolean isLoginFlag=false;
	public static boolean isConnection=false;
	public static boolean gpsFlag = false;
	public static int bflag = 0;
	// 设置message标识
	private static final int MSG_SET_LOCATION = 2;
	private static final int MSG_GET_ADDRESS  = 3;
	private static final int MSG_SET_CITY     = 4;
	private static final int MSG_REFRESH_ADDRESS     = 5;
	
	public static String versionName;
	public static boolean versionFlag = false;
	
	/**
	 * 初始化操作
	 */
	public static void doInit(){
		PackageInfo pinfo = null;
		try {
			// A missing package is silently ignored, and versionName keeps its previous value,
			// null at first.
			pinfo = context.getPackageManager().getPackageInfo("com.welmelor.v3",PackageManager.GET_CONFIGURATIONS);
		} catch (PackageManager.NameNotFoundException e) {}
		if (pinfo != null) {
			versionName = pinfo.versionName;
		}
	}

	//========地理位置======
	
	/**
	 * 重新刷新
	 * 定位，上报经纬度数据
	 */
	public static void doLocation(){
		double mLatitude  = Kktv4Sensor.getGPSLatitude();
		double mLongitude = Kktv4Sensor.getGPSLongitude();
		Kktv4Call v4call = new Kktv4Call("Common.SetLocal");
		v4call.pushReqVar("latitude", mLatitude +"");
		v4call.pushReqVar("longitude", mLongitude +"");
		v4call.send();
		//城市编号未知时查询当前地址
		if(cityCode == null) {
			Kktv4Call v4call1 = new Kktv4Call("Resource.LBS.AddrSeek");
			v4call1.pushReqVar("latitude", mLatitude+"");
			v4call1.pushReqVar("longitude", mLongitude+"");
			v4call1.asyncSend(handler, MSG_REFRESH_ADDRESS);
		}
	}  
    //退出应用
	public static void activityExit(){
		isConnection = false;
		isLoginFlag  = false;
		isFirstGroup = false;
		selectedCity = null;  //=存当前城市名
		cityName     = null;  //==当前城市名
		cityCode     = null;  //==当前城市区域编号
		selectedCityId = null; //=存当前城市ID
		address      = null;  //===地址
		phone        = null;//=="联系电话
		pwd          = null;  //==用户密码
		isFirstMall  = false;
		reqid        = 0;
		// gpsFlag, bflag, versionName, versionFlag and context are not reset here.
		sid          = null;
	}
	 
	public static String getSid(){
		return sid;
	}
	
	public static int getReqid(){
		return reqid;
	}
	
	public static void addReqid(){
		reqid++;
	}
	
	//保存城市
	public static void SaveCity(String city) {
		// 读取用户文件
		SharedPreferences sp = context.getSharedPreferences(USER_INFO,Context.MODE_PRIVATE);
		// 获得文件，并将其转为可编辑的
		SharedPreferences.Editor spEd = sp.edit();
		// 存储一些属性---要存储数据的key
		spEd.putString("city", city);
		// 存储到文件
		spEd.commit();
	}
	
	//保存GPS是否开启启动状
	public static void SaveGPS(boolean flag) {
		// 读取用户文件
		SharedPreferences sp = context.getSharedPreferences(USER_INFO,Context.MODE_PRIVATE);
		// 获得文件，并将其转为可编辑的
		SharedPreferences.Editor spEd = sp.edit();
		// 存储一些属性---要存储数据的key
		spEd.putBoolean("gpsflag", flag);
		// 存储到文件
		spEd.commit();
	}
	//读出GPS是否开启启动状
	public static boolean readGPS() {
		// This is false until GPSHelper stores true on the first move it accepts.
		return context.getSharedPreferences(USER_INFO,Context.MODE_PRIVATE).getBoolean("gpsflag", false);
	}
			
	//读出保存地城市
	public static String readCity() {
		// A fixed default city name is returned when none has been saved.
		return context.getSharedPreferences(USER_INFO,Context.MODE_PRIVATE).getString("city", "上海区");
	}
	
	//保存用户登录信息
	public static void SaveUserDate(String phone,String password,boolean flag){
		// This writes to the same user_info file as BasicActivity, under the keys "phone",
		// "password" and "flag".
		SharedPreferences sp = context.getSharedPreferences(USER_INFO,Context.MODE_PRIVATE);
		// 获得文件，并将其转为可编辑的
		SharedPreferences.Editor spEd = sp.edit();
		// 存储一些属性---要存储数据的key
		spEd.putString("phone", phone);
		spEd.putString("password", password);
		spEd.putBoolean("flag", flag);
		// 存储到文件
		spEd.commit();
	}
	
	/**
	 * 定位
	 */
	static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_SET_LOCATION:
				Kktv4Call v4call = (Kktv4Call) msg.obj;
				Log.e(TAG,"Async Return " + v4call.code);
				if (v4call.tryAlertError()) {
				} else {// 正确
				}
				break;

			case MSG_REFRESH_ADDRESS:
				Kktv4Call v4call4 = (Kktv4Call)msg.obj;
				// The last character of the city value is dropped. For example, a three-character
				// name keeps its first two characters. An empty city stops the chain here.
				if(!"".equals(v4call4.getVal("city"))) {
					cityName = v4call4.getVal("city").substring(0,v4call4.getVal("city").length() -1);

					// The same call object is posted again as MSG_GET_ADDRESS, so its error check
					// and the region lookup run on a later pass of this handler.
					Message msg1 = new Message();
					msg1.what = MSG_GET_ADDRESS;
					msg1.obj = v4call4;
					sendMessage(msg1);
				}
				break;

			case MSG_GET_ADDRESS:
				Kktv4Call v4call2 = (Kktv4Call) msg.obj;
				Log.e(TAG,"Async Return " + v4call2.code);
				if (v4call2.tryAlertError()) {
				} else {// 正确
					Kktv4Call v4call3 = new Kktv4Call("Common.RegionReqPath");
					v4call3.pushReqVar("country", v4call2.getVal("country"));
					v4call3.pushReqVar("province", v4call2.getVal("province"));
					v4call3.pushReqVar("city", v4call2.getVal("city"));
					// Passing this handler routes the reply back here as MSG_SET_CITY.
					v4call3.asyncSend(this, MSG_SET_CITY);
				}
				break;

			case MSG_SET_CITY:
				Kktv4Call v4call5 = (Kktv4Call) msg.obj;
				Log.e(TAG,"Async Return " + v4call5.code);
				if (v4call5.tryAlertError()) {
				} else {// 正确
					// The region reply overwrites the trimmed cityName that was set earlier and
					// fills cityCode, which stops later doLocation calls from querying the address
					// again.
					cityCode = v4call5.getIDVal("city");
					cityName = v4call5.getNameVal("city");
					System.out.println("======citycode==="+cityCode+"==="+cityName);
				}
				break;
			default:
				break;
			}
		}
};
}
