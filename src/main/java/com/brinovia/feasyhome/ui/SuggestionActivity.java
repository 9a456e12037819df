/*
 * Collects a feedback title and body, posts them as the form fields "title" and "content" to the
 * feedback endpoint through the shared OkHttp request helper, and closes the screen once a success
 * dialog is dismissed. A single click listener serves both the back control and the submit
 * control. A loading dialog is shown before the request and dismissed in both the failure and
 * response callbacks. The response is read on the network thread, then parsed and turned into
 * dialog updates on the main thread.
 */
package com.brinovia.feasyhome.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.api.Api;
import com.brinovia.feasyhome.api.RequestOkhttp;
import com.brinovia.feasyhome.base.BaseActivity;
import com.brinovia.feasyhome.ui.dialog.LoadingDialog;
import com.brinovia.feasyhome.ui.dialog.TipsDialogOne;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;

public class SuggestionActivity extends BaseActivity {

    private View view_status;
    private RelativeLayout rela_back;


    private EditText edit_1;
    private EditText edit_2;
    private TextView txt_conmit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BarUtils.transparentStatusBar(this);
        BarUtils.setStatusBarLightMode(this, true);
        setContentView(R.layout.suggestionactivity);

        // The status bar is made transparent above, so this spacer is sized to the status bar
        // height to keep the layout content from sitting under it.
        view_status = findViewById(R.id.view_status);
        ViewGroup.LayoutParams layoutParams = view_status.getLayoutParams();
        layoutParams.height = BarUtils.getStatusBarHeight();
        view_status.setLayoutParams(layoutParams);
        rela_back = findViewById(R.id.rela_back);
        rela_back.setOnClickListener(listener);

        edit_1 = findViewById(R.id.edit_1);
        edit_2 = findViewById(R.id.edit_2);
        txt_conmit = findViewById(R.id.txt_conmit);
        txt_conmit.setOnClickListener(listener);
    }

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Views are matched by reference, so one listener instance can route clicks from both
            // registered views.
            if (view == rela_back) {
                finish();
            } else if (view == txt_conmit) {
                // The title is checked before the body, so when both are empty only the title
                // prompt appears.
                if (TextUtils.isEmpty(edit_1.getText().toString())) {
                    ToastUtils.showLong("请输入反馈标题！");
                } else if (TextUtils.isEmpty(edit_2.getText().toString())) {
                    ToastUtils.showLong("请输入反馈内容！");
                } else {
                    // The loading dialog is a shared instance; each callback path below dismisses
                    // it, so it is closed whether the request fails or gets a response.
                    LoadingDialog.getInstance().Show(SuggestionActivity.this, "正在提交...");
                    final FormBody.Builder builder = new FormBody.Builder();
                    builder.add("title", edit_1.getText().toString());
                    builder.add("content", edit_2.getText().toString());
                    RequestOkhttp.getInstance().PostBody(Api.feedback, builder, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // Failures are only logged; the user sees the loading dialog close and
                            // nothing else.
                            Log.e("vvv", "=======提交反馈失败======" + e.toString());
                            LoadingDialog.getInstance().Dismiss();
                        }

                        @Override
                        public void onResponse(Call call, final Response response) throws IOException {
                            // The body is read once into a final string here, on the OkHttp
                            // callback thread, so the UI runnable can use it after the response
                            // has been consumed.
                            final String res = response.body().string();
                            Log.e("vvv", "=======提交反馈======" + res);
                            LoadingDialog.getInstance().Dismiss();
                            // The dialog and its views are created and changed on the main thread,
                            // which Android requires for view access.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        JSONObject jsonObject = JSON.parseObject(res);
                                        // getIntValue yields 0 when "code" is missing, so only an
                                        // explicit 1 counts as success; any other value leaves the
                                        // screen open with no message.
                                        if (jsonObject.getIntValue("code") == 1) {
                                            final TipsDialogOne tipsDialogOne = new TipsDialogOne(SuggestionActivity.this);
                                            tipsDialogOne.show();
                                            tipsDialogOne.txt_title.setText("提交成功！");
                                            tipsDialogOne.txt_cancler.setText("返回");
                                            // Every way of dismissing the dialog, including the
                                            // back key, ends up finishing the activity.
                                            tipsDialogOne.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {
                                                    finish();
                                                }
                                            });
                                            // The button only dismisses; finishing is left to the
                                            // dismiss listener so both paths share one exit.
                                            tipsDialogOne.txt_cancler.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    tipsDialogOne.dismiss();
                                                }
                                            });
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        }
                    });
                }
            }
        }
    };
}
