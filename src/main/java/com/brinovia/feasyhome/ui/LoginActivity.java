/*
 * Drives the sign-in screen. onCreate binds the views and sends four clickable views to one shared
 * listener, which checks the input before calling GetCaptcha or Login. Both network methods
 * disable the view that started them, post a form through RequestOkhttp, and use runOnUiThread so
 * their view updates run on the UI thread whatever thread the callback arrives on. The
 * countDownTimer field is created by GetCaptcha and cancelled by onDestroy.
 */
package com.brinovia.feasyhome.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.api.Api;
import com.brinovia.feasyhome.api.RequestOkhttp;
import com.brinovia.feasyhome.base.BaseActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;

/**
 * Login by phone number and SMS code: "获取验证码" asks the server to send a code (getCaptcha),
 * "登录" checks it on the server (mobilelogin), keeps the returned user info with its token as SP
 * "userinfo" and goes to the main screen.
 */
public class LoginActivity extends BaseActivity {
    private EditText edit_phone;
    private EditText edit_yzm;
    private TextView txt_yzm;
    private Button btn_login;
    private CheckBox checkbox;
    private TextView txt_yh;
    private TextView txt_ys;
    /**
     * Set only when the server accepts a code request. It stays null until then, which is why
     * onDestroy checks it before cancelling.
     */
    private CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the status bar transparent so the layout draws under it, with light-mode status
        // bar icons.
        BarUtils.transparentStatusBar(this);
        BarUtils.setStatusBarLightMode(this, true);
        setContentView(R.layout.loginactivity);

        edit_phone = findViewById(R.id.edit_phone);
        edit_yzm = findViewById(R.id.edit_yzm);
        txt_yzm = findViewById(R.id.txt_yzm);
        btn_login = findViewById(R.id.btn_login);
        checkbox = findViewById(R.id.checkbox);
        txt_yh = findViewById(R.id.txt_yh);
        txt_ys = findViewById(R.id.txt_ys);

        // These four views share one listener that tells them apart by identity. The checkbox and
        // both edit fields get no click handling.
        txt_yzm.setOnClickListener(listener);
        btn_login.setOnClickListener(listener);
        txt_yh.setOnClickListener(listener);
        txt_ys.setOnClickListener(listener);
    }

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Read and trimmed on every click, whatever view was hit, but only the code button and
            // the login button use it.
            String phone = edit_phone.getText().toString().trim();
            if (v == txt_yzm) {
                // Only the length is checked: exactly 11 characters after trimming. For example, "
                // 12345678901 " passes, while 10 or 12 characters fail, and the characters
                // themselves are never checked.
                if (phone.length() != 11) {
                    ToastUtils.showShort("请输入正确的手机号");
                    return;
                }
                GetCaptcha(phone);
            } else if (v == btn_login) {
                String code = edit_yzm.getText().toString().trim();
                // Checks run in order (phone, non-blank code, consent) and only the first failing
                // one shows a toast.
                if (phone.length() != 11) {
                    ToastUtils.showShort("请输入正确的手机号");
                } else if (TextUtils.isEmpty(code)) {
                    ToastUtils.showShort("请输入验证码");
                } else if (!checkbox.isChecked()) {
                    ToastUtils.showShort("请先阅读并同意用户协议和隐私政策");
                } else {
                    Login(phone, code);
                }
            } else if (v == txt_yh) {
                startActivity(new Intent(LoginActivity.this, UserAgreementActivity.class));
            } else if (v == txt_ys) {
                startActivity(new Intent(LoginActivity.this, PrivacyActivity.class));
            }
        }
    };

    /** Asks for an SMS code; on success the button counts down 60 s before it can ask again. */
    private void GetCaptcha(String phone) {
        // Disabled before the request so repeated taps cannot send several requests. It is enabled
        // again on a network failure, on a reply whose code is not 1, or when the timer finishes.
        txt_yzm.setEnabled(false);
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("mobile", phone);
        RequestOkhttp.getInstance().PostBody(Api.getCaptcha, builder, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    txt_yzm.setEnabled(true);
                    ToastUtils.showShort("网络异常，请稍后再试");
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read and parsed on the callback's thread, and only the parsed object
                // is passed to the UI thread.
                JSONObject jsonObject = JSON.parseObject(response.body().string());
                runOnUiThread(() -> {
                    // The server's message is shown whether the request succeeded or not.
                    ToastUtils.showShort(jsonObject.getString("msg"));
                    // A code of 1 means success. getIntValue gives 0 when the key is missing, so a
                    // reply without a code counts as failure.
                    if (jsonObject.getIntValue("code") == 1) {
                        // 60000 ms in 1000 ms ticks. Each tick shows the remaining whole seconds,
                        // e.g. 59990 ms / 1000 = 59, shown as "59s", because integer division
                        // drops the remainder.
                        countDownTimer = new CountDownTimer(60000, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                txt_yzm.setText(millisUntilFinished / 1000 + "s");
                            }

                            @Override
                            public void onFinish() {
                                // Restores the label and lets the user ask for a new code.
                                txt_yzm.setText("获取验证码");
                                txt_yzm.setEnabled(true);
                            }
                        }.start();
                    } else {
                        txt_yzm.setEnabled(true);
                    }
                });
            }
        });
    }

    /** Logs in with the code; the server's data.userinfo (token, nickname, avatar, mobile) is kept as SP "userinfo". */
    private void Login(String phone, String code) {
        // Disabled while the request runs, and enabled again on failure or on any reply.
        btn_login.setEnabled(false);
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("mobile", phone);
        builder.add("captcha", code);
        RequestOkhttp.getInstance().PostBody(Api.Login, builder, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    btn_login.setEnabled(true);
                    ToastUtils.showShort("网络异常，请稍后再试");
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                JSONObject jsonObject = JSON.parseObject(response.body().string());
                runOnUiThread(() -> {
                    // Enabled before the branch, so after a rejected code the user can try again.
                    btn_login.setEnabled(true);
                    if (jsonObject.getIntValue("code") == 1) {
                        // Stores data.userinfo as a string under the key userinfo. The third
                        // argument true makes SPUtils commit synchronously, so the value is
                        // written before MainActivity starts.
                        SPUtils.getInstance().put("userinfo", jsonObject.getJSONObject("data").getString("userinfo"), true);
                        startActivity(new Intent(LoginActivity.this, MainActivity.class));
                        // Removes this screen so Back from the main screen does not return to
                        // login.
                        finish();
                    } else {
                        ToastUtils.showShort(jsonObject.getString("msg"));
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so it no longer updates the views of a destroyed activity.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
}
