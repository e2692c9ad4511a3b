/*
 * Runs whole purchases against the server's member balances. checkout() opens the order screen for
 * an activity type and id, open() builds the next screen from the intent the previous one started,
 * and typeCode() requests and enters the SMS code. The balances are then read from the server's
 * live JSON. Each flow runs in order, checkout → pay → result, and each step takes the intent the
 * step before produced. The Alipay tests place a group-buy order and check its retry and failure
 * paths, and the last test pays with a chosen account.
 */
package com.welmelor.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welmelor.AppTest;
import com.welmelor.card.CardTabActivity;
import com.welmelor.more.DeliveryAddress;
import com.welmelor.nv.R;
import com.welmelor.nv.KkyhNativeService;
import com.welmelor.order.GroupActivityDetail;
import com.welmelor.yh.KkyhAlipayActivity;
import com.welmelor.yh.KkyhBuyMemberActivity;
import com.welmelor.yh.KkyhBuyResultActivity;
import com.welmelor.yh.KkyhPayActivity;
import com.welmelor.yh.KkyhSVPTBuyActivity;

import kkyhserver.KkyhServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Checkout, pay, result, Alipay and the pay-account pick, against the member's balances. */
public class PurchaseTest extends AppTest {
	/**
	 * Both the sign-in name and the key into server.users.
	 */
	static final String PHONE = "13800000001";

	@Before
	public void signInUser() {
		signIn(PHONE, "123456");
	}

	/**
	 * Type and id go in as string extras; no component is set, as the activity class is passed to
	 * buildActivity.
	 */
	static KkyhSVPTBuyActivity checkout(String type, String id) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), KkyhSVPTBuyActivity.class);
		i.putExtra("activityType", type).putExtra("activityID", id);
		KkyhSVPTBuyActivity a = Robolectric.buildActivity(KkyhSVPTBuyActivity.class, i).setup().get();
		settle();
		return a;
	}

	/**
	 * Checking the component first makes a wrong next screen fail here, instead of building the
	 * expected class from the wrong intent.
	 */
	public static <T extends Activity> T open(Class<T> c, Intent i) {
		assertEquals(c.getName(), i.getComponent().getClassName());
		T a = Robolectric.buildActivity(c, i).setup().get();
		settle();
		return a;
	}

	/**
	 * Returns the server's own object, so balances read after a payment are current; null when no
	 * member matches.
	 */
	JsonObject member(String id) {
		for (com.google.gson.JsonElement m : server.users.get(PHONE).getAsJsonArray("members")) {
			if (m.getAsJsonObject().get("id").getAsString().equals(id)) {
				return m.getAsJsonObject();
			}
		}
		return null;
	}

	/** Asks for the SMS code and types the one the phone got. */
	public static String typeCode(KkyhPayActivity pay) {
		click(pay, R.id.kkyh_pay_get_code);
		// Read through KkyhServer.instance because this static method cannot reach the test's
		// server field.
		String code = KkyhServer.instance.users.get(PHONE).get("smsToken").getAsString();
		((TextView) pay.findViewById(R.id.kkyh_pay_edit_code)).setText(code);
		return code;
	}

	@Test
	public void pointsCheckoutWithAddressPaysAndShowsTheTrade() {
		KkyhSVPTBuyActivity a = checkout("57", "6001");
		assertEquals("保温杯", text(a, R.id.kkyh_buy_yh_name));
		assertEquals("1280积分", text(a, R.id.integral_balance_value));
		assertEquals("小明--13800000001--文三路90号", text(a, R.id.kkyh_buy_address));
		Intent address = click(a, R.id.kkyh_buy_address_layout);
		assertEquals(DeliveryAddress.class.getName(), address.getComponent().getClassName());
		// The address screen is opened with flag 2.
		assertEquals(2, address.getIntExtra("flag", 0));
		JsonObject saved = server.users.get(PHONE).getAsJsonArray("addresses").get(0).getAsJsonObject();
		// Editing the saved address and sending message 2 to the static handler stands in for
		// returning from the address screen, and the checkout re-reads the address.
		saved.addProperty("address", "文二路8号");
		KkyhSVPTBuyActivity.addressHandler.sendEmptyMessage(2);
		settle();
		assertEquals("小明--13800000001--文二路8号", text(a, R.id.kkyh_buy_address));

		KkyhPayActivity pay = open(KkyhPayActivity.class, click(a, R.id.buy_next));
		assertEquals("1280积分", text(pay, R.id.kkyh_pay_integral_value));
		typeCode(pay);
		KkyhBuyResultActivity result = open(KkyhBuyResultActivity.class, click(pay, R.id.kkyh_pay_sure_button));
		// 1280 - 100 = 1180 points remain on the member.
		assertEquals(1180, member("231813800000001").get("ptBal").getAsInt());
		assertEquals("100积分", text(result, R.id.kkyh_pay_result_yh_value));
		assertEquals("1180积分", text(result, R.id.kkyh_pay_result_yh_balance));
		assertEquals(PHONE, text(result, R.id.kkyh_pay_result_yh_account));
		Intent card = click(result, R.id.pay_result_look);
		assertEquals(CardTabActivity.class.getName(), card.getComponent().getClassName());
		assertEquals("2318", card.getStringExtra("copNo"));
	}

	@Test
	public void storedValueCheckoutTakesYuanOffTheCard() {
		KkyhSVPTBuyActivity a = checkout("60", "6201");
		assertEquals("150.5元", text(a, R.id.integral_balance_value));
		KkyhPayActivity pay = open(KkyhPayActivity.class, click(a, R.id.buy_next));
		typeCode(pay);
		KkyhBuyResultActivity result = open(KkyhBuyResultActivity.class, click(pay, R.id.kkyh_pay_sure_button));
		// 150.5 - 30 = 120.5 yuan; the tolerance absorbs floating-point error.
		assertEquals(120.5, member("297613800000001").get("svBal").getAsDouble(), 0.001);
		assertEquals("120.5元", text(result, R.id.kkyh_pay_result_yh_balance));
		// made anew after the process was stopped: the handed-over result is gone, the screen closes
		KkyhNativeService.crossActivityV4Call = null;
		// Only payType is passed, with crossActivityV4Call already cleared, so the screen closes
		// at once.
		assertTrue(open(KkyhBuyResultActivity.class, new Intent(RuntimeEnvironment.getApplication(), KkyhBuyResultActivity.class)
				.putExtra("payType", "_SV")).isFinishing());
	}

	@Test
	public void groupBuyWithTheAlipayClientIsLeftUnpaid() {
		KkyhSVPTBuyActivity a = checkout("54", "5001");
		// Picks the Alipay client before confirming.
		a.findViewById(R.id.alipay_client_layout).performClick();
		click(a, R.id.buy_next);
		// the order goes out on a worker thread of its own
		for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			settle();
		}
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// The dialog message is the failure string with 6001 appended.
		assertEquals(a.getString(R.string.order_alipay_failure) + "6001", message);
	}

	@Test
	public void groupBuyOnTheAlipayPagePlacesTheOrderAndShowsIt() {
		KkyhSVPTBuyActivity a = checkout("54", "5001");
		a.findViewById(R.id.alipay_wap_layout).performClick();
		Intent i = click(a, R.id.buy_next);
		// The Alipay intent must carry a memberID.
		assertNotNull(i.getStringExtra("memberID"));
		KkyhAlipayActivity alipay = open(KkyhAlipayActivity.class, i);
		JsonArray orders = server.users.get(PHONE).getAsJsonArray("orders");
		// The last order in the user's list is the one just placed.
		JsonObject order = orders.get(orders.size() - 1).getAsJsonObject();
		assertEquals("双人午餐1号", order.get("tradeName").getAsString());
		WebView web = (WebView) alipay.findViewById(R.id.kkyh_alipay_web);
		String page = shadowOf(web).getLastLoadedUrl();
		// The loaded URL carries the order's stance as stanceNo, followed by its hash.
		assertTrue(page, page.contains("stanceNo=" + order.get("stance").getAsString() + "&stanceHash="));

		// the payment page, a service that isn't here, ends on its result address
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://pay.example/result?trade=success");
		// After the result page, the success button opens the group detail, with the order data
		// including its stance.
		Intent detail = click(alipay, R.id.kkyh_alipay_success);
		assertEquals(GroupActivityDetail.class.getName(), detail.getComponent().getClassName());
		assertTrue(detail.getStringExtra("data").contains(order.get("stance").getAsString()));
	}

	@Test
	public void aFailingOrderLookupIsTriedThreeTimesOnEachTap() throws InterruptedException {
		KkyhSVPTBuyActivity a = checkout("54", "5001");
		a.findViewById(R.id.alipay_wap_layout).performClick();
		KkyhAlipayActivity alipay = open(KkyhAlipayActivity.class, click(a, R.id.buy_next));
		// Removing the user's orders makes every lookup fail.
		server.users.get(PHONE).remove("orders");
		click(alipay, R.id.kkyh_alipay_success);
		assertEquals("订单查询失败...", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		alipay.findViewById(R.id.kkyh_alipay_success).performClick();
		// bounded: a lookup that never gives up would keep settle() busy
		for (int i = 0; i < 100 && ShadowToast.shownToastCount() < 4; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals("订单查询失败...", ShadowToast.getTextOfLatestToast());
		// Four toasts in all are counted after the reset for this single tap.
		assertEquals(4, ShadowToast.shownToastCount());
	}

	@Test
	public void payAccountPickPaysWithTheChosenCard() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), KkyhBuyMemberActivity.class);
		i.putExtra("actType", "1").putExtra("copNo", "2318").putExtra("yhName", "雨伞").putExtra("itemcode", "P6002")
				.putExtra("remark", "雨伞一把").putExtra("price", "200").putExtra("flag", "2");
		KkyhBuyMemberActivity a = Robolectric.buildActivity(KkyhBuyMemberActivity.class, i).setup().get();
		settle();
		ListView list = (ListView) a.findViewById(R.id.kkyh_buy_member_list);
		// Two accounts are listed at the same company, both named 惠生活.
		assertEquals(List.of("惠生活", "惠生活"), MallTest.shown(list, R.id.kkyh_buy_member_item_copname));
		shadowOf(list).performItemClick(1);
		Intent payIntent = shadowOf(a).getNextStartedActivity();
		// Row 1 pays with member 6200231800000001, not the 231813800000001 account used elsewhere.
		assertEquals("6200231800000001", payIntent.getStringExtra("member_id"));
		KkyhPayActivity pay = open(KkyhPayActivity.class, payIntent);
		typeCode(pay);
		click(pay, R.id.kkyh_pay_sure_button);
		// The chosen card, not the default account, holds 100 points after the payment.
		assertEquals(100, member("6200231800000001").get("ptBal").getAsInt());
	}
}
