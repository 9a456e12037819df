/*
 * Edits one scene passed in under the "select_sceneBean" extra. It lists the device groups already
 * bound to the scene, lets the user delete one or open its settings, and offers a bottom popup for
 * picking a room and a group not yet in the scene. Every onResume starts a pull-to-refresh, whose
 * listener calls getSceneDetail to reload existDevGroups; that list feeds the adapter, the row
 * callbacks and the filter in SelectGroup. OkHttp callbacks run off the main thread and pass UI
 * work to the main-thread handler, which onDestroy clears.
 */
package com.brinovia.feasyhome.ui;

import android.content.Intent;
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
import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.Glide;
import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.adapter.SceneGroupsAdapter;
import com.brinovia.feasyhome.api.Api;
import com.brinovia.feasyhome.api.RequestOkhttp;
import com.brinovia.feasyhome.base.BaseActivity;
import com.brinovia.feasyhome.bean.DevGroupBean;
import com.brinovia.feasyhome.bean.FamilyBean;
import com.brinovia.feasyhome.bean.RoomBean;
import com.brinovia.feasyhome.bean.SceneBean;
import com.brinovia.feasyhome.bean.SceneGroupBean;
import com.brinovia.feasyhome.callback.ItemClickCallback;
import com.brinovia.feasyhome.logic.FamilyModelFactory;
import com.brinovia.feasyhome.ui.dialog.DelDialog;
import com.brinovia.feasyhome.ui.dialog.LoadingDialog;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import no.nordicsemi.android.mesh.fsdk.FscMeshSdk;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Response;

public class EditSceneActivity extends BaseActivity {

    /**
     * line_bg only anchors the add-group popup at the bottom of the screen; tapping line_add_group
     * opens that popup.
     */
    private LinearLayout line_bg, line_add_group;
    /**
     * Both pickers belong to the popup and are looked up again on each ShowGroupsPop:
     * numberpicker1 lists rooms and numberpicker2 lists the addable groups of the chosen room.
     */
    private NumberPicker numberpicker1, numberpicker2;
    private TextView txt_group_nub, txt_scene_name;
    private ImageView img_scene;
    private RecyclerView recyclerview;

    private SmartRefreshLayout refreshLayout;
    private RelativeLayout rela_back;
    private View view_status;
    private SceneGroupsAdapter sceneGroupsAdapter;


    /**
     * room_names follows the order of the family model's room list, so one index, room_name_p,
     * selects the same room in both; hashMap_room maps room id to name for the rows of
     * existDevGroups.
     */
    private String[] room_names;
    private HashMap<Integer, String> hashMap_room = new HashMap<>();
    /**
     * Parallel to tempGroups: group_names[i] is the trimmed name of tempGroups.get(i).
     */
    private String[] group_names;

    /*********
     * 直接操作按钮
     *****/
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Back closes a showing popup first and leaves the activity only when no popup is
            // open.
            if (v == rela_back) {
                if (null != popaddgroup && popaddgroup.isShowing()) {
                    popaddgroup.dismiss();
                } else {
                    finish();
                }
            } else if (v == line_add_group) {
                // The popup needs at least one room, because the room picker's range ends at
                // room_names.length - 1 and SelectGroup indexes the room list by room_name_p.
                if (FamilyModelFactory.getInstance().getFamilyModel().getRoomBeans().getValue() != null && FamilyModelFactory.getInstance().getFamilyModel().getRoomBeans().getValue().size() > 0) {
                    ShowGroupsPop();
                } else {
                    ToastUtils.showLong("没有可添加的设备组");
                }
            }
        }
    };


    /**
     * position indexes existDevGroups, the same list handed to the adapter in getSceneDetail.
     * "del" asks for confirmation before deleting, and "edit" reopens the group's settings screen.
     */
    ItemClickCallback itemClickCallback = new ItemClickCallback() {
        @Override
        public void onItemClick(int position, String type) {
            if (type.equals("del")) {
                DelDialog delDialog = new DelDialog(EditSceneActivity.this);
                delDialog.show();
                delDialog.txt_title.setText("确认删除该组！");
                delDialog.txt_del.setText("删除");
                delDialog.txt_cancler.setText("取消");
                delDialog.txt_cancler.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        delDialog.dismiss();
                    }
                });
                delDialog.txt_del.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog closes before the request starts, and DelSceneGroup shows its
                        // own loading dialog.
                        delDialog.dismiss();
                        DelSceneGroup(position);
                    }
                });
            } else if (type.equals("edit")) {
                Intent intent;
                // Device type "01" opens ConfigSceneLightActivity and any other type opens
                // ConfigSceneCurtainActivity; the add flow in ShowGroupsPop uses the same rule and
                // the same extras.
                if (existDevGroups.get(position).getDevice_type().equals("01")) {
                    intent = new Intent(EditSceneActivity.this, ConfigSceneLightActivity.class);
                } else {
                    intent = new Intent(EditSceneActivity.this, ConfigSceneCurtainActivity.class);
                }
                intent.putExtra("sceneBean", select_sceneBean);
                // The room name is looked up by room id, so a room id missing from hashMap_room
                // yields a null extra.
                intent.putExtra("room_name", hashMap_room.get(existDevGroups.get(position).getRoom_id()));
                intent.putExtra("room_id", "" + existDevGroups.get(position).getRoom_id());
                intent.putExtra("group_name", existDevGroups.get(position).getGroup_name());
                intent.putExtra("group_id", "" + existDevGroups.get(position).getId());
                intent.putExtra("group_address", existDevGroups.get(position).getGroup_address());
                intent.putExtra("device_type", existDevGroups.get(position).getDevice_type());
                startActivity(intent);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The status bar is made transparent, so view_status is sized to the status bar height
        // below to keep the layout content beneath it.
        BarUtils.transparentStatusBar(EditSceneActivity.this);
        // 状态栏设为浅色模式
        BarUtils.setStatusBarLightMode(this, true);
        setContentView(R.layout.editsceneactivity);
        view_status = findViewById(R.id.view_status);
        ViewGroup.LayoutParams layoutParams = view_status.getLayoutParams();
        layoutParams.height = BarUtils.getStatusBarHeight();
        view_status.setLayoutParams(layoutParams);

        // The scene is dereferenced straight away, so the activity cannot start without this
        // extra.
        select_sceneBean = (SceneBean) getIntent().getSerializableExtra("select_sceneBean");
        line_bg = findViewById(R.id.line_bg);
        line_add_group = findViewById(R.id.line_add_group);
        line_add_group.setOnClickListener(listener);
        txt_group_nub = findViewById(R.id.txt_group_nub);
        txt_scene_name = findViewById(R.id.txt_scene_name);
        txt_scene_name.setText(select_sceneBean.getScene_name());
        img_scene = findViewById(R.id.img_scene);
        // getScene_image is joined to the server base URL to form the image address.
        Glide.with(this).load(Api.FeasyHomeServer + select_sceneBean.getScene_image()).into(img_scene);
        rela_back = findViewById(R.id.rela_back);
        rela_back.setOnClickListener(listener);
        recyclerview = findViewById(R.id.recyclerview);
        recyclerview.setLayoutManager(new LinearLayoutManager(this));
        sceneGroupsAdapter = new SceneGroupsAdapter(this, itemClickCallback);
        recyclerview.setAdapter(sceneGroupsAdapter);

        refreshLayout = findViewById(R.id.refreshLayout);


        // The room list is copied once here. For example, rooms (id 7, "Kitchen") and (id 9,
        // "Bed") give room_names {"Kitchen","Bed"} and hashMap_room {7→"Kitchen", 9→"Bed"}. When
        // the list is null, room_names stays null and the map stays empty.
        if (FamilyModelFactory.getInstance().getFamilyModel().getRoomBeans().getValue() != null) {
            room_names = new String[FamilyModelFactory.getInstance().getFamilyModel().getRoomBeans().getValue().size()];
            for (int i = 0; i < FamilyModelFactory.getInstance().getFamilyModel().getRoomBeans().getValue().size(); i++) {
                room_names[i] = FamilyModelFactory.getInstance().getFamilyModel().getRoomBeans().getValue().get(i).getRoom_name();
                hashMap_room.put(FamilyModelFactory.getInstance().getFamilyModel().getRoomBeans().getValue().get(i).getId(), FamilyModelFactory.getInstance().getFamilyModel().getRoomBeans().getValue().get(i).getRoom_name());
            }
        }
        // The adapter shares this map to show each row's room name.
        sceneGroupsAdapter.setHashMap_room(hashMap_room);


        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // Both getSceneDetail callbacks call finishRefresh, which ends the spinner.
                getSceneDetail();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume brings back changes saved in the config screens opened from
        // this activity.
        refreshLayout.autoRefresh();
    }

    /**
     * The server delete comes first, and only a reply with code 1 leads to unbinding the scene
     * from the group on the mesh and refreshing the list. A network failure just closes the
     * loading dialog.
     */
    private void DelSceneGroup(int position) {
        LoadingDialog.getInstance().Show(this, "删除数据...");
        FormBody.Builder params = new FormBody.Builder();
        params.add("scene_code", select_sceneBean.getScene_code());
        params.add("family_id", "" + select_sceneBean.getFamily_id());
        // Groups are identified by their group address, the same key SelectGroup uses to spot
        // groups already in the scene.
        params.add("address", existDevGroups.get(position).getGroup_address());
        RequestOkhttp.getInstance().PostBody(Api.deleteSceneGroup, params, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LoadingDialog.getInstance().Dismiss();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                LoadingDialog.getInstance().Dismiss();
                // The body is read here, on the OkHttp thread; only UI work is posted to the
                // handler.
                String data = response.body().string();
                Log.e("vvvv", "======删除场景中的组==========" + data);
                try {
                    JSONObject jsonObject = JSON.parseObject(data);
                    int code = jsonObject.getIntValue("code");
                    if (code == 1) {
                        // 删除场景中，组的数据需要，场景 解绑 绑定在其上的组
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The mesh call needs the scene code as an int, so scene_code has
                                // to be a numeric string.
                                FscMeshSdk.getApi2().SceneUnbindGroup(Integer.parseInt(select_sceneBean.getScene_code()), existDevGroups.get(position).getGroup_address());
                                ToastUtils.showShort(jsonObject.getString("msg"));
                                refreshLayout.autoRefresh();
                            }
                        });
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * 弹框选择组
     */
    private PopupWindow popaddgroup = null;

    /**
     * These indexes survive between popups. Reopening the popup restores the last room through
     * setValue(room_name_p), while group_name_p is reset to 0 on each group load.
     */
    private int room_name_p = 0;
    private int group_name_p = 0;

    /**
     * tempGroups holds the addable groups of the picked room; existDevGroups holds the groups
     * already bound to the scene.
     */
    private ArrayList<DevGroupBean> tempGroups = new ArrayList<>();
    private ArrayList<SceneGroupBean> existDevGroups = new ArrayList<>();

    /**
     * The popup is shown first, and the picker setup is posted to run on a later main-thread
     * message. That setup ends with SelectGroup, which loads groups for the room at room_name_p.
     */
    private void ShowGroupsPop() {
        View inflate = LayoutInflater.from(this).inflate(R.layout.pop_add_grouptoscene, null);
        RelativeLayout rela_pop_back = inflate.findViewById(R.id.rela_pop_back);
        numberpicker1 = inflate.findViewById(R.id.numberpicker1);
        numberpicker2 = inflate.findViewById(R.id.numberpicker2);
        rela_pop_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popaddgroup.dismiss();
            }
        });
        TextView txt_pop_create = inflate.findViewById(R.id.txt_pop_create);
        txt_pop_create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Creating needs a loaded group and a live mesh connection; otherwise a toast is
                // shown and nothing starts.
                if (tempGroups.size() > 0) {
                    if (!FscMeshSdk.getApi2().isConnect()) {
                        ToastUtils.showShort("请先连接网络！");
                        return;
                    }
                    Intent intent;
                    // The group comes from tempGroups by group_name_p and the room name from
                    // room_names by room_name_p, so both pickers must match the current lists.
                    if (tempGroups.get(group_name_p).getDevice_type().equals("01")) {
                        intent = new Intent(EditSceneActivity.this, ConfigSceneLightActivity.class);
                    } else {
                        intent = new Intent(EditSceneActivity.this, ConfigSceneCurtainActivity.class);
                    }
                    intent.putExtra("sceneBean", select_sceneBean);
                    intent.putExtra("room_name", room_names[room_name_p]);
                    intent.putExtra("room_id", "" + tempGroups.get(group_name_p).getRoom_id());
                    intent.putExtra("group_name", tempGroups.get(group_name_p).getGroup_name());
                    intent.putExtra("group_id", "" + tempGroups.get(group_name_p).getId());
                    // DevGroupBean keeps the address in getAddress, while SceneGroupBean uses
                    // getGroup_address; both travel as "group_address".
                    intent.putExtra("group_address", tempGroups.get(group_name_p).getAddress());
                    intent.putExtra("device_type", tempGroups.get(group_name_p).getDevice_type());

                    startActivity(intent);
                    // When the config screen returns, onResume refreshes existDevGroups, so the
                    // new group no longer appears as addable.
                    popaddgroup.dismiss();
                } else {
                    ToastUtils.showShort("未选中设备组！");
                }

            }
        });
        // The popup spans the full width, is only as tall as its content, and can be dismissed by
        // touching outside it.
        popaddgroup = new PopupWindow(inflate, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popaddgroup.setElevation(3);
        popaddgroup.setAnimationStyle(R.style.PopupAnimation);
        popaddgroup.setOutsideTouchable(true);
        popaddgroup.showAtLocation(line_bg, Gravity.BOTTOM, 0, 0);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The names are set while the fresh picker still has its default 0..0 range, and
                // only then is the range widened; for 3 rooms that gives 0..2.
                numberpicker1.setDisplayedValues(room_names);
                numberpicker1.setMinValue(0);
                // These two styling setters are only called on API levels above 29.
                if (Build.VERSION.SDK_INT > 29) {
                    numberpicker1.setTextColor(getResources().getColor(R.color.black));
                    numberpicker1.setSelectionDividerHeight(1);
                }
                numberpicker1.setMaxValue(room_names.length - 1);
                // Blocking descendant focus keeps the picker's inner text field from taking focus,
                // so the wheel is scrolled rather than typed into.
                numberpicker1.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                // Wrapping is turned off so the wheel stops at the first and last room.
                numberpicker1.setWrapSelectorWheel(false);
                numberpicker1.setValue(room_name_p);
                numberpicker1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        // Each room change starts a new request; the picked check in SelectGroup
                        // discards replies for rooms left behind.
                        room_name_p = newVal;
                        SelectGroup();
                    }
                });
                SelectGroup();
            }
        });
    }

    /**
     * 根据房间ID获取组列表
     */
    private void SelectGroup() {
        // The loading dialog is closed in onFailure, or 500 ms after the response is handled.
        LoadingDialog.getInstance().Show(this, "加载数据...");
        FormBody.Builder params = new FormBody.Builder();
        params.add("family_id", "" + FamilyModelFactory.getInstance().getFamilyModel().getCurrent_familyBean().getValue().getId());
        // room_name_p indexes the model's room list directly, matching the order of room_names.
        params.add("room_id", "" + FamilyModelFactory.getInstance().getFamilyModel().getRoomBeans().getValue().get(room_name_p).getId());
        // The room index is captured before the call. For example, if the user scrolls 0→1→2,
        // three replies arrive and only the one with picked == 2 is applied.
        int picked = room_name_p;
        RequestOkhttp.getInstance().PostBody(Api.scenegrouplist, params, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LoadingDialog.getInstance().Dismiss();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String data = response.body().string();
                Log.e("vvvv", "========场景可添加组列表========" + data);
                try {
                    JSONObject jsonObject = JSON.parseObject(data);
                    int code = jsonObject.getIntValue("code");
                    if (code == 1) {
                        JSONObject dataJson = jsonObject.getJSONObject("data");
                        if (dataJson != null) {
                            // Filled here on the OkHttp thread; tempGroups, which the picker and
                            // the create button read, is replaced on the main thread below.
                            ArrayList<DevGroupBean> loaded = new ArrayList<>();
                            // Either array may be missing. Light groups are listed first, then
                            // curtain groups, and that order is the picker order.
                            JSONArray groupList = dataJson.getJSONArray("groupList");
                            JSONArray curtainGroupList = dataJson.getJSONArray("curtainGroupList");

                            if (groupList != null) {
                                for (int i = 0; i < groupList.size(); i++) {
                                    DevGroupBean devGroupBean = JSON.parseObject(groupList.getString(i), DevGroupBean.class);
                                    // Groups whose address matches one in existDevGroups are
                                    // dropped. For example, scene addresses {"A"} and room groups
                                    // {"A","B"} leave only "B".
                                    boolean isExist = existDevGroups.stream().anyMatch(tem -> tem.getGroup_address().equals(devGroupBean.getAddress()));
                                    if (!isExist) {
                                        loaded.add(devGroupBean);
                                    }
                                }
                            }
                            if (curtainGroupList != null) {
                                for (int i = 0; i < curtainGroupList.size(); i++) {
                                    DevGroupBean devGroupBean = JSON.parseObject(curtainGroupList.getString(i), DevGroupBean.class);
                                    boolean isExist = existDevGroups.stream().anyMatch(tem -> tem.getGroup_address().equals(devGroupBean.getAddress()));
                                    if (!isExist) {
                                        loaded.add(devGroupBean);
                                    }
                                }
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The answer for a room that is no longer picked is dropped;
                                    // the request for the picked room brings its own.
                                    if (picked != room_name_p) {
                                        return;
                                    }
                                    tempGroups.clear();
                                    tempGroups.addAll(loaded);
                                    // The range is first collapsed to 0..0 so it is never wider
                                    // than the new names array. NumberPicker reads names at value
                                    // minus min, so a range left at 0..3 from a previous room
                                    // would index past the end of a two-name array.
                                    numberpicker2.setMinValue(0);
                                    numberpicker2.setMaxValue(0);
                                    numberpicker2.setValue(0);
                                    if (tempGroups.size() > 0) {
                                        // The selection resets to the first group so group_name_p
                                        // always lies within the new list.
                                        group_name_p = 0;
                                        group_names = new String[tempGroups.size()];
                                        for (int i = 0; i < tempGroups.size(); i++) {
                                            group_names[i] = tempGroups.get(i).getGroup_name().trim();
                                        }
                                        // The picker is shown again here because an earlier room
                                        // with no groups hid it.
                                        numberpicker2.setVisibility(View.VISIBLE);
                                        numberpicker2.setDisplayedValues(group_names);
                                        numberpicker2.setMinValue(0);
                                        if (Build.VERSION.SDK_INT > 29) {
                                            numberpicker2.setTextColor(getResources().getColor(R.color.black));
                                            numberpicker2.setSelectionDividerHeight(1);
                                        }
                                        numberpicker2.setMaxValue(group_names.length - 1);
                                        numberpicker2.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                                        numberpicker2.setWrapSelectorWheel(false);
                                        numberpicker2.setDisplayedValues(group_names);
                                        numberpicker2.setValue(group_name_p);
                                        numberpicker2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                                            @Override
                                            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                                                group_name_p = newVal;
                                            }
                                        });
                                    } else {
                                        // With no addable groups the picker is hidden, and the
                                        // create button falls into its "none selected" toast
                                        // because tempGroups is empty.
                                        group_names = null;
                                        group_name_p = 0;
                                        numberpicker2.setVisibility(View.INVISIBLE);
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                }
                // This dismiss is posted after the picker update, so the dialog closes only once
                // that update has run. It also runs when the reply's code is not 1 or parsing
                // fails.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.getInstance().Dismiss();
                    }
                }, 500);
            }
        });
    }


    // 子线程更新UI
    Handler handler = new Handler() {
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // A popup still showing is closed along with the activity.
        if (null != popaddgroup && popaddgroup.isShowing()) {
            popaddgroup.dismiss();
        }
    }

    /**
     * Set once in onCreate from the intent; its scene_code and family_id key every request in this
     * screen.
     */
    private SceneBean select_sceneBean;

    // 获取当前选中场景的详情
    private void getSceneDetail() {
        FormBody.Builder params = new FormBody.Builder();
        params.add("family_id", "" + select_sceneBean.getFamily_id());
        params.add("scene_code", select_sceneBean.getScene_code());
        RequestOkhttp.getInstance().PostBody(Api.sceneDetail, params, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                refreshLayout.finishRefresh();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String data = response.body().string();
                Log.e("vvv", "======获取场景中的组=======" + data);
                // Parsing and the list update both run on the main thread, so the adapter and the
                // row callbacks never see existDevGroups while it is being rebuilt.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            refreshLayout.finishRefresh();
                            JSONObject jsonObject = JSON.parseObject(data);
                            int code = jsonObject.getIntValue("code");
                            if (code == 1) {
                                // The list is cleared only on code 1, so a failed reply leaves the
                                // previous rows in place.
                                existDevGroups.clear();
                                JSONObject dataJson = jsonObject.getJSONObject("data");
                                JSONArray groupList = dataJson.getJSONArray("groupList");
                                JSONArray curtainGroupList = dataJson.getJSONArray("curtainGroupList");

                                if (groupList != null) {
                                    for (int i = 0; i < groupList.size(); i++) {
                                        SceneGroupBean sceneGroupBean = JSON.parseObject(groupList.getString(i), SceneGroupBean.class);
                                        existDevGroups.add(sceneGroupBean);
                                    }
                                }
                                if (curtainGroupList != null) {
                                    for (int i = 0; i < curtainGroupList.size(); i++) {
                                        SceneGroupBean sceneGroupBean = JSON.parseObject(curtainGroupList.getString(i), SceneGroupBean.class);
                                        existDevGroups.add(sceneGroupBean);
                                    }
                                }
                                // The adapter receives this same list object, which is why
                                // callback positions index existDevGroups directly.
                                sceneGroupsAdapter.setDevGroupBeans(existDevGroups);

                                // The header count covers light and curtain groups together.
                                txt_group_nub.setText("已添加组 (" + existDevGroups.size() + ")");
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending runnables are removed so queued UI updates and delayed dismissals do not run
        // after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
    }
}
