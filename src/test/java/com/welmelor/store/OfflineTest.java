/*
 * Covers a poster saved from a store's gallery, then listed, opened and deleted offline, and the
 * followed-shops list, opened, unfollowed and paged. Screens are started and clicked with
 * StoreTest's helpers, dialogs are confirmed through Robolectric's ShadowAlertDialog, and the end
 * state is checked in the local CollectDao table, the app's images folder or the server's
 * favorites array. The paging test reaches the list's scroll listener by reflection to ask for the
 * next page.
 */
package com.welmelor.store;

import static com.welmelor.store.StoreTest.PHONE;
import static com.welmelor.store.StoreTest.app;
import static com.welmelor.store.StoreTest.clickItem;
import static com.welmelor.store.StoreTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welmelor.AppTest;
import com.welmelor.more.Monitor;
import com.welmelor.set.OfflineActivity;
import com.welmelor.set.OfflineYhActivity;
import com.welmelor.sqlite.CollectDao;
import com.welmelor.sqlite.LocalYhHelper;
import com.welmelor.v3.R;
import com.welmelor.yh.StoreShowListActivity;
import com.welmelor.yh.StoreYhActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** Posters saved for offline use, shown and deleted offline; followed shops, opened and unfollowed. */
public class OfflineTest extends AppTest {

	/** The width of the picture the view shows once its loading thread is done (the saved one is 64). */
	private static int shownWidth(ImageView image) throws InterruptedException {
		// Polls up to 100 times, 20 ms apart, about 2 seconds in all, idling the main looper each
		// time so a bitmap posted by the loading thread gets applied; the width is returned either
		// way, so a picture that never loads fails the caller's assert of 64.
		for (int tries = 0; tries < 100 && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() != 64; tries++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void aSavedPosterIsSeenAndDeletedOffline() throws InterruptedException {
		// with no coupon in the list (before its reply, or none at the store) the actions do nothing
		StoreShowListActivity none = start(StoreShowListActivity.class, new Intent().putExtra("cpnID", "999"));
		// Store 999 has no posters, so a gallery click at position 1 starts nothing and returns
		// null.
		assertNull(clickItem(none, R.id.gallery_gridview, 1));
		StoreShowListActivity shows = start(StoreShowListActivity.class, new Intent().putExtra("cpnID", "301"));
		ListView list = shows.findViewById(R.id.store_yh_list);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("有效期至：2099-06-30", ((TextView) row.findViewById(R.id.kkyh_store_item_time)).getText().toString());
		// change_button switches from the list to the gallery view, where a click on a poster
		// saves it.
		shows.findViewById(R.id.change_button).performClick();
		assertEquals(View.VISIBLE, shows.findViewById(R.id.show_gallery_layout).getVisibility());
		clickItem(shows, R.id.gallery_gridview, 0);
		assertEquals("已收藏，可离线查看", ShadowToast.getTextOfLatestToast());
		// Saving the same poster twice is refused, so the offline list below holds one entry.
		clickItem(shows, R.id.gallery_gridview, 0);
		assertEquals("已经收藏过了", ShadowToast.getTextOfLatestToast());

		OfflineActivity offline = start(OfflineActivity.class, new Intent());
		ListView saved = offline.findViewById(R.id.offline_list);
		assertEquals(1, saved.getAdapter().getCount());
		// The row ends with the save day, taken from the current time since the save happened
		// moments ago in this test.
		String day = OfflineActivity.getTimeString(System.currentTimeMillis());
		assertEquals("一品咖啡-春季新品(" + day + ")",
				((TextView) saved.getAdapter().getView(0, null, saved).findViewById(R.id.offline_copname)).getText().toString());
		Intent open = clickItem(offline, R.id.offline_list, 0);

		OfflineYhActivity yh = start(OfflineYhActivity.class, open);
		assertEquals("春季新品", text(yh, R.id.offline_yh_name));
		assertEquals("一品咖啡", text(yh, R.id.offline_yh_cop));
		assertEquals("2099-06-30", text(yh, R.id.offline_yh_endtime));
		// the picture is kept on the device, so it shows without the network
		assertEquals(1, new File(app().getFilesDir(), "images").list().length);
		// Opened again with the same intent and checked for the saved 64-pixel-wide picture, which
		// shownWidth waits for.
		yh = start(OfflineYhActivity.class, open);
		assertEquals(64, shownWidth((ImageView) yh.findViewById(R.id.offline_yh_image)));
		yh.findViewById(R.id.offline_yh_delete).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// The delete asks first; only the positive button removes the poster, after which the
		// screen goes back to the offline list.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(OfflineActivity.class.getName(), shadowOf(yh).getNextStartedActivity().getComponent().getClassName());
		// The local table is read directly to show the poster is gone from the device, not just
		// from the screen.
		assertEquals(0, new CollectDao(new LocalYhHelper(app())).getAllCollect().size());
	}

	@Test
	public void followedShopsOpenAndAreUnfollowedAfterTheConfirm() {
		signIn(PHONE, "123456");
		StoreTest.inCity("3301");
		// Flag 2 opens the followed-shops list for the signed-in user, whose seed follows store
		// 301.
		Monitor monitor = start(Monitor.class, new Intent().putExtra("flag", 2));
		ListView list = monitor.findViewById(R.id.manitor_list);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("南山路店(一品咖啡)", ((TextView) row.findViewById(R.id.store_name)).getText().toString());
		Intent store = clickItem(monitor, R.id.manitor_list, 0);
		assertEquals(StoreYhActivity.class.getName(), store.getComponent().getClassName());
		assertEquals("301", store.getStringExtra("cpnID"));
		// the company has no other store in the city: no "other stores" row
		assertEquals(View.GONE, start(StoreYhActivity.class, store).findViewById(R.id.store_city_layout).getVisibility());

		((Button) row.findViewById(R.id.un_monitor_img)).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("已取消关注", ShadowToast.getTextOfLatestToast());
		// Both the screen's list and the server's favorites are empty after the confirmed
		// unfollow.
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, server.users.get(PHONE).getAsJsonArray("favorites").size());
	}

	@Test
	public void theNextPageOfFollowedShopsGoesOnAfterAnUnfollow() {
		signIn(PHONE, "123456");
		JsonArray favorites = server.users.get(PHONE).getAsJsonArray("favorites");
		// Adds 11 copies of the first favorite with fid 2 to 12, so the user follows 12 shops.
		for (int i = 2; i <= 12; i++) {
			JsonObject f = favorites.get(0).getAsJsonObject().deepCopy();
			f.addProperty("fid", String.valueOf(i));
			f.addProperty("name", "301-店" + i);
			favorites.add(f);
		}
		Monitor monitor = start(Monitor.class, new Intent().putExtra("flag", 2));
		ListView list = monitor.findViewById(R.id.manitor_list);
		// Only a first page of 10 of the 12 loads at start.
		assertEquals(10, list.getAdapter().getCount());
		((Button) list.getAdapter().getView(0, null, list).findViewById(R.id.un_monitor_img)).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		// ListView has no getter for its scroll listener, so the private field is read by
		// reflection to drive paging by hand.
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
		// First row 0 and 9 rows visible out of 9 puts the last row in view; the idle state that
		// follows asks for more.
		scroll.onScroll(list, 0, 9, 9);
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		settle();
		// 12 followed less 1 unfollowed leaves 11 on the server; 9 on screen plus the next page's
		// 2 gives 11, so no shop is skipped.
		assertEquals(11, list.getAdapter().getCount());
	}
}
