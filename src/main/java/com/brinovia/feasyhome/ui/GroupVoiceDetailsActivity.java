/*
 * Shows a voice device's detail screen, lets the user delete the device, and pushes its light and
 * curtain control tables to it over the mesh network. A refresh fetches the light table and then
 * the curtain table from the server into string fields. The sync button parses those strings into
 * a 33-row byte grid and, after confirmation, hands over to the handler, which sends one row and
 * its acknowledgement per cycle until every row is out. Delete posts to the server, resets and
 * removes the mesh node, and then closes the screen. The grid, the row counter and the room code
 * are shared by the click listener, the handler and the network callbacks.
 */
package com.brinovia.feasyhome.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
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
import com.brinovia.feasyhome.bean.DevGroupBean;
import com.brinovia.feasyhome.bean.LightTableBean;
import com.brinovia.feasyhome.logic.FamilyModelFactory;
import com.brinovia.feasyhome.ui.dialog.DelDialog;
import com.brinovia.feasyhome.ui.dialog.LoadingDialog;
import com.brinovia.feasyhome.ui.dialog.TipsDialogOne;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import no.nordicsemi.android.mesh.fsdk.FscMeshSdk;
import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;

//组详情
public class GroupVoiceDetailsActivity extends BaseActivity {

    /**
     * Device passed in the starting intent under devGroupBean. Its mac, family id, mesh
     * destination and room id feed every request and mesh call, so it must be present when the
     * screen starts.
     */
    private DevGroupBean devGroupBean;

    private SmartRefreshLayout refreshLayout;

    private RelativeLayout rela_back;
    private TextView txt_title, txt_devname;
    private LinearLayout line_del_voice, line_sync;
    private View view_status;

    /**
     * Parsed entries of the light and curtain table strings, cleared and rebuilt on each accepted
     * sync tap.
     */
    ArrayList<LightTableBean> lightTableBeans = new ArrayList<>(), curtainTableBeans = new ArrayList<>();

    /**
     * Uptime of the last sync tap. It is updated on every tap, even an ignored one, so steady taps
     * less than 600 ms apart keep being ignored.
     */
    private long mLastClickTime;
    // 两次允许的click间隔
    private final long MIN_CLICK_INTERVAL = 600;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BarUtils.transparentStatusBar(this);
        BarUtils.setStatusBarLightMode(this, true);
        setContentView(R.layout.groupvoicedetailsactivity);

        // The spacer takes the status bar's height because the status bar is made transparent
        // above, so the content starts below it.
        view_status = findViewById(R.id.view_status);
        ViewGroup.LayoutParams params = view_status.getLayoutParams();
        params.height = BarUtils.getStatusBarHeight();
        view_status.setLayoutParams(params);
        refreshLayout = findViewById(R.id.refreshLayout);
        txt_devname = findViewById(R.id.txt_devname);
        devGroupBean = (DevGroupBean) getIntent().getSerializableExtra("devGroupBean");

        txt_devname.setText(devGroupBean.getDevice_name());

        line_del_voice = findViewById(R.id.line_del_voice);
        line_del_voice.setOnClickListener(listener);
        line_sync = findViewById(R.id.line_sync);
        line_sync.setOnClickListener(listener);
        txt_title = findViewById(R.id.txt_title);
        rela_back = findViewById(R.id.rela_back);
        rela_back.setOnClickListener(listener);
        txt_title.setText("语音");

        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                getLightList();
            }
        });
        // autoRefresh fires onRefresh, so the tables are fetched as soon as the screen opens.
        refreshLayout.autoRefresh();
    }

    /**
     * Grid sent to the device: 33 rows of 18 bytes, rebuilt on each sync tap. Rows 0 to 31 take
     * light entries and row 32 takes curtain entries. Byte 0 is the row id, byte 1 is the room
     * code, and bytes 2 to 17 are one slot each, 0xFF when empty.
     */
    private byte[][] light_tables = new byte[33][];

    /**
     * Created on the main thread with the default constructor, so it runs on the main looper.
     * DelVoice also uses it to move its delayed work from the network callback thread to the main
     * thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 1001 sends one row, and light_tb_nub is the next row index. Each cycle sends
            // the row, waits 300 ms, sends the acknowledgement, then schedules the next row 400 ms
            // later. One row takes about 700 ms, so the last acknowledgement goes out at about 32
            // × 700 + 300 = 22,700 ms, and the completion branch runs 400 ms after that.
            if (msg.what == 1001) {
                try {
                    if (light_tb_nub < light_tables.length) {
                        // Sends the full 18-byte row to the device's mesh destination.
                        FscMeshSdk.getApi2().SyncVoice(devGroupBean.getDestination(), light_tables[light_tb_nub]);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Row 32 is acknowledged with the id 0x40, matching byte 0 of that
                                // row. All other rows use their own index. A send that fails ends
                                // the sync as one of SyncVoice does.
                                try {
                                    if (light_tb_nub == 32) {
                                        FscMeshSdk.getApi2().SynconeB(devGroupBean.getDestination(), room_code, (byte) 0x40);
                                    } else {
                                        FscMeshSdk.getApi2().SynconeB(devGroupBean.getDestination(), room_code, (byte) light_tb_nub);
                                    }
                                } catch (Exception e) {
                                    Log.e("vvvv", "==========同步数据异常=======" + e.toString());
                                    LoadingDialog.getInstance().Dismiss();
                                    ToastUtils.showShort("网络异常，请重试！");
                                    return;
                                }
                                light_tb_nub++;
                                handler.sendEmptyMessageDelayed(1001, 400);
                            }
                        }, 300);
                    } else {
                        // Reached once light_tb_nub is 33, after every row has been sent and
                        // acknowledged. Confirming the completion dialog also closes this screen.
                        Log.e("vvv", "========灯光同步完毕==========");
                        LoadingDialog.getInstance().Dismiss();
                        TipsDialogOne tipsDialogOne = new TipsDialogOne(GroupVoiceDetailsActivity.this);
                        tipsDialogOne.show();
                        tipsDialogOne.txt_title.setText("同步完成！");
                        tipsDialogOne.txt_cancler.setText("确定");
                        tipsDialogOne.txt_cancler.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                tipsDialogOne.dismiss();
                                finish();
                            }
                        });
                    }
                } catch (Exception e) {
                    // A failure from SyncVoice schedules no further message, so the sync stops at
                    // that row.
                    Log.e("vvvv", "==========同步数据异常=======" + e.toString());
                    LoadingDialog.getInstance().Dismiss();
                    ToastUtils.showShort("网络异常，请重试！");
                }
            }
        }
    };

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == rela_back) {
                finish();
            } else if (v == line_del_voice) {
                DelDialog delDialog = new DelDialog(GroupVoiceDetailsActivity.this);
                delDialog.show();
                delDialog.txt_title.setText("确认删除该语音！");
                delDialog.txt_cancler.setText("取消");
                delDialog.txt_cancler.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        delDialog.dismiss();
                    }
                });
                delDialog.txt_del.setText("确认");
                delDialog.txt_del.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        delDialog.dismiss();
                        LoadingDialog.getInstance().Show(GroupVoiceDetailsActivity.this, "删除数据...");
                        DelVoice();
                    }
                });
            } else if (v == line_sync) {
                // Elapsed time since the previous tap. The first tap compares against 0, so it
                // passes once uptime exceeds 600 ms.
                long currentClickTime = SystemClock.uptimeMillis();
                long elapsedTime = currentClickTime - mLastClickTime;
                mLastClickTime = currentClickTime;
                // 间隔大于限制的时间才响应
                if (elapsedTime > MIN_CLICK_INTERVAL) {

                    // Both strings stay empty until a fetch returns code 1, so the sync is refused
                    // and a new fetch is started.
                    if (TextUtils.isEmpty(light_tableData) && TextUtils.isEmpty(curtain_tableData)) {
                        ToastUtils.showShort("暂无数据同步！");
                        refreshLayout.autoRefresh();
                        return;
                    }
                    // A counter still at -1 means that table's fetch never returned code 1. The
                    // server values are only checked here; the counters are reset to 0 below.
                    if (light_tb_nub == -1 || curtain_tb_nub == -1) {
                        ToastUtils.showShort("网络异常，请重试！");
                        refreshLayout.autoRefresh();
                        return;
                    }
                    lightTableBeans.clear();
                    curtainTableBeans.clear();
                    if (!TextUtils.isEmpty(light_tableData)) {
                        // Each comma-separated entry reads row:column:address, with the first two
                        // fields in decimal and the address in hexadecimal. For example, 3:5:1A
                        // gives row 3, column 5 and address 26.
                        String[] light_tableData_lsit = light_tableData.split(",");
                        for (int j = 0; j < light_tableData_lsit.length; j++) {
                            String[] lightList = light_tableData_lsit[j].split(":");
                            LightTableBean lightTableBean = new LightTableBean();
                            lightTableBean.setHang(Integer.parseInt(lightList[0]));
                            lightTableBean.setLie(Integer.parseInt(lightList[1]));
                            lightTableBean.setAdr(Integer.parseInt(lightList[2], 16));
                            lightTableBeans.add(lightTableBean);
                        }
                    }
                    if (!TextUtils.isEmpty(curtain_tableData)) {
                        // Curtain entries use the same format, but their row field is ignored
                        // below because every curtain entry goes into row 32.
                        String[] curtain_tableData_lsit = curtain_tableData.split(",");
                        for (int j = 0; j < curtain_tableData_lsit.length; j++) {
                            String[] lightList = curtain_tableData_lsit[j].split(":");
                            LightTableBean lightTableBean = new LightTableBean();
                            lightTableBean.setHang(Integer.parseInt(lightList[0]));
                            lightTableBean.setLie(Integer.parseInt(lightList[1]));
                            lightTableBean.setAdr(Integer.parseInt(lightList[2], 16));
                            curtainTableBeans.add(lightTableBean);
                        }
                    }
                    Log.e("vvvvv", "=======light_tables.length============" + lightTableBeans.size() + "     " + curtainTableBeans.size() + "    " + light_tables.length);
                    if (lightTableBeans.size() <= 0 && curtainTableBeans.size() <= 0) {
                        return;
                    }
                    // Every row is reset to its id, the room code and sixteen 0xFF slots, so no
                    // entry from an earlier sync remains. Row 32 carries the id 0x40 instead of
                    // 32.
                    for (int j = 0; j < light_tables.length; j++) {
                        if (j == 32) {
                            light_tables[j] = new byte[]{(byte) 0x40, (byte) room_code, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
                        } else {
                            light_tables[j] = new byte[]{(byte) j, (byte) room_code, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
                        }
                    }
                    // Restarting at row 0 makes the handler send the whole grid. curtain_tb_nub is
                    // only read by the guard above.
                    light_tb_nub = 0;
                    curtain_tb_nub = 0;
                    if (lightTableBeans.size() > 0) {
                        for (int i = 0; i < lightTableBeans.size(); i++) {
                            // A light entry lands at its row and at its column plus 2, past the id
                            // and room bytes. The row must be 0 to 32 and the column 0 to 15, and
                            // the address keeps only its low 8 bits. For 3:5:1A,
                            // light_tables[3][7] becomes 26. A later entry with the same row and
                            // column overwrites an earlier one.
                            light_tables[lightTableBeans.get(i).getHang()][lightTableBeans.get(i).getLie() + 2] = (byte) lightTableBeans.get(i).getAdr();
                        }
                    }
                    if (curtainTableBeans.size() > 0) {
                        for (int i = 0; i < curtainTableBeans.size(); i++) {
                            // Curtain entries fill row 32 by column, using the same plus-2 offset
                            // and overwrite rule.
                            light_tables[32][curtainTableBeans.get(i).getLie() + 2] = (byte) curtainTableBeans.get(i).getAdr();
                        }
                    }
                    DelDialog syncDialog = new DelDialog(GroupVoiceDetailsActivity.this);
                    syncDialog.show();
                    syncDialog.txt_title.setText("确认同步数据");
                    syncDialog.txt_cancler.setText("取消");
                    syncDialog.txt_del.setText("确认");
                    syncDialog.txt_cancler.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            syncDialog.dismiss();
                        }
                    });
                    syncDialog.txt_del.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The send loop starts only on confirmation. Cancelling leaves the
                            // built grid unsent, and the next tap rebuilds it.
                            handler.sendEmptyMessage(1001);
                            syncDialog.dismiss();
                            LoadingDialog.getInstance().Show(GroupVoiceDetailsActivity.this, "正在同步数据，请耐心等待...");
                        }
                    });
                }
            }
        }
    };

    /**
     * Set during delete when the removed node's name matches the connected address. It is read
     * when the success dialog's button is pressed, and it is reset at the start of each delete.
     */
    private boolean needDisconnet = false;

    /**
     * Deletes the device on the server. On code 1 it resets the node through the mesh SDK at once,
     * then after 2 s on the main thread removes the node locally, shows a success dialog and
     * requests a mesh data sync. The loading dialog shown by the caller is dismissed on every
     * path. A reply with any other code just closes the loading dialog and shows no message.
     */
    private void DelVoice() {
        needDisconnet = false;
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("family_id", "" + devGroupBean.getFamily_id());
        builder.add("mac", devGroupBean.getMac());
        RequestOkhttp.getInstance().PostBody(Api.deleteVoice, builder, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LoadingDialog.getInstance().Dismiss();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String data = response.body().string();
                Log.e("vvv", "========语音退网========="+data+"    "+devGroupBean.getDestination());
                JSONObject jsonObject;
                try {
                    // A body that is not JSON ends here with a failure toast, and the node is not
                    // reset.
                    jsonObject = JSON.parseObject(data);
                } catch (Exception e) {
                    LoadingDialog.getInstance().Dismiss();
                    ToastUtils.showLong("删除失败!");
                    return;
                }
                if (jsonObject.getIntValue("code") == 1) {
                    FscMeshSdk.getApi2().ResetNode(devGroupBean.getDestination());
                }
                // Runs the rest on the main thread after 2000 ms, where showing dialogs is
                // allowed.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.getInstance().Dismiss();
                        if (jsonObject.getIntValue("code") == 1) {
                            ProvisionedMeshNode removeNode = FscMeshSdk.getApi2().getNode(devGroupBean.getDestination());
                            // This checks, before the node is deleted, whether the removed node is
                            // the one currently connected. If so, the connection is dropped when
                            // the user confirms the dialog.
                            // The node is gone already when the box's reset status came back.
                            if (removeNode != null) {
                                if (removeNode.getNodeName().equals(FscMeshSdk.getApi2().getConnectedAdr())) {
                                    needDisconnet = true;
                                }
                                FscMeshSdk.getApi2().deleteNode(removeNode);
                            }
                            TipsDialogOne tipsDialogOne = new TipsDialogOne(GroupVoiceDetailsActivity.this);
                            tipsDialogOne.show();
                            tipsDialogOne.txt_title.setText("删除成功！");

                            // Any dismissal closes the screen, whether it comes from the button or
                            // otherwise.
                            tipsDialogOne.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    finish();
                                }
                            });
                            tipsDialogOne.txt_cancler.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Publishes the device's room id to the shared family model.
                                    // The disconnect uses the flag computed before deleteNode.
                                    FamilyModelFactory.getInstance().getFamilyModel().getRoomid().setValue(devGroupBean.getRoom_id());
                                    if (needDisconnet)
                                        FscMeshSdk.getApi2().Disconnect();
                                    tipsDialogOne.dismiss();
                                }
                            });
                            // Starts right after the dialog is shown and does not wait for the
                            // user.
                            RequestOkhttp.getInstance().SyncMeshData();
                        }
                    }
                }, 2000);
            }
        });
    }

    /**
     * Raw table strings from the last fetch that returned code 1. They keep their earlier values
     * if a later fetch fails or returns another code.
     */
    private String curtain_tableData = "", light_tableData = "";
    /**
     * room_code stays 1 until a light fetch returns one. The counters start at -1, which the sync
     * tap treats as not fetched.
     */
    private int room_code = 1, light_tb_nub = -1, curtain_tb_nub = -1;

    //获取窗帘列表
    private void getCurtainList() {
        // Second step of a refresh, called only from getLightList. It ends the refresh on network
        // failure, on any code and on a parse error.
        Map<String, String> map = new HashMap<>();
        map.put("mac", devGroupBean.getMac());
        RequestOkhttp.getInstance().Get(RequestOkhttp.getInstance().getUrl(Api.FeasyHomeServer + "/api/voice/curtainTableList", map), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                refreshLayout.finishRefresh();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String data = response.body().string();
                Log.e("vvv", "=======语音   窗帘组列表======" + data);
                try {
                    JSONObject jsonObject = JSON.parseObject(data);
                    if (jsonObject.getIntValue("code") == 1) {
                        JSONObject data1 = jsonObject.getJSONObject("data");
                        curtain_tableData = data1.getString("tableData");
                        curtain_tb_nub = data1.getIntValue("first_index");
                    }
                    refreshLayout.finishRefresh();
                } catch (Exception e) {
                    refreshLayout.finishRefresh();
                }
            }
        });
    }

    //获取灯光列表
    private void getLightList() {
        // First step of each refresh. A network failure ends the refresh without requesting the
        // curtain table.
        Map<String, String> map = new HashMap<>();
        map.put("mac", devGroupBean.getMac());
        RequestOkhttp.getInstance().Get(RequestOkhttp.getInstance().getUrl(Api.FeasyHomeServer + "/api/voice/lightTableList", map), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                refreshLayout.finishRefresh();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String data = response.body().string();
                Log.e("vvv", "=======语音   灯光组列表======" + data);
                try {
                    JSONObject jsonObject = JSON.parseObject(data);
                    if (jsonObject.getIntValue("code") == 1) {
                        JSONObject data1 = jsonObject.getJSONObject("data");
                        light_tableData = data1.getString("tableData");
                        light_tb_nub = data1.getIntValue("first_index");
                        room_code = data1.getIntValue("room_code");
                    }
                    // The curtain list is requested only after the light response has been read,
                    // so the refresh finishes once the curtain request completes. A parse error
                    // here skips the curtain request and ends the refresh.
                    getCurtainList();
                } catch (Exception e) {
                    refreshLayout.finishRefresh();
                }
            }
        });
    }

    private void getVoiceDetail() {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("mac", devGroupBean.getMac());
        RequestOkhttp.getInstance().PostBody(Api.voiceDetail, builder, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                refreshLayout.finishRefresh();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                refreshLayout.finishRefresh();
                String data = response.body().string();
                Log.e("vvv", "=======语音详情======" + data);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending sync steps and the delayed delete follow-up, so none of them runs after
        // the screen is destroyed.
        handler.removeCallbacksAndMessages(null);
    }
    private String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            String s = Integer.toHexString(b & 0xFF);
            if (s.length() == 1) {
                sb.append('0');
            }
            sb.append(s + " ");
        }
        return sb.toString();
    }
}
