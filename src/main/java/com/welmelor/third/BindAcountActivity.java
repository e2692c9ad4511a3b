/*
 * Shows an account and password form and checks the input when submit is tapped. The account must
 * be non-empty, and the password must be non-empty and six to eight digits. Each failure is
 * reported by a short toast, and input that passes all three checks produces no toast.
 */
package com.welmelor.third;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.welmelor.basic.BasicActivity;
import com.welmelor.nv.R;
import com.welmelor.widget.LineEditText;

public class BindAcountActivity extends BasicActivity{
	
	private static String TAG = "BindAcountActivity";
	
	private Button bindBack;
	private LineEditText bindAcount;
	private EditText bindPass;
	private Button bindSubmit;
	
	private String username = "";
	private String password = "";
	
	/**
	 * The whole string must be 6 to 8 ASCII digits. For example, "123456" matches, while "12345"
	 * and "12a456" do not.
	 */
	private String passregex = "^[0-9]{6,8}$";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bind_acount);
		
		// findView must run first, because setView and clickView use the fields it fills.
		findView();
		setView();
		clickView();
	}
	
	@Override
	public void clickView() {
		
		bindSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Both values are trimmed before the checks, so input made only of spaces counts
				// as empty.
				username = bindAcount.getText().toString().trim();
				password = bindPass.getText().toString().trim();
				
				// The checks run in this order and only the first failure is reported. For
				// example, an empty account with a bad password shows only the account toast.
				if("".equals(username)){
					Toast.makeText(BindAcountActivity.this, "账号不能为空", Toast.LENGTH_SHORT).show();
				}else if("".equals(password)){
					Toast.makeText(BindAcountActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
				}else if(!password.matches(passregex)){
					Toast.makeText(BindAcountActivity.this, "密码为6-8位数字", Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		
	}
	
	@Override
	public void findView() {
		
		bindBack = (Button) findViewById(R.id.bind_back);
		bindAcount = (LineEditText) findViewById(R.id.bind_acount);
		bindPass = (EditText) findViewById(R.id.bind_password);
		bindSubmit = (Button) findViewById(R.id.bind_submit);
		
	}
	
	@Override
	public void setView() {
		
	}
	
}
