/*
 * Shows the room-creation layout below a status-bar spacer; only the back button is wired up, and
 * it closes the activity.
 */
package com.brinovia.feasyhome.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.blankj.utilcode.util.BarUtils;
import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.base.BaseActivity;

public class CreateRoomActivity extends BaseActivity {
    private RelativeLayout rela_back;
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == rela_back){
                finish();
            }
        }
    };
    private View view_status;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BarUtils.transparentStatusBar(this);
        BarUtils.setStatusBarLightMode(this, true);
        setContentView(R.layout.createroomactivity);
        // Because the status bar is made transparent, the content would draw beneath it, so this
        // spacer is given exactly the bar's height to push the layout down.
        view_status = findViewById(R.id.view_status);
        ViewGroup.LayoutParams layoutParams = view_status.getLayoutParams();
        layoutParams.height = BarUtils.getStatusBarHeight();
        view_status.setLayoutParams(layoutParams);
        rela_back = findViewById(R.id.rela_back);
        rela_back.setOnClickListener(listener);
    }
}
