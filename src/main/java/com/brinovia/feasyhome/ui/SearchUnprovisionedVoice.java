/*
 * Finds one unprovisioned Bluetooth mesh device, provisions it into the mesh, registers it with
 * the server as a voice box in the chosen room, and then sends it a room assignment. A search
 * click disconnects and clears the SDK cache, then starts a scan 1.5 s later. The scan callback
 * keeps the latest device in mextendedBluetoothDevice. A join click provisions that device. On
 * completion, createDevice posts a form, and its success leads AssignRoom to fetch a room code and
 * call SetAssignRoom. SDK and network callbacks are routed through handler before touching views
 * or dialogs, and the device and provisionedNode fields carry state between these steps.
 */
package com.brinovia.feasyhome.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.brinovia.feasyhome.bean.DevTypeBean;
import com.brinovia.feasyhome.bean.RoomBean;
import com.brinovia.feasyhome.callback.ResultCallBack;
import com.brinovia.feasyhome.logic.FamilyModelFactory;
import com.brinovia.feasyhome.ui.dialog.LoadingDialog;
import com.brinovia.feasyhome.ui.dialog.TipsDialogOne;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import no.nordicsemi.android.mesh.MeshManagerApi;
import no.nordicsemi.android.mesh.fsdk.ExtendedBluetoothDevice;
import no.nordicsemi.android.mesh.fsdk.FscMeshSdk;
import no.nordicsemi.android.mesh.fsdk.FscScancallback;
import no.nordicsemi.android.mesh.fsdk.ProvisioningCallback;
import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;

//添加语音盒子
public class SearchUnprovisionedVoice extends BaseActivity {

    private RelativeLayout rela_bg, rela_back;
    private LinearLayout line_search, line_join;
    private ImageView img_dev_logo;
    private TextView txt_dev_tips, txt_research;
    private View view_status;
    /**
     * Both beans arrive as serializable intent extras and are read only when provisioning
     * completes: roombean supplies the family and room ids, and devTypeBean supplies the type
     * code. A missing extra surfaces there as a NullPointerException.
     */
    private RoomBean roombean;
    private DevTypeBean devTypeBean;
    /**
     * Set by onCompleted and read later in createDevice's success path, where its unicast address
     * becomes the mesh destination for the room assignment.
     */
    ProvisionedMeshNode provisionedNode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BarUtils.transparentStatusBar(this);
        BarUtils.setStatusBarLightMode(this, true);
        setContentView(R.layout.searchunprovisionedvoice);
        devTypeBean = (DevTypeBean) getIntent().getSerializableExtra("devTypeBean");
        roombean = (RoomBean) getIntent().getSerializableExtra("roombean");

        rela_bg = findViewById(R.id.rela_bg);
        view_status = findViewById(R.id.view_status);
        // The status bar is made transparent above, so this spacer view is stretched to the status
        // bar height to keep the layout's content below it.
        ViewGroup.LayoutParams params = view_status.getLayoutParams();
        params.height = BarUtils.getStatusBarHeight();
        view_status.setLayoutParams(params);
        img_dev_logo = findViewById(R.id.img_dev_logo);
        txt_dev_tips = findViewById(R.id.txt_dev_tips);
        txt_research = findViewById(R.id.txt_research);
        txt_research.setOnClickListener(listener);
        rela_back = findViewById(R.id.rela_back);
        rela_back.setOnClickListener(listener);
        line_search = findViewById(R.id.line_search);
        line_search.setOnClickListener(listener);
        line_join = findViewById(R.id.line_join);
        line_join.setOnClickListener(listener);
    }

    /**
     * One listener serves all four clickable views and branches on identity: back finishes, search
     * and re-search rescan, and join provisions.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == rela_back) {
                finish();
            } else if (v == line_search) {
                // Clearing the device field below makes join refuse and lets onScanStop show "not
                // found" unless the new scan reports a device.
                FscMeshSdk.getApi2().setClearCacheRequired();
                FscMeshSdk.getApi2().Disconnect();
                mextendedBluetoothDevice = null;
                LoadingDialog.getInstance().Show(SearchUnprovisionedVoice.this, "正在搜索...");
                // The scan starts 1500 ms after the disconnect; onDestroy drops this runnable if
                // the activity goes away first.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FscMeshSdk.getApi2().StartScan(5000, MeshManagerApi.MESH_PROVISIONING_UUID, (byte) 0x82, (byte) 0x80, fscScancallback);
                    }
                }, 1500);
            } else if (v == txt_research) {
                FscMeshSdk.getApi2().setClearCacheRequired();
                FscMeshSdk.getApi2().Disconnect();
                mextendedBluetoothDevice = null;
                LoadingDialog.getInstance().Show(SearchUnprovisionedVoice.this, "正在搜索...");
                // Unlike the first search, re-search also puts back the not-found image and the
                // searching text when the scan begins, replacing the previous result shown.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FscMeshSdk.getApi2().StartScan(5000, MeshManagerApi.MESH_PROVISIONING_UUID, (byte) 0x82, (byte) 0x80, fscScancallback);
                        img_dev_logo.setBackgroundResource(R.mipmap.img_devnotfound);
                        txt_dev_tips.setText("正在搜索...");
                    }
                }, 1500);

            } else if (v == line_join) {
                // Join needs a scan result. After a fresh search or a successful join the field is
                // null, so the user is told to search first.
                if (mextendedBluetoothDevice == null) {
                    ToastUtils.showLong("请先搜索设备");
                    return;
                }
                // Advertising opened by the scan result is closed before provisioning starts one
                // second later.
                FscMeshSdk.getApi2().CloseAdv();
                LoadingDialog.getInstance().Show(SearchUnprovisionedVoice.this, "正在入网,请耐心等待 . . .");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FscMeshSdk.getApi2().StartProvisionedNode(mextendedBluetoothDevice, new ProvisioningCallback() {
                            @Override
                            public void onCompleted(ProvisionedMeshNode meshNode) {
                                // The node is kept in the field because createDevice's success
                                // path reads its unicast address after the server replies.
                                provisionedNode = meshNode;
                                FormBody.Builder builder = new FormBody.Builder();
                                builder.add("mac", mextendedBluetoothDevice.getDevice().getAddress());
                                builder.add("device_ver", mextendedBluetoothDevice.getDevice_ver());
                                builder.add("family_id", roombean.getFamily_id() + "");
                                builder.add("room_id", roombean.getId() + "");
                                // The type is sent as two uppercase hex digits, so 10 gives "0A".
                                // second_type appends the scanned device's second type to that
                                // text, so "0A" and "01" give "0A01".
                                builder.add("device_type", String.format("%02X", devTypeBean.getDevType()));
                                builder.add("second_type", String.format("%02X", devTypeBean.getDevType()) + mextendedBluetoothDevice.getSecondType());
                                // The MAC address doubles as device_id, and the unicast address is
                                // sent as decimal text.
                                builder.add("device_id", mextendedBluetoothDevice.getDevice().getAddress());
                                builder.add("destination", provisionedNode.getUnicastAddress() + "");
                                createDevice(builder);
                            }

                            @Override
                            public void onFailed(String name) {
                                // Failure handling is posted to handler so that disconnecting,
                                // hiding the loading dialog and showing the retry dialog run on
                                // the handler's thread. Any exception from these steps is
                                // discarded.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            FscMeshSdk.getApi2().Disconnect();
                                            LoadingDialog.getInstance().Dismiss();
                                            TipsDialogOne tipsDialogOne = new TipsDialogOne(SearchUnprovisionedVoice.this);
                                            tipsDialogOne.show();
                                            tipsDialogOne.txt_title.setText("设备繁忙，请重试！");
                                            tipsDialogOne.txt_cancler.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    tipsDialogOne.dismiss();
                                                }
                                            });
                                        } catch (Exception ex) {
                                        }
                                    }
                                });
                            }
                        });
                    }
                }, 1000);
            }
        }
    };


    /**
     * Holds the most recent scan result. Every result overwrites it, so the device joined is the
     * last one reported. Null means none was found since the last search, or the last join
     * succeeded.
     */
    private ExtendedBluetoothDevice mextendedBluetoothDevice = null;
    FscScancallback fscScancallback = new FscScancallback() {
        @Override
        public void onFscScanResult(ExtendedBluetoothDevice device) {
            // The field is written on the callback's thread before the UI work is posted. The
            // posted runnable then uses its own parameter rather than this field.
            mextendedBluetoothDevice = device;
            //显示找到的设备信息
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Advertising is opened for the found device's address. It stays open until a
                    // join starts or the activity is destroyed.
                    // The parameter is read, since a new search may already have cleared the field.
                    FscMeshSdk.getApi2().OpenSearchAdv(device.getAddress());
                    Log.e("vvv", "    onFscScanResult============" + device.getDevice_ver() + " " + device.getSecondType());
                    img_dev_logo.setBackgroundResource(R.mipmap.search_img_audio);
                    txt_dev_tips.setText(device.getAddress());
                    txt_dev_tips.setVisibility(View.VISIBLE);
                    txt_research.setVisibility(View.VISIBLE);
                    LoadingDialog.getInstance().Dismiss();
                }
            });
        }

        @Override
        public void onScanStop() {
            //显示停止扫描
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The loading dialog is hidden whether or not a device turned up; only an
                    // empty result changes the image and text.
                    LoadingDialog.getInstance().Dismiss();
                    if (mextendedBluetoothDevice == null) {
                        img_dev_logo.setBackgroundResource(R.mipmap.img_devnotfound);
                        txt_dev_tips.setText("未找到设备！");
                    }
                }
            });
        }
    };

    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds the
     * activity. All view updates from callbacks go through it, and onDestroy clears its queue.
     */
    Handler handler = new Handler() {
    };

    //    创建设备
    private void createDevice(FormBody.Builder builder) {
        // Registers the provisioned device with the server using the form built in onCompleted. A
        // transport failure only hides the loading dialog.
        RequestOkhttp.getInstance().PostBody(Api.createVoice, builder, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("vvv", "========添加设备入组失败==========" + e.toString());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.getInstance().Dismiss();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read into a string here, in the callback, because the posted
                // runnable runs later and needs only the text.
                String str = response.body().string();
                Log.e("vvv", "=======添加设备入组===========" + str);
                // Parsing waits 500 ms on handler. The loading dialog is hidden first, and a reply
                // whose code is not 1 ends there with no message.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            LoadingDialog.getInstance().Dismiss();
                            // A body that is not a JSON object makes parsing or field access
                            // throw, which lands in the catch and shows a network error toast.
                            JSONObject jsonObject = JSON.parseObject(str);
                            if (jsonObject.getIntValue("code") == 1) {
                                // AssignRoom returns at once and works asynchronously, so the room
                                // id update and mesh data sync below run before its reply arrives.
                                AssignRoom(mextendedBluetoothDevice.getDevice().getAddress(), provisionedNode.getUnicastAddress(), new ResultCallBack() {
                                    @Override
                                    public void onSuccess() {
                                        // Clearing the device means a second join click asks for a
                                        // new search. Closing the success dialog then disconnects
                                        // and finishes the activity.
                                        mextendedBluetoothDevice = null;
                                        SearchUnprovisionedVoice.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                TipsDialogOne tipsDialogOne = new TipsDialogOne(SearchUnprovisionedVoice.this);
                                                tipsDialogOne.show();
                                                tipsDialogOne.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                    @Override
                                                    public void onDismiss(DialogInterface dialog) {
                                                        FscMeshSdk.getApi2().Disconnect();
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
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFail(String msg) {

                                    }
                                });
                                // The shared family model's room id is set to this room before the
                                // mesh data sync is requested.
                                FamilyModelFactory.getInstance().getFamilyModel().getRoomid().setValue(roombean.getId());
                                RequestOkhttp.getInstance().SyncMeshData();
                            }
                        } catch (Exception exx) {
                            Log.e("vvvv", "========添加语音盒子==========" + exx.toString());
                            ToastUtils.showLong("网络异常！");
                        }
                    }
                }, 500);

            }
        });
    }

    //    设备进行分组
    private void AssignRoom(String mac, int destination, ResultCallBack resultCallBack) {
        // The MAC is passed as a query parameter of a GET to the light table list endpoint, whose
        // reply carries data.room_code.
        Map<String, String> map = new HashMap<>();
        map.put("mac", mac);
        Log.e("vvvv", "=======语音盒子mac==========" + mac);
        RequestOkhttp.getInstance().Get(RequestOkhttp.getInstance().getUrl(Api.FeasyHomeServer + "/api/voice/lightTableList", map), new Callback() {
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
                String str = response.body().string();
                Log.e("vvv", "=======语音   灯光组列表===设置房间号===" + str);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // assignment starts at 1 and changes only when code is 1. A reply with
                            // another code therefore hides the loading dialog and still sends
                            // SetAssignRoom with 1.
                            int assignment = 1;
                            JSONObject jsonObject = JSON.parseObject(str);
                            if (jsonObject.getIntValue("code") == 1) {
                                assignment = jsonObject.getJSONObject("data").getIntValue("room_code");
                                Log.e("vvvv", "====room_code==============" + assignment);
                                // onSuccess runs before SetAssignRoom is sent. The room code is
                                // narrowed to a byte, so 300 becomes 44 and 5 stays 5.
                                resultCallBack.onSuccess();
                            } else {
                                LoadingDialog.getInstance().Dismiss();
                            }
                            FscMeshSdk.getApi2().SetAssignRoom(destination, (byte) assignment);
                        } catch (Exception exx) {
                            LoadingDialog.getInstance().Dismiss();
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending runnable, so a delayed scan, provisioning start or
        // result handler cannot run after the activity is gone. Scanning and advertising are then
        // stopped as well.
        handler.removeCallbacksAndMessages(null);
        FscMeshSdk.getApi2().StopScan();
        FscMeshSdk.getApi2().CloseAdv();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each byte is masked with 0xFF to avoid sign extension, padded to two lowercase hex digits
     * and followed by a space. For example, {0x0A, (byte) 0xFF} gives "0a ff " with a trailing
     * space.
     */
    private String bytesToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            String temp = Integer.toHexString(b & 0xFF);
            if (temp.length() == 1) {
                builder.append('0');
            }
            builder.append(temp + " ");
        }
        return builder.toString();
    }

    /**
     * Splits a value into big-endian order, high byte first: 300 gives {0x01, 0x2C} and 65535
     * gives {0xFF, 0xFF}. Values outside 0 to 65535 are rejected instead of truncated.
     */
    private byte[] intToTwoByteArray(int num) {
        // 确保数字在0到65535之间
        if (num < 0 || num > 65535) {
            throw new IllegalArgumentException("Value must be between 0 and 65535");
        }
        // 获取高8位
        byte high = (byte) ((num >> 8) & 0xFF);
        // 获取低8位
        byte low = (byte) (num & 0xFF);
        // 返回包含两个8位整数的字节数组
        return new byte[]{high, low};
    }

    /**
     * Parses the last two characters as a decimal number, so "AB:12" gives 12 and "07" gives 7.
     * Non-digit endings such as "1F" make parseInt throw NumberFormatException, and null or
     * one-character input throws IllegalArgumentException.
     */
    private int getLastTwoDigitsDecimal(String str) {
        if (str == null || str.length() < 2) {
            throw new IllegalArgumentException("字符串长度不足2位");
        }
        String lastTwoChars = str.substring(str.length() - 2);
        return Integer.parseInt(lastTwoChars);
    }
}
