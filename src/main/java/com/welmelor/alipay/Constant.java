/*
 * Two server URL constants, read statically without creating an instance.
 */
package com.welmelor.alipay;

public class Constant {
	/**
	 * The trailing question mark lets a query string follow directly.
	 */
	public static final String server_url = "https://bsd164.trade.example/alipay/trade.php?";
	public static final String server_url2 = "https://192.168.2.146:8080/AppBackDemo/servlet/RSASign";
}
