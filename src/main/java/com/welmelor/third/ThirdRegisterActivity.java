package com.welmelor.third;

import com.welmelor.basic.BasicActivity;

/**
 * 第三方账号第一次登录时注册
 */
public class ThirdRegisterActivity extends BasicActivity {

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
