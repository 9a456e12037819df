/*
 * Lets the user pick one of the server's scene templates from a two-column grid, name it, and post
 * a new scene for the current family. The templates load once in onCreate. Tapping one marks it
 * selected, records its index in select and fills in the template's name if the name box is empty.
 * Save checks that a template is picked and a name is given, shows the loading dialog, and posts
 * the scene with the next free scene code worked out from the existing scenes passed in the
 * intent. Network replies move to the main thread through handler before they touch views.
 */
package com.brinovia.feasyhome.ui;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.adapter.SceneConfigListAdapter;
import com.brinovia.feasyhome.api.Api;
import com.brinovia.feasyhome.api.RequestOkhttp;
import com.brinovia.feasyhome.base.BaseActivity;
import com.brinovia.feasyhome.bean.SceneBean;
import com.brinovia.feasyhome.callback.ItemClickCallback3;
import com.brinovia.feasyhome.logic.FamilyModelFactory;
import com.brinovia.feasyhome.ui.dialog.LoadingDialog;
import com.brinovia.feasyhome.ui.dialog.TipsDialogOne;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;

/**
 * Screen that creates a scene in the current family from one of the server's scene templates
 * (picture and default name) and a name; closes once the server has it.
 */
public class AddSceneActivity extends BaseActivity {

    private View view_status;
    private RelativeLayout rela_back;
    private EditText edit_name;
    private TextView txt_save;
    private RecyclerView recyclerview;
    private SceneConfigListAdapter sceneConfigListAdapter;
    /** The family's existing scenes, handed over by SceneFragment; only their codes are read. */
    private ArrayList<SceneBean> sceneBeans;
    /**
     * Index of the picked template in the adapter's list, where -1 means none is picked; it goes
     * back to -1 whenever a new template list arrives, so an index from an older list is not
     * reused.
     */
    private int select = -1;
    /**
     * Created during field setup on the main thread, so its posts run there, while the OkHttp
     * callbacks arrive on background threads.
     */
    Handler handler = new Handler();

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Save checks in order, a template first and then a non-blank trimmed name; only after
            // both does it show the loading dialog, which addScene's callbacks dismiss.
            if (v == rela_back) {
                finish();
            } else if (v == txt_save) {
                if (select == -1) {
                    ToastUtils.showShort("请选择场景图片！");
                } else if (TextUtils.isEmpty(edit_name.getText().toString().trim())) {
                    ToastUtils.showShort("请输入场景名称！");
                } else {
                    LoadingDialog.getInstance().Show(AddSceneActivity.this, "保存数据...");
                    addScene();
                }
            }
        }
    };

    ItemClickCallback3 itemClickCallback3 = new ItemClickCallback3() {
        @Override
        public void onItemClick(int position, int type, View view) {
            // Only the tapped template is marked, and all the others are cleared, so exactly one
            // row shows as selected after the refresh.
            ArrayList<SceneBean> templates = sceneConfigListAdapter.getSceneBeans();
            for (int i = 0; i < templates.size(); i++) {
                templates.get(i).setSelect(i == position);
            }
            select = position;
            sceneConfigListAdapter.notifyDataSetChanged();
            // The template's name is offered until the user types one.
            if (TextUtils.isEmpty(edit_name.getText().toString().trim())) {
                edit_name.setText(templates.get(position).getScene_name());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BarUtils.transparentStatusBar(this);
        BarUtils.setStatusBarLightMode(this, true);
        setContentView(R.layout.addsceneactivity);

        view_status = findViewById(R.id.view_status);
        // The spacer takes the status bar height, because the bar is transparent.
        ViewGroup.LayoutParams layoutParams = view_status.getLayoutParams();
        layoutParams.height = BarUtils.getStatusBarHeight();
        view_status.setLayoutParams(layoutParams);
        rela_back = findViewById(R.id.rela_back);
        rela_back.setOnClickListener(listener);

        // Null when the intent has no such extra; nextSceneCode then treats every code as free.
        sceneBeans = (ArrayList<SceneBean>) getIntent().getSerializableExtra("sceneBeans");
        edit_name = findViewById(R.id.edit_name);
        txt_save = findViewById(R.id.txt_save);
        txt_save.setOnClickListener(listener);
        recyclerview = findViewById(R.id.recyclerview);
        recyclerview.setLayoutManager(new GridLayoutManager(this, 2));
        sceneConfigListAdapter = new SceneConfigListAdapter(this, itemClickCallback3);
        recyclerview.setAdapter(sceneConfigListAdapter);

        getSceneConfigList();
    }

    /**
     * The templates: data[] of {scene_name, scene_image}.
     */
    private void getSceneConfigList() {
        // A failed request is ignored, as is a reply whose code is not 1 or that does not parse,
        // so the grid stays as it was.
        RequestOkhttp.getInstance().PostBody(Api.sceneConfigList, new FormBody.Builder(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String str = response.body().string();
                Log.e("vvv", "=======场景预配置列表======" + str);
                // Parsing and the adapter update run on the main thread because setSceneBeans
                // changes what the RecyclerView shows.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = JSON.parseObject(str);
                            if (jsonObject.getIntValue("code") == 1) {
                                JSONArray jsonArray = jsonObject.getJSONArray("data");
                                ArrayList<SceneBean> templates = new ArrayList<>();
                                for (int i = 0; i < jsonArray.size(); i++) {
                                    // Each element of data is parsed into its own SceneBean.
                                    templates.add(JSON.parseObject(jsonArray.getString(i), SceneBean.class));
                                }
                                select = -1;
                                sceneConfigListAdapter.setSceneBeans(templates);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        });
    }

    /**
     * Posts family_id, scene_name, scene_image and scene_code to the addScene endpoint. family_id
     * comes from the shared model's current family, so that value must already be set when the
     * screen runs.
     */
    private void addScene() {
        SceneBean template = sceneConfigListAdapter.getSceneBeans().get(select);
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("family_id", "" + FamilyModelFactory.getInstance().getFamilyModel().getCurrent_familyBean().getValue().getId());
        builder.add("scene_name", edit_name.getText().toString().trim());
        builder.add("scene_image", template.getScene_image());
        builder.add("scene_code", nextSceneCode());
        RequestOkhttp.getInstance().PostBody(Api.addScene, builder, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On a transport failure only the loading dialog closes, and the screen stays open
                // so the user can save again.
                LoadingDialog.getInstance().Dismiss();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String str = response.body().string();
                Log.e("vvv", "=======创建场景======" + str);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is dismissed before parsing, so it closes even when the reply
                        // is not valid JSON.
                        LoadingDialog.getInstance().Dismiss();
                        try {
                            JSONObject jsonObject = JSON.parseObject(str);
                            if (jsonObject.getIntValue("code") == 1) {
                                // SceneFragment reloads its list when it comes back.
                                ToastUtils.showShort("添加成功");
                                finish();
                            } else {
                                // Any code other than 1 shows the server's msg in a one-button
                                // dialog and keeps the screen open.
                                final TipsDialogOne tipsDialogOne = new TipsDialogOne(AddSceneActivity.this);
                                tipsDialogOne.show();
                                tipsDialogOne.txt_title.setText(jsonObject.getString("msg"));
                                tipsDialogOne.txt_cancler.setText("好的");
                                tipsDialogOne.txt_cancler.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        tipsDialogOne.dismiss();
                                    }
                                });
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        });
    }

    /**
     * The lowest free scene number, written in decimal. SceneFragment parses scene_code in base 16
     * (switch, delete) while the bind screens parse it in base 10, so only 1..9 mean the same
     * scene to both; they are used first. The devices take the number as one byte.
     */
    private String nextSceneCode() {
        // Codes are compared as the exact strings stored on the existing scenes, so a stored "01"
        // does not block 1.
        Set<String> used = new HashSet<>();
        if (sceneBeans != null) {
            for (SceneBean sceneBean : sceneBeans) {
                used.add(sceneBean.getScene_code());
            }
        }
        int code = 1;
        // Counts up from 1 while the decimal string is taken. With 1, 2 and 4 in use it returns 3.
        // It stops at 255 even when 255 is taken, so 255 is returned once 1 through 254 are all
        // used.
        while (code < 255 && used.contains("" + code)) {
            code++;
        }
        return "" + code;
    }
}
