/*
 * Displays the user agreement as a remote web page in a WebView, under a spacer as tall as the
 * transparent status bar, with a back control that closes the screen.
 */
package com.brinovia.feasyhome.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.blankj.utilcode.util.BarUtils;
import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.base.BaseActivity;

public class UserAgreementActivity extends BaseActivity {

    private View view_status;
    private RelativeLayout rela_back;
    private WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BarUtils.transparentStatusBar(this);
        BarUtils.setStatusBarLightMode(this, true);
        setContentView(R.layout.useragreementactivity);

        view_status = findViewById(R.id.view_status);
        ViewGroup.LayoutParams layoutParams = view_status.getLayoutParams();
        layoutParams.height = BarUtils.getStatusBarHeight();
        view_status.setLayoutParams(layoutParams);
        rela_back = findViewById(R.id.rela_back);
        rela_back.setOnClickListener(listener);

        webview = findViewById(R.id.webview);
        // Wide viewport plus overview mode fit the page width to the screen, and zoom with
        // built-in controls lets the user enlarge small text.
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setBuiltInZoomControls(true);
        // The address is fixed, so the text shown depends on what the remote host serves and needs
        // network access.
        webview.loadUrl("https://docs.vendor.example/file/agreement/home/userAgreement.html");
    }

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The listener is attached only to the back control, so any click it gets finishes the
            // activity.
            if (view == rela_back) {
                finish();
            }
        }
    };


}
