/*
 * Runs a password reset in steps: the first panel takes a phone number, and the second takes the
 * SMS code and the new password twice. Clicking getCode checks the number and sends a membership
 * lookup; if its reply in handler has a positive total, the SMS token request follows, and that
 * reply stores reqKey and swaps to the second panel. submitCode checks the inputs locally and then
 * sends the reset with phoneNumber, reqKey and codeStr, so the earlier steps must have filled
 * them. stepFlag and flag are shared by the listeners, the handler and onBackPressed, and they
 * decide which panel the back key returns to.
 */
package com.welmelor.set;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welmelor.basic.BasicActivity;
import com.welmelor.nv.Kktv4Call;
import com.welmelor.nv.R;
import com.welmelor.util.KKLog;

/**
 * 忘记密码
 */
public class ResetActivity extends BasicActivity {

    private static String TAG = "RegisterActivity";
    /**
     * Message codes: each request passes one to asyncSend, and handleMessage switches on it to
     * know which reply arrived, so the three values must stay distinct.
     */
    private final static int MSG_LOADISREGISTER = 10;
    private final static int MSG_LOADCODE = 11;
    private final static int MSG_RESETSUCCESS = 12;
    private ImageButton resetBack;//返回键
    private LinearLayout first;//第一步
    private LinearLayout secoud;//第二步
    private Button getCode;//获取验证码
    private TextView secondShow;//验证码发送说明
    private EditText phoneText;//输入手机号
    private String reqKey;//验证码请求的key, 重置时与输入的验证码一起交给服务器核对
    private Button submitCode;//确定
    /**
     * Trimmed verification code captured by the submitCode click and sent as verifyCode by
     * resetPassword; it is null until the first submit.
     */
    private String codeStr;
    private EditText codeText;//输入的验证码
    private Button submitButton;//确定注册
    private EditText passwordText;//输入密码
    private EditText passwordText2;//再次输入
    /**
     * Six to eight ASCII digits; it is checked after the length checks, so in practice it rejects
     * non-digit characters, e.g. "12ab56" passes the length check at 6 characters but fails here.
     */
    private String passregex = "^[0-9]{6,8}$";//密码的限制
    private LinearLayout third;//第三步
    private TextView firstTextView;//第一个提示
    private TextView secoudTextView;//第二个提示
    private TextView thirdTextView;//第三个提示
    /**
     * 两次密码
     */
    private String password1;
    private String password2;
    /**
     * Starts at 1; in this class only the MSG_LOADCODE reply raises it and onBackPressed lowers
     * it, so it tracks which panel is showing.
     */
    private int stepFlag = 1;//状态标志
    /**
     * Captured by the getCode click before validation; resetPassword sends it as userName, so it
     * keeps the number from the last click even if the field is edited afterwards.
     */
    private String phoneNumber = "";
    /**
     * Eleven digits: a three-digit prefix from the listed set or any value from 200 to 999, then
     * eight digits. For example 13812345678 matches, while 17012345678 does not because 17 is not
     * listed.
     */
    private String regex = "^(120|13[0-9]|14[0-9]|15[0-9]|18[0-9]|[2-9][0-9]{2})[0-9]{8}$";
    private long time;
    /**
     * Time of the last accepted lookup in milliseconds; because it starts at 0, the first click
     * always passes the 60 000 ms gap check.
     */
    private long lastCodeTime = 0;
    /**
     * 号码类型标志：1 表示号码以1开头，2 表示不以1开头
     */
    private int flag = 1;

    /**
     * 是否存在
     */
    private void loadIsRegister(String phone) {
        // Lookup sent before any code request; in handleMessage, the total field of its reply
        // decides whether an SMS code is requested.
        Kktv4Call v4call = new Kktv4Call("Common.Order");
        v4call.pushReqVar("copNo", "2318");
        v4call.pushReqVar("apiName2", "Member.Req");
        v4call.pushReqVar("mobile", phone);
        v4call.asyncSend(handler, MSG_LOADISREGISTER);
    }

    /**
     * 验证码
     */
    private void loadRegisterCode(String phone) {

        // Requests an SMS token for phone; the reply carries the reqKey that resetPassword later
        // sends back with the typed code.
        Kktv4Call v4call = new Kktv4Call("Common.SMSToken");
        v4call.pushReqVar("masterType", "38");
        v4call.pushReqVar("masterNo", phone);
        v4call.pushReqVar("mobile", phone);
        v4call.asyncSend(handler, MSG_LOADCODE);
    }

    private void resetPassword(String password) {

        // Sends the reqKey from the token reply together with the code from the submit click; if
        // no token reply has arrived yet, reqKey is still null.
        Kktv4Call v4call = new Kktv4Call("Common.Order");
        v4call.pushReqVar("copNo", "2318");
        v4call.pushReqVar("apiName2", "CardUser.PinReset");
        v4call.pushReqVar("userName", phoneNumber);
        v4call.pushReqVar("newPin", password);
        v4call.pushReqVar("reqKey", reqKey);
        v4call.pushReqVar("verifyCode", codeStr);
        v4call.asyncSend(handler, MSG_RESETSUCCESS);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.reset);
        // findView must run before clickView, since the listeners are attached to the views it
        // looks up.
        findView();
        setView();
        clickView();
    }

    @Override
    public void findView() {
        resetBack = (ImageButton) findViewById(R.id.reset_back);
        first = (LinearLayout) findViewById(R.id.reset_first_layout);
        secoud = (LinearLayout) findViewById(R.id.reset_secound_layout);
        getCode = (Button) findViewById(R.id.reset_get_code);
        secondShow = (TextView) findViewById(R.id.reset_second_show);
        phoneText = (EditText) findViewById(R.id.reset_number);
        submitCode = (Button) findViewById(R.id.reset_code_submit);
        codeText = (EditText) findViewById(R.id.reset_code);
        submitButton = (Button) findViewById(R.id.register_submit);
        passwordText = (EditText) findViewById(R.id.reset_password);
        passwordText2 = (EditText) findViewById(R.id.reset_repassword);
    }

    @Override
    public void setView() {

    }

    @Override
    public void clickView() {
        /**
         * --返回键
         */
        resetBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();

            }
        });
        /**
         * 号码监控
         */
        phoneText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the field rather than s, trimmed, and looks only at its first character;
                // an empty field leaves the previous label and flag in place.
                String phoneStr = phoneText.getText().toString().trim();

                int length = phoneStr.length();
                if (length > 0) {
                    String frist = phoneStr.substring(0, 1);
                    // A first character other than 1 sets flag to 2, which stops the getCode click
                    // from sending anything and changes how onBackPressed steps back.
                    if (!"1".equals(frist)) {
                        getCode.setText(R.string.reset_title);
                        flag = 2;
                    } else {
                        getCode.setText(R.string.register_get_code);
                        flag = 1;
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        /**
         * 获取验证码
         */
        getCode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {


                // Not trimmed here, unlike in the watcher, so " 13812345678" sets flag to 1 there
                // but fails the regex on click.
                phoneNumber = phoneText.getText().toString();
                if ("".equals(phoneNumber)) {
                    Toast.makeText(ResetActivity.this, R.string.login_no_account_toast,
                            Toast.LENGTH_LONG).show();
                    phoneText.requestFocus();
                    return;
                }
                if (!phoneNumber.matches(regex)) {
                    Toast.makeText(ResetActivity.this, R.string.login_account_no_match, Toast.LENGTH_LONG).show();
                    phoneText.requestFocus();
                    return;
                }
                // With flag 2, a number that passes both checks still sends nothing.
                if (flag == 1) {
                    time = System.currentTimeMillis();
                    // Allows one lookup per 60 seconds. lastCodeTime is set as soon as the lookup
                    // is sent, so a click 30 000 ms later gets the register_after toast even if
                    // that lookup failed.
                    if ((time - lastCodeTime) > 60 * 1000) {
                        lastCodeTime = time;
                        loadIsRegister(phoneNumber);
                    } else {
                        Toast.makeText(ResetActivity.this, R.string.register_after,
                                Toast.LENGTH_LONG).show();
                    }
                }

            }
        });
        /*
         * 确定验证码
         */
        submitCode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // All three fields are read before any check, so codeStr and the passwords hold
                // the latest input even when a check below stops the submit.
                codeStr = codeText.getText().toString().trim();
                password1 = passwordText.getText().toString().trim();
                password2 = passwordText2.getText().toString().trim();

                if ("".equals(codeStr)) {
                    Toast.makeText(ResetActivity.this, R.string.register_code_toast,
                            Toast.LENGTH_LONG).show();
                    codeText.requestFocus();
                    return;
                }
                if ("".equals(password1)) {
                    Toast.makeText(ResetActivity.this, R.string.register_password_toast,
                            Toast.LENGTH_LONG).show();
                    passwordText.requestFocus();
                    return;
                }
                if ("".equals(password2)) {
                    Toast.makeText(ResetActivity.this, R.string.register_password_toast_again,
                            Toast.LENGTH_LONG).show();
                    passwordText2.requestFocus();
                    return;
                }
                // The length checks come before the equality check, so "12345" is reported as too
                // short even if the second entry differs.
                if (password1.length() < 6 || password1.length() > 8) {
                    Toast.makeText(ResetActivity.this, R.string.register_password_length,
                            Toast.LENGTH_LONG).show();
                    passwordText.requestFocus();
                    return;
                }
                if (password2.length() < 6 || password2.length() > 8) {
                    Toast.makeText(ResetActivity.this, R.string.register_password_length,
                            Toast.LENGTH_LONG).show();
                    passwordText2.requestFocus();
                    return;
                }
                if (!password1.equals(password2)) {
                    Toast.makeText(ResetActivity.this, R.string.register_password_wrong,
                            Toast.LENGTH_LONG).show();
                    passwordText2.requestFocus();
                    return;
                }
                if (!password1.matches(passregex)) {
                    Toast.makeText(ResetActivity.this, R.string.register_password_regex,
                            Toast.LENGTH_LONG).show();
                    passwordText.requestFocus();
                    return;
                }

                // Only password1 is sent; its equality with password2 was checked just above.
                resetPassword(password1);
            }
        });

    }

    /**
     * 异步回调方法
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_LOADCODE:
                    // msg.obj carries the call object; its code is logged, and the reply values
                    // are read from it.
                    Kktv4Call v4call2 = (Kktv4Call) msg.obj;
                    KKLog.e(ResetActivity.this, TAG, "Async Return " + v4call2.code);
                    // When tryAlertError returns true the handler returns at once, leaving the
                    // panels and stepFlag unchanged.
                    if (v4call2.tryAlertError()) {
                        return;
                    }
                    reqKey = v4call2.getVal("reqKey");
                    // The mask uses the current field text rather than phoneNumber: 13812345678 is
                    // shown as 138****5678.
                    String phone = phoneText.getText().toString();
                    first.setVisibility(View.GONE);
                    secoud.setVisibility(View.VISIBLE);
                    secondShow.setText(getString(R.string.register_send_code) + phone.substring(0, 3)
                            + "****" + phone.substring(7));
                    // Moves from step 1 to step 2; onBackPressed relies on this value to return to
                    // the number panel.
                    stepFlag++;

                    break;
                case MSG_LOADISREGISTER:
                    // Stays 0 when total is missing or not an integer, since parseInt then throws;
                    // that case is treated as no account and shows login_register_no_message.
                    int total = 0;
                    v4call2 = (Kktv4Call) msg.obj;
                    KKLog.e(ResetActivity.this, TAG, "Async Return " + v4call2.code);
                    if (v4call2.tryAlertError()) {
                        return;
                    }

                    try {
                        total = Integer.parseInt(v4call2.getVal("total"));
                    } catch (NumberFormatException e) {

                        e.printStackTrace();
                    }

                    if (total > 0) {
                        // Reads the field again instead of phoneNumber, so edits made while the
                        // lookup was pending go into the SMS request.
                        String phone1 = phoneText.getText().toString();
                        loadRegisterCode(phone1);
                    } else {
                        Toast.makeText(ResetActivity.this, R.string.login_register_no_message,
                                Toast.LENGTH_SHORT).show();
                    }

                    break;
                case MSG_RESETSUCCESS:
                    v4call2 = (Kktv4Call) msg.obj;
                    KKLog.e(ResetActivity.this, TAG, "Async Return " + v4call2.code);
                    if (v4call2.tryAlertError()) {
                        return;
                    }
                    Toast.makeText(ResetActivity.this, R.string.reset_success, Toast.LENGTH_SHORT)
                            .show();
                    // The screen closes only after tryAlertError accepts the reply; on an error
                    // the user stays on the second panel and can submit again.
                    finish();
                    break;
                default:
                    break;
            }
        }

    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
    }

    @Override
    public void onBackPressed() {

        // flag comes from the first character typed, not from how far the flow has got.
        if (flag == 1) {
            // Step 2 is reached only after a code reply; back shows the number panel again and
            // lowers the step, so a second back leaves the screen.
            if (stepFlag == 2) {
                stepFlag--;
                first.setVisibility(View.VISIBLE);
                secoud.setVisibility(View.GONE);
            } else if (stepFlag == 3) {
                stepFlag--;
                secoud.setVisibility(View.VISIBLE);
                third.setVisibility(View.GONE);
            } else if (stepFlag == 1) {

                super.onBackPressed();
            }
        } else {
            // With flag 2 only steps 3 and 1 react: step 3 jumps straight to the first panel, and
            // at step 2 the back key does nothing.
            if (stepFlag == 3) {
                stepFlag = stepFlag - 2;
                first.setVisibility(View.VISIBLE);
                third.setVisibility(View.GONE);
            } else if (stepFlag == 1) {
                super.onBackPressed();
            }
        }

    }
}
