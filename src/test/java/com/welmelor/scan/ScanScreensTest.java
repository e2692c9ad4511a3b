/*
 * Robolectric tests for the screens the scanner opens: registering product codes for points, a
 * company's page and getting its card, a web view for addresses, and a plain-text result with its
 * picture. Server replies from these screens are waited for with settle after setup or a click.
 * Each test asserts on the views and on the next started activity.
 */
package com.welmelor.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.welmelor.AppTest;
import com.welmelor.Zxing.CaptureActivity;
import com.welmelor.card.CardTabActivity;
import com.welmelor.nv.Kktv4Call;
import com.welmelor.v3.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ScanScreensTest extends AppTest {

	/**
	 * RESULT carries the scanned code; settle lets the registration reply fill in the views.
	 */
	private static ScanActivity registerCode(String result) {
		ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, new Intent().putExtra("RESULT", result))
				.setup().get();
		settle();
		return scan;
	}

	private static String startedClass(android.app.Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void productCodeGivesPointsThenScansAgainOrOpensTheCard() {
		signIn("13800000001", "123456");
		// A first registration runs before the one under test, so the second result screen shows a
		// running total.
		registerCode("LTPL100001");
		ScanActivity scan = registerCode("LTPL100004");
		assertEquals(View.VISIBLE, scan.findViewById(R.id.kkyh_scan_result_layout).getVisibility());
		assertEquals("绿源食品", text(scan, R.id.kkyh_scan_cop));
		assertEquals("20年陈酿黄酒", text(scan, R.id.kkyh_scan_goods));
		assertEquals("30积分", text(scan, R.id.kkyh_scan_count));
		assertEquals("550积分", text(scan, R.id.kkyh_scan_sumcount));
		assertEquals("20年", text(scan, R.id.scan_win_text));

		// The query button opens the card screen for copNo 2976, the company that owns the
		// product.
		scan.findViewById(R.id.kkyh_scan_quiry).performClick();
		Intent card = shadowOf(scan).getNextStartedActivity();
		assertEquals(CardTabActivity.class.getName(), card.getComponent().getClassName());
		assertEquals("2976", card.getStringExtra("copNo"));
		scan.findViewById(R.id.kkyh_scan_continue).performClick();
		// Continue reopens the scanner and finishes this screen.
		assertEquals(CaptureActivity.class.getName(), startedClass(scan));
		assertTrue(scan.isFinishing());
	}

	@Test
	public void usedAndUnknownCodesShowTheirMessages() {
		signIn("13800000001", "123456");
		registerCode("LTPL100002");
		// Registering the same code a second time gives the already-scanned message and keeps the
		// result layout hidden.
		ScanActivity again = registerCode("LTPL100002");
		assertEquals(again.getString(R.string.scan_lt_text_scaned), text(again, R.id.kkyh_scaned_result));
		assertEquals(View.GONE, again.findViewById(R.id.kkyh_scan_result_layout).getVisibility());
		ScanActivity unknown = registerCode("LTPL999999");
		assertEquals(unknown.getString(R.string.scan_lt_no_found), text(unknown, R.id.kkyh_scaned_result));
	}

	private static ScanCopActivity openCompany(String copNo) {
		ScanCopActivity cop = Robolectric.buildActivity(ScanCopActivity.class,
				new Intent().putExtra("copNo", copNo).putExtra("mmCode", "")).setup().get();
		settle();
		return cop;
	}

	@Test
	public void companyCodeShowsTheCompanyAndGetsItsCard() {
		signIn("13800000001", "123456");
		ScanCopActivity cop = openCompany("3001");
		assertEquals("一品咖啡", text(cop, R.id.scan_cop_name));
		assertEquals("商户介绍：一品咖啡，欢迎光临", text(cop, R.id.scan_cop_desc));
		assertEquals(View.GONE, cop.findViewById(R.id.scan_wechat_btn).getVisibility());
		assertEquals(cop.getString(R.string.scan_cop_card), text(cop, R.id.scan_kb_btn));

		cop.findViewById(R.id.scan_kb_btn).performClick();
		// settle lets the card request finish before the toast and the next activity are read.
		settle();
		assertEquals(cop.getString(R.string.scan_cop_success), ShadowToast.getTextOfLatestToast());
		Intent card = shadowOf(cop).getNextStartedActivity();
		assertEquals(CardTabActivity.class.getName(), card.getComponent().getClassName());
		assertEquals("3001", card.getStringExtra("copNo"));
		// Now a member: the screen says so and the button opens the card.
		assertEquals(cop.getString(R.string.scan_cop_kb), text(openCompany("3001"), R.id.scan_kb_btn));
	}

	@Test
	public void cardGotElsewhereMeanwhileGetsHadCard() {
		signIn("13800000001", "123456");
		ScanCopActivity cop = openCompany("3002");
		// The card is taken on another path (as LoginActivity registers at 2318) while this screen is open.
		Kktv4Call register = new Kktv4Call("Common.Order");
		register.pushReqVar("copNo", "3002");
		register.pushReqVar("userName", "13800000001");
		register.pushReqVar("apiName2", "Trade.Register");
		// This registers the card directly through Kktv4Call while the screen still shows the
		// get-card button, so the click must report scan_cop_had_card.
		register.send();
		cop.findViewById(R.id.scan_kb_btn).performClick();
		settle();
		assertEquals(cop.getString(R.string.scan_cop_had_card), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void webAddressIsShown() {
		ScanWebView web = Robolectric.buildActivity(ScanWebView.class,
				new Intent().setData(Uri.parse("https://news.example.com/a/1"))).setup().get();
		// The address arrives as intent data and is loaded unchanged into the web view.
		assertEquals("https://news.example.com/a/1",
				shadowOf((WebView) web.findViewById(R.id.scan_web_view)).getLastLoadedUrl());
	}

	@Test
	public void otherTextIsShownWithItsPictureAndScansAgain() {
		Bitmap picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		ScanResultActivity result = Robolectric.buildActivity(ScanResultActivity.class,
				new Intent().putExtra("bitmap", picture).putExtra("result", "会员日 全场八折")).setup().get();
		assertEquals("会员日 全场八折", text(result, R.id.scan_result_text));
		Bitmap shown = ((BitmapDrawable) ((ImageView) result.findViewById(R.id.scan_result_image)).getDrawable())
				.getBitmap();
		// The 320x240 picture is scaled to 300 wide with its ratio kept: 240*300/320 = 225.
		assertEquals(300, shown.getWidth());
		assertEquals(225, shown.getHeight());
		// Continue reopens the scanner and finishes the result screen.
		result.findViewById(R.id.scan_result_continue).performClick();
		assertEquals(CaptureActivity.class.getName(), startedClass(result));
		assertTrue(result.isFinishing());
	}
}
