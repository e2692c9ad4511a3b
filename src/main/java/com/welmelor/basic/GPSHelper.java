/*
 * Keeps one process-wide location helper over the AMap proxy. getGpsInstance stores the Context
 * and builds the single instance; openGps picks a provider, records the last known fix and
 * subscribes the shared static listener; closeGps unsubscribes it. Coordinates live in static
 * fields read through getLatitude and getLongitude. Each reported fix passes through
 * updateWithNewLocation, which calls into TaskManager, so TaskManager.context must be set before
 * updates arrive.
 */
package com.welmelor.basic;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

import com.amap.mapapi.location.LocationManagerProxy;

import java.util.Timer;

public class GPSHelper {
	private static double mLatitude = 0.0;
	private static double mLongitude = 0.0;
	private static Context context;
	private static Location location;
	static String bestProvider;
	public static LocationManagerProxy locationManager = null;
	Timer time;
	public static GPSHelper mGps;

	/**
	 * The constructor reads the static context, which getGpsInstance assigns before constructing.
	 */
	public GPSHelper() {
		locationManager = LocationManagerProxy.getInstance(context);
	}

	/**
	 * Only the first call stores its Context; later calls return the existing instance and ignore
	 * con.
	 */
	public static GPSHelper getGpsInstance(Context con) {
		if (mGps == null) {
			context = con;
			mGps = new GPSHelper();
		}
		return mGps;
	}

	/**
	 * The same static listener is registered by openGps and removed by closeGps. Only
	 * onLocationChanged acts; the other callbacks do nothing.
	 */
	public static LocationListener locationListener = new LocationListener() {

		/**
		 * 位置发生改变后调用
		 */
		public void onLocationChanged(Location mlocation) {

			location = mlocation;
			// 一种是在gps有数据变化时的调用   
			updateWithNewLocation();
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		/**
		 * provider的状态在可用、暂时不可用和无服务三个状态直接切换时触发此函数
		 */
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};
	private void getBestProvider(){
		
		Criteria cri = new Criteria();
		cri.setAccuracy(Criteria.ACCURACY_COARSE);  // 设置为粗略精度
		cri.setPowerRequirement(Criteria.POWER_LOW); // 设置为低耗电
		cri.setAltitudeRequired(false);  // 不要求海拔
		cri.setBearingRequired(false);  // 不要求方位
		cri.setCostAllowed(false); // 不允许花费
		bestProvider = locationManager.getBestProvider(cri, true); //自动选择定位方式
		System.out.println("===bestProvider=="+bestProvider);
		
	}
	// 然后一种是在程序开始运行的时候调用的
	public void openGps() {
		getBestProvider();
		System.out.println("====bestProvider======"+bestProvider);
		if (bestProvider != null) {
			// Updates arrive after at least 5000 ms and a movement of 20 metres.
			locationManager.requestLocationUpdates(bestProvider, 5000, 20,locationListener);//每隔5000毫秒更新一次定位信息，或者移动20米刷新一次
			//取得定位信息
			location = locationManager.getLastKnownLocation(bestProvider);
			Log.e("location", "===location="+location);

			// 判断坐标是否有数据选择
			if (location != null) {
				// 这句是相应得到经纬度的方法，如果需要可以自己写方法
				mLatitude = location.getLatitude();
				mLongitude = location.getLongitude();
			} else {
				Log.e("tag", "location is null!");
				mLatitude = 0;
				mLongitude = 0;
			}
		} else {
			mLatitude = 0;
			mLongitude = 0;
		}
	}
	
	//关闭GPS定位服务
	public static void closeGps() {
		if (locationManager != null) {
			System.out.println("=======执行关闭GPS＝＝＝");
			locationManager.removeUpdates(locationListener); // 停止GPS监听对象						
		}
	}

	/**
	 * 获取纬度
	 * 
	 * @return
	 */
	public static double getLatitude() {
		return mLatitude;
	}

	/**
	 * 获取经度
	 * 
	 * @return
	 */
	public static double getLongitude() {
		return mLongitude;
	}

	/**
	 * 重新刷新返回位置信息
	 */
	private static void updateWithNewLocation() {
		if (location != null) {
			// gpsFlag is set for every non-null fix, even one that is too small to be stored.
			TaskManager.gpsFlag = true;
			// A change larger than 0.0001 degrees on either axis counts as a move. For example,
			// 31.2300 to 31.2302 differs by 0.0002 and is stored and reported, while 31.2300 to
			// 31.23005 differs by 0.00005 and is ignored.
			if (Math.abs(location.getLatitude() - mLatitude) > 0.0001
					|| Math.abs(location.getLongitude() - mLongitude) > 0.0001) {
				mLatitude = location.getLatitude();
				mLongitude = location.getLongitude();
				// The flag is written only when it is not already true, which avoids a commit on
				// every move.
				if(!TaskManager.readGPS()){
					TaskManager.SaveGPS(true);
				}
				TaskManager.doLocation();
			}
		} 
	}

}
