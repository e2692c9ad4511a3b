/*
 * Follows an order from the card-pack tab to its list and detail screens, and checks how
 * MainReceiver turns an opened push notification into a card screen. The order test chains
 * screens: it takes each started Intent with getNextStartedActivity, builds the next activity from
 * it and settles between steps so replies arrive. The push tests give MainReceiver a
 * notification-opened Intent whose extra is a JSON string, then read what it started on the
 * application.
 */
package com.welmelor.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import cn.jpush.android.api.JPushInterface;

import com.welmelor.AppTest;
import com.welmelor.nv.R;
import com.welmelor.order.GroupActivityDetail;
import com.welmelor.order.GroupActivityList;
import com.welmelor.order.MyCardActivity;
import com.welmelor.v3.KkyhMainActivity;
import com.welmelor.v3.MainReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Orders from the card-pack tab, and a push notification that opens a card. */
public class OrdersAndPushTest extends AppTest {

	@Test
	public void ordersListAndOneOrdersDetail() {
		signIn("13800000001", "123456");
		// Emptying cop on the second order gives a row with no store text, which is used below to
		// check row reuse.
		server.users.get("13800000001").getAsJsonArray("orders").get(1).getAsJsonObject().addProperty("cop", "");
		KkyhMainActivity main = Robolectric.buildActivity(KkyhMainActivity.class).setup().get();
		ActivityController<MyCardActivity> c = Robolectric.buildActivity(MyCardActivity.class);
		// The parent is set before setup so the tab starts with its host.
		shadowOf(c.get()).setParent(main);
		MyCardActivity tab = c.setup().get();
		settle();
		tab.findViewById(R.id.new_my_good).performClick();
		settle();
		GroupActivityList orders = Robolectric.buildActivity(GroupActivityList.class,
				shadowOf(tab).getNextStartedActivity()).setup().get();
		settle();
		ListView list = (ListView) orders.findViewById(R.id.group_list);
		assertEquals(2, list.getAdapter().getCount());
		// Passing no view to reuse builds a fresh row for the first order.
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("咖啡八折团购券", text(first, R.id.group_item_cop));
		assertEquals("一品咖啡", text(first, R.id.group_item_store));
		assertEquals("订单编号:T202611010001", text(first, R.id.group_item_order));
		// the row reused for an order with no store shows none
		assertEquals("", text(list.getAdapter().getView(1, first, list), R.id.group_item_store));
		// Tapping the first order starts GroupActivityDetail, which is then built from that
		// Intent.
		list.performItemClick(first, 0, 0);
		settle();
		Intent next = shadowOf(orders).getNextStartedActivity();
		assertEquals(GroupActivityDetail.class.getName(), next.getComponent().getClassName());
		GroupActivityDetail detail = Robolectric.buildActivity(GroupActivityDetail.class, next).setup().get();
		settle();
		View d = detail.getWindow().getDecorView();
		assertEquals("咖啡八折团购券", text(d, R.id.group_detail_title));
		assertEquals("一品咖啡各门店", text(d, R.id.group_detail_cop));
		assertEquals("已发货", text(d, R.id.group_detail_order_state));
		// The address text holds both the delivery address and the phone number.
		assertTrue(text(d, R.id.group_detail_address).contains("浙江省杭州市西湖区文三路100号"));
		assertTrue(text(d, R.id.group_detail_address).contains("13800000001"));
	}

	/**
	 * Puts the JSON under the extra key the receiver reads and uses the notification-opened
	 * action.
	 */
	private static Intent push(String extra) {
		Bundle b = new Bundle();
		b.putString(JPushInterface.EXTRA_EXTRA, extra);
		return new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).putExtras(b);
	}

	private static Intent received(Intent push) {
		Application app = RuntimeEnvironment.getApplication();
		// onReceive is called directly with the application context, so a started activity is
		// recorded on the application's shadow; null means nothing started.
		new MainReceiver().onReceive(app, push);
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void openedPushShowsTheCardPage() {
		signIn("13800000001", "123456");
		// Flag 1 with page 2 opens CardTabActivity for card 2976 with FLAG_ACTIVITY_NEW_TASK,
		// which Android needs when starting from a non-activity context.
		Intent card = received(push("{\"no\":\"2976\",\"flag\":1,\"page\":2}"));
		assertEquals(CardTabActivity.class.getName(), card.getComponent().getClassName());
		assertEquals("2976", card.getStringExtra("copNo"));
		assertTrue((card.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		CardTabActivity tabs = Robolectric.buildActivity(CardTabActivity.class, card).setup().get();
		// For this push the tab host opens on index 1 with radio_yh checked; checking radio_used
		// switches to the kb_couponed tab.
		assertEquals(1, tabs.getTabHost().getCurrentTab());
		assertTrue(((RadioButton) tabs.findViewById(R.id.radio_yh)).isChecked());
		((RadioButton) tabs.findViewById(R.id.radio_used)).setChecked(true);
		assertEquals(tabs.getString(R.string.kb_couponed), tabs.getTabHost().getCurrentTabTag());
	}

	@Test
	public void pushWithFlagTwoOrSignedOutOpensNothing() {
		// Before sign-in even a flag-1 push starts nothing; after sign-in a flag-2 push also
		// starts nothing.
		assertNull(received(push("{\"no\":\"2976\",\"flag\":1,\"page\":1}")));
		signIn("13800000001", "123456");
		assertNull(received(push("{\"no\":\"2976\",\"flag\":2,\"page\":1}")));
	}
}
