/*
 * Robolectric tests for WXEntryActivity, which WeChat opens with a share response. On success the
 * screen finishes at once, and after settle it shows a success toast and then a reward toast while
 * the server records one "WeChat" claim. A cancel shows a failure toast and records nothing. A
 * further test sends the WeChat refresh broadcast and checks that the app registers its app id.
 */
package com.welmelor.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.welmelor.AppTest;
import com.welmelor.v3.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class WXEntryTest extends AppTest {
	private static final String PHONE = "13800000001";

	/** WeChat opens the screen with its response. */
	private WXEntryActivity weChatAnswers(int errCode) {
		// An explicit intent carrying only the error code, the way WeChat opens the screen.
		Intent resp = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class)
				.putExtra(WXAPIFactory.EXTRA_ERRCODE, errCode);
		return Robolectric.buildActivity(WXEntryActivity.class, resp).setup().get();
	}

	@Test
	public void sharedClaimsTheRewardAndCloses() {
		signIn(PHONE, "123456");
		WXEntryActivity entry = weChatAnswers(BaseResp.ErrCode.ERR_OK);
		// The screen is already finishing before settle, so the reward claim completes after it
		// closes.
		assertTrue(entry.isFinishing());
		settle();
		// showedToast searches every toast shown, while the latest toast must be the reward
		// message.
		assertTrue(ShadowToast.showedToast("分享成功"));
		assertEquals("微信分享, 获赠2积分", ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.users.get(PHONE).getAsJsonObject("shareRewards").get("WeChat").getAsInt());
	}

	@Test
	public void cancelClaimsNothing() {
		signIn(PHONE, "123456");
		WXEntryActivity entry = weChatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL);
		settle();
		assertEquals("分享未成功", ShadowToast.getTextOfLatestToast());
		assertTrue(entry.isFinishing());
		assertFalse(server.users.get(PHONE).has("shareRewards"));
	}

	@Test
	public void appRegisterRegistersOnItsBroadcast() {
		int before = WXAPIFactory.registered.size();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
		// Idling the main looper delivers the broadcast to its receiver, which adds one entry to
		// WXAPIFactory.registered.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(before + 1, WXAPIFactory.registered.size());
		assertEquals("YOUR_WECHAT_APP_ID", WXAPIFactory.registered.get(before));
	}
}
