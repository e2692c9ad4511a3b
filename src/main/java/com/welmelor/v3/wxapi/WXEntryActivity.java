/*
 * Receives WeChat SDK callbacks for shares: the launch or new intent goes to handleIntent, which
 * reports the result to onResp. A successful share shows a toast and sends an async points
 * request. Its reply comes back to the handler as message 1, which picks a toast from the returned
 * code and total. The activity finishes itself in onResume.
 */
package com.welmelor.v3.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.welmelor.basic.BasicActivity;
import com.welmelor.nv.Kktv4Call;
import com.welmelor.v3.R;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信好友
 * */
public class WXEntryActivity extends BasicActivity implements IWXAPIEventHandler {

	private static final String APP_ID = "YOUR_WECHAT_APP_ID";

	private IWXAPI api;

	int total;
	private String TAG = "api.WXEntryActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.entry);
		// 通过WXAPIFactory工厂，获取IWXAPI的实例
		api = WXAPIFactory.createWXAPI(this, APP_ID, false);
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent); // 必须要调用这句
		api.handleIntent(intent, this); // 必须要调用这句
	}

	@Override
	public void onReq(BaseReq baseReq) {
	}

	// 微信分享结果回调
	@Override
	public void onResp(BaseResp baseResp) {
		String result;
		// Only ERR_OK counts as success; user cancel, denied auth and every other code all give
		// the failure text.
		switch (baseResp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			result = getString(R.string.share_success);
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			result = getString(R.string.share_failure);
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			result = getString(R.string.share_failure);
			break;
		default:
			result = getString(R.string.share_failure);
			break;
		}
		Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
		// The points request is sent only when the success text was chosen above.
		if (getString(R.string.share_success).equals(result)) {
			addIntegration();
		}
	}

	private void addIntegration() {
		Kktv4Call v4call = new Kktv4Call("Distro.HT.TradeAccumulate");
		v4call.pushReqVar("userName", readInfos("phone"));
		v4call.pushReqVar("type", "android");
		v4call.pushReqVar("copNo", "2318");
		v4call.pushReqVar("remark", "微信分享获赠2分");
		v4call.pushReqVar("channel", "WeChat");
		// The handler's case 1 casts msg.obj to Kktv4Call, so the 1 passed here and that case must
		// match.
		v4call.asyncSend(handler, 1);
	}

	/**
	 * Handler
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				Kktv4Call v4call = (Kktv4Call) msg.obj;
				Log.e(TAG, "weixin" + v4call.code);
				total = v4call.getIntVal("total");
				// The gain toast needs code 0 and a total below 6; a total of 6 or more, or any
				// nonzero code, shows the full message instead.
				if (v4call.code == 0 && total < 6) {
					Toast.makeText(
							WXEntryActivity.this,
							getString(R.string.share_wechat)
									+ getString(R.string.share_to_title)
									+ getString(R.string.share_obtain),
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(WXEntryActivity.this, R.string.share_full_message, Toast.LENGTH_LONG).show();
				}
				break;
			case 2:
				finish();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Finishing on every resume closes this screen as soon as it is shown, so it never stays
		// open in front of the user.
		finish();
	}

	@Override
	public void findView() {
	}

	@Override
	public void setView() {
	}

	@Override
	public void clickView() {
	}

}
