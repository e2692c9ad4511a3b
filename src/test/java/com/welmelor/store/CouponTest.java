/*
 * Starts the store's coupon screens under Robolectric with StoreTest's helpers and checks the
 * intents each click produces, the text the screens show and the user's coupon array on the test
 * server. The first test follows one coupon from the discount list to its detail, then through a
 * points checkout and payment to the result. The second covers free claims, an unknown coupon id
 * and the membership rule for priced options. Server data is read and changed in place through
 * server.users, so a count is taken just before an action and compared right after it.
 */
package com.welmelor.store;

import static com.welmelor.store.StoreTest.PHONE;
import static com.welmelor.store.StoreTest.clickItem;
import static com.welmelor.store.StoreTest.inCity;
import static com.welmelor.store.StoreTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.welmelor.AppTest;
import com.welmelor.mall.PurchaseTest;
import com.welmelor.v3.R;
import com.welmelor.yh.CashYHActivity;
import com.welmelor.yh.KkyhBuyResultActivity;
import com.welmelor.yh.KkyhPayActivity;
import com.welmelor.yh.KkyhSVPTBuyActivity;
import com.welmelor.yh.StoreDiscListActivity;
import com.welmelor.yh.StoreGiftListActivity;
import com.welmelor.yh.StoreSignListActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The coupon lists of a store, and a coupon's detail whose options are got free or bought at the
 * checkout.
 */
public class CouponTest extends AppTest {

	/**
	 * Both extras go in as Strings; cpnID varies by list (201 or 202) while copNo stays 2976 in
	 * these tests.
	 */
	static Intent atStore(String cpnID, String copNo) {
		return new Intent().putExtra("cpnID", cpnID).putExtra("copNo", copNo);
	}

	@Test
	public void couponListsOpenTheCouponWhichShowsItsOptions() {
		StoreDiscListActivity disc = start(StoreDiscListActivity.class, atStore("201", "2976"));
		ListView list = disc.findViewById(R.id.store_yh_list);
		// Store 201 holds one discount coupon, so the list has a single row, built here through
		// the adapter rather than taken from a laid-out view.
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("满100减20", ((android.widget.TextView) row.findViewById(R.id.good_name)).getText().toString());
		assertEquals("面值\uFFE520", ((android.widget.TextView) row.findViewById(R.id.good_value)).getText().toString());
		// The intent this click started is kept and used to open the detail with exactly these
		// extras further down.
		Intent detail = clickItem(disc, R.id.store_yh_list, 0);
		assertEquals(CashYHActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("501", detail.getSerializableExtra("csID"));
		assertEquals("2976", detail.getStringExtra("copNo"));

		StoreGiftListActivity gift = start(StoreGiftListActivity.class, atStore("201", "2976"));
		assertEquals("礼品券", text(gift, R.id.store_list_name_title));
		// The gift list marks its coupons free with an int extra isFree of 1; -1 would come back
		// only if the extra were missing.
		assertEquals(1, clickItem(gift, R.id.store_yh_list, 0).getIntExtra("isFree", -1));
		StoreSignListActivity sign = start(StoreSignListActivity.class, atStore("202", "2976"));
		Intent signed = clickItem(sign, R.id.store_yh_list, 0);
		assertEquals("521", signed.getSerializableExtra("csID"));
		// The sign list sends no isFree extra at all, not even 0.
		assertFalse(signed.hasExtra("isFree"));

		signIn(PHONE, "123456");
		inCity("3301");
		CashYHActivity cash = start(CashYHActivity.class, detail);
		assertEquals("满100减20", text(cash, R.id.shopmall_tiny_cap));
		assertEquals("单笔消费满100元立减20元", text(cash, R.id.shopmall_detail_title));
		assertEquals("每人每天限用一张\n不与其他优惠同享", text(cash, R.id.shopmall_detail_remark));
		// The same-shops button shows for 2976; for 3001 in the next test it is GONE.
		assertEquals(View.VISIBLE, cash.findViewById(R.id.shopmall_detail_same).getVisibility());
		assertEquals(3, ((AdapterView<?>) cash.findViewById(R.id.pay_type_list)).getAdapter().getCount());
		// a member of 2976 buys with points at the checkout, pays and gets the coupon
		Intent buy = clickItem(cash, R.id.pay_type_list, 1);
		assertEquals(KkyhSVPTBuyActivity.class.getName(), buy.getComponent().getClassName());
		// Activity type 57 marks the points purchase; the group-buy option sends 54.
		assertEquals("57", buy.getSerializableExtra("activityType"));
		assertEquals("602", buy.getSerializableExtra("activityID"));
		KkyhSVPTBuyActivity checkout = start(KkyhSVPTBuyActivity.class, buy);
		assertEquals("满百减二十", text(checkout, R.id.kkyh_buy_yh_name));
		assertEquals("500积分", text(checkout, R.id.integral_balance_value));
		KkyhPayActivity pay = PurchaseTest.open(KkyhPayActivity.class, click(checkout, R.id.buy_next));
		PurchaseTest.typeCode(pay);
		// mine is the server's own array, so the coupon the payment adds shows in it without a
		// second lookup.
		JsonArray mine = server.users.get(PHONE).getAsJsonArray("coupons");
		int had = mine.size();
		KkyhBuyResultActivity result = PurchaseTest.open(KkyhBuyResultActivity.class,
				click(pay, R.id.kkyh_pay_sure_button));
		// The balance drops from 500 to 300 points: a price of 200 paid with points.
		assertEquals("300积分", text(result, R.id.kkyh_pay_result_yh_balance));
		assertEquals(had + 1, mine.size());
		// The new entry is appended at index had; its sample reads csID, a dash, then the coupon
		// name.
		assertEquals("501-满100减20", mine.get(had).getAsJsonObject().get("sample").getAsString());
	}

	@Test
	public void freeCouponsAreGotOnceAndOnlyPaidOnesNeedAMembership() {
		signIn(PHONE, "123456");
		inCity("3301");
		JsonArray mine = server.users.get(PHONE).getAsJsonArray("coupons");
		// had is counted before the claim, so the checks below hold whatever number of coupons the
		// seed gives.
		int had = mine.size();
		// not a member of 3001: its free coupon is got at once, a second time refused
		CashYHActivity coffee = start(CashYHActivity.class, new Intent().putExtra("csID", "502").putExtra("copNo", "3001"));
		assertEquals(View.GONE, coffee.findViewById(R.id.shopmall_detail_same).getVisibility());
		// A free claim starts no screen: the coupon is added in place and a toast reports it.
		assertNull(clickItem(coffee, R.id.pay_type_list, 1));
		assertEquals("领取成功", ShadowToast.getTextOfLatestToast());
		assertEquals(had + 1, mine.size());
		assertEquals("502-咖啡八折", mine.get(had).getAsJsonObject().get("sample").getAsString());
		// The same free coupon again is refused and the array keeps its size.
		clickItem(coffee, R.id.pay_type_list, 1);
		assertEquals("领取失败", ShadowToast.getTextOfLatestToast());
		assertEquals(had + 1, mine.size());

		// a coupon the server doesn't know: no detail, so neither the same-shops button nor a share does anything
		CashYHActivity unknown = start(CashYHActivity.class, new Intent().putExtra("csID", "999").putExtra("copNo", "2976"));
		assertNull(click(unknown, R.id.shopmall_detail_same));
		assertNull(clickItem(unknown, R.id.shopmall_gridview, 1));
		// a group-buy needs no membership
		assertEquals("54", clickItem(coffee, R.id.pay_type_list, 0).getSerializableExtra("activityType"));

		// a member of 2976: a free option is one already had
		CashYHActivity veg = start(CashYHActivity.class, new Intent().putExtra("csID", "501").putExtra("copNo", "2976"));
		// For 501, row 0 is the free option, so it is refused with a toast and nothing opens.
		assertNull(clickItem(veg, R.id.pay_type_list, 0));
		assertEquals("您已经领取过了", ShadowToast.getTextOfLatestToast());
		// no longer a member: the priced option is refused
		server.users.get(PHONE).add("members", new JsonArray());
		veg = start(CashYHActivity.class, new Intent().putExtra("csID", "501").putExtra("copNo", "2976"));
		// Row 1, the priced option that led to the checkout in the first test, now opens nothing.
		assertNull(clickItem(veg, R.id.pay_type_list, 1));
		assertEquals("您还不是该商户会员，不能购买", ShadowToast.getTextOfLatestToast());
	}
}
