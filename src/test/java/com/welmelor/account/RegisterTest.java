/*
 * Drives the phone-number registration and password-reset screens end to end under Robolectric,
 * against the test server that AppTest provides. Each test reaches a screen the way the app does:
 * a LoginActivity button starts an intent, the test reads that started intent and builds the next
 * activity from it, so extras such as flag travel the real path. Input goes in through type and
 * click. Results are read back from the latest toast, layout visibility, the user_info preferences
 * and the server's users map. SMS codes are read from AccountCalls.sms, keyed by number, only
 * after the get-code step has run.
 */
package com.welmelor.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.welmelor.AppTest;
import com.welmelor.nv.Kktv4Call;
import com.welmelor.nv.R;
import com.welmelor.set.LoginActivity;
import com.welmelor.set.RegisterActivity;
import com.welmelor.set.ResetActivity;
import com.welmelor.v3.KkyhMainActivity;

import kkyhserver.AccountCalls;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Register and reset the password: a number, its SMS code, the password twice. */
public class RegisterTest extends AppTest {

	/** RegisterActivity as Login's register button opens it, at the step after the number. */
	private static RegisterActivity registerUpToCode(String phone) {
		// Flag 8 goes on Login's own intent, so the assert below can check that the register
		// button hands it on unchanged.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("flag", 8)).setup().get();
		login.findViewById(R.id.login_new).performClick();
		// getNextStartedActivity takes the intent off Robolectric's queue, so it is read once here
		// and reused to build RegisterActivity.
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(8, next.getIntExtra("flag", 0));
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
		type(register, R.id.register_number, phone);
		// The get-code request is what puts a code for this number into AccountCalls.sms, so
		// callers read the code only after this returns.
		click(register, R.id.register_get_code);
		return register;
	}

	@Test
	public void aNewNumberRegistersAndThenSignsIn() {
		RegisterActivity register = registerUpToCode("13900000009");
		// The second layout shows only when the server accepts the number and sends a code.
		assertEquals(View.VISIBLE, register.findViewById(R.id.register_secound_layout).getVisibility());
		type(register, R.id.register_code, AccountCalls.sms.get("13900000009"));
		click(register, R.id.register_code_submit);
		assertEquals(View.VISIBLE, register.findViewById(R.id.register_third_layout).getVisibility());
		type(register, R.id.register_password, "246810");
		type(register, R.id.register_repassword, "246810");
		Intent next = click(register, R.id.register_submit);

		assertEquals(register.getString(R.string.register_success), ShadowToast.getTextOfLatestToast());
		assertEquals(KkyhMainActivity.class.getName(), next.getComponent().getClassName());
		// Registering also signs the app in, and that is recorded as isLogin in the user_info
		// preferences.
		assertTrue(register.getSharedPreferences("user_info", Context.MODE_PRIVATE).getBoolean("isLogin", false));
		// Sign out first so that signIn below checks the new password on its own; a code of 0 is
		// success, as in the reset test.
		new Kktv4Call("Common.SignOut").send();
		assertEquals(0, signIn("13900000009", "246810").getCode());
	}

	@Test
	public void registeredNumberWrongCodeAndMismatchedPasswordsShowTheirMessage() {
		RegisterActivity registered = registerUpToCode("13800000001");
		// A number that is already registered is refused at the get-code step, so the code layout
		// stays GONE.
		assertEquals(registered.getString(R.string.register_registered), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, registered.findViewById(R.id.register_secound_layout).getVisibility());

		RegisterActivity register = registerUpToCode("13900000009");
		String code = AccountCalls.sms.get("13900000009");
		// Picks a code that cannot match the one sent: 111111 if the sent code happens to be
		// 000000, otherwise 000000.
		type(register, R.id.register_code, code.equals("000000") ? "111111" : "000000");
		click(register, R.id.register_code_submit);
		type(register, R.id.register_password, "246810");
		type(register, R.id.register_repassword, "246811");
		click(register, R.id.register_submit);
		// Mismatched passwords are caught on the device, before any server reply about the wrong
		// code can appear.
		assertEquals(register.getString(R.string.register_password_wrong), ShadowToast.getTextOfLatestToast());
		// the server checks the code
		type(register, R.id.register_repassword, "246810");
		click(register, R.id.register_submit);
		assertEquals(register.getString(R.string.register_code_wrong), ShadowToast.getTextOfLatestToast());
		// The rejected attempt must leave no user record for the number.
		assertNull(server.users.get("13900000009"));
	}

	@Test
	public void aCorrectedNumberGetsItsCodeAndAskingAgainWaitsAMinute() {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(register, R.id.register_number, "2");
		// The short value is replaced before the request, so get-code must send the field's
		// current text.
		type(register, R.id.register_number, "13900000009");
		click(register, R.id.register_get_code);
		assertEquals(View.VISIBLE, register.findViewById(R.id.register_secound_layout).getVisibility());
		// The button keeps its get-code label after the request; the one-minute wait shows only as
		// a toast when the code is asked for again.
		assertEquals(register.getString(R.string.register_get_code), text(register, R.id.register_get_code));
		register.onBackPressed();
		click(register, R.id.register_get_code);
		assertEquals(register.getString(R.string.register_after), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void resetPasswordReplacesTheOldOne() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_reset).performClick();
		// ResetActivity is built from the intent that login_reset started.
		ResetActivity reset = Robolectric.buildActivity(ResetActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		type(reset, R.id.reset_number, "2");
		type(reset, R.id.reset_number, "13800000001");
		click(reset, R.id.reset_get_code);
		assertEquals(View.VISIBLE, reset.findViewById(R.id.reset_secound_layout).getVisibility());
		type(reset, R.id.reset_code, AccountCalls.sms.get("13800000001"));
		type(reset, R.id.reset_password, "135790");
		type(reset, R.id.reset_repassword, "135790");
		// On the reset screen, the code and both passwords are entered together and sent by one
		// button.
		click(reset, R.id.reset_code_submit);

		assertEquals(reset.getString(R.string.reset_success), ShadowToast.getTextOfLatestToast());
		assertTrue(reset.isFinishing());
		// Sign-in with the old password 123456 now gives code 3, while the new one gives 0.
		assertEquals(3, signIn("13800000001", "123456").getCode());
		assertEquals(0, signIn("13800000001", "135790").getCode());
	}

	@Test
	public void resetOfAnUnknownNumberShowsItsMessage() {
		ResetActivity reset = Robolectric.buildActivity(ResetActivity.class).setup().get();
		type(reset, R.id.reset_number, "13900000009");
		click(reset, R.id.reset_get_code);
		assertEquals(reset.getString(R.string.login_register_no_message), ShadowToast.getTextOfLatestToast());
		// Only "not VISIBLE" is checked, so either GONE or INVISIBLE passes.
		assertFalse(reset.findViewById(R.id.reset_secound_layout).getVisibility() == View.VISIBLE);
	}
}
