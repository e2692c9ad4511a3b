/*
 * Tests the third-party sign-in and binding screens. A row of LoginActivity's list starts a web
 * sign-in screen. redirect then plays the provider's reply by calling the WebView client's
 * onPageFinished with a back URL that carries a code. The server matches that code to an account:
 * a code bound to no user leads to ThirdRegisterActivity, and one bound to an existing user signs
 * in at once and goes where the flag from LoginActivity's intent says. The bindings screen reads
 * and changes each user's sns array on the server, and the tests check that array directly. settle
 * follows each step that waits on a server reply.
 */
package com.welmelor.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.welmelor.AppTest;
import com.welmelor.more.PersonalInfo;
import com.welmelor.nv.R;
import com.welmelor.scan.ScanActivity;
import com.welmelor.set.LoginActivity;
import com.welmelor.third.BindAcountActivity;
import com.welmelor.third.BinderActivity;
import com.welmelor.third.RenRenActivity;
import com.welmelor.third.SinaActivity;
import com.welmelor.third.TencentActivity;
import com.welmelor.third.ThirdRegisterActivity;
import com.welmelor.v3.KkyhMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign-in with QQ / Sina / Tencent Weibo and the bindings; a test plays the sign-in page's redirect. */
public class ThirdPartyTest extends AppTest {

	/** Opens the sign-in screen of this row of LoginActivity's list (the login screen stays in LoginActivity.activity). */
	private static Intent loginRow(int flag, int row) {
		// The flag picks where a successful sign-in goes; in these tests 6 leads to PersonalInfo,
		// and 2 with a RESULT extra leads to ScanActivity.
		return loginRow(new Intent().putExtra("flag", flag), row);
	}

	private static Intent loginRow(Intent start, int row) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, start).setup().get();
		ListView list = (ListView) login.findViewById(R.id.login_list);
		// performItemClick is given the row's child view, which exists because setup has already
		// laid the list out; row 0 is the QQ row.
		list.performItemClick(list.getChildAt(row), row, row);
		return shadowOf(login).getNextStartedActivity();
	}

	/** Checks the sign-in page is loaded, then plays its redirect with the account's code. */
	private static void redirect(Activity screen, int webId, String host, String code) {
		settle();
		WebView web = (WebView) screen.findViewById(webId);
		String page = shadowOf(web).getLastLoadedUrl();
		// The page must be host + "/l?" followed by at least one more character: that prefix is
		// host.length() + 3 long, so a longer length means a query is present.
		assertTrue(page, page.startsWith(host + "/l?") && page.length() > host.length() + 3);
		assertFalse(web.getSettings().getAllowFileAccess());
		// A page finishing at host/back?code=... is what the screens take as the provider's
		// answer; the second settle lets the resulting sign-in call complete.
		shadowOf(web).getWebViewClient().onPageFinished(web, host + "/back?code=" + code);
		settle();
	}

	@Test
	public void firstQQSignInRegistersTheAccount() {
		Intent qq = loginRow(0, 0);
		// The QQ row opens TencentActivity.
		assertEquals(TencentActivity.class.getName(), qq.getComponent().getClassName());
		TencentActivity tencent = Robolectric.buildActivity(TencentActivity.class, qq).setup().get();
		// qq-new is bound to no user, so the screen goes on to registration.
		redirect(tencent, R.id.tencent_web, "https://login.example", "qq-new");
		Intent next = shadowOf(tencent).getNextStartedActivity();
		assertEquals(ThirdRegisterActivity.class.getName(), next.getComponent().getClassName());

		ThirdRegisterActivity register = Robolectric.buildActivity(ThirdRegisterActivity.class, next).setup().get();
		// The nick field takes the phone number that the new account is registered under.
		type(register, R.id.tencent_register_nick, "13900000007");
		type(register, R.id.tencent_register_pass, "112233");
		register.findViewById(R.id.tencent_register_btn).performClick();
		settle();

		assertEquals(register.getString(R.string.third_login_success), ShadowToast.getTextOfLatestToast());
		assertEquals(KkyhMainActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
		// A successful registration also finishes the login screen kept in LoginActivity.activity.
		assertTrue(LoginActivity.activity.isFinishing());
		assertEquals("13900000007", register.getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("phone", ""));
		// The new user's first sns entry records qq-new as its openid.
		JsonElement sns = server.users.get("13900000007").getAsJsonArray("sns").get(0);
		assertEquals("qq-new", sns.getAsJsonObject().get("openid").getAsString());
	}

	@Test
	public void aBoundAccountSignsInWhereTheFlagSays() {
		TencentActivity tencent = Robolectric.buildActivity(TencentActivity.class, loginRow(6, 0)).setup().get();
		redirect(tencent, R.id.tencent_web, "https://login.example", "qq-xiaoming");
		// Flag 6 sends the signed-in user to PersonalInfo, and the sign-in screen finishes.
		assertEquals(PersonalInfo.class.getName(), shadowOf(tencent).getNextStartedActivity().getComponent().getClassName());
		assertTrue(tencent.isFinishing());
		assertTrue(tencent.getSharedPreferences("user_info", Context.MODE_PRIVATE).getBoolean("isLogin", false));
		// Reads the first session on the server and checks that it belongs to the bound user's
		// phone.
		assertEquals("13800000001", server.sessions.values().iterator().next().get("phone").getAsString());
	}

	@Test
	public void aCodeScannedWhileSignedOutOpensAfterTheQQSignIn() {
		// RESULT carries the scanned code through sign-in, so ScanActivity receives it afterwards.
		Intent qq = loginRow(new Intent().putExtra("flag", 2).putExtra("RESULT", "LTPL100002"), 0);
		TencentActivity tencent = Robolectric.buildActivity(TencentActivity.class, qq).setup().get();
		redirect(tencent, R.id.tencent_web, "https://login.example", "qq-xiaoming");
		Intent next = shadowOf(tencent).getNextStartedActivity();
		assertEquals(ScanActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("LTPL100002", next.getStringExtra("RESULT"));
		ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, next).setup().get();
		settle();
		// Once its lookup settles, the scan screen shows the result for the passed code.
		assertEquals(View.VISIBLE, scan.findViewById(R.id.kkyh_scan_result_layout).getVisibility());
	}

	@Test
	public void registeringAfterThirdSignInChecksItsInput() {
		TencentActivity tencent = Robolectric.buildActivity(TencentActivity.class, loginRow(0, 0)).setup().get();
		redirect(tencent, R.id.tencent_web, "https://login.example", "qq-new");
		ThirdRegisterActivity register = Robolectric.buildActivity(ThirdRegisterActivity.class,
				shadowOf(tencent).getNextStartedActivity()).setup().get();
		// A seven-digit number fails the local check before anything is sent.
		type(register, R.id.tencent_register_nick, "1390000");
		register.findViewById(R.id.tencent_register_btn).performClick();
		assertEquals(register.getString(R.string.login_account_no_match), ShadowToast.getTextOfLatestToast());
		type(register, R.id.tencent_register_nick, "13800000001");
		type(register, R.id.tencent_register_pass, "112233");
		register.findViewById(R.id.tencent_register_btn).performClick();
		settle();
		// The server's own refusal text is shown as it comes, and the form stays open for another
		// try.
		assertEquals("该手机号已注册", ShadowToast.getTextOfLatestToast());
		assertFalse(register.isFinishing());
	}

	/**
	 * Counts the windows attached to the activity's window manager that contain dialog_text, which
	 * is the number of loading dialogs showing.
	 */
	private static int dialogs(Activity a) {
		int n = 0;
		for (android.view.View v : ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews()) {
			n += v.findViewById(R.id.dialog_text) == null ? 0 : 1;
		}
		return n;
	}

	@Test
	public void theLoadingDialogGoesWithThePageAndStaysGoneAfterARestart() {
		ActivityController<TencentActivity> c = Robolectric.buildActivity(TencentActivity.class, loginRow(0, 0)).setup();
		settle();
		// While the sign-in page is still loading, exactly one loading dialog is up.
		assertEquals(1, dialogs(c.get()));
		WebView web = (WebView) c.get().findViewById(R.id.tencent_web);
		// Any finished page dismisses the dialog, whatever its URL.
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		assertEquals(0, dialogs(c.get()));
		// A full stop and restart after the page is done must not bring the dialog back.
		c.pause().stop().restart().start().resume();
		assertEquals(0, dialogs(c.get()));
	}

	@Test
	public void onlyTheSignInSiteLoadsBesideTheBridge() {
		TencentActivity tencent = Robolectric.buildActivity(TencentActivity.class, loginRow(0, 0)).setup().get();
		settle();
		WebView web = (WebView) tencent.findViewById(R.id.tencent_web);
		// A URL off the sign-in host is overridden (true is returned): the WebView keeps its page,
		// and the URL goes to another activity as its data.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://other.example/x"));
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://login.example/l?"));
		assertEquals("https://other.example/x", shadowOf(tencent).getNextStartedActivity().getDataString());
		// A URL on the sign-in host is loaded into the WebView by the client itself, which
		// getLastLoadedUrl then shows.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://login.example/next");
		assertEquals("https://login.example/next", shadowOf(web).getLastLoadedUrl());
	}

	private static boolean bound(BinderActivity binder, int row) {
		ListView list = (ListView) binder.findViewById(R.id.bind_list);
		// Builds the row again through the adapter with no convertView, so the checkbox reflects
		// current data whether or not the list was laid out; row 0 is QQ and row 1 is Sina.
		return ((CheckBox) list.getAdapter().getView(row, null, list).findViewById(R.id.bind_item_on)).isChecked();
	}

	@Test
	public void bindingsAreShownAddedAndRemoved() {
		// The signed-in user starts out bound to QQ only.
		signIn("13800000001", "123456");
		BinderActivity binder = Robolectric.buildActivity(BinderActivity.class).setup().get();
		settle();
		assertTrue(bound(binder, 0));
		assertFalse(bound(binder, 1));

		ListView list = (ListView) binder.findViewById(R.id.bind_list);
		// Tapping the unbound Sina row starts that provider's screen with isUnbind set to true.
		list.performItemClick(null, 1, 1);
		Intent bind = shadowOf(binder).getNextStartedActivity();
		assertTrue(bind.getBooleanExtra("isUnbind", false));
		SinaActivity sina = Robolectric.buildActivity(SinaActivity.class, bind).setup().get();
		redirect(sina, R.id.sina_web, "https://login.example", "sina-xiaoming");
		assertTrue(sina.isFinishing());
		// A new BinderActivity is built so the bindings are loaded again after the Sina screen
		// finished.
		binder = Robolectric.buildActivity(BinderActivity.class).setup().get();
		settle();
		assertTrue(bound(binder, 1));

		((ListView) binder.findViewById(R.id.bind_list)).performItemClick(null, 0, 0);
		// Tapping a bound row asks for confirmation in a dialog whose message names the provider,
		// QQ here.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains(binder.getString(R.string.binder_qq)));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(binder.getString(R.string.binder_success), ShadowToast.getTextOfLatestToast());
		assertFalse(bound(binder, 0));
		// With QQ removed, Sina is now the user's first sns entry.
		assertEquals("sina", server.users.get("13800000001").getAsJsonArray("sns").get(0).getAsJsonObject().get("vendor").getAsString());
	}

	@Test
	public void renRenShowsItsPageAndTheAccountFormChecksItsInput() {
		RenRenActivity renren = Robolectric.buildActivity(RenRenActivity.class).setup().get();
		settle();
		WebView web = (WebView) renren.findViewById(R.id.sina_web);
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://login.example/l?"));
		assertFalse(web.getSettings().getAllowFileAccess());
		// RenRenActivity loads the same sign-in host and sets its own title in the shared
		// third_title view.
		assertEquals("人人登录", ((TextView) renren.findViewById(R.id.third_title)).getText().toString());

		BindAcountActivity form = Robolectric.buildActivity(BindAcountActivity.class).setup().get();
		// Each submit shows the message for the first rule the input breaks: an empty account,
		// then an empty password, then a password such as 12ab.
		form.findViewById(R.id.bind_submit).performClick();
		assertEquals("账号不能为空", ShadowToast.getTextOfLatestToast());
		type(form, R.id.bind_acount, "13800000001");
		form.findViewById(R.id.bind_submit).performClick();
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		type(form, R.id.bind_password, "12ab");
		form.findViewById(R.id.bind_submit).performClick();
		assertEquals("密码为6-8位数字", ShadowToast.getTextOfLatestToast());
	}
}
