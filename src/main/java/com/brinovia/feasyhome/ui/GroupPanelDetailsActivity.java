/*
 * Shows one mesh panel's buttons in a two-column grid and lets the user bind a button to an entry
 * from one of three server lists (lightGroupList, curtainGroupList, sceneList) or to the fixed
 * "1C" type, unbind it, or delete the whole panel. Every resume starts a pull-to-refresh that
 * reloads the buttons through getPaneBtnList and the bindable lists through getPanelGrouplist.
 * Tapping a button in itemClickCallback sets select_type, the list index and whether bind or
 * unbind is enabled. Bind and unbind post to Api.updateLayout first and send the matching
 * FscMeshSdk command only when the server answers code 1, then refresh again. The fields
 * select_type, btn_id and the three *_name_nub indexes are shared state: clicks, pickers and
 * reloads write them, the request builders read them, and OkHttp callbacks hand results to the
 * main thread through runOnUiThread or handler.
 */
package com.brinovia.feasyhome.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.adapter.PanelBtnAdapter;
import com.brinovia.feasyhome.api.Api;
import com.brinovia.feasyhome.api.RequestOkhttp;
import com.brinovia.feasyhome.base.BaseActivity;
import com.brinovia.feasyhome.bean.DevGroupBean;
import com.brinovia.feasyhome.bean.PanelBtnBean;
import com.brinovia.feasyhome.bean.RoomBean;
import com.brinovia.feasyhome.callback.ItemClickCallback;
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
 * All screen state lives in fields. The devGroupBean taken from the launching Intent supplies the
 * mac, family id, room id, destination, second_type and device_type that every request and mesh
 * command here uses.
 */
public class GroupPanelDetailsActivity extends BaseActivity {

    private View view_status;
    private RelativeLayout rela_back, rela_bg;
    private TextView txt_title, txt_del, txt_locaName, txt_select_light_group, txt_select_curtain_group,txt_select_scene,
            txt_unbind, txt_bind, txt_btn_set;
    private DevGroupBean devGroupBean;
    private RoomBean roombean;
    private RecyclerView recyclerview;
    private PanelBtnAdapter panelBtnAdapter;
    /**
     * The same list object is handed to the adapter on every reload. getPaneBtnList clears and
     * refills it on the main thread instead of replacing it, so the adapter and this field stay
     * one list.
     */
    private ArrayList<PanelBtnBean> panelBtnBeans = new ArrayList<>();
    private SmartRefreshLayout refreshLayout;
    private ImageView img_unbind, img_bind, img_dev1, img_dev2, img_dev3, img_dev4;
    private LinearLayout line_bind, line_unbind;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BarUtils.transparentStatusBar(this);
        BarUtils.setStatusBarLightMode(this, true);
        setContentView(R.layout.grouppaneldetailsactivity);

        //获取手机状态栏高度 和标题栏布局
        view_status = findViewById(R.id.view_status);

        //设置状态栏高度与手机一样
        ViewGroup.LayoutParams layoutParams = view_status.getLayoutParams();
        // The status bar is made transparent above, so the layout draws beneath it. Giving this
        // placeholder view the bar's height keeps the title row out from under the status bar.
        layoutParams.height = BarUtils.getStatusBarHeight();
        view_status.setLayoutParams(layoutParams);

        // The Intent must carry devGroupBean. Its device name is read a few lines below, and every
        // request built later reads its fields, so a missing extra fails here rather than later.
        devGroupBean = (DevGroupBean) getIntent().getSerializableExtra("devGroupBean");
        roombean = (RoomBean) getIntent().getSerializableExtra("roombean");
        recyclerview = findViewById(R.id.recyclerview);
        // itemClickCallback and listener are instance fields that are set during construction, so
        // both are already non-null when onCreate passes them on.
        panelBtnAdapter = new PanelBtnAdapter(this, itemClickCallback);
        // The span of 2 must match the `% 2` column arithmetic in SetSpacing and the `position <
        // 2` / `position >= 2` first-row tests there.
        recyclerview.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerview.setAdapter(panelBtnAdapter);
        SetSpacing();
        refreshLayout = findViewById(R.id.refreshLayout);

        img_unbind = findViewById(R.id.img_unbind);
        img_bind = findViewById(R.id.img_bind);
        txt_unbind = findViewById(R.id.txt_unbind);
        txt_bind = findViewById(R.id.txt_bind);
        img_dev1 = findViewById(R.id.img_dev1);
        img_dev2 = findViewById(R.id.img_dev2);
        img_dev1.setOnClickListener(listener);
        img_dev2.setOnClickListener(listener);

        txt_btn_set = findViewById(R.id.txt_btn_set);
        txt_btn_set.setOnClickListener(listener);

        txt_title = findViewById(R.id.txt_title);
        txt_locaName = findViewById(R.id.txt_locaName);
        txt_select_curtain_group=findViewById(R.id.txt_select_curtain_group);
        txt_select_curtain_group.setOnClickListener(listener);
        txt_del = findViewById(R.id.txt_del);
        txt_del.setOnClickListener(listener);
        rela_back = findViewById(R.id.rela_back);
        rela_back.setOnClickListener(listener);

        img_dev3 = findViewById(R.id.img_dev3);
        img_dev4 = findViewById(R.id.img_dev4);
        img_dev3.setOnClickListener(listener);
        img_dev4.setOnClickListener(listener);

        txt_title.setText("面板");
        rela_bg = findViewById(R.id.rela_bg);
        txt_select_light_group = findViewById(R.id.txt_select_light_group);
        txt_select_light_group.setOnClickListener(listener);
        txt_select_scene=findViewById(R.id.txt_select_scene);
        txt_select_scene.setOnClickListener(listener);
        txt_locaName.setText(devGroupBean.getDevice_name());

        line_unbind = findViewById(R.id.line_unbind);
        line_bind = findViewById(R.id.line_bind);
        line_bind.setOnClickListener(listener);
        line_unbind.setOnClickListener(listener);

        // autoRefresh in onResume and the listener callbacks end up here, so this is the single
        // reload path for the screen.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // Bind and unbind stay disabled and greyed until the user taps a button again.
                // This is needed because the reload replaces the beans, which clears the old
                // selection that unbind and bind read btn_id from.
                line_bind.setEnabled(false);
                line_unbind.setEnabled(false);
                img_bind.setBackgroundResource(R.mipmap.panel_btn_icon_bind_inactive);
                img_unbind.setBackgroundResource(R.mipmap.panel_btn_icon_unbind_inactive);
                txt_bind.setTextColor(getResources().getColor(R.color.txt_none));
                txt_unbind.setTextColor(getResources().getColor(R.color.txt_none));
                // Both requests run at the same time and finish in either order. Only
                // getPaneBtnList ends the refresh animation; getPanelGrouplist only replaces the
                // three lists and their labels.
                getPaneBtnList();
                getPanelGrouplist();
            }
        });

    }

    /**
     * Adds an item decoration that splits a fixed gap between the two grid columns and puts a top
     * gap on every row except the first. The gap is 15 dp converted to pixels once, when the
     * decoration is created.
     */
    private void SetSpacing() {
        int spacing = ConvertUtils.dp2px(15);
        boolean includeEdge = false;
        recyclerview.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                // The adapter position determines the column, which is 0 on the left and 1 on the
                // right, so the offsets follow item order rather than the on-screen child index.
                int position = parent.getChildAdapterPosition(view);
                int column = position % 2; // 计算这个child 处于第几列

                if (includeEdge) {//设置左右间距一致
                    outRect.left = spacing - column * spacing / 2;
                    outRect.right = (column + 1) * spacing / 2;
                    if (position < 2) {
                        outRect.top = spacing;
                    }
                    outRect.bottom = spacing;
                } else {
                    //设置左右间距一致,头部没有间距
                    outRect.left = column * spacing / 2;
                    // Worked example with spacing 45 px: column 0 gets left 0 and right 45 - 45/2
                    // = 23, and column 1 gets left 45/2 = 22 and right 45 - 90/2 = 0. Together 23
                    // + 22 gives a 45 px gap between the columns and no outer margins.
                    outRect.right = spacing - (column + 1) * spacing / 2;
                    // Positions 0 and 1 make up the first row and get no top offset. Every later
                    // row is pushed down by the full spacing.
                    if (position >= 2) {
                        outRect.top = spacing;
                    }
                }

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up changes made on other screens, such as a name edited
        // in PanelDetailsSetActivity, before the lists are used again.
        refreshLayout.autoRefresh();
    }

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Back closes at most one open picker, in the order light, curtain, scene, and
            // finishes only when none is showing. onBackPressed uses the same order.
            if (v == rela_back) {
                if (pop_bind_light_group != null && pop_bind_light_group.isShowing()) {
                    pop_bind_light_group.dismiss();
                } else if (pop_bind_curtain_group != null && pop_bind_curtain_group.isShowing()) {
                    pop_bind_curtain_group.dismiss();
                } else if (pop_bind_scene != null && pop_bind_scene.isShowing()) {
                    pop_bind_scene.dismiss();
                } else {
                    finish();
                }
            } else if (v == txt_btn_set) {
                // devGroupBean is passed along as it stands. getPaneBtnList keeps its device_name
                // current after each reload.
                startActivity(new Intent(GroupPanelDetailsActivity.this, PanelDetailsSetActivity.class)
                        .putExtra("devGroupBean", devGroupBean));
            } else if (v == txt_select_light_group) {
                // A null list means getPanelGrouplist has not succeeded yet. An empty list cannot
                // fill a NumberPicker. In both cases a new refresh starts and the user is asked to
                // retry.
                if (lightGroupList == null || lightGroupList.size() == 0) {
                    refreshLayout.autoRefresh();
                    ToastUtils.showShort("请重试...");
                    return;
                }
                // This label toggles the light picker. Opening it also closes the curtain or scene
                // picker if one of them is showing, so only one popup is up.
                if (pop_bind_light_group != null && pop_bind_light_group.isShowing()) {
                    pop_bind_light_group.dismiss();
                } else {
                    ShowBindLightGroupPOP(rela_bg);
                    if (pop_bind_curtain_group != null && pop_bind_curtain_group.isShowing()) {
                        pop_bind_curtain_group.dismiss();
                    }
                    if(pop_bind_scene!=null&& pop_bind_scene.isShowing()){
                        pop_bind_scene.dismiss();
                    }
                }
            } else if (v == txt_select_curtain_group) {
                // The curtain picker is opened without a toggle, so each tap builds and shows a
                // new PopupWindow in place of the field's old one.
                if (curtainGroupList == null || curtainGroupList.size() == 0) {
                    refreshLayout.autoRefresh();
                    ToastUtils.showShort("请重试...");
                    return;
                }
                ShowBindCurtainGroupPOP(rela_bg);

            }
            else if (v == txt_select_scene) {
                // Unlike the two group lists, an empty or missing scene list only shows the retry
                // toast and does not start a refresh.
                if (sceneList == null || sceneList.size() == 0) {
                    ToastUtils.showShort("请重试...");
                    return;
                }
                ShowBindScenePOP(rela_bg);

            }
            else if (v == img_dev1) {
                // The four icons work as one radio group: each tap stores a select_type code
                // ("01", "05", "1A" or "1C") and highlights only its own icon. The code decides
                // which list and which request the bind and unbind paths use.
                select_type = "01";
                img_dev1.setBackgroundResource(R.mipmap.primary_icon_selected);
                img_dev2.setBackgroundResource(R.mipmap.primary_icon_unselected);
                img_dev3.setBackgroundResource(R.mipmap.primary_icon_unselected);
                img_dev4.setBackgroundResource(R.mipmap.primary_icon_unselected);

            } else if (v == img_dev2) {
                select_type = "05";
                img_dev1.setBackgroundResource(R.mipmap.primary_icon_unselected);
                img_dev2.setBackgroundResource(R.mipmap.primary_icon_selected);
                img_dev3.setBackgroundResource(R.mipmap.primary_icon_unselected);
                img_dev4.setBackgroundResource(R.mipmap.primary_icon_unselected);

            }  else if (v == img_dev3) {
                select_type = "1A";
                img_dev1.setBackgroundResource(R.mipmap.primary_icon_unselected);
                img_dev2.setBackgroundResource(R.mipmap.primary_icon_unselected);
                img_dev3.setBackgroundResource(R.mipmap.primary_icon_selected);
                img_dev4.setBackgroundResource(R.mipmap.primary_icon_unselected);

            }
            else if (v == img_dev4) {
                select_type = "1C";
                img_dev1.setBackgroundResource(R.mipmap.primary_icon_unselected);
                img_dev2.setBackgroundResource(R.mipmap.primary_icon_unselected);
                img_dev3.setBackgroundResource(R.mipmap.primary_icon_unselected);
                img_dev4.setBackgroundResource(R.mipmap.primary_icon_selected);

            }
            else if (v == line_unbind) {
                // "-1" is the initial value and the one itemClickCallback stores for an unknown
                // bind_type, so it means no type is chosen. "1A" goes to unBindScene; "01", "05"
                // and "1C" go to unBindGroup.
                if (select_type.equals("-1")) {
                    ToastUtils.showLong("请选择解绑内容");
                    return;
                } else if (select_type.equals("01")) {
                    // Both unbind requests index panelBtnAdapter's beans by btn_id. Stopping on an
                    // empty list keeps that lookup from running before any buttons have loaded.
                    if(panelBtnBeans==null||panelBtnBeans.size()==0){
                        ToastUtils.showShort("请重试...");
                        return;
                    }
                    LoadingDialog.getInstance().Show(GroupPanelDetailsActivity.this, "正在解绑...");
                    unBindGroup();
                } else if (select_type.equals("05")) {
                    if(panelBtnBeans==null||panelBtnBeans.size()==0){
                        ToastUtils.showShort("请重试...");
                        return;
                    }
                    LoadingDialog.getInstance().Show(GroupPanelDetailsActivity.this, "正在解绑...");
                    unBindGroup();
                }
                else if (select_type.equals("1A")) {
                    if(panelBtnBeans==null||panelBtnBeans.size()==0){
                        ToastUtils.showShort("请重试...");
                        return;
                    }
                    LoadingDialog.getInstance().Show(GroupPanelDetailsActivity.this, "正在解绑...");
                    unBindScene();
                    }
                else if (select_type.equals("1C")) {
                    if(panelBtnBeans==null||panelBtnBeans.size()==0){
                        ToastUtils.showShort("请重试...");
                        return;
                    }
                    LoadingDialog.getInstance().Show(GroupPanelDetailsActivity.this, "正在解绑...");
                    unBindGroup();
                }
            }
            else if (v == line_bind) {
                // Before sending, the label of the chosen type must be non-empty. Getting there
                // takes a picker confirmation, a title match in itemClickCallback, or an in-range
                // index kept by getPanelGrouplist.
                if (select_type.equals("-1")) {
                    ToastUtils.showLong("请选择绑定内容");
                    return;
                } else if (select_type.equals("01")) {
                    if (TextUtils.isEmpty(txt_select_light_group.getText().toString())) {
                        ToastUtils.showLong("请选择绑定内容");
                        return;
                    }
                } else if (select_type.equals("05")) {
                    if (TextUtils.isEmpty(txt_select_curtain_group.getText().toString())) {
                        ToastUtils.showLong("请选择绑定内容");
                        return;
                    }
                }
                else if (select_type.equals("1A")) {
                    if (TextUtils.isEmpty(txt_select_scene.getText().toString())) {
                        ToastUtils.showLong("请选择绑定内容");
                        return;
                    }
                }
                // select_type can only be one of the five codes set in this class and "-1" has
                // already returned, so exactly one of these four branches runs. "1C" needs no
                // label because BindGroup sends fixed values for it.
                if (select_type.equals("01")) {
                    LoadingDialog.getInstance().Show(GroupPanelDetailsActivity.this, "正在绑定...");
                    BindGroup(select_type);
                }
                if (select_type.equals("05")) {
                    LoadingDialog.getInstance().Show(GroupPanelDetailsActivity.this, "正在绑定...");
                    BindGroup(select_type);
                }
                if (select_type.equals("1A")) {
                    LoadingDialog.getInstance().Show(GroupPanelDetailsActivity.this, "正在绑定...");
                    BindScene();
                }
                if (select_type.equals("1C")) {
                    LoadingDialog.getInstance().Show(GroupPanelDetailsActivity.this, "正在绑定...");
                    BindGroup(select_type);
                }
            }
            else if (v == txt_del) {
                // The panel is deleted only after the dialog's delete button is pressed. Cancel
                // just closes the dialog and leaves everything unchanged.
                DelDialog delDialog = new DelDialog(GroupPanelDetailsActivity.this);
                delDialog.show();
                delDialog.txt_title.setText("确认删除该面板！");
                delDialog.txt_cancler.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        delDialog.dismiss();
                    }
                });
                delDialog.txt_del.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        delDialog.dismiss();
                        LoadingDialog.getInstance().Show(GroupPanelDetailsActivity.this, "删除数据...");
                        deleteGroup(devGroupBean);
                    }
                });

            }

        }
    };

    /**
     * Written by the delayed step in deleteGroup and read in the success dialog's dismiss
     * listener. It is reset at the start of each delete so that an earlier delete's answer cannot
     * carry over.
     */
    private boolean needDisconnet = false;

    /**
     * Asks the server to delete the panel by family id, room id and mac. Only on code 1 does it
     * reset the mesh node, remove it from the local mesh data, report success and sync. A network
     * failure or an unparsable reply shows the failure toast instead.
     */
    private void deleteGroup(DevGroupBean devGroupBean) {
        needDisconnet = false;
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("family_id", "" + devGroupBean.getFamily_id());
        builder.add("room_id", "" + devGroupBean.getRoom_id());
        builder.add("mac", devGroupBean.getMac());
        Log.e("vvv", "=======删除面板=======" + devGroupBean.getDevice_name() + "  " + devGroupBean.getRoom_id() + "    " + devGroupBean.getMac());
        RequestOkhttp.getInstance().PostBody(Api.deletePanel, builder, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                LoadingDialog.getInstance().Dismiss();
                ToastUtils.showLong("删除失败!");
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // This runs on the OkHttp callback thread. The mesh reset just below is therefore
                // issued from that thread, before anything is posted to the main thread.
                String string = response.body().string();
                Log.e("vvvv", "========删除群组========" + string + "    " + devGroupBean.getDestination());
                try {
                    JSONObject jsonObject = JSON.parseObject(string);

                    if (jsonObject.getIntValue("code") == 1) {
                        // The node is reset by its destination address right away. Removing it
                        // locally waits for the delayed step, so the reset is sent while the node
                        // still exists in the SDK.
                        FscMeshSdk.getApi2().ResetNode(devGroupBean.getDestination());
                    }
                    // handler was created on the main thread, so the follow-up runs there 2000 ms
                    // later. The loading dialog stays up until then, whether or not the code was
                    // 1.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LoadingDialog.getInstance().Dismiss();
                            // A reply with a code other than 1 only closes the loading dialog. No
                            // toast is shown and the screen stays open.
                            if (jsonObject.getIntValue("code") == 1) {
                                // The node is looked up by destination before deletion.
                                // needDisconnet records whether it is the node currently
                                // connected, because after deleteNode the name can no longer be
                                // compared.
                                // The node is gone already when the panel's reset status came back.
                                ProvisionedMeshNode node = FscMeshSdk.getApi2().getNode(devGroupBean.getDestination());
                                if (node != null) {
                                    if (node.getNodeName().equals(FscMeshSdk.getApi2().getConnectedAdr())) {
                                        needDisconnet = true;
                                    }
                                    FscMeshSdk.getApi2().deleteNode(node);
                                }
                                // The activity finishes once the success dialog is dismissed, by
                                // whatever means, because that is where the room id is published
                                // and any needed disconnect happens.
                                TipsDialogOne tipsDialogOne = new TipsDialogOne(GroupPanelDetailsActivity.this);
                                tipsDialogOne.show();
                                tipsDialogOne.txt_title.setText("删除成功！");

                                tipsDialogOne.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        // Publishing this panel's room id through the shared
                                        // family model lets observers of that value react to the
                                        // deletion after this screen closes.
                                        FamilyModelFactory.getInstance().getFamilyModel().getRoomid().setValue(devGroupBean.getRoom_id());
                                        if (needDisconnet) {
                                            FscMeshSdk.getApi2().Disconnect();
                                        }
                                        finish();
                                    }
                                });

                                // Cancel dismisses the dialog, which runs the dismiss listener
                                // above, and then also finishes this activity class through
                                // ActivityUtils.
                                tipsDialogOne.txt_cancler.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        tipsDialogOne.dismiss();
                                        ActivityUtils.finishActivity(GroupPanelDetailsActivity.class);
                                    }
                                });
                                // Starts the mesh data sync right after the dialog appears,
                                // without waiting for the user to close it.
                                RequestOkhttp.getInstance().SyncMeshData();
                            }
                        }
                    }, 2000);
                } catch (Exception e) {
                    // Reached when the body is not JSON or a JSON call throws. The delayed step is
                    // not posted then, so the dialog is closed here.
                    LoadingDialog.getInstance().Dismiss();
                    ToastUtils.showLong("删除失败!");
                }
            }
        });
    }

    //绑定选择按键
    private void BindGroup(String select_type) {
        // Binds the selected button to the chosen target with do_type "1". The server call goes
        // first; the mesh command is sent only on code 1, with the same list entry, and then the
        // screen reloads.
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("mac", devGroupBean.getMac());
        builder.add("family_id", "" + devGroupBean.getFamily_id());
        builder.add("room_id", "" + devGroupBean.getRoom_id());
        builder.add("second_type", devGroupBean.getSecond_type());
        // btn_id ends up as the zero-based index of the last bean marked "true". itemClickCallback
        // marks exactly one, so with beans [false, true, false] btn_id becomes "1". If none is
        // marked, the value from the previous call stays.
        for (int i = 0; i < panelBtnAdapter.getPanelBtnBeans().size(); i++) {
            if (panelBtnAdapter.getPanelBtnBeans().get(i).getSelect().equals("true")) {
                btn_id = "" + i;
            }
        }
        builder.add("btn_id", btn_id);
        if (select_type.equals("01")) {
            // light_name_nub is the picker index into lightGroupList. It is set by the picker, by
            // itemClickCallback's title match, or left at 0, where a reload also puts it back when
            // the list shrinks below it. The bind_id and bind_type posted to the server come from
            // the same entry the mesh command uses below.
            builder.add("bind_id", lightGroupList.getJSONObject(light_name_nub).getString("address"));
            builder.add("bind_type", lightGroupList.getJSONObject(light_name_nub).getString("device_type"));
        } else if (select_type.equals("05")) {
            // curtain_name_nub indexes curtainGroupList under the same rules as light_name_nub
            // does for lightGroupList: the picker, a title match or a reload sets it.
            builder.add("bind_id", curtainGroupList.getJSONObject(curtain_name_nub).getString("address"));
            builder.add("bind_type", curtainGroupList.getJSONObject(curtain_name_nub).getString("device_type"));
        } else if (select_type.equals("1C")){
            // "1C" is bound without any list entry: bind_id "00" is sent and the type code itself
            // goes as bind_type.
            builder.add("bind_id", "00");
            builder.add("bind_type",select_type);
        }
        builder.add("do_type", "1");
        builder.add("device_type", devGroupBean.getDevice_type());
        RequestOkhttp.getInstance().PostBody(Api.updateLayout, builder, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // A network failure only closes the loading dialog. The button keeps its old state
                // and no refresh starts.
                LoadingDialog.getInstance().Dismiss();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String string = response.body().string();
                Log.e("vvvv", "=======绑定============" + string);
                try {
                    JSONObject jsonObject = JSON.parseObject(string);
                    // This runnable reads the select_type parameter, not the field, so the type
                    // that built the request is the one used for the mesh command.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (jsonObject.getIntValue("code") == 1) {
                                if (select_type.equals("01")) {
                                    // The server gets the zero-based btn_id, but the mesh command
                                    // numbers buttons from 1: btn_id "1" is sent as "2". The final
                                    // "1" matches do_type "1", meaning bind.
                                    FscMeshSdk.getApi2().AT_GroupBindPanelBtn(devGroupBean.getDestination(),
                                            lightGroupList.getJSONObject(light_name_nub).getString("address"), "" + (Integer.parseInt(btn_id) + 1), "1");
                                } else if (select_type.equals("05")) {
                                    FscMeshSdk.getApi2().AT_GroupBindPanelBtn(devGroupBean.getDestination(),
                                            curtainGroupList.getJSONObject(curtain_name_nub).getString("address"), "" + (Integer.parseInt(btn_id) + 1), "1");
                                }
                                else if (select_type.equals("1C")){
                                    // The "1C" mesh call takes only the destination, the one-based
                                    // button number and the bind flag, like the fixed bind_id sent
                                    // to the server.
                                    FscMeshSdk.getApi2().AT_GroupBindColorBtn(devGroupBean.getDestination(),"" + (Integer.parseInt(btn_id) + 1),"1");
                                }
                                // The reload brings back the button's new bind_id, and the
                                // bind/unbind controls stay disabled until a button is tapped
                                // again.
                                refreshLayout.autoRefresh();
                            }
                        }
                    });

                } catch (Exception e) {

                }
                // This runs on the callback thread right after the runnable is posted, so the
                // dialog may close before the mesh command goes out. It also closes for codes
                // other than 1 and for unparsable replies.
                LoadingDialog.getInstance().Dismiss();
            }
        });
    }
    //绑定情景
    private void BindScene() {
        // Binds the selected button to the scene at scene_name_nub, with the scene's scene_code as
        // bind_id and the fixed type "1A". It follows the same server-first, then mesh, then
        // refresh order as BindGroup.
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("mac", devGroupBean.getMac());
        builder.add("family_id", "" + devGroupBean.getFamily_id());
        builder.add("room_id", "" + devGroupBean.getRoom_id());
        builder.add("second_type", devGroupBean.getSecond_type());
        for (int i = 0; i < panelBtnAdapter.getPanelBtnBeans().size(); i++) {
            if (panelBtnAdapter.getPanelBtnBeans().get(i).getSelect().equals("true")) {
                btn_id = "" + i;
            }
        }
        builder.add("btn_id", btn_id);
            // The scene_code sent to the server is parsed as an integer for the mesh command
            // below. A non-numeric code throws inside the posted runnable.
            builder.add("bind_id", sceneList.getJSONObject(scene_name_nub).getString("scene_code"));
            builder.add("bind_type", "1A");
        builder.add("do_type", "1");
        builder.add("device_type", devGroupBean.getDevice_type());
        RequestOkhttp.getInstance().PostBody(Api.updateLayout, builder, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                LoadingDialog.getInstance().Dismiss();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String string = response.body().string();
                Log.e("vvvv", "=======绑定============" + string);
                try {
                    JSONObject jsonObject = JSON.parseObject(string);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (jsonObject.getIntValue("code") == 1) {
                                // One-based button number again: btn_id "0" is sent as "1", with
                                // "1" as the bind flag.
                                FscMeshSdk.getApi2().AT_SceneBindPanelBen(devGroupBean.getDestination(), Integer.parseInt(sceneList.getJSONObject(scene_name_nub).getString("scene_code")), "" + (Integer.parseInt(btn_id) + 1), "1");
                                refreshLayout.autoRefresh();
                            }
                        }
                    });

                } catch (Exception e) {

                }
                LoadingDialog.getInstance().Dismiss();
            }
        });
    }
    //情景解绑
    private void unBindScene() {
        // Clears a scene binding. The bind_id is the one stored on the selected button, not a
        // picker choice, and do_type "0" marks the request as an unbind.
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("mac", devGroupBean.getMac());
        builder.add("family_id", "" + devGroupBean.getFamily_id());
        builder.add("room_id", "" + devGroupBean.getRoom_id());
        builder.add("second_type", devGroupBean.getSecond_type());
        for (int i = 0; i < panelBtnAdapter.getPanelBtnBeans().size(); i++) {
            if (panelBtnAdapter.getPanelBtnBeans().get(i).getSelect().equals("true")) {
                btn_id = "" + i;
            }
        }
        builder.add("btn_id", btn_id);
        // The stored bind_id of the selected bean is sent back unchanged, so the server can match
        // the binding being removed.
        builder.add("bind_id", panelBtnAdapter.getPanelBtnBeans().get(Integer.parseInt(btn_id)).getBind_id());
        builder.add("bind_type", "1A");
        builder.add("do_type", "0");
        builder.add("device_type", devGroupBean.getDevice_type());
        RequestOkhttp.getInstance().PostBody(Api.updateLayout, builder, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                LoadingDialog.getInstance().Dismiss();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String string = response.body().string();
                Log.e("vvvv", "=======绑定============" + string);
                JSONObject jsonObject;
                try {
                    // If the reply is not JSON, the dialog is closed and nothing is refreshed. A
                    // later reload or a new tap is then needed to see the current state.
                    jsonObject = JSON.parseObject(string);
                } catch (Exception e) {
                    LoadingDialog.getInstance().Dismiss();
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (jsonObject.getIntValue("code") == 1) {
                                // The scene code is the bind_id posted above, the scene bound
                                // on the button. A failure here is caught so that the refresh
                                // below still runs.
                                FscMeshSdk.getApi2().AT_SceneBindPanelBen(devGroupBean.getDestination(), Integer.parseInt(panelBtnAdapter.getPanelBtnBeans().get(Integer.parseInt(btn_id)).getBind_id()), "" + (Integer.parseInt(btn_id) + 1), "0");
                            }
                        } catch (Exception e) {

                        }
                        refreshLayout.autoRefresh();

                    }
                });
                // The dialog is closed from the callback thread whatever the code, while the mesh
                // call and the refresh wait in the posted runnable.
                LoadingDialog.getInstance().Dismiss();
            }
        });
    }

    //解绑
    private void unBindGroup() {
        // Clears a group or "1C" binding of the selected button. bind_id and bind_type are sent as
        // stored on the button, and the mesh unbind is sent only on code 1.
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("mac", devGroupBean.getMac());
        builder.add("family_id", "" + devGroupBean.getFamily_id());
        builder.add("room_id", "" + devGroupBean.getRoom_id());
        builder.add("second_type", devGroupBean.getSecond_type());
        for (int i = 0; i < panelBtnAdapter.getPanelBtnBeans().size(); i++) {
            if (panelBtnAdapter.getPanelBtnBeans().get(i).getSelect().equals("true")) {
                btn_id = "" + i;
            }
        }
        builder.add("btn_id", btn_id);
        builder.add("bind_id", panelBtnAdapter.getPanelBtnBeans().get(Integer.parseInt(btn_id)).getBind_id());
        // For an unbind, the button's own stored bind_type is what reaches the server; select_type
        // only picks which mesh command follows.
        builder.add("bind_type", panelBtnAdapter.getPanelBtnBeans().get(Integer.parseInt(btn_id)).getBind_type());
        builder.add("do_type", "0");
        builder.add("device_type", devGroupBean.getDevice_type());
        RequestOkhttp.getInstance().PostBody(Api.updateLayout, builder, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                LoadingDialog.getInstance().Dismiss();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String string = response.body().string();
                Log.e("vvvv", "=======解绑定============" + string);

                JSONObject jsonObject;
                try {
                    jsonObject = JSON.parseObject(string);
                } catch (Exception e) {
                    LoadingDialog.getInstance().Dismiss();
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // select_type here is the field, read when the runnable runs, so it
                            // reflects the icons at that moment. The "01" and "05" branches send
                            // the same command with the button's stored bind_id in the address
                            // argument and "0" to unbind.
                            if (jsonObject.getIntValue("code") == 1) {
                                if(select_type.equals("01")){
                                    FscMeshSdk.getApi2().AT_GroupBindPanelBtn(devGroupBean.getDestination(),
                                            panelBtnAdapter.getPanelBtnBeans().get(Integer.parseInt(btn_id)).getBind_id(), "" + (Integer.parseInt(btn_id) + 1), "0");
                                }
                                else if(select_type.equals("05")){
                                    FscMeshSdk.getApi2().AT_GroupBindPanelBtn(devGroupBean.getDestination(),
                                            panelBtnAdapter.getPanelBtnBeans().get(Integer.parseInt(btn_id)).getBind_id(), "" + (Integer.parseInt(btn_id) + 1), "0");
                                }else if (select_type.equals("1C")){
                                    FscMeshSdk.getApi2().AT_GroupBindColorBtn(devGroupBean.getDestination(),"" + (Integer.parseInt(btn_id) + 1),"0");
                                }
                            }
                        } catch (Exception e) {

                        }
                        // The refresh is outside the try, so an exception from the mesh call or
                        // from parsing btn_id still leads to a reload.
                        refreshLayout.autoRefresh();

                    }
                });
                LoadingDialog.getInstance().Dismiss();
            }
        });
    }


    /**
     * Loads the panel's buttons and current name by mac. The beans are parsed on the callback
     * thread and swapped into the shared list on the main thread. A failure or a code other than 1
     * leaves the grid as it was.
     */
    private void getPaneBtnList() {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("mac", devGroupBean.getMac());
        RequestOkhttp.getInstance().PostBody(Api.getPanelinfo, builder, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                refreshLayout.finishRefresh();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The buttons are parsed here on the OkHttp thread; the shared list that the
                // adapter holds is refilled on the main thread below.
                ArrayList<PanelBtnBean> loaded = new ArrayList<>();
                // Ending the refresh before reading the body means the spinner stops even when
                // parsing throws below.
                refreshLayout.finishRefresh();
                String string = response.body().string();
                Log.e("vvv", "=======getPaneBtnList=====" + string);
                try {
                    JSONObject jsonObject = JSON.parseObject(string);
                    if (jsonObject.getIntValue("code") == 1) {
                        JSONArray layoutList = jsonObject.getJSONObject("data").getJSONArray("layoutList");
                        if (layoutList != null) {
                            for (int i = 0; i < layoutList.size(); i++) {
                                // Each layoutList entry is mapped to a PanelBtnBean through its
                                // JSON string. A missing layoutList yields an empty grid rather
                                // than an error.
                                PanelBtnBean panelBtnBean = JSON.parseObject(layoutList.getString(i), PanelBtnBean.class);
                                loaded.add(panelBtnBean);
                            }
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The name is taken from data.panel.device_name and written back
                                // into devGroupBean, so the title and PanelDetailsSetActivity both
                                // use the server's current name.
                                txt_locaName.setText(jsonObject.getJSONObject("data").getJSONObject("panel").getString("device_name"));
                                devGroupBean.setDevice_name(txt_locaName.getText().toString());
                                panelBtnBeans.clear();
                                panelBtnBeans.addAll(loaded);
                                panelBtnAdapter.setPanelBtnBeans(panelBtnBeans);
                                // The settings entry is shown only while the panel has at least
                                // one button.
                                if (panelBtnBeans.size() > 0) {
                                    txt_btn_set.setVisibility(View.VISIBLE);
                                } else {
                                    txt_btn_set.setVisibility(View.GONE);
                                }
                            }
                        });

                    }

                } catch (Exception e) {

                }

            }
        });
    }

    /**
     * Null until getPanelGrouplist first gets code 1. The click handlers, pickers and
     * itemClickCallback check for null or emptiness before indexing.
     */
    private JSONArray lightGroupList, curtainGroupList,sceneList;

    /**
     * Loads the bindable groups and scenes for the panel's family and room. All three lists are
     * replaced at once, and each picker label is rebuilt from its stored index.
     */
    private void getPanelGrouplist() {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("family_id", "" + devGroupBean.getFamily_id());
        builder.add("room_id", "" + devGroupBean.getRoom_id());
        RequestOkhttp.getInstance().PostBody(Api.panelGroupList, builder, new Callback() {
            // A failed request leaves all three lists and labels as they were.
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {

            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String string = response.body().string();
                Log.e("vvv", "====获取可绑定组======" + string);
                try {
                    JSONObject jsonObject = JSON.parseObject(string);
                    if (jsonObject.getIntValue("code") == 1) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        // All three lists are replaced together. Any of them can be null if the
                        // key is absent, which the checks below treat as an empty list.
                        lightGroupList = data.getJSONArray("groupList");
                        curtainGroupList = data.getJSONArray("curtainGroupList");
                        sceneList=data.getJSONArray("sceneList");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The stored picker index is only applied while it is still in
                                // range. After the list shrinks below it, or when the list is
                                // missing, the index goes back to 0 and the label is cleared, so
                                // a bind asks for a new choice.
                                if(lightGroupList!=null&&light_name_nub<lightGroupList.size()){
                                    // Group labels read room_name, two spaces, then group_name.
                                    // For example, a room "Hall" with a group "Lights" gives "Hall
                                    // Lights", the same form the light and curtain pickers
                                    // display.
                                    txt_select_light_group.setText(lightGroupList.getJSONObject(light_name_nub).getJSONObject("room").getString("room_name")
                                            + "  " + lightGroupList.getJSONObject(light_name_nub).getString("group_name"));
                                } else {
                                    light_name_nub = 0;
                                    txt_select_light_group.setText("");
                                }
                                if(curtainGroupList!=null&&curtain_name_nub<curtainGroupList.size()){
                                    txt_select_curtain_group.setText(curtainGroupList.getJSONObject(curtain_name_nub).getJSONObject("room").getString("room_name")
                                            + "  " + curtainGroupList.getJSONObject(curtain_name_nub).getString("group_name"));
                                } else {
                                    curtain_name_nub = 0;
                                    txt_select_curtain_group.setText("");
                                }
                                if(sceneList!=null&&scene_name_nub<sceneList.size()){
                                    txt_select_scene.setText(sceneList.getJSONObject(scene_name_nub).getString("scene_name"));
                                } else {
                                    scene_name_nub = 0;
                                    txt_select_scene.setText("");
                                }
                            }
                        });

                    }

                } catch (Exception e) {

                }

            }
        });
    }

    /**
     * Zero-based index of the selected button, kept as a string because it goes straight into the
     * form body. It is rewritten by every bind or unbind call and read again in their response
     * runnables.
     */
    String btn_id = "0";
    /**
     * "-1" means no type is chosen. The four icon clicks and itemClickCallback are the only places
     * that change it.
     */
    private String select_type = "-1";

    /**
     * Makes the tapped button the only selected bean, enables either bind or unbind depending on
     * whether it already has a bind_id, and sets select_type and the icons from its bind_type.
     */
    ItemClickCallback itemClickCallback = new ItemClickCallback() {
        @Override
        public void onItemClick(int postion, String status) {
            // Every bean is cleared first, so the selection loops in the request builders find
            // exactly one "true" entry.
            for (int i = 0; i < panelBtnAdapter.getPanelBtnBeans().size(); i++) {
                panelBtnAdapter.getPanelBtnBeans().get(i).setSelect("false");
            }
            panelBtnAdapter.getPanelBtnBeans().get(postion).setSelect("true");
            panelBtnAdapter.notifyDataSetChanged();

            // TextUtils.isEmpty treats a null bind_id as empty too. Such a button can only be
            // bound, and a button with any bind_id can only be unbound, so the two controls are
            // never enabled together.
            if (TextUtils.isEmpty(panelBtnAdapter.getPanelBtnBeans().get(postion).getBind_id())) {
                img_unbind.setBackgroundResource(R.mipmap.panel_btn_icon_unbind_inactive);
                txt_unbind.setTextColor(getResources().getColor(R.color.txt_none));
                img_bind.setBackgroundResource(R.mipmap.panel_btn_icon_bind_active);
                txt_bind.setTextColor(getResources().getColor(R.color.txt_blue));
                line_bind.setEnabled(true);
                line_unbind.setEnabled(false);
            } else {
                img_unbind.setBackgroundResource(R.mipmap.panel_btn_icon_unbind_active);
                txt_unbind.setTextColor(getResources().getColor(R.color.txt_blue));
                img_bind.setBackgroundResource(R.mipmap.panel_btn_icon_bind_inactive);
                txt_bind.setTextColor(getResources().getColor(R.color.txt_none));
                line_bind.setEnabled(false);
                line_unbind.setEnabled(true);
            }

            if (panelBtnAdapter.getPanelBtnBeans().get(postion).getBind_type().equals("01")) {
                select_type = "01";
                img_dev1.setBackgroundResource(R.mipmap.primary_icon_selected);
                img_dev2.setBackgroundResource(R.mipmap.primary_icon_unselected);
                img_dev3.setBackgroundResource(R.mipmap.primary_icon_unselected);
                img_dev4.setBackgroundResource(R.mipmap.primary_icon_unselected);
                // If the light list has not loaded, select_type and the icons are already set but
                // the label and index keep their earlier values.
                if (lightGroupList == null) {
                    return;
                }
                // The button's title is compared with each group_name. When several groups share a
                // name the last match wins, and when none matches light_name_nub keeps its
                // previous value.
                for (int i = 0; i < lightGroupList.size(); i++) {
                    if (panelBtnAdapter.getPanelBtnBeans().get(postion).getTitle().equals(lightGroupList.getJSONObject(i).getString("group_name"))) {

                        txt_select_light_group.setText(lightGroupList.getJSONObject(i).getJSONObject("room").getString("room_name")
                                + "  " + panelBtnAdapter.getPanelBtnBeans().get(postion).getTitle());
                        light_name_nub = i;
                    }
                }
            } else if (panelBtnAdapter.getPanelBtnBeans().get(postion).getBind_type().equals("05")) {
                select_type = "05";
                img_dev1.setBackgroundResource(R.mipmap.primary_icon_unselected);
                img_dev2.setBackgroundResource(R.mipmap.primary_icon_selected);
                img_dev3.setBackgroundResource(R.mipmap.primary_icon_unselected);
                img_dev4.setBackgroundResource(R.mipmap.primary_icon_unselected);
                if (curtainGroupList == null) {
                    return;
                }
                for (int i = 0; i < curtainGroupList.size(); i++) {
                    if (panelBtnAdapter.getPanelBtnBeans().get(postion).getTitle().equals(curtainGroupList.getJSONObject(i).getString("group_name"))) {
                        txt_select_curtain_group.setText(curtainGroupList.getJSONObject(i).getJSONObject("room").getString("room_name")
                                + "  " + panelBtnAdapter.getPanelBtnBeans().get(postion).getTitle());
                        curtain_name_nub = i;
                    }
                }
            }
            else if (panelBtnAdapter.getPanelBtnBeans().get(postion).getBind_type().equals("1A")) {
                select_type = "1A";
                img_dev1.setBackgroundResource(R.mipmap.primary_icon_unselected);
                img_dev2.setBackgroundResource(R.mipmap.primary_icon_unselected);
                img_dev3.setBackgroundResource(R.mipmap.primary_icon_selected);
                img_dev4.setBackgroundResource(R.mipmap.primary_icon_unselected);
                if (sceneList == null) {
                    return;
                }
                for (int i = 0; i < sceneList.size(); i++) {
                    if (panelBtnAdapter.getPanelBtnBeans().get(postion).getTitle().equals(sceneList.getJSONObject(i).getString("scene_name"))) {
                        txt_select_scene.setText(panelBtnAdapter.getPanelBtnBeans().get(postion).getTitle());
                        scene_name_nub = i;
                    }
                }
            }
            else if (panelBtnAdapter.getPanelBtnBeans().get(postion).getBind_type().equals("1C")) {
                // "1C" uses no list, so only the type and the icons change here.
                select_type = "1C";
                img_dev1.setBackgroundResource(R.mipmap.primary_icon_unselected);
                img_dev2.setBackgroundResource(R.mipmap.primary_icon_unselected);
                img_dev3.setBackgroundResource(R.mipmap.primary_icon_unselected);
                img_dev4.setBackgroundResource(R.mipmap.primary_icon_selected);
            } else {
                // Any other bind_type, including one from an unbound button, clears the type. Bind
                // then asks the user to pick one of the four icons.
                select_type = "-1";
                img_dev1.setBackgroundResource(R.mipmap.primary_icon_unselected);
                img_dev2.setBackgroundResource(R.mipmap.primary_icon_unselected);
                img_dev3.setBackgroundResource(R.mipmap.primary_icon_unselected);
                img_dev4.setBackgroundResource(R.mipmap.primary_icon_unselected);
            }

        }
    };

    /**
     * Each popup field holds the last one created, so back handling and the toggle refer to that
     * instance. The matching index is a position in its list, kept within range by
     * getPanelGrouplist.
     */
    private PopupWindow pop_bind_light_group = null;
    private int light_name_nub = 0;
    private PopupWindow pop_bind_curtain_group = null;
    private int curtain_name_nub = 0;
    private PopupWindow pop_bind_scene=null;
    private int scene_name_nub = 0;

    /**
     * Builds a bottom picker over the light groups. The click handler only calls this with a
     * non-null, non-empty list, so the picker range 0..size-1 is valid.
     */
    private void ShowBindLightGroupPOP(View v) {
        View inflate = LayoutInflater.from(this).inflate(R.layout.pop_bind_group, null);
        RelativeLayout rela_pop_back = inflate.findViewById(R.id.rela_pop_back);
        NumberPicker numberpicker1 = inflate.findViewById(R.id.numberpicker1);
        // One label per entry in the same order as lightGroupList, so the wheel value doubles as
        // the index that BindGroup uses.
        String[] data = new String[lightGroupList.size()];
        for (int i = 0; i < lightGroupList.size(); i++) {
            data[i] = lightGroupList.getJSONObject(i).getJSONObject("room").getString("room_name") + "  " + lightGroupList.getJSONObject(i).getString("group_name");
        }
        numberpicker1.setDisplayedValues(data); //设置显示的数据
        numberpicker1.setMinValue(0);
        // The text color and divider height setters are only called when the API level is above
        // 29, as the check requires.
        if (Build.VERSION.SDK_INT > 29) {
            numberpicker1.setTextColor(getResources().getColor(R.color.black));
            numberpicker1.setSelectionDividerHeight(1);
        }
        // With the displayed values already set, the range runs from 0 to size-1. For a list of 3
        // the wheel shows values 0, 1 and 2.
        numberpicker1.setMaxValue(lightGroupList.size() - 1);  //设置可显示的截至值
        numberpicker1.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        numberpicker1.setWrapSelectorWheel(false);//是否可循环显示
        // Opening again restores the last confirmed or matched index. getPanelGrouplist has reset
        // it to 0 if the list shrank below it.
        numberpicker1.setValue(light_name_nub);
        // The index follows the wheel as it turns, before any confirmation. Only the confirm
        // button copies the matching label into txt_select_light_group.
        numberpicker1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                light_name_nub = newVal;
            }
        });
        rela_pop_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pop_bind_light_group != null && pop_bind_light_group.isShowing()) {
                    pop_bind_light_group.dismiss();
                }
            }
        });
        TextView txt_pop_create = inflate.findViewById(R.id.txt_pop_create);
        txt_pop_create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label is set from the array captured when this popup was built, so it
                // matches the entries the wheel showed even if a reload has replaced the list
                // since.
                pop_bind_light_group.dismiss();
                txt_select_light_group.setText(data[light_name_nub]);
            }
        });
        pop_bind_light_group = new PopupWindow(inflate, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pop_bind_light_group.setElevation(3);
        pop_bind_light_group.setAnimationStyle(R.style.PopupAnimation);//设置加载动画
        pop_bind_light_group.setOutsideTouchable(false);  //外部点击不消失
        pop_bind_light_group.showAtLocation(v, Gravity.BOTTOM, 0, 0);//底部弹出
    }

    /**
     * Same picker as the light one but over curtainGroupList and curtain_name_nub. Its back area
     * dismisses directly, without checking whether it is showing.
     */
    private void ShowBindCurtainGroupPOP(View v) {
        View inflate = LayoutInflater.from(this).inflate(R.layout.pop_bind_group, null);
        RelativeLayout rela_pop_back = inflate.findViewById(R.id.rela_pop_back);
        NumberPicker numberpicker1 = inflate.findViewById(R.id.numberpicker1);
        String[] data = new String[curtainGroupList.size()];
        for (int i = 0; i < curtainGroupList.size(); i++) {
            data[i] = curtainGroupList.getJSONObject(i).getJSONObject("room").getString("room_name") + "  " + curtainGroupList.getJSONObject(i).getString("group_name");
        }
        numberpicker1.setDisplayedValues(data); //设置显示的数据
        numberpicker1.setMinValue(0);
        if (Build.VERSION.SDK_INT > 29) {
            numberpicker1.setTextColor(getResources().getColor(R.color.black));
            numberpicker1.setSelectionDividerHeight(1);
        }
        numberpicker1.setMaxValue(curtainGroupList.size() - 1);  //设置可显示的截至值
        numberpicker1.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        numberpicker1.setWrapSelectorWheel(false);//是否可循环显示
        numberpicker1.setValue(curtain_name_nub);
        numberpicker1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                curtain_name_nub = newVal;
            }
        });
        rela_pop_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop_bind_curtain_group.dismiss();
            }
        });
        TextView txt_pop_create = inflate.findViewById(R.id.txt_pop_create);
        txt_pop_create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop_bind_curtain_group.dismiss();
                txt_select_curtain_group.setText(data[curtain_name_nub]);
            }
        });
        pop_bind_curtain_group = new PopupWindow(inflate, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pop_bind_curtain_group.setElevation(3);
        pop_bind_curtain_group.setAnimationStyle(R.style.PopupAnimation);//设置加载动画
        pop_bind_curtain_group.setOutsideTouchable(false);  //外部点击不消失
        pop_bind_curtain_group.showAtLocation(v, Gravity.BOTTOM, 0, 0);//底部弹出
    }

    /**
     * Scene picker built from the separate pop_bind_scene layout. It shows only scene_name, and
     * its index is scene_name_nub, which BindScene reads.
     */
    private void ShowBindScenePOP(View v) {
        View inflate = LayoutInflater.from(this).inflate(R.layout.pop_bind_scene, null);
        RelativeLayout rela_pop_back = inflate.findViewById(R.id.rela_pop_back);
        NumberPicker numberpicker1 = inflate.findViewById(R.id.numberpicker1);
        // Entries keep sceneList order, so wheel value i corresponds to sceneList entry i and its
        // scene_code.
        String[] data = new String[sceneList.size()];
        for (int i = 0; i < sceneList.size(); i++) {
            data[i] = sceneList.getJSONObject(i).getString("scene_name");
        }
        numberpicker1.setDisplayedValues(data); //设置显示的数据
        numberpicker1.setMinValue(0);
        if (Build.VERSION.SDK_INT > 29) {
            numberpicker1.setTextColor(getResources().getColor(R.color.black));
            numberpicker1.setSelectionDividerHeight(1);
        }
        numberpicker1.setMaxValue(sceneList.size() - 1);  //设置可显示的截至值
        numberpicker1.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        numberpicker1.setWrapSelectorWheel(false);//是否可循环显示
        numberpicker1.setValue(scene_name_nub);
        numberpicker1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                scene_name_nub = newVal;
            }
        });
        rela_pop_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop_bind_scene.dismiss();
            }
        });
        TextView txt_pop_create = inflate.findViewById(R.id.txt_pop_create);
        txt_pop_create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop_bind_scene.dismiss();
                txt_select_scene.setText(data[scene_name_nub]);
            }
        });
        pop_bind_scene = new PopupWindow(inflate, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pop_bind_scene.setElevation(3);
        pop_bind_scene.setAnimationStyle(R.style.PopupAnimation);//设置加载动画
        pop_bind_scene.setOutsideTouchable(false);  //外部点击不消失
        pop_bind_scene.showAtLocation(v, Gravity.BOTTOM, 0, 0);//底部弹出
    }

    /**
     * Created when the activity is constructed, on the main thread, so runnables that OkHttp
     * threads post through it run on the main thread.
     */
    Handler handler = new Handler() {
    };

    @Override
    public void onBackPressed() {
        // Back closes the first showing picker, light before curtain before scene, and finishes
        // the activity only when none is open.
        if (pop_bind_light_group != null && pop_bind_light_group.isShowing()) {
            pop_bind_light_group.dismiss();
        } else if (pop_bind_curtain_group != null && pop_bind_curtain_group.isShowing()) {
            pop_bind_curtain_group.dismiss();
        }else if (pop_bind_scene != null && pop_bind_scene.isShowing()) {
            pop_bind_scene.dismiss();
        }
        else {
            finish();
        }
    }

    //避免handler的内存泄漏
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping pending callbacks also drops a delete follow-up still waiting out its 2000 ms,
        // so its dialog and local node removal do not run after destruction.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Formats bytes as lowercase hex pairs, each followed by a space. Masking with 0xff keeps
     * negative bytes from sign-extending.
     */
    private String bytesToHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte aData : data) {
            // For example, byte -1 becomes "ff" and byte 10 becomes "a", which is padded to "0a",
            // so {10, -1} formats as "0a ff ".
            String hex = Integer.toHexString(aData & 0xff);
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex + " ");
        }
        return sb.toString();
    }

}
