/*
 * Tests how a city is chosen and used. It covers the CityInfo sort order, and a GPS fix with no
 * city code being resolved into TaskManager's static city fields. It also covers the city picker
 * reached from the deals tab, whose choice is written to user preferences and read back by the
 * deals tab and the group-buy screen. The last test covers the country picker reached from the
 * city screen. The order of steps matters: the pick must be stored before the tab and group-buy
 * screens are built again, since they read the stored values when they are created.
 */
package com.welmelor.deals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;

import com.welmelor.basic.GPSHelper;
import com.welmelor.basic.TaskManager;
import com.welmelor.basic.entity.CityInfo;
import com.welmelor.country.SelectCountryActivity;
import com.welmelor.v3.KkyhMainTGActivity;
import com.welmelor.v3.KkyhMainYHActivity;
import com.welmelor.v3.R;
import com.welmelor.yh.SelectedCityActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class SelectCityTest extends DealsTest {

	/**
	 * Sets only the name and pinyin, the two fields the ordering test depends on.
	 */
	private static CityInfo city(String name, String pinyin) {
		CityInfo city = new CityInfo();
		city.setName(name);
		city.setPingYin(pinyin);
		return city;
	}

	@Test
	public void citiesWithoutPinyinSortAfterTheOthersByName() {
		// Mixes a null pinyin and an empty one with two ordinary cities, so both missing cases are
		// ordered against the rest.
		List<CityInfo> cities = new ArrayList<>(Arrays.asList(city("Zhuhai", null), city("杭州", "hangzhou"),
				city("Aomen", ""), city("北京", "beijing")));
		Collections.sort(cities);
		// Whatever the input order, beijing comes before hangzhou by pinyin, then the two cities
		// without pinyin follow, with Aomen before Zhuhai by name.
		assertEquals("[北京, 杭州, Aomen, Zhuhai]", cities.stream().map(CityInfo::getName).collect(Collectors.toList()).toString());
	}

	@Test
	public void aFixWithNoCityCodeLooksUpItsCityAndGpsOpensAgainAfterClosing() {
		// Opening, closing and opening again checks that the static locationListener is usable
		// after a reopen.
		GPSHelper gps = GPSHelper.getGpsInstance(RuntimeEnvironment.getApplication());
		gps.openGps();
		GPSHelper.closeGps();
		gps.openGps();
		// With the static city code cleared, the fix must go through the city lookup.
		TaskManager.cityCode = null;
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(30.2595);
		here.setLongitude(120.13);
		// The listener is called directly with a built Location, so no location provider is
		// involved.
		GPSHelper.locationListener.onLocationChanged(here);
		settle();
		assertEquals("3301", TaskManager.cityCode);
		assertEquals("杭州市", TaskManager.cityName);
	}

	@Test
	public void pickedCityIsUsedByTheDealsTabAndGroupBuys() {
		// Seeds the stored city as 杭州 with code 3301, and this is what the picker shows as the
		// located city.
		user().edit().putBoolean("update", true).putString("city", "杭州").putString("citycode", "3301").commit();
		KkyhMainYHActivity tab = inTab(KkyhMainYHActivity.class);
		tab.findViewById(R.id.location_image_btn).performClick();
		Intent next = shadowOf(tab).getNextStartedActivity();
		assertEquals(SelectedCityActivity.class.getName(), next.getComponent().getClassName());

		SelectedCityActivity pick = Robolectric.buildActivity(SelectedCityActivity.class, next).setup().get();
		settle();
		ListView list = (ListView) pick.findViewById(R.id.list_view);
		// The located city heads the list; the cities follow by pinyin, each letter shown once.
		assertEquals("杭州", rowText(list, -1, R.id.location_city));
		assertEquals("北京", rowText(list, 0, R.id.name));
		assertEquals("B", rowText(list, 0, R.id.alpha));
		assertEquals("宁波", rowText(list, 2, R.id.name));
		View shanghai = list.getAdapter().getView(4, null, list);
		assertEquals(View.VISIBLE, shanghai.findViewById(R.id.alpha).getVisibility());
		// Item-click positions count the located-city header above the rows, so list position 3 is
		// the 宁波 row, which rowText reads at index 2.
		list.performItemClick(null, 3, 3);
		// The pick writes the city name and code under scity and scitycode, sets two flags, and
		// then finishes the picker.
		assertEquals("宁波", user().getString("scity", ""));
		assertEquals("3302", user().getString("scitycode", ""));
		assertTrue(user().getBoolean("cityflag", false));
		assertTrue(user().getBoolean("useing", false));
		assertTrue(pick.isFinishing());

		// A fresh tab instance is needed to read the stored pick; the earlier instance was built
		// before the pick.
		tab = inTab(KkyhMainYHActivity.class);
		assertEquals("宁波", text(tab, R.id.location_image_btn));
		KkyhMainTGActivity tg = Robolectric.buildActivity(KkyhMainTGActivity.class).setup().get();
		settle();
		assertEquals("今日团购--宁波", text(tg, R.id.tuan_title));
		ListView deals = (ListView) tg.findViewById(R.id.kkyh_tg_list);
		assertEquals("海鲜自助", rowText(deals, 0, R.id.good_name));
		// Counts data rows the same way NearTest.rows does, so exactly one group buy is listed for
		// 宁波.
		assertEquals(1, deals.getAdapter().getCount() - deals.getHeaderViewsCount() - deals.getFooterViewsCount());
	}

	@Test
	public void countryRowPicksTheCountry() {
		// Built without an intent; the country row is shown this way too.
		SelectedCityActivity pick = Robolectric.buildActivity(SelectedCityActivity.class).setup().get();
		settle();
		assertEquals("选择国家", text(pick, R.id.city_main_country));
		pick.findViewById(R.id.city_main_country).performClick();
		Intent next = shadowOf(pick).getNextStartedActivity();
		assertEquals(SelectCountryActivity.class.getName(), next.getComponent().getClassName());

		SelectCountryActivity country = Robolectric.buildActivity(SelectCountryActivity.class, next).setup().get();
		settle();
		ListView list = (ListView) country.findViewById(R.id.country_list);
		assertEquals("中国", rowText(list, 0, R.id.country_name));
		list.performItemClick(null, 0, 0);
		// Picking the first country stores both its name and its id string.
		assertEquals("中国", user().getString("country", ""));
		assertEquals("86", user().getString("countryID", ""));
		// Finishing is checked only after later(1000), not straight after the click.
		later(1000);
		assertTrue(country.isFinishing());
	}
}
