/*
 * Shows one family passed in through the intent, fetches its room and member counts from the
 * server on every resume, and offers rename, delete and disband-network actions. One click
 * listener dispatches by view identity. Each action opens a dialog whose confirm button starts an
 * OkHttp POST through RequestOkhttp. Responses are JSON with an integer "code", where 1 means
 * success. On success, delete and rename also update the shared family list from
 * FamilyModelFactory and the stored mesh network through FscMeshSdk, while disband resets and
 * deletes mesh nodes, with delayed steps run on a main-thread Handler.
 */
package com.brinovia.feasyhome.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.api.Api;
import com.brinovia.feasyhome.api.RequestOkhttp;
import com.brinovia.feasyhome.base.BaseActivity;
import com.brinovia.feasyhome.bean.FamilyBean;
import com.brinovia.feasyhome.logic.FamilyModelFactory;
import com.brinovia.feasyhome.ui.dialog.DelDialog;
import com.brinovia.feasyhome.ui.dialog.LoadingDialog;
import com.brinovia.feasyhome.ui.dialog.SingleInputDialog;
import com.brinovia.feasyhome.ui.dialog.TipsDialogOne;

import java.io.IOException;
import java.util.List;

import no.nordicsemi.android.mesh.MeshNetwork;
import no.nordicsemi.android.mesh.fsdk.FscMeshNetworkCallback;
import no.nordicsemi.android.mesh.fsdk.FscMeshSdk;
import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;

/**
 * Requires the "familyBean" extra: onCreate and every request dereference it with no null check.
 */
public class FamilyDetailsActivity extends BaseActivity {

    private View view_status;
    private RelativeLayout rela_back;
    private RelativeLayout rela_member;
    private RelativeLayout rela_room;
    private RelativeLayout rela_disband;
    private TextView txt_title;
    private TextView txt_room_nub;
    private TextView member_nub;     //成员数量
    private TextView txt_del;
    private TextView txt_edit;
    /**
     * The family on screen. Its id keys every server request, and its network_id links it to a
     * stored mesh network and to matching entries in the shared family list. A successful rename
     * mutates it in place.
     */
    private FamilyBean familyBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the status bar transparent with dark icons, so the layout draws beneath it.
        BarUtils.transparentStatusBar(this);
        BarUtils.setStatusBarLightMode(this, true);
        setContentView(R.layout.familydetailsactivity);
        familyBean = (FamilyBean) getIntent().getSerializableExtra("familyBean");

        view_status = findViewById(R.id.view_status);
        // Sizes the placeholder view to the status bar height, so the content below starts under
        // the transparent bar instead of behind it.
        ViewGroup.LayoutParams layoutParams = view_status.getLayoutParams();
        layoutParams.height = BarUtils.getStatusBarHeight();
        view_status.setLayoutParams(layoutParams);

        rela_back = findViewById(R.id.rela_back);
        rela_back.setOnClickListener(listener);
        rela_member = findViewById(R.id.rela_member);
        rela_member.setOnClickListener(listener);
        rela_room = findViewById(R.id.rela_room);
        rela_room.setOnClickListener(listener);
        rela_disband = findViewById(R.id.rela_disband);
        rela_disband.setOnClickListener(listener);
        txt_title = findViewById(R.id.txt_title);
        txt_title.setText(familyBean.getFamily_name());
        txt_room_nub = findViewById(R.id.txt_room_nub);
        member_nub = findViewById(R.id.member_nub);
        txt_del = findViewById(R.id.txt_del);
        txt_del.setOnClickListener(listener);
        txt_edit = findViewById(R.id.txt_edit);
        txt_edit.setOnClickListener(listener);

    }

    /**
     * Branches compare the clicked view by reference against the fields set in onCreate, so only
     * those exact views trigger an action.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == rela_back){
                finish();
            }else if (v == rela_member){                 //成员管理
                Intent intent = new Intent(FamilyDetailsActivity.this, MemberManageActivity.class);
                intent.putExtra("familyBean", familyBean);
                // Passes the JSON text cached by the last successful member request, or an empty
                // string if none has finished yet.
                intent.putExtra("str_member_list", str_member_list);
                startActivity(intent);
            }else if (v == rela_room){                   //房间管理
                Intent intent = new Intent(FamilyDetailsActivity.this, RoomManageActivity.class);
                intent.putExtra("familyBean", familyBean);
                // Same as for members: the room array text from the last successful GetRoomList,
                // or empty.
                intent.putExtra("str_room_list", str_room_list);
                startActivity(intent);

            }else if (v == txt_del){                      //删除家庭、
                DelDialog delDialog = new DelDialog(FamilyDetailsActivity.this);
                delDialog.show();
                delDialog.txt_title.setText("是否删除家庭 "+familyBean.getFamily_name());
                delDialog.txt_cancler.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        delDialog.dismiss();
                    }
                });
                // Delete starts the request and closes the confirmation at once; progress and the
                // result come from the loading dialog and toasts in DelFamily.
                delDialog.txt_del.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DelFamily();
                        delDialog.dismiss();
                    }
                });

            }else if (v == txt_edit){                 //修改家庭名称
                SingleInputDialog singleInputDialog = new SingleInputDialog(FamilyDetailsActivity.this);
                singleInputDialog.show();
                singleInputDialog.edit_name.setHint("请输入新的家庭名称");
                singleInputDialog.txt_title.setText("修改名称");
                singleInputDialog.txt_cancler.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        singleInputDialog.dismiss();
                    }
                });
                singleInputDialog.txt_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //判断名称是否已经存在
                        boolean isMatch = FamilyModelFactory.getInstance().getFamilyModel().getFamilyBeans().getValue().stream()
                                .anyMatch(data -> data.getFamily_name().equals(singleInputDialog.edit_name.getText().toString().trim()));
                        // Checks run in order: empty, longer than 12 characters, then duplicate
                        // name. A 13-character name only shows the "too long" toast, and the
                        // dialog stays open for another try.
                        if (TextUtils.isEmpty(singleInputDialog.edit_name.getText().toString().trim())){
                            ToastUtils.showShort("请输入家庭名称");
                        }else if (singleInputDialog.edit_name.getText().toString().trim().length() > 12){
                            ToastUtils.showShort("家庭名称太长");
                        }else if (isMatch){
                            ToastUtils.showShort("家庭名称已存在");
                        }else {
                            // The dialog closes only once a valid name has been sent; the request
                            // outcome is reported by EditFamilyName's toast.
                            EditFamilyName(singleInputDialog.edit_name.getText().toString().trim());
                            singleInputDialog.dismiss();
                        }
                    }
                });
            }else if (v == rela_disband){
                //判断设备是否属于这个网络
                if (FscMeshSdk.getApi2().getMeshNetwork()!=null && FscMeshSdk.getApi2().getMeshNetwork().getMeshUUID()
                        .equals(familyBean.getNetwork_id())){
                    SingleInputDialog delDialog = new SingleInputDialog(FamilyDetailsActivity.this);
                    delDialog.show();
                    delDialog.txt_title.setText("确定解散全网！");
                    delDialog.edit_name.setHint("请输入密码");
                    delDialog.txt_cancler.setText("取消");
                    delDialog.txt_ok.setText("确认");
                    delDialog.txt_cancler.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            delDialog.dismiss();
                        }
                    });
                    delDialog.txt_ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The entered text is compared untrimmed with the same fixed string
                            // that DisbandNetwork sends as "password". A mismatch toasts and keeps
                            // the dialog open.
                            if (delDialog.edit_name.getText().toString().equals("111111")){
                                delDialog.dismiss();
                                DisbandNetwork();
                            }else {
                                ToastUtils.showShort("请输入正确的密码.");
                            }
                        }
                    });
                }else {
                    ToastUtils.showLong("请先到首页切换连接到该网络！");
                }

            }
        }
    };


    /**
     * Cached JSON text of the last successful list responses. They are written on the OkHttp
     * callback thread and read on the main thread when the member or room screen is launched.
     */
    private String str_member_list = "";
    private String str_room_list = "";
    @Override
    protected void onResume() {
        super.onResume();
        // Both requests run on every resume, so coming back from the member or room screen fetches
        // the counts again.
        GetRoomList();
        GetMemberList();
    }

    /**
     * Posts family_id to the room list endpoint. On code 1 it caches the "data" array text and
     * shows its size, e.g. three entries display "3房间". A network failure, another code or a parse
     * exception leaves the previous text unchanged.
     */
    private void GetRoomList(){
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("family_id", familyBean.getId()+"");
        RequestOkhttp.getInstance().PostBody(Api.RoomList, builder, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {

            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String str = response.body().string();
                Log.e("vvvv","======房间列表======="+str);
                try {
                    JSONObject jsonObject = JSON.parseObject(str);
                    int code = jsonObject.getIntValue("code");
                    if (code == 1){
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        str_room_list = jsonArray.toString();
                        // The count label is set on the main thread, because OkHttp callbacks
                        // arrive on a background thread.
                        runOnUiThread(new Runnable() {           //切回到主线程
                            @Override
                            public void run() {
                                txt_room_nub.setText(jsonArray.size()+"房间");
                            }
                        });
                    }
                }catch (Exception  e){

                }
            }
        });

    }

    /**
     * Same flow as GetRoomList against the member endpoint. For example, a "data" array of five
     * entries displays "5成员" and refreshes str_member_list.
     */
    private void GetMemberList(){
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("family_id", familyBean.getId()+"");
        RequestOkhttp.getInstance().PostBody(Api.MemberList, builder, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {

            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String str = response.body().string();
                Log.e("vvvv","======成员列表======="+str);
                try {
                    JSONObject jsonObject = JSON.parseObject(str);
                    int code = jsonObject.getIntValue("code");
                    if (code == 1){
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        str_member_list = jsonArray.toString();
                        runOnUiThread(new Runnable() {           //切回到主线程
                            @Override
                            public void run() {
                                member_nub.setText(jsonArray.size()+"成员");
                            }
                        });
                    }
                }catch (Exception  e){

                }
            }
        });

    }

    //删除家庭、
    private void DelFamily(){
        // Shows a loading dialog before the request. A network failure dismisses it and shows a
        // toast on the main thread.
        LoadingDialog.getInstance().Show(this,"删除家庭...");
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("family_id",familyBean.getId()+"");
        RequestOkhttp.getInstance().PostBody(Api.DeleteFamily, builder, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                runOnUiThread(new Runnable() {           //切回到主线程
                    @Override
                    public void run() {
                        LoadingDialog.getInstance().Dismiss();
                        ToastUtils.showShort("删除失败1");
                    }
                });

            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                LoadingDialog.getInstance().Dismiss();
                String str = response.body().string();
                Log.e("vvvv","======删除家庭======="+str);
                try {
                    JSONObject jsonObject = JSON.parseObject(str);
                    int code = jsonObject.getIntValue("code");
                    if (code == 1){
                        // On success, the SDK is queried for a stored mesh network with this
                        // family's network_id. If one is found, it is deleted from the SDK
                        // database; if none is found, nothing happens.
                        FscMeshSdk.getApi2().QueryMeshNetwork(familyBean.getNetwork_id(), new FscMeshNetworkCallback() {
                            @Override
                            public void onMeshNetwork(MeshNetwork meshNetwork) {
                                if (meshNetwork!=null){
                                    FscMeshSdk.getApi2().deleteMeshNetworkFromDb(meshNetwork);      //删除网络
                                }
                            }
                        });


                        // Every family entry sharing this network_id is removed from the shared
                        // list on the main thread. The list is then republished from there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (FamilyModelFactory.getInstance().getFamilyModel().getFamilyBeans().getValue() == null){
                                    return;
                                }
                                // The index is decremented after each removal, so the element that
                                // shifts into slot i is checked next. For example, with [A(n1),
                                // B(n1), C(n2)] and network n1: A is removed at i=0, i returns to
                                // 0, B is removed, and C is kept.
                                for (int i=0;i<FamilyModelFactory.getInstance().getFamilyModel().getFamilyBeans().getValue().size();i++){
                                    if (FamilyModelFactory.getInstance().getFamilyModel().getFamilyBeans().getValue()
                                            .get(i).getNetwork_id().equals(familyBean.getNetwork_id())){
                                        FamilyModelFactory.getInstance().getFamilyModel().getFamilyBeans().getValue().remove(i--);
                                        // One republish task is queued per removal, and each runs
                                        // after this loop finishes on the same main thread. An
                                        // emptied list is posted as null rather than as an empty
                                        // list.
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (FamilyModelFactory.getInstance().getFamilyModel().getFamilyBeans().getValue().size() <= 0){
                                                    FamilyModelFactory.getInstance().getFamilyModel().getFamilyBeans().postValue(null);
                                                }else {
                                                    FamilyModelFactory.getInstance().getFamilyModel().getFamilyBeans()
                                                            .postValue((FamilyModelFactory.getInstance().getFamilyModel().getFamilyBeans().getValue()));
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        });
                        // The activity finishes right after queuing the list update, without
                        // waiting for the mesh network query or the removal to run.
                        FamilyDetailsActivity.this.finish();


                    }else {
                        // On a code other than 1 the server's "msg" is shown, and the family
                        // stays.
                        ToastUtils.showShort(jsonObject.getString("msg"));
                    }
                }catch (Exception  e){

                }
            }
        });
    }



    /**
     * Sends family_id and the validated new name, showing a loading dialog while the request is in
     * flight.
     */
    private void EditFamilyName(String name){
        LoadingDialog.getInstance().Show(this,"保存数据...");
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("family_id",familyBean.getId()+"");
        builder.add("family_name",name);
        RequestOkhttp.getInstance().PostBody(Api.EditFamilyName, builder, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {

                LoadingDialog.getInstance().Dismiss();
                ToastUtils.showShort("修改失败1");
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {

                LoadingDialog.getInstance().Dismiss();
                String str = response.body().string();
                Log.e("vvvv","===========修改家庭========"+str);
                try {
                    JSONObject jsonObject = JSON.parseObject(str);
                    int code = jsonObject.getIntValue("code");
                    if (code == 1){
                        // On success the new name is written to this bean, the title, every shared
                        // model entry with the same network_id, and the stored mesh network name
                        // when that network is stored here.
                        familyBean.setFamily_name(name);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                txt_title.setText(name);
                                // Entries are mutated in place and no setValue or postValue is
                                // called here, so observers of the shared list are not notified by
                                // this loop.
                                for (int i=0;i<FamilyModelFactory.getInstance().getFamilyModel().getFamilyBeans().getValue().size();i++){
                                    if (FamilyModelFactory.getInstance().getFamilyModel().getFamilyBeans().getValue()
                                            .get(i).getNetwork_id().equals(familyBean.getNetwork_id())){
                                        FamilyModelFactory.getInstance().getFamilyModel().getFamilyBeans().getValue()
                                                .get(i).setFamily_name(name);
                                    }
                                }
                            }
                        });

                            // The stored mesh network is renamed and saved through UpMeshnetwork
                            // only if the query finds one for this network_id.
                            FscMeshSdk.getApi2().QueryMeshNetwork(familyBean.getNetwork_id(), new FscMeshNetworkCallback() {
                                @Override
                                public void onMeshNetwork(MeshNetwork meshNetwork) {
                                    if (meshNetwork!=null){
                                        meshNetwork.setMeshName(name);
                                        FscMeshSdk.getApi2().UpMeshnetwork(meshNetwork);
                                    }

                            }
                        });


                    }
                    // The server's "msg" is toasted whatever the code, so success and failure both
                    // show the server text.
                    ToastUtils.showShort(jsonObject.getString("msg"));
                }catch (Exception  e){

                }
            }});
    }

    //解散网络
    private void DisbandNetwork(){
        // Sends family_id with the fixed password string that the confirmation dialog checked the
        // input against.
        LoadingDialog.getInstance().Show(this,"解散全网...");
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("family_id", familyBean.getId()+"");
        builder.add("password", "111111");              //密码写死
        RequestOkhttp.getInstance().PostBody(Api.DissolveNetwork, builder, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                LoadingDialog.getInstance().Dismiss();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String str = response.body().string();
                Log.e("vvv","====="+"解散全网"+"====="+str);
                // The whole response is processed on the main-thread handler, because it shows
                // dialogs and toasts and touches the shared LiveData with setValue.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = JSON.parseObject(str);
                            int code = jsonObject.getIntValue("code");
                            if (code == 1){
                                // The reset is issued first. Then the node list is read from the
                                // current mesh network, which the click handler checked belongs to
                                // this family.
                                FscMeshSdk.getApi2().ResetAllNode();

                                List<ProvisionedMeshNode> nodes = FscMeshSdk.getApi2().getMeshNetwork().getNodes();
                                if (!nodes.isEmpty()){
                                    // Node deletion, the room id update and the completion dialog
                                    // all wait 2500 ms after the reset. If the node list is empty,
                                    // none of them run, and only the toast and the loading
                                    // dismissal follow.
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.e("vvvv", "===删除节点===" + nodes.size());
                                            for (int i = 0; i < nodes.size(); i++) {
                                                // Nodes whose name contains "Provisioner" are kept,
                                                // and every other node is deleted. For example,
                                                // "Provisioner 1" stays and "Light 3" is deleted.
                                                if (nodes.get(i).getNodeName().indexOf("Provisioner") == -1) {    //不是Provisioner节点
                                                    Log.e("vvvv", "===删除节点name===" + nodes.get(i).getNodeName());
                                                    FscMeshSdk.getApi2().deleteNode(nodes.get(i));           //删除设备
                                                }
                                            }

                                            // Sets the shared room id with setValue, which is
                                            // allowed here because this runnable runs on the main
                                            // thread.
                                            FamilyModelFactory.getInstance().getFamilyModel().getRoomid().setValue(999);
                                            //展示提示
                                            TipsDialogOne tipsDialogOne = new TipsDialogOne(FamilyDetailsActivity.this);
                                            tipsDialogOne.show();
                                            tipsDialogOne.txt_title.setText("解散全网完成！");
                                            tipsDialogOne.txt_cancler.setText("返回");
                                            // However the tips dialog closes, the listener
                                            // disconnects from the mesh and triggers a data sync.
                                            // The return button only dismisses it, so it reaches
                                            // the same path.
                                            tipsDialogOne.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {
                                                    FscMeshSdk.getApi2().Disconnect();                 //断开连接
                                                    RequestOkhttp.getInstance().SyncMeshData();             //主动同步一次数据
                                                }
                                            });
                                            tipsDialogOne.txt_cancler.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    tipsDialogOne.dismiss();
                                                }
                                            });
                                        }
                                    },2500);
                                }

                            }
                            // The server's "msg" is shown for both success and failure codes.
                            ToastUtils.showLong(jsonObject.getString("msg"));

                        }catch (Exception e){

                        }
                        // The loading dialog closes 2500 ms after any response, including one that
                        // failed to parse. A network failure instead closes it immediately, with
                        // no message.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                LoadingDialog.getInstance().Dismiss();
                            }
                        },2500);
                    }
                });

            }
        });
    }

    /**
     * Created during activity construction, so it posts to the main looper. Clearing it in
     * onDestroy drops pending delayed runnables, such as node deletion or the loading dismissal,
     * if the activity is destroyed before they fire.
     */
    private Handler handler = new Handler();
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }
}
