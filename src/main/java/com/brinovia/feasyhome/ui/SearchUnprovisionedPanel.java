/*
 * Finds one unprovisioned Bluetooth mesh device, provisions it into the mesh, and then registers
 * it with the server under the room and family passed in the intent. A search button clears the
 * SDK cache, disconnects, shows a loading dialog and starts a scan 1.5 s later. The scan callback
 * records the found device in mextendedBluetoothDevice and updates the panel. The join button
 * provisions that recorded device, and on completion createDevice posts the device details to
 * Api.createPanel. All view work goes through one main-thread handler, and onDestroy drops its
 * pending work and stops scanning and advertising.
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
import com.brinovia.feasyhome.logic.FamilyModelFactory;
import com.brinovia.feasyhome.ui.dialog.LoadingDialog;
import com.brinovia.feasyhome.ui.dialog.TipsDialogOne;

import java.io.IOException;

import no.nordicsemi.android.mesh.MeshManagerApi;
import no.nordicsemi.android.mesh.fsdk.ExtendedBluetoothDevice;
import no.nordicsemi.android.mesh.fsdk.FscMeshSdk;
import no.nordicsemi.android.mesh.fsdk.FscScancallback;
import no.nordicsemi.android.mesh.fsdk.ProvisioningCallback;
import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Response;

//搜索未入网设备(入网)
public class SearchUnprovisionedPanel extends BaseActivity {
    private View view_status;
    private RelativeLayout rela_back;
    /**
     * There are three actions besides back: search, re-search, and join. Join only works after a
     * scan has set mextendedBluetoothDevice.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v==rela_back){
                finish();
            }else if(v==line_search){
                FscMeshSdk.getApi2().setClearCacheRequired();
                FscMeshSdk.getApi2().Disconnect();
                // The found device is reset so that onScanStop can tell whether this scan found
                // anything, and so join is refused until a new result arrives.
                mextendedBluetoothDevice=null;
                LoadingDialog.getInstance().Show(SearchUnprovisionedPanel.this,"正在搜索...");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FscMeshSdk.getApi2().StartScan(5000L, MeshManagerApi.MESH_PROVISIONING_UUID, (byte) -126, (byte) 1, fscScancallback);
                    }
                },1500);

            }else if(v==txt_research){
                FscMeshSdk.getApi2().setClearCacheRequired();
                FscMeshSdk.getApi2().Disconnect();
                mextendedBluetoothDevice=null;
                LoadingDialog.getInstance().Show(SearchUnprovisionedPanel.this,"正在搜索...");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FscMeshSdk.getApi2().StartScan(5000L, MeshManagerApi.MESH_PROVISIONING_UUID, (byte) -126, (byte) 1, fscScancallback);
                        img_dev_logo.setBackgroundResource(R.mipmap.img_devnotfound);
                        txt_dev_tips.setText("正在搜索...");
                    }
                },1500);
            }else if(v==line_join){ //入网
                // A null device means no scan result has arrived since the last reset, so
                // provisioning is not attempted.
                if(mextendedBluetoothDevice==null){
                    ToastUtils.showLong("请先搜索设备");
                }else{
                    FscMeshSdk.getApi2().CloseAdv();
                    LoadingDialog.getInstance().Show(SearchUnprovisionedPanel.this,"正在入网,请耐心等待 . . ." );
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Provisioning starts 1000 ms after the loading dialog is shown. The
                            // callback either builds the registration form or shows a retry
                            // dialog.
                            FscMeshSdk.getApi2().StartProvisionedNode(mextendedBluetoothDevice, new ProvisioningCallback() {
                                @Override
                                public void onCompleted(ProvisionedMeshNode node) {
                                    // The node is kept so that its unicast address can be sent to
                                    // the server as "destination".
                                    provisionedNode=node;
                                    FormBody.Builder build=new FormBody.Builder();
                                    build.add("mac",mextendedBluetoothDevice.getDevice().getAddress());
                                    build.add("device_ver",mextendedBluetoothDevice.getDevice_ver());
                                    build.add("family_id",""+roombean.getFamily_id());
                                    build.add("room_id",""+roombean.getId());
                                    // The device type is sent as two uppercase hex digits, so 5
                                    // gives "05" and 26 gives "1A". second_type is that same
                                    // prefix followed by whatever getSecondType returns.
                                    build.add("device_type",String.format("%02X",devTypeBean.getDevType()));
                                    build.add("second_type",String.format("%02X",devTypeBean.getDevType())+mextendedBluetoothDevice.getSecondType());
                                    // Both mac and device_id carry the device's Bluetooth address.
                                    build.add("device_id",mextendedBluetoothDevice.getDevice().getAddress());
                                    build.add("destination",""+provisionedNode.getUnicastAddress());
                                    createDevice(build);
                                }

                                @Override
                                public void onFailed(String msg) {
                                    // The failure handling is posted to the handler because it
                                    // touches dialogs. Any exception thrown while doing so is
                                    // ignored.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try{
                                                FscMeshSdk.getApi2().Disconnect();
                                                LoadingDialog.getInstance().Dismiss();
                                                TipsDialogOne tips=new TipsDialogOne(SearchUnprovisionedPanel.this);
                                                tips.show();
                                                tips.txt_title.setText("设备繁忙，请重试！");
                                                tips.txt_cancler.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        tips.dismiss();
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
            }

        }
    };
    private ImageView img_dev_logo;
    private TextView txt_dev_tips;
    private TextView txt_research;
    private LinearLayout line_search;
    private LinearLayout line_join;
    private RelativeLayout rela_bg;
    /**
     * roombean and devTypeBean come from the intent in onCreate. roombean supplies family_id and
     * room_id, and devTypeBean supplies the type codes.
     */
    private RoomBean roombean;
    private DevTypeBean devTypeBean;
    /**
     * This holds the latest scan result. Null means no device is ready to join.
     */
    private ExtendedBluetoothDevice mextendedBluetoothDevice=null;
    ProvisionedMeshNode provisionedNode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //状态栏设置透明
        BarUtils.transparentStatusBar(this);
        BarUtils.setStatusBarLightMode(this,true);//传入想要设置的Activity
        setContentView(R.layout.searchunprovisionedpanel);
        // Both extras must be present, because onCompleted and the success path read from them
        // without null checks.
        devTypeBean= (DevTypeBean) getIntent().getSerializableExtra("devTypeBean");
        roombean= (RoomBean) getIntent().getSerializableExtra("roombean");
        rela_bg=findViewById(R.id.rela_bg);
        view_status = findViewById(R.id.view_status);
        ViewGroup.LayoutParams params = view_status.getLayoutParams();//获取控件的LayoutParams对象
        params.height = BarUtils.getStatusBarHeight();//给控件的params的high重新赋值
        view_status.setLayoutParams(params);
        img_dev_logo=findViewById(R.id.img_dev_logo);
        txt_dev_tips=findViewById(R.id.txt_dev_tips);
        txt_research=findViewById(R.id.txt_research);
        txt_research.setOnClickListener(listener);
        rela_back=findViewById(R.id.rela_back);
        rela_back.setOnClickListener(listener);

        line_search=findViewById(R.id.line_search);
        line_search.setOnClickListener(listener);
        line_join=findViewById(R.id.line_join);
        line_join.setOnClickListener(listener);
    }

    //--------------------------------------------------------------    addDev
    private void createDevice(FormBody.Builder build) {
        RequestOkhttp.getInstance().PostBody(Api.createPanel, build, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On a network failure only the loading dialog is dismissed, and no message is
                // shown to the user.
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
                // The body is read here, on the callback thread, and the resulting string is
                // captured by the delayed runnable.
                String data = response.body().string();
                Log.e("vvv", "=======添加设备入组===========" + data);
                // The result is handled 2000 ms later on the main thread.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            LoadingDialog.getInstance().Dismiss();
                            JSONObject json = JSON.parseObject(data);
                            // The device is cleared and disconnected whatever code the server
                            // returns. A non-1 code therefore just ends with the loading dialog
                            // gone.
                            mextendedBluetoothDevice = null;
                            FscMeshSdk.getApi2().Disconnect();
                            // If the body cannot be parsed into an object with a code, control
                            // lands in the catch block and shows the network-error toast.
                            if (json.getIntValue("code") == 1) {
                                TipsDialogOne tips = new TipsDialogOne(SearchUnprovisionedPanel.this);
                                tips.show();
                                // Any way of dismissing the success dialog finishes the activity,
                                // not only the button.
                                tips.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        finish();
                                    }
                                });
                                tips.txt_title.setText("入网成功！");
                                tips.txt_cancler.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        tips.dismiss();
                                    }
                                });
                                // The room id is published to the shared family model before the
                                // mesh data sync is requested. This runs on the main thread
                                // because it is inside the handler runnable.
                                FamilyModelFactory.getInstance().getFamilyModel().getRoomid().setValue(roombean.getId());
                                RequestOkhttp.getInstance().SyncMeshData();
                            }
                        } catch (Exception e) {
                            ToastUtils.showLong("网络异常！");
                        }
                    }
                }, 2000);
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending delayed scan, provision and response runnables are dropped so that none of them
        // touch this activity's views after it is destroyed.
        handler.removeCallbacksAndMessages(null);
        FscMeshSdk.getApi2().StopScan();
        FscMeshSdk.getApi2().CloseAdv();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    private String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            String hex = Integer.toHexString(b & 0xFF);
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex + " ");
        }
        return sb.toString();
    }

    private byte[] intToTwoByteArray(int value) {
        if (value < 0 || value > 0xFFFF) {
            throw new IllegalArgumentException("Value must be between 0 and 65535");
        }

        byte[] result = new byte[2];
        result[0] = (byte) ((value >> 8) & 0xFF); // 高八位
        result[1] = (byte) (value & 0xFF);        // 低八位

        return result;
    }


    private int getLastTwoDigitsDecimal(String str) {
        if (str == null || str.length() < 2) {
            throw new IllegalArgumentException("字符串长度不足2位");
        }
        // 截取最后两位字符
        String last2 = str.substring(str.length() - 2);
        // 转换为十进制数
        return Integer.parseInt(last2);
    }


    /**
     * The device is stored on the callback's own thread, while view updates are posted to the
     * handler. Each result overwrites the field, so join uses the latest one.
     */
    FscScancallback fscScancallback = new FscScancallback() {
        @Override
        public void onFscScanResult(ExtendedBluetoothDevice extendedBluetoothDevice) {
            mextendedBluetoothDevice=extendedBluetoothDevice;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the main thread and reads the parameter, since a new search may
                    // already have cleared the field.
                    FscMeshSdk.getApi2().OpenSearchAdv(extendedBluetoothDevice.getAddress());
                    Log.e("vvv","    onFscScanResult============"+extendedBluetoothDevice.getDevice_ver()+" "+extendedBluetoothDevice.getSecondType());
                    img_dev_logo.setBackgroundResource(R.mipmap.search_img_panel);
                    txt_dev_tips.setText(extendedBluetoothDevice.getAddress());
                    txt_research.setVisibility(View.VISIBLE);
                    LoadingDialog.getInstance().Dismiss();
                }
            });

        }

        @Override
        public void onScanStop() {
            // When the scan ends, the loading dialog is closed. The "not found" state is shown
            // only if no result arrived since the search reset the field.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LoadingDialog.getInstance().Dismiss();
                    if(mextendedBluetoothDevice==null){
                        txt_dev_tips.setText("未找到设备！");
                        img_dev_logo.setBackgroundResource(R.mipmap.img_devnotfound);
                    }
                }
            });
        }
    };

    /**
     * A Handler built without a Looper binds to the thread that creates the activity, which is the
     * main thread. Every post and postDelayed in this class therefore runs there.
     */
    Handler handler = new Handler() {

    };
}
