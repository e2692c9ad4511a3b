/*
 * Exercises the member-card screens against the signed-in test user's data on the server. These
 * are the company list, card pages in a ViewFlipper, points and stored-value accounts with their
 * trades and trade detail, and unused and used coupons. Screens are built with open, which settles
 * so that server replies have arrived before any assert. Row taps go through clickRow, which
 * returns the intent the tap started. Some tests edit server.users JSON before opening a screen to
 * reach a case such as an empty balance or a short coupon number. The class runs with
 * RealViewAnimator among Robolectric's shadows.
 */
package com.welmelor.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.welmelor.AppTest;
import com.welmelor.kb.BindingVipActivity;
import com.welmelor.kb.KkyhIntegralAccountActivity;
import com.welmelor.kb.KkyhStoredValueActivity;
import com.welmelor.kb.TradeDetailActivity;
import com.welmelor.nv.R;
import com.welmelor.v3.KkyhMainKBActivity;
import com.welmelor.v3.KkyhMainSCActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Member cards, card pages, accounts and their trades, coupons. */
@Config(shadows = RealViewAnimator.class)
public class CardScreensTest extends AppTest {

	private static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// setup runs the whole lifecycle up to resume, and settle then lets the screen's server
		// calls reply.
		T a = Robolectric.buildActivity(screen, intent).setup().get();
		settle();
		return a;
	}

	/** The row view the list's own adapter makes for position. */
	private static View row(View list, int position) {
		ListView l = (ListView) list;
		// A null convertView makes the adapter inflate a fresh row bound to its current data, so
		// this works even for rows the list hasn't laid out.
		return l.getAdapter().getView(position, null, l);
	}

	private static Intent clickRow(Activity a, int listId, int position) {
		ListView l = (ListView) a.findViewById(listId);
		// The built row is passed as the clicked view, with the position also used as the id.
		l.performItemClick(row(l, position), position, position);
		settle();
		// getNextStartedActivity returns null when the tap started nothing, as happens for taps
		// that only switch views.
		return shadowOf(a).getNextStartedActivity();
	}

	/** A horizontal fling over view: to the left shows the next page. */
	private static void fling(View v, boolean left) {
		long t = SystemClock.uptimeMillis();
		// A left fling moves x from 400 to 100 at y 200, a 300 px sweep over 20 ms; a right fling
		// runs the reverse.
		float from = left ? 400 : 100, to = left ? 100 : 400;
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 200, 0);
		MotionEvent move = MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (from + to) / 2, 200, 0);
		MotionEvent up = MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, to, 200, 0);
		v.dispatchTouchEvent(down);
		v.dispatchTouchEvent(move);
		// The three events make one gesture on the view, and settle lets the page change finish.
		v.dispatchTouchEvent(up);
		settle();
	}

	/** The page of the flipper that shows. */
	private static View shown(android.widget.ViewFlipper flipper) {
		View page = null;
		for (int i = 0; i < flipper.getChildCount(); i++) {
			if (flipper.getChildAt(i).getVisibility() == View.VISIBLE) {
				// Fails if two children are visible at once, so the page returned is unambiguous;
				// null means no page shows.
				assertEquals(null, page);
				page = flipper.getChildAt(i);
			}
		}
		return page;
	}

	private static Intent cop(String copNo) {
		// The copNo extra picks which company's cards or coupons a screen loads.
		return new Intent().putExtra("copNo", copNo);
	}

	@Test
	public void memberCardsListTheCompaniesAndOpenOne() {
		signIn("13800000001", "123456");
		KkyhMainKBActivity a = open(KkyhMainKBActivity.class, new Intent());
		View list = a.findViewById(R.id.kkyh_kb_applyed_list);
		assertEquals(View.VISIBLE, list.getVisibility());
		// The user holds cards at two companies, and each row shows a company name followed by a
		// bracketed number.
		assertEquals(2, ((ListView) list).getAdapter().getCount());
		assertEquals("惠生活[2]", text(row(list, 0), R.id.cop_name));
		assertEquals("绿源食品[1]", text(row(list, 1), R.id.cop_name));
		Intent card = clickRow(a, R.id.kkyh_kb_applyed_list, 1);
		assertEquals(CardTabActivity.class.getName(), card.getComponent().getClassName());
		// The second row opens CardTabActivity for company 2976.
		assertEquals("2976", card.getStringExtra("copNo"));
		a.findViewById(R.id.btn_bd_vip).performClick();
		assertEquals(BindingVipActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void cardPagesSwipeSwitchToTheListAndBack() {
		signIn("13800000001", "123456");
		// a card with no stored-value balance, and a points account of its own
		JsonObject member = server.users.get("13800000001").getAsJsonArray("members").get(0).getAsJsonObject();
		// A blank svBal hides the stored-value layout on that card's page.
		member.addProperty("svBal", "");
		// A ptAct of "3-_PT" reaches the points screen as pt_act "3", the part before the dash.
		member.addProperty("ptAct", "3-_PT");
		CardsActivity a = open(CardsActivity.class, cop("2318"));
		View scroll = a.findViewById(R.id.card_scroll);
		assertEquals("惠生活", text(shown(a.flipper), R.id.card_cop_name));
		assertEquals("13800000001", text(shown(a.flipper), R.id.card_copNo));
		// The first page is the points card, with a balance of 1280.
		assertEquals("1280", text(shown(a.flipper), R.id.card_jf));
		assertEquals(View.GONE, shown(a.flipper).findViewById(R.id.card_value_layout).getVisibility());
		shown(a.flipper).findViewById(R.id.card_jf_layout).performClick();
		assertEquals("3", shadowOf(a).getNextStartedActivity().getStringExtra("pt_act"));

		fling(scroll, true);
		// A left fling shows the second card, with a stored value of 20.
		assertEquals("6200231800000001", text(shown(a.flipper), R.id.card_copNo));
		assertEquals("20", text(shown(a.flipper), R.id.card_value));
		// A second left fling comes before the switch; after the list and back, the page shown is
		// the second card.
		fling(scroll, true);
		a.findViewById(R.id.change_card_list).performClick();
		// change_card_list is a toggle: it reads show_qr while the list is shown and card_list
		// while the pages are shown.
		assertEquals(a.getString(R.string.show_qr), text(a.getWindow().getDecorView(), R.id.change_card_list));
		assertEquals(View.VISIBLE, a.findViewById(R.id.card_list).getVisibility());
		assertEquals(a.getString(R.string.card_gold_no), text(row(a.findViewById(R.id.card_list), 1), R.id.card_list_item_name));
		a.findViewById(R.id.change_card_list).performClick();
		assertEquals(a.getString(R.string.card_list), text(a.getWindow().getDecorView(), R.id.change_card_list));
		assertEquals("6200231800000001", text(shown(a.flipper), R.id.card_copNo));

		// A right fling goes back to the first card.
		fling(scroll, false);
		assertEquals("13800000001", text(shown(a.flipper), R.id.card_copNo));
		a.findViewById(R.id.change_card_list).performClick();
		a.findViewById(R.id.change_card_list).performClick();
		// Two toggles in a row leave the flipper on the same page.
		assertEquals("13800000001", text(shown(a.flipper), R.id.card_copNo));
		a.findViewById(R.id.change_card_list).performClick();
		// Tapping a list row goes back to the pages, at that row's card.
		clickRow(a, R.id.card_list, 1);
		assertEquals(View.VISIBLE, scroll.getVisibility());
		assertEquals("6200231800000001", text(shown(a.flipper), R.id.card_copNo));
	}

	@Test
	public void pointsAccountListsItsTradesAndOneTradesDetail() {
		signIn("13800000001", "123456");
		CardsActivity cards = open(CardsActivity.class, cop("2318"));
		shown(cards.flipper).findViewById(R.id.card_exchange).performClick();
		Intent mall = shadowOf(cards).getNextStartedActivity();
		assertEquals(KkyhMainSCActivity.class.getName(), mall.getComponent().getClassName());
		// The exchange button opens the mall with flag 12 and the company as copid.
		assertEquals(12, mall.getIntExtra("flag", 0));
		assertEquals("2318", mall.getStringExtra("copid"));

		shown(cards.flipper).findViewById(R.id.card_jf_layout).performClick();
		Intent next = shadowOf(cards).getNextStartedActivity();
		assertEquals(KkyhIntegralAccountActivity.class.getName(), next.getComponent().getClassName());
		KkyhIntegralAccountActivity account = open(KkyhIntegralAccountActivity.class, next);
		assertEquals("13800000001", text(account.getWindow().getDecorView(), R.id.integral_card_num));
		assertEquals("1280", text(account.getWindow().getDecorView(), R.id.integral_balance));
		View list = account.findViewById(R.id.integral_list);
		// The account shows three trades, newest first, and a spend like this one shows as a
		// negative amount.
		assertEquals(3, ((ListView) list).getAdapter().getCount());
		View newest = row(list, 0);
		assertEquals("2026-11-01 09:40", text(newest, R.id.integral_account_time));
		assertEquals("S2318000103", text(newest, R.id.integral_serial_num));
		assertEquals("文三路店", text(newest, R.id.integral_store));
		assertEquals("-120", text(newest, R.id.integral_amount));

		// Row 2 is the oldest trade, and its serial number goes on as stanceNo.
		Intent detail = clickRow(account, R.id.integral_list, 2);
		assertEquals("S2318000101", detail.getStringExtra("stanceNo"));
		TradeDetailActivity trade = open(TradeDetailActivity.class, detail);
		View d = trade.getWindow().getDecorView();
		// Points trades use trade_detail_title1, and stored-value trades use trade_detail_title2.
		assertEquals(trade.getString(R.string.trade_detail_title1), text(d, R.id.trade_title));
		assertEquals("惠生活", text(d, R.id.transaction_copname));
		assertEquals("文三路店", text(d, R.id.transaction_shopname));
		assertEquals("13800000001", text(d, R.id.transaction_card_number));
		assertEquals("1000.00", text(d, R.id.transaction_amount));
		assertEquals("国庆消费积分", text(d, R.id.transaction_beizhu));
	}

	@Test
	public void storedValueAccountListsItsTrades() {
		signIn("13800000001", "123456");
		CardsActivity cards = open(CardsActivity.class, cop("2976"));
		View page = shown(cards.flipper);
		// The 2976 card shows a balance of 150.5 and a count of two prizes; the second prize view
		// is hidden.
		assertEquals("150.5", text(page, R.id.card_value));
		assertEquals("2" + cards.getString(R.string.card_prise_count_text), text(page, R.id.win_card1_count));
		assertEquals(View.GONE, page.findViewById(R.id.win_card2).getVisibility());
		page.findViewById(R.id.card_value_layout).performClick();
		KkyhStoredValueActivity account = open(KkyhStoredValueActivity.class, shadowOf(cards).getNextStartedActivity());
		View list = account.findViewById(R.id.account_list);
		assertEquals(2, ((ListView) list).getAdapter().getCount());
		assertEquals("有机蔬菜", text(row(list, 0), R.id.kkyh_beizhu_amount));
		Intent detail = clickRow(account, R.id.account_list, 0);
		TradeDetailActivity trade = open(TradeDetailActivity.class, detail);
		assertEquals(trade.getString(R.string.trade_detail_title2), text(trade.getWindow().getDecorView(), R.id.trade_title));
		assertEquals("49.50", text(trade.getWindow().getDecorView(), R.id.transaction_amount));
	}

	@Test
	public void aShortCouponNumberIsShownWhole() {
		signIn("13800000001", "123456");
		// Shortens the first coupon number to two digits to reach the short-number case.
		server.users.get("13800000001").getAsJsonArray("coupons").get(0).getAsJsonObject().addProperty("no", "12");
		YhsActivity a = open(YhsActivity.class, cop("2976"));
		a.findViewById(R.id.change_yh_list).performClick();
		View list = a.findViewById(R.id.unyh_list);
		// Numbers are usually cut to their last four digits (297600010001 shows as 0001), but "12"
		// is shorter and appears whole before the comma.
		assertTrue(text(row(list, 0), R.id.unusedcoupon_content).startsWith(a.getString(R.string.conpun_last_no) + "12,"));
	}

	@Test
	public void couponsSwipeAndList() {
		signIn("13800000001", "123456");
		YhsActivity a = open(YhsActivity.class, cop("2976"));
		View scroll = a.findViewById(R.id.card_yh_scroll);
		assertEquals(View.VISIBLE, scroll.getVisibility());
		// The first page shows the first coupon's name and end date.
		assertEquals("满100减20", text(shown(a.flipper), R.id.card_yh_name));
		assertEquals("2030-12-31", text(shown(a.flipper), R.id.card_yh_endtime));
		fling(scroll, true);
		assertEquals("297600010002", text(shown(a.flipper), R.id.kkyh_coupon_num));
		a.findViewById(R.id.change_yh_list).performClick();
		View list = a.findViewById(R.id.unyh_list);
		assertEquals(View.VISIBLE, list.getVisibility());
		// the expired one is left out
		assertEquals(2, ((ListView) list).getAdapter().getCount());
		// Each row reads conpun_last_no, then the last four digits, a comma, conpun_endtime and
		// the end date.
		assertEquals(a.getString(R.string.conpun_last_no) + "0001," + a.getString(R.string.conpun_endtime) + "2030-12-31",
				text(row(list, 0), R.id.unusedcoupon_content));
		// Tapping row 0 goes back to the pages, at that coupon.
		clickRow(a, R.id.unyh_list, 0);
		assertEquals("297600010001", text(shown(a.flipper), R.id.kkyh_coupon_num));
		assertEquals(View.VISIBLE, scroll.getVisibility());
	}

	@Test
	public void usedCouponsListAndGallery() {
		signIn("13800000001", "123456");
		ActivityController<UsedYhsActivity> c = Robolectric.buildActivity(UsedYhsActivity.class, cop("2976"));
		// Only create runs here, so the observer can be registered before start and resume bring
		// the reply.
		UsedYhsActivity a = c.create().get();
		View list = a.findViewById(R.id.used_yh_list);
		// a list that was laid out before the reply shows rows only when its adapter tells it
		int[] told = {0};
		((ListView) list).getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				told[0]++;
			}
		});
		c.start().resume().visible();
		settle();
		// The adapter sends exactly one change notice when the reply arrives.
		assertEquals(1, told[0]);
		assertEquals(1, ((ListView) list).getAdapter().getCount());
		assertEquals(a.getString(R.string.conpun_last_no) + "0004", text(row(list, 0), R.id.used_list_item_no));
		clickRow(a, R.id.used_yh_list, 0);
		// Tapping a used coupon swaps the list for the gallery, and used_change_button swaps them
		// back.
		assertEquals(View.VISIBLE, a.findViewById(R.id.used_gallery).getVisibility());
		assertEquals(View.GONE, list.getVisibility());
		a.findViewById(R.id.used_change_button).performClick();
		assertEquals(View.VISIBLE, list.getVisibility());
	}

	@Test
	public void emptyListsShowTheirEmptyViews() {
		signIn("13800000001", "123456");
		// Both coupon screens use used_layout_nodata for the empty view, and company 2318 has no
		// coupons of either kind.
		for (Class<? extends Activity> screen : new Class[] {YhsActivity.class, UsedYhsActivity.class}) {
			Activity a = open(screen, cop("2318"));
			View empty = a.findViewById(R.id.used_layout_nodata);
			assertEquals(View.VISIBLE, empty.getVisibility());
			assertTrue(((android.view.ViewGroup) empty).getChildCount() > 0);
		}
		// the 2976 card has no points trades
		KkyhIntegralAccountActivity account = open(KkyhIntegralAccountActivity.class, cop("2976")
				.putExtra("memberID", "297613800000001").putExtra("pt_act", "1").putExtra("card_num", ""));
		// With no trades, the no-data view shows and the list is GONE.
		assertEquals(View.VISIBLE, account.findViewById(R.id.integral_no_data).getVisibility());
		assertEquals(View.GONE, account.findViewById(R.id.integral_list).getVisibility());
		// With card_num empty, the header shows the memberID extra instead.
		assertEquals("297613800000001", text(account.getWindow().getDecorView(), R.id.integral_card_num));
	}
}
