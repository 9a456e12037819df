/*
 * Lets the user set a curtain open percent with a seek bar and save the group into the scene
 * passed in the intent. On save, the scene number, group address and percent go to the mesh
 * devices through FscMeshSdk first, and then the group is posted to the server's joinSceneGroup
 * endpoint. The device call does not wait for the server or check its answer. The server's reply
 * is handled on the main thread, and on success a dialog closes the whole screen when it is
 * dismissed.
 */
package com.brinovia.feasyhome.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.BarUtils;
import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.api.Api;
import com.brinovia.feasyhome.api.RequestOkhttp;
import com.brinovia.feasyhome.base.BaseActivity;
import com.brinovia.feasyhome.bean.SceneBean;
import com.brinovia.feasyhome.ui.dialog.LoadingDialog;
import com.brinovia.feasyhome.ui.dialog.TipsDialogOne;

import java.io.IOException;

import no.nordicsemi.android.mesh.fsdk.FscMeshSdk;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;

/**
 * Puts a curtain group into a scene with an open percent: the percent is bound in the devices,
 * then the group is joined to the scene on the server. Same extras as ConfigSceneLightActivity.
 */
public class ConfigSceneCurtainActivity extends BaseActivity {

    private View view_status;
    private RelativeLayout rela_back;
    private SeekBar seekbar_lightct;
    private TextView txt_locaName, txt_pro_ct, txt_save;
    private SceneBean sceneBean;
    /**
     * All of these come from intent extras in onCreate and are not checked; group_address,
     * room_id, device_type and group_id go into the save request unchanged.
     */
    private String room_name, room_id, group_name, group_id, group_address, device_type;
    /**
     * Bound to the main thread when it is built; the request callbacks post through it, and
     * onDestroy clears it so posted replies do not run after the screen is gone.
     */
    Handler handler = new Handler();

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == rela_back) {
                finish();
            } else if (v == txt_save) {
                // The loading dialog opens before the request and is closed by its failure or
                // response callback.
                LoadingDialog.getInstance().Show(ConfigSceneCurtainActivity.this, "保存数据...");
                SaveGroupToScene();
            }
        }
    };

    SeekBar.OnSeekBarChangeListener barChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only the label follows the bar while it is dragged; nothing reaches the devices
            // until save.
            txt_pro_ct.setText(progress + "%");
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BarUtils.transparentStatusBar(this);
        BarUtils.setStatusBarLightMode(this, true);
        setContentView(R.layout.configscenecurtainactivity);
        view_status = findViewById(R.id.view_status);
        // The spacer takes the status bar height, because the bar is transparent.
        ViewGroup.LayoutParams layoutParams = view_status.getLayoutParams();
        layoutParams.height = BarUtils.getStatusBarHeight();
        view_status.setLayoutParams(layoutParams);
        sceneBean = (SceneBean) getIntent().getSerializableExtra("sceneBean");
        group_name = getIntent().getStringExtra("group_name");
        group_id = getIntent().getStringExtra("group_id");
        group_address = getIntent().getStringExtra("group_address");
        device_type = getIntent().getStringExtra("device_type");
        room_name = getIntent().getStringExtra("room_name");
        room_id = getIntent().getStringExtra("room_id");

        rela_back = findViewById(R.id.rela_back);
        rela_back.setOnClickListener(listener);
        txt_locaName = findViewById(R.id.txt_locaName);
        txt_locaName.setText(room_name + " - " + group_name);
        txt_pro_ct = findViewById(R.id.txt_pro_ct);
        seekbar_lightct = findViewById(R.id.seekbar_lightct);
        seekbar_lightct.setOnSeekBarChangeListener(barChangeListener);
        // Sets the label once from the bar's starting progress, because the listener only fires on
        // later changes.
        txt_pro_ct.setText(seekbar_lightct.getProgress() + "%");
        txt_save = findViewById(R.id.txt_save);
        txt_save.setOnClickListener(listener);
    }

    /**
     * Integer.parseInt throws NumberFormatException on a scene_code that is not decimal, before
     * anything is sent. The progress is cast to a byte for the device call.
     */
    private void SaveGroupToScene() {
        // The scene number is read in base 10, as the light screen binds it.
        FscMeshSdk.getApi2().SceneBindCurtainGroup(Integer.parseInt(sceneBean.getScene_code()), group_address,
                (byte) seekbar_lightct.getProgress());
        // The same scene_code string that was parsed for the devices is sent unchanged, along with
        // the scene's family id and the type curtain.
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("scene_code", sceneBean.getScene_code());
        builder.add("family_id", sceneBean.getFamily_id() + "");
        builder.add("room_id", room_id);
        builder.add("address", group_address);
        builder.add("device_type", device_type);
        builder.add("group_id", group_id);
        builder.add("type", "curtain");
        RequestOkhttp.getInstance().PostBody(Api.joinSceneGroup, builder, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A transport failure only closes the loading dialog; the device binding made
                // above has already been sent.
                LoadingDialog.getInstance().Dismiss();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String str = response.body().string();
                Log.e("vvv", "=========" + "保存窗帘配置=======" + str);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.getInstance().Dismiss();
                        try {
                            JSONObject obj = JSON.parseObject(str);
                            // Only code 1 gets feedback; any other code, or a reply that does not
                            // parse, leaves the screen open with no message once the loading
                            // dialog closes.
                            if (obj.getIntValue("code") == 1) {
                                final TipsDialogOne tipsDialogOne = new TipsDialogOne(ConfigSceneCurtainActivity.this);
                                tipsDialogOne.show();
                                tipsDialogOne.txt_title.setText("保存成功！");
                                tipsDialogOne.txt_cancler.setText("确认");
                                // However the dialog goes, the screen goes with it.
                                tipsDialogOne.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        finish();
                                    }
                                });
                                // The button only dismisses the dialog; the dismiss listener set
                                // above then finishes the activity.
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any reply the request callbacks have posted, so none of them can show a dialog on
        // a destroyed activity.
        handler.removeCallbacksAndMessages(null);
    }
}
