package com.welmelor.Zxing;

import android.app.Activity;

/**
 * 扫描二维码
 */
public class CaptureActivity extends Activity {
}
