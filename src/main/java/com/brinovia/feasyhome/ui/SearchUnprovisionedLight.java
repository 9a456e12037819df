/*
 * Lets the user find an unprovisioned mesh light over Bluetooth, pick one of the room's groups for
 * it, provision it, subscribe it to that group's address and register it with the server. A scan
 * result is kept in mextendedBluetoothDevice, and the join button needs both that device and a
 * selected group. Provisioning then runs through SDK callbacks into AddNodeToGroup and ends with
 * the createDevice request. A second path builds new groups: two server lists fill a bottom popup
 * with location and name pickers, the chosen pair asks the server for a free group number, and
 * CreateGroup stores the group and reloads the list. Network and SDK callbacks arrive off the main
 * thread, so most view changes are posted through handler or runOnUiThread, and onDestroy drops
 * whatever is still queued.
 */
package com.brinovia.feasyhome.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.adapter.SelectLightGroupAdapter;
import com.brinovia.feasyhome.api.Api;
import com.brinovia.feasyhome.api.RequestOkhttp;
import com.brinovia.feasyhome.base.BaseActivity;
import com.brinovia.feasyhome.bean.DevGroupBean;
import com.brinovia.feasyhome.bean.DevTypeBean;
import com.brinovia.feasyhome.bean.GroupLocationBean;
import com.brinovia.feasyhome.bean.GroupNameBean;
import com.brinovia.feasyhome.bean.RoomBean;
import com.brinovia.feasyhome.callback.ItemSelectCallBack;
import com.brinovia.feasyhome.logic.FamilyModelFactory;
import com.brinovia.feasyhome.ui.dialog.LoadingDialog;
import com.brinovia.feasyhome.ui.dialog.TipsDialogOne;

import java.io.IOException;
import java.util.ArrayList;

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

public class SearchUnprovisionedLight extends BaseActivity implements ItemSelectCallBack {

    private RelativeLayout rela_back, rela_bg;
    private View view_status;
    private LinearLayout line_search, line_join;
    private TextView txt_dev_tips, txt_research, txt_create_group;
    private ImageView img_dev_logo;
    private RecyclerView recyclerview;
    /**
     * Group chosen at the most recent join tap. The provisioning and subscription callbacks read
     * this field later, not a copy, so a second join tap before they finish changes what they see.
     */
    DevGroupBean devGroupBean = null;
    private DevTypeBean devTypeBean;
    private RoomBean roombean;
    private SelectLightGroupAdapter selectLightGroupAdapter;
    /**
     * One listener serves every button and tells them apart by view identity.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // While the create-group popup is open, back only closes the popup and the activity
            // stays.
            if (v == rela_back) {
                if (popcreategroup != null && popcreategroup.isShowing()) {
                    popcreategroup.dismiss();
                } else {
                    finish();
                }
            } else if (v == line_search) {
                // Each search clears the SDK cache, disconnects and forgets the last device.
                // Because the device is forgotten, onScanStop's null test reflects only the scan
                // that follows.
                FscMeshSdk.getApi2().setClearCacheRequired();
                FscMeshSdk.getApi2().Disconnect();
                mextendedBluetoothDevice = null;
                LoadingDialog.getInstance().Show(SearchUnprovisionedLight.this, "正在搜索...");
                // The scan starts 1500 ms after Disconnect is requested, not at once. The loading
                // dialog stays up until the scan callback reports a device or the scan stops.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Filters on the mesh provisioning service UUID. Results and the end of
                        // the scan arrive in fscScancallback.
                        FscMeshSdk.getApi2().StartScan( 5000, MeshManagerApi.MESH_PROVISIONING_UUID, (byte) 0x81, (byte) 0x08, fscScancallback);
                        img_dev_logo.setBackgroundResource(R.mipmap.img_devnotfound);
                        txt_dev_tips.setText("正在搜索...");
                    }
                }, 1500);
            } else if (v == txt_research) {
                // Same sequence as the search button. This button is only made visible after a
                // scan has found a device.
                FscMeshSdk.getApi2().setClearCacheRequired();
                FscMeshSdk.getApi2().Disconnect();
                mextendedBluetoothDevice = null;
                LoadingDialog.getInstance().Show(SearchUnprovisionedLight.this, "正在搜索...");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FscMeshSdk.getApi2().StartScan( 5000, MeshManagerApi.MESH_PROVISIONING_UUID, (byte) 0x81, (byte) 0x08, fscScancallback);
                        img_dev_logo.setBackgroundResource(R.mipmap.img_devnotfound);
                        txt_dev_tips.setText("正在搜索...");
                    }
                }, 1500);
            }else if (v == line_join) {
                devGroupBean = null;
                // Takes the last selected entry. onSelect keeps at most one entry selected, so in
                // practice that is the only one.
                for (int i = 0; i < selectLightGroupAdapter.getLightGroupBeans().size(); i++) {
                    if (selectLightGroupAdapter.getLightGroupBeans().get(i).isSelect()) {
                        devGroupBean = selectLightGroupAdapter.getLightGroupBeans().get(i);
                    }
                }
                // The group is checked before the device, so with neither present only the group
                // prompt shows.
                if (devGroupBean == null) {
                    ToastUtils.showLong("请选择分组");
                } else if (mextendedBluetoothDevice == null) {
                    ToastUtils.showLong("请先搜索设备");
                } else {
                    // Advertising is closed, and provisioning starts 1000 ms later on the main
                    // thread.
                    FscMeshSdk.getApi2().CloseAdv();
                    LoadingDialog.getInstance().Show(SearchUnprovisionedLight.this, "正在入网,请耐心等待 . . .");
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            FscMeshSdk.getApi2().StartProvisionedNode(mextendedBluetoothDevice, new ProvisioningCallback() {
                                @Override
                                public void onCompleted(ProvisionedMeshNode meshNode) {
                                    // Kept in a field; the subscription below uses the node handed
                                    // to this callback.
                                    provisionedNode = meshNode;
                                    // The flag is 1 only when the server reports no devices in the
                                    // group yet. For example, device_count 0 gives 1 and
                                    // device_count 3 gives 0.
                                    int isFirst = devGroupBean.getDevice_count() == 0 ? 1 : 0;
                                    // The group address is the group's hex address with "C0"
                                    // appended. For example, "0A" becomes "0AC0" = 0x0AC0 = 2752,
                                    // sent as bytes {0x0A, 0xC0}. A three-digit address such as
                                    // "12C" gives 0x12CC0, which is above 0xFFFF, so
                                    // intToTwoByteArray throws. A non-hex address makes parseInt
                                    // throw.
                                    FscMeshSdk.getApi2().AddNodeToGroup(provisionedNode, intToTwoByteArray(Integer.parseInt(devGroupBean.getAddress() + "C0", 16)), (byte) isFirst, new SubscribeGroupCallback() {
                                        @Override
                                        public void onCompleted() {
                                            FormBody.Builder builder = new FormBody.Builder();
                                            // Two-digit uppercase hex of the device type followed
                                            // by the scanned second type. For example, type 5
                                            // gives "05" and then the SDK's second-type string.
                                            builder.add("second_type", String.format("%02X", devTypeBean.getDevType()) + mextendedBluetoothDevice.getSecondType());
                                            builder.add("mac", mextendedBluetoothDevice.getDevice().getAddress());
                                            builder.add("device_ver", mextendedBluetoothDevice.getDevice_ver());
                                            builder.add("family_id", devGroupBean.getFamily_id() + "");
                                            builder.add("room_id", devGroupBean.getRoom_id() + "");
                                            builder.add("group_id", devGroupBean.getId() + "");
                                            builder.add("group_name", devGroupBean.getGroup_name());
                                            builder.add("address", devGroupBean.getAddress());
                                            builder.add("device_type", devGroupBean.getDevice_type());
                                            // The Bluetooth address is sent both as mac and as
                                            // device_id.
                                            builder.add("device_id", mextendedBluetoothDevice.getDevice().getAddress());
                                            // The node's unicast address, written in decimal.
                                            builder.add("destination", "" + meshNode.getUnicastAddress());
                                            createDevice(builder);
                                            // The server request runs asynchronously, so this log
                                            // line comes before its result.
                                            Log.e("vvvv", "=====onCompleted======" + devGroupBean.getGroup_name() + "    " + mextendedBluetoothDevice.getSecondType() + "    " + devGroupBean.getAddress());
                                        }

                                        @Override
                                        public void onFailed() {
                                            // A failed subscription only closes the loading
                                            // dialog. No message is shown, and the device stays
                                            // connected and remembered.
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
                                public void onFailed(String err) {
                                    // Provisioning failure disconnects first. The dialog work is
                                    // then posted to the main thread, and any exception there, for
                                    // example from a finishing activity, is dropped.
                                    FscMeshSdk.getApi2().Disconnect();
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                LoadingDialog.getInstance().Dismiss();
                                                TipsDialogOne tipsDialogOne = new TipsDialogOne(SearchUnprovisionedLight.this);
                                                tipsDialogOne.show();
                                                tipsDialogOne.txt_title.setText("设备繁忙，请重试！");
                                                tipsDialogOne.txt_cancler.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        tipsDialogOne.dismiss();
                                                    }
                                                });
                                            } catch (Exception e) {

                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }, 1000);
                }
            } else if (v == txt_create_group) {
                // Taps are ignored while the popup is already showing, so no second popup or
                // duplicate requests start.
                if (popcreategroup != null && popcreategroup.isShowing()) {
                    return;
                }
                LoadingDialog.getInstance().Show(SearchUnprovisionedLight.this, "加载数据...");
                // Starts the chain getLocationList, then getLightNameList, then
                // ShowCreateGroupPOP. The loading dialog stays up until the last step or a failure
                // closes it.
                getLocationList();
            }
        }
    };

    /**
     * Filled by getLocationList and getLightNameList. Picker index i maps to entry i of each list.
     */
    private ArrayList<GroupLocationBean> groupLocationBeans = new ArrayList<>();
    private ArrayList<GroupNameBean> groupNameBeans = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BarUtils.transparentStatusBar(SearchUnprovisionedLight.this);
        BarUtils.setStatusBarLightMode(SearchUnprovisionedLight.this, true);
        setContentView(R.layout.searchunprovisionedlight);
        // Both extras must be present. The group list, group creation and device registration all
        // read them.
        devTypeBean = (DevTypeBean) getIntent().getSerializableExtra("devTypeBean");
        roombean = (RoomBean) getIntent().getSerializableExtra("roombean");
        rela_bg = findViewById(R.id.rela_bg);
        view_status = findViewById(R.id.view_status);
        // Sizes the spacer view to the status bar height, since the status bar is made transparent
        // above.
        ViewGroup.LayoutParams params = view_status.getLayoutParams();
        params.height = BarUtils.getStatusBarHeight();
        view_status.setLayoutParams(params);

        img_dev_logo = findViewById(R.id.img_dev_logo);
        txt_dev_tips = findViewById(R.id.txt_dev_tips);
        txt_research = findViewById(R.id.txt_research);
        txt_research.setOnClickListener(listener);
        recyclerview = findViewById(R.id.recyclerview);
        recyclerview.setLayoutManager(new LinearLayoutManager(this));
        // The activity is passed twice: as the context and as the ItemSelectCallBack whose
        // onSelect handles row taps.
        selectLightGroupAdapter = new SelectLightGroupAdapter(SearchUnprovisionedLight.this, SearchUnprovisionedLight.this);
        recyclerview.setAdapter(selectLightGroupAdapter);

        rela_back = findViewById(R.id.rela_back);
        rela_back.setOnClickListener(listener);
        line_search = findViewById(R.id.line_search);
        line_search.setOnClickListener(listener);
        line_join = findViewById(R.id.line_join);
        line_join.setOnClickListener(listener);
        txt_create_group = findViewById(R.id.txt_create_group);
        txt_create_group.setOnClickListener(listener);

        // First load of the groups that match this room and device type.
        GetGroupAddress();
    }

    /**
     * Registers the provisioned light with the server. On any parsed answer it forgets the device,
     * disconnects and closes the loading dialog. On code 1 it also reloads the groups, shows a
     * success dialog whose dismissal finishes the activity, publishes the room id and starts a
     * mesh sync. Any other code closes the dialog without a message, and an unparsable body shows
     * a network error toast.
     */
    private void createDevice(FormBody.Builder builder) {
        RequestOkhttp.getInstance().PostBody(Api.createDevice, builder, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("vvv", "========添加设备入组失败==========" + e.toString());
                LoadingDialog.getInstance().Dismiss();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on OkHttp's callback thread; everything that touches views is
                // posted to the handler 100 ms later.
                final String str_res = response.body().string();
                Log.e("vvv", "=======添加设备入组===========" + str_res);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = JSON.parseObject(str_res);
                            // The device is cleared before the code is checked, so even a rejected
                            // registration needs a new scan before the next join.
                            mextendedBluetoothDevice = null;
                            FscMeshSdk.getApi2().Disconnect();
                            LoadingDialog.getInstance().Dismiss();
                            if (jsonObject.getIntValue("code") == 1) {
                                GetGroupAddress();
                                TipsDialogOne tipsDialogOne = new TipsDialogOne(SearchUnprovisionedLight.this);
                                tipsDialogOne.show();
                                tipsDialogOne.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        finish();
                                    }
                                });
                                tipsDialogOne.txt_title.setText("入网成功！");
                                tipsDialogOne.txt_cancler.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        tipsDialogOne.dismiss();
                                    }
                                });
                                // Runs on the main thread through the handler, so setValue is
                                // called from there.
                                FamilyModelFactory.getInstance().getFamilyModel().getRoomid().setValue(roombean.getId());
                                RequestOkhttp.getInstance().SyncMeshData();
                            }
                        } catch (Exception e) {
                            LoadingDialog.getInstance().Dismiss();
                            ToastUtils.showLong("网络异常！");
                        }
                    }
                }, 100);
            }
        });
    }

    /**
     * Reloads the group list only while this activity is on top of the stack; otherwise it does
     * nothing. The request filters by the room's family id, room id and the device type in
     * two-digit uppercase hex. Network failures and non-1 codes leave the current list untouched.
     */
    private void GetGroupAddress() {
        // 获取栈顶的 Activity
        Activity topActivity = ActivityUtils.getTopActivity();

        // 检查是否为指定的 Activity
        if (topActivity instanceof SearchUnprovisionedLight) {
            try {
                // A fresh list for each call, so the adapter's contents are replaced rather than
                // appended to.
                ArrayList<DevGroupBean> devGroupBeans = new ArrayList<>();
                FormBody.Builder builder = new FormBody.Builder();
                builder.add("family_id", roombean.getFamily_id() + "");
                builder.add("room_id", roombean.getId() + "");
                builder.add("device_type", String.format("%02X", devTypeBean.getDevType()));
                Log.e("vvvv", "========" + roombean.getFamily_id() + "    " + roombean.getId() + "    " + devTypeBean.getDevType());
                RequestOkhttp.getInstance().PostBody(Api.GroupList, builder, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        final String str_res = response.body().string();
                        Log.e("vvvv", "=========GetGroupAddress============" + str_res);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject jsonObject = JSON.parseObject(str_res);
                                    if (jsonObject.getIntValue("code") == 1) {
                                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                                        for (int j = 0; j < jsonArray.size(); j++) {
                                            // Entries that parse to null are skipped.
                                            DevGroupBean devGroupBean = JSON.parseObject(jsonArray.getString(j), DevGroupBean.class);
                                            if (devGroupBean != null) {
                                                devGroupBeans.add(devGroupBean);
                                            }
                                        }
                                        // The new bean objects start unselected, so a reload drops
                                        // the user's previous selection.
                                        selectLightGroupAdapter.setLightGroupBeans(devGroupBeans);
                                    }
                                } catch (Exception e) {
                                }
                            }
                        });
                    }
                });
            } catch (Exception e) {
            }
        }
    }

    /**
     * Sends an empty form for the location names. On code 1 it replaces groupLocationBeans and
     * moves on to the light names. Otherwise it closes the dialog and shows the server's msg; a
     * parse failure shows a network error toast.
     */
    private void getLocationList() {
        FormBody.Builder builder = new FormBody.Builder();
        RequestOkhttp.getInstance().PostBody(Api.getLocationList, builder, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.getInstance().Dismiss();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String str_res = response.body().string();
                Log.e("vvvv", "=========getLocationList============" + str_res);
                // Parsing and list filling run on the main thread here.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = JSON.parseObject(str_res);
                            if (jsonObject.getIntValue("code") == 1) {
                                // Cleared before refilling, so each opening of the popup reflects
                                // only the latest answer.
                                groupLocationBeans.clear();
                                JSONArray jsonArray = jsonObject.getJSONArray("data");
                                for (int j = 0; j < jsonArray.size(); j++) {
                                    GroupLocationBean groupLocationBean = JSON.parseObject(jsonArray.getString(j), GroupLocationBean.class);
                                    groupLocationBeans.add(groupLocationBean);
                                }
                                getLightNameList();
                            } else {
                                LoadingDialog.getInstance().Dismiss();
                                ToastUtils.showShort(jsonObject.getString("msg"));
                            }
                        } catch (Exception e) {
                            LoadingDialog.getInstance().Dismiss();
                            ToastUtils.showLong("网络异常！");
                        }
                    }
                });
            }
        });
    }

    /**
     * Second step of the create-group chain. On code 1 it replaces groupNameBeans and opens the
     * popup. This method parses on the OkHttp callback thread and posts only the dialog, toast and
     * popup work.
     */
    private void getLightNameList() {
        FormBody.Builder builder = new FormBody.Builder();
        RequestOkhttp.getInstance().PostBody(Api.getLightList, builder, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.getInstance().Dismiss();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String str_res = response.body().string();
                Log.e("vvvv", "=========getLightList============" + str_res);
                try {
                    JSONObject jsonObject = JSON.parseObject(str_res);
                    if (jsonObject.getIntValue("code") == 1) {
                        groupNameBeans.clear();
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        for (int j = 0; j < jsonArray.size(); j++) {
                            GroupNameBean groupNameBean = JSON.parseObject(jsonArray.getString(j), GroupNameBean.class);
                            groupNameBeans.add(groupNameBean);
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                LoadingDialog.getInstance().Dismiss();
                                // The popup is anchored to the root background view.
                                ShowCreateGroupPOP(rela_bg);
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                LoadingDialog.getInstance().Dismiss();
                                ToastUtils.showShort(jsonObject.getString("msg"));
                            }
                        });
                    }
                } catch (Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            LoadingDialog.getInstance().Dismiss();
                            ToastUtils.showLong("网络异常！");
                        }
                    });
                }
            }
        });
    }

    private PopupWindow popcreategroup = null;

    /**
     * Builds a new popup each time it is called. The two wheels show location and name texts, and
     * their chosen indices live in location_nub and name_nub, so they carry over between openings.
     * The create button combines the chosen pair and starts enableGroupAddress.
     */
    private void ShowCreateGroupPOP(View view) {
        View popview = LayoutInflater.from(SearchUnprovisionedLight.this).inflate(R.layout.pop_create_selectgroup, null);
        RelativeLayout rela_pop_back = popview.findViewById(R.id.rela_pop_back);

        NumberPicker locationPicker = popview.findViewById(R.id.numberpicker1);
        NumberPicker namePicker = popview.findViewById(R.id.numberpicker2);

        // Arrays are built in list order, so the displayed value at index i is entry i's text.
        String[] locationTexts = new String[groupLocationBeans.size()];
        String[] nameTexts = new String[groupNameBeans.size()];
        for (int i = 0; i < groupLocationBeans.size(); i++) {
            locationTexts[i] = groupLocationBeans.get(i).getText();
        }
        for (int i = 0; i < groupNameBeans.size(); i++) {
            nameTexts[i] = groupNameBeans.get(i).getText();
        }
        // 设置显示的值
        locationPicker.setDisplayedValues(locationTexts);
        locationPicker.setMinValue(0);
        // Both setters exist only from platform API 29, and the check admits only levels above 29,
        // so older devices keep the default look.
        if (Build.VERSION.SDK_INT > 29) {
            locationPicker.setTextColor(getResources().getColor(R.color.black));
            locationPicker.setSelectionDividerHeight(1);
        }
        // An empty list gives a maximum of -1; setValue below clamps the saved indices to
        // 0..size-1.
        locationPicker.setMaxValue(groupLocationBeans.size() - 1);
        // Blocks focus on the picker's inner text field, so no keyboard opens and values change
        // only by scrolling.
        locationPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // With wrapping off, the first and last entries are the ends of the wheel.
        locationPicker.setWrapSelectorWheel(false);
        // The picker restores the index from the previous popup; the indices start at 1, and the
        // clamped value is read back, so a one-entry list picks its only entry.
        locationPicker.setValue(location_nub);
        location_nub = locationPicker.getValue();
        // Every scroll step updates the saved index, which the create button reads directly.
        locationPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldValue, int newValue) {
                location_nub = newValue;
            }
        });

        namePicker.setDisplayedValues(nameTexts);
        namePicker.setMinValue(0);
        if (Build.VERSION.SDK_INT > 29) {
            namePicker.setTextColor(getResources().getColor(R.color.black));
            namePicker.setSelectionDividerHeight(1);
        }
        // Same range rules as the location wheel.
        namePicker.setMaxValue(groupNameBeans.size() - 1);
        namePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        namePicker.setWrapSelectorWheel(false);
        // Same restore-and-clamp step as the location wheel, using the saved name index.
        namePicker.setValue(name_nub);
        name_nub = namePicker.getValue();
        namePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldValue, int newValue) {
                name_nub = newValue;
            }
        });
        rela_pop_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // popcreategroup is assigned further down before the popup is shown, so it is set
                // by the time this can be clicked.
                popcreategroup.dismiss();
            }
        });
        TextView txt_pop_create = popview.findViewById(R.id.txt_pop_create);
        txt_pop_create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoadingDialog.getInstance().Show(SearchUnprovisionedLight.this, "正在创建...");
                // The group name is the location text, a space, then the name text; for example
                // "A" and "B" give "A B". The codes of the same two entries go along as location
                // and light.
                String groupName = groupLocationBeans.get(location_nub).getText() + " " + groupNameBeans.get(name_nub).getText();
                String location = groupLocationBeans.get(location_nub).getCode();
                String light = groupNameBeans.get(name_nub).getCode();
                enableGroupAddress(groupName, location, light, String.format("%02X", devTypeBean.getDevType()), roombean.getFamily_id() + "", roombean.getId() + "");
                // The popup closes at once, while the loading dialog stays until the requests
                // finish.
                popcreategroup.dismiss();
            }
        });

        // Full width with content height, shown at the bottom of the anchor view. Touches outside
        // do not dismiss it.
        popcreategroup = new PopupWindow(popview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popcreategroup.setElevation(3.0f);
        popcreategroup.setAnimationStyle(R.style.PopupAnimation);
        popcreategroup.setOutsideTouchable(false);
        popcreategroup.showAtLocation(view, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Both indices belong to the activity, so the previous choice is restored each time the popup
     * opens.
     */
    private int location_nub = 1, name_nub = 1;

    /**
     * Asks the server for a free group number for the chosen pair. On code 1 the number goes to
     * CreateGroup twice: as uppercase hex padded to two digits and as a decimal string. For
     * example, data 10 gives address "0A" and address_number "10", and data 300 gives "12C" and
     * "300". Other codes show the server's msg.
     */
    private void enableGroupAddress(String groupName, String location, String light, String device_type, String family_id, String room_id) {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("groupName", groupName);
        builder.add("location", location);
        builder.add("light", light);
        builder.add("device_type", device_type);
        builder.add("family_id", family_id);
        builder.add("room_id", room_id);

        Log.e("vvvv", "=========enableGroupAddress参数=========" + groupName + "   " + location + "   " + light + "   " + device_type + "   " + family_id + "   " + room_id);
        RequestOkhttp.getInstance().PostBody(Api.enableGroupAddress, builder, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.getInstance().Dismiss();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String str_res = response.body().string();
                Log.e("vvvv", "===========获取灯光可用群组============" + str_res);
                try {
                    JSONObject jsonObject = JSON.parseObject(str_res);
                    if (jsonObject.getIntValue("code") == 1) {
                        // getIntValue returns 0 for a missing data field, which would give "00"
                        // and "0". The round trip through a string and parseInt leaves the number
                        // unchanged.
                        CreateGroup(groupName, location, light, String.format("%02X", devTypeBean.getDevType()), roombean.getFamily_id() + "", roombean.getId() + "", String.format("%02X", Integer.parseInt(jsonObject.getIntValue("data") + "")), jsonObject.getIntValue("data") + "");
                    } else {
                        // jsonObject is captured by the posted runnable, so msg is read on the
                        // main thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                LoadingDialog.getInstance().Dismiss();
                                ToastUtils.showShort(jsonObject.getString("msg"));
                            }
                        });
                    }
                } catch (Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            LoadingDialog.getInstance().Dismiss();
                            ToastUtils.showLong("网络异常！");
                        }
                    });
                }
            }
        });
    }

    /**
     * Creates the group and then reloads the group list. The loading dialog closes after a fixed
     * 2000 ms, whatever code the server returned, and shows the server's msg; an unreadable answer
     * closes it at once.
     */
    private void CreateGroup(String groupName, String location, String light, String device_type, String family_id, String room_id, String address, String address_number) {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("groupName", groupName);
        builder.add("location", location);
        builder.add("light", light);
        builder.add("device_type", device_type);
        builder.add("family_id", family_id);
        builder.add("room_id", room_id);
        builder.add("address", address);
        builder.add("address_number", address_number);
        Log.e("vvvv", "======创建群组=========" + room_id + "   " + groupName + "    " + address + "    " + address_number);
        RequestOkhttp.getInstance().PostBody(Api.createGroup, builder, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.getInstance().Dismiss();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String str_res = response.body().string();
                Log.e("VVVV", "==========创建灯光群组==========" + str_res);
                try {
                    JSONObject jsonObject = JSON.parseObject(str_res);
                    if (jsonObject.getIntValue("code") == 1) {
                        // Starts the reload right away. Its result can arrive before the delayed
                        // dialog close below, and it is skipped if another activity has come to
                        // the top.
                        GetGroupAddress();
                    }
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The room id is published again after group creation, 2000 ms after
                            // the answer.
                            FamilyModelFactory.getInstance().getFamilyModel().getRoomid().setValue(roombean.getId());
                            LoadingDialog.getInstance().Dismiss();
                            ToastUtils.showShort(jsonObject.getString("msg"));
                        }
                    }, 2000);
                } catch (Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            LoadingDialog.getInstance().Dismiss();
                            ToastUtils.showLong("网络异常！");
                        }
                    });
                }
            }
        });
    }

    /**
     * Set by the scan callback and cleared before each new search and after registration. A null
     * value means no usable device.
     */
    private ExtendedBluetoothDevice mextendedBluetoothDevice = null;
    FscScancallback fscScancallback = new FscScancallback() {
        @Override
        public void onFscScanResult(ExtendedBluetoothDevice extendedBluetoothDevice) {
            // Assigned on the SDK's callback thread before anything is posted. Each new result
            // overwrites the field, so the last reported device is the one that gets provisioned.
            mextendedBluetoothDevice = extendedBluetoothDevice;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Passes the found device's address to OpenSearchAdv and shows that address in
                    // the tips text.
                    FscMeshSdk.getApi2().OpenSearchAdv(extendedBluetoothDevice.getAddress());
                    img_dev_logo.setBackgroundResource(R.mipmap.dev_img_light);
                    txt_dev_tips.setText(extendedBluetoothDevice.getAddress());
                    // The re-search button appears only after a device has been found.
                    txt_research.setVisibility(View.VISIBLE);
                    LoadingDialog.getInstance().Dismiss();
                }
            });
        }

        @Override
        public void onScanStop() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LoadingDialog.getInstance().Dismiss();
                    // Shows "not found" only when this scan reported nothing, because each search
                    // clears the field before scanning.
                    if (mextendedBluetoothDevice == null) {
                        txt_dev_tips.setText("未找到设备");
                        img_dev_logo.setBackgroundResource(R.mipmap.img_devnotfound);
                    }
                }
            });
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops every pending runnable, including delayed scans, delayed provisioning and dialog
        // updates, so none of them runs after destruction.
        handler.removeCallbacksAndMessages(null);
        FscMeshSdk.getApi2().StopScan();
        FscMeshSdk.getApi2().CloseAdv();
    }

    @Override
    public void onBackPressed() {
        // The popup check runs after the default back handling.
        super.onBackPressed();
        if (popcreategroup != null && popcreategroup.isShowing()) {
            popcreategroup.dismiss();
        }
    }

    /**
     * Last node handed to the provisioning callback.
     */
    ProvisionedMeshNode provisionedNode;
    /**
     * Created while the activity is constructed on the main thread, so it posts to the main
     * looper.
     */
    Handler handler = new Handler() {
    };

    @Override
    public void onSelect(int pos, boolean isSelected) {
        // Single selection: the tapped position becomes selected and all others are cleared.
        // isSelected is ignored, so tapping the selected row keeps it selected.
        for (int i = 0; i < selectLightGroupAdapter.getLightGroupBeans().size(); i++) {
            if (i == pos) {
                selectLightGroupAdapter.getLightGroupBeans().get(i).setSelect(true);
            } else {
                selectLightGroupAdapter.getLightGroupBeans().get(i).setSelect(false);
            }
        }
        // The whole list is redrawn because any row's state may have changed.
        selectLightGroupAdapter.notifyDataSetChanged();
    }

    /**
     * Formats each byte as two lowercase hex digits followed by a space. For example, {0x01,
     * (byte) 0xC0} gives "01 c0 ", with a trailing space.
     */
    private String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF keeps negative bytes positive, so (byte) 0xC0 prints as "c0" and
            // not as a sign-extended value.
            String hex = Integer.toHexString(b & 0xFF);
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex + " ");
        }
        return sb.toString();
    }

    /**
     * Splits a value into two big-endian bytes. For example, 0x01C0 gives {0x01, 0xC0}, and 0xC0
     * is stored as the signed byte -64.
     */
    private byte[] intToTwoByteArray(int value) {
        // 确保值在0到65535之间，适合两个字节表示
        if (value < 0 || value > 0xFFFF) {
            throw new IllegalArgumentException("Value must be between 0 and 65535");
        }

        // The result always has length 2, because the range check above has already run.
        byte[] byteArray = new byte[2];

        // 取高位字节
        byteArray[0] = (byte) ((value >> 8) & 0xFF);

        // 取低位字节
        byteArray[1] = (byte) (value & 0xFF);

        return byteArray;
    }

    /**
     * Reads the last two characters as a decimal number, not as hex. For example, "0A17" gives 17.
     * "1A" passes the length check but makes parseInt throw NumberFormatException.
     */
    private int getLastTwoDigitsDecimal(String str) {
        // 检查字符串长度是否大于等于2
        if (str == null || str.length() < 2) {
            throw new IllegalArgumentException("字符串长度不足2位");
        }

        // 取最后两位字符
        String lastTwoDigits = str.substring(str.length() - 2);

        // 将字符转换为十进制
        return Integer.parseInt(lastTwoDigits);
    }
}
