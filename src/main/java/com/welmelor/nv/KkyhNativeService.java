/*
 * Holds the process-wide native service, whose methods are implemented in the two libraries loaded
 * when the class is initialized and all return strings. KkyhNVInit is the entry point: it lazily
 * creates the single instance kns, whose constructor runs serviceInit. It then starts the v4call
 * session only when the network reports connecting and connectLevel is idle. connectLevel is
 * shared static state that records how far that session setup got.
 */
package com.welmelor.nv;

import android.os.Handler;

import com.welmelor.basic.IsNetConnection;

import java.io.Serializable;

public class KkyhNativeService implements Serializable  {
	public static KkyhNativeService kns = null;
	public static final int CONNECTLEVEL_IDLE = 0;
	public static final int CONNECTLEVEL_CONNECTING = 1;
	public static final int CONNECTLEVEL_CONNECTED = 2;
	/**
	 * Moves IDLE to CONNECTING to CONNECTED, or back to IDLE, only inside KkyhNVInit.
	 */
	public static int connectLevel = CONNECTLEVEL_IDLE;
	public static final int MSG_COMMON_REFRESH = 1001; //通知前端刷新
	public static Handler loginHandler; //登录传回的handler 
	public static Kktv4Call crossActivityV4Call;  //两个Intent之间,传递Kktv4Call.
	static{
        // Runs once at class initialization, so the native methods are bound before any instance
        // calls serviceInit; if a library cannot be loaded, the class fails to initialize.
        System.out.println("=======加载库=========");
        System.loadLibrary("php5embed");
        System.loadLibrary("kkyh");
        
	}

    public native String stringFromJNI();
    public native String loadCloudsFile(String filename);
    
    //设置一个映射变量.
    public native String setProcVar(String name, String v);
    //获取一个映射变量.
    public native String getProcVar(String name);
    public native String translateCloudsURL(String url);
	//取语言文件中的一条内容
	public native String getLangString(String section, String name);
	//得到当前的服务器
	public native String getCurrentServer();
	//DataProvider系列函数.
    public native String createDataProvider();
    public native String dataProviderGetVal(String DataProviderName, String key);
    public native String dropDataProvider(String name);
    
    //v4call系列函数
    public native String createV4Call(String name);
    public native String v4CallUnFlatten(String V4CallName,String flattenCache);
    public native String v4CallFlatten(String V4CallName);
    public native String v4CallGetVal(String V4CallName,String key);
    public native String v4callDrop(String V4CallName);
    public native String pushReqVar(String v4CallName, String variable,String val);
    public native String v4callInit(String sessionName);
    public native String v4callSend(String V4CallName,int uint);
    public native String copyDataProviderFromV4Call(String DataProviderName, String V4Call,String section);
    
    public native String serviceInit();
    

    
    /**
     * 初始化C++/C/PHP环境
     */
    private KkyhNativeService(){
    	// KkyhNVInit builds an instance only while kns is null, so this runs once as long as kns
    	// keeps its value.
    	serviceInit();
    }
    
    //servie初始化, 仅在网络可用且未连接时初始化v4call环境
    static public String KkyhNVInit(String sessionName){
    	String retStr = "";
    	// The instance is created before the network check, so the native environment is set up
    	// even when offline.
    	if (kns == null) {
    		kns = new KkyhNativeService();
    	}
    	IsNetConnection currentNetState = new IsNetConnection();
 	   	// Offline returns "" and leaves connectLevel unchanged, so a later call can still try.
 	   	if(!currentNetState.isConnecting()){
 	   		return retStr;
 	   	}
    	// Only an idle state starts a session; once connecting or connected, the call returns ""
    	// instead of the earlier result.
    	if(connectLevel == CONNECTLEVEL_IDLE) {
    		connectLevel = CONNECTLEVEL_CONNECTING;
    		retStr = kns.v4callInit(sessionName);
    		// An empty result counts as failure and resets to IDLE so the next call retries; any
    		// other string, say "ok", leaves it CONNECTED.
    		if (retStr.equals("")) {
    			connectLevel = CONNECTLEVEL_IDLE;
    		}else{
    			connectLevel = CONNECTLEVEL_CONNECTED;
    		}
    	}
    	return retStr;
    }
}
