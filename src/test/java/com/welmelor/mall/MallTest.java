/*
 * Exercises the points mall. mall() opens the mall screen for a company code and flag, and shown()
 * renders every adapter row to read each name or the no-data placeholder. pull() fakes a
 * pull-to-refresh. The tests cover paging, refresh, the offline cache, one company's own mall, an
 * item's detail with redeem and share, and the points help screen. The offline tests switch off
 * the active network on the ConnectivityManager and restore it in finally. The cache test also
 * edits server.seed in place, because other tests read the same seed.
 */
package com.welmelor.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.welmelor.AppTest;
import com.welmelor.basic.IsNetConnection;
import com.welmelor.card.CardTabActivity;
import com.welmelor.more.HowAboutIntegral;
import com.welmelor.nv.R;
import com.welmelor.sc.MyShop;
import com.welmelor.sc.ShopMallDetail;
import com.welmelor.set.LoginActivity;
import com.welmelor.v3.KkyhMainActivity;
import com.welmelor.v3.KkyhMainSCActivity;
import com.welmelor.yh.CopCityActivity;
import com.welmelor.yh.KkyhSVPTBuyActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The points mall tab, a company's exchange mall, an item's detail and the points help page. */
public class MallTest extends AppTest {

	/**
	 * An explicit component is set on the intent. copid may be null, as the offline tests pass it.
	 */
	private static KkyhMainSCActivity mall(String copid, int flag) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), KkyhMainSCActivity.class);
		i.putExtra("copid", copid).putExtra("flag", flag);
		KkyhMainSCActivity a = Robolectric.buildActivity(KkyhMainSCActivity.class, i).setup().get();
		settle();
		return a;
	}

	/** The goods' names the list shows, rendered as the list does. */
	static List<String> shown(ListView list, int nameId) {
		// Header and footer views are not rendered; only the wrapped adapter's own rows are read.
		ListAdapter adapter = list.getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		List<String> names = new ArrayList<String>();
		// Each position is rendered with no convertView, so every row is inflated fresh.
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			TextView name = (TextView) row.findViewById(nameId);
			// A row whose list_have_data view exists but is hidden is the placeholder, recorded as
			// "empty:" plus its no-data text. Any other row, including one without list_have_data,
			// records the name text.
			names.add(row.findViewById(R.id.list_have_data) != null
					&& row.findViewById(R.id.list_have_data).getVisibility() != View.VISIBLE
					? "empty:" + ((TextView) row.findViewById(R.id.list_no_data)).getText() : name.getText().toString());
		}
		return names;
	}

	private static void touch(View v, int action, float y) {
		// Down time and event time are both 0, x is 10, and the meta state is 0. Only y and the
		// action change between the steps of a drag.
		v.onTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
	}

	@Test
	public void platformMallPagesRefreshesAndShowsTheBalance() {
		signIn("13800000001", "123456");
		KkyhMainSCActivity a = mall("2318", 10);
		ListView list = (ListView) a.findViewById(R.id.kkyh_sc_list);
		List<String> names = shown(list, R.id.good_name);
		// The first page holds nine goods; 电影票 is absent from this mall.
		assertEquals(9, names.size());
		assertTrue(names.contains("保温杯") && !names.contains("电影票"));
		assertEquals("1280", ((TextView) a.findViewById(R.id.kkyh_integral)).getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.integral_layout).getVisibility());

		AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
		// First visible 0 with 11 visible of 11 total reaches the end, and the idle state that
		// follows asks for the next page.
		scroll.onScroll(list, 0, 11, 11);
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		settle();
		// Index 9 is the first good of the second page, right after the nine of the first.
		assertEquals("咖啡券", shown(list, R.id.good_name).get(9));

		pull(list);
		// After the pull the names equal the first page again, so the refresh replaced the
		// appended page instead of adding to it.
		assertEquals(names, shown(list, R.id.good_name));

		shadowOf(list).performItemClick(1);
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(ShopMallDetail.class.getName(), detail.getComponent().getClassName());
		// The detail intent carries the good's id as a string extra.
		assertEquals("6001", detail.getStringExtra("id"));
	}

	@Test
	public void offlineTheMallReplaysItsCache() throws Exception {
		mall("2318", 10);
		// getInstance runs first so that the static mConnectivity field is filled before it is
		// read.
		IsNetConnection.getInstance(RuntimeEnvironment.getApplication());
		Field f = IsNetConnection.class.getDeclaredField("mConnectivity");
		f.setAccessible(true);
		// The field is static, so it is read with a null receiver.
		ConnectivityManager cm = (ConnectivityManager) f.get(null);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// A null active network is what the app sees as offline. The finally block puts the saved
		// one back even when an assertion fails.
		shadowOf(cm).setActiveNetworkInfo(null);
		try {
			// Offline, with no copid, the list still shows nine goods, which were stored by the
			// online mall() call above.
			ListView list = (ListView) mall(null, 20).findViewById(R.id.kkyh_sc_list);
			assertEquals(9, shown(list, R.id.good_name).size());
		} finally {
			shadowOf(cm).setActiveNetworkInfo(online);
		}
	}

	/** Scrolled to the top, the list is dragged down and let go; the refresh comes a second later. */
	private static void pull(ListView list) {
		// First visible 0 tells the list it is at the top, which the pull gesture needs.
		shadowOf(list).getOnScrollListener().onScroll(list, 0, 11, list.getCount());
		touch(list, MotionEvent.ACTION_DOWN, 0);
		// A long downward move with the pointer still held, released at the same place.
		touch(list, MotionEvent.ACTION_MOVE, 3000);
		touch(list, MotionEvent.ACTION_UP, 3000);
		// One second of main-looper time lets the delayed refresh run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		settle();
	}

	@Test
	public void aRefreshAfterNoDataOrTheCacheShowsOpensAndCachesTheGoods() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// The second seeded good is edited in place, with its face value emptied so a good without
		// one is rendered.
		JsonObject umbrella = server.seed.getAsJsonArray("mallGoods").get(1).getAsJsonObject();
		umbrella.addProperty("face", "");
		shadowOf(cm).setActiveNetworkInfo(null);
		try {
			KkyhMainSCActivity a = mall(null, 20);
			// Lets delayed work run for a second while still offline.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			ListView list = (ListView) a.findViewById(R.id.kkyh_sc_list);
			ListAdapter goods = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
			// The row is kept so it can be fed back as convertView after the refresh. This checks
			// that a row once used for the placeholder shows data again.
			View row = goods.getView(0, null, list);
			// The network is back before the pull so that the refresh reaches the server.
			shadowOf(cm).setActiveNetworkInfo(online);
			pull(list);
			goods = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
			// the row that showed "no data" shows a good again, and then one without a face value
			goods.getView(0, row, list);
			assertEquals(View.VISIBLE, row.findViewById(R.id.list_have_data).getVisibility());
			goods.getView(1, row, list);
			assertEquals("雨伞", ((TextView) row.findViewById(R.id.good_name)).getText().toString());
			// An empty face value leaves the value text empty.
			assertEquals("", ((TextView) row.findViewById(R.id.good_value)).getText().toString());
			shadowOf(list).performItemClick(1);
			assertEquals(ShopMallDetail.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

			// shown from the cache, then refreshed: the fresh first page replaces the cached one
			umbrella.addProperty("name", "6002-长柄雨伞");
			list = (ListView) mall(null, 20).findViewById(R.id.kkyh_sc_list);
			// Online, a new instance still shows the cached name first.
			assertEquals("雨伞", shown(list, R.id.good_name).get(1));
			pull(list);
			// Going offline before the next instance means it can only show the cache, which
			// proves the pull rewrote the cache with the new name.
			shadowOf(cm).setActiveNetworkInfo(null);
			list = (ListView) mall(null, 20).findViewById(R.id.kkyh_sc_list);
			assertEquals("长柄雨伞", shown(list, R.id.good_name).get(1));
		} finally {
			// Restores the seeded values that the other tests expect.
			umbrella.addProperty("face", "30");
			umbrella.addProperty("name", "6002-雨伞");
			shadowOf(cm).setActiveNetworkInfo(online);
		}
	}

	@Test
	public void aShopsNameIdIsTheIdPartOfTheValueGiven() {
		MyShop shop = new MyShop();
		shop.setNameId("7-Shop");
		// Only the part before the hyphen is kept: "7-Shop" gives "7".
		assertEquals("7", shop.getNameId());
	}

	@Test
	public void companyExchangeMallListsThatCompanysGoods() {
		// Company 2976 with flag 12 lists just its two goods and shows the back button.
		KkyhMainSCActivity a = mall("2976", 12);
		assertEquals(List.of("有机大米", "果汁兑换券"), shown((ListView) a.findViewById(R.id.kkyh_sc_list), R.id.good_name));
		assertEquals(View.VISIBLE, a.findViewById(R.id.sc_back).getVisibility());
	}

	private static ShopMallDetail detail(String id, String copNo, int flag) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ShopMallDetail.class);
		i.putExtra("id", id).putExtra("copNo", copNo).putExtra("flag", flag);
		ShopMallDetail a = Robolectric.buildActivity(ShopMallDetail.class, i).setup().get();
		settle();
		return a;
	}

	@Test
	public void itemDetailRedeemsOtherStoresAndShares() {
		ShopMallDetail a = detail("6002", "2318", 10);
		assertEquals("雨伞", ((TextView) a.findViewById(R.id.shopmall_tiny_cap)).getText().toString());
		ListView redeem = (ListView) a.findViewById(R.id.pay_type_list);
		assertEquals(List.of("雨伞"), shown(redeem, R.id.activity_name));
		// The same-brand button stays hidden for this item.
		assertEquals(View.GONE, a.findViewById(R.id.shopmall_detail_same).getVisibility());
		shadowOf(redeem).performItemClick(0);
		Intent login = shadowOf(a).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// Not signed in yet, so redeeming opens login with flag 11 instead of checkout.
		assertEquals(11, login.getIntExtra("flag", 0));

		signIn("13800000001", "123456");
		shadowOf(redeem).performItemClick(0);
		Intent buy = shadowOf(a).getNextStartedActivity();
		assertEquals(KkyhSVPTBuyActivity.class.getName(), buy.getComponent().getClassName());
		// After signIn the same tap starts checkout, with the activity type and item id as
		// strings.
		assertEquals("57", buy.getStringExtra("activityType"));
		assertEquals("6002", buy.getStringExtra("activityID"));

		GridView share = (GridView) a.findViewById(R.id.shopmall_gridview);
		// Share entry 1 starts an intent whose sms_body names the item.
		shadowOf(share).performItemClick(1);
		assertTrue(shadowOf(a).getNextStartedActivity().getStringExtra("sms_body").contains("雨伞"));
		// Cleared so that shared(0) can only be the share made next.
		WXAPIFactory.sent.clear();
		shadowOf(share).performItemClick(2);
		// Item 0 of the dialog sends to the WXSceneSession scene.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(SendMessageToWX.Req.WXSceneSession, shared(0).scene);

		// an item the server doesn't know: no detail, so the same-brand button and a share do nothing
		ShopMallDetail unknown = detail("999", "2976", 12);
		unknown.findViewById(R.id.shopmall_detail_same).performClick();
		shadowOf((GridView) unknown.findViewById(R.id.shopmall_gridview)).performItemClick(1);
		assertNull(shadowOf(unknown).getNextStartedActivity());

		// This item shows the same-brand button, and the button opens the company's store list
		// with its copNo.
		ShopMallDetail cop = detail("6101", "2976", 12);
		View same = cop.findViewById(R.id.shopmall_detail_same);
		assertEquals(View.VISIBLE, same.getVisibility());
		same.performClick();
		Intent stores = shadowOf(cop).getNextStartedActivity();
		assertEquals(CopCityActivity.class.getName(), stores.getComponent().getClassName());
		assertEquals("2976", stores.getStringExtra("copNo"));
	}

	@Test
	public void howPointsWorkShowsTheBalanceAndOpensMallAndCard() {
		// Not signed in: the balance shows the no_login text, and the content row opens login with
		// flag 40.
		HowAboutIntegral out = Robolectric.buildActivity(HowAboutIntegral.class).setup().get();
		settle();
		TextView text = (TextView) out.findViewById(R.id.more_integral_balance_text1);
		assertEquals(out.getString(R.string.no_login), text.getText().toString());
		out.findViewById(R.id.how_integral_content).performClick();
		Intent login = shadowOf(out).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(40, login.getIntExtra("flag", 0));

		signIn("13800000001", "123456");
		HowAboutIntegral a = Robolectric.buildActivity(HowAboutIntegral.class).setup().get();
		settle();
		// Signed in, the balance is 1280, the same figure the mall tab shows.
		assertEquals("1280", ((TextView) a.findViewById(R.id.how_integral_yu_e)).getText().toString());
		a.findViewById(R.id.how_integral_content).performClick();
		Intent card = shadowOf(a).getNextStartedActivity();
		assertEquals(CardTabActivity.class.getName(), card.getComponent().getClassName());
		assertEquals("2318", card.getStringExtra("copNo"));
		// The layout opens the main screen with selected set to 1.
		a.findViewById(R.id.how_integral_layout).performClick();
		Intent tab = shadowOf(a).getNextStartedActivity();
		assertEquals(KkyhMainActivity.class.getName(), tab.getComponent().getClassName());
		assertEquals(1, tab.getIntExtra("selected", 0));
	}
}
