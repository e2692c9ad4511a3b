/*
 * Shares the app link to Sina Weibo or Tencent Weibo and, after a confirmed share, asks the server
 * to credit share points. The Sina path goes through the Weibo client: shareToSina sends a
 * request, and the reply comes back as an intent. onCreate or onNewIntent hands that intent to
 * weiboAPI, which calls onResponse. The Tencent path posts directly with TAPI after a confirmation
 * dialog. Both success paths call addIntegration, whose Kktv4Call reply arrives in handler tagged
 * MSG_SINA or MSG_QQ. The static helpers at the end share no state with the screen.
 */
package com.welmelor.more;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.weibo.sdk.WeiboSDK;
import com.sina.weibo.sdk.api.BaseResponse;
import com.sina.weibo.sdk.api.IWeiboAPI;
import com.sina.weibo.sdk.api.IWeiboHandler;
import com.sina.weibo.sdk.api.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.utils.Util;
import com.tencent.weibo.api.TAPI;
import com.tencent.weibo.oauthv2.OAuthV2;
import com.welmelor.basic.BasicActivity;
import com.welmelor.http.NetImageView;
import com.welmelor.nv.Kktv4Call;
import com.welmelor.util.KKLog;
import com.welmelor.v3.KkyhMainActivity;
import com.welmelor.v3.R;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;

/**
 * 分享: 把应用分享到新浪微博或腾讯微博, 成功后领取分享积分.
 * 从"更多"进入时(flag=1), 返回时回到"更多".
 */
public class Share extends BasicActivity implements View.OnClickListener, IWeiboHandler.Response {

	private static final String TAG = "Share";
	/** 分享的网页 */
	private static final String SHARE_URL = "http://m.shop.example/a.php?id=2318";
	/** 支持多条消息的微博客户端版本 */
	private static final int WEIBO_MULTI_API = 10351;
	/**
	 * Message codes for the points reply; the handler uses them only to pick the platform name in
	 * the toast.
	 */
	private static final int MSG_SINA = 1;
	private static final int MSG_QQ = 2;

	private ImageButton btnBack;
	private RelativeLayout sinaLayout, tencentLayout;
	private TextView sinaShareText, tencentShareText;
	/** 新浪微博分享 */
	private IWeiboAPI weiboAPI;
	/** 腾讯微博授权 */
	public OAuthV2 oAuth = new OAuthV2();
	/**
	 * 1 when opened from the More tab; read once in onCreate.
	 */
	private int flag;
	/**
	 * Share count returned by the server in the latest points reply.
	 */
	private int total;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share);
		flag = getIntent().getIntExtra("flag", 0);
		weiboAPI = WeiboSDK.createWeiboAPI(this, "WEIBO_APP_KEY");
		weiboAPI.registerApp();
		findView();
		setView();
		clickView();
		// 由微博客户端的分享结果启动时, 处理该结果
		weiboAPI.responseListener(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the intent that carried the Weibo reply.
		setIntent(intent);
		weiboAPI.responseListener(intent, this);
	}

	@Override
	public void setView() {
	}

	@Override
	public void findView() {
		btnBack = (ImageButton) findViewById(R.id.apps_back);
		sinaLayout = (RelativeLayout) findViewById(R.id.sinapersonal_layout);
		sinaShareText = (TextView) findViewById(R.id.personal_sinashare);
		tencentLayout = (RelativeLayout) findViewById(R.id.tencentpersonal_layout);
		tencentShareText = (TextView) findViewById(R.id.personal_tencentshare);
	}

	@Override
	public void clickView() {
		btnBack.setOnClickListener(this);
		sinaLayout.setOnClickListener(this);
		tencentLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == btnBack) {
			onBackPressed();
		} else if (v == sinaLayout) {
			shareToSina();
		} else if (v == tencentLayout) {
			shareToTencent();
		}
	}

	@Override
	public void onBackPressed() {
		// super is not called. Finishing and, for flag 1, reopening the main screen with selected
		// set to 3 replace the default back behaviour.
		finish();
		if (flag == 1) {
			Intent intent = new Intent(this, KkyhMainActivity.class);
			intent.putExtra("selected", 3);
			startActivity(intent);
		}
		// Called after finish and startActivity so that it sets the transition for both.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	private String getShareText() {
		return "我在用" + getString(R.string.app_name) + "，领优惠、攒积分，一起来吧！";
	}

	/**
	 * 分享到新浪微博, 结果由微博客户端返回到onResponse
	 */
	private void shareToSina() {
		// Without a supporting Weibo client nothing is sent, and no points are requested.
		if (!weiboAPI.isWeiboAppSupportAPI()) {
			Toast.makeText(this, "当前微博版本不支持SDK分享", Toast.LENGTH_SHORT).show();
			return;
		}
		WebpageObject page = new WebpageObject();
		page.identify = Util.generateId();
		page.title = getString(R.string.app_name);
		page.description = getShareText();
		page.setThumbImage(BitmapFactory.decodeResource(getResources(), R.drawable.icon));
		page.actionUrl = SHARE_URL;
		page.defaultText = getShareText();
		// Clients at or above WEIBO_MULTI_API get the multi-message request and older ones the
		// single-message request, both carrying the same web page.
		if (weiboAPI.getWeiboAppSupportAPI() >= WEIBO_MULTI_API) {
			WeiboMultiMessage message = new WeiboMultiMessage();
			message.mediaObject = page;
			SendMultiMessageToWeiboRequest req = new SendMultiMessageToWeiboRequest();
			// The transaction id is the word webpage plus the current millisecond, so each send
			// gets a distinct tag.
			req.transaction = buildTransaction("webpage");
			req.multiMessage = message;
			weiboAPI.sendRequest(this, req);
		} else {
			WeiboMessage message = new WeiboMessage();
			message.mediaObject = page;
			SendMessageToWeiboRequest req = new SendMessageToWeiboRequest();
			req.transaction = buildTransaction("webpage");
			req.message = message;
			weiboAPI.sendRequest(this, req);
		}
	}

	/**
	 * 新浪微博分享结果: 0成功, 1取消, 2失败
	 */
	@Override
	public void onResponse(BaseResponse baseResp) {
		// Codes other than 0, 1 and 2 are ignored, and only code 0 leads to a points request.
		switch (baseResp.errCode) {
		case 0:
			showResult(sinaShareText, R.string.more_share_sina_success);
			addIntegration(1);
			break;
		case 1:
			showResult(sinaShareText, R.string.more_share_sina_cancel);
			break;
		case 2:
			Toast.makeText(this, baseResp.errMsg + ":" + getString(R.string.share_failure), Toast.LENGTH_LONG).show();
			break;
		}
	}

	/**
	 * 分享到腾讯微博: 确认分享内容后发表
	 */
	private void shareToTencent() {
		// Nothing is posted until the user confirms; cancelling only updates the status line.
		new AlertDialog.Builder(this).setTitle(R.string.more_share_tencent_title).setMessage(getShareText())
				.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						postToTencent();
					}
				}).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showResult(tencentShareText, R.string.more_share_tencent_cancel);
					}
				}).show();
	}

	private void postToTencent() {
		try {
			// The posted text is the share sentence followed directly by the link, with no
			// separator. The reply is parsed as JSON, and ret 0 means success. A missing ret
			// throws and falls through to the generic failure toast.
			JSONObject result = new JSONObject(new TAPI("2.a").add(oAuth, "json", getShareText() + SHARE_URL));
			if (result.getInt("ret") == 0) {
				showResult(tencentShareText, R.string.more_share_tencent_success);
				addIntegration(2);
			} else {
				Toast.makeText(this, result.optString("msg") + ":" + getString(R.string.share_failure), Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.share_failure, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Shows the same string in the platform's status line and as a toast.
	 */
	private void showResult(TextView view, int resId) {
		view.setText(resId);
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 发送分享获赠积分的通知
	 */
	private void addIntegration(int shareType) {
		Kktv4Call v4call = new Kktv4Call("Distro.HT.TradeAccumulate");
		// The phone number stored at login identifies the user to credit.
		v4call.pushReqVar("userName", readInfos("phone"));
		v4call.pushReqVar("type", "android");
		v4call.pushReqVar("copNo", "2318");
		// shareType 1 means Sina and any other value is treated as Tencent. The message code tells
		// the handler which one replied.
		if (shareType == 1) {
			v4call.pushReqVar("remark", "新浪微博分享获赠2分");
			v4call.pushReqVar("channel", "sina");
			v4call.asyncSend(handler, MSG_SINA);
		} else {
			v4call.pushReqVar("remark", "腾讯微博分享获赠2分");
			v4call.pushReqVar("channel", "QQ");
			v4call.asyncSend(handler, MSG_QQ);
		}
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The message object is the finished call itself, as posted by Kktv4Call.asyncSend.
			Kktv4Call v4call = (Kktv4Call) msg.obj;
			KKLog.e(Share.this, TAG, "Async Return " + v4call.code);
			// total is read even on an error code; if it is absent it parses to 0.
			total = v4call.getIntVal("total");
			// 每个渠道获赠次数满6次后不再送积分
			if (v4call.code == 0 && total < 6) {
				// Example: code 0 with total 5 shows the points-obtained message, while total 6 or
				// any non-zero code shows the limit message.
				int title = msg.what == MSG_SINA ? R.string.more_share_sina_title : R.string.more_share_tencent_title;
				Toast.makeText(Share.this, getString(title) + getString(R.string.share_obtain), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(Share.this, R.string.share_full_message, Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * 将图片缩放为指定大小，返回新图片，原图不变
	 */
	public static Bitmap scaleImg(Bitmap bm, int newWidth, int newHeight) {
		if (bm == null) {
			return null;
		}
		// The source is stretched to fill the target, so the aspect ratio is not kept; the filter
		// flag smooths the scaling.
		Bitmap newbm = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(newbm);
		canvas.drawBitmap(bm, null, new Rect(0, 0, newWidth, newHeight), new Paint(Paint.FILTER_BITMAP_FLAG));
		return newbm;
	}

	/**
	 * 根据地址下载图片，在子线程中下载并等待其结束，失败返回null
	 */
	public static Bitmap getBitmapFormURL(final String url) {
		if (url == null || "".equals(url)) {
			return null;
		}
		// A one-element array lets the worker thread hand back its bitmap, since the anonymous
		// class can capture only final locals.
		final Bitmap[] result = new Bitmap[1];
		Thread thread = new Thread() {
			public void run() {
				try {
					byte[] data = NetImageView.download(url);
					result[0] = BitmapFactory.decodeByteArray(data, 0, data.length);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
		try {
			// join makes the caller wait for the whole download, which can last up to the timeouts
			// set in NetImageView.download.
			thread.join();
		} catch (InterruptedException e) {
			// If interrupted, returns whatever the worker has stored so far, possibly null.
			e.printStackTrace();
		}
		return result[0];
	}

	/**
	 * 图片转为PNG格式的字节数组
	 */
	public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		if (bmp == null) {
			return null;
		}
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		// Recycling comes after compress, so the bytes are complete. When needRecycle is true, the
		// caller must not use bmp afterwards.
		if (needRecycle) {
			bmp.recycle();
		}
		return output.toByteArray();
	}

	public static String buildTransaction(final String type) {
		// A null type yields only the millisecond timestamp.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
}
