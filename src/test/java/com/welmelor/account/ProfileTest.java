/*
 * Tests the PersonalInfo and DeliveryAddress screens of a signed-in user: what they show, what
 * they save to server.users, and which toast each bad input gets. save clicks a button and returns
 * the latest toast. The address tests pick regions in three chained spinners (province, city and
 * district). For that they turn the real Spinner selection on before each test and off after it,
 * and they use layout to run the passes in which a Spinner reports its choice.
 */
package com.welmelor.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.welmelor.AppTest;
import com.welmelor.more.DeliveryAddress;
import com.welmelor.more.PersonalInfo;
import com.welmelor.nv.Kktv4DP;
import com.welmelor.nv.R;
import com.welmelor.v3.KkyhMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Profile and delivery address of the signed-in user. */
public class ProfileTest extends AppTest {

	private static String save(Activity a, int id) {
		a.findViewById(id).performClick();
		settle();
		// If this click shows no toast, the one returned may be left over from an earlier step.
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void profileShowsAndSavesNickEmailAndBirthday() {
		// signIn stores the login that the screens read, so it must run before the screen is
		// built.
		signIn("13800000001", "123456");
		PersonalInfo info = Robolectric.buildActivity(PersonalInfo.class).setup().get();
		settle();
		assertEquals("小明", text(info, R.id.nick));
		assertEquals("13800000001", text(info, R.id.telNum));
		assertEquals("xiaoming@example.com", text(info, R.id.email));
		assertEquals("1990-05-01", text(info, R.id.person_birthday));

		type(info, R.id.nick, "大明");
		type(info, R.id.email, "daming@example.com");
		type(info, R.id.person_birthday, "1991-06-02");
		assertEquals(info.getString(R.string.more_personal_action_text2), save(info, R.id.save));
		// A successful save leads to the main tabs.
		assertEquals(KkyhMainActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());

		// A new screen loads from the server again, showing that the change was stored and not
		// only displayed.
		PersonalInfo again = Robolectric.buildActivity(PersonalInfo.class).setup().get();
		settle();
		assertEquals("大明", text(again, R.id.nick));
		assertEquals("daming@example.com", text(again, R.id.email));
		assertEquals("1991-06-02", text(again, R.id.person_birthday));
	}

	@Test
	public void profileChecksShowTheirMessages() {
		signIn("13800000001", "123456");
		PersonalInfo info = Robolectric.buildActivity(PersonalInfo.class).setup().get();
		settle();
		// Saving with nothing changed is refused. After that, each check breaks one field and then
		// restores it.
		assertEquals(info.getString(R.string.personnal_no_update), save(info, R.id.save));
		// A sixteen-character nick is refused.
		type(info, R.id.nick, "一二三四五六七八九十一二三四五六");
		assertEquals(info.getString(R.string.more_personal_nick_toast), save(info, R.id.save));
		type(info, R.id.nick, "小明");
		type(info, R.id.email, "xiaoming@");
		assertEquals(info.getString(R.string.more_personal_mail_toast), save(info, R.id.save));
		type(info, R.id.email, "xiao.ming@mail.example.info");
		assertEquals(info.getString(R.string.more_personal_action_text2), save(info, R.id.save));
		// The screen before finished on its successful save, so a new one is built.
		info = Robolectric.buildActivity(PersonalInfo.class).setup().get();
		settle();
		type(info, R.id.email, "xiaoming@example.com");
		// A birthday in the future is refused.
		type(info, R.id.person_birthday, "2999-01-01");
		assertEquals(info.getString(R.string.personnal_no_birthday), save(info, R.id.save));
		type(info, R.id.person_birthday, "1990-05-01");
		type(info, R.id.nick, "");
		assertEquals(info.getString(R.string.personnal_no_update_null), save(info, R.id.save));
		// Only the save made with the nick back at 小明 succeeded, so the stored nick is unchanged.
		assertEquals("小明", server.users.get("13800000001").get("nick").getAsString());
	}

	/** Opens the spinner's list and picks the row of this region name, as a user does. */
	private static void pick(Activity a, int spinnerId, String name) {
		Spinner spinner = (Spinner) a.findViewById(spinnerId);
		// Index 0 is never picked; each row is matched by its name value.
		for (int i = 1; i < spinner.getCount(); i++) {
			if (name.equals(((Kktv4DP) spinner.getItemAtPosition(i)).getNameVal("name"))) {
				// Opening the list, then selecting, with layout after each step, follows the order
				// a user's tap gives, so the listener fires only at layout.
				spinner.performClick();
				layout();
				spinner.setSelection(i);
				layout();
				return;
			}
		}
		throw new AssertionError(name + " not listed");
	}

	/** The address screen, with replies and selections handled as on a phone. */
	private static DeliveryAddress addressScreen() {
		DeliveryAddress address = Robolectric.buildActivity(DeliveryAddress.class).setup().get();
		layout();
		return address;
	}

	/** Waits for the replies and runs the layout passes, where a Spinner tells its listener. */
	private static void layout() {
		// Four rounds let a chain finish: a reply fills a spinner, whose layout reports a choice
		// that can send the next request.
		for (int i = 0; i < 4; i++) {
			settle();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	// Robolectric's own Spinner.setSelection calls the listener at once as well as at layout.
	@Before
	public void realSpinnerSelection() {
		// Set before each test, so spinners built during the test report their choices only at
		// layout.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@After
	public void shadowSpinnerSelection() {
		// Cleared after each test, so other test classes keep Robolectric's default.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	private static String picked(Activity a, int spinnerId) {
		// The selected item is a Kktv4DP row, and its name value is the region shown.
		return ((Kktv4DP) ((Spinner) a.findViewById(spinnerId)).getSelectedItem()).getNameVal("name");
	}

	@Test
	public void aFirstAddressIsAddedWithTheDistrictPicked() {
		signIn("13800000002", "654321");
		DeliveryAddress address = addressScreen();
		// A user with no address sees the add label on the save button.
		assertEquals(address.getString(R.string.more_address_add_btn), text(address, R.id.delivery_save));
		pick(address, R.id.spinner_sheng, "北京");
		pick(address, R.id.spinner_shi, "北京市");
		pick(address, R.id.spinner_qu, "东城区");
		type(address, R.id.delivery_name, "王芳");
		type(address, R.id.delivery_phone_num, "13800000002");
		type(address, R.id.delivery_address, "东直门大街1号");
		type(address, R.id.delivery_zipcode, "100010");
		assertEquals(address.getString(R.string.more_address_new_add), save(address, R.id.delivery_save));

		JsonObject saved = server.users.get("13800000002").getAsJsonArray("addresses").get(0).getAsJsonObject();
		// The district picked last is what the address stores as districtNo.
		assertEquals("110101", saved.get("districtNo").getAsString());
		assertEquals("王芳", saved.get("reciever").getAsString());
	}

	@Test
	public void aSavedAddressIsShownAndChanged() {
		signIn("13800000001", "123456");
		DeliveryAddress address = addressScreen();
		assertEquals("小明", text(address, R.id.delivery_name));
		// A saved address selects its province, city and district once the replies and layouts
		// have run.
		assertEquals("浙江省", picked(address, R.id.spinner_sheng));
		assertEquals("杭州市", picked(address, R.id.spinner_shi));
		assertEquals("西湖区", picked(address, R.id.spinner_qu));

		pick(address, R.id.spinner_qu, "上城区");
		type(address, R.id.delivery_address, "解放路1号");
		assertEquals(address.getString(R.string.more_personal_action_text2), save(address, R.id.delivery_save));
		JsonObject saved = server.users.get("13800000001").getAsJsonArray("addresses").get(0).getAsJsonObject();
		assertEquals("330102", saved.get("districtNo").getAsString());
		assertEquals("解放路1号", saved.get("address").getAsString());

		// another province without its city and district: refused, nothing of it saved
		address = addressScreen();
		pick(address, R.id.spinner_sheng, "北京");
		type(address, R.id.delivery_address, "长安街1号");
		assertEquals("请选择地区", save(address, R.id.delivery_save));
		assertFalse(address.isFinishing());
		assertEquals("解放路1号", saved.get("address").getAsString());
	}

	@Test
	public void addressChecksShowTheirMessages() {
		signIn("13800000001", "123456");
		DeliveryAddress address = addressScreen();
		// Each row is a field, a bad value and the expected message. The first four leave a field
		// empty, and the last four give a value the check refuses, such as a one-character name or
		// a zip starting with 0.
		Object[][] cases = {
				{ R.id.delivery_name, "", R.string.more_address_receive_dialog },
				{ R.id.delivery_phone_num, "", R.string.more_address_phone_dialog },
				{ R.id.delivery_address, "", R.string.more_address_detail_dialog },
				{ R.id.delivery_zipcode, "", R.string.more_address_zcode_dialog },
				{ R.id.delivery_name, "王", R.string.more_address_reveice_toast },
				{ R.id.delivery_phone_num, "12345678901", R.string.more_address_phone_toast },
				{ R.id.delivery_address, "一二三四五六七八九十一二三四五六七八九十一", R.string.more_address_detail_toast },
				{ R.id.delivery_zipcode, "012345", R.string.more_address_zcode_toast } };
		for (Object[] c : cases) {
			// The field's value is kept and put back after each case, so only one check fails at a
			// time.
			String before = text(address, (Integer) c[0]);
			type(address, (Integer) c[0], (String) c[1]);
			assertEquals(address.getString((Integer) c[2]), save(address, R.id.delivery_save));
			type(address, (Integer) c[0], before);
		}
		// No case was saved, so the server still holds the seed address.
		assertEquals("文三路90号", server.users.get("13800000001").getAsJsonArray("addresses").get(0)
				.getAsJsonObject().get("address").getAsString());
	}
}
