/*
 * Fixed plugin and key settings kept as compile-time string constants, which Java inlines into the
 * classes that read them, so those classes need recompiling after any change here.
 */
package com.welmelor.alipay;

public class PartnerConfig
{
    // 支付宝插件安装包文件名。
    public final static String ALIPAY_PLUGIN_NAME = "alipay_plugin_20120428msp.apk";
    // 支付宝公钥，RSA算法用到的。（不是支付宝商家后台处的公钥），独立客户端使用。
    public final static String RSA_ALIPAY_PUBLIC  ="MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC3jsZPHXAaQ/k8mInl6r3qcDyftMOCRBxRbOq21eMDks6ofyP118NI9G97WOtz3DzxHMf/f3UbJZdq7xBuxmsht+Py5uAxjl39rZCeTMkCnIttUJILNn9WOA5NAEj6B5SioyE++g4hzf/peVS9UBTMnvhI7KECYHYQX5jDIzK0HwIDAQAB";   // ali  rsa
}
