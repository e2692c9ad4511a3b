/*
 * Drives the card-pack tab inside KkyhMainActivity and checks where each entry leads when signed
 * in or out, how the tab counts saved offline deals, and how a lost session is renewed. Each test
 * starts signed in or signed out. It then builds a fresh main activity and builds MyCardActivity
 * with that main as its parent, so an entry that ends the host shows up as main.isFinishing().
 * Tests change server.users and server.sessions before building the tab, which steers the replies
 * the tab gets.
 */
package com.welmelor.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.welmelor.AppTest;
import com.welmelor.kb.BindingVipActivity;
import com.welmelor.more.DeliveryAddress;
import com.welmelor.more.Monitor;
import com.welmelor.more.PersonalInfo;
import com.welmelor.nv.R;
import com.welmelor.order.GroupActivityList;
import com.welmelor.order.MyCardActivity;
import com.welmelor.set.LoginActivity;
import com.welmelor.set.OfflineActivity;
import com.welmelor.sqlite.LocalYhHelper;
import com.welmelor.v3.KkyhMainActivity;
import com.welmelor.v3.KkyhMainKBActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The card-pack tab (MyCardActivity): its entries, and the session renewal it rests on. */
public class MyCardTest extends AppTest {
	/**
	 * The host from the latest tab() or cardTab() call; tests read it afterwards to see whether an
	 * entry finished it.
	 */
	private KkyhMainActivity main;
	/**
	 * Kept so a test can drive the tab's lifecycle later, for example pause then resume to make it
	 * reload.
	 */
	private ActivityController<MyCardActivity> tab;

	/**
	 * The main activity is set up and settled first, and the parent is set before setup, so the
	 * tab's own startup already runs with its host in place.
	 */
	private MyCardActivity tab() {
		main = Robolectric.buildActivity(KkyhMainActivity.class).setup().get();
		settle();
		tab = Robolectric.buildActivity(MyCardActivity.class);
		shadowOf(tab.get()).setParent(main);
		return tab.setup().get();
	}

	/**
	 * The file that holds the sign-in state; tests read and write isLogin, password, phone and
	 * loginFlag here.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE);
	}

	/** The card tab of a new start, with the sign-in kept from the last one: the reply's tab and dialog. */
	private String cardTab() {
		// Clearing isLogin while the stored account stays acts as a fresh start, so choosing the
		// card tab has to sign in again from what was kept.
		prefs().edit().putBoolean("isLogin", false).commit();
		main = Robolectric.buildActivity(KkyhMainActivity.class).setup().get();
		((android.widget.RadioButton) main.findViewById(R.id.radio_button3)).setChecked(true);
		settle();
		// No window the main activity added may hold a dialog_text view, so the switch to the tab
		// shows no dialog whether the renewal works or is refused.
		for (android.view.View v : ((ShadowWindowManagerImpl) Shadow.extract(main.getWindowManager())).getViews()) {
			assertEquals(null, v.findViewById(R.id.dialog_text));
		}
		// The tag of the tab now showing; both the renewed and the refused case expect iKb.
		return main.getTabHost().getCurrentTabTag();
	}

	@Test
	public void cardTabSignsInAgainOnANewStart() {
		signIn("13800000001", "123456");
		// the server still holds the session: 501, taken as signed in
		assertEquals("iKb", cardTab());
		// After renewal the password key holds the server's current refresh token, not the typed
		// password.
		assertTrue(prefs().getBoolean("isLogin", false));
		assertEquals(server.users.get("13800000001").get("refreshToken").getAsString(), prefs().getString("password", ""));

		// Replacing the server's refresh token makes the stored one stale, so the next renewal is
		// refused; the tab still switches, but loginFlag is written false.
		server.users.get("13800000001").addProperty("refreshToken", "rt-elsewhere");
		assertEquals("iKb", cardTab());
		assertEquals(false, prefs().getBoolean("loginFlag", true));
	}

	@Test
	public void signedOutEntriesLeadToSignIn() {
		// Every entry, sign-out included, sends a signed-out user to LoginActivity with flag 1.
		MyCardActivity a = tab();
		for (int id : new int[] {R.id.new_my_card, R.id.new_my_good, R.id.new_card_bind, R.id.new_card_private,
				R.id.new_card_monitor, R.id.new_card_address, R.id.new_card_login_out}) {
			Intent next = click(a, id);
			assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
			assertEquals(1, next.getIntExtra("flag", 0));
		}
		// Checked once after all seven clicks, on the host that tab() built.
		assertTrue(main.isFinishing());
	}

	@Test
	public void signedInEntriesOpenTheirScreens() {
		signIn("13800000001", "123456");
		// A collect row for yhid 501 that ends a day from now (86400000 ms) is stored before the
		// tab opens, so the offline count reads 1.
		ContentValues row = new ContentValues();
		row.put("yhid", "501");
		row.put("endtime", System.currentTimeMillis() + 86400000L);
		new LocalYhHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("collect", null, row);
		MyCardActivity a = tab();
		// The welcome text is the signed-in phone number followed by the welcome string.
		assertEquals("13800000001" + a.getString(R.string.mine_welcome_text),
				((android.widget.TextView) a.findViewById(R.id.kb_welcome_text)).getText().toString());
		assertEquals("1", ((android.widget.TextView) a.findViewById(R.id.new_card_collect_value)).getText().toString());
		assertEquals(BindingVipActivity.class.getName(), click(a, R.id.new_card_bind).getComponent().getClassName());
		assertEquals(PersonalInfo.class.getName(), click(a, R.id.new_card_private).getComponent().getClassName());
		assertEquals(Monitor.class.getName(), click(a, R.id.new_card_monitor).getComponent().getClassName());
		assertEquals(DeliveryAddress.class.getName(), click(a, R.id.new_card_address).getComponent().getClassName());
		assertEquals(OfflineActivity.class.getName(), click(a, R.id.new_card_collect).getComponent().getClassName());
		// The cards entry opens KkyhMainKBActivity with flag 1 and carries the card data as a
		// string in the data extra; only the substring 2318 is checked.
		Intent cards = click(a, R.id.new_my_card);
		assertEquals(KkyhMainKBActivity.class.getName(), cards.getComponent().getClassName());
		assertEquals(1, cards.getIntExtra("flag", 0));
		assertTrue(cards.getStringExtra("data").contains("2318"));
		assertEquals(GroupActivityList.class.getName(), click(a, R.id.new_my_good).getComponent().getClassName());
	}

	@Test
	public void offlineSavesWithoutAnyOnlyTellSo() {
		MyCardActivity a = tab();
		// With no saved offline deals, the collect entry only shows a toast and starts nothing.
		a.findViewById(R.id.new_card_collect).performClick();
		assertEquals(a.getString(R.string.main_more_offline_text), ShadowToast.getTextOfLatestToast());
		// saved on another screen meanwhile: counted when the tab shows again
		ContentValues row = new ContentValues();
		row.put("yhid", "501");
		row.put("endtime", System.currentTimeMillis() + 86400000L);
		new LocalYhHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("collect", null, row);
		// Pausing and resuming makes the tab count the collect table again, so the same view now
		// reads 1.
		tab.pause().resume();
		assertEquals("1", ((android.widget.TextView) a.findViewById(R.id.new_card_collect_value)).getText().toString());
		assertEquals(OfflineActivity.class.getName(), click(a, R.id.new_card_collect).getComponent().getClassName());
	}

	@Test
	public void signOutClearsTheStoredAccount() {
		signIn("13800000001", "123456");
		MyCardActivity a = tab();
		// Signing out sets isLogin false, empties phone and turns the button into the sign-in
		// label.
		click(a, R.id.new_card_login_out);
		assertEquals(false, prefs().getBoolean("isLogin", true));
		assertEquals("", prefs().getString("phone", null));
		assertEquals(a.getString(R.string.login_text),
				((android.widget.Button) a.findViewById(R.id.new_card_login_out)).getText().toString());
	}

	/** Code 5: sign out, sign in again with the stored refresh token, retry the request. */
	@Test
	public void goneSessionIsRenewedAndTheRequestRetried() {
		signIn("13800000001", "123456");
		// The refresh token from before the renewal, kept to show that it gets replaced.
		String token = prefs().getString("password", "");
		// Blanking phone in every server session makes the server treat the session as gone on the
		// next request.
		for (JsonObject session : server.sessions.values()) {
			session.addProperty("phone", "");
		}
		MyCardActivity a = tab();
		// The orders request meets the gone session; the app signs in again with the refresh token
		// and retries, so the list still opens with the order number in its data.
		Intent orders = click(a, R.id.new_my_good);
		assertEquals(GroupActivityList.class.getName(), orders.getComponent().getClassName());
		assertTrue(orders.getStringExtra("data").contains("T202611010001"));
		assertTrue(prefs().getBoolean("isLogin", false));
		// The stored token differs from the old one and equals the server's new one, so the
		// renewal's reply was saved.
		assertNotEquals(token, prefs().getString("password", ""));
		assertEquals(server.users.get("13800000001").get("refreshToken").getAsString(), prefs().getString("password", ""));
	}

	@Test
	public void refusedTokenLeadsToSignIn() {
		signIn("13800000001", "123456");
		for (JsonObject session : server.sessions.values()) {
			session.addProperty("phone", "");
		}
		// With the session gone and the refresh token changed on the server, the renewal itself is
		// refused.
		server.users.get("13800000001").addProperty("refreshToken", "rt-elsewhere");
		MyCardActivity a = tab();
		// A refused renewal empties the stored password, shows the failure toast, opens
		// LoginActivity with flag 1 and ends the host.
		Intent next = click(a, R.id.new_my_card);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("flag", 0));
		assertEquals("", prefs().getString("password", null));
		assertEquals(a.getString(R.string.login_falure_message), ShadowToast.getTextOfLatestToast());
		assertTrue(main.isFinishing());
	}
}
