/*
 * Shows the installed app's name and version under a transparent status bar, with a back button
 * that closes the screen.
 */
package com.brinovia.feasyhome.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.BarUtils;
import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.base.BaseActivity;

/**
 * About screen: the app's name and version, read from the installed package.
 */
public class AboutUsActivity extends BaseActivity {

    private View view_status;
    private RelativeLayout rela_back;
    private TextView txt_name, txt_ver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bar is made transparent and given dark icons for a light background before the
        // layout is set, so the content draws under it.
        BarUtils.transparentStatusBar(this);
        BarUtils.setStatusBarLightMode(this, true);
        setContentView(R.layout.aboutusactivity);

        view_status = findViewById(R.id.view_status);
        // The spacer takes the status bar height, because the bar is transparent.
        ViewGroup.LayoutParams layoutParams = view_status.getLayoutParams();
        layoutParams.height = BarUtils.getStatusBarHeight();
        view_status.setLayoutParams(layoutParams);
        rela_back = findViewById(R.id.rela_back);
        rela_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        txt_name = findViewById(R.id.txt_name);
        txt_ver = findViewById(R.id.txt_ver);
        // Both values are read from the installed package each time the screen is created, so a
        // new install shows its own version with no code change.
        txt_name.setText(AppUtils.getAppName());
        // The version name gets a literal V prefix, so a version name of 1.2.0 appears after the
        // label as V1.2.0.
        txt_ver.setText("版本号：V" + AppUtils.getAppVersionName());
    }
}
