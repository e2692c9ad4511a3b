/*
 * Base class for the Robolectric tests. Before each test it starts KkyhServer and resets it, and
 * it offers helpers to sign in, read views, type into them, click and wait for replies. asyncSend
 * replies come from worker threads named Kktv4Call and are handled on the paused main looper.
 * settle therefore alternates idling the looper with looking for live workers, and click and
 * shared are built on it.
 */
package com.welmelor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.google.gson.JsonObject;
import com.welmelor.nv.Kktv4Call;

import kkyhserver.KkyhServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

/** Base of the app's tests: the server stand-in runs, and replies can be waited for. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {
	protected KkyhServer server;

	@Before
	public void startServer() {
		server = KkyhServer.startForTests();
		// reset runs before every test, so each test starts from the server's reset state.
		server.reset();
	}

	/** Signs the app in as the given seed user, as LoginActivity does, and returns the reply. */
	protected static Kktv4Call signIn(String phone, String password) {
		// send is synchronous, so the reply can be read at once; the keys stored after it are the
		// ones ThirdRegisterActivity writes after its sign-in.
		Kktv4Call call = new Kktv4Call("Common.SignIn");
		call.pushReqVar("optNo", phone);
		call.pushReqVar("optPass", password);
		call.send();
		SharedPreferences.Editor user = RuntimeEnvironment.getApplication()
				.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit();
		// password holds the reply's refreshToken, not the typed password.
		user.putString("phone", phone).putString("password", call.getVal("refreshToken"));
		user.putBoolean("loginFlag", true).putBoolean("isLogin", true).commit();
		return call;
	}

	/** The seed's company with this number (a test that changes it puts it back). */
	protected JsonObject company(String copNo) {
		// Returns the seed's own JsonObject, so a test that edits it edits server.seed. Returns
		// null when no company has that number.
		for (JsonElement c : server.seed.getAsJsonArray("companies")) {
			if (copNo.equals(c.getAsJsonObject().get("copNo").getAsString())) {
				return c.getAsJsonObject();
			}
		}
		return null;
	}

	protected static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Clicks the view, waits for the replies and returns the screen it started, if any. */
	protected static Intent click(Activity a, int id) {
		a.findViewById(id).performClick();
		settle();
		// Returns null when the click started no activity.
		return shadowOf(a).getNextStartedActivity();
	}

	/** Runs the main looper until the worker threads of asyncSend have posted their replies. */
	protected static void settle() {
		// quiet counts rounds in a row with no live worker, and a live worker sets it back to 0.
		// The loop ends only after three 10 ms checks in a row find none, which also catches
		// replies that send further requests.
		for (int quiet = 0; quiet < 3;) {
			shadowOf(Looper.getMainLooper()).idle();
			quiet = sending() ? 0 : quiet + 1;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for the worker thread that shares to WeChat to send the message after the first sent ones. */
	protected static SendMessageToWX.Req shared(int sent) {
		// Polls up to 100 settle rounds while the list still holds only sent messages. The one
		// wanted is then at index sent, so sent 0 returns the first shared message; if none
		// arrives, get fails the test.
		for (int i = 0; i < 100 && WXAPIFactory.sent.size() == sent; i++) {
			settle();
		}
		return (SendMessageToWX.Req) WXAPIFactory.sent.get(sent);
	}

	private static boolean sending() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Workers are recognized only by the thread name Kktv4Call.
			if (t.getName().equals("Kktv4Call") && t.isAlive()) {
				return true;
			}
		}
		return false;
	}
}
