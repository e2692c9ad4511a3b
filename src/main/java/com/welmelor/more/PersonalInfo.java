/*
 * Profile screen: loads the user record, shows nick, phone (read-only), email and birthday, checks
 * edits and saves them. loadInfo's reply is kept in kktv4Call and passed to setPersonalInfo, which
 * also builds the birthday DatePickerDialog. The save button compares the fields with that stored
 * reply and with birthDay before calling saveInfo. Dates chosen in the picker are written by the
 * shared today listener as yyyy-MM-dd. A successful save reopens the main activity with "selected"
 * 3.
 */
package com.welmelor.more;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.welmelor.basic.BasicActivity;
import com.welmelor.nv.Kktv4Call;
import com.welmelor.nv.R;
import com.welmelor.v3.KkyhMainActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PersonalInfo extends BasicActivity implements View.OnClickListener {
	private String TAG = "PersonalInfo";
	/**
	 * Holds the loaded profile and stays null until the load reply arrives; the save checks
	 * compare against it.
	 */
	Kktv4Call kktv4Call;
	private ImageButton backImageButton;
	private Button saveButton;
	private EditText nickEditText;
	private EditText telNumEditText;
	private EditText emailEditText;
	private EditText birthText;
	private RelativeLayout birthLayout;
	private Intent intent;
	private DatePickerDialog birthDialog;
	private static final int MSG_LOADPERSONALINFO = 6;
	private static final int MSG_SAVEPERSONALINFO = 7;
	// 正则表达式判断邮箱是否合法
	private String regExp = "^([a-zA-Z0-9_.+-])+@([a-zA-Z0-9_-])+((\\.[a-zA-Z0-9_-]{2,})+)$";

	private String nick;
	private String email;
	private String birthday;
	private String mobile;
	private String outTelNum;
	/**
	 * Holds the first 10 characters of the stored birthday, or "" when none is stored. It is used
	 * to detect a changed or cleared date.
	 */
	private String birthDay = "";// 从服务器返回的日期
	/**
	 * flagPage is -1 when the extra is absent; only 1 lets back simply close the screen.
	 */
	private int flagPage = 0;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_info);
		intent = getIntent();
		if (intent != null) {
			flagPage = intent.getIntExtra("flag", -1);
		}
		findView();
		setView();
		clickView();
		loadInfo();
	}

	@Override
	public void onBackPressed() {
		// The hardware back key closes the screen only when flagPage is 1; otherwise the press has
		// no effect.
		if (flagPage == 1) {
			finish();
		}
	}

	@Override
	public void clickView() {
		backImageButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		birthLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog exists once the profile has loaded; before that, tapping the layout
				// does nothing.
				if (birthDialog != null) {
					birthDialog.setTitle(R.string.personnal_set_date);
					birthDialog.show();
				}
			}
		});
		birthText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (birthDialog != null) {
					birthDialog.setTitle(R.string.personnal_set_date);
					birthDialog.show();
				} else if (birthDialog == null) {
					Date time = new Date();
					birthDialog = new DatePickerDialog(PersonalInfo.this,
							today, time.getYear() + 1900, time.getMonth(), time
									.getDate());
					// getMonth()从0开始，显示时要加1
					String mMonth = (time.getMonth() + 1) + "";
					String mDay = time.getDate() + "";
					// Month indexes 0 to 8 are months 1 to 9 and get a leading zero; index 2 with
					// day 5 gives "03" and "05".
					if (time.getMonth() < 9) {
						mMonth = "0" + (time.getMonth() + 1);
					}
					if (time.getDate() < 10) {
						mDay = "0" + time.getDate();
					}

					String birthday = (time.getYear() + 1900) + "-" + mMonth
							+ "-" + mDay;
					birthText.setText(birthday);
				}
			}
		});
	}

	@Override
	public void findView() {
		backImageButton = (ImageButton) findViewById(R.id.personal_back);
		nickEditText = (EditText) findViewById(R.id.nick);
		telNumEditText = (EditText) findViewById(R.id.telNum);
		emailEditText = (EditText) findViewById(R.id.email);
		saveButton = (Button) findViewById(R.id.save);
		birthText = (EditText) findViewById(R.id.person_birthday);
		birthLayout = (RelativeLayout) findViewById(R.id.person_birthday_layout);
	}

	@Override
	public void setView() {

	}

	@Override
	public void onClick(View v) {
		if (v == backImageButton) {
			if (flagPage == 1) {
				finish();
			} else {
				Intent intent = new Intent();
				intent.setClass(this, KkyhMainActivity.class);
				intent.putExtra("selected", 3);
				startActivity(intent);
				finish();
			}
		}

		if (v == saveButton) {
			nick = nickEditText.getText().toString();
			email = emailEditText.getText().toString();
			birthday = birthText.getText().toString();

			if (!"".equals(nick) && nick.length() > 15) {
				// 昵称越来越长了
				Toast.makeText(this, R.string.more_personal_nick_toast,
						Toast.LENGTH_SHORT).show();
			} else if (!"".equals(email) && !email.matches(regExp)) {
				// 邮箱不合法
				Toast.makeText(this, R.string.more_personal_mail_toast,
						Toast.LENGTH_SHORT).show();
			} else if (!"".equals(birthday)
					&& getTime(birthday) > System.currentTimeMillis()) {
				Toast.makeText(this, R.string.personnal_no_birthday,
						Toast.LENGTH_SHORT).show();
			} else if (kktv4Call == null) {
				// the profile has not arrived yet: nothing to compare with, nothing is saved
			} else if((nick.equals(kktv4Call.getVal("nick")) && email
					.equals(kktv4Call.getVal("email")) && birthday.equals(birthDay))){
				//没有更改
				Toast.makeText(this, R.string.personnal_no_update,
						Toast.LENGTH_SHORT).show();
			} else if(( !"".equals(kktv4Call.getVal("nick")) && "".equals(nick))  ||
				    (  !"".equals(kktv4Call.getVal("email") ) && ("".equals(email)) ) ||
					(  !"".equals(birthDay) && ("".equals(birthday)) )
					){
				// Emptying a field that the loaded profile had filled is refused. For example, a
				// stored email with an empty typed email shows this toast.
				Toast.makeText(this, R.string.personnal_no_update_null,
						Toast.LENGTH_SHORT).show();
			} else {
				// Reached only when at least one field changed and no filled field was emptied.
				saveInfo();
			}
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_LOADPERSONALINFO:
				// The reply is stored in the field so that the save checks can compare against it.
				// The local variable in the save branch shadows the field, so a save reply leaves
				// the loaded profile unchanged.
				kktv4Call = (Kktv4Call) msg.obj;
				setPersonalInfo(kktv4Call);
				break;
			case MSG_SAVEPERSONALINFO:
				Kktv4Call kktv4Call = (Kktv4Call) msg.obj;
				// A true result shows the failure toast and keeps the screen open for another try.
				if (kktv4Call.tryAlertError()) {
					// 保存失败
					Toast.makeText(getApplicationContext(),
							R.string.more_personal_action_text1,
							Toast.LENGTH_LONG).show();
				} else {
					// 保存成功
					Toast.makeText(getApplicationContext(),
							R.string.more_personal_action_text2,
							Toast.LENGTH_LONG).show();
					Intent intent1 = new Intent();
					intent1.setClass(PersonalInfo.this, KkyhMainActivity.class);
					intent1.putExtra("selected", 3);
					startActivity(intent1);
					finish();
				}
				break;
			}
		}
	};

	// 读取数据并加载在界面上
	public void loadInfo() {
		Kktv4Call v4call = new Kktv4Call("CardUser.Get");
		v4call.asyncSend(handler, MSG_LOADPERSONALINFO);
	}

	public void setPersonalInfo(Kktv4Call kktv4Call) {

		nickEditText.setText(kktv4Call.getVal("nick"));
		// userName is shown in the phone field and disabled; saveInfo does not send it.
		telNumEditText.setText(kktv4Call.getVal("userName"));
		telNumEditText.setEnabled(false);// 把编辑框的机能去掉
		emailEditText.setText(kktv4Call.getVal("email"));
		String birthday = kktv4Call.getVal("birthday");
		if (!birthday.equals("")) {
			// The birthday is parsed by fixed positions: characters 0 to 3 for the year, 5 to 6
			// for the month, 8 to 9 for the day, so it needs at least 10 characters. Month
			// characters "07" and day characters "04" give Bmonth 6, which the picker counts from
			// 0, and Bdate 4.
			int Byear = Integer.parseInt(birthday.substring(0, 4));
			int Bmonth = Integer.parseInt(birthday.substring(5, 7)) - 1;
			int Bdate = Integer.parseInt(birthday.substring(8, 10));
			birthDay = birthday.substring(0, 10);
			birthDialog = new DatePickerDialog(PersonalInfo.this, today, Byear,
					Bmonth, Bdate);
			String mMonth = (Bmonth + 1) + "";
			String mDay = Bdate + "";
			if (Bmonth < 9) {
				mMonth = "0" + (Bmonth + 1);
			}
			if (Bdate < 10) {
				mDay = "0" + Bdate;
			}
			String Bday = Byear + "-" + mMonth + "-" + mDay;
			birthText.setText(Bday);
		} else {
			// With no stored birthday, the picker and field start at today while birthDay stays
			// "".
			Date time = new Date();
			birthDialog = new DatePickerDialog(PersonalInfo.this, today,
					time.getYear() + 1900, time.getMonth(), time.getDate());
			String mMonth = (time.getMonth() + 1) + "";
			String mDay = time.getDate() + "";
			if (time.getMonth() < 9) {
				mMonth = "0" + (time.getMonth() + 1);
			}
			if (time.getDate() < 10) {
				mDay = "0" + time.getDate();
			}

			String birthday1 = (time.getYear() + 1900) + "-" + mMonth + "-"
					+ mDay;
			birthText.setText(birthday1);
		}
	}

	// 保存用户信息
	public void saveInfo() {
		// The fields are re-read here; birthday is sent in the yyyy-MM-dd form written by
		// setPersonalInfo or the picker.
		String birth = birthText.getText().toString();
		Kktv4Call v4call = new Kktv4Call("CardUser.SetInfo");
		v4call.pushReqVar("nick", nickEditText.getText().toString());
		v4call.pushReqVar("email", emailEditText.getText().toString());
		v4call.pushReqVar("birthday", birth);
		v4call.asyncSend(handler, MSG_SAVEPERSONALINFO);
	}

	// 获取指定日期距1970的毫秒数
	private long getTime(String user_time) {
		// Returns 0 when the text does not parse, so an unparsable birthday never counts as a
		// future date.
		long l = 0;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		try {
			Date d = format.parse(user_time);
			l = d.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return l;
	}

	private DatePickerDialog.OnDateSetListener today = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// The picker's month is counted from 0. Month index 0 with day 7 becomes "01" and
			// "07".
			String mMonth = (monthOfYear + 1) + "";
			String mDay = dayOfMonth + "";
			if (monthOfYear < 9) {
				mMonth = "0" + (monthOfYear + 1);
			}
			if (dayOfMonth < 10) {
				mDay = "0" + dayOfMonth;
			}
			String data = year + "-" + mMonth + "-" + mDay;
			// monthOfYear返回的不是当前数值，比如1月返回0，2月返回1
			birthText.setText(data);

		}
	};

}
