/*
 * Hosts three tabs, and each tab runs its own activity with the copNo extra this activity was
 * started with. A RadioGroup is kept in step with the tabs. The incoming page extra picks the
 * starting tab: it checks the matching radio button and selects tab page-1. After that, checking a
 * radio button switches the tab by its tag, which is the same string used as that tab's label.
 */
package com.welmelor.card;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.welmelor.nv.R;

public class CardTabActivity extends TabActivity {
	
	public static final String TAG = "CardTabActivity";

	TabHost tabHost;
	
	String copNo;

	Intent intent,intent1, intent2,intent3;
	
	TabWidget tabWidget;
	
	RadioGroup cardTab;
	RadioButton radio;
	int tabindex = 0;
	
	int page;

	private int selected = 0;

	RadioGroup.OnCheckedChangeListener changelistener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_tab_main);
		tabHost = getTabHost();
		intent = this.getIntent();
		// Without an intent, copNo stays null and page stays 0.
		if(intent!=null){
			copNo = intent.getStringExtra("copNo");
			page = intent.getIntExtra("page", 0);
		}
		Resources res = getResources();
		tabWidget = (TabWidget) findViewById(android.R.id.tabs);
		cardTab = (RadioGroup) findViewById(R.id.card_tab);
		tabWidget.setBackgroundResource(R.drawable.icon_1_n);
		// Each tab's tag and its indicator text come from the same string resource, and the radio
		// listener below relies on that tag to find the tab again.
		intent1 = new Intent().setClass(this, CardsActivity.class);
		intent1.putExtra("copNo",copNo);
		TabHost.TabSpec spec = tabHost.newTabSpec(getString(R.string.kb_card))
				.setIndicator(getString(R.string.kb_card),
						res.getDrawable(R.drawable.icon_1_n))
				.setContent(intent1);

		tabHost.addTab(spec);

		intent2 = new Intent().setClass(this, YhsActivity.class);
		intent2.putExtra("copNo",copNo);
		spec = tabHost
				.newTabSpec(getString(R.string.kb_coupon))
				.setIndicator(getString(R.string.kb_coupon),
						res.getDrawable(R.drawable.icon_3_n)).setContent(intent2);
		tabHost.addTab(spec);
		
		intent3 = new Intent().setClass(this, UsedYhsActivity.class);
		intent3.putExtra("copNo",copNo);
		spec = tabHost
				.newTabSpec(getString(R.string.kb_couponed))
				.setIndicator(getString(R.string.kb_couponed),
						res.getDrawable(R.drawable.icon_4_n)).setContent(intent3);
		tabHost.addTab(spec);
		// Page values 1, 2 and 3 check radio_card, radio_yh and radio_used. This runs before the
		// listener is attached, so checking a button here does not change the tab; setCurrentTab
		// below does that, so page 2 selects tab index 1.
		if(page==1){
			radio =(RadioButton) findViewById(R.id.radio_card);
			radio.setChecked(true);
		}
		if(page==2){
			radio =(RadioButton) findViewById(R.id.radio_yh);
			radio.setChecked(true);
		}
		if(page==3){
			radio =(RadioButton) findViewById(R.id.radio_used);
			radio.setChecked(true);
		}
		tabHost.setCurrentTab(page-1);
		cardTab.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any other id falls through to default and leaves the current tab unchanged.
				switch (checkedId) {
				case R.id.radio_card:
					tabHost.setCurrentTabByTag(getString(R.string.kb_card));
					break;
				case R.id.radio_yh:
					tabHost.setCurrentTabByTag(getString(R.string.kb_coupon));
					break;
				case R.id.radio_used:
					tabHost.setCurrentTabByTag(getString(R.string.kb_couponed));
					break;
				default:
					break;
				}

			}

		});
	}
	@Override
	protected void onPause() {
		// Sets the transition animations used as this activity leaves the foreground, before the
		// base pause runs.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		super.onPause();
	}

	
}
