/*
 * Drives the nearby-deals screen through Robolectric. near() builds the screen from an intent,
 * rows() counts only data rows, nextPage() fakes a scroll to the end, and filter() picks an entry
 * in a bar's dialog. The single test keeps one stored location throughout. It goes through the
 * first page and the second, a channel filter, a distance filter that empties the list, and a
 * reset that brings back the full first page and opens a store. Each helper ends with settle(), so
 * the assertions read the list only after that call.
 */
package com.welmelor.deals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.AbsListView;
import android.widget.ListView;

import com.welmelor.v3.R;
import com.welmelor.yh.NearYHActivity;
import com.welmelor.yh.StoreYhActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class NearTest extends DealsTest {

	/**
	 * setup() takes the activity through its start-up callbacks before settle(). SearchTest reuses
	 * this to open the intent the search screen starts.
	 */
	static NearYHActivity near(Intent intent) {
		NearYHActivity near = Robolectric.buildActivity(NearYHActivity.class, intent).setup().get();
		settle();
		return near;
	}

	/**
	 * Header and footer views are taken off the adapter count. A first page of ten stores plus the
	 * loading footer gives 11 - 0 - 1 = 10.
	 */
	static int rows(ListView list) {
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** Scrolls to the last row and stops there, which asks for the next page. */
	static void nextPage(ListView list) {
		// The listener is read from the ListView's private field by reflection, so the calls reach
		// exactly the listener the screen registered.
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
		// The visible count is two more than the data rows, so first visible plus visible count
		// reaches the list's total count, and the listener sees the end of the list.
		scroll.onScroll(list, 0, rows(list) + 2, list.getCount());
		// The idle state follows the end-reaching scroll, as a real fling that stops at the bottom
		// would produce.
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		settle();
	}

	/** Picks an entry of the filter dialog the bar opens, then OK. */
	static void filter(NearYHActivity near, int bar, int which) {
		near.findViewById(bar).performClick();
		// The dialog must be read right after the click, before any other dialog replaces it as
		// the latest.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Position and id are both set to which, and no row view is passed.
		dialog.getListView().performItemClick(null, which, which);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	@Test
	public void nearbyStoresWithDealsByDistanceFiltersAndOpenAStore() {
		storedFix(30.2741, 120.1551);
		NearYHActivity near = near(new Intent().putExtra("flag", 1));
		ListView list = (ListView) near.findViewById(R.id.near_list);
		assertEquals("杭州市西湖区", text(near, R.id.near_address_text));
		// Within the default 5000 m: a first page of ten stores with deals, the nearest first.
		assertEquals(10, rows(list));
		assertEquals(1, list.getFooterViewsCount());
		// the loading footer below the rows opens nothing
		list.performItemClick(null, 11, 11);
		assertNull(shadowOf(near).getNextStartedActivity());
		assertEquals("惠生活", rowText(list, 0, R.id.near_item_cop));
		assertEquals("文三路店", rowText(list, 0, R.id.near_item_store));
		assertEquals("2.5km", rowText(list, 0, R.id.near_item_map_distance));
		assertEquals("秀", rowText(list, 0, R.id.near_item_actLogo));
		assertEquals("共有 1 个优惠", rowText(list, 0, R.id.near_item_yh_count));
		assertEquals("解放路店", rowText(list, 1, R.id.near_item_store));
		assertEquals("券 礼 签 团", rowText(list, 1, R.id.near_item_actLogo));
		assertEquals("新店开业 全场八折", rowText(list, 2, R.id.near_item_yh_count));
		// Scrolled to the end: the second, short page is the last, with no footer.
		nextPage(list);
		// Fourteen rows means the second page added 14 - 10 = 4 stores.
		assertEquals(14, rows(list));
		assertEquals(0, list.getFooterViewsCount());

		// Entry 1 of the channel dialog relabels the bar and leaves a single store.
		filter(near, R.id.relative_channel, 1);
		assertEquals("美食", text(near, R.id.channel_text));
		assertEquals(1, rows(list));
		assertEquals("南山路店", rowText(list, 0, R.id.near_item_store));

		filter(near, R.id.relative_distance, 0);
		assertEquals("500m", text(near, R.id.distance_text));
		// With no store inside the new range, the list holds one placeholder row whose text is the
		// no-data string.
		assertEquals(near.getString(R.string.near_list_no_data), rowText(list, 0, R.id.list_no_data));

		// Distance entry 5 and channel entry 0 return to a full page of ten with its footer, as at
		// the start.
		filter(near, R.id.relative_distance, 5);
		filter(near, R.id.relative_channel, 0);
		assertEquals(10, rows(list));
		assertEquals(1, list.getFooterViewsCount());
		list.performItemClick(null, 1, 1);
		// Tapping the second data row starts the store screen, with its ids as string extras.
		Intent store = shadowOf(near).getNextStartedActivity();
		assertEquals(StoreYhActivity.class.getName(), store.getComponent().getClassName());
		assertEquals("101", store.getStringExtra("cpnID"));
		assertEquals("2318", store.getStringExtra("copNo"));
	}
}
