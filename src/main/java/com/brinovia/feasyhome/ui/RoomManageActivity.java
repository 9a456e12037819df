/*
 * Lets the user list, create, rename and delete the rooms of one family. The initial list arrives
 * as a JSON string in the intent together with the family; it is parsed into roomBeans and shown
 * through the adapter. Row actions come back through onItemClick as a label, and the create button
 * goes through the shared click listener. Each server call shows a loading dialog, posts a form
 * and, on code 1, updates roomBeans and the adapter. When the edited family is the model's current
 * family, the same list is also pushed to the shared model. selectRoom remembers the row an action
 * started from, so the delete and rename callbacks know which entry to change.
 */
package com.brinovia.feasyhome.ui;

import android.os.Bundle;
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
import com.blankj.utilcode.util.ToastUtils;
import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.adapter.RoomListAdapter;
import com.brinovia.feasyhome.api.Api;
import com.brinovia.feasyhome.api.RequestOkhttp;
import com.brinovia.feasyhome.base.BaseActivity;
import com.brinovia.feasyhome.bean.FamilyBean;
import com.brinovia.feasyhome.bean.RoomBean;
import com.brinovia.feasyhome.callback.ItemClickCallback;
import com.brinovia.feasyhome.logic.FamilyModelFactory;
import com.brinovia.feasyhome.ui.dialog.DelDialog;
import com.brinovia.feasyhome.ui.dialog.LoadingDialog;
import com.brinovia.feasyhome.ui.dialog.SingleInputDialog;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;

public class RoomManageActivity extends BaseActivity implements ItemClickCallback {
    private View view_status;
    private RelativeLayout rela_back;
    /**
     * JSON array of rooms from the intent; it is replaced by the server's array after each reload.
     */
    private String str_room_list;
    /**
     * Supplies the family_id for create, list and delete, and is compared with the model's current
     * family before the shared room list is updated.
     */
    private FamilyBean familyBean;
    private TextView txt_create_room;
    private RoomListAdapter roomListAdapter;
    /**
     * The same list instance is handed to the adapter and, when published, to the shared model, so
     * it is changed in place rather than replaced.
     */
    private ArrayList<RoomBean> roomBeans = new ArrayList<>();
    private RecyclerView recyclerview;
    /**
     * Index of the row whose action was last chosen; the delete request and the rename success
     * handler read it after the dialog and the server answer.
     */
    private int selectRoom = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BarUtils.transparentStatusBar(this);
        BarUtils.setStatusBarLightMode(this, true);
        setContentView(R.layout.roommanageactivity);

        view_status = findViewById(R.id.view_status);
        // Sizes the spacer view to the status bar height, because the status bar is made
        // transparent above.
        ViewGroup.LayoutParams lp = view_status.getLayoutParams();
        lp.height = BarUtils.getStatusBarHeight();
        view_status.setLayoutParams(lp);

        str_room_list = getIntent().getStringExtra("str_room_list");
        // The create, list and delete requests read this object, so the screen needs a family in
        // the intent.
        familyBean = (FamilyBean) getIntent().getSerializableExtra("familyBean");

        rela_back = findViewById(R.id.rela_back);
        rela_back.setOnClickListener(listener);

        txt_create_room = findViewById(R.id.txt_create_room);
        txt_create_room.setOnClickListener(listener);

        recyclerview = findViewById(R.id.recyclerview);
        recyclerview.setLayoutManager(new LinearLayoutManager(this));
        roomListAdapter = new RoomListAdapter(this, this);
        recyclerview.setAdapter(roomListAdapter);

        // If the extra is missing, parseArray yields null, and the list and adapter stay empty.
        JSONArray arrayroom = JSON.parseArray(str_room_list);
        if (arrayroom != null) {
            for (int i = 0; i < arrayroom.size(); i++) {
                RoomBean roomBean = JSON.parseObject(arrayroom.getString(i), RoomBean.class);
                roomBeans.add(roomBean);
            }
            roomListAdapter.setRoomBeans(roomBeans);
        }
    }

    @Override
    public void onItemClick(int position, String action) {

        // Recorded before any dialog opens, so the later server callbacks change the row that was
        // tapped.
        selectRoom = position;

        // The action is matched by exact string equality with the labels the adapter passes; any
        // other label does nothing.
        if (action.equals("修改名称")) {

            SingleInputDialog dialog = new SingleInputDialog(RoomManageActivity.this);
            dialog.show();
            dialog.txt_title.setText("修改房间名称");
            dialog.edit_name.setHint("请输入房间名称");
            //取消
            dialog.txt_cancler.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            //确认
            dialog.txt_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // The dialog closes before validation, so invalid input needs a new attempt.
                    // After trimming, an empty name or a name such as "A" is rejected, and "AB" is
                    // accepted.
                    if (TextUtils.isEmpty(dialog.edit_name.getText().toString().trim())) {
                        ToastUtils.showShort("请输入房间名称");
                    } else {
                        if (dialog.edit_name.getText().toString().trim().length() < 2) {
                            ToastUtils.showShort("房间名称太短");
                        } else {
                            // The request uses the room at the tapped position; on success the
                            // name is written back through selectRoom.
                            ModifyRoomName(roomBeans.get(position), dialog.edit_name.getText().toString().trim());
                        }
                    }

                }
            });
        } else if (action.equals("删除房间")) {

            DelDialog delDialog = new DelDialog(RoomManageActivity.this);
            delDialog.show();
            delDialog.txt_title.setText("是否删除 " + roomBeans.get(position).getRoom_name());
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
                    // DeleteRoom reads the row from selectRoom, which was set when this action was
                    // chosen.
                    DeleteRoom();
                }
            });

        }
    }

    /**
     * One listener serves both the back area and the create button, told apart by view identity.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (v == rela_back) {
                finish();
            } else if (v == txt_create_room) {
                final SingleInputDialog dialog = new SingleInputDialog(RoomManageActivity.this);
                dialog.show();
                dialog.txt_title.setText("创建房间");
                dialog.edit_name.setHint("请输入房间名称");
                //取消
                dialog.txt_cancler.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                //确认
                dialog.txt_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                        // Unlike renaming, creation only rejects an empty name; there is no
                        // minimum length.
                        if (TextUtils.isEmpty(dialog.edit_name.getText().toString().trim())) {
                            ToastUtils.showShort("请输入房间名称");
                        } else {
                            CreateRoom(dialog.edit_name.getText().toString().trim());
                        }

                    }
                });

            }
        }
    };

    //创建房间
    private void CreateRoom(String name) {
        // The loading dialog is closed on failure, on a non-1 code and on a parse error; on
        // success it stays open until GetRoomList's response closes it.
        LoadingDialog.getInstance().Show(this, "正在创建...");
        FormBody.Builder requestFormBody = new FormBody.Builder();
        requestFormBody.add("family_id", "" + familyBean.getId());
        requestFormBody.add("roomName", name);
        RequestOkhttp.getInstance().PostBody(Api.CreateRoom, requestFormBody, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LoadingDialog.getInstance().Dismiss();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String str_res = response.body().string();
                Log.e("vvvv", "=======创建房间=====" + str_res);
                try {
                    JSONObject jsonObject = JSON.parseObject(str_res);
                    // Only code 1 reloads the list; any other code shows the server message.
                    int code = jsonObject.getIntValue("code");
                    if (code == 1) {
                        // The new room is not added locally; the whole list is fetched again so
                        // the ids come from the server.
                        GetRoomList();
                    } else {
                        LoadingDialog.getInstance().Dismiss();
                        ToastUtils.showShort(jsonObject.getString("msg"));
                    }
                } catch (Exception e) {
                    LoadingDialog.getInstance().Dismiss();
                    ToastUtils.showShort("创建房间-网络异常");
                }
            }
        });
    }

    /**
     * Room count before a reload, compared with the count afterwards to decide whether to publish
     * to the shared model.
     */
    private int roomsize = 0;

    //房间列表
    private void GetRoomList() {
        roomsize = roomBeans.size();
        FormBody.Builder requestFormBody = new FormBody.Builder();
        requestFormBody.add("family_id", "" + familyBean.getId());
        RequestOkhttp.getInstance().PostBody(Api.RoomList, requestFormBody, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LoadingDialog.getInstance().Dismiss();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Closed before parsing, so the loading dialog from CreateRoom goes away even if
                // the body cannot be parsed.
                LoadingDialog.getInstance().Dismiss();
                String str_res = response.body().string();
                Log.e("vvvv", "======房间列表=======" + str_res);
                try {
                    JSONObject jsonObject = JSON.parseObject(str_res);
                    int code = jsonObject.getIntValue("code");
                    if (code == 1) {
                        // The rooms are parsed on the network thread; the list that the adapter
                        // holds is refilled on the UI thread afterwards.
                        ArrayList<RoomBean> loaded = new ArrayList<>();
                        JSONArray arrayroom = jsonObject.getJSONArray("data");
                        // Keeps the stored JSON in step with the list just received.
                        str_room_list = arrayroom.toString();

                        for (int i = 0; i < arrayroom.size(); i++) {
                            RoomBean roomBean = JSON.parseObject(arrayroom.getString(i), RoomBean.class);
                            loaded.add(roomBean);
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Clearing and refilling keeps the same list instance that the
                                // adapter and the shared model hold.
                                roomBeans.clear();
                                roomBeans.addAll(loaded);
                                roomListAdapter.setRoomBeans(roomBeans);
                                // Only a larger list is published to the shared model. For
                                // example, going from 3 to 4 rooms or from 0 to 1 publishes the
                                // new list.
                                if (roomsize < roomBeans.size()) {
                                    // No current family in the model means there is nothing to
                                    // compare against, so nothing is published.
                                    if (FamilyModelFactory.getInstance().getFamilyModel().getCurrent_familyBean().getValue() != null) {
                                        if (familyBean.getId() == FamilyModelFactory.getInstance().getFamilyModel().getCurrent_familyBean().getValue().getId()) {
                                            FamilyModelFactory.getInstance().getFamilyModel().getRoomBeans().setValue(roomBeans);
                                        }
                                    }

                                }

                            }
                        });
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    //删除房间
    private void DeleteRoom() {
        // The request itself reads the room id from selectRoom, so it uses the row chosen when the
        // dialog opened.
        LoadingDialog.getInstance().Show(this, "删除房间...");
        FormBody.Builder requestFormBody = new FormBody.Builder();
        requestFormBody.add("family_id", familyBean.getId() + "");
        requestFormBody.add("room_id", roomBeans.get(selectRoom).getId() + "");
        RequestOkhttp.getInstance().PostBody(Api.DeleteRoom, requestFormBody, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LoadingDialog.getInstance().Dismiss();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                LoadingDialog.getInstance().Dismiss();
                String str_res = response.body().string();
                Log.e("vvvvv", "========删除房间=======" + str_res);
                // Parsing and list changes both happen on the UI thread here, so the list is never
                // touched off that thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = JSON.parseObject(str_res);
                            int code = jsonObject.getIntValue("code");
                            if (code == 1) {
                                // The row is removed locally by index instead of reloading, so
                                // roomBeans and the server stay in step only if the request
                                // matched this position.
                                roomBeans.remove(selectRoom);
                                roomListAdapter.setRoomBeans(roomBeans);
                                ToastUtils.showShort(jsonObject.getString("msg"));

                                // This comparison has no null check on the current family; if none
                                // is set, it throws inside the try, and the removal and toast
                                // above have already taken effect.
                                if (familyBean.getId() == FamilyModelFactory.getInstance().getFamilyModel().getCurrent_familyBean().getValue().getId()) {
                                    FamilyModelFactory.getInstance().getFamilyModel().getRoomBeans().setValue(roomBeans);
                                }
                            }

                        } catch (Exception ex) {

                        }
                    }
                });


            }
        });
    }

    //修改房间名称
    private void ModifyRoomName(RoomBean roomBean, final String str_name) {
        LoadingDialog.getInstance().Show(this, "正在修改...");
        FormBody.Builder requestFormBody = new FormBody.Builder();
        // Only the room id and new name are sent; the family id is not part of this request.
        requestFormBody.add("room_id", roomBean.getId() + "");
        requestFormBody.add("room_name", str_name);
        RequestOkhttp.getInstance().PostBody(Api.ModifyRoomName, requestFormBody, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LoadingDialog.getInstance().Dismiss();
                // Network failures close the dialog and show a fixed message.
                ToastUtils.showShort("修改失败1");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                LoadingDialog.getInstance().Dismiss();
                String str = response.body().string();
                Log.e("vvvvv", "========修改房间name=======" + str);
                try {
                    // Parsed on the network thread; a malformed body is caught here and nothing is
                    // shown.
                    JSONObject jsonObject = JSON.parseObject(str);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // The server's message is shown whatever the code, so failures are
                            // reported with the server's own text.
                            ToastUtils.showShort(jsonObject.getString("msg"));
                            int code = jsonObject.getIntValue("code");
                            if (code == 1) {
                                // Renames the entry in place through selectRoom, and the same list
                                // is then given back to the adapter and possibly the model.
                                roomBeans.get(selectRoom).setRoom_name(str_name);
                                roomListAdapter.setRoomBeans(roomBeans);
                                if (FamilyModelFactory.getInstance().getFamilyModel().getCurrent_familyBean().getValue() != null) {
                                    if (familyBean.getId() == FamilyModelFactory.getInstance().getFamilyModel().getCurrent_familyBean().getValue().getId()) {
                                        FamilyModelFactory.getInstance().getFamilyModel().getRoomBeans().setValue(roomBeans);
                                    }
                                }

                            }

                        }
                    });
                } catch (Exception e) {
                }

            }
        });
    }


}
