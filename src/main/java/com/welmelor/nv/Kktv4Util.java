/*
 * Formatting helpers for native reply values: null to empty, the id and name halves of dash-joined
 * values, lenient integer parsing, and remaining-time text.
 */
package com.welmelor.nv;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Kktv4Util {

	//当前的服务器名, 未连接时为""
	public String getCurrentServer() {
		Kktv4Call.init();
		return nonNull(KkyhNativeService.kns.getCurrentServer());
	}

	//from到to的剩余时间, from为""时表示现在
	public String diffTime(String from, String to) {
		long start = from.equals("") ? System.currentTimeMillis() : parseTime(from);
		long end = parseTime(to);
		// If either time fails to parse, the raw to string is returned.
		if (start < 0 || end < 0) {
			return to;
		}
		// Example: a gap of 1565 minutes gives 1565 / 1440 = 1 day, 26 % 24 = 2 hours and 5
		// minutes, so the text is 1天2小时5分. A negative gap shows all zeros.
		long minutes = Math.max(0, end - start) / 60000;
		return minutes / 1440 + "天" + minutes / 60 % 24 + "小时" + minutes % 60 + "分";
	}

	private static long parseTime(String time) {
		try {
			// The pattern is cut to the input length, so a 10-character date-only string is parsed
			// with yyyy-MM-dd.
			String pattern = "yyyy-MM-dd HH:mm:ss".substring(0, Math.min(time.length(), 19));
			Date date = new SimpleDateFormat(pattern).parse(time);
			return date.getTime();
		} catch (ParseException e) {
			return -1;
		}
	}

	static String nonNull(String val) {
		return val == null ? "" : val;
	}

	//"<id>-<name>"形式的值: id为第一个"-"之前的部分
	static String idPart(String val) {
		int i = val.indexOf('-');
		// Example: 12-Shop gives 12 here and Shop from namePart. With no dash, both return the
		// whole value.
		return i < 0 ? val : val.substring(0, i);
	}

	static String namePart(String val) {
		int i = val.indexOf('-');
		return i < 0 ? val : val.substring(i + 1);
	}

	static int toInt(String val) {
		try {
			// Surrounding spaces are ignored, and empty or non-numeric text becomes 0.
			return Integer.parseInt(val.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
