/*
 * Settings screen for one panel device, passed in as a DevGroupBean: it renames the panel through
 * the server and sets its button brightness through the mesh SDK. A rename goes from a
 * SingleInputDialog to SetPanel, an OkHttp form POST whose result updates the shown name and the
 * bean on the UI thread. The brightness SeekBar updates its percent label while it moves and sends
 * one SetPanelBtnLight command when released. The setName field carries the entered name from the
 * dialog to the response callback.
 */
package com.brinovia.feasyhome.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.api.Api;
import com.brinovia.feasyhome.api.RequestOkhttp;
import com.brinovia.feasyhome.base.BaseActivity;
import com.brinovia.feasyhome.bean.DevGroupBean;
import com.brinovia.feasyhome.ui.dialog.LoadingDialog;
import com.brinovia.feasyhome.ui.dialog.SingleInputDialog;

import java.io.IOException;

import no.nordicsemi.android.mesh.fsdk.FscMeshSdk;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;

public class PanelDetailsSetActivity extends BaseActivity {
    private View view_status;//状态栏占位
    private RelativeLayout rela_back;//返回
    private RelativeLayout rela_panel_name;//修改面板名字
    private TextView txt_dev_name;//面板名
    private TextView txt_pro_ct;//亮度百分比
    private SeekBar seekbar_panel_light;//按钮亮度
    /**
     * Comes from the "devGroupBean" intent extra; onCreate reads its name straight away, so the
     * screen needs that extra to be present.
     */
    private DevGroupBean devGroupBean;
    /**
     * Written when OK is pressed and read later in SetPanel's response, so it holds the last name
     * entered in the dialog.
     */
    private String setName = "";//要修改的名字

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BarUtils.transparentStatusBar(this);
        BarUtils.setStatusBarLightMode(this, true);
        setContentView(R.layout.paneldetailssetactivity);

        view_status = findViewById(R.id.view_status);
        ViewGroup.LayoutParams linearParams = view_status.getLayoutParams();
        linearParams.height = BarUtils.getStatusBarHeight();
        view_status.setLayoutParams(linearParams);

        devGroupBean = (DevGroupBean) getIntent().getSerializableExtra("devGroupBean");

        rela_back = findViewById(R.id.rela_back);
        rela_back.setOnClickListener(listener);
        seekbar_panel_light = findViewById(R.id.seekbar_panel_light);
        seekbar_panel_light.setOnSeekBarChangeListener(barChangeListener_ct);
        txt_pro_ct = findViewById(R.id.txt_pro_ct);
        txt_dev_name = findViewById(R.id.txt_dev_name);
        txt_dev_name.setText(devGroupBean.getDevice_name());
        rela_panel_name = findViewById(R.id.rela_panel_name);
        rela_panel_name.setOnClickListener(listener);
    }

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == rela_back) {
                finish();
            } else if (v == rela_panel_name) {
                // The dialog is shown first and its title, hint and button texts are filled in
                // afterwards; the hint shows the current name.
                SingleInputDialog singleInputDialog = new SingleInputDialog(PanelDetailsSetActivity.this);
                singleInputDialog.show();
                singleInputDialog.txt_title.setText("重命名面板");
                singleInputDialog.edit_name.setHint(devGroupBean.getDevice_name());
                singleInputDialog.txt_ok.setText("确定");
                singleInputDialog.txt_cancler.setText("取消");
                singleInputDialog.txt_cancler.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        singleInputDialog.dismiss();
                    }
                });
                singleInputDialog.txt_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Leading and trailing spaces are trimmed before the checks, so a name
                        // made only of spaces counts as empty.
                        setName = singleInputDialog.edit_name.getText().toString().trim();
                        // An empty name only shows a toast and leaves the dialog open for another
                        // try.
                        if (TextUtils.isEmpty(setName)) {
                            ToastUtils.showLong("面板名称不能为空。");
                        } else {
                            // An unchanged name closes the dialog without sending any request.
                            if (setName.equals(devGroupBean.getDevice_name())) {
                                singleInputDialog.dismiss();
                            } else {
                                singleInputDialog.dismiss();
                                //要修改的请求
                                FormBody.Builder builder = new FormBody.Builder();
                                // The form resends the panel's current mac, enable, percent and
                                // family_id together with the new device_name; only the name
                                // differs from the bean.
                                builder.add("mac", devGroupBean.getMac());
                                builder.add("enable", devGroupBean.getEnable() + "");
                                builder.add("percent", devGroupBean.getPercent() + "");
                                builder.add("device_name", setName);
                                builder.add("family_id", devGroupBean.getFamily_id() + "");
                                // The loading dialog appears before the request is queued; both
                                // callbacks dismiss it.
                                LoadingDialog.getInstance().Show(PanelDetailsSetActivity.this, "正在保存...");
                                SetPanel(builder);
                            }
                        }
                    }
                });
            }
        }
    };

    /**
     * 调节亮度的进度条监听
     */
    SeekBar.OnSeekBarChangeListener barChangeListener_ct = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Runs on every progress change, including during a drag, so the label follows the
            // thumb; no command is sent from here.
            txt_pro_ct.setText(progress + "%");
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The command is sent once, on release; the progress is narrowed to a byte, so a
            // progress of 75 is sent as 0x4B.
            byte btnLight = (byte) (seekBar.getProgress() & 0xFF);
            FscMeshSdk.getApi2().SetPanelBtnLight(devGroupBean.getDestination(), btnLight);
        }
    };

    /**
     * 修改面板名字请求
     *
     * @param builder
     */
    private void SetPanel(FormBody.Builder builder) {
        // Each callback first dismisses the loading dialog shown before the call, so it closes
        // whether the request fails or returns.
        RequestOkhttp.getInstance().PostBody(Api.setPanel, builder, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LoadingDialog.getInstance().Dismiss();
                ToastUtils.showShort("网络异常，请稍后再试");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                LoadingDialog.getInstance().Dismiss();
                // The body is read once here, outside the UI runnable, and the captured string is
                // parsed inside it.
                String str = response.body().string();
                Log.e("vvv", "=======修改按钮名称======" + str);
                // The view and bean updates are posted through runOnUiThread so they happen on the
                // main thread.
                PanelDetailsSetActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // If the body is not a JSON object with code and msg, the catch leaves
                            // the name and the screen unchanged and shows no toast.
                            JSONObject jsonObject = JSON.parseObject(str);
                            // Code 1 means success; only then are the shown name and the bean's
                            // name updated, while the server message is shown as a toast in every
                            // case.
                            if (jsonObject.getIntValue("code") == 1) {
                                txt_dev_name.setText(setName);
                                devGroupBean.setDevice_name(setName);
                            }
                            ToastUtils.showLong(jsonObject.getString("msg"));
                        } catch (Exception e) {

                        }
                    }
                });
            }
        });
    }
}
