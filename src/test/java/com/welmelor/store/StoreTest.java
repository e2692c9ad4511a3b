/*
 * Holds the static helpers the store tests share, and tests the store page and the company's other
 * stores in a city. start builds a screen from an intent whose class it sets, clickItem clicks a
 * list row and hands back whatever screen that started, and pickMap lets a delayed map chooser
 * appear and picks its first entry, which installMapApp makes sure exists. inCity and signIn set
 * state a screen reads, so they come before start; copDesc and follows read the test server's
 * companies and the user's favorites to check what a screen shows or changed.
 */
package com.welmelor.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.welmelor.AppTest;
import com.welmelor.set.LoginActivity;
import com.welmelor.v3.KkyhMainTGActivity;
import com.welmelor.v3.R;
import com.welmelor.yh.CopCityActivity;
import com.welmelor.yh.StoreDiscListActivity;
import com.welmelor.yh.StoreYhActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The store page: follow, its deals, call, text and map; and the company's other stores in the city. */
public class StoreTest extends AppTest {
	static final String PHONE = "13800000001";

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The city the deals tab saved, as the store screens read it. */
	static void inCity(String cityCode) {
		// commit writes synchronously, so the city is stored before the next screen is started.
		app().getSharedPreferences("user_info", Context.MODE_PRIVATE).edit().putString("citycode", cityCode).commit();
	}

	static <T extends Activity> T start(Class<T> screen, Intent intent) {
		// setClass replaces any component already named, so an intent taken from clickItem can be
		// started again as the class given; setup() takes the screen through create, start and
		// resume before settle runs.
		T a = Robolectric.buildActivity(screen, intent.setClass(app(), screen)).setup().get();
		settle();
		return a;
	}

	static Intent clickItem(Activity a, int listId, int position) {
		((AdapterView<?>) a.findViewById(listId)).performItemClick(null, position, position);
		settle();
		// Robolectric queues started intents; this takes the oldest one not yet taken, or null
		// when nothing started, so a start left unread would show up in the next call.
		return shadowOf(a).getNextStartedActivity();
	}

	/** A map app on the device, so that the map chooser lists it. */
	static void installMapApp() {
		// A bare package with this name is enough for the package manager to report the map app;
		// the map intents below are expected to target it.
		PackageInfo p = new PackageInfo();
		p.packageName = "com.autonavi.minimap";
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = p.packageName;
		shadowOf(app().getPackageManager()).installPackage(p);
	}

	/** Waits out the delay before the map chooser, picks the map app and returns what opened. */
	static Intent pickMap(Activity a, long delay) {
		settle();
		// The chooser appears only after a delay, so the main looper's clock is moved on by that
		// many ms; callers pass 1000 for the store page and 1500 for the city list.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		return shadowOf(a).getNextStartedActivity();
	}

	String copDesc(String copNo) {
		for (JsonObject c : server.list("companies")) {
			if (c.get("copNo").getAsString().equals(copNo)) {
				return c.get("copDesc").getAsString();
			}
		}
		return null;
	}

	boolean follows(String cpnID) {
		for (JsonElement f : server.users.get(PHONE).getAsJsonArray("favorites")) {
			// True when any favorite's masterNo equals the store id, whatever else that entry
			// holds.
			if (((JsonObject) f).get("masterNo").getAsString().equals(cpnID)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void storePageShowsTheStoreFollowsItAndOpensWhatItOffers() {
		signIn(PHONE, "123456");
		inCity("3301");
		installMapApp();
		StoreYhActivity store = start(StoreYhActivity.class, new Intent().putExtra("cpnID", "201").putExtra("copNo", "2976"));
		assertEquals("绿源食品", text(store, R.id.cop_name_title));
		assertEquals("杭州市上城区解放路20号", text(store, R.id.kkyh_detail_address));
		assertEquals(copDesc("2976"), text(store, R.id.store_info));
		// Visible because 2976 has a second store in city 3301, as the city test shows.
		assertEquals(View.VISIBLE, store.findViewById(R.id.store_city_layout).getVisibility());
		// disc, gift, sign and one group-buy held at this store
		assertEquals(4, ((AdapterView<?>) store.findViewById(R.id.store_list)).getAdapter().getCount());

		// Cell 0 toggles following in place: the first click follows 201, the second unfollows,
		// and neither opens a screen.
		assertNull(clickItem(store, R.id.store_gridview, 0));
		assertEquals("关注成功", ShadowToast.getTextOfLatestToast());
		assertTrue(follows("201"));
		clickItem(store, R.id.store_gridview, 0);
		assertEquals("已取消关注", ShadowToast.getTextOfLatestToast());
		assertFalse(follows("201"));

		Intent disc = clickItem(store, R.id.store_list, 0);
		assertEquals(StoreDiscListActivity.class.getName(), disc.getComponent().getClassName());
		assertEquals("201", disc.getSerializableExtra("cpnID"));
		assertEquals("2976", disc.getStringExtra("copNo"));
		// Row 3 is the group-buy; it passes the store as useCpnID rather than cpnID.
		Intent group = clickItem(store, R.id.store_list, 3);
		assertEquals(KkyhMainTGActivity.class.getName(), group.getComponent().getClassName());
		assertEquals("201", group.getStringExtra("useCpnID"));

		store.findViewById(R.id.cop_phone_layout).performClick();
		// Each getNextStartedActivity here takes the intent the latest click started, since
		// clickItem already took the earlier ones.
		assertEquals("tel:057188880001", shadowOf(store).getNextStartedActivity().getData().toString());
		store.findViewById(R.id.store_city_layout).performClick();
		assertEquals("2976", shadowOf(store).getNextStartedActivity().getStringExtra("copNo"));
		// Cell 1 texts the store: the body carries company(branch) and the phone.
		Intent sms = clickItem(store, R.id.store_gridview, 1);
		assertTrue(sms.getStringExtra("sms_body").contains("绿源食品(解放路店)"));
		assertTrue(sms.getStringExtra("sms_body").contains("057188880001"));

		store.findViewById(R.id.store_address_layout).performClick();
		Intent map = pickMap(store, 1000);
		assertEquals("com.autonavi.minimap", map.getPackage());
		// The geo URI joins latitude, longitude and the company--branch name.
		assertEquals("geo:30.25,120.17,绿源食品--解放路店", map.getData().toString());
	}

	@Test
	public void aStoreWithoutPictureSharesTheIconToTheTimeline() {
		signIn(PHONE, "123456");
		// The company's first picture is blanked to force the icon fallback, and restored in
		// finally even if an assert fails.
		JsonObject cop = company("2976");
		JsonElement image = cop.get("copImage1");
		cop.addProperty("copImage1", "");
		try {
			StoreYhActivity store = start(StoreYhActivity.class, new Intent().putExtra("cpnID", "201").putExtra("copNo", "2976"));
			// WXAPIFactory.sent is a static list kept across tests, so only requests after this
			// count belong to this share.
			int sent = WXAPIFactory.sent.size();
			clickItem(store, R.id.store_gridview, 2);
			// Cell 2 opens a share dialog; item 1 is the timeline.
			ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
			SendMessageToWX.Req req = shared(sent);
			assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
			// A bitmap is sent even though the company has no picture.
			assertNotNull(((WXImageObject) req.message.mediaObject).bitmap);
		} finally {
			cop.add("copImage1", image);
		}
	}

	@Test
	public void otherStoresOfTheCompanyInTheCityOpenInAMapApp() {
		inCity("3301");
		installMapApp();
		CopCityActivity city = start(CopCityActivity.class, new Intent().putExtra("copNo", "2976"));
		assertEquals(copDesc("2976"), text(city, R.id.cop_city_info));
		AdapterView<?> list = city.findViewById(R.id.kkyh_same_store_list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, city.findViewById(R.id.city_layout).getVisibility());

		list.performItemClick(null, 1, 1);
		Intent map = pickMap(city, 1500);
		assertEquals("geo:30.272,120.1,绿源食品--西溪店", map.getData().toString());
	}

	@Test
	public void storeRulesFollowNeedsSignInAndTheCouponsListLimitsTheStores() {
		inCity("3301");
		StoreYhActivity store = start(StoreYhActivity.class, new Intent().putExtra("cpnID", "301").putExtra("copNo", "3001"));
		// signed out: the follow cell says so and leads to sign-in with flag 5
		Intent login = clickItem(store, R.id.store_gridview, 0);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(5, login.getIntExtra("flag", 0));
		// a single store in the city: no "other stores" row
		assertEquals(View.GONE, store.findViewById(R.id.store_city_layout).getVisibility());

		// signed in and already following (seed): the cell unfollows
		signIn(PHONE, "123456");
		// The screen is built again after sign-in so it starts in the signed-in state.
		store = start(StoreYhActivity.class, new Intent().putExtra("cpnID", "301").putExtra("copNo", "3001"));
		clickItem(store, R.id.store_gridview, 0);
		assertFalse(follows("301"));

		// the stores a coupon holds at, in another city: none here
		inCity("3302");
		// cpnList narrows the stores to 201 and 202, and city 3302 has neither, so the empty note
		// shows.
		CopCityActivity city = start(CopCityActivity.class, new Intent().putExtra("copNo", "2976").putExtra("cpnList", "201,202"));
		assertEquals(View.VISIBLE, city.findViewById(R.id.same_city_no_data).getVisibility());
		assertEquals(0, ((AdapterView<?>) city.findViewById(R.id.kkyh_same_store_list)).getAdapter().getCount());
	}
}
