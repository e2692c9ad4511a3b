/*
 * Robolectric tests for the AboutUs screen. Each test builds the activity, reads its version and
 * server text views, and clicks the version row. The click ends either in a toast for an
 * up-to-date build or in the upgrade dialog, which is driven by values written into the
 * "phone_info" preferences. A separate test pins VersionItem.compare to numeric ordering of the
 * dotted parts.
 */
package com.welmelor.more;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;

import com.welmelor.AppTest;
import com.welmelor.nv.VersionItem;
import com.welmelor.start.StartPageActivity;
import com.welmelor.v3.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AboutUsTest extends AppTest {

	@Test
	public void versionPartsCompareAsNumbers() {
		// Compared as strings, "1.2.10" would sort below "1.2.9". The expected 1 therefore
		// requires each part to compare as a number, and the reversed call must give -1.
		assertEquals(1, new VersionItem("1.2.10").compare(new VersionItem("1.2.9")));
		assertEquals(-1, new VersionItem("1.2.9").compare(new VersionItem("1.2.10")));
	}

	@Test
	public void showsVersionAndServerMarkAndUpToDateToast() {
		// The launcher records the app's version name.
		Robolectric.buildActivity(StartPageActivity.class).setup();
		// StartPageActivity is built first because the version text read here comes from what that
		// launch records.
		AboutUs about = Robolectric.buildActivity(AboutUs.class).setup().get();
		assertEquals("3.0.0", ((TextView) about.findViewById(R.id.versionText)).getText().toString());
		// The stand-in server is named bsd164.
		assertEquals(Color.GREEN, ((TextView) about.findViewById(R.id.serverText)).getCurrentTextColor());
		// No newer version is recorded in preferences at this point, so the click shows a toast
		// naming the current version instead of a dialog.
		about.findViewById(R.id.versionLayout).performClick();
		assertEquals("已是最新版本：3.0.0", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void serverMarkColours() {
		AboutUs about = Robolectric.buildActivity(AboutUs.class).setup().get();
		// getServerLogo maps a server name to a colour, and the empty name maps to TRANSPARENT.
		assertEquals(Color.RED, about.getServerLogo("bsd184"));
		assertEquals(Color.YELLOW, about.getServerLogo("bsd104"));
		assertEquals(Color.TRANSPARENT, about.getServerLogo(""));
	}

	@Test
	public void newerVersionShowsTheUpgradeDialog() {
		AboutUs about = Robolectric.buildActivity(AboutUs.class).setup().get();
		// As the deals tab's version check records a newer version.
		about.getSharedPreferences("phone_info", Context.MODE_PRIVATE).edit().putBoolean("versionFlag", true)
				.putString("newVersion", "3.1.0").putString("versionnotes", "修正闪退,更快")
				.putString("versiontime", "2026-12-01").putString("versionfile", "http://m.shop.example/apk/release.apk")
				.commit();
		// The preferences are written after setup but before the click, so the click handler must
		// read them at click time, not in onCreate.
		about.findViewById(R.id.versionLayout).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("3.1.0", ((TextView) dialog.findViewById(R.id.upgrade_dialog_version)).getText().toString());
		// The notes are split on commas and each piece goes on its own line with a leading dot,
		// followed by the time line. For example, "修正闪退,更快" becomes two dotted lines.
		assertEquals(".修正闪退\n.更快\n更新时间：2026-12-01",
				((TextView) dialog.findViewById(R.id.upgrade_dialog_content)).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// settle lets the positive button's work finish before the started activity is read.
		settle();
		Intent download = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		// The download is opened as an ACTION_VIEW intent on the versionfile URL taken from
		// preferences.
		assertEquals("http://m.shop.example/apk/release.apk", download.getDataString());
	}
}
