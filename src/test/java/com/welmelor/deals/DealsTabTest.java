/*
 * Checks the deals tab's city label against located and hand-picked cities, and when the tab
 * offers an app upgrade. Both tests set values in user_info and phone_info before inTab builds the
 * tab, because the tab reads them while it starts. The city test then sends a device fix and
 * settles, so the tab can compare the fix's city with the one picked by hand.
 */
package com.welmelor.deals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.welmelor.v3.KkyhMainYHActivity;
import com.welmelor.v3.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class DealsTabTest extends DealsTest {

	@Test
	public void locatedCityIsShownAndAPickedOtherCityOffersTheSwitch() {
		// update is already true here; the upgrade test shows the tab setting this flag itself
		// when it finds a newer version.
		user().edit().putBoolean("update", true).commit();
		// A stored fix sets the label, and saves citycode 3301 and countryID 86, with no dialog
		// shown.
		storedFix(30.27, 120.16);
		KkyhMainYHActivity tab = inTab(KkyhMainYHActivity.class);
		assertEquals("杭州", text(tab, R.id.location_image_btn));
		assertEquals("3301", user().getString("citycode", ""));
		assertEquals("86", user().getString("countryID", ""));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// A city picked by hand (Ningbo) and a fresh fix still in Hangzhou.
		user().edit().putString("scity", "宁波").putString("scitycode", "3302").putBoolean("useing", true).commit();
		// With scity picked and useing true, the rebuilt tab labels the picked city instead.
		tab = inTab(KkyhMainYHActivity.class);
		assertEquals("宁波", text(tab, R.id.location_image_btn));
		// A fresh device fix in another city brings a dialog offering the switch; accepting it
		// relabels the tab and clears scity, scitycode and useing.
		deviceFix(30.28, 120.15);
		settle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("杭州", ((TextView) dialog.findViewById(R.id.change_city)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("杭州", text(tab, R.id.location_image_btn));
		assertEquals("", user().getString("scity", null));
		assertEquals("", user().getString("scitycode", null));
		assertFalse(user().getBoolean("useing", true));
	}

	@Test
	public void upgradeDialogOnlyWhenTheServersVersionIsNewer() {
		// A stored version below the server's 3.0.0 should bring the upgrade dialog.
		phone().edit().putString("versionName", "2.9.9").commit();
		inTab(KkyhMainYHActivity.class);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("3.0.0", ((TextView) dialog.findViewById(R.id.upgrade_dialog_version)).getText().toString());
		assertEquals(".修正若干问题\n更新时间：2026-12-01",
				((TextView) dialog.findViewById(R.id.upgrade_dialog_content)).getText().toString());
		// A newer server version sets versionFlag in phone_info and update in user_info.
		assertTrue(phone().getBoolean("versionFlag", false));
		assertTrue(user().getBoolean("update", false));

		// The app as new as the server's: no dialog, and the stored flag is cleared.
		ShadowAlertDialog.reset();
		// With equal versions the tab shows no dialog and versionFlag stays false.
		phone().edit().putString("versionName", "3.0.0").putBoolean("versionFlag", false).commit();
		user().edit().putBoolean("update", false).commit();
		inTab(KkyhMainYHActivity.class);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(phone().getBoolean("versionFlag", true));
	}
}
