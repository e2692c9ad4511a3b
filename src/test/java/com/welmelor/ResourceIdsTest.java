/*
 * Checks that every field of the committed R class whose id exists in the app's resources resolves
 * to a resource entry of the same name. Ids the resources lack are skipped, and the test fails if
 * nothing at all was checked.
 */
package com.welmelor;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import com.welmelor.v3.R;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every resource that is written resolves to the id that the committed R.java gives its name. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

	@Test
	public void everyWrittenResourceHasItsCommittedId() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int checked = 0;
		for (Class<?> type : R.class.getClasses()) {
			for (Field f : type.getFields()) {
				String name;
				try {
					name = res.getResourceEntryName(f.getInt(null));
				} catch (Resources.NotFoundException notWritten) {
					continue;
				}
				// The message names the entry as type.field, for example string.refreshing.
				assertEquals(type.getSimpleName() + "." + f.getName(), f.getName(), name);
				checked++;
			}
		}
		assertEquals(true, checked > 0);
	}
}
