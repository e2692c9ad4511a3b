/*
 * Drives LoginActivity through its form. login builds the screen with an optional flag extra,
 * types the phone and password, clicks submit and waits for the replies. The tests check that a
 * good sign-in stores the user and opens the main tabs, that the flag decides where sign-in leads,
 * and that bad input stays on the screen with a message.
 */
package com.welmelor.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.welmelor.AppTest;
import com.welmelor.more.DeliveryAddress;
import com.welmelor.nv.R;
import com.welmelor.set.LoginActivity;
import com.welmelor.v3.KkyhMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

	static LoginActivity login(int flag, String phone, String password) {
		Intent intent = new Intent();
		// A zero flag puts no extra at all, so the activity sees its default.
		if (flag != 0) {
			intent.putExtra("flag", flag);
		}
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		((EditText) login.findViewById(R.id.login_phone)).setText(phone);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_submit).performClick();
		// settle lets the sign-in reply reach the screen before the caller makes its assertions.
		settle();
		return login;
	}

	@Test
	public void signInWithPasswordOpensTheMainTabs() {
		LoginActivity login = login(0, "13800000001", "123456");

		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(KkyhMainActivity.class.getName(), next.getComponent().getClassName());
		// The main tabs are asked to open on tab 2, as ThirdRegisterActivity also asks.
		assertEquals(2, next.getIntExtra("selected", 0));
		assertTrue(login.isFinishing());
		SharedPreferences user = login.getSharedPreferences("user_info", Context.MODE_PRIVATE);
		assertTrue(user.getBoolean("isLogin", false));
		assertEquals("13800000001", user.getString("phone", ""));
		// The stored password is the server's refresh token for the user, not the typed password.
		assertEquals(server.users.get("13800000001").get("refreshToken").getAsString(), user.getString("password", ""));
	}

	@Test
	public void theCallersFlagDecidesWhereSignInLeads() {
		// Flag 41 leads to DeliveryAddress, while flag 5 starts nothing and only finishes the
		// login screen.
		LoginActivity address = login(41, "13800000001", "123456");
		assertEquals(DeliveryAddress.class.getName(), shadowOf(address).getNextStartedActivity().getComponent().getClassName());

		LoginActivity store = login(5, "13800000001", "123456");
		assertNull(shadowOf(store).getNextStartedActivity());
		assertTrue(store.isFinishing());
	}

	@Test
	public void wrongPasswordAndEmptyFieldsStayWithTheirMessage() {
		LoginActivity login = login(0, "13800000001", "999999");
		// A wrong password shows the server's message and stores no login.
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		assertFalse(login.getSharedPreferences("user_info", Context.MODE_PRIVATE).getBoolean("isLogin", false));

		// Each empty field gets its own message.
		login(0, "", "123456");
		assertEquals(login.getString(R.string.login_no_account_toast), ShadowToast.getTextOfLatestToast());
		login(0, "13800000001", "");
		assertEquals(login.getString(R.string.login_no_password_toast), ShadowToast.getTextOfLatestToast());
	}
}
