/*
 * Drives BindingVipActivity through its list of bound VIP cards, the bind form and the unbind
 * dialog. It checks both the screen and the member records of user 13800000001 on the server.
 * Helpers open the screen, fill both fields and press bind, or rebuild a row from the adapter, and
 * each action is followed by settle so the reply lands before the asserts. card looks a member up
 * by number, so a test can prove that a bind or an unbind reached the server.
 */
package com.welmelor.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welmelor.AppTest;
import com.welmelor.kb.BindingVipActivity;
import com.welmelor.nv.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Binding VIP cards (BindingVipActivity) and the card-number check it rests on. */
public class VipCardTest extends AppTest {

	private static BindingVipActivity open() {
		BindingVipActivity a = Robolectric.buildActivity(BindingVipActivity.class).setup().get();
		// Settling after setup lets the first card list load.
		settle();
		return a;
	}

	/**
	 * Fills the number and password, presses bind, then settles so the toast and the list refresh
	 * are in place.
	 */
	private static void bind(BindingVipActivity a, String no, String pass) {
		((EditText) a.findViewById(R.id.bd_editvipnum)).setText(no);
		((EditText) a.findViewById(R.id.bd_editvippwd)).setText(pass);
		a.findViewById(R.id.binding_btn).performClick();
		settle();
	}

	private static ListView list(BindingVipActivity a) {
		return (ListView) a.findViewById(R.id.binding_vip_list);
	}

	private static View row(BindingVipActivity a, int position) {
		// A fresh row with no view to reuse, so it always reflects the adapter's current data.
		return list(a).getAdapter().getView(position, null, list(a));
	}

	private JsonObject card(String no) {
		// Scans the user's members in order and returns null when no card has that number; tests
		// use the null to confirm an unbind.
		for (JsonElement m : server.users.get("13800000001").getAsJsonArray("members")) {
			if (m.getAsJsonObject().get("cardNo").getAsString().equals(no)) {
				return m.getAsJsonObject();
			}
		}
		return null;
	}

	@Test
	public void bindAndUnbindACard() {
		signIn("13800000001", "123456");
		BindingVipActivity a = open();
		// The user starts with one bound card.
		assertEquals(1, list(a).getAdapter().getCount());
		assertEquals("6200231800000001", ((TextView) row(a, 0).findViewById(R.id.bd_vip_num)).getText().toString());
		assertEquals("惠生活", ((TextView) row(a, 0).findViewById(R.id.bd_cop_name)).getText().toString());

		bind(a, "6200300100000002", "666666");
		// A good number and password give the success toast, two rows, and a new member on the
		// server.
		assertEquals(a.getString(R.string.bind_vip_success), ShadowToast.getTextOfLatestToast());
		assertEquals(2, list(a).getAdapter().getCount());
		assertNotNull(card("6200300100000002"));

		// Tapping a row's unbind image opens a dialog naming that card, and its positive button
		// sends the unbind.
		row(a, 1).findViewById(R.id.unbinding_img).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("6200300100000002", ((TextView) dialog.findViewById(R.id.jbvip_cardnum)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(a.getString(R.string.bind_vip_failure), ShadowToast.getTextOfLatestToast());
		assertEquals(1, list(a).getAdapter().getCount());
		assertNull(card("6200300100000002"));
	}

	@Test
	public void numberNotSixteenLongOrWrongPasswordBindsNothing() {
		signIn("13800000001", "123456");
		BindingVipActivity a = open();
		// An eight-digit number is rejected with bind_vip_card_toast.
		bind(a, "62003001", "666666");
		assertEquals(a.getString(R.string.bind_vip_card_toast), ShadowToast.getTextOfLatestToast());
		// A wrong password shows the server's message and adds no member.
		bind(a, "6200300100000002", "000000");
		assertEquals("卡号或密码错误", ShadowToast.getTextOfLatestToast());
		assertNull(card("6200300100000002"));
		// the bound cards stay listed
		assertEquals(1, list(a).getAdapter().getCount());
		// Failed binds leave the list layout showing.
		assertEquals(View.VISIBLE, a.findViewById(R.id.binding_vip_layout).getVisibility());
	}

	@Test
	public void noBoundCardShowsItsTextUntilOneIsBound() {
		signIn("13800000001", "123456");
		// Removing the only member before opening gives an empty list, so the no-card text shows
		// until the bind brings a row back and hides it.
		server.users.get("13800000001").getAsJsonArray("members").remove(card("6200231800000001"));
		BindingVipActivity a = open();
		assertEquals(View.VISIBLE, a.findViewById(R.id.text_no_bindcard).getVisibility());
		bind(a, "6200231800000001", "888888");
		assertEquals(1, list(a).getAdapter().getCount());
		assertEquals(View.VISIBLE, a.findViewById(R.id.binding_vip_layout).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.text_no_bindcard).getVisibility());
	}
}
