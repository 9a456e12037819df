/*
 * Lets the user adjust the lightness and colour temperature of one mesh light group and save those
 * values into a scene. Opening the screen triggers a refresh that loads the room's devices from
 * the server, then reads the group's current state from the mesh to seed both sliders and the
 * stored bytes. Releasing a slider sends its value to the group at once and stamps seek_time. The
 * save button waits relative to that stamp before posting the scene-group join, and a success
 * reply binds the scene on the mesh with the last byte_ness and byte_ct.
 */
package com.brinovia.feasyhome.ui;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.adapter.GroupDevAdapter;
import com.brinovia.feasyhome.api.Api;
import com.brinovia.feasyhome.api.RequestOkhttp;
import com.brinovia.feasyhome.base.BaseActivity;
import com.brinovia.feasyhome.base.DevBean;
import com.brinovia.feasyhome.bean.SceneBean;
import com.brinovia.feasyhome.ui.dialog.LoadingDialog;
import com.brinovia.feasyhome.ui.dialog.TipsDialogOne;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.mesh.fsdk.FscMeshSdk;
import no.nordicsemi.android.mesh.fsdk.GroupDataCallback;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;

public class ConfigSceneLightActivity extends BaseActivity {

    private GroupDevAdapter groupDevAdapter;
    private RecyclerView recyclerview_dev;
    private SeekBar seekbar_lightness,seekbar_lightct;
    private TextView txt_locaName,txt_pro_ct,txt_pro_ness,txt_save;
    private String group_name,group_id,group_address;
    private SceneBean sceneBean;
    private String device_type;
    private RelativeLayout rela_back;
    private SmartRefreshLayout refreshLayout;
    private String room_name,room_id;
    private View view_status;
    /**
     * Back closes the screen. Save shows a loading dialog and schedules SaveGroupToScene so the
     * request starts 6 s after the last slider release, or after 1 s if no slider was released
     * yet. For example, a release 2 s ago gives 6000 − 2000 = 4000 ms, and a release more than 6 s
     * ago gives a negative delay, which Handler treats as zero.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == rela_back){
                finish();
            }else if (v == txt_save){
                LoadingDialog.getInstance().Show(ConfigSceneLightActivity.this,"保存数据...");
                long time = 0;
                if (seek_time == 0){
                    time = 1 * 1000;
                }else{
                    time = 6 * 1000 - (System.currentTimeMillis() - seek_time);
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SaveGroupToScene();
                    }
                }, time);
            }
        }
    };
    /**
     * Last colour-temperature byte sent by the slider or read back from the group;
     * SaveGroupToScene binds this value into the scene.
     */
    private byte byte_ct = 0;
    /**
     * Lightness counterpart of byte_ct, filled the same two ways and bound alongside it.
     */
    private byte byte_ness = 0;
    /**
     * Wall-clock time of the most recent slider release, 0 until the first one; the save click
     * measures its delay from it.
     */
    private long seek_time = 0;
    /**
     * The label follows every progress change, including the programmatic setProgress from the
     * group read-back, but a mesh command is only sent when the user releases the slider.
     */
    SeekBar.OnSeekBarChangeListener barChangeListener_ct = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            txt_pro_ct.setText(progress+"%");
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Keeps the low 8 bits of the progress, so a progress above 127 becomes a negative
            // byte with the same bits; for example, 200 is stored as -56.
            byte_ct = (byte) (seekBar.getProgress() & 0xFF);
            FscMeshSdk.getApi2().ControlLightct(group_address,byte_ct);
            seek_time = System.currentTimeMillis();
            // The loading dialog is dismissed on a fixed 4 s timer, not on any reply from the
            // mesh.
            LoadingDialog.getInstance().Show(ConfigSceneLightActivity.this,"正在执行...");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LoadingDialog.getInstance().Dismiss();
                }
            }, 4 * 1000);
        }
    };
    /**
     * Lightness slider, handled like the colour-temperature one but with ControlLightness and
     * byte_ness.
     */
    SeekBar.OnSeekBarChangeListener barChangeListener_ness = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            txt_pro_ness.setText(progress+"%");
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            byte_ness = (byte) (seekBar.getProgress() & 0xFF);
            FscMeshSdk.getApi2().ControlLightness(group_address,byte_ness);
            seek_time = System.currentTimeMillis();
            LoadingDialog.getInstance().Show(ConfigSceneLightActivity.this,"正在执行...");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LoadingDialog.getInstance().Dismiss();
                }
            }, 4 * 1000);
        }
    };
    /**
     * Runs both on pull-to-refresh and on the autoRefresh at the end of onCreate, reloading the
     * device list and then the group state.
     */
    private OnRefreshListener onRefreshListener = new OnRefreshListener() {
        @Override
        public void onRefresh(RefreshLayout refreshLayout) {
            getDevs();
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BarUtils.transparentStatusBar(this);
        BarUtils.setStatusBarLightMode(this, true);
        setContentView(R.layout.configscenelightactivity);
        view_status = findViewById(R.id.view_status);
        ViewGroup.LayoutParams layoutParams = view_status.getLayoutParams();
        layoutParams.height = BarUtils.getStatusBarHeight();
        view_status.setLayoutParams(layoutParams);
        // These extras are read only here; room_id, group_address, group_id and device_type become
        // form fields of the server requests, and sceneBean supplies the scene code and family id
        // when saving.
        sceneBean = (SceneBean) getIntent().getSerializableExtra("sceneBean");
        group_name = getIntent().getStringExtra("group_name");
        group_id = getIntent().getStringExtra("group_id");
        group_address = getIntent().getStringExtra("group_address");
        device_type = getIntent().getStringExtra("device_type");
        room_name = getIntent().getStringExtra("room_name");
        room_id = getIntent().getStringExtra("room_id");

        seekbar_lightness = findViewById(R.id.seekbar_lightness);
        seekbar_lightness.setOnSeekBarChangeListener(barChangeListener_ness);
        seekbar_lightct = findViewById(R.id.seekbar_lightct);
        seekbar_lightct.setOnSeekBarChangeListener(barChangeListener_ct);
        refreshLayout = findViewById(R.id.refreshLayout);
        txt_locaName = findViewById(R.id.txt_locaName);
        txt_pro_ct = findViewById(R.id.txt_pro_ct);
        txt_pro_ness = findViewById(R.id.txt_pro_ness);
        txt_save = findViewById(R.id.txt_save);
        txt_save.setOnClickListener(listener);
        txt_locaName.setText(room_name+" - "+group_name);
        recyclerview_dev = findViewById(R.id.recyclerview_dev);
        recyclerview_dev.setLayoutManager(new GridLayoutManager(this, 4));
        groupDevAdapter = new GroupDevAdapter(this);
        recyclerview_dev.setAdapter(groupDevAdapter);
        refreshLayout.setOnRefreshListener(onRefreshListener);
        rela_back = findViewById(R.id.rela_back);
        rela_back.setOnClickListener(listener);
        refreshLayout.autoRefresh();
    }
    /**
     * Only a reply with code 1 shows the success dialog, whose button closes the screen, and sends
     * SceneBindLightGroup with the scene code parsed as an integer. Any parse failure, including a
     * non-numeric scene code, shows the data-error toast instead. The loading dialog is dismissed
     * on network failure and after every handled reply.
     */
    private void SaveGroupToScene() {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("scene_code",sceneBean.getScene_code());
        builder.add("family_id",sceneBean.getFamily_id()+"");
        builder.add("room_id",room_id);
        builder.add("address",group_address);
        builder.add("device_type",device_type);
        builder.add("group_id",group_id);
        builder.add("type","light");
        RequestOkhttp.getInstance().PostBody(Api.joinSceneGroup, builder, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LoadingDialog.getInstance().Dismiss();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the callback's thread, and all UI work is moved to the main
                // thread through handler.
                final String str = response.body().string();
                Log.e("vvv","========="+"保存配置======="+str);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject obj = JSON.parseObject(str);
                            if (obj.getIntValue("code") == 1){
                                TipsDialogOne tipsDialogOne = new TipsDialogOne(ConfigSceneLightActivity.this);
                                tipsDialogOne.show();
                                tipsDialogOne.txt_title.setText("保存成功！");
                                tipsDialogOne.txt_cancler.setText("确认");
                                tipsDialogOne.txt_cancler.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        tipsDialogOne.dismiss();
                                        finish();
                                    }
                                });
                                /**
                                 * 保存场景配置
                                 * */
                                FscMeshSdk.getApi2().SceneBindLightGroup(Integer.parseInt(sceneBean.getScene_code()),group_address,byte_ness,byte_ct);
                            }
                        }catch (Exception e){
                            ToastUtils.showLong("数据异常！");
                        }
                        LoadingDialog.getInstance().Dismiss();
                    }
                });
            }
        });
    }
    /**
     * A reply with code 1 and a non-empty list is parsed into DevBeans, handed to the adapter on
     * the main thread, and followed by a mesh read of the group's state. An empty list, another
     * code or a parse error leaves the adapter and sliders unchanged.
     */
    private void getDevs() {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("room_id",room_id);
        builder.add("address",group_address);
        RequestOkhttp.getInstance().PostBody(Api.getDevlist, builder, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                refreshLayout.finishRefresh();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String str = response.body().string();
                Log.e("vvv","======="+"获取设备列表==========="+str);
                try {
                    JSONObject jsonObject = JSON.parseObject(str);
                    if (jsonObject.getIntValue("code") == 1){
                        JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("list");
                        if (jsonArray.size() > 0){
                            final ArrayList<DevBean> devBeans = new ArrayList<>();
                            for (int i=0;i<jsonArray.size();i++){
                                DevBean devBean = JSON.parseObject(jsonArray.getString(i),DevBean.class);
                                devBeans.add(devBean);
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    groupDevAdapter.setDevBeans(devBeans);
                                    // Byte 6 of the group data holds lightness and byte 7 holds
                                    // colour temperature. Both are shown on the sliders and stored
                                    // raw, so a save made without touching the sliders reuses the
                                    // group's current values after the 1 s delay.
                                    FscMeshSdk.getApi2().GetGroupData(group_address, new GroupDataCallback() {
                                        @Override
                                        public void databack(byte[] bytes) {
                                            // Formatting as two hex digits and parsing back turns
                                            // the signed byte into 0–255; for example, -56 becomes
                                            // "C8" and then 200.
                                            int int_ness = Integer.parseInt(String.format("%02X", bytes[6]), 16);
                                            int int_ct = Integer.parseInt(String.format("%02X", bytes[7]), 16);
                                            seekbar_lightct.setProgress(int_ct);
                                            seekbar_lightness.setProgress(int_ness);
                                            byte_ness = bytes[6];
                                            byte_ct = bytes[7];
                                        }
                                    });
                                }
                            });
                        }
                    }
                }catch (Exception e){
                    ToastUtils.showLong("数据异常！");
                }
                // The refresh always finishes, even when parsing fails.
                refreshLayout.finishRefresh();
            }
        });
    }
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there;
     * onDestroy removes all of them, so a pending save or dismiss does not run after the screen is
     * gone.
     */
    Handler handler = new Handler(){

    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }
}
