/*
 * Robolectric tests for the Share screen, opened while signed in with flag 1. A Sina Weibo result
 * reaches the live activity through a new intent, and a Tencent share goes through a confirm
 * dialog. A successful share claims a reward, which the server stores as a per-channel count in
 * the user's "shareRewards" object. A cancel shows a cancelled message and claims nothing. Back
 * returns to the host on tab 3.
 */
package com.welmelor.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.sina.weibo.sdk.WeiboSDK;
import com.sina.weibo.sdk.api.SendMultiMessageToWeiboRequest;
import com.tencent.weibo.api.TAPI;
import com.welmelor.AppTest;
import com.welmelor.v3.KkyhMainActivity;
import com.welmelor.v3.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ShareTest extends AppTest {
	private static final String PHONE = "13800000001";
	private ActivityController<Share> controller;
	private Share share;

	@Before
	public void openFromMore() {
		signIn(PHONE, "123456");
		controller = Robolectric.buildActivity(Share.class, new Intent().putExtra("flag", 1)).setup();
		share = controller.get();
	}

	/** Weibo hands its result back to the screen. */
	private void weiboAnswers(int errCode) {
		// newIntent delivers the Weibo error code to the running activity. settle then lets the
		// reward claim reach the server.
		controller.newIntent(new Intent().putExtra(WeiboSDK.EXTRA_ERRCODE, errCode));
		settle();
	}

	private AlertDialog tencentDialog() {
		share.findViewById(R.id.tencentpersonal_layout).performClick();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private String text(int id) {
		return ((TextView) share.findViewById(id)).getText().toString();
	}

	private JsonObject rewards() {
		return server.users.get(PHONE).getAsJsonObject("shareRewards");
	}

	@Test
	public void shareToSinaClaimsTheReward() {
		// WeiboSDK.sent is a shared list, so its size is taken first and the test reads only the
		// request this click adds.
		int sent = WeiboSDK.sent.size();
		share.findViewById(R.id.sinapersonal_layout).performClick();
		assertEquals(sent + 1, WeiboSDK.sent.size());
		SendMultiMessageToWeiboRequest req = (SendMultiMessageToWeiboRequest) WeiboSDK.sent.get(sent);
		assertEquals("http://m.shop.example/a.php?id=2318", req.multiMessage.mediaObject.actionUrl);

		weiboAnswers(0);
		assertEquals("已分享到新浪微博", text(R.id.personal_sinashare));
		assertEquals("新浪微博分享, 获赠2积分", ShadowToast.getTextOfLatestToast());
		// One successful share raises the "sina" count from nothing to 1.
		assertEquals(1, rewards().get("sina").getAsInt());
	}

	@Test
	public void shareToTencentClaimsTheReward() {
		tencentDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		// The last text posted through TAPI must end with the share link.
		assertTrue(TAPI.sent.get(TAPI.sent.size() - 1).endsWith("http://m.shop.example/a.php?id=2318"));
		assertEquals("已分享到腾讯微博", text(R.id.personal_tencentshare));
		assertEquals("腾讯微博分享, 获赠2积分", ShadowToast.getTextOfLatestToast());
		assertEquals(1, rewards().get("QQ").getAsInt());
	}

	@Test
	public void cancelledSharesClaimNothingAndAFullChannelSaysSo() {
		// Error code 1 is handled as a cancel, as the cancelled text shows.
		weiboAnswers(1);
		assertEquals("已取消分享到新浪微博", text(R.id.personal_sinashare));
		tencentDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle();
		assertEquals("已取消分享到腾讯微博", text(R.id.personal_tencentshare));
		// Neither cancel may create the rewards object on the server.
		assertFalse(server.users.get(PHONE).has("shareRewards"));

		JsonObject claimed = new JsonObject();
		claimed.addProperty("sina", 5);
		// A stored count of 5 makes the channel full. The next success shows share_full_message,
		// yet the count still rises to 6.
		server.users.get(PHONE).add("shareRewards", claimed);
		weiboAnswers(0);
		assertEquals(share.getString(R.string.share_full_message), ShadowToast.getTextOfLatestToast());
		assertEquals(6, rewards().get("sina").getAsInt());
	}

	@Test
	public void backReturnsToTheMoreTab() {
		// Back does not just finish: it reopens the host on tab 3.
		share.findViewById(R.id.apps_back).performClick();
		Intent next = shadowOf(share).getNextStartedActivity();
		assertEquals(KkyhMainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(3, next.getIntExtra("selected", 0));
		assertTrue(share.isFinishing());
	}
}
