/*
 * Shows the privacy agreement page in a WebView below a status-bar spacer, with a back control
 * that closes the screen.
 */
package com.brinovia.feasyhome.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.blankj.utilcode.util.BarUtils;
import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.base.BaseActivity;

public class PrivacyActivity extends BaseActivity {

    private View view_status;//状态栏占位
    private RelativeLayout rela_back;//返回键
    private WebView webview;//网页

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BarUtils.transparentStatusBar(this);
        BarUtils.setStatusBarLightMode(this, true);
        setContentView(R.layout.privacyactivity);

        view_status = findViewById(R.id.view_status);
        // The spacer takes the status bar height so the page starts below the transparent status
        // bar.
        ViewGroup.LayoutParams linearParams = view_status.getLayoutParams();
        linearParams.height = BarUtils.getStatusBarHeight();
        view_status.setLayoutParams(linearParams);

        rela_back = findViewById(R.id.rela_back);
        rela_back.setOnClickListener(listener);

        webview = findViewById(R.id.webview);
        WebSettings webSettings = webview.getSettings();
        // A wide viewport with overview mode scales the page to the screen width, and the zoom
        // settings let the user pinch to zoom.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webview.loadUrl("https://docs.example/file/agreement/home/privacyAgreement.html");
    }

    /**
     * Only the back control is registered with this listener.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == rela_back) {
                finish();
            }
        }
    };
}
