/*
 * Checks the paging, refresh and offline rules of the group-buy list and the nearby-deals list,
 * driving them through the list's scroll listener and touch events. groupBuys stores the city code
 * before building KkyhMainTGActivity, because the list loads for the stored city. pull and network
 * are the gesture and connectivity changes the tests combine. The offline cases rely on an earlier
 * online load having cached the deals, which a later offline build shows again.
 */
package com.welmelor.deals;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.welmelor.tg.SameTGDetailActivity;
import com.welmelor.v3.KkyhMainTGActivity;
import com.welmelor.v3.R;
import com.welmelor.yh.NearYHActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class DealsRulesTest extends DealsTest {

	static KkyhMainTGActivity groupBuys(String citycode) {
		// The commit runs before the build, so the activity's startup reads this city code.
		user().edit().putString("citycode", citycode).commit();
		KkyhMainTGActivity tg = Robolectric.buildActivity(KkyhMainTGActivity.class).setup().get();
		settle();
		return tg;
	}

	/** Scrolls back to the top, drags the list down and lets go, as a pull to refresh. */
	static void pull(ListView list) {
		// The list's own scroll listener, read by reflection, so the test can report row 0 as
		// first visible without laying the list out.
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
		// First visible 0, eight visible, and the full count as total puts the list at its top,
		// which a pull needs.
		scroll.onScroll(list, 0, 8, list.getCount());
		long t = SystemClock.uptimeMillis();
		// All three events share one time; the move drags 1500 pixels down from y 0, a long pull
		// before release.
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 0, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 1500, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 1500, 0));
		// Waits 1000 ms and settles so any delayed refresh work and its reply finish.
		later(1000);
	}

	/** Takes the device off the network; returns the network to put back. */
	static NetworkInfo network(NetworkInfo info) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is returned so the caller can put it back; passing null leaves no
		// active network.
		NetworkInfo was = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(info);
		return was;
	}

	@Test
	public void groupBuysPageByTwentySkipExpiredAndEndWithAShortPage() {
		KkyhMainTGActivity tg = groupBuys("3301");
		ListView list = (ListView) tg.findViewById(R.id.kkyh_tg_list);
		// The first page gives 20 rows and shows the footer.
		assertEquals(20, NearTest.rows(list));
		assertEquals(1, list.getFooterViewsCount());
		// Scrolled to the end: the next page, whose expired deal is left out, is the last.
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
		// Rows 10 to 21 visible of 22 (20 rows plus one header and one footer) puts the end on
		// screen, and going idle there asks for the next page.
		scroll.onScroll(list, 10, 12, 22);
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// stopping there again before the page comes asks for nothing more
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		settle();
		// The second page adds a single row after the expired deal is dropped, so paging ends and
		// the footer is removed.
		assertEquals(21, NearTest.rows(list));
		assertEquals("果蔬礼盒21号", rowText(list, 20, R.id.good_name));
		assertEquals(0, list.getFooterViewsCount());
		// Back at the top, a refresh starts again from the first page.
		pull(list);
		assertEquals(20, NearTest.rows(list));
		assertEquals("双人午餐1号", rowText(list, 0, R.id.good_name));
	}

	@Test
	public void groupBuysReplayTheCacheWhenOffline() {
		// Offline with nothing cached yet, the list shows its no-data row after the delay.
		NetworkInfo online = network(null);
		KkyhMainTGActivity tg = groupBuys("3301");
		later(1000);
		ListView list = (ListView) tg.findViewById(R.id.kkyh_tg_list);
		assertEquals("暂无团购信息", rowText(list, 0, R.id.list_no_data));

		// One online build fills the cache; the next offline build then shows the cached twenty
		// rows.
		network(online);
		groupBuys("3301");
		network(null);
		tg = groupBuys("3301");
		list = (ListView) tg.findViewById(R.id.kkyh_tg_list);
		assertEquals("双人午餐1号", rowText(list, 0, R.id.good_name));
		assertEquals(20, NearTest.rows(list));
	}

	@Test
	public void aRefreshAfterNoDataOrTheCacheShowsOpensAndCachesTheDeals() {
		NetworkInfo online = network(null);
		KkyhMainTGActivity tg = groupBuys("3301");
		later(1000);
		ListView list = (ListView) tg.findViewById(R.id.kkyh_tg_list);
		network(online);
		// Back online, a pull after the no-data row loads the deals; position 1 is the first deal,
		// since the header is position 0.
		pull(list);
		list.performItemClick(null, 1, 1);
		assertEquals(SameTGDetailActivity.class.getName(), shadowOf(tg).getNextStartedActivity().getComponent().getClassName());

		// shown from the cache, then refreshed: the fresh first page replaces the cached one
		JsonObject deal = server.seed.getAsJsonArray("groupons").get(0).getAsJsonObject();
		deal.addProperty("tinyCap", "双人午餐新");
		try {
			list = (ListView) groupBuys("3301").findViewById(R.id.kkyh_tg_list);
			// Opened online, the list first shows the cached name until a pull fetches the new
			// one.
			assertEquals("双人午餐1号", rowText(list, 0, R.id.good_name));
			pull(list);
			assertEquals("双人午餐新", rowText(list, 0, R.id.good_name));
			// Offline again, the rebuilt list shows the new name, so the refresh rewrote the
			// cache.
			network(null);
			list = (ListView) groupBuys("3301").findViewById(R.id.kkyh_tg_list);
			assertEquals("双人午餐新", rowText(list, 0, R.id.good_name));
		} finally {
			deal.addProperty("tinyCap", "双人午餐1号");
			network(online);
		}
	}

	@Test
	public void nearbyDistanceTextRefreshAndAddress() {
		// The stored fix is written before the screen is built, so distances are measured from it.
		storedFix(30.2801, 120.1301);
		NearYHActivity near = NearTest.near(null);
		ListView list = (ListView) near.findViewById(R.id.near_list);
		assertEquals("100m", rowText(list, 0, R.id.near_item_map_distance));
		// Picking distance option 5 changes the label checked on the next line.
		NearTest.filter(near, R.id.relative_distance, 5);
		assertEquals("全城", text(near, R.id.distance_text));
		// The next page reaches row 15, whose distance is shown in km with one decimal.
		NearTest.nextPage(list);
		assertEquals("天一店", rowText(list, 15, R.id.near_item_store));
		assertEquals("144.1km", rowText(list, 15, R.id.near_item_map_distance));
		// A refresh after the last page starts from the first page, and paging goes on.
		pull(list);
		assertEquals(10, NearTest.rows(list));
		assertEquals(1, list.getFooterViewsCount());
		NearTest.nextPage(list);
		assertEquals(16, NearTest.rows(list));

		// The current address follows a new fix in Ningbo when refreshed.
		storedFix(29.87, 121.55);
		near.findViewById(R.id.near_address_fresh).performClick();
		settle();
		assertEquals("宁波市海曙区", text(near, R.id.near_address_text));
	}
}
