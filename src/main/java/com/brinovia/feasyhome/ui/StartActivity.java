/*
 * Splash screen that sets the app-wide toast style and shows the app version. After one second it
 * opens the login screen when no "userinfo" string is stored in SPUtils preferences, and the main
 * screen otherwise. In both cases it finishes itself, so Back does not return here.
 */
package com.brinovia.feasyhome.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.base.BaseActivity;

import java.util.Timer;
import java.util.TimerTask;

public class StartActivity extends BaseActivity {
    private TextView txt_ver;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BarUtils.transparentStatusBar(this);
        BarUtils.setStatusBarLightMode(this,true);
        setContentView(R.layout.startactivity);
        // Changes ToastUtils' shared default maker, so later default toasts anywhere in the app
        // use these background and gravity settings, placed 200dp up from the bottom.
        ToastUtils.getDefaultMaker().setBgColor(StartActivity.this.getColor(R.color.white));
        ToastUtils.getDefaultMaker().setBgResource(R.drawable.shap_white_circular);
        ToastUtils.getDefaultMaker().setGravity(Gravity.BOTTOM,0,ConvertUtils.dp2px(200));

        txt_ver=findViewById(R.id.txt_ver);
        txt_ver.setText("ver: "+ AppUtils.getAppVersionName());
        // The TimerTask runs on the Timer's own background thread, not the UI thread. A missing or
        // empty userinfo entry is treated as logged out.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(SPUtils.getInstance().getString("userinfo",""))){
                    Intent intent=new Intent(StartActivity.this,LoginActivity.class);
                    startActivity(intent);
                    finish();
                }else{
                    Intent intent=new Intent(StartActivity.this,MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        },1000);
    }
}
