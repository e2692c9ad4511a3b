/*
 * Static pass-through of the latitude and longitude that GPSHelper holds.
 */
package com.welmelor.nv;

import com.welmelor.basic.GPSHelper;

//定位数据, 来自GPSHelper
public class Kktv4Sensor {

	public static double getGPSLatitude() {
		return GPSHelper.getLatitude();
	}

	public static double getGPSLongitude() {
		return GPSHelper.getLongitude();
	}
}
