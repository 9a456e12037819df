/*
 * Opens a QR scanner and hands off the first scanned text that contains "share_id" to
 * JoinFamilyActivity as the "str_data" extra, then closes itself. Any other result shows a retry
 * toast, and the preview restarts so the user can scan again. The activity forwards its onResume
 * and onPause calls to the scanner view, and a spacer view at the top is sized to the status bar
 * height.
 */
package com.brinovia.feasyhome.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.base.BaseActivity;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.mylhyl.zxing.scanner.OnScannerCompletionListener;
import com.mylhyl.zxing.scanner.ScannerView;

public class ScanQrActivity extends BaseActivity {

    private View view_status;
    private RelativeLayout rela_back;
    /**
     * The only click it acts on is the back container, which closes the screen.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v==rela_back)
                finish();
        }
    };
    private ScannerView scanner_view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //状态栏设置透明
        BarUtils.transparentStatusBar(this);
        BarUtils.setStatusBarLightMode(this,true);//传入想要设置的Activity
        setContentView(R.layout.scanqractivity);
        view_status = findViewById(R.id.view_status);
        ViewGroup.LayoutParams params = view_status.getLayoutParams();//获取控件的LayoutParams对象
        // The spacer takes the status bar's height so content starts below the transparent status
        // bar.
        params.height = BarUtils.getStatusBarHeight();//给控件的params的high重新赋值
        view_status.setLayoutParams(params);

        rela_back = findViewById(R.id.rela_back);
        rela_back.setOnClickListener(listener);

        scanner_view = findViewById(R.id.scanner_view);
        scanner_view.setOnScannerCompletionListener(new OnScannerCompletionListener() {
            @Override
            public void onScannerCompletion(Result result, ParsedResult parsedResult, Bitmap bitmap) {
                String str_data = result.getText();
                Log.e("vvvv","==========="+"扫码结果========"+str_data);
                // This is a plain substring test, so "x?share_id=7" is accepted and any text
                // without "share_id" anywhere is rejected.
                if(str_data.indexOf("share_id")==-1){
                    ToastUtils.showShort("请重新扫描！");
                    // The preview resumes after 1000 ms so that another code can be scanned.
                    scanner_view.restartPreviewAfterDelay(1000);//重新开启预览
                }else{
                    Intent intent=new Intent(ScanQrActivity.this, JoinFamilyActivity.class);
                    intent.putExtra("str_data",str_data);
                    startActivity(intent);
                    // Finishing here means returning from JoinFamilyActivity skips the scanner
                    // instead of reopening it.
                    finish();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        // The scanner view follows the activity's resume and pause so the preview only runs while
        // the screen is in the foreground.
        scanner_view.onResume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        scanner_view.onPause();
        super.onPause();
    }

}
