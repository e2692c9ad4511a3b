/*
 * Tests Kktv4Call and Kktv4DP against the test server. The tests cover which reply codes count as
 * errors, how values split into id and name, how file values turn into URLs, that flatten and
 * unFlatten round-trip a reply, and that asyncSend hands the call itself to a handler. cities
 * sends the synchronous city request that the value tests read.
 */
package com.welmelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.welmelor.nv.Kktv4Call;
import com.welmelor.nv.Kktv4DP;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The rules of the server-call layer that every screen rests on. */
public class Kktv4CallTest extends AppTest {

	private Kktv4Call cities() {
		Kktv4Call call = new Kktv4Call("Common.MetropolisReq");
		call.pushReqVar("orderby", "distance");
		call.pushReqVar("latitude", "30.27");
		call.pushReqVar("longitude", "120.15");
		call.send();
		return call;
	}

	@Test
	public void codesDecideWhatIsAnErrorAndErrorsToastTheServersMessage() {
		Kktv4Call ok = cities();
		// Code 0 is success, so tryAlertError returns false and shows no toast.
		assertEquals(0, ok.code);
		assertFalse(ok.tryAlertError());

		Kktv4Call unknown = new Kktv4Call("No.Such.Call");
		unknown.send();
		assertEquals(1, unknown.getCode());
		assertTrue(unknown.tryAlertError());
		assertEquals(unknown.getVal("msg"), ShadowToast.getTextOfLatestToast());
		// codes lists the accepted codes between commas; adding 1 makes the same reply count as a
		// success.
		unknown.codes = ",0,1,";
		assertFalse(unknown.tryAlertError());
	}

	@Test
	public void valuesSplitIntoIdAndNameAndMissingOnesAreEmpty() {
		Kktv4Call call = cities();
		assertEquals(4, call.getIntVal("total"));
		assertEquals("3301", call.getIDVal("0/name"));
		assertEquals("杭州", call.getNameVal("0/name"));
		// Index 9 is past the four cities, and the missing key reads as the empty string, which
		// the city loop in SelectedCityActivity relies on to stop.
		assertEquals("", call.getVal("9/name"));
		assertEquals(0, call.getIntVal("0/country"));
		Kktv4DP dp = new Kktv4DP();
		// retrieveFromV4Call takes the row at one index, so its keys are then read without the
		// index prefix.
		dp.retrieveFromV4Call(call, "1");
		assertEquals("宁波", dp.getNameVal("name"));
		assertEquals("86", dp.getIDVal("country"));
	}

	@Test
	public void fileReferencesBecomeUrlsAndNoneIsTheLiteralEmptyString() {
		Kktv4Call call = new Kktv4Call("System.Version.Req");
		call.pushReqVar("platform", "android");
		call.send();
		Kktv4DP dp = new Kktv4DP();
		dp.retrieveFromV4Call(call, "0");
		assertEquals(System.getProperty("kkyh.server") + "/clouds/apk/release.apk", dp.getURLVal("file"));
		// assertSame requires the very literal empty string when there is no file, not merely an
		// equal one.
		assertSame("", dp.getURLVal("thumb"));
	}

	@Test
	public void unFlattenRestoresEveryKeyOfTheReply() {
		Kktv4Call call = cities();
		Kktv4Call copy = new Kktv4Call("");
		copy.unFlatten(call.flatten());
		assertEquals(call.flatten(), copy.flatten());
		assertEquals("3101", copy.getIDVal("2/name"));
		assertFalse(copy.tryAlertError());
		// unFlatten(null) leaves the values already restored in place.
		copy.unFlatten(null);
		assertEquals(4, copy.getIntVal("total"));
	}

	@Test
	public void asyncSendPostsTheCallItselfToTheHandlerLater() {
		final List<Message> got = new ArrayList<Message>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				got.add(Message.obtain(msg));
			}
		};
		Kktv4Call call = new Kktv4Call("Common.MetropolisReq");
		call.asyncSend(handler, 7, "3");
		// Nothing arrives before the paused main looper runs.
		assertTrue(got.isEmpty());
		settle();
		assertEquals(1, got.size());
		assertEquals(7, got.get(0).what);
		assertSame(call, got.get(0).obj);
		// The third asyncSend argument comes back as ident.
		assertEquals("3", ((Kktv4Call) got.get(0).obj).ident);
		assertEquals(4, call.getIntVal("total"));
	}
}
