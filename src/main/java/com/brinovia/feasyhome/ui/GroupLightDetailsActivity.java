/*
 * Shows and controls one lighting group of mesh devices, taken as a serialized DevGroupBean from
 * the launching intent. On create, an automatic pull-to-refresh runs getDevList, which asks the
 * server for the group's devices, fills the grid adapter, then queues handler message 1001 to read
 * the group's current lightness and colour temperature over the mesh. The seek bars and the on/off
 * buttons send mesh commands to the group address, and each shows a loading dialog that a fixed
 * delay dismisses rather than a reply. Deleting removes the group on the server first and only
 * then touches the mesh. devGroupBean must be set in onCreate before any listener or handler
 * message uses it.
 */
package com.brinovia.feasyhome.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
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
import com.brinovia.feasyhome.bean.DevGroupBean;
import com.brinovia.feasyhome.logic.FamilyModelFactory;
import com.brinovia.feasyhome.ui.dialog.DelDialog;
import com.brinovia.feasyhome.ui.dialog.LoadingDialog;
import com.brinovia.feasyhome.ui.dialog.TipsDialogOne;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.io.IOException;
import java.util.ArrayList;

import no.nordicsemi.android.mesh.fsdk.FscMeshSdk;
import no.nordicsemi.android.mesh.fsdk.GroupDataCallback;
import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;

public class GroupLightDetailsActivity extends BaseActivity {

    private View view_status;
    private TextView txt_title, txt_locaName,txt_pro_ct,txt_pro_ness,txt_del;
    private RelativeLayout rela_back,rela_refresh,rela_all_open,rela_all_close;
    private DevGroupBean devGroupBean;
    private RecyclerView recyclerview_dev;
    private GroupDevAdapter groupDevAdapter;
    private SmartRefreshLayout refreshLayout;
    private  SeekBar seekbar_lightct,seekbar_lightness;
    /**
     * The label follows every change, but the colour temperature command is sent only when the
     * finger lifts, so one drag sends one mesh message. Programmatic setProgress calls, such as
     * those from the status read, update the label without sending anything.
     */
    SeekBar.OnSeekBarChangeListener barChangeListener_ct= new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            txt_pro_ct.setText(progress+"%");
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (FscMeshSdk.getApi2().isConnect()){
                LoadingDialog.getInstance().Show(GroupLightDetailsActivity.this,"正在执行...");
                // Masking and casting keep the low 8 bits of the progress, so progress 100 is sent
                // as 0x64.
                byte value=(byte)(seekBar.getProgress() & 0xFF);
                FscMeshSdk.getApi2().ControlLightct(devGroupBean.getAddress(),value);
                // The loading dialog closes after a fixed 300 ms, whether or not the group has
                // acted on the command.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.getInstance().Dismiss();
                    }
                },300);
            }else {
                ToastUtils.showShort("网络未连接！");
            }

        }
    };
    /**
     * Works like the colour temperature listener, but on release it sends a lightness command to
     * the group address instead.
     */
    SeekBar.OnSeekBarChangeListener barChangeListener_ness= new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            txt_pro_ness.setText(progress+"%");
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (FscMeshSdk.getApi2().isConnect()){
                LoadingDialog.getInstance().Show(GroupLightDetailsActivity.this,"正在执行...");
                byte value=(byte)(seekBar.getProgress() & 0xFF);
                FscMeshSdk.getApi2().ControlLightness(devGroupBean.getAddress(),value);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.getInstance().Dismiss();
                    }
                },300);
            }else {
                ToastUtils.showShort("网络未连接！");
            }
        }
    };
    /**
     * One listener serves every clickable view, and it tells them apart by comparing object
     * identity with the stored fields.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == rela_refresh) {
                if (FscMeshSdk.getApi2().isConnect()) {
                    // Removing first makes any status read that is already queued, including one
                    // delayed 3 s after an on/off press, collapse into this single immediate read.
                    handler.removeMessages(1001);
                    handler.sendEmptyMessage(1001);
                }else {
                    ToastUtils.showShort("网络未连接！");
                }
            } else if (view == rela_back) {
                GroupLightDetailsActivity.this.finish();
            } else if (view == txt_del) {
                DelDialog delDialog = new DelDialog(GroupLightDetailsActivity.this);
                delDialog.show();
                // Only the dialog text depends on the connection; confirming always calls
                // deleteGroup, which contacts the server in either case.
                if (FscMeshSdk.getApi2().isConnect()) {
                    delDialog.txt_title.setText("确认删除该群组！");
                }else {
                    delDialog.txt_title.setText("未连接网络，仅删除本地数据！");
                }
                delDialog.txt_cancler.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        delDialog.dismiss();
                    }
                });
                delDialog.txt_del.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        delDialog.dismiss();
                        LoadingDialog.getInstance().Show(GroupLightDetailsActivity.this,"删除数据...");
                        deleteGroup(devGroupBean);
                    }
                });
            }else if (view == rela_all_open) {
                if (FscMeshSdk.getApi2().isConnect()){
                    LoadingDialog.getInstance().Show(GroupLightDetailsActivity.this, "正在执行...");
                    handler.removeMessages(1001);
                    // 0x01 switches the group on. The status read is delayed 3000 ms so the
                    // devices can settle first, while the loading dialog closes on its own after
                    // 200 ms.
                    FscMeshSdk.getApi2().ControlDevOnOff(devGroupBean.getAddress(), (byte) 0x01);
                    handler.sendEmptyMessageDelayed(1001, 3000);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LoadingDialog.getInstance().Dismiss();
                        }
                    }, 200);
                }else {
                    ToastUtils.showShort("网络未连接！");
                }
            }else if (view == rela_all_close) {
                if (FscMeshSdk.getApi2().isConnect()){
                    LoadingDialog.getInstance().Show(GroupLightDetailsActivity.this, "正在执行...");
                    handler.removeMessages(1001);
                    FscMeshSdk.getApi2().ControlDevOnOff(devGroupBean.getAddress(), (byte) 0x00); //照明关闭
                    // Zeroing the lightness bar in code updates its label, but onStopTrackingTouch
                    // does not fire, so no extra lightness command is sent.
                    seekbar_lightness.setProgress(0);
                    handler.sendEmptyMessageDelayed(1001, 3000);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LoadingDialog.getInstance().Dismiss();
                        }
                    }, 200);
                }else {
                    ToastUtils.showShort("网络未连接！");
                }
            }
        }
    };
    //标记当前连接的节点已被删除，关闭提示框时需断开连接
    private boolean needDisconnet = false;

    /*
     * 删除群组数据
     * */
    private void deleteGroup(DevGroupBean devGroupBean) {
        // Reset on each attempt, so that a flag left by an earlier deletion cannot trigger a
        // disconnect.
        needDisconnet = false;
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("family_id", "" + devGroupBean.getFamily_id());
        builder.add("room_id", "" + devGroupBean.getRoom_id());
        builder.add("address", devGroupBean.getAddress());
        Log.e("vvv", "=======删除群组=======" + devGroupBean.getGroup_name() + "  " + devGroupBean.getRoom_id() + "    " + devGroupBean.getAddress());
        // The server call runs first, and mesh deletion happens only if the server answers with
        // code 1. Network failures just close the spinner and show a toast.
        RequestOkhttp.getInstance().PostBody(Api.deleteGroup, builder, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LoadingDialog.getInstance().Dismiss();
                ToastUtils.showLong("删除失败!");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // OkHttp runs this callback on a background thread, so the UI work below is posted
                // to the handler, which was created on the main thread.
                String result = response.body().string();
                Log.e("vvvv", "========删除群组========" + result);
                try {
                    JSONObject jsonObject = JSON.parseObject(result);
                    if (jsonObject.getIntValue("code") == 1) {
                        // The mesh group delete is sent at once, while the node cleanup and the
                        // result dialog wait 2000 ms. A code other than 1 only closes the spinner,
                        // without a message.
                        FscMeshSdk.getApi2().DeleteGroup(devGroupBean.getAddress()); //删除群组
                    }
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LoadingDialog.getInstance().Dismiss();
                            if (jsonObject.getIntValue("code") == 1) {
                                //删除群组内的设备节点
                                for (int i = 0; i < groupDevAdapter.getDevBeans().size(); i++) {
                                    // Each device's destination is parsed as an integer node
                                    // address, and devices with no matching node are skipped.
                                    // Removing the node the phone is connected through sets
                                    // needDisconnet, so the disconnect waits until the dialog is
                                    // closed.
                                    ProvisionedMeshNode mNode = FscMeshSdk.getApi2().getNode(Integer.parseInt(groupDevAdapter.getDevBeans().get(i).getDestination()));
                                    if (mNode != null) {
                                        if (mNode.getNodeName().equals(FscMeshSdk.getApi2().getConnectedAdr())) {
                                            needDisconnet = true;
                                        }
                                        FscMeshSdk.getApi2().deleteNode(mNode);
                                    }

                                }
                                TipsDialogOne tipsDialogOne = new TipsDialogOne(GroupLightDetailsActivity.this);
                                tipsDialogOne.show();
                                tipsDialogOne.txt_title.setText("删除成功！");
                                tipsDialogOne.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        // Before finishing, the room id of the deleted group is
                                        // written to the shared family model, so that other
                                        // screens observing it can react.
                                        FamilyModelFactory.getInstance().getFamilyModel().getRoomid().setValue(devGroupBean.getRoom_id());
                                        if (needDisconnet) {
                                            FscMeshSdk.getApi2().Disconnect();
                                        }
                                        GroupLightDetailsActivity.this.finish();
                                    }
                                });
                                tipsDialogOne.txt_cancler.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        tipsDialogOne.dismiss();
                                    }
                                });
                                // A mesh data sync starts right after the success dialog appears,
                                // without waiting for it to close.
                                RequestOkhttp.getInstance().SyncMeshData();//同步
                            }
                        }
                    }, 2000);
                } catch (Exception e) {
                    LoadingDialog.getInstance().Dismiss();
                    ToastUtils.showLong("删除失败!");
                }
            }
        });
    }



    /**
     * Wires the views and listeners, then loads the group from the intent. A missing
     * "devGroupBean" extra makes the getGroup_name call throw.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BarUtils.transparentStatusBar(this);
        BarUtils.setStatusBarLightMode(this, true);
        setContentView(R.layout.grouplightdetailsactivity);
        view_status = findViewById(R.id.view_status);
        ViewGroup.LayoutParams layoutParams = view_status.getLayoutParams();
        // The spacer view is sized to the status bar height, because the bar is made transparent
        // and the layout would otherwise sit under it.
        layoutParams.height = BarUtils.getStatusBarHeight();
        view_status.setLayoutParams(layoutParams);
        seekbar_lightct=findViewById(R.id.seekbar_lightct);
        seekbar_lightness=findViewById(R.id.seekbar_lightness);
        seekbar_lightct.setOnSeekBarChangeListener(barChangeListener_ct);
        seekbar_lightness.setOnSeekBarChangeListener(barChangeListener_ness);
        txt_pro_ct = findViewById(R.id.txt_pro_ct);
        txt_pro_ness = findViewById(R.id.txt_pro_ness);
        rela_refresh = findViewById(R.id.rela_refresh);
        rela_refresh.setOnClickListener(listener);
        rela_all_close=findViewById(R.id.rela_all_close);
        rela_all_close.setOnClickListener(listener);
        rela_all_open=findViewById(R.id.rela_all_open);
        rela_all_open.setOnClickListener(listener);
        recyclerview_dev=findViewById(R.id.recyclerview_dev);
        // Devices are shown four per row.
        recyclerview_dev.setLayoutManager(new GridLayoutManager(this,4));
        groupDevAdapter= new GroupDevAdapter(this);
        recyclerview_dev.setAdapter(groupDevAdapter);
        refreshLayout=findViewById(R.id.refreshLayout);
        devGroupBean = (DevGroupBean) getIntent().getSerializableExtra("devGroupBean");
        txt_title = findViewById(R.id.txt_title);
        txt_locaName = findViewById(R.id.txt_locaName);
        txt_del=findViewById(R.id.txt_del);
        rela_back = findViewById(R.id.rela_back);
        rela_back.setOnClickListener(listener);
        txt_del.setOnClickListener(listener);
        txt_title.setText("照明");
        txt_locaName.setText(devGroupBean.getGroup_name());
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                getDevList();
            }
        });
        // autoRefresh fires onRefresh, so the first device list load happens through the same path
        // as a manual pull.
        refreshLayout.autoRefresh();
    }

    /**
     * Posts room_id and address to the device list endpoint. Only code 1 with a non-empty
     * "data.list" changes the adapter and triggers a status read; an empty list leaves the grid
     * and sliders as they were.
     */
    private void getDevList() {
        FormBody.Builder builder=new FormBody.Builder();
        builder.add("room_id",""+devGroupBean.getRoom_id());
        builder.add("address",devGroupBean.getAddress());
        RequestOkhttp.getInstance().PostBody(Api.getDevlist, builder, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                refreshLayout.finishRefresh();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result=response.body().string();
                // The refresh spinner stops before parsing, so a parse failure still ends the
                // refresh.
                refreshLayout.finishRefresh();
                Log.e("vvv","=======获取设备列表==========="+result);
                try {
                    JSONObject jsonObjectAll= JSON.parseObject(result);
                    if (jsonObjectAll.getIntValue("code")==1){
                        JSONArray jsonArray=jsonObjectAll.getJSONObject("data").getJSONArray("list");
                        if (jsonArray.size()>0){
                            ArrayList<DevBean> devBeans=new ArrayList<>();
                            for (int i = 0; i <jsonArray.size() ; i++) {
                                DevBean devBean= JSON.parseObject(jsonArray.getString(i),DevBean.class);
                                devBeans.add(devBean);
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    groupDevAdapter.setDevBeans(devBeans);
                                }
                            });
                            // Sent after the adapter update is posted, so the main-thread queue
                            // sets the devices before the status read runs.
                            handler.sendEmptyMessage(1001);
                        }
                    }

                } catch (Exception e) {
                    ToastUtils.showLong("数据异常！");
                }
            }
        });
    }

    /**
     * Message 1001 asks the group for its state. In the reply, byte 6 is lightness and byte 7 is
     * colour temperature, and each is shown on its seek bar.
     */
    Handler handler= new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what==1001){
                try {
                    FscMeshSdk.getApi2().GetGroupData(devGroupBean.getAddress(), new GroupDataCallback() {
                        @Override
                        public void databack(byte[] status) {
                            // Formatting a Byte with %02X prints it as unsigned, so a byte of -56
                            // becomes "C8", which parses to 200; this pair of steps has the same
                            // effect as status[6] & 0xFF.
                            String string_lv=String.format("%02X",status[6]);
                            int light_lv=Integer.parseInt(string_lv,16);
                            String string_ct=String.format("%02X",status[7]);
                            int ct_lv=Integer.parseInt(string_ct,16);
                            seekbar_lightct.setProgress(ct_lv);
                            seekbar_lightness.setProgress(light_lv);
                            Log.e("vvvv","========亮度  "+light_lv+"   色温  "+ct_lv);
                        }
                    });
                }catch (Exception e){
                    ToastUtils.showLong("数据异常！"+e.toString());
                    Log.e("vvvv","====="+e.toString());
                }

            }
        }
    };
    /**
     * Asks the server to remove one device from the group by family, room, address and MAC. When
     * any HTTP response arrives, it resets that device's mesh node and deletes it locally, using
     * device_id as the node address; a network failure does nothing.
     */
    private void DelDevfromGroup(DevBean devBean) {
        FormBody.Builder builder=new FormBody.Builder();
        builder.add("family_id",""+devBean.getFamily_id());
        builder.add("room_id",""+devBean.getRoom_id());
        builder.add("address",devBean.getAddress());
        builder.add("mac",devBean.getMac());
        RequestOkhttp.getInstance().PostBody(Api.delDevfromGroup, builder, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.e("vvv","=====DelDevfromGroup========="+devBean.getAddress()+"    "+devBean.getDevice_id()+"    "+devBean.getId());
                FscMeshSdk.getApi2().ResetNode(Integer.parseInt(devBean.getDevice_id()));
                FscMeshSdk.getApi2().deleteNode(FscMeshSdk.getApi2().getNode(Integer.parseInt(devBean.getDevice_id())));
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops pending status reads, including the 3 s delayed ones, while the screen is not in
        // the foreground; postDelayed dialog runnables are not affected.
        handler.removeMessages(1001);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears every queued message and runnable, including a pending post-delete runnable,
        // whose success dialog and node cleanup would then never run.
        handler.removeCallbacksAndMessages(null);
    }
}
