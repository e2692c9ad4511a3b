/*
 * Checks the path from the launcher to the main tabs. The start button starts KkyhMainActivity and
 * finishes the start page. The main activity holds the four tab specs with iYh current, and the
 * first tab's activity builds with its location button.
 */
package com.welmelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.RadioButton;

import com.welmelor.start.StartPageActivity;
import com.welmelor.v3.KkyhMainActivity;
import com.welmelor.v3.KkyhMainYHActivity;
import com.welmelor.v3.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTabHost;

public class StartTest extends AppTest {

	@Test
	public void launcherLeadsToTheFourMainTabs() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.welmelor.v3", StartPageActivity.class.getName());
		StartPageActivity start = Robolectric.buildActivity(StartPageActivity.class, launch).setup().get();
		start.findViewById(R.id.startBtn).performClick();
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(KkyhMainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(start.isFinishing());

		KkyhMainActivity main = Robolectric.buildActivity(KkyhMainActivity.class, next).setup().get();
		// settle runs after each build, so replies to requests sent during setup are handled
		// before the assertions.
		settle();
		// Robolectric's TabHost keeps the tab specs without starting their activities.
		ShadowTabHost tabs = shadowOf(main.getTabHost());
		for (String tag : new String[] {"iYh", "iSc", "iKb", "iMore"}) {
			assertNotNull(tag, tabs.getSpecByTag(tag));
		}
		assertEquals("iYh", main.getTabHost().getCurrentTabTag());
		assertEquals("积分商城", ((RadioButton) main.findViewById(R.id.radio_button2)).getText().toString());
		Intent first = shadowOf(tabs.getCurrentTabSpec()).getContentAsIntent();
		Activity deals = Robolectric.buildActivity(KkyhMainYHActivity.class, first).setup().get();
		settle();
		assertNotNull(deals.findViewById(R.id.location_image_btn));
	}
}
