/*
 * Tests the checks a purchase must pass, with the user signed in before each test. ptBal reads a
 * member's points balance straight from the server record, so a refused payment can be shown to
 * leave it untouched. pay() opens the pay screen for a fixed company, member and price. Checkout,
 * open and PHONE are shared with PurchaseTest.
 */
package com.welmelor.mall;

import static com.welmelor.mall.PurchaseTest.PHONE;
import static com.welmelor.mall.PurchaseTest.checkout;
import static com.welmelor.mall.PurchaseTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welmelor.AppTest;
import com.welmelor.nv.R;
import com.welmelor.yh.KkyhBuyMemberActivity;
import com.welmelor.yh.KkyhPayActivity;
import com.welmelor.yh.KkyhSVPTBuyActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The checks a purchase rests on: balance, account, SMS code and expiry. */
public class PurchaseRulesTest extends AppTest {

	@Before
	public void signInUser() {
		signIn(PHONE, "123456");
	}

	/**
	 * Walks the user's members array for a matching id and returns -1 when none matches.
	 */
	private int ptBal(String memberID) {
		for (JsonElement m : server.users.get(PHONE).getAsJsonArray("members")) {
			if (m.getAsJsonObject().get("id").getAsString().equals(memberID)) {
				return m.getAsJsonObject().get("ptBal").getAsInt();
			}
		}
		return -1;
	}

	private KkyhPayActivity pay(String itemcode, int payFlag) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), KkyhPayActivity.class);
		i.putExtra("copNo", "2318").putExtra("itemcode", itemcode).putExtra("member_id", "231813800000001")
				.putExtra("actTypeId", "_PT").putExtra("price", "100").putExtra("payFlag", payFlag);
		// open() checks that the intent names KkyhPayActivity before building it.
		return open(KkyhPayActivity.class, i);
	}

	@Test
	public void aReusedMemberRowWithoutPictureShowsThePlaceholder() {
		// The company's picture is blanked on the server record, and finally puts back the same
		// element.
		JsonObject cop = company("2318");
		JsonElement picture = cop.get("copImage1");
		cop.addProperty("copImage1", "");
		try {
			Intent i = new Intent(RuntimeEnvironment.getApplication(), KkyhBuyMemberActivity.class);
			i.putExtra("actType", "1").putExtra("copNo", "2318").putExtra("flag", "2");
			KkyhBuyMemberActivity a = Robolectric.buildActivity(KkyhBuyMemberActivity.class, i).setup().get();
			settle();
			ListView list = (ListView) a.findViewById(R.id.kkyh_buy_member_list);
			// Renders the first row and gives it a bitmap, as a row previously showing another
			// picture would have.
			View row = list.getAdapter().getView(0, null, list);
			ImageView image = (ImageView) row.findViewById(R.id.kkyh_buy_member_item_image);
			image.setImageBitmap(Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888));
			// Passing the row back as convertView reuses it, and the view must then show the
			// th_icon placeholder rather than keep the old bitmap.
			list.getAdapter().getView(0, row, list);
			assertEquals(R.drawable.th_icon, shadowOf(image.getDrawable()).getCreatedFromResId());
		} finally {
			cop.add("copImage1", picture);
		}
	}

	@Test
	public void aBalanceTooLowStopsTheCheckoutAfterRegisteringTheMember() {
		KkyhSVPTBuyActivity a = checkout("55", "6301");
		assertEquals("0积分", text(a, R.id.integral_balance_value));
		// Checkout registered a fourth member whose id is 3002 followed by the phone, since int +
		// String concatenates to "300213800000001".
		assertEquals(3002 + PHONE, server.users.get(PHONE).getAsJsonArray("members").get(3).getAsJsonObject().get("id").getAsString());
		// click returns null because no screen starts, and the toast gives the reason.
		assertNull(click(a, R.id.buy_next));
		assertEquals(a.getString(R.string.order_balance_toast), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noAccountAtTheCompanyLeavesNothingToPayWith() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), KkyhBuyMemberActivity.class);
		i.putExtra("actType", "1").putExtra("copNo", "3001").putExtra("flag", "2");
		KkyhBuyMemberActivity a = Robolectric.buildActivity(KkyhBuyMemberActivity.class, i).setup().get();
		settle();
		// With no account at company 3001, the list has no rows to pick.
		assertEquals(0, ((ListView) a.findViewById(R.id.kkyh_buy_member_list)).getAdapter().getCount());
	}

	@Test
	public void theSmsCodeMustBeAskedForTypedAndRight() {
		KkyhPayActivity pay = pay("P6002", 1);
		click(pay, R.id.kkyh_pay_sure_button);
		// Confirming before a code was asked for is refused with its own toast.
		assertEquals(pay.getString(R.string.order_ok_before_code), ShadowToast.getTextOfLatestToast());
		click(pay, R.id.kkyh_pay_get_code);
		// A second request right after the first is refused with the register_after toast.
		click(pay, R.id.kkyh_pay_get_code);
		assertEquals(pay.getString(R.string.register_after), ShadowToast.getTextOfLatestToast());
		click(pay, R.id.kkyh_pay_sure_button);
		// A code was asked for but none was typed, so confirming is refused again.
		assertEquals(pay.getString(R.string.register_code_toast), ShadowToast.getTextOfLatestToast());
		// The real code is read so the typed one is sure to differ: 000000, or 111111 when the
		// real code is 000000.
		String code = server.users.get(PHONE).get("smsToken").getAsString();
		((TextView) pay.findViewById(R.id.kkyh_pay_edit_code)).setText(code.equals("000000") ? "111111" : "000000");
		assertNull(click(pay, R.id.kkyh_pay_sure_button));
		assertEquals(pay.getString(R.string.register_code_wrong), ShadowToast.getTextOfLatestToast());
		// The balance is still 1280, so the wrong code took no points.
		assertEquals(1280, ptBal("231813800000001"));
	}
}
