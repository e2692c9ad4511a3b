/*
 * Shared helpers for the deals tests: the two preference files the deal screens read, two ways to
 * give them a location, a way to host a tab screen, and a row reader for their lists. storedFix
 * writes straight into phone_info for screens that read the last saved location, while deviceFix
 * feeds the location manager for screens that listen to providers. inTab and later end with
 * settle, so callers assert only after replies have arrived.
 */
package com.welmelor.deals;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welmelor.AppTest;
import com.welmelor.v3.KkyhMainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;

/** What the deals tests share: the prefs the screens read, a device location, list rows. */
abstract class DealsTest extends AppTest {

	static SharedPreferences user() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE);
	}

	static SharedPreferences phone() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("phone_info", Context.MODE_PRIVATE);
	}

	/** A stored fix, as an earlier location saved it (doubles are kept as strings). */
	static void storedFix(double latitude, double longitude) {
		// Appending an empty string stores 30.2801 as the text "30.2801".
		phone().edit().putString("mLatitude", latitude + "").putString("mLongitude", longitude + "").commit();
	}

	/** A new fix from the device's location providers. */
	static void deviceFix(double latitude, double longitude) {
		ShadowLocationManager lm = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE));
		// Both GPS and network providers get the same fix, so a listener on either one receives
		// it.
		for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			Location l = new Location(provider);
			l.setLatitude(latitude);
			l.setLongitude(longitude);
			l.setTime(System.currentTimeMillis());
			lm.simulateLocation(l);
		}
	}

	/** A tab screen as KkyhMainActivity hosts it. */
	static <T extends android.app.Activity> T inTab(Class<T> tab) {
		KkyhMainActivity main = Robolectric.buildActivity(KkyhMainActivity.class).setup().get();
		ActivityController<T> c = Robolectric.buildActivity(tab);
		// The parent is set before setup so the tab starts already hosted.
		shadowOf(c.get()).setParent(main);
		T activity = c.setup().get();
		settle();
		return activity;
	}

	/** Waits out a handler's delay, then the replies it leads to. */
	static void later(long millis) {
		// Moves the main looper's clock forward by millis, running handler posts due in that span,
		// then settles whatever they started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		settle();
	}

	/** The text of a view of the list's row at adapter index i (the list has one header row). */
	static String rowText(ListView list, int i, int id) {
		// Adds the header count, so i = 0 is the first data row, at adapter position 1 with one
		// header; each call builds a fresh row.
		View row = list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
