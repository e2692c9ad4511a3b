// Stand-in for the Sina Weibo SDK's helpers: a unique id for a shared object.
package com.sina.weibo.sdk.utils;

import java.util.UUID;

public class Util {

	public static String generateId() {
		return UUID.randomUUID().toString();
	}
}
