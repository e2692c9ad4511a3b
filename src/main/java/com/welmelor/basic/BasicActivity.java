/*
 * Provides an abstract Activity base whose subclasses supply setView, findView and clickView, and
 * which adds shared helpers: typed read and write wrappers over two private preference files
 * (user_info and phone_info), a connectivity check, location start and stop over both the AMap
 * proxy and the platform LocationManager, and date-string conversion. openGps must run before
 * closeGps, because closeGps works on the managers that openGps creates through getBestProvider.
 * Location results go into mLatitude and mLongitude and are also written to phone_info as strings,
 * which readDoublePhones parses back. finish and startActivity keep their normal behaviour and
 * only add slide animations.
 */
package com.welmelor.basic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.amap.mapapi.location.LocationManagerProxy;
import com.welmelor.nv.R;
import com.welmelor.util.KKLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * 此类为父类，继承自Activity
 * 主要定义了三个抽象方法，设定为所有的子类都必须实现的功能
 * 此外，为每一个类定义了读取存储用户信息的方法，方便调用
 * 此类不能被实例化，必须被继承，并实现其抽象方法才可以使用
 */
public abstract class BasicActivity extends Activity {
	// 通用标识
	private String TAG = "BasicActivity";
	
	// 上下文对象
	public static Context context;
	
	//设置布局文件
	public abstract void setView();
	
	//找到相应的组件
	public abstract void findView();
	
	//设置组件点击事件
	public abstract void clickView();
	
	// 定义了一个用户信息的文件名称
	public String USER_INFO = "user_info";
	/**
	 * This second preference file is separate from USER_INFO, so a key written by a savePhones
	 * method is invisible to readInfos and the other user_info readers, and the reverse.
	 */
	public String PHONE_INFO =  "phone_info";

	/**
	 * 保存是否开启调试模式
	 * @param isUse
	 */
	public static void setDebugMode(boolean isUse){
		// Because the method is static it has no Activity of its own, so it writes through
		// TaskManager.context, which must already be set. The literal file name matches USER_INFO,
		// so readBooleanInfos("debugMode") reads this value back, or false if it was never saved.
		SharedPreferences sp = TaskManager.context.getSharedPreferences("user_info", Activity.MODE_PRIVATE);
		// 获得文件，并将其转为可编辑的
		SharedPreferences.Editor spEd = sp.edit();
		// 存储一些属性---要存储数据的key
		spEd.putBoolean("debugMode", isUse);
		// 存储到文件
		spEd.commit();
	}
	
	// 退出activity
	public void finish() {
		// The screen closes first; the exit animation pair is applied after super.finish so that
		// it replaces the default close transition.
		super.finish();
		try {
			finalize();
			System.gc();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		this.overridePendingTransition(R.anim.push_right_in,
				R.anim.push_right_out);
	}

	// 启动activity
	public void startActivity(Intent intent) {
		// This mirrors finish: the left-slide pair applied after launching replaces the default
		// open transition.
		super.startActivity(intent);
		this.overridePendingTransition(R.anim.push_left_in,
				R.anim.push_left_out);
	}

	// ==退出应用时执行
	public void exitActivity() {
		// This only resets stored flags in both files; it does not remove location listeners, so
		// closeGps still has to be called separately.
		savePhones("gps", false);
		saveInfos("isLogin", false); // 退出程序设置用户登录状态
		saveInfos("cityflag", false); // 退出程序设置定位状
		saveInfos("userName", "");
	}

	/** **************************************************************************** */
	//存储和读取用户key-value
	public void saveInfos(String info, String infos) {
		// 读取用户文件
		SharedPreferences sp = getSharedPreferences(USER_INFO, Activity.MODE_PRIVATE);
		// 获得文件，并将其转为可编辑的
		SharedPreferences.Editor spEd = sp.edit();
		// 存储一些属性---要存储数据的key
		spEd.putString(info, infos);
		// 存储到文件
		spEd.commit();
	}
	/**
	 * String, int and boolean values share one key space in user_info. Reading a key with a getter
	 * of a different type than the one it was stored with throws ClassCastException.
	 */
	public void saveInfos(String info, int infos) {
		// 读取用户文件
		SharedPreferences sp = getSharedPreferences(USER_INFO, Activity.MODE_PRIVATE);
		// 获得文件，并将其转为可编辑的
		SharedPreferences.Editor spEd = sp.edit();
		// 存储一些属性---要存储数据的key
		spEd.putInt(info, infos);
		// 存储到文件
		spEd.commit();
	}

	public void saveInfos(String str, boolean flag) {
		// 读取用户文件
		SharedPreferences sp = getSharedPreferences(USER_INFO, MODE_PRIVATE);
		// 获得文件，并将其转为可编辑的
		SharedPreferences.Editor spEd = sp.edit();
		// 存储一些属性---要存储数据的key
		spEd.putBoolean(str, flag);
		// 存储到文件
		spEd.commit();
	}

	/**
	 * A key that was never saved comes back as an empty string, not null.
	 */
	public String readInfos(String info) {
		return getSharedPreferences(USER_INFO, Activity.MODE_PRIVATE)
				.getString(info, "");
	}
	/**
	 * The caller's default is returned only when the key is absent.
	 */
	public String readInfos(String info,String defValue) {
		SharedPreferences sp = getSharedPreferences(USER_INFO, Activity.MODE_PRIVATE);
		return sp.getString(info, defValue);
	}
	/**
	 * A missing key reads as 0, so a stored 0 cannot be told apart from an absent key.
	 */
	public int readIntInfos(String info) {
		SharedPreferences sp = getSharedPreferences(USER_INFO, Activity.MODE_PRIVATE);
		return sp.getInt(info, 0);
	}
	/**
	 * A missing key reads as false.
	 */
	public boolean readBooleanInfos(String info) {
		SharedPreferences sp = getSharedPreferences(USER_INFO, Activity.MODE_PRIVATE);
		return sp.getBoolean(info, false);
	}

	
	/** **************************************************************************** */
	//存储和读取手机相关值
	public void savePhones(String info, String infos) {
		// 读取用户文件
		SharedPreferences sp = getSharedPreferences(PHONE_INFO, MODE_PRIVATE);
		// 获得文件，并将其转为可编辑的
		SharedPreferences.Editor spEd = sp.edit();
		// 存储一些属性---要存储数据的key
		spEd.putString(info, infos);
		// 存储到文件
		spEd.commit();
	}
	public void savePhones(String info, int value) {
		// 读取用户文件
		SharedPreferences sp = getSharedPreferences(PHONE_INFO, MODE_PRIVATE);
		// 获得文件，并将其转为可编辑的
		SharedPreferences.Editor spEd = sp.edit();
		// 存储一些属性---要存储数据的key
		spEd.putInt(info, value);
		// 存储到文件
		spEd.commit();
	}
	/**
	 * SharedPreferences has no double type, so the value is stored as text, for example 31.23
	 * becomes "31.23", and readDoublePhones turns it back into a number.
	 */
	public void savePhones(String info, double value) {
		// 读取用户文件
		SharedPreferences sp = getSharedPreferences(PHONE_INFO, MODE_PRIVATE);
		// 获得文件，并将其转为可编辑的
		SharedPreferences.Editor spEd = sp.edit();
		// 存储一些属性---要存储数据的key
		spEd.putString(info, ""+ value);
		// 存储到文件
		spEd.commit();
	}
	public void savePhones(String info, boolean value) {
		// 读取用户文件
		SharedPreferences sp = getSharedPreferences(PHONE_INFO, MODE_PRIVATE);
		// 获得文件，并将其转为可编辑的
		SharedPreferences.Editor spEd = sp.edit();
		// 存储一些属性---要存储数据的key
		spEd.putBoolean(info, value);
		// 存储到文件
		spEd.commit();
	}

	public String readPhones(String info) {
		return getSharedPreferences(PHONE_INFO, MODE_PRIVATE).getString(info, "");
	}

	public int readIntPhones(String info) {
		SharedPreferences sp = getSharedPreferences(PHONE_INFO, Activity.MODE_PRIVATE);
		return sp.getInt(info, 0);
	}

	public double readDoublePhones(String info) {
		// A missing key yields "0.0" and so 0.0. A key that holds non-numeric text makes
		// parseDouble throw NumberFormatException.
		String strDouble = getSharedPreferences(PHONE_INFO, MODE_PRIVATE).getString(info, "0.0");
		return Double.parseDouble(strDouble);
	}

	public boolean readBooleanPhones(String info) {
		SharedPreferences sp = getSharedPreferences(PHONE_INFO, MODE_PRIVATE);
		return sp.getBoolean(info, false);
	}
	/** **************************************************************************** */
	
	/**
	 * 初始化操作,写入版本信息
	 */
	public void doInit(){
		try {
			// Version data is looked up for the fixed package name "com.welmelor.v3". If that
			// package is not found, the exception is caught and no versionName is saved.
			String versionName = getPackageManager().getPackageInfo("com.welmelor.v3",PackageManager.GET_CONFIGURATIONS).versionName;
			System.out.println("===versionName==BasicActivity==="+versionName);
			savePhones("versionName", versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	/** **************************************************************************** */

	
	/** **************************************************************************** */
	private ConnectivityManager mConnectivity;
	private TelephonyManager mTelephony;

	// 判断手机网络
	public boolean isConnecting() {
		// The managers are looked up lazily on the first call and reused afterwards.
		if (mConnectivity == null) {
			mConnectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			mTelephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		}
		NetworkInfo ni = mConnectivity.getActiveNetworkInfo();
		if (ni == null) {
			return false;
		} else {
			// Only Wi-Fi and mobile networks count; an active network of any other type reports
			// false even when it is connected.
			int type = ni.getType();
			/**
			 * 网络状态 ConnectivityManager.TYPE_MOBILE // 手机网络
			 * ConnectivityManager.TYPE_WIFI // WIFI网络
			 */
			if (type == ConnectivityManager.TYPE_WIFI) {
				return ni.isConnected();
			} else if (type == ConnectivityManager.TYPE_MOBILE) {
				return ni.isConnected();
			} else {
				return false;
			}
		}
	}
	/** **************************************************************************** */

	
	/** 定位相关方法************************************************************************************ */
	public double mLatitude;
	public double mLongitude;
	public Location location; // 高德GPS定位
	/**
	 * This is set to true whenever the platform location provides the coordinates. closeGps then
	 * skips destroying the AMap proxy.
	 */
	private boolean locationFlag = false;

	/* 高德定位方法 */
	public LocationManagerProxy locationManager = null;

	/* Google定位 */
	private LocationManager googleLocationManager; 
	public Location googleLocation;

	/**
	 * 自动选择定位模式
	 */
	public String bestProvider;
	public String googleBestProvider;
	/**
	 * Both managers are recreated on every openGps call and queried with the same coarse,
	 * low-power criteria. getBestProvider(cri, true) considers only enabled providers and returns
	 * null when none match.
	 */
	private void getBestProvider(){
		locationManager = LocationManagerProxy.getInstance(this);   //高德定位管理器
		googleLocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE); //Google上下文及获取地理位置管理器 
		
		Criteria cri = new Criteria();
		cri.setAccuracy(Criteria.ACCURACY_COARSE);  // 设置为粗略精度
		cri.setPowerRequirement(Criteria.POWER_LOW); // 设置为低耗电
		cri.setAltitudeRequired(false);  // 不要求海拔
		cri.setBearingRequired(false);  // 不要求方位
		cri.setCostAllowed(false); // 不允许花费
		bestProvider = locationManager.getBestProvider(cri, true); //自动选择定位方式 
		googleBestProvider = googleLocationManager.getBestProvider(cri, true); //自动选择定位方式 
	}
	
	/**
	 * 开启GPS方法，data为相隔时间
	 */
	public void openGps(LocationListener locationListener, long data) {
		// The data argument is the minimum time between updates in milliseconds; the minimum
		// distance is fixed at 20 metres for both managers.
		getBestProvider();
		try {
			if(bestProvider != null) {
				//取得高德定位信息
				locationManager.requestLocationUpdates(bestProvider, data, 20, locationListener);
				location = locationManager.getLastKnownLocation(bestProvider);
				//取得google定位信息
				if (googleBestProvider != null) {
					googleLocationManager.requestLocationUpdates(googleBestProvider, data, 20, locationListener);
					googleLocation = googleLocationManager.getLastKnownLocation(googleBestProvider);
				}
				
				// The source is chosen in this order: if neither manager has a last fix, both
				// coordinates become 0. If the AMap latitude is exactly 0 and a platform fix
				// exists, the platform fix is used; otherwise any AMap fix wins; failing that, the
				// platform fix is used. For example, an AMap latitude of 0.0 with a platform fix
				// at 31.23 stores 31.23 and sets locationFlag.
				if(location == null && googleLocation == null) {
					KKLog.e(this,TAG,"location is null!");
					mLatitude = 0;
					mLongitude = 0;
				} else {
						if(location != null && location.getLatitude() == 0 && googleLocation != null) {
							System.out.println("============gooogle-----1");
							//如果高德数据没有取到则取Google定位信息
							mLatitude = googleLocation.getLatitude();
							mLongitude = googleLocation.getLongitude();
							savePhones("mLatitude", mLatitude);
							savePhones("mLongitude", mLongitude);
							locationFlag = true;
						}else if(location != null){
							mLatitude = location.getLatitude();
							mLongitude = location.getLongitude();
							savePhones("mLatitude", mLatitude);
							savePhones("mLongitude", mLongitude);
						}else{
							mLatitude = googleLocation.getLatitude();
							mLongitude = googleLocation.getLongitude();
							savePhones("mLatitude", mLatitude);
							savePhones("mLongitude", mLongitude);
							locationFlag = true;
						}
				}
			} else {
				// When AMap offers no provider the platform manager is never asked, and the
				// coordinates reset to 0 even if a platform provider exists.
				mLatitude = 0;
				mLongitude = 0;
			}
		} catch(Exception e) {
			// Any exception is only printed, so the fields may keep earlier values or be partly
			// updated.
			e.printStackTrace();
		}
	}
	
	/**
	 * 关闭GPS方法
	 */
	public void closeGps(LocationListener locationListener) {
		// The listener is removed from both managers. The AMap proxy is destroyed only when
		// locationFlag is false, that is, when the platform fix was not used during openGps.
		if (locationManager != null ||  googleLocationManager != null) {
			locationManager.removeUpdates(locationListener);
			googleLocationManager.removeUpdates(locationListener);
			if (!locationFlag){
				locationManager.destory();
			}
		} else {
			if (!locationFlag)
			locationManager = null;

		}
	}
	
	/**
	 * 停止监听GPS 
	 * 
	 */
	public void stopListening(LocationListener locationListener) {
		// This delegates directly, so it behaves exactly like closeGps.
		closeGps(locationListener);
	}
	/** ************************************************************************************ */
	
	/** **************************************************************************** */
	/* 时间转换类 */
	/**
	 * 将日期转换为 指定格式yyyy年MM月dd日HH时mm分yyMdEEEhm
	 * @param date
	 * @param format
	 * @return string
	 */
	public String getTimeToString(String date, String format){
		String string = "";
		// The input must match yyyy-MM-dd HH:mm, and the output uses the caller's pattern. If
		// parsing fails, an empty string is returned.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		SimpleDateFormat sdfDate = new SimpleDateFormat(format);
		try {
			long data = sdf.parse(date).getTime();
			// DateFormat.format accepts a Number and treats it as epoch milliseconds, so the long
			// can be passed directly.
			string = sdfDate.format(data);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return string;
	}
	
	/**
	 * 将日期转换为毫秒数
	 * @param date
	 * @return
	 */
	public long getTimeToLong(String date){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// When parsing fails the result stays 0, which cannot be told apart from the epoch itself.
		long data = 0;
		try {
			data = sdf.parse(date).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return data;
	}
	/** **************************************************************************** */

}
