/*
 * Covers the search screen. Typing a keyword offers a search row, and tapping that row starts the
 * nearby screen in search mode. The keyword is then saved at the head of the history. The history
 * outlives the activity, so the test rebuilds the screen with search() to read it, re-runs a past
 * search, and finally clears the history through a confirm dialog.
 */
package com.welmelor.deals;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.welmelor.v3.R;
import com.welmelor.yh.NearYHActivity;
import com.welmelor.yh.SearchYHActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SearchTest extends DealsTest {

	/**
	 * It is built without an intent each time, so each new instance shows only what earlier
	 * instances stored.
	 */
	static SearchYHActivity search() {
		SearchYHActivity search = Robolectric.buildActivity(SearchYHActivity.class).setup().get();
		settle();
		return search;
	}

	@Test
	public void keywordFindsStoresByNameJoinsTheHistoryAndRunsAgain() {
		storedFix(30.2741, 120.1551);
		SearchYHActivity search = search();
		ListView history = (ListView) search.findViewById(R.id.search_record);
		assertEquals("暂无搜索记录", rowText(history, 0, R.id.record_item_text));
		((EditText) search.findViewById(R.id.search_text)).setText("咖啡");
		// Runs after setText so the work triggered by the text change is done before the prompt
		// row is read.
		settle();
		assertEquals("搜索：咖啡", text(search, R.id.search_record_text));
		search.findViewById(R.id.search_record_text).performClick();
		Intent next = shadowOf(search).getNextStartedActivity();
		assertEquals(NearYHActivity.class.getName(), next.getComponent().getClassName());
		// This intent, with flag 2 and the keyword as content, is handed unchanged to
		// NearTest.near.
		assertEquals(2, next.getIntExtra("flag", 0));
		assertEquals("咖啡", next.getStringExtra("content"));

		NearYHActivity near = NearTest.near(next);
		ListView list = (ListView) near.findViewById(R.id.near_list);
		// The nearby screen echoes the keyword in its own search field and lists only the matching
		// store.
		assertEquals("咖啡", text(near, R.id.search_text));
		assertEquals(1, NearTest.rows(list));
		assertEquals("一品咖啡", rowText(list, 0, R.id.near_item_cop));

		// The past search heads the history, above the row that clears it.
		search = search();
		history = (ListView) search.findViewById(R.id.search_record);
		assertEquals("咖啡", rowText(history, 0, R.id.record_item_text));
		assertEquals("清除搜索记录", rowText(history, 1, R.id.record_item_text));
		// Tapping the saved keyword starts a search again with the same content extra.
		history.performItemClick(null, 0, 0);
		next = shadowOf(search).getNextStartedActivity();
		assertEquals("咖啡", next.getStringExtra("content"));

		search = search();
		history = (ListView) search.findViewById(R.id.search_record);
		// Row 1 is the clearing row. It only opens a confirm dialog, and the positive button does
		// the clearing.
		history.performItemClick(null, 1, 1);
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		// After clearing, the adapter holds a single placeholder row.
		assertEquals(1, history.getAdapter().getCount());
		assertEquals("暂无搜索记录", rowText(history, 0, R.id.record_item_text));
	}
}
