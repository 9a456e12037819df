/*
 * Shows one curtain group passed in the intent and lets the user drive all its curtains at once
 * over the mesh network, keyed by the group's address. On start a pull-to-refresh loads the
 * group's curtain devices from the server into devBeans, while the buttons and slider send open,
 * close, clear, reverse and open-percent commands straight to the group address. Deleting posts to
 * the server and, on a success code, removes the mesh group. After a 2 s delay it removes each
 * loaded device node, syncs mesh data and closes once the success tip is dismissed. The nodes
 * removed are therefore those from the last refresh.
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
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.brinovia.feasyhome.R;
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
import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;

/**
 *@Description: 窗帘群组详情
 */
public class GroupCurtainDetailsActivity extends BaseActivity {
    private RelativeLayout rela_back;
    private TextView txt_del, txt_title,txt_locaName;
    //群组信息
    private DevGroupBean devGroupBean;
    private SmartRefreshLayout refreshLayout;

    private RelativeLayout rela_all_open, rela_all_close, rela_all_refresh, rela_all_clear, rela_all_reverse;
    private TextView txt_pro_ct;
    private SeekBar seekbar_lightct;

    private View view_status;

    /**
     * The label follows every progress change, including setProgress calls made by the open and
     * close buttons. A percent command is sent only when a touch drag ends, so those buttons do
     * not send a second command.
     */
    SeekBar.OnSeekBarChangeListener barChangeListener_ct = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            txt_pro_ct.setText(progress + "%");
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Progress runs 0 to 100, so the mask leaves it unchanged and it fits in one byte; for
            // example 75 is sent as 0x4B.
            byte bt =(byte) (seekBar.getProgress()&0x00FF);
            FscMeshSdk.getApi2().ControlCurtainOpenPercent(devGroupBean.getAddress(),bt);
        }
    };


    /**
     * One click handler serves every clickable view and tells them apart by comparing the view
     * itself. Each control command targets the group address rather than single devices.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == rela_back) {
                finish();
            } else if (view == txt_del) {
                DelDialog delDialog = new DelDialog(GroupCurtainDetailsActivity.this);
                delDialog.show();
                delDialog.txt_title.setText("确认删除该群组！");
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
                        // The loading dialog stays up until the request fails, the body cannot be
                        // parsed, or the delayed step in deleteGroup runs.
                        LoadingDialog.getInstance().Show(GroupCurtainDetailsActivity.this, "删除数据...");
                        deleteGroup(devGroupBean);
                    }
                });
            }else if(view==rela_all_open){
                FscMeshSdk.getApi2().ControlDevOnOff(devGroupBean.getAddress(),(byte)1);
                // Moving the slider mirrors the new state; this updates only the label and sends
                // no percent command.
                seekbar_lightct.setProgress(100);
            }else if(view==rela_all_close){
                FscMeshSdk.getApi2().ControlDevOnOff(devGroupBean.getAddress(),(byte)0);
                seekbar_lightct.setProgress(0);
            }else if(view==rela_all_clear){
                FscMeshSdk.getApi2().ControlCurtainCleanMil(devGroupBean.getAddress());
            }else if(view==rela_all_reverse){
                // The first press sends 1, and each press then flips the value sent next between 1
                // and 0. The value lives only in this activity, so it starts again at 1 each time
                // the screen opens.
                FscMeshSdk.getApi2().ControlCurtainDirection(devGroupBean.getAddress(),direction);
                if(direction==1){
                    direction=0;
                }else {
                    direction=1;
                }
            }
        }
    };
    private byte direction=1;
    /**
     * Holds this group's devices from the last refresh. It is cleared when a refresh starts and
     * filled on the main thread, and the delete step removes exactly these nodes.
     */
    private ArrayList<DevBean> devBeans=new ArrayList<>();
    /**
     * Set during deletion when a removed node's name matches the connected address, so the link is
     * dropped only after the success tip closes.
     */
    private boolean needDisconnet = false;
    /**
     * Created while the activity is built on the main thread, so posted runnables run there. The
     * OkHttp callbacks use it to get back to the main thread.
     */
    Handler handler = new Handler() {
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BarUtils.transparentStatusBar(this);
        BarUtils.setStatusBarLightMode(this, true);
        setContentView(R.layout.groupcurtaindetailsactivity);
        view_status = findViewById(R.id.view_status);
        ViewGroup.LayoutParams layoutParams = view_status.getLayoutParams();
        layoutParams.height = BarUtils.getStatusBarHeight();
        view_status.setLayoutParams(layoutParams);
        rela_all_clear=findViewById(R.id.rela_all_clear);
        rela_all_clear.setOnClickListener(listener);
        rela_all_reverse=findViewById(R.id.rela_all_reverse);
        rela_all_reverse.setOnClickListener(listener);
        rela_all_refresh=findViewById(R.id.rela_all_refresh);
        seekbar_lightct=findViewById(R.id.seekbar_lightct);
        seekbar_lightct.setOnSeekBarChangeListener(barChangeListener_ct);
        txt_pro_ct=findViewById(R.id.txt_pro_ct);

        rela_all_close=findViewById(R.id.rela_all_close);
        rela_all_close.setOnClickListener(listener);
        rela_all_open=findViewById(R.id.rela_all_open);
        rela_all_open.setOnClickListener(listener);

        refreshLayout = findViewById(R.id.refreshLayout);
        // The group must arrive under this key; every request and mesh command in this screen
        // reads it.
        devGroupBean = (DevGroupBean) getIntent().getSerializableExtra("devGroupBean");
        txt_title = findViewById(R.id.txt_title);
        txt_locaName=findViewById(R.id.txt_locaName);
        txt_del = findViewById(R.id.txt_del);
        rela_back = findViewById(R.id.rela_back);
        rela_back.setOnClickListener(listener);
        txt_del.setOnClickListener(listener);
        txt_title.setText("窗帘");
        txt_locaName.setText(devGroupBean.getGroup_name());
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Clearing first keeps a refresh from duplicating devices, because the response
                // only appends to the list.
                devBeans.clear();
                getDevList();
            }
        });
        // Fires the refresh listener once at start, so the device list loads without the user
        // pulling.
        refreshLayout.autoRefresh();
    }

    /**
     * 删除群组
     */
    private void deleteGroup(DevGroupBean devGroupBean) {
        // Reset on every attempt so that a flag left by an earlier attempt cannot cause a
        // disconnect.
        needDisconnet=false;
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("family_id", "" + devGroupBean.getFamily_id());
        builder.add("room_id", "" + devGroupBean.getRoom_id());
        builder.add("address", devGroupBean.getAddress());
        Log.e("vvv","=======删除群组======="+devGroupBean.getGroup_name()+"  "+devGroupBean.getRoom_id()+"    "+devGroupBean.getAddress());
        // Sends the same three fields as the list request: family, room and group address.
        RequestOkhttp.getInstance().PostBody(Api.deletecurtainGroup, builder, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LoadingDialog.getInstance().Dismiss();
                ToastUtils.showLong("删除失败!");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                Log.e("vvvv", "========删除群组========" + result);
                try {
                    JSONObject jsonObject = JSON.parseObject(result);
                    // Code 1 means success. The mesh group is deleted here on the OkHttp thread,
                    // before the delayed step runs.
                    if (jsonObject.getIntValue("code") == 1) {
                        //服务器删除群组成功，同步删除本地群组
                        FscMeshSdk.getApi2().DeleteGroup(devGroupBean.getAddress());
                    }
                    // The 2000 ms delay runs the rest on the main thread, where the dialogs and
                    // the node loop can touch the UI. For a non-success code this step only
                    // dismisses the loading dialog and shows nothing else.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LoadingDialog.getInstance().Dismiss();
                            if (jsonObject.getIntValue("code") == 1) {
                                //删除成功
                                for (int i = 0; i < devBeans.size(); i++) {
                                    // Each device's destination string is parsed as a decimal mesh
                                    // unicast address; a non-numeric value, or a node the network
                                    // does not hold, throws here on the main thread: the catch
                                    // below covers only the posting of this runnable.
                                    ProvisionedMeshNode provisionedMeshNode = FscMeshSdk.getApi2().getNode(Integer.parseInt(devBeans.get(i).getDestination()));
                                    // A node's name is compared with the connected address; a
                                    // match means the phone's current link goes through a node
                                    // being removed.
                                    if (provisionedMeshNode.getNodeName().equals(FscMeshSdk.getApi2().getConnectedAdr())) {
                                        needDisconnet = true;
                                    }
                                    FscMeshSdk.getApi2().deleteNode(provisionedMeshNode);
                                }
                                TipsDialogOne tipsDialog = new TipsDialogOne(GroupCurtainDetailsActivity.this);
                                tipsDialog.show();
                                tipsDialog.txt_title.setText("删除成功！");
                                tipsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        // Runs on the main thread, as LiveData setValue requires.
                                        // It publishes the group's room id on the shared family
                                        // model for observers of that value.
                                        FamilyModelFactory.getInstance().getFamilyModel().getRoomid().setValue(devGroupBean.getRoom_id());
                                        if (needDisconnet)
                                            FscMeshSdk.getApi2().Disconnect();
                                        // Disconnect comes before finish, and only after the user
                                        // has seen the success tip.
                                        finish();
                                    }
                                });
                                tipsDialog.txt_cancler.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        tipsDialog.dismiss();
                                    }
                                });

                                //删除群组成功，更新同步网络这个事件
                                RequestOkhttp.getInstance().SyncMeshData();

                            }
                        }
                    }, 2000);
                } catch (Exception e) {
                    // A body that fastjson cannot parse lands here, as does any other exception
                    // thrown before the delayed step is posted.
                    LoadingDialog.getInstance().Dismiss();
                    ToastUtils.showLong("删除失败!");
                }
            }
        });
    }

    /**
     * 获取群组下的窗帘设备列表
     */
    private void getDevList() {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("family_id", "" + devGroupBean.getFamily_id());
        builder.add("room_id", "" + devGroupBean.getRoom_id());
        builder.add("address", devGroupBean.getAddress());
        // Posts the same family, room and group address fields to the curtain list endpoint.
        RequestOkhttp.getInstance().PostBody(Api.FeasyHomeServer + "/api/curtain/curtainList", builder, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                refreshLayout.finishRefresh();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                // The refresh indicator stops as soon as a body arrives, whatever that body
                // contains.
                refreshLayout.finishRefresh();
                Log.e("vvv", "=======获取设备列表===========" + result);
                try {
                    JSONObject jsonObject = JSON.parseObject(result);
                    if (jsonObject.getIntValue("code") == 1) {
                        // Expects data.list. A missing data object makes getJSONObject return
                        // null, and the resulting exception is swallowed below, leaving devBeans
                        // empty.
                        JSONArray jsonArray = jsonObject.getJSONObject("data").
                                getJSONArray("list");
                        // An empty list posts nothing, so devBeans stays cleared and a later
                        // delete removes no nodes.
                        if (jsonArray.size() > 0) {
                            // Parsed here on the OkHttp thread; the list that refresh and delete
                            // read is filled on the main thread.
                            ArrayList<DevBean> loaded = new ArrayList<>();
                            for (int i = 0; i < jsonArray.size(); i++) {
                                // Each element is turned back into a string and mapped onto a
                                // DevBean by field name.
                                DevBean devBean = JSON.parseObject(jsonArray.getString(i), DevBean.class);
                                loaded.add(devBean);
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    devBeans.addAll(loaded);
                                }
                            });
                        }
                    }

                } catch (Exception e) {
                }
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued runnables so that a pending 2 s delete step or list fill does not run
        // against a finished activity.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Renders bytes as lowercase two-digit hex, each followed by a space. For example {5, -1}
     * gives "05 ff ", because -1 masked with 0xFF is 255.
     */
    private String bytesToHex(byte[] byteArray) {
        StringBuilder sb = new StringBuilder();
        for (byte b : byteArray) {
            String hex = Integer.toHexString(b & 0xFF); // 将字节转换为无符号整数并转为16进制字符串
            if (hex.length() == 1) {
                sb.append('0'); // 如果长度为1，前面补0
            }
            sb.append(hex + " ");
        }
        return sb.toString();
    }
}
