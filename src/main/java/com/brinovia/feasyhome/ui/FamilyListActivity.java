/*
 * Shows the user's families from the server in a pull-to-refresh list, opens a family's details on
 * tap, and creates new families. Each onResume starts an auto-refresh whose listener calls
 * GetFamilylist, and the parsed result is written on the main thread into familyBeans. The
 * adapter, the duplicate-name check and item clicks all read that same list. Creating a family
 * goes from the dialog's checks to CreateFamilyRequest, which first creates a local mesh network
 * through FscMeshSdk and then posts its exported data to the server. On server success a refresh
 * runs and also publishes the list to the shared family model; on a failure response or network
 * error the local network is deleted again.
 */
package com.brinovia.feasyhome.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.EncodeUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.adapter.FamilyListAdapter;
import com.brinovia.feasyhome.api.Api;
import com.brinovia.feasyhome.api.RequestOkhttp;
import com.brinovia.feasyhome.base.BaseActivity;
import com.brinovia.feasyhome.bean.FamilyBean;
import com.brinovia.feasyhome.callback.ItemClickCallback;
import com.brinovia.feasyhome.logic.FamilyModelFactory;
import com.brinovia.feasyhome.ui.dialog.LoadingDialog;
import com.brinovia.feasyhome.ui.dialog.SingleInputDialog;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.mesh.MeshNetwork;
import no.nordicsemi.android.mesh.fsdk.FscMeshNetworkCallback;
import no.nordicsemi.android.mesh.fsdk.FscMeshNetworksCallback;
import no.nordicsemi.android.mesh.fsdk.FscMeshSdk;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;

/**
 * Implements ItemClickCallback because the adapter is given this activity as its callback and
 * reports row taps through onItemClick.
 */
public class FamilyListActivity extends BaseActivity implements ItemClickCallback {
    private RelativeLayout rela_back;
    private View view_status;
    private RecyclerView recyclerview;
    /**
     * Backing list for the adapter, the duplicate-name check and onItemClick; it is cleared and
     * refilled on every successful fetch rather than replaced.
     */
    private ArrayList<FamilyBean> familyBeans = new ArrayList<>();
    private FamilyListAdapter familyListAdapter;
    private TextView txt_creat_family;

    /**
     * A new dialog is built on each tap of the create button; the create callbacks dismiss
     * whichever instance is current when they run.
     */
    private SingleInputDialog singleInputDialog;

    /**
     * One listener serves both the back view and the create button, telling them apart by
     * comparing the clicked view's identity.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == rela_back) {
                finish();
            } else if (v == txt_creat_family) {
                singleInputDialog = new SingleInputDialog(FamilyListActivity.this);
                singleInputDialog.show();
                singleInputDialog.txt_title.setText("创建家庭");
                singleInputDialog.edit_name.setHint("请输入家庭名称");
                // setMaxEms limits the field's width, not the number of characters; the 2 to 12
                // character range is enforced in the OK handler.
                singleInputDialog.edit_name.setMaxEms(10);
                singleInputDialog.txt_cancler.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        singleInputDialog.dismiss();
                    }
                });
                singleInputDialog.txt_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The duplicate check, the length checks and the request all use the
                        // trimmed text, so " Home" is refused when "Home" exists.
                        boolean anyMatch = familyBeans.stream().anyMatch(bean -> bean.getFamily_name().equals(singleInputDialog.edit_name.getText().toString().trim()));
                        // Checks run in order: empty, shorter than 2, longer than 12, then
                        // duplicate. For example, "A" is too short, a 13-character name is too
                        // long, and "Home" is refused only if the last fetched list already holds
                        // it.
                        if (TextUtils.isEmpty(singleInputDialog.edit_name.getText().toString().trim())) {
                            ToastUtils.showShort("请输入家庭名称");
                        } else if (singleInputDialog.edit_name.getText().toString().trim().length() < 2) {
                            ToastUtils.showShort("家庭名称太短");
                        } else if (singleInputDialog.edit_name.getText().toString().trim().length() > 12) {
                            ToastUtils.showShort("家庭名称太长");
                        } else if (anyMatch) {
                            ToastUtils.showShort("家庭名称已存在");
                        } else {
                            CreateFamilyRequest(singleInputDialog.edit_name.getText().toString().trim());
                        }

                    }
                });
            }
        }
    };

    private SmartRefreshLayout refreshLayout;
    /**
     * Set only after the server accepts a new family and never reset here; from then on every
     * fetch also pushes familyBeans into the shared family model.
     */
    private boolean alreadyAddFamily = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * OkHttp's callback thread run on the main thread.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BarUtils.transparentStatusBar(this);
        BarUtils.setStatusBarLightMode(this, true);
        setContentView(R.layout.familylistactivity);


        view_status = findViewById(R.id.view_status);
        // The status bar is made transparent, so this spacer is sized to the status bar's height
        // to keep the content below it.
        ViewGroup.LayoutParams layoutParams = view_status.getLayoutParams();
        layoutParams.height = BarUtils.getStatusBarHeight();
        view_status.setLayoutParams(layoutParams);




        rela_back = findViewById(R.id.rela_back);
        rela_back.setOnClickListener(listener);
        txt_creat_family=findViewById(R.id.txt_creat_family);
        txt_creat_family.setOnClickListener(listener);

        refreshLayout = findViewById(R.id.refreshLayout);
        // A manual pull and the autoRefresh in onResume and after a create all reach the server
        // through this listener.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                GetFamilylist();
            }
        });
        recyclerview = findViewById(R.id.recyclerview);
        familyListAdapter = new FamilyListAdapter(this, this);
        recyclerview.setLayoutManager(new LinearLayoutManager(this));
        recyclerview.setAdapter(familyListAdapter);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on every resume reloads the list when returning from the details screen.
        refreshLayout.autoRefresh();

    }

    private void GetFamilylist() {
        // The family list request carries an empty form body.
        FormBody.Builder builder = new FormBody.Builder();
        RequestOkhttp.getInstance().PostBody(Api.FamilyList, builder, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure empties the list and shows no families, and it stops the
                // refresh indicator.
                familyBeans.clear();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        familyListAdapter.setFamilyBeans(familyBeans);
                    }
                });
                refreshLayout.finishRefresh();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String str_res = response.body().string();
                // Clearing, parsing and adapter updates run through the handler on the main thread;
                // onDestroy removes pending posts so no update touches a destroyed activity.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        familyBeans.clear();
                        try{
                            // The indicator is stopped before parsing, so it stops even if the
                            // body is not valid JSON or the code is not 1.
                            refreshLayout.finishRefresh();
                            JSONObject object = JSON.parseObject(str_res);
                            // Only a response with code 1 changes what the adapter shows.
                            if (object.getIntValue("code") == 1) {
                                JSONArray jsonArray = object.getJSONArray("data");

                                if (jsonArray.size() <= 0) {
                                    // No families on the server: remove all locally stored mesh networks
                                    FscMeshSdk.getApi2().QueryMeshNetworks(new FscMeshNetworksCallback() {
                                        @Override
                                        public void onMeshNetworks(List<MeshNetwork> meshNetworks) {
                                            if (meshNetworks != null) {
                                                for (int i = 0; i < meshNetworks.size(); i++) {
                                                    FscMeshSdk.getApi2().deleteMeshNetworkFromDb(meshNetworks.get(i));
                                                }
                                            }
                                        }
                                    });
                                } else {
                                    for (int i = 0; i < jsonArray.size(); i++) {
                                        // Each array element is re-parsed from its string form
                                        // into a FamilyBean, and null results are skipped.
                                        FamilyBean familyBean = JSON.parseObject(jsonArray.getString(i), FamilyBean.class);
                                        if (familyBean != null) {
                                            familyBeans.add(familyBean);
                                        }
                                    }
                                }
                                familyListAdapter.setFamilyBeans(familyBeans);

                                if (alreadyAddFamily){
                                    // The model receives the same ArrayList instance that the
                                    // adapter holds.
                                    FamilyModelFactory.getInstance().getFamilyModel().getFamilyBeans().setValue(familyBeans);
                                }

                            }
                        }catch (Exception e){
                        }

                    }
                });
            }
        });
    }

    /**
     * Callers pass the trimmed, already checked name; the empty guard dismisses the dialog and
     * shows a toast instead of creating anything.
     */
    private void CreateFamilyRequest(String familyName) {

        if (TextUtils.isEmpty(familyName)) {
            if (singleInputDialog != null && singleInputDialog.isShowing()) {
                singleInputDialog.dismiss();
            }
            ToastUtils.showLong("家庭名称不能为空");
            return;
        }
        // The loading dialog stays up until the server reply, a network failure or an exception
        // below dismisses it.
        LoadingDialog.getInstance().Show(this, "创建家庭...");
        // The mesh network is created locally first, and its name and UUID are then used for the
        // server record.
        FscMeshSdk.getApi2().CreateMeshNetwork(familyName, new FscMeshNetworkCallback() {
            @Override
            public void onMeshNetwork(MeshNetwork meshNetwork) {
                if (meshNetwork != null) {
                    Log.e("vvv", "======CreateFamilyRequest======="+meshNetwork.getMeshName());

                }
                // Any exception while building the request is caught and only the loading dialog
                // is dismissed. A null meshNetwork, for example, throws a NullPointerException at
                // getMeshName.
                try {
                    FormBody.Builder builder = new FormBody.Builder();
                    builder.add("familyName", meshNetwork.getMeshName());
                    // The SDK's exported network string is encoded as UTF-8 bytes and then Base64
                    // before it is added to the form.
                    builder.add("networkData", EncodeUtils.base64Encode2String(FscMeshSdk.getApi2().exportMeshNetwork().getBytes("utf-8")));
                    // The mesh UUID is sent both as networkId and as familyStr.
                    builder.add("networkId", meshNetwork.getMeshUUID());
                    builder.add("familyStr", meshNetwork.getMeshUUID());
                    RequestOkhttp.getInstance().PostBody(Api.CreateFamily, builder, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // If the request cannot reach the server, the just-created local
                            // network is deleted so no local network is left without a family on
                            // the server.
                            FscMeshSdk.getApi2().deleteMeshNetworkFromDb(meshNetwork);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LoadingDialog.getInstance().Dismiss();
                                    ToastUtils.showShort("创建失败1");
                                    if (singleInputDialog != null && singleInputDialog.isShowing()) {
                                        singleInputDialog.dismiss();
                                    }
                                }
                            });
                            Log.e("vvv", "=======创建家庭======="+e.toString());
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            String str_res = response.body().string();
                            Log.e("vvv", "=======创建家庭=2======"+str_res);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    try {
                                        JSONObject object = JSON.parseObject(str_res);
                                        LoadingDialog.getInstance().Dismiss();
                                        if (singleInputDialog != null && singleInputDialog.isShowing()) {
                                            singleInputDialog.dismiss();
                                        }

                                        // Success sets alreadyAddFamily before the refresh, so the
                                        // fetch it triggers also updates the family model; any
                                        // other code deletes the local network. In both cases the
                                        // server's "msg" is shown.
                                        if (object.getIntValue("code") == 1) {
                                            alreadyAddFamily=true;
                                            refreshLayout.autoRefresh();
                                        } else {
                                            FscMeshSdk.getApi2().deleteMeshNetworkFromDb(meshNetwork);
                                        }
                                        ToastUtils.showLong(object.getString("msg"));
                                    } catch (Exception e) {
                                        // If the body cannot be parsed, only the loading dialog is
                                        // closed and a generic retry toast is shown.
                                        LoadingDialog.getInstance().Dismiss();
                                        ToastUtils.showLong("网络异常，请重试。");
                                    }
                                }
                            });


                        }
                    });
                } catch (Exception e) {
                    LoadingDialog.getInstance().Dismiss();
                }


            }
        });
    }

    @Override
    public void onItemClick(int position, String key) {
        // The position indexes familyBeans, the list the adapter was last given, and the chosen
        // FamilyBean is passed to the details screen under the "familyBean" key.
        Intent intent = new Intent(FamilyListActivity.this, FamilyDetailsActivity.class);
        intent.putExtra("familyBean", familyBeans.get(position));
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }
}
