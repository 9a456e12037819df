/*
 * Shows the scenes of the currently selected family in a two-column grid with pull-to-refresh, and
 * lets the user switch family, add a scene, switch to a scene, edit it or delete it. A change to
 * the current-family LiveData, or onResume, starts autoRefresh. Its listener calls getSceneList,
 * which POSTs the family id. The OkHttp callback parses the JSON off the UI thread and posts the
 * list rebuild and the end of the refresh through the handler. Switching and deleting also POST
 * first, and only on code 1 send the matching command through FscMeshSdk. The fragment owns one
 * sceneBeans list that is handed to the adapter after each change, and the popups index into it by
 * adapter position.
 */
package com.brinovia.feasyhome.ui.mainfragment;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.adapter.SceneListAdapter;
import com.brinovia.feasyhome.adapter.SelectFamilyAdapter;
import com.brinovia.feasyhome.api.Api;
import com.brinovia.feasyhome.api.RequestOkhttp;
import com.brinovia.feasyhome.base.BaseFragment;
import com.brinovia.feasyhome.bean.FamilyBean;
import com.brinovia.feasyhome.bean.SceneBean;
import com.brinovia.feasyhome.callback.ItemClickCallback;
import com.brinovia.feasyhome.callback.ItemClickCallback3;
import com.brinovia.feasyhome.logic.FamilyModelFactory;
import com.brinovia.feasyhome.ui.AddSceneActivity;
import com.brinovia.feasyhome.ui.EditSceneActivity;
import com.brinovia.feasyhome.ui.FamilyListActivity;
import com.brinovia.feasyhome.ui.dialog.LoadingDialog;
import com.brinovia.feasyhome.utils.MaxHeightLinearLayoutManager;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.io.IOException;
import java.util.ArrayList;

import no.nordicsemi.android.mesh.fsdk.FscMeshSdk;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;

public class SceneFragment extends BaseFragment
{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The view fields below are only assigned here, so every other method assumes onCreateView
        // has already run.
        View view = inflater.inflate(R.layout.scenefragment, container, false);
        //状态栏高度
        view_status = view.findViewById(R.id.view_status);
        // The top spacer view is resized to the system status bar height so the content below it
        // starts under the bar.
        ViewGroup.LayoutParams layoutParams = view_status.getLayoutParams();
        layoutParams.height = BarUtils.getStatusBarHeight();
        view_status.setLayoutParams(layoutParams);


        line_family_select = view.findViewById(R.id.line_family_select);
        line_family_select.setOnClickListener(listener);

        line_tips = view.findViewById(R.id.line_tips);

        //当前场景名称
        txt_tips_name = view.findViewById(R.id.txt_tips_name);
        //当前选中的家庭
        txt_family_name = view.findViewById(R.id.txt_family_name);


        //添加场景
        rela_join = view.findViewById(R.id.rela_join);
        rela_join.setOnClickListener(listener);
        //场景列表
        recyclerview = view.findViewById(R.id.recyclerview);
        // SetSpacing's offset arithmetic assumes exactly this column count of 2.
        recyclerview.setLayoutManager(new GridLayoutManager(getActivity(),2));

        //下拉刷新控件
        refreshLayout = view.findViewById(R.id.refreshLayout);
        // itemClickCallback3 is a field initializer, so it has already run when the fragment was
        // constructed and is not null here.
        sceneListAdapter = new SceneListAdapter(getActivity(), itemClickCallback3);
        recyclerview.setAdapter(sceneListAdapter);

        // This listener is the only place getSceneList is called; onResume, the family observer
        // and a successful delete all reach it through autoRefresh.
        refreshLayout.setOnRefreshListener(new OnRefreshListener()
        {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshlayout)
            {
                getSceneList();
            }
        });
        //设置场景列表的间距
        SetSpacing();
        //监听当前选择家庭的改变
        ObserverCurrentFamilyBean();
        return view;
    }
    @Override
    public void onResume()
    {
        super.onResume();

        // The guard keeps a refresh already started, for example by the family observer, from
        // being restarted.
        if (!refreshLayout.isRefreshing())
        {
            refreshLayout.autoRefresh();
        }

    }
    /*
    监听当前选中的家庭
     */
    private void ObserverCurrentFamilyBean()
    {
        FamilyModelFactory.getInstance().getFamilyModel().getCurrent_familyBean().observe(getViewLifecycleOwner(), new Observer<FamilyBean>()
        {
            @Override
            public void onChanged(FamilyBean familyBean)
            {
                if (familyBean != null)
                {
                    // The old family's scenes are cleared at once so they are not shown while the
                    // new family's list is loading.
                    sceneBeans.clear();
                    sceneListAdapter.setSceneBeans(sceneBeans);
                    txt_family_name.setText(familyBean.getFamily_name());
                    //刷新数据
                    if (!refreshLayout.isRefreshing())
                    {
                        refreshLayout.autoRefresh();
                    }
                }else {
                    // With no current family, the list is emptied and no request is made; the
                    // label shows a prompt instead of a family name.
                    txt_family_name.setText("创建家庭");
                    sceneBeans.clear();
                    sceneListAdapter.setSceneBeans(sceneBeans);
                }
            }
        });
    }

    /**
     * One listener serves both clickable views and tells them apart by identity.
     */
    View.OnClickListener listener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            //当前选中的家庭
            if (v == line_family_select)
            {
                // Both branches need a non-empty family list; with none, the user is sent to the
                // family list screen instead of the picker popup.
                if (FamilyModelFactory.getInstance().getFamilyModel().getFamilyBeans().getValue() != null && FamilyModelFactory.getInstance().getFamilyModel().getFamilyBeans().getValue().size() > 0)
                {
                    //显示选择家庭
                    ShowPopselectfamily(line_family_select);
                }else {
                    //家庭列表
                    startActivity(new Intent(getActivity(), FamilyListActivity.class));
                }
            }
                //添加场景
            else if (v == rela_join)
            {
                //跳转到添加场景
                if (FamilyModelFactory.getInstance().getFamilyModel().getFamilyBeans().getValue() != null && FamilyModelFactory.getInstance().getFamilyModel().getFamilyBeans().getValue().size() > 0)
                {
                    Intent intent = new Intent(getActivity(), AddSceneActivity.class);
                    Bundle bundle = new Bundle();
                    // The add screen receives the list of scenes currently shown by the adapter.
                    bundle.putSerializable("sceneBeans", sceneListAdapter.getSceneBeans());
                    intent.putExtras(bundle);
                    startActivity(intent);
                }else {
                    ToastUtils.showLong("请先创建家庭");
                }

            }
        }
    };


    /** Ends the pull-to-refresh; posted from the network callbacks. */
    private final Runnable finishRefresh = new Runnable()
    {
        @Override
        public void run()
        {
            refreshLayout.finishRefresh();
        }
    };

    /*
    获取场景列表
     */
    private void getSceneList()
    {
        // The request is only sent when at least one family exists; otherwise the refresh is
        // finished directly in the else branch so the spinner stops.
        if (FamilyModelFactory.getInstance().getFamilyModel().getFamilyBeans().getValue() != null && FamilyModelFactory.getInstance().getFamilyModel().getFamilyBeans().getValue().size() > 0)
        {

            FormBody.Builder formbody = new FormBody.Builder();
            //家庭id
            formbody.add("family_id","" +FamilyModelFactory.getInstance().getFamilyModel().getCurrent_familyBean().getValue().getId());
            RequestOkhttp.getInstance().PostBody(Api.sceneList, formbody, new Callback()
            {
                @Override
                public void onFailure(Call call, IOException e)
                {
                    // A network failure only stops the spinner, and the list keeps its previous
                    // contents.
                    handler.post(finishRefresh);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException
                {
                    // The body is read and parsed on the OkHttp callback thread; every view change
                    // is posted through the handler.
                    String json = response.body().string();
                    try {
                        JSONObject jsonObject = JSON.parseObject(json);
                        // Only code 1 rebuilds the list; any other code leaves it as it was and
                        // just ends the refresh.
                        if (jsonObject.getIntValue("code") == 1)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // The shared list that the adapter holds is cleared and refilled here.
                                    sceneBeans.clear();
                                    JSONObject data = jsonObject.getJSONObject("data");
                                    //数组
                                    JSONArray sceneList = data.getJSONArray("sceneList");
                                    //现在切换的场景
                                    JSONObject nowScene = data.getJSONObject("nowScene");

                                    // "-1" is the comparison value used when the server reports no
                                    // current scene.
                                    String select_scene_code = "-1";
                                    if (nowScene != null)
                                    {
                                        select_scene_code = nowScene.getString("scene_code");
                                    }
                                    //遍历数组
                                    if (sceneList.size() > 0)
                                    {

                                        for (int i = 0; i < sceneList.size(); i++)
                                        {
                                            String scenelist = sceneList.getString(i);
                                            // Each array element is read back as a string and
                                            // parsed into a SceneBean; elements that parse to null
                                            // are skipped.
                                            SceneBean sceneBean = JSON.parseObject(scenelist,SceneBean.class);
                                            if (sceneBean != null)
                                            {
                                                //判断场景是不是当前选中的
                                                if (sceneBean.getScene_code().equals(select_scene_code))
                                                {
                                                    // This flag marks the scene whose code equals
                                                    // nowScene's scene_code, and the tips bar below is
                                                    // driven by it.
                                                    sceneBean.setSelect(true);
                                                }
                                                sceneBeans.add(sceneBean);
                                            }
                                        }
                                    }

                                    // The adapter is handed the same list object that was just
                                    // refilled.
                                    sceneListAdapter.setSceneBeans(sceneBeans);
                                    //是否显示当前场景
                                    if (sceneBeans.size() > 0)
                                    {
                                        // The tips bar starts hidden and is shown by any selected
                                        // scene. If several are flagged, the last one's name is
                                        // the one left in txt_tips_name.
                                        line_tips.setVisibility(View.INVISIBLE);
                                        for (int i = 0;i<sceneBeans.size();i++)
                                        {
                                            if (sceneBeans.get(i).isSelect())
                                            {
                                                line_tips.setVisibility(View.VISIBLE);
                                                txt_tips_name.setText(sceneBeans.get(i).getScene_name());
                                            }
                                        }

                                    }  else {
                                        line_tips.setVisibility(View.INVISIBLE);
                                    }
                                }
                            });

                        }
                        // The refresh spinner is finished whatever the response code, so a
                        // rejected request does not leave it spinning; like the list, on the main
                        // thread, where autoRefresh started it.
                        handler.post(finishRefresh);
                    }catch (Exception ex){
                        // A parse error, such as a missing "data" object, also ends the spinner so
                        // it cannot keep running.
                        handler.post(finishRefresh);
                    }

                }
            });
        }else {

            refreshLayout.finishRefresh();
        }
    }


    /**
     * View references filled in onCreateView.
     */
    private LinearLayout line_tips;//场景tips
    private TextView txt_tips_name;//场景名称
    private SmartRefreshLayout refreshLayout;//下拉刷新
    private LinearLayout line_family_select;//当前选中的家庭
    private TextView txt_family_name;//当前选中的家庭
    private RecyclerView recyclerview;//场景列表
    private SceneListAdapter sceneListAdapter;//场景列表适配器
    private RelativeLayout rela_join;//添加场景
    private View view_status;
    /*
    Type:1切换场景2:编辑场景
     */
    ItemClickCallback3 itemClickCallback3 = new ItemClickCallback3()
    {
        @Override
        public void onItemClick(int position, int Type, View view)
        {
            if (Type == 2)
            {
                //显示编辑的pop
                ShowPopSceneEdit(view,position);
            }else if (Type == 1)
            {
                //切换场景
                NowScene(position);
            }
        }
    };
    /*
    显示是否选择家庭的pop
     */
    private PopupWindow popselectfamily = null;
    /**
     * A new layout, adapter and PopupWindow are built each time it is shown, so the family list
     * shown is the LiveData value at that moment.
     */
    private void ShowPopselectfamily(View dropview)
    {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.popselectfamily, null);
        RecyclerView recycler_family = view.findViewById(R.id.recycler_family);
        recycler_family.setLayoutManager(new MaxHeightLinearLayoutManager(getActivity(), 4));
         SelectFamilyAdapter selectFamilyAdapter = new SelectFamilyAdapter(getActivity(), new ItemClickCallback()
         {
             @Override
             public void onItemClick(int position, String familyName)
             {
                 // 选择家庭
                 SPUtils.getInstance().put("select_family",position,true);
                 //更新当前选中的家庭数据
                 if (!FamilyModelFactory.getInstance().getFamilyModel().getCurrent_familyBean().getValue().getNetwork_id().equals(FamilyModelFactory.getInstance().getFamilyModel().getFamilyBeans().getValue().get(SPUtils.getInstance().getInt("select_family",0)).getNetwork_id()))
                 {
                     // The current family is replaced only when its network_id differs from the
                     // chosen one. Picking the family already selected therefore fires no observer
                     // and no refresh.
                     FamilyModelFactory.getInstance().getFamilyModel().getCurrent_familyBean().setValue(FamilyModelFactory.getInstance().getFamilyModel().getFamilyBeans().getValue().get(SPUtils.getInstance().getInt("select_family",0)));
                 }
                 // The popup is closed whether or not the family changed.
                 ClosePopselectfamily();
             }
         });
        selectFamilyAdapter.setFamilyBeans(FamilyModelFactory.getInstance().getFamilyModel().getFamilyBeans().getValue());
        recycler_family.setAdapter(selectFamilyAdapter);

        LinearLayout line_family_manage = view.findViewById(R.id.line_family_manage);
        line_family_manage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ClosePopselectfamily();
                startActivity(new Intent(getActivity(),FamilyListActivity.class));
            }
        });


        // The popup is 200dp wide and wraps its content's height.
        popselectfamily = new PopupWindow(view, ConvertUtils.dp2px(200), ViewGroup.LayoutParams.WRAP_CONTENT);
        popselectfamily.setElevation(3);
        popselectfamily.setOutsideTouchable(true);
        // The popup drops 10dp below the family selector.
        popselectfamily.showAsDropDown(dropview, 0, ConvertUtils.dp2px(10));
    }
    private void ClosePopselectfamily(){
        // The reference is cleared after dismissing, so the next ShowPopselectfamily builds a
        // fresh window.
        if (popselectfamily != null && popselectfamily.isShowing()){
            popselectfamily.dismiss();
            popselectfamily = null;
        }
    }
    /*
    显示场景编辑的
     */
    private PopupWindow popsceneedit = null;
    /**
     * This is the single list shared with the adapter. Adapter positions from the click callback
     * index into it, so it must stay in the same order the adapter shows.
     */
    private ArrayList<SceneBean> sceneBeans = new ArrayList<>();

    /**
     * position is captured when the popup opens, and the scene is looked up in sceneBeans only
     * when an action is tapped.
     */
    private void ShowPopSceneEdit(View dropview,int position)
    {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.pop_scene_edit, null);
        LinearLayout line_edit = view.findViewById(R.id.line_edit);
        LinearLayout line_del = view.findViewById(R.id.line_del);
        line_edit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //编辑
                popsceneedit.dismiss();
                Intent intent = new Intent(getActivity(), EditSceneActivity.class);
                // The edit screen receives the scene at the captured position as an extra.
                intent.putExtra("select_sceneBean", sceneBeans.get(position));
                startActivity(intent);
            }
        });
        line_del.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //删除
                popsceneedit.dismiss();
                // Delete sends the scene's scene_code, whereas switching sends its server id.
                DelScene(sceneBeans.get(position));
            }
        });

        // The fixed 140dp by 112dp window is shifted 115dp left so it opens toward the inside of
        // the anchor rather than past it.
        popsceneedit = new PopupWindow(view,ConvertUtils.dp2px(140), ConvertUtils.dp2px(112));
        popsceneedit.setElevation(3);
        popsceneedit.setOutsideTouchable(true);
        popsceneedit.showAsDropDown(dropview, -ConvertUtils.dp2px(115), ConvertUtils.dp2px(0));

    }
    /*
    切换场景
     */
    private void NowScene(int position)
    {
        // The loading dialog must be closed on every path. That happens on failure, 600ms after a
        // parsed response, or when parsing throws.
        LoadingDialog.getInstance().Show(getActivity(),"正在设置...");
        FormBody.Builder formbody = new FormBody.Builder();
        //家庭id
        formbody.add("family_id","" +FamilyModelFactory.getInstance().getFamilyModel().getCurrent_familyBean().getValue().getId());
        //场景id
        formbody.add("id","" +sceneBeans.get(position).getId());
        RequestOkhttp.getInstance().PostBody(Api.nowScene, formbody, new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                LoadingDialog.getInstance().Dismiss();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                String json = response.body().string();
                Log.e("vvvv","========切换场景========"+json);
                try {
                    JSONObject jsonObject = JSON.parseObject(json);
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (jsonObject.getIntValue("code") == 1)
                            {
                                // The scene code is read as hexadecimal before going to the mesh
                                // SDK; for example "1A" becomes 26. This runs only after the
                                // server accepted the switch.
                                FscMeshSdk.getApi2().ControlSceneOnOff(Integer.parseInt(sceneBeans.get(position).getScene_code(),16),(byte) 1);
                                // All flags are cleared before the chosen scene is flagged, so
                                // exactly one scene is marked selected locally.
                                for (int i = 0;i<sceneBeans.size();i++)
                                {
                                    sceneBeans.get(i).setSelect(false);
                                }
                                sceneBeans.get(position).setSelect(true);
                                txt_tips_name.setText(sceneBeans.get(position).getScene_name());
                                line_tips.setVisibility(View.VISIBLE);
                                sceneListAdapter.setSceneBeans(sceneBeans);

                            }
                            // The server's msg is shown whatever the code, so a rejection is still
                            // reported to the user.
                            ToastUtils.showLong(jsonObject.getString("msg"));

                        }
                    });

                    // Posted with a 600ms delay after the UI update, so the dialog stays briefly
                    // over the refreshed list.
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            LoadingDialog.getInstance().Dismiss();
                        }
                    }, 600);

                }catch (Exception e){
                    LoadingDialog.getInstance().Dismiss();
                }
            }

        });
    }
    /*
    删除场景
     */
    private void DelScene(SceneBean  sceneBean)
    {
        LoadingDialog.getInstance().Show(getActivity(),"正在删除...");
        FormBody.Builder formbody = new FormBody.Builder();
        //家庭id
        formbody.add("family_id","" +FamilyModelFactory.getInstance().getFamilyModel().getCurrent_familyBean().getValue().getId());
        //场景编号
        formbody.add("scene_code",sceneBean.getScene_code());

        // A successful delete does not remove the item locally; the list is reloaded from the
        // server instead.
        RequestOkhttp.getInstance().PostBody(Api.deleteScene, formbody, new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                LoadingDialog.getInstance().Dismiss();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                // The dialog closes as soon as any response arrives, before the body is read or
                // parsed.
                LoadingDialog.getInstance().Dismiss();
                String json = response.body().string();
                Log.e("vvv","========删除场景======="+json);
                try {
                    JSONObject jsonObject = JSON.parseObject(json);
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (jsonObject.getIntValue("code") == 1)
                            {
                                // The same hexadecimal parse as in NowScene is used, so the mesh
                                // SDK receives the numeric scene code.
                                FscMeshSdk.getApi2().DelScene(Integer.parseInt(sceneBean.getScene_code(),16));
                                //刷新数据
                                refreshLayout.autoRefresh();
                            }
                            ToastUtils.showShort(jsonObject.getString("msg"));
                        }
                    });

                }catch (Exception e){}
            }
        });
    }

    /*
    设置场景列表的间距
     */
    private void SetSpacing(){

        // The spacing is converted from 15dp to pixels once and captured by the decoration.
        final  int  spacing = ConvertUtils.dp2px(15);
       // 设置项目的间距
        // 使用自定义 ItemDecoration
        final boolean isLastRow = false; // 固定为 false，始终使用第二种间距
        // Only the else branch runs, because isLastRow is a constant false.
        recyclerview.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Column is the adapter position modulo 2; for example, item 5 is in column 1 of
                // the third row.
                int position = parent.getChildAdapterPosition(view);
                int column = position % 2;
                if (isLastRow) {
                    // 设置左右间距
                    outRect.left = spacing - column * spacing / 2;
                    outRect.right = spacing * (column + 1) / 2;
                    // 第一行设置顶部间距
                    if (position < 2){
                        outRect.top = spacing;
                    }
                    // 设置底部间距
                    outRect.bottom = spacing;

                } else {
                    // Horizontal offsets leave the outer edges flush and put one full spacing
                    // between the two columns. With spacing 45px: column 0 gets left 0 and right
                    // 45-22=23, column 1 gets left 22 and right 45-45=0, and 23+22 gives a 45px
                    // gap.
                    outRect.left = spacing * column / 2;
                    outRect.right = spacing - spacing * (column + 1) / 2;
                    // Every row after the first, meaning positions 2 and up, gets a top gap of one
                    // spacing, so there is no gap above the first row.
                    if (position >= 2){
                        outRect.top = spacing;
                    }
                }
            }
        });
        }
    /**
     * The handler only runs posted Runnables on the looper of the thread that built the fragment;
     * handleMessage adds no message handling.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);

        }
    };


}
