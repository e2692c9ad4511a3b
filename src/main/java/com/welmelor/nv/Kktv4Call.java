/*
 * Wraps one server call that the native service holds under a handle name. Callers push request
 * variables, send the call synchronously or on a worker thread, then read typed values from the
 * reply. Every method forwards to KkyhNativeService.kns with callName, and init must run before
 * kns is used; both the constructor and send call it. After send or unFlatten, code holds the
 * reply's code value. flatten and unFlatten move a reply to and from a string cache.
 */
package com.welmelor.nv;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.welmelor.basic.IsNetConnection;
import com.welmelor.basic.TaskManager;

/**
 * 一次服务器调用: 请求变量, 发送, 读取返回值.
 * 所有操作都经由KkyhNativeService的native函数完成.
 */
public class Kktv4Call {
	public int code;
	//可接受的返回码, 前后都带逗号
	public String codes = ",0,";
	public String ident;
	private String callName;

	public Kktv4Call(String name) {
		init();
		callName = KkyhNativeService.kns.createV4Call(name);
	}

	//第一次调用前初始化v4call环境
	static synchronized void init() {
		// The native service is created through IsNetConnection only when missing, but KkyhNVInit
		// still runs on every call.
		if (KkyhNativeService.kns == null) {
			IsNetConnection.getInstance(TaskManager.context);
		}
		KkyhNativeService.KkyhNVInit("kkyh");
	}

	public void pushReqVar(String key, String val) {
		KkyhNativeService.kns.pushReqVar(callName, key, val);
	}

	public int send() {
		init();
		KkyhNativeService.kns.v4callSend(callName, 0);
		code = getIntVal("code");
		return code;
	}

	public void asyncSend(Handler handler, int what) {
		asyncSend(handler, what, null);
	}

	public void asyncSend(final Handler handler, final int what, String ident) {
		// Kept on the call so the handler can read it back from the message object.
		this.ident = ident;
		new Thread("Kktv4Call") {
			public void run() {
				send();
				// The message object is this call, so the handler reads code and values from it on
				// the handler's thread.
				handler.sendMessage(handler.obtainMessage(what, Kktv4Call.this));
			}
		}.start();
	}

	public int getCode() {
		return code;
	}

	//返回true表示出错, 并提示服务器返回的信息
	public boolean tryAlertError() {
		// Example: with codes ,0,12, a code of 1 is looked up as ,1, and not found, and the
		// surrounding commas stop 1 from matching inside 12.
		if (codes.contains("," + code + ",")) {
			return false;
		}
		Toast.makeText(TaskManager.context, getVal("msg"), Toast.LENGTH_SHORT).show();
		return true;
	}

	public String getVal(String key) {
		return Kktv4Util.nonNull(KkyhNativeService.kns.v4CallGetVal(callName, key));
	}

	public String getIDVal(String key) {
		return Kktv4Util.idPart(getVal(key));
	}

	public String getNameVal(String key) {
		return Kktv4Util.namePart(getVal(key));
	}

	public int getIntVal(String key) {
		return Kktv4Util.toInt(getVal(key));
	}

	public String flatten() {
		return KkyhNativeService.kns.v4CallFlatten(callName);
	}

	public void unFlatten(String cache) {
		if (cache != null) {
			KkyhNativeService.kns.v4CallUnFlatten(callName, cache);
			code = getIntVal("code");
		}
	}

	String name() {
		return callName;
	}
}
