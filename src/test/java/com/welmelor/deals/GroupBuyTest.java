/*
 * Follows group buys from the deals tab into the list, the detail screen, buying and sharing, and
 * checks that a store's own list leaves the city list alone. Each screen is built from the Intent
 * the previous one started and settled so its replies arrive, then read through rowText and text.
 * The share check counts WXAPIFactory.sent before tapping and passes that count to shared, so only
 * the request made by this tap is examined.
 */
package com.welmelor.deals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.welmelor.set.LoginActivity;
import com.welmelor.tg.SameTGDetailActivity;
import com.welmelor.v3.KkyhMainTGActivity;
import com.welmelor.v3.KkyhMainYHActivity;
import com.welmelor.v3.R;
import com.welmelor.yh.KkyhSVPTBuyActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class GroupBuyTest extends DealsTest {

	@Test
	public void aStoresGroupBuysLeaveTheCitysCachedListAlone() {
		// The city is stored first, so a plain build lists the city's deals.
		user().edit().putString("city", "杭州").putString("citycode", "3301").commit();
		// cpnComeFlag with useCpnID 201 builds the list for one store, whose first deal differs
		// from the city's.
		KkyhMainTGActivity store = Robolectric.buildActivity(KkyhMainTGActivity.class,
				new Intent().putExtra("cpnComeFlag", true).putExtra("useCpnID", "201")).setup().get();
		settle();
		assertEquals("咖啡两杯2号", rowText((ListView) store.findViewById(R.id.kkyh_tg_list), 0, R.id.good_name));
		// A plain build afterwards still shows the city's first deal, so the store list did not
		// overwrite the city's cached list.
		KkyhMainTGActivity city = Robolectric.buildActivity(KkyhMainTGActivity.class).setup().get();
		settle();
		assertEquals("双人午餐1号", rowText((ListView) city.findViewById(R.id.kkyh_tg_list), 0, R.id.good_name));
	}

	@Test
	public void cityGroupBuysOpenTheirDetailToBuyAndShare() {
		user().edit().putBoolean("update", true).putString("city", "杭州").putString("citycode", "3301").commit();
		KkyhMainYHActivity tab = inTab(KkyhMainYHActivity.class);
		// The city group-buy entry on the tab starts KkyhMainTGActivity, which is then built from
		// that Intent.
		tab.findViewById(R.id.city_tg_layout).performClick();
		Intent next = shadowOf(tab).getNextStartedActivity();
		assertEquals(KkyhMainTGActivity.class.getName(), next.getComponent().getClassName());

		KkyhMainTGActivity tg = Robolectric.buildActivity(KkyhMainTGActivity.class, next).setup().get();
		settle();
		assertEquals("今日团购--杭州", text(tg, R.id.tuan_title));
		ListView list = (ListView) tg.findViewById(R.id.kkyh_tg_list);
		assertEquals("一品咖啡", rowText(list, 0, R.id.good_item_come));
		assertEquals("双人午餐1号", rowText(list, 0, R.id.good_name));
		assertEquals("￥20", rowText(list, 0, R.id.good_price));
		// Spaces on both sides match the count 10 only as a whole number.
		assertTrue(rowText(list, 0, R.id.good_buy_count).contains(" 10 "));
		// Position 1 is the first deal, because the header row takes position 0.
		list.performItemClick(null, 1, 1);
		next = shadowOf(tg).getNextStartedActivity();
		assertEquals(SameTGDetailActivity.class.getName(), next.getComponent().getClassName());
		// The detail gets the deal id and the store number as string extras.
		assertEquals("5001", next.getStringExtra("id"));
		assertEquals("3001", next.getStringExtra("copNo"));

		SameTGDetailActivity detail = Robolectric.buildActivity(SameTGDetailActivity.class, next).setup().get();
		settle();
		assertEquals("￥20", text(detail, R.id.tuan_detail_price));
		assertEquals("双人午餐1号", text(detail, R.id.tuan_tiny_cap));
		assertEquals("每人限购2份", text(detail, R.id.tuan_detail_remark));
		// Only the last character of the time text is checked.
		assertTrue(text(detail, R.id.tuan_detail_time).endsWith("分"));
		// Signed out, buying asks to sign in first.
		detail.findViewById(R.id.tuan_detail_buy).performClick();
		// Signed out, buying starts LoginActivity with flag 11.
		next = shadowOf(detail).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(11, next.getIntExtra("flag", 0));

		signIn("13800000001", "123456");
		// After signIn the same detail screen goes straight to KkyhSVPTBuyActivity with the
		// activity type and id.
		detail.findViewById(R.id.tuan_detail_buy).performClick();
		next = shadowOf(detail).getNextStartedActivity();
		assertEquals(KkyhSVPTBuyActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("54", next.getSerializableExtra("activityType"));
		assertEquals("5001", next.getSerializableExtra("activityID"));

		GridView share = (GridView) detail.findViewById(R.id.tuan_gridview);
		// Share item 1 starts an SMS compose Intent with the deal's store, name, value and price
		// in sms_body.
		share.performItemClick(null, 1, 1);
		Intent sms = shadowOf(detail).getNextStartedActivity();
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertTrue(sms.getStringExtra("sms_body").startsWith("商户名：一品咖啡,商品：双人午餐1号,价值:(40)仅售:(￥20)"));
		// The count of sent requests before the tap, so the new one can be found.
		int sent = WXAPIFactory.sent.size();
		share.performItemClick(null, 2, 2);
		AlertDialog where = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		where.getListView().performItemClick(null, 0, 0);
		// Share item 2 opens a picker, and its first entry sends to a chat session with the store
		// as title and the price and value as description.
		SendMessageToWX.Req req = shared(sent);
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
		assertEquals("一品咖啡", req.message.title);
		assertEquals("仅售20元，价值40元", req.message.description);
	}
}
