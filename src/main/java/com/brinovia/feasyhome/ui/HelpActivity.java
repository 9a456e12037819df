/*
 * Shows the help center page in a WebView below a spacer sized to the status bar, with a back
 * button that closes the screen.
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

//帮助中心
public class HelpActivity extends BaseActivity {
    private WebView webview;
    private RelativeLayout rela_back;
    private View view_status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BarUtils.transparentStatusBar(this);
        BarUtils.setStatusBarLightMode(this, true);
        setContentView(R.layout.helpactivity);

        // The spacer takes the status bar's height because the status bar is made transparent
        // above it.
        view_status = findViewById(R.id.view_status);
        ViewGroup.LayoutParams params = view_status.getLayoutParams();
        params.height = BarUtils.getStatusBarHeight();
        view_status.setLayoutParams(params);
        rela_back = findViewById(R.id.rela_back);
        rela_back.setOnClickListener(listener);
        webview = findViewById(R.id.webview);
//        支持网页的viewport设置
        webview.getSettings().setUseWideViewPort(true);
//        设置默认加载的可视范围是自适应手机屏幕
        webview.getSettings().setLoadWithOverviewMode(true);
        // Zoom is turned on along with the built-in zoom controls, so a page fitted to the screen
        // width can still be enlarged.
        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setBuiltInZoomControls(true);//显示放大缩小
        // The page is loaded once, at creation.
        webview.loadUrl("https://api.vendor.example/app/index/Article/helpCenter");
    }

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == rela_back)
                finish();
        }
    };
}
