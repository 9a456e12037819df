/*
 * Searches over the Bluetooth mesh SDK for one unprovisioned curtain device, lets the user pick
 * one of the room's curtain groups fetched from the server, provisions the device, subscribes it
 * to that group's address and then registers it with the server. A second path creates a group: it
 * fetches the offered curtain names, shows a picker, requests a free group address, creates the
 * group and reloads the group list. The scan callback, the listener and the network callbacks
 * share mextendedBluetoothDevice, devGroupBean and groupNameBeans. Joining refuses to start until
 * a search has produced a device. UI work from SDK and network callbacks is posted through handler
 * or runOnUiThread.
 */
package com.brinovia.feasyhome.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.adapter.SelectLightGroupAdapter;
import com.brinovia.feasyhome.api.Api;
import com.brinovia.feasyhome.api.RequestOkhttp;
import com.brinovia.feasyhome.base.BaseActivity;
import com.brinovia.feasyhome.bean.DevGroupBean;
import com.brinovia.feasyhome.bean.DevTypeBean;
import com.brinovia.feasyhome.bean.GroupNameBean;
import com.brinovia.feasyhome.bean.RoomBean;
import com.brinovia.feasyhome.callback.ItemSelectCallBack;
import com.brinovia.feasyhome.logic.FamilyModelFactory;
import com.brinovia.feasyhome.ui.dialog.LoadingDialog;
import com.brinovia.feasyhome.ui.dialog.TipsDialogOne;

import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import no.nordicsemi.android.mesh.MeshManagerApi;
import no.nordicsemi.android.mesh.fsdk.ExtendedBluetoothDevice;
import no.nordicsemi.android.mesh.fsdk.FscMeshSdk;
import no.nordicsemi.android.mesh.fsdk.FscScancallback;
import no.nordicsemi.android.mesh.fsdk.ProvisioningCallback;
import no.nordicsemi.android.mesh.fsdk.SubscribeGroupCallback;
import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;

/**
 * onSelect is the ItemSelectCallBack entry point, and the activity keeps the group selection
 * itself rather than in a separate model.
 */
public class SearchUnprovisionedCurtain extends BaseActivity implements ItemSelectCallBack {

    private TextView txt_dev_tips,txt_research,txt_create_group;
    private LinearLayout line_search,line_join;
    private DevTypeBean devTypeBean;//设备类型
    private RoomBean roombean;//房间信息
    /**
     * Set from the provisioning callback and then passed straight to AddNodeToGroup; nothing else
     * reads it.
     */
    ProvisionedMeshNode provisionedNode;
    /**
     * Cleared and re-picked on every join tap; the SDK callbacks read it later, so they see the
     * group chosen at that tap unless another join tap replaces it first.
     */
    DevGroupBean devGroupBean =null;
    private RelativeLayout rela_bg;
    private View view_status;
    private ImageView img_dev_logo;
    private RecyclerView recyclerview;//分组列表
    private RelativeLayout rela_back;//返回
    private SelectLightGroupAdapter selectLightGroupAdapter;
    /**
     * One listener serves five views and branches by comparing the clicked view against each
     * field, so a view added later must be both registered here and compared here.
     */
    OnClickListener listener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // When the group popup is open, the first tap only closes it, and a second tap is
            // needed to finish the activity.
            if (view == rela_back){
                if (popcreategroup!=null && popcreategroup.isShowing()){
                    popcreategroup.dismiss();
                }else {
                    finish();
                }
            }else if (view == line_search){//搜索设备
                // Clearing the cache and disconnecting before scanning drops any link left from an
                // earlier device. The scan starts 1.5 s later, after the loading dialog is shown.
                FscMeshSdk.getApi2().setClearCacheRequired();
                FscMeshSdk.getApi2().Disconnect();
                // With the field cleared, join refuses until a new scan result arrives, and
                // onScanStop shows the not-found state if none does.
                mextendedBluetoothDevice=null;
                LoadingDialog.getInstance().Show(SearchUnprovisionedCurtain.this,"正在搜索...");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FscMeshSdk.getApi2().StartScan(5000, MeshManagerApi.MESH_PROVISIONING_UUID,(byte)0x85,(byte)0x01,fscScancallback);
                    }
                }, 1500);
            }  else if (view == txt_research) {//重新搜索
                // Same steps as the first search, except the logo and tip text are reset inside
                // the delayed runnable, right after StartScan is called.
                FscMeshSdk.getApi2().setClearCacheRequired();
                FscMeshSdk.getApi2().Disconnect();
                mextendedBluetoothDevice=null;
                LoadingDialog.getInstance().Show(SearchUnprovisionedCurtain.this,"正在搜索...");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FscMeshSdk.getApi2().StartScan(5000, MeshManagerApi.MESH_PROVISIONING_UUID,(byte)0x85,(byte)0x01,fscScancallback);
                        img_dev_logo.setBackgroundResource(R.mipmap.img_devnotfound);
                        txt_dev_tips.setText("正在搜索...");
                    }
                }, 1500);

            }  else if (view == line_join) {//加入设备
                // The loop keeps the last selected group it meets; onSelect leaves at most one
                // selected, so in practice that is the only one.
                devGroupBean = null;
                for (int i = 0; i < selectLightGroupAdapter.getLightGroupBeans().size(); i++) {
                    if (selectLightGroupAdapter.getLightGroupBeans().get(i).isSelect()) {
                        devGroupBean = selectLightGroupAdapter.getLightGroupBeans().get(i);
                    }
                }
                // The group is checked before the device, so with neither present only the group
                // message appears.
                if (devGroupBean == null) {
                    ToastUtils.showLong("请选择分组");
                } else if (mextendedBluetoothDevice == null){
                    ToastUtils.showLong("请先搜索设备");
                }
                else {
                    // Pairs with the OpenSearchAdv call made in the scan callback when the device
                    // was found.
                    FscMeshSdk.getApi2().CloseAdv();
                    LoadingDialog.getInstance().Show(SearchUnprovisionedCurtain.this,"正在入网,请耐心等待 . . .");
                    // Provisioning starts one second after the dialog appears, with whatever
                    // device the field holds at that moment.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            FscMeshSdk.getApi2().StartProvisionedNode(mextendedBluetoothDevice, new ProvisioningCallback() {
                                @Override
                                public void onCompleted(ProvisionedMeshNode meshNode) {
                                    provisionedNode = meshNode;
                                    // Passed as a byte flag. It is 1 only when the server reports
                                    // no devices in the chosen group yet, and 0 otherwise.
                                    int isFirst = 0;
                                    if (devGroupBean.getDevice_count() == 0)
                                        isFirst = 1;
                                    // The group's hex address gets "C0" appended and is parsed as
                                    // base 16. For example, address "05" gives "05C0", which is
                                    // 1472, and that is sent as the bytes 0x05, 0xC0. A longer
                                    // address such as "100" gives 65728, which makes
                                    // intToTwoByteArray throw.
                                    FscMeshSdk.getApi2().AddNodeToGroup(provisionedNode, intToTwoByteArray(Integer.parseInt(devGroupBean.getAddress()+"C0",16)), (byte) isFirst, new SubscribeGroupCallback() {
                                        @Override
                                        public void onCompleted() {
                                            // The server registration is built only after both
                                            // provisioning and group subscription succeed, so a
                                            // device that fails either step is never sent to
                                            // createDevice.
                                            FormBody.Builder builder = new FormBody.Builder();
                                            // The device type is formatted as two uppercase hex
                                            // digits, so 5 becomes "05", and the device's own
                                            // second type is appended after it.
                                            builder.add("second_type", String.format("%02X", devTypeBean.getDevType()) + mextendedBluetoothDevice.getSecondType());
                                            builder.add("mac", mextendedBluetoothDevice.getDevice().getAddress());
                                            builder.add("device_ver", mextendedBluetoothDevice.getDevice_ver());
                                            builder.add("family_id", ""+devGroupBean.getFamily_id());
                                            builder.add("room_id", ""+devGroupBean.getRoom_id());
                                            builder.add("group_id",""+devGroupBean.getId());
                                            builder.add("group_name", devGroupBean.getGroup_name());
                                            builder.add("address", devGroupBean.getAddress());
                                            builder.add("device_type", devGroupBean.getDevice_type());
                                            // The Bluetooth address is sent twice, once as mac and
                                            // once as device_id.
                                            builder.add("device_id", mextendedBluetoothDevice.getDevice().getAddress());
                                            // The node's unicast address is sent as its decimal
                                            // string form.
                                            builder.add("destination", ""+meshNode.getUnicastAddress());
                                            createDevice(builder);
                                            Log.e("vvvv","=====onCompleted======"+mextendedBluetoothDevice.getSecondType()+"    "+devGroupBean.getGroup_name()+"    "+devGroupBean.getAddress());
                                        }
                                        @Override
                                        public void onFailed() {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    LoadingDialog.getInstance().Dismiss();
                                                }
                                            });
                                        }
                                    });
                                }

                                @Override
                                public void onFailed(String state) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                FscMeshSdk.getApi2().Disconnect();
                                                LoadingDialog.getInstance().Dismiss();
                                                TipsDialogOne tipsDialogOne = new TipsDialogOne(SearchUnprovisionedCurtain.this);
                                                tipsDialogOne.show();
                                                tipsDialogOne.txt_title.setText("设备繁忙，请重试！");
                                                tipsDialogOne.txt_cancler.setOnClickListener(new OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        tipsDialogOne.dismiss();
                                                    }
                                                });
                                            }catch (Exception e){

                                            }
                                        }
                                    });
                                }
                            });
                        }
                    },1000);
                }
            }else if (view == txt_create_group){
                // A tap while the popup is showing does nothing, so a second fetch and a second
                // popup cannot stack.
                if (popcreategroup!=null && popcreategroup.isShowing()){
                }else {
                    LoadingDialog.getInstance().Show(SearchUnprovisionedCurtain.this,"加载数据...");
                    getCurtainGroupNameList();
                }

            }
        }
    };

    /**
     * Refilled by getCurtainGroupNameList and read by position in the picker, so picker index i
     * always refers to entry i of this list.
     */
    private  ArrayList<GroupNameBean> groupNameBeans= new ArrayList<>();
    @Override
    protected void onCreate( Bundle savedInstanceState) {
        // GetGroupAddress, called at the end of this method, reads both intent extras at once, so
        // the activity must be started with devTypeBean and roombean or it fails here.
        super.onCreate(savedInstanceState);
        BarUtils.transparentStatusBar(this);
        BarUtils.setStatusBarLightMode(this,true);
        setContentView(R.layout.searchunprovisionedcurtain);
        devTypeBean = (DevTypeBean) getIntent().getSerializableExtra("devTypeBean");
        roombean = (RoomBean) getIntent().getSerializableExtra("roombean");
        rela_bg=findViewById(R.id.rela_bg);
        view_status=findViewById(R.id.view_status);
        // The status bar is made transparent, so this placeholder view is sized to the bar's
        // height to keep content from being drawn beneath it.
        ViewGroup.LayoutParams layoutParams = view_status.getLayoutParams();
        layoutParams.height = BarUtils.getStatusBarHeight();
        view_status.setLayoutParams(layoutParams);
        img_dev_logo = findViewById(R.id.img_dev_logo);
        txt_dev_tips = findViewById(R.id.txt_dev_tips);
        txt_research = findViewById(R.id.txt_research);
        txt_research.setOnClickListener(listener);

        recyclerview = findViewById(R.id.recyclerview);
        recyclerview.setLayoutManager(new LinearLayoutManager(this));
        // The activity is passed twice: once as the context and once as the ItemSelectCallBack
        // implementation.
        selectLightGroupAdapter = new SelectLightGroupAdapter(SearchUnprovisionedCurtain.this,SearchUnprovisionedCurtain.this);
        recyclerview.setAdapter(selectLightGroupAdapter);
        rela_back = findViewById(R.id.rela_back);
        rela_back.setOnClickListener(listener);
        line_search = findViewById(R.id.line_search);
        line_search.setOnClickListener(listener);
        line_join = findViewById(R.id.line_join);
        line_join.setOnClickListener(listener);

        txt_create_group=findViewById(R.id.txt_create_group);
        txt_create_group.setOnClickListener(listener);
        // Loads the room's curtain groups once at startup; the group-creation and
        // device-registration paths call it again to refresh the list.
        GetGroupAddress();
    }
    /**
     * Registers the joined device with the server. The response is handled 100 ms later on the
     * handler: the device is forgotten, the link is dropped, the group list is reloaded and the
     * dialog is closed. Only code 1 counts as success; any other code closes the dialog with no
     * message.
     */
    private void createDevice(FormBody.Builder builder) {
        RequestOkhttp.getInstance().PostBody(Api.createCurtain, builder, new okhttp3.Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                Log.e("vvv","========添加设备入组失败=========="+e.toString());
                LoadingDialog.getInstance().Dismiss();
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                // The body is read once here and kept in a local variable so the delayed runnable
                // can parse it.
                String str = response.body().string();
                Log.e("vvv","=======添加设备入组==========="+str);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = JSON.parseObject(str);
                            // The device is cleared before the code is checked, so even after a
                            // rejected registration a new search is needed before joining again.
                            mextendedBluetoothDevice = null;
                            FscMeshSdk.getApi2().Disconnect();
                            GetGroupAddress();
                            LoadingDialog.getInstance().Dismiss();
                            if (jsonObject.getIntValue("code") == 1){
                                TipsDialogOne tipsDialogOne = new TipsDialogOne(SearchUnprovisionedCurtain.this);
                                tipsDialogOne.show();
                                // Tying finish to dismissal makes every way of closing the success
                                // dialog leave the screen.
                                tipsDialogOne.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        finish();
                                    }
                                });
                                tipsDialogOne.txt_title.setText("入网成功！");
                                tipsDialogOne.txt_cancler.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        tipsDialogOne.dismiss();
                                    }
                                });
                                // Runs inside the handler runnable, so the room id is set on the
                                // main thread. It is followed by a cloud sync request.
                                FamilyModelFactory.getInstance().getFamilyModel()
                                        .getRoomid()
                                        .setValue(roombean.getId());
                                //同步云端数据
                                RequestOkhttp.getInstance().SyncMeshData();

                            }
                        }catch (Exception e){
                            // Reached when the body is not valid JSON, among other cases; the
                            // reload and disconnect above may already have run by then.
                            LoadingDialog.getInstance().Dismiss();
                            ToastUtils.showLong("网络异常！");
                        }
                    }
                }, 100);


            }
        });
    }
    /**
     * Fetches the groups for this room and device type and replaces the adapter's list with them.
     * Each call builds a fresh list, so repeated calls do not accumulate entries. A non-1 code, a
     * failure or a parse error leaves the current list as it is without any message.
     */
    private void GetGroupAddress() {
        ArrayList<DevGroupBean> devGroupBeans = new ArrayList<>();
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("family_id", ""+roombean.getFamily_id());
        builder.add("room_id", ""+roombean.getId());
        // The same two-digit hex form used in the registration form; for example, type 10 is sent
        // as "0A".
        builder.add("device_type", String.format("%02X", devTypeBean.getDevType()));
        Log.e("vvvv","========"+roombean.getFamily_id()+"    "+roombean.getId()+"    "+Integer.parseInt(String.format("%02X", devTypeBean.getDevType()),16));

        RequestOkhttp.getInstance().PostBody(Api.curtainGroupList, builder, new okhttp3.Callback() {
            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                String str_res = response.body().string();
                Log.e("vvvv", "======窗帘===GetGroupAddress============" + str_res);
                try {
                    JSONObject jsonObject = JSONObject.parseObject(str_res);
                    int ret = jsonObject.getIntValue("code");
                    if (ret == 1) {
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        for (int i =0 ;i <jsonArray.size();i++){
                            // Entries that parse to null are skipped rather than added to the
                            // list.
                            DevGroupBean devGroupBean = JSONObject.parseObject(jsonArray.getString(i), DevGroupBean.class);
                            if (devGroupBean!=null){
                                devGroupBeans.add(devGroupBean);
                            }
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                selectLightGroupAdapter.setLightGroupBeans(devGroupBeans);
                            }
                        });
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {

            }
        });
    }

    /**
     * This fetches the curtain names offered for a new group and then opens the picker. The
     * loading dialog is closed on the handler in every outcome.
     */
    private void getCurtainGroupNameList() {
        // The type list is requested with no query parameters.
        HashMap<String,Object> objectHashMap= new HashMap<>();
        String url = RequestOkhttp.getInstance().getUrl(Api.curtainTypeList,objectHashMap);
        RequestOkhttp.getInstance().Get(url, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.getInstance().Dismiss();
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String str_result = response.body().string();
                Log.e("","========获取窗帘群组==========="+str_result);
                try {
                    JSONObject jsonObject = JSONObject.parseObject(str_result);
                    int ret = jsonObject.getIntValue("code");

                    if (ret == 1){
                        // The list is cleared before it is refilled, so each opening of the picker
                        // shows only the latest server list.
                        groupNameBeans.clear();
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        for (int i = 0 ;i< jsonArray.size();i++){
                            GroupNameBean groupNameBean = JSONObject.parseObject(jsonArray.getString(i), GroupNameBean.class);
                            groupNameBeans.add(groupNameBean);
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                LoadingDialog.getInstance().Dismiss();
                                //显示群组名称
                                ShowCreateGroupPOP(rela_bg);
                            }
                        });
                    }else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                LoadingDialog.getInstance().Dismiss();
                                ToastUtils.showShort(jsonObject.getString("msg"));
                            }
                        });
                    }

                }catch (Exception e){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            LoadingDialog.getInstance().Dismiss();
                            ToastUtils.showLong("网络异常！");
                        }
                    });
                }
            }
        }) ;
    }
    private PopupWindow popcreategroup= null;
    private int name_nub = 1;
    /**
     * Builds a new picker and a new PopupWindow on each call and stores the window in
     * popcreategroup, which both the back handling and the create-tap guard check. The picker's
     * values are indexes into groupNameBeans.
     */
    private void ShowCreateGroupPOP(View locationView) {
        View popView = LayoutInflater.from(SearchUnprovisionedCurtain.this).inflate(R.layout.pop_create_curtaingroup, null);
        RelativeLayout rela_pop_back = popView.findViewById(R.id.rela_pop_back);
        NumberPicker numberPicker1= popView.findViewById(R.id.numberpicker1);

        // The displayed strings line up by index with groupNameBeans, so the picker value can be
        // used directly as a list position.
        String[] groups = new String[groupNameBeans.size()];
        for (int i = 0 ; i < groupNameBeans.size() ; i++){
            groups[i] = groupNameBeans.get(i).getText();
        }
        numberPicker1.setDisplayedValues(groups);
        numberPicker1.setMinValue(0);
        // The text colour and divider height are set only on API levels above 29.
        if (Build.VERSION.SDK_INT>29){
            numberPicker1.setTextColor(getResources().getColor(R.color.black));
            numberPicker1.setSelectionDividerHeight(1);
        }
        // A maximum of size minus 1 keeps every picker value a valid index. For example, 3 names
        // give values 0 to 2.
        numberPicker1.setMaxValue(groupNameBeans.size()-1);
        // Blocking descendant focus keeps the picker's inner text field from taking focus, so the
        // soft keyboard does not open.
        numberPicker1.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        numberPicker1.setWrapSelectorWheel(false);
        // name_nub starts at 1 and keeps the last choice between openings. setValue clamps it to
        // the list and the clamped value is read back, so a one-entry list picks its only entry.
        numberPicker1.setValue(name_nub);
        name_nub = numberPicker1.getValue();
        numberPicker1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Keeps name_nub equal to the visible choice, because the create button reads
                // name_nub and not the picker.
                name_nub = newVal;
            }
        });
        rela_pop_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                popcreategroup.dismiss();
            }
        });
        // On tap, the selected name and code and the room's ids are handed to enableGroupAddress.
        // The popup closes at once while the loading dialog covers the two requests that follow.
        TextView txt_pop_create= popView.findViewById(R.id.txt_pop_create);
        txt_pop_create.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                LoadingDialog.getInstance().Show(SearchUnprovisionedCurtain.this,"正在创建...");
                String curtain_name = groupNameBeans.get(name_nub).getText();
                String curtain_code = groupNameBeans.get(name_nub).getCode();
                String device_type = String.format("%02X", devTypeBean.getDevType());
                String family_id = ""+roombean.getFamily_id();
                String room_id = ""+roombean.getId();
                enableGroupAddress(curtain_name,curtain_code,device_type,family_id,room_id);

                popcreategroup.dismiss();
            }
        });
        // Full width and anchored to the bottom of rela_bg. Because outside touches do not close
        // it, the only ways out are its back control, create, the activity's back button or back
        // press.
        popcreategroup= new PopupWindow(popView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        popcreategroup.setElevation(3);
        popcreategroup.setAnimationStyle(R.style.PopupAnimation);
        popcreategroup.setOutsideTouchable(false);
        popcreategroup.showAtLocation(locationView, Gravity.BOTTOM, 0, 0);
    }

    /**
     * This asks the server for a free group address, then creates the group with it. Any other
     * code closes the loading dialog and shows the server's msg.
     */
    private void enableGroupAddress(String curtain_name, String curtain_code, String device_type, String family_id, String room_id) {
        FormBody.Builder builder= new FormBody.Builder();
        builder.add("curtain_name",curtain_name);
        builder.add("curtain_code",curtain_code);
        builder.add("device_type",device_type);
        builder.add("family_id",family_id);
        builder.add("room_id",room_id);
        RequestOkhttp.getInstance().PostBody(Api.enableGroupAddress, builder, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.getInstance().Dismiss();
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String str_result = response.body().string();
                Log.e("vvvv","===========获取窗帘可用群组地址============"+str_result);

                try {
                    JSONObject jsonObject = JSONObject.parseObject(str_result);
                    int ret = jsonObject.getIntValue("code");
                    if (ret == 1){
                        // The numeric data is turned into two uppercase hex digits for address and
                        // kept in decimal for address_number. For example, 26 gives "1A" and "26".
                        String address = String.format("%02X",Integer.parseInt(jsonObject.getIntValue("data")+""));
                        String address_number = jsonObject.getIntValue("data")+"";
                        // Called directly from the response callback; CreateGroup only builds a
                        // form and posts it, and touches no views before its own handler post.
                        CreateGroup(curtain_name,curtain_code,device_type,family_id,room_id,address,address_number);
                    }else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                LoadingDialog.getInstance().Dismiss();
                                ToastUtils.showShort(jsonObject.getString("msg"));
                            }
                        });
                    }
                }catch (Exception e){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            LoadingDialog.getInstance().Dismiss();
                            ToastUtils.showLong("网络异常！");
                        }
                    });
                }
            }
        }) ;
    }
    /**
     * Creates the group with the address from enableGroupAddress. The response is handled 2 s
     * later on the handler, and the group list is reloaded only for code 1. The room id update and
     * dialog dismissal follow whatever the code or parse result, and a non-1 code shows no
     * message.
     */
    private void CreateGroup(String curtain_name, String curtain_code, String device_type, String family_id, String room_id, String address, String address_number) {
        FormBody.Builder builder= new FormBody.Builder();
        builder.add("curtain_name",curtain_name);
        builder.add("curtain_code",curtain_code);
        builder.add("device_type",device_type);
        builder.add("family_id",family_id);
        builder.add("room_id",room_id);
        builder.add("address",address);
        builder.add("address_number",address_number);
        Log.e("vvvv","======创建窗帘群组========="+curtain_name+"   "+device_type+"    "+address+"    "+address_number);
        RequestOkhttp.getInstance().PostBody(Api.curtainCreategroup, builder, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.getInstance().Dismiss();
                    }
                });
            }
            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String str_result = response.body().string();
                Log.e("VVVV","==========创建窗帘群组=========="+str_result);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = JSONObject.parseObject(str_result);
                            int ret = jsonObject.getIntValue("code");
                            if (ret == 1){
                                GetGroupAddress();
                            }
                        }catch (Exception e){
                        }

                        // Runs even when the code is not 1 or parsing failed, because it sits
                        // outside the try block.
                        FamilyModelFactory.getInstance().getFamilyModel().getRoomid()
                                .setValue(roombean.getId());
                        LoadingDialog.getInstance().Dismiss();
                    }
                }, 2000);
            }
        }) ;
    }

    //窗帘
    private ExtendedBluetoothDevice mextendedBluetoothDevice = null;
    /**
     * Holds the scan callback. It writes mextendedBluetoothDevice, which both searches and a
     * completed registration clear and which join requires to be non-null.
     */
    FscScancallback fscScancallback= new FscScancallback() {
        @Override
        public void onFscScanResult(ExtendedBluetoothDevice extendedBluetoothDevice) {
            // Each result overwrites the field, so join uses the most recently reported device.
            mextendedBluetoothDevice = extendedBluetoothDevice;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // This reads the parameter, not the field, which a new search may have
                    // cleared before this runnable runs.
                    FscMeshSdk.getApi2().OpenSearchAdv(extendedBluetoothDevice.getAddress());
                    img_dev_logo.setBackgroundResource(R.mipmap.dev_img_curtain);

                    txt_dev_tips.setText(extendedBluetoothDevice.getAddress());
                    // The re-search control becomes visible only once a device has been found.
                    txt_research.setVisibility(View.VISIBLE);
                    LoadingDialog.getInstance().Dismiss();
                }
            });

        }

        @Override
        public void onScanStop() {
            // The not-found text and logo are shown only when no device arrived; otherwise the
            // found device's display stays as it is.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LoadingDialog.getInstance().Dismiss();
                    if (null == mextendedBluetoothDevice) {
                        txt_dev_tips.setText( "未找到设备！");
                        img_dev_logo.setBackgroundResource(R.mipmap.img_devnotfound);
                    }
                }
            });
        }
    };
    @SuppressLint("HandlerLeak")
    Handler handler= new Handler() {};

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the queued runnables stops pending delayed scans, provisioning starts and
        // result handling from running after the activity is gone. Scanning and advertising are
        // then stopped in the SDK.
        handler.removeCallbacksAndMessages(null);
        FscMeshSdk.getApi2().StopScan();
        FscMeshSdk.getApi2().CloseAdv();
    }

    @Override
    public void onBackPressed() {
        // Unlike the rela_back tap, the system back goes through super first and leaves the
        // screen; the popup is then closed along with it.
        super.onBackPressed();
        if (popcreategroup!=null && popcreategroup.isShowing()){
            popcreategroup.dismiss();
        }
    }

    @Override
    public void onSelect(int position, boolean isSelect) {
        // The isSelect argument is not read: the tapped row is set selected and every other row
        // cleared, so tapping a selected row keeps it selected.
        for (int i = 0; i < selectLightGroupAdapter.getLightGroupBeans().size(); i++) {
            if (i == position) {
                selectLightGroupAdapter.getLightGroupBeans().get(i).setSelect(true);
            } else
                selectLightGroupAdapter.getLightGroupBeans().get(i).setSelect(false);
        }
        // A full refresh is used because any row's selection may have changed.
        selectLightGroupAdapter.notifyDataSetChanged();
    }

    private String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // Masking with 0xFF turns negative bytes into 0 to 255 before formatting. For example, the
        // bytes 0x05 and 0xC0 give "05 c0 ", in lowercase and with a trailing space.
        for (byte b : bytes) {
            String hex = Integer.toHexString(b & 0xFF);
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex+" ");
        }
        return sb.toString();
    }

    private byte[] intToTwoByteArray(int number) {
        // The range is that of an unsigned 16-bit value; anything outside it throws instead of
        // being truncated.
        if (number < 0 || number > 65535) {
            throw new IllegalArgumentException("Value must be between 0 and 65535");
        }
        byte[] byteArray = new byte[2];

        // High byte first. For example, 1472 (0x05C0) gives the bytes 0x05 and 0xC0.
        byteArray[0] = (byte) ((number >> 8) & 0xFF); // 高字节
        byteArray[1] = (byte) (number & 0xFF);        // 低字节

        return byteArray;
    }
    /**
     * The last two characters are parsed in base 10, so "0312" gives 12, while letters such as in
     * "05C0" make parseInt throw NumberFormatException. Null or strings shorter than two
     * characters throw IllegalArgumentException before that.
     */
    private int getLastTwoDigitsDecimal(String hexString) {
        if (hexString == null || hexString.length() < 2) {
            throw new IllegalArgumentException("字符串长度不足2位");
        }
        // 提取最后两位
        String lastTwoHex = hexString.substring(hexString.length() - 2);
        // 转换为十进制整数
        return Integer.parseInt(lastTwoHex);
    }

}
