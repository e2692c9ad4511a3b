/*
 * Robolectric tests for the More tab (KkyhMainGDActivity) while it is hosted by KkyhMainActivity.
 * Signed out, each protected entry sends the user to LoginActivity with a flag that marks the
 * entry. Signed in, the tab shows counts read from local data and opens each entry's screen. The
 * tests also cover the sign-out dialog, which clears both local preferences and server sessions,
 * the exit dialog on back, and the help guide.
 */
package com.welmelor.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.welmelor.AppTest;
import com.welmelor.basic.entity.CollectInto;
import com.welmelor.set.LoginActivity;
import com.welmelor.set.OfflineActivity;
import com.welmelor.sqlite.CollectDao;
import com.welmelor.sqlite.LocalYhHelper;
import com.welmelor.start.StartPageActivity;
import com.welmelor.third.BinderActivity;
import com.welmelor.v3.KkyhMainActivity;
import com.welmelor.v3.KkyhMainGDActivity;
import com.welmelor.v3.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class MoreTabTest extends AppTest {

	/** The More tab as KkyhMainActivity hosts it. */
	private KkyhMainGDActivity moreTab() {
		KkyhMainActivity main = Robolectric.buildActivity(KkyhMainActivity.class).setup().get();
		ActivityController<KkyhMainGDActivity> c = Robolectric.buildActivity(KkyhMainGDActivity.class);
		// The parent is attached before setup so that the tab's getParent() returns the host; the
		// signed-out test later checks that this host is finishing.
		shadowOf(c.get()).setParent(main);
		KkyhMainGDActivity more = c.setup().get();
		// settle lets work started in onCreate, such as loading the counts, finish before
		// assertions run.
		settle();
		return more;
	}

	@Test
	public void theMoreTabIsThereOnceHoweverOftenItIsPicked() {
		// The host starts on tab 3, then the radio buttons switch to another tab and back.
		KkyhMainActivity main = Robolectric.buildActivity(KkyhMainActivity.class, new Intent().putExtra("selected", 3)).setup().get();
		((RadioButton) main.findViewById(R.id.radio_button0)).setChecked(true);
		((RadioButton) main.findViewById(R.id.radio_button4)).setChecked(true);
		assertEquals("iMore", main.getTabHost().getCurrentTabTag());
		// tabSpecs is read from the shadow by reflection. Four specs means that picking the More
		// tab again did not add a duplicate spec.
		assertEquals(4, ReflectionHelpers.<java.util.List<?>>getField(shadowOf(main.getTabHost()), "tabSpecs").size());
	}

	@Test
	public void signedOutEntriesLeadToSignInWithTheirFlags() {
		KkyhMainGDActivity more = moreTab();
		// Each pair holds a view id and the flag that LoginActivity must receive when that entry
		// is clicked while signed out.
		int[][] entries = { { R.id.personal_layout, 6 }, { R.id.monitor_layout, 7 }, { R.id.share_layout, 8 },
				{ R.id.delivery_address_layout, 41 } };
		for (int[] entry : entries) {
			// click returns the next started intent, or null when the click started nothing.
			Intent next = click(more, entry[0]);
			assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
			assertEquals(entry[1], next.getIntExtra("flag", 0));
		}
		// Bind only says that signing in is needed.
		assertNull(click(more, R.id.bind_layout));
		assertEquals(more.getString(R.string.main_more_text), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, more.findViewById(R.id.more_login_out_layout).getVisibility());
		// Checked after all the clicks: the signed-out redirects leave the hosting
		// KkyhMainActivity finishing.
		assertTrue(more.getParent().isFinishing());
	}

	@Test
	public void signedInShowsCountsAndOpensEachEntry() {
		LocalYhHelper helper = new LocalYhHelper(RuntimeEnvironment.getApplication());
		CollectDao dao = new CollectDao(helper);
		CollectInto saved = new CollectInto();
		saved.setYhName("满100减20");
		// The end time is 86400000 ms, 24 hours ahead, so the saved deal has not yet expired when
		// it is counted.
		saved.setEndtime(System.currentTimeMillis() + 86400000L);
		dao.insertCollect(saved);
		dao.close();
		// The collect record is written and the DAO closed before sign-in and before the tab is
		// built, so the tab reads it when it loads.
		signIn("13800000001", "123456");

		KkyhMainGDActivity more = moreTab();
		// The monitor count text ends with a space, and the assertion keeps that exact text.
		assertEquals("1 ", ((TextView) more.findViewById(R.id.monitor_count)).getText().toString());
		assertEquals("1", ((TextView) more.findViewById(R.id.off_line_count)).getText().toString());
		assertEquals(View.VISIBLE, more.findViewById(R.id.more_login_out_layout).getVisibility());

		// Signed in, each entry opens its own screen. Help opens the same StartPageActivity that
		// the app launches with.
		Object[][] entries = { { R.id.personal_layout, PersonalInfo.class }, { R.id.bind_layout, BinderActivity.class },
				{ R.id.delivery_address_layout, DeliveryAddress.class }, { R.id.monitor_layout, Monitor.class },
				{ R.id.share_layout, Share.class }, { R.id.integral_layout, HowAboutIntegral.class },
				{ R.id.about_us_layout, AboutUs.class }, { R.id.off_line_yh_layout, OfflineActivity.class },
				{ R.id.help_layout, StartPageActivity.class } };
		for (Object[] entry : entries) {
			Intent next = click(more, (Integer) entry[0]);
			assertEquals(((Class<?>) entry[1]).getName(), next.getComponent().getClassName());
		}
	}

	@Test
	public void signOutAfterItsDialog() {
		signIn("13800000001", "123456");
		KkyhMainGDActivity more = moreTab();
		more.findViewById(R.id.more_login_out_layout).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(more.getString(R.string.dialog_asking), shadowOf(dialog).getMessage().toString());
		// Only the positive button performs the sign-out; settle waits for its server call to
		// finish.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();

		assertFalse(more.getSharedPreferences("user_info", Context.MODE_PRIVATE).getBoolean("isLogin", true));
		assertEquals("", more.getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("phone", null));
		// Every session the server holds must have its phone cleared, not just the local
		// "user_info" preferences.
		for (com.google.gson.JsonObject session : server.sessions.values()) {
			assertEquals("", session.get("phone").getAsString());
		}
		Intent next = shadowOf(more).getNextStartedActivity();
		assertEquals(KkyhMainActivity.class.getName(), next.getComponent().getClassName());
		// Signing out reopens the host on tab 3 and finishes this tab.
		assertEquals(3, next.getIntExtra("selected", 0));
		assertTrue(more.isFinishing());
	}

	@Test
	public void backAsksBeforeExit() {
		KkyhMainGDActivity more = moreTab();
		more.onBackPressed();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The negative button dismisses the dialog and leaves the tab running. A second back press
		// followed by the positive button finishes it.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle();
		assertFalse(more.isFinishing());
		more.onBackPressed();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(more.isFinishing());
	}

	@Test
	public void helpShowsTheGuideAndItsButtonGoesBack() {
		KkyhMainGDActivity more = moreTab();
		Intent help = click(more, R.id.help_layout);
		// Help opens the guide with flag 1. The guide is then built from that same intent, so it
		// runs in its help mode.
		assertEquals(1, help.getIntExtra("flag", 0));
		StartPageActivity guide = Robolectric.buildActivity(StartPageActivity.class, help).setup().get();
		assertEquals(4, ((android.widget.ViewFlipper) guide.findViewById(R.id.viewpager)).getChildCount());
		guide.findViewById(R.id.startBtn).performClick();
		assertTrue(guide.isFinishing());
		// In this mode the start button only finishes the guide, starting nothing, so the user
		// lands back on the More tab.
		assertNull(shadowOf(guide).getNextStartedActivity());
		assertFalse(more.isFinishing());
	}
}
