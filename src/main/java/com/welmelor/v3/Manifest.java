package com.welmelor.v3;

/**
 * 权限声明静态类
 */
public final class Manifest {

	/**
	 * 权限定义
	 */
	public static final class permission {
		
		/**
		 * 推送消息接收权限
		 */
		public static final String JPUSH_MESSAGE = "com.welmelor.v3.permission.JPUSH_MESSAGE";
	}
}
