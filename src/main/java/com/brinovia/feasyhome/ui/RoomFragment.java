/*
 * Shows the device groups of one room as a two-column grid and opens a detail screen when a group
 * is tapped. onCreateView builds the grid, subscribes to the shared family model's room id, adds
 * the spacing decoration and starts a first load. GetIndexData asks the server for the room's
 * index page and merges four response lists (lights, curtains, panels, voice) into one list inside
 * the network callback. It then switches to the UI thread to show either the empty-state layout or
 * the filled adapter. onItemClick reads the adapter's current list and picks a detail activity
 * from the group's device type.
 */
package com.brinovia.feasyhome.ui;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ConvertUtils;
import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.adapter.IndexGroupAdapter;
import com.brinovia.feasyhome.api.Api;
import com.brinovia.feasyhome.api.RequestOkhttp;
import com.brinovia.feasyhome.base.BaseFragment;
import com.brinovia.feasyhome.bean.DevGroupBean;
import com.brinovia.feasyhome.bean.RoomBean;
import com.brinovia.feasyhome.callback.ItemClickCallback2;
import com.brinovia.feasyhome.logic.FamilyModelFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class RoomFragment extends BaseFragment implements ItemClickCallback2 {

    /**
     * Source of both family_id and room_id for the request and of the id the room-id observer
     * compares against.
     */
    private RoomBean roomBean;
    private RecyclerView recyclerview;
    private IndexGroupAdapter indexGroupAdapter;
    /**
     * Empty-state layout; it is shown in place of the grid when the merged group list comes back
     * empty.
     */
    private LinearLayout line_null;
    private TextView txt_zw;

    public RoomFragment() {
    }

    /**
     * The room is passed through the constructor rather than through arguments. It stays null when
     * the fragment is built with the no-argument constructor, and the room id observer and
     * GetIndexData then return early.
     */
    public RoomFragment(RoomBean roomBean) {
        this.roomBean = roomBean;
    }


    /**
     * Returns the room given to the constructor, which is null when the no-argument constructor
     * was used.
     */
    public RoomBean getRoomBean() {
        return roomBean;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.homefragment, container, false);
        line_null = view.findViewById(R.id.line_null);
        recyclerview = view.findViewById(R.id.recyclerview);
        txt_zw = view.findViewById(R.id.txt_zw);
        // The span count of 2 here must match the spanCount used in SetSpacing, or the spacing
        // math places items in the wrong columns.
        recyclerview.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        // The fragment is the click callback, so onItemClick receives positions into the list this
        // adapter holds.
        indexGroupAdapter = new IndexGroupAdapter(getActivity(), this);
        recyclerview.setAdapter(indexGroupAdapter);


        // Bound to the view lifecycle owner, so the observer is dropped with the view. If the room
        // id already holds a value, LiveData delivers it once the view is active, which can
        // trigger a reload on top of the direct call below.
        FamilyModelFactory.getInstance().getFamilyModel().getRoomid().observe(getViewLifecycleOwner(), new Observer<Integer>() {
            @Override
            public void onChanged(Integer integer) {
                if (roomBean == null) {
                    return;
                }
                Log.e("vvvv", "========房间更新组===1======" + integer + "      " + roomBean.getId());
                // A change reloads only for this room or for the value 999. For a room with id 12,
                // a value of 12 or 999 reloads it, and a value of 7 is ignored.
                if (integer == roomBean.getId() || integer == 999) {
                    GetIndexData();
                }

            }
        });

        // The decoration is added once per created view, so the gaps are not added twice on the
        // same RecyclerView.
        SetSpacing();
        // First load for this room, independent of any room-id update.
        GetIndexData();


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    //首页数据
    private void GetIndexData() {
        // Without a room there is no family or room id to send, so nothing is requested and the
        // grid stays as inflated.
        if (roomBean == null) {
            Log.e("vvvv", "=======================roomBean   =    null  =========================================");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("family_id", roomBean.getFamily_id() + "");
        params.put("room_id", roomBean.getId() + "");
        // The URL is built from the map, so both ids travel as query parameters of a GET request.
        RequestOkhttp.getInstance().Get(RequestOkhttp.getInstance().getUrl(Api.IndexPageDate, params), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("vvvv", "=====GetIndexData======" + e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can be read only once, so it is kept as a string before parsing.
                String str_res = response.body().string();
                try {
                    JSONObject jsonObject = JSON.parseObject(str_res);
                    // Only code 1 is processed; any other code leaves the grid unchanged and shows
                    // nothing to the user.
                    if (jsonObject.getIntValue("code") == 1) {
                        JSONObject dataJSON = JSON.parseObject(jsonObject.getString("data"));

                        // Groups are appended in the order lights, curtains, panels, voice, and
                        // the grid shows them in that order.
                        List<DevGroupBean> devGroupBeans = new ArrayList<>();
                        // If one of these keys is absent, the array is null and the size check
                        // below throws; the catch at the end only logs it, so the grid is not
                        // updated.
                        JSONArray lightarray = dataJSON.getJSONArray("lightGroupList");//灯组
                        JSONArray curtainarray = dataJSON.getJSONArray("curtainGroupList");//窗帘组
                        JSONArray panelarray = dataJSON.getJSONArray("panelList");//面板
                        JSONArray voicearray = dataJSON.getJSONArray("voiceList");//语音

                        if (lightarray.size() > 0) {
                            for (int i = 0; i < lightarray.size(); i++) {
                                DevGroupBean dev = JSON.parseObject(lightarray.getString(i), DevGroupBean.class);
                                devGroupBeans.add(dev);
                            }
                        }

                        if (curtainarray.size() > 0) {
                            for (int i = 0; i < curtainarray.size(); i++) {
                                DevGroupBean dev = JSON.parseObject(curtainarray.getString(i), DevGroupBean.class);
                                devGroupBeans.add(dev);
                            }
                        }
                        if (panelarray.size() > 0) {
                            for (int i = 0; i < panelarray.size(); i++) {
                                DevGroupBean dev = JSON.parseObject(panelarray.getString(i), DevGroupBean.class);
                                devGroupBeans.add(dev);
                            }
                        }

                        if (voicearray.size() > 0) {
                            for (int i = 0; i < voicearray.size(); i++) {
                                DevGroupBean dev = JSON.parseObject(voicearray.getString(i), DevGroupBean.class);
                                devGroupBeans.add(dev);
                            }
                        }

                        // The activity is null when the fragment was detached before the response
                        // arrived; the result is then dropped and only logged.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // In the empty case the adapter is not given the new list, so
                                    // it keeps the previous groups while the grid is hidden.
                                    if (devGroupBeans.size() <= 0) {
                                        line_null.setVisibility(View.VISIBLE);
                                        recyclerview.setVisibility(View.GONE);

                                    } else {
                                        line_null.setVisibility(View.GONE);
                                        recyclerview.setVisibility(View.VISIBLE);
                                        indexGroupAdapter.setLightGroupBeans(devGroupBeans);
                                        Log.e("vvv", "=====更新后的房间群组数======" + roomBean.getId() + "     " + devGroupBeans.size());
                                    }

                                }
                            });
                        } else {
                            Log.e("vvvvv", "===============room========getActivity() = null  ===============");
                        }


                    }
                } catch (Exception ex) {
                    // Any parse failure or missing field ends here, with the failure logged and no
                    // change to the views.
                    Log.e("vvvvv", "=============GetIndexData===========" + ex.toString());
                }
            }
        });
    }

    @Override
    public void onItemClick(int position, Object object) {
        try {
            DevGroupBean devGroupBean = indexGroupAdapter.getLightGroupBeans().get(position);
            Log.e("vvv", "===========选中===========" + devGroupBean.getRoom_id() + "     " + position + "     " + devGroupBean.getGroup_name());
            // The device type picks the screen: "01" opens light details, "05" opens curtains,
            // "02" opens panels and "04" opens voice. Any other type does nothing, and a null type
            // throws into the catch below.
            if (devGroupBean != null && devGroupBean.getDevice_type().equals("01")) {

                Intent intent = new Intent(getActivity(), GroupLightDetailsActivity.class);
                intent.putExtra("devGroupBean", devGroupBean);
                getActivity().startActivity(intent);

            } else if (devGroupBean != null && devGroupBean.getDevice_type().equals("05")) {

                Intent intent = new Intent(getActivity(), GroupCurtainDetailsActivity.class);
                intent.putExtra("devGroupBean", devGroupBean);
                getActivity().startActivity(intent);

            } else if (devGroupBean != null && devGroupBean.getDevice_type().equals("02")) {

                Intent intent = new Intent(getActivity(), GroupPanelDetailsActivity.class);
                intent.putExtra("devGroupBean", devGroupBean);
                // Only the panel screen also receives this fragment's room.
                intent.putExtra("roombean", roomBean);
                getActivity().startActivity(intent);

            } else if (devGroupBean != null && devGroupBean.getDevice_type().equals("04")) {

                Intent intent = new Intent(getActivity(), GroupVoiceDetailsActivity.class);
                intent.putExtra("devGroupBean", devGroupBean);
                getActivity().startActivity(intent);

            }
        } catch (Exception ex) {
            Log.e("vvvv", "======跳转异常=====" + ex.toString());
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    //设置RecyclerView item之间的间距
    private void SetSpacing() {
        // 15 dp converted to pixels at the current density; this is the gap between neighbouring
        // items.
        final int spacing = ConvertUtils.dp2px(15);
        // Always false, so only the second branch below runs: no space on the outer edges and no
        // top space on the first row.
        final boolean includeEdge = false;
        recyclerview.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int position = parent.getChildAdapterPosition(view);//view的下标
                int spanCount = 2;//列数
                // Adapter position 0 is column 0, position 1 is column 1, position 2 is column 0
                // again.
                int column = position % spanCount;//view所在的列

                if (includeEdge) {
                    //设置左边的间距
                    outRect.left = spacing - column * spacing / spanCount;
                    //设置右边的间距
                    outRect.right = (column + 1) * spacing / spanCount;

                    if (position < spanCount) {
                        //设置上边的间距
                        outRect.top = spacing;
                    }
                    //设置下面的间距
                    outRect.bottom = spacing;
                } else {
                    //设置左边的间距
                    outRect.left = column * spacing / spanCount;
                    //设置右边的间距
                    outRect.right = spacing - (column + 1) * spacing / spanCount;

                    // Example at 45 px spacing: column 0 gets left 0 and right 45 - 22 = 23, and
                    // column 1 gets left 22 and right 0, so the middle gap is 45 and the outer
                    // edges stay flush. From position 2 on, each item gets 45 px above it.
                    if (position >= spanCount) {
                        //设置上边的间距
                        outRect.top = spacing;
                    }
                }
            }
        });
    }

}
