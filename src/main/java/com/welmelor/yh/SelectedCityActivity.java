package com.welmelor.yh;

import com.welmelor.basic.BasicActivity;

/**
 * 选择城市
 */
public class SelectedCityActivity extends BasicActivity {

	@Override
	public void setView() {
	}

	@Override
	public void findView() {
	}

	@Override
	public void clickView() {
	}
}
