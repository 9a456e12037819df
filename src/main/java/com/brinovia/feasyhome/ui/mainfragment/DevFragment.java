/*
 * Hosts the main device screen: room tabs for the current family, a pull-to-refresh that reloads
 * the family list, and the Bluetooth mesh connection for that family's network. A refresh first
 * passes the environment check, then fetches families from the server; the family-list observer
 * picks the current family from the stored "select_family" index, and the current-family observer
 * loads its rooms and starts the mesh import and connect sequence through handler messages 1001
 * and 1002. Room-list changes rebuild the ViewPager2 pages and tab titles. The shared
 * FamilyModelFactory LiveData holds all family, room and current-family state, and the network
 * callbacks post their results back through the handler before touching it.
 */
package com.brinovia.feasyhome.ui.mainfragment;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.EncodeUtils;
import com.blankj.utilcode.util.IntentUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.adapter.FragAdapter2;
import com.brinovia.feasyhome.adapter.SelectFamilyAdapter;
import com.brinovia.feasyhome.api.Api;
import com.brinovia.feasyhome.api.RequestOkhttp;
import com.brinovia.feasyhome.base.BaseFragment;
import com.brinovia.feasyhome.bean.FamilyBean;
import com.brinovia.feasyhome.bean.RoomBean;
import com.brinovia.feasyhome.callback.ItemClickCallback;
import com.brinovia.feasyhome.logic.FamilyModelFactory;
import com.brinovia.feasyhome.ui.FamilyListActivity;
import com.brinovia.feasyhome.ui.LoginActivity;
import com.brinovia.feasyhome.ui.MainActivity;
import com.brinovia.feasyhome.ui.RoomFragment;
import com.brinovia.feasyhome.ui.SelectDevTypeActivity;
import com.brinovia.feasyhome.ui.dialog.LoadingDialog;
import com.brinovia.feasyhome.ui.dialog.TipsDialogOne;
import com.brinovia.feasyhome.utils.MaxHeightLinearLayoutManager;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.permission.PermissionLists;
import com.hjq.permissions.permission.base.IPermission;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import no.nordicsemi.android.mesh.fsdk.FscConnectCallback;
import no.nordicsemi.android.mesh.fsdk.FscMeshSdk;
import no.nordicsemi.android.mesh.fsdk.QuerNodesCallback;
import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;

/**
 * Only the observers registered here write the current-family and room LiveData from server data,
 * and the handler serializes the mesh work, so a change to any stage affects every later stage of
 * the refresh chain.
 */
public class DevFragment extends BaseFragment {
    private View view_status;
    private TextView txt_connect_state;
    private LinearLayout line_family_select;
    private RelativeLayout rela_join;
    private RelativeLayout rela_tips;
    private TextView txt_family_name;
    private TextView txt_btn;
    private TextView txt_tips;
    private ViewPager2 viewpager;

    private FragAdapter2 fragAdapter;
    private TabLayout tablayout;
    private SmartRefreshLayout refreshLayout;
    /**
     * Parallel lists rebuilt together: index i of fragments, names and the room LiveData list all
     * refer to the same room, which is the ViewPager2 position the join button uses to look the
     * room up.
     */
    private List<RoomFragment> fragments = new ArrayList<>();
    private List<String> names = new ArrayList<>();
    /**
     * Holds the mesh network JSON most recently decoded from the current family's base64
     * network_data; only message 1001 writes it, and it is passed to the mesh import.
     */
    private String str_json_data;

    @Nullable
    @Override

    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.devfragment, container, false);
        view_status = view.findViewById(R.id.view_status);
        // Makes the spacer view exactly as tall as the status bar so that the content below it
        // starts under the bar.
        ViewGroup.LayoutParams layoutParams = view_status.getLayoutParams();
        layoutParams.height = BarUtils.getStatusBarHeight();
        view_status.setLayoutParams(layoutParams);

        txt_connect_state = view.findViewById(R.id.txt_connect_state);
        line_family_select = view.findViewById(R.id.line_family_select);
        line_family_select.setOnClickListener(listener);
        rela_join = view.findViewById(R.id.rela_join);
        rela_join.setOnClickListener(listener);
        txt_family_name = view.findViewById(R.id.txt_family_name);
        txt_btn = view.findViewById(R.id.txt_btn);
        txt_tips = view.findViewById(R.id.txt_tips);
        rela_tips = view.findViewById(R.id.rela_tips);
        txt_btn.setOnClickListener(listener);

        //========ViewPager2=====
        tablayout = view.findViewById(R.id.tablayout);
        viewpager = view.findViewById(R.id.viewpager);
        // Uses the child fragment manager and this fragment's lifecycle, so the room pages belong
        // to this fragment rather than to the activity.
        fragAdapter = new FragAdapter2(getChildFragmentManager(), getLifecycle());
        viewpager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
        // ViewPager2 keeps up to five pages alive on each side of the visible one, so nearby room
        // fragments are not recreated while swiping.
        viewpager.setOffscreenPageLimit(5);
        viewpager.setAdapter(fragAdapter);
        viewpager.setUserInputEnabled(true);
        // The mediator asks for tab text whenever the adapter's data changes, which is why the
        // names list is filled before the fragments are handed to the adapter.
        new TabLayoutMediator(tablayout, viewpager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                // Guards against the window after names is cleared, when the mediator may still
                // ask for a position that no longer has a title.
                if (position < names.size()) {
                    tab.setText(names.get(position));
                }
            }
        }).attach();

        refreshLayout = view.findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Each CheckEnvironment call rechecks the device and also toggles the tips panel;
                // only the 0 result starts a network load, and every other result stops the
                // spinner right away with a toast.
                if (CheckEnvironment() == 0) {
                    GetFamilylist();
                } else if (CheckEnvironment() == -1) {
                    refreshLayout.finishRefresh();
                    ToastUtils.showShort("位置未打开!");
                } else if (CheckEnvironment() == -2) {
                    refreshLayout.finishRefresh();
                    ToastUtils.showShort("蓝牙未打开!");
                } else if (CheckEnvironment() == -3) {
                    refreshLayout.finishRefresh();
                    ToastUtils.showShort("权限不够！");
                }
            }
        });
        // Observers are registered last because their callbacks use the views and the adapter set
        // up above.
        ObserverCurrentFamilyBean();

        return view;
    }

    /**
     * One listener serves three views and tells them apart by reference: the family selector, the
     * add-device area and the tips button.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == line_family_select) {
                // With at least one family loaded, the popup picker is shown; with a null or empty
                // list, the user is sent to the family list screen instead.
                if (FamilyModelFactory.getInstance().getFamilyModel().getFamilyBeans().getValue() != null && FamilyModelFactory.getInstance().getFamilyModel().getFamilyBeans().getValue().size() > 0) {
                    ShowPopselectfamily(line_family_select);
                } else {
                    startActivity(new Intent(getActivity(), FamilyListActivity.class));
                }
            } else if (v == rela_join) {
                // 区分是哪种状态，权限，位置，蓝牙
                if (CheckEnvironment() == 0) {
                    if (FamilyModelFactory.getInstance().getFamilyModel().getFamilyBeans().getValue() == null) {
                        ToastUtils.showShort("请先创建家庭。");
                    } else {
                        if (FamilyModelFactory.getInstance().getFamilyModel().getRoomBeans().getValue() == null) {
                            ToastUtils.showShort("请先添加房间。");
                        } else {
                            // Stops any mesh scan before leaving for the device-type screen.
                            FscMeshSdk.getApi2().StopScan();
                            // The current page index selects the room because the page order
                            // matches the room list order; a null entry makes the user retry and
                            // starts a refresh instead of opening the next screen.
                            RoomBean roomBean = FamilyModelFactory.getInstance().getFamilyModel().getRoomBeans().getValue().get(viewpager.getCurrentItem());
                            if (roomBean == null){
                                ToastUtils.showShort("请稍后尝试！");
                                refreshLayout.autoRefresh();
                                return;
                            }
                            Intent intent = new Intent(getActivity(), SelectDevTypeActivity.class);
                            intent.putExtra("roombean", roomBean);
                            startActivity(intent);
                        }
                    }
                } else if (CheckEnvironment() == -1) {
                    // GPS 服务未打开
                    ToastUtils.showShort("位置未打开");
                } else if (CheckEnvironment() == -2) {
                    // 蓝牙未打开
                    ToastUtils.showShort("蓝牙未打开");
                } else if (CheckEnvironment() == -3) {
                    //权限不够
                    ToastUtils.showShort("权限不够！");
                }
            } else if (v == txt_btn) {
                // The tips button fixes whichever check failed first: permissions are requested,
                // the location settings screen is opened, or Bluetooth enabling is requested; a
                // result of 0 does nothing.
                if (CheckEnvironment() == -3) {
                    CheckPermissions();
                } else if (CheckEnvironment() == -1) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                } else if (CheckEnvironment() == -2) {
                    enableBluetooth(getActivity());
                }
            }
        }
    };

    /**
     * Links the refresh chain: a family-list change picks the current family, a current-family
     * change loads rooms and starts the mesh sequence, a room-list change rebuilds the tabs, and a
     * need-refresh signal triggers a pull-to-refresh. All four observers are tied to the view
     * lifecycle, so they stop when the view is destroyed.
     */
    private void ObserverCurrentFamilyBean() {
        FamilyModelFactory.getInstance().getFamilyModel().getCurrent_familyBean().observe(getViewLifecycleOwner(), new Observer<FamilyBean>() {
            @Override
            public void onChanged(FamilyBean familyBean) {
                Log.e("vvv", "======当前家庭变化==2222222====");
                // The work is posted to the handler so that it runs after the current observer
                // dispatch has finished.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (familyBean != null) {
                            // Mesh setup (message 1001) is queued before the room request, so
                            // importing or connecting the network runs in parallel with the room
                            // download rather than waiting for it.
                            handler.sendEmptyMessage(1001);
                            txt_family_name.setText(familyBean.getFamily_name());
                            GetRoomList();
                        } else {
                            txt_family_name.setText("创建家庭");
                            // With no current family, the room list is cleared, which in turn
                            // empties the tabs through the room observer.
                            FamilyModelFactory.getInstance().getFamilyModel().getRoomBeans().setValue(null);
                        }
                    }
                });

            }
        });
        FamilyModelFactory.getInstance().getFamilyModel().getFamilyBeans().observe(getViewLifecycleOwner(), new Observer<ArrayList<FamilyBean>>() {
            @Override
            public void onChanged(ArrayList<FamilyBean> arrayList) {
                Log.e("vvv", "======家庭数据变化==2222222====");
                if (arrayList != null && arrayList.size() > 0) {
                    // 当前选择的家庭数据不能超过家庭总数大小
                    if (SPUtils.getInstance().getInt("select_family", 0) >= arrayList.size()) {
                        SPUtils.getInstance().put("select_family", arrayList.size() - 1, true);
                    }
                    // The family at the stored index becomes current even if it is the same family
                    // as before, so every family-list reload also triggers a room reload and
                    // message 1001.
                    FamilyModelFactory.getInstance().getFamilyModel().getCurrent_familyBean().setValue(arrayList.get(SPUtils.getInstance().getInt("select_family", 0)));
                } else {
                    FamilyModelFactory.getInstance().getFamilyModel().getCurrent_familyBean().setValue(null);
                }

            }
        });
        // Rebuilds the room pages from scratch on every room-list change; a null or empty list
        // leaves the pager empty and the tab strip hidden.
        FamilyModelFactory.getInstance().getFamilyModel().getRoomBeans().observe(getViewLifecycleOwner(), new Observer<ArrayList<RoomBean>>() {
            @Override
            public void onChanged(ArrayList<RoomBean> arrayList) {
                Log.e("vvv", "======房间数据变化==2222222====");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Old pages and titles are removed first, and the tab strip stays hidden
                        // while the list is empty.
                        fragAdapter.RemoveFragments();
                        fragments.clear();
                        names.clear();
                        tablayout.setVisibility(View.GONE);
                        // The new pages are added after a 500 ms pause; names is filled inside the
                        // loop before setFragments, so the mediator finds a title for every new
                        // tab.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (arrayList != null && arrayList.size() > 0) {
                                    for (int i = 0; i < arrayList.size(); i++) {
                                        RoomBean roomBean = arrayList.get(i);
                                        RoomFragment roomFragment = new RoomFragment(roomBean);
                                        fragments.add(roomFragment);
                                        names.add(roomBean.getRoom_name());
                                    }
                                    tablayout.setVisibility(View.VISIBLE);
                                    fragAdapter.setFragments(fragments);
                                }
                            }
                        }, 500);
                    }
                });
            }
        });
        // Any value set on this LiveData, including one already held when the observer becomes
        // active, starts a pull-to-refresh.
        FamilyModelFactory.getInstance().getFamilyModel().getNeedrefresh().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String value) {
                refreshLayout.autoRefresh();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (CheckEnvironment() == 0) {
            rela_tips.setVisibility(View.GONE);
            // With no room pages yet, a full refresh is started unless one is already running.
            if (fragments.size() <= 0) {
                if (!refreshLayout.isRefreshing()) {
                    Log.e("vvvv", "=======onResume======autoRefresh=1===");
                    refreshLayout.autoRefresh();
                }
            } else {
                // With pages present, only the mesh connection is retried (message 1002), and only
                // when both a current family and a loaded mesh network exist but the link is down;
                // if either is missing, a full refresh starts instead.
                if (FamilyModelFactory.getInstance().getFamilyModel().getCurrent_familyBean().getValue() != null && FscMeshSdk.getApi2().getMeshNetwork() != null) {
                    if (fragments.size() > 0 && !FscMeshSdk.getApi2().isConnect()) {
                        Log.e("vvvv", "=======onResume======1002====");
                        handler.sendEmptyMessage(1002);
                    }
                } else {
                    if (!refreshLayout.isRefreshing()) {
                        Log.e("vvvv", "=======onResume======autoRefresh=2===");
                        refreshLayout.autoRefresh();
                    }
                }
            }
        } else if (CheckEnvironment() == -1) {
            // The tips panel text and button label match the check that failed, and the tips
            // button's click handler uses the same codes.
            rela_tips.setVisibility(View.VISIBLE);
            txt_tips.setText("连接蓝牙设备需要打开定位");
            txt_btn.setText("打开");
        } else if (CheckEnvironment() == -2) {
            rela_tips.setVisibility(View.VISIBLE);
            txt_tips.setText("蓝牙未打开");
            txt_btn.setText("打开");
        } else if (CheckEnvironment() == -3) {
            rela_tips.setVisibility(View.VISIBLE);
            txt_tips.setText("连接蓝牙设备需要位置权限");
            txt_btn.setText("申请");
        }
    }

    /**
     * Checks run in a fixed order and the first failure wins: permissions (-3), then location
     * (-1), then Bluetooth (-2), and 0 when all pass. As a side effect, it shows the tips panel on
     * any failure and hides it on success.
     */
    private int CheckEnvironment() {
        if (!CheckPermissions(getContext())) {
            rela_tips.setVisibility(View.VISIBLE);
            return -3;
        } else {
            if (!isGPSEnabled(getContext())) {
                rela_tips.setVisibility(View.VISIBLE);
                return -1;
            } else {
                if (!isBluetoothEnabled()) {
                    rela_tips.setVisibility(View.VISIBLE);
                    return -2;
                } else {
                    rela_tips.setVisibility(View.GONE);
                    return 0;
                }
            }
        }
    }

    /**
     * Only the GPS provider is checked, so a device with only network location enabled still fails
     * with -1.
     */
    private boolean isGPSEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);// 判断GPS模块是否开启
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * A device with no Bluetooth adapter counts the same as Bluetooth being off.
     */
    private boolean isBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            return false;
        } else {
            return true;
        }
    }


    /**
     * Does nothing when there is no adapter or Bluetooth is already on; otherwise it starts the
     * system request to turn it on.
     */
    private void enableBluetooth(Context context) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            context.startActivity(enableBtIntent);
        }
    }

    /**
     * The same four permissions are used both to check and to request: Bluetooth advertise,
     * connect and scan, plus fine location.
     */
    private List<IPermission> getiPermissionList() {
        List<IPermission> list = new ArrayList<>();
        list.add(PermissionLists.getBluetoothAdvertisePermission());
        list.add(PermissionLists.getBluetoothConnectPermission());
        list.add(PermissionLists.getBluetoothScanPermission());
        list.add(PermissionLists.getAccessFineLocationPermission());
        return list;
    }

    /**
     * True only when all four permissions in the list are granted.
     */
    private boolean CheckPermissions(Context context) {
        if (XXPermissions.isGrantedPermissions(context, getiPermissionList())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Requests the missing permissions; the result decides between refreshing, sending the user to
     * app settings, or doing nothing.
     */
    private void CheckPermissions() {
        XXPermissions.with(getActivity())
                .permissions(getiPermissionList())
                .request(new OnPermissionCallback() {

                    @Override
                    public void onResult(List<IPermission> grantedList, List<IPermission> deniedList) {
                        // An empty denied list means everything was granted, so loading starts at
                        // once with a pull-to-refresh.
                        if (deniedList.isEmpty()) {
                            refreshLayout.autoRefresh();
                        } else if (XXPermissions.isDoNotAskAgainPermissions(getActivity(), deniedList)) {
                            new AlertDialog.Builder(getActivity())
                                    .setMessage("需要“位置和蓝牙”权限，去设置一下吧!")
                                    .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = IntentUtils.getLaunchAppDetailsSettingsIntent("com.brinovia.feasyhome");
                                            startActivity(intent);
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        }
                    }
                });
    }

    /**
     * The open family picker, or null; ClosePopselectfamily nulls it only when it was still
     * showing at the time.
     */
    private PopupWindow popselectfamily = null;

    /**
     * Builds a new picker each time it is shown, filled from the current family list; the
     * outside-touch setting lets a tap outside dismiss it.
     */
    private void ShowPopselectfamily(View view) {
        View inflate = LayoutInflater.from(getContext()).inflate(R.layout.popselectfamily, null);
        RecyclerView recycler_family = inflate.findViewById(R.id.recycler_family);
        recycler_family.setLayoutManager(new MaxHeightLinearLayoutManager(getActivity(), 4));
        SelectFamilyAdapter selectFamilyAdapter = new SelectFamilyAdapter(getActivity(), new ItemClickCallback() {
            @Override
            public void onItemClick(int position, String str) {
                // The chosen position is saved first, because the comparison below and the
                // family-list observer both read the selection back from storage.
                SPUtils.getInstance().put("select_family", position, true);
                // A switch happens only when the chosen family's network_id differs from the
                // current one: the mesh cache is marked for clearing, the link is dropped, and
                // setting the current family starts the room load and message 1001. Choosing a
                // family on the same network only saves the index.
                if (!FamilyModelFactory.getInstance().getFamilyModel().getCurrent_familyBean().getValue().getNetwork_id().equals(FamilyModelFactory.getInstance().getFamilyModel().getFamilyBeans().getValue().get(SPUtils.getInstance().getInt("select_family", 0)).getNetwork_id())) {
                    FscMeshSdk.getApi2().setClearCacheRequired();
                    FscMeshSdk.getApi2().Disconnect();
                    FamilyModelFactory.getInstance().getFamilyModel().getCurrent_familyBean().setValue(FamilyModelFactory.getInstance().getFamilyModel().getFamilyBeans().getValue().get(SPUtils.getInstance().getInt("select_family", 0)));
                }
                ClosePopselectfamily();
            }
        });
        selectFamilyAdapter.setFamilyBeans(FamilyModelFactory.getInstance().getFamilyModel().getFamilyBeans().getValue());
        recycler_family.setAdapter(selectFamilyAdapter);
        inflate.findViewById(R.id.line_family_manage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClosePopselectfamily();
                startActivity(new Intent(getActivity(), FamilyListActivity.class));
            }
        });
        // The popup is 200 dp wide, wraps its height, and drops 10 dp below the family selector.
        popselectfamily = new PopupWindow(inflate, ConvertUtils.dp2px(200), ViewGroup.LayoutParams.WRAP_CONTENT);
        popselectfamily.setElevation(3);
        popselectfamily.setOutsideTouchable(true);
        popselectfamily.showAsDropDown(view, 0, ConvertUtils.dp2px(10));
    }

    /**
     * A popup already closed by an outside tap is not showing, so its reference stays until the
     * next ShowPopselectfamily replaces it.
     */
    private void ClosePopselectfamily() {
        if (popselectfamily != null && popselectfamily.isShowing()) {
            popselectfamily.dismiss();
            popselectfamily = null;
        }
    }

    /** Ends the pull-to-refresh; posted from the network callbacks. */
    private final Runnable finishRefresh = new Runnable() {
        @Override
        public void run() {
            refreshLayout.finishRefresh();
        }
    };

    /**
     * Posts an empty form to the family-list endpoint; every outcome ends the spinner, and the
     * parsed list goes into the family LiveData, which drives the rest of the chain.
     */
    private void GetFamilylist() {
        FormBody.Builder builder = new FormBody.Builder();
        RequestOkhttp.getInstance().PostBody(Api.FamilyList, builder, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // On a network failure, after one second the spinner stops and the family list is
                // cleared, which sets the current family to null and empties the rooms.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.finishRefresh();
                        FamilyModelFactory.getInstance().getFamilyModel().getFamilyBeans().setValue(null);
                    }
                }, 1000);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The body is read on the OkHttp callback thread; LiveData and views are only
                // touched inside the posted runnables.
                String data = response.body().string();
                try {
                    JSONObject jsonObject = JSON.parseObject(data);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A code of 1 means success; a success with an empty data array is
                            // stored as null, not as an empty list, so the null checks elsewhere
                            // cover the no-family case.
                            if (jsonObject.getIntValue("code") == 1) {
                                JSONArray jsonArray = jsonObject.getJSONArray("data");
                                if (jsonArray.size() <= 0) {
                                    FamilyModelFactory.getInstance().getFamilyModel().getFamilyBeans().setValue(null);
                                } else {
                                    ArrayList<FamilyBean> familyBeans = new ArrayList<>();
                                    for (int i = 0; i < jsonArray.size(); i++) {
                                        FamilyBean familyBean = JSON.parseObject(jsonArray.getString(i), FamilyBean.class);
                                        // Entries that parse to null are skipped, so the stored
                                        // list can be shorter than the response array.
                                        if (familyBean != null) {
                                            familyBeans.add(familyBean);
                                        }
                                    }
                                    FamilyModelFactory.getInstance().getFamilyModel().getFamilyBeans().setValue(familyBeans);
                                }
                            } else {
                                // Any other code clears the stored user info, shows the server's
                                // msg in a dialog, and on dismissal opens the login screen and
                                // finishes MainActivity.
                                txt_tips.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        SPUtils.getInstance().put("userinfo", "", true);
                                        TipsDialogOne tipsDialogOne = new TipsDialogOne(getActivity());
                                        tipsDialogOne.show();
                                        tipsDialogOne.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                startActivity(new Intent(getActivity(), LoginActivity.class));
                                                ActivityUtils.finishActivity(MainActivity.class);
                                            }
                                        });
                                        tipsDialogOne.txt_title.setText(jsonObject.getString("msg"));
                                        tipsDialogOne.txt_cancler.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                tipsDialogOne.dismiss();
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    });
                    // The spinner ends on the main thread, where autoRefresh started it, after the
                    // posted runnable. A parse failure also stops the spinner.
                    handler.post(finishRefresh);
                } catch (Exception e) {
                    handler.post(finishRefresh);
                }
            }
        });
    }

    /**
     * Requires a non-null current family, because its id is read without a check; the
     * current-family observer calls it only in that case.
     */
    private void GetRoomList() {
        Map<String, String> maps = new HashMap<>();
        // The family id is sent as a query parameter built into the GET URL.
        maps.put("family_id", "" + FamilyModelFactory.getInstance().getFamilyModel().getCurrent_familyBean().getValue().getId());
        String url = RequestOkhttp.getInstance().getUrl(Api.IndexPageDate, maps);
        RequestOkhttp.getInstance().Get(url, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.finishRefresh();
                        FamilyModelFactory.getInstance().getFamilyModel().getRoomBeans().setValue(null);
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String data = response.body().string();
                try {
                    JSONObject jsonObject = JSON.parseObject(data);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The spinner stops on the main thread before the rooms are applied,
                            // whatever the code turns out to be.
                            refreshLayout.finishRefresh();
                            if (jsonObject.getIntValue("code") == 1) {
                                // The data field is parsed again as its own object, and its
                                // roomList array becomes the room LiveData; an empty array, or any
                                // code other than 1, stores null.
                                JSONObject data = JSON.parseObject(jsonObject.getString("data"));
                                JSONArray roomList = data.getJSONArray("roomList");
                                if (roomList.size() > 0) {
                                    ArrayList<RoomBean> roomBeans = new ArrayList<>();
                                    for (int i = 0; i < roomList.size(); i++) {
                                        RoomBean roomBean = JSON.parseObject(roomList.getString(i), RoomBean.class);
                                        roomBeans.add(roomBean);
                                    }
                                    FamilyModelFactory.getInstance().getFamilyModel().getRoomBeans().setValue(roomBeans);
                                } else {
                                    FamilyModelFactory.getInstance().getFamilyModel().getRoomBeans().setValue(null);
                                }
                            } else {
                                FamilyModelFactory.getInstance().getFamilyModel().getRoomBeans().setValue(null);
                            }
                        }
                    });
                } catch (Exception e) {
                    // Like the answer above, the spinner ends on the main thread.
                    handler.post(finishRefresh);
                }
            }
        });
    }

    /**
     * Created with no looper argument, it runs on the looper of the thread that built the
     * fragment, so runnables posted from the OkHttp and mesh callbacks run there. Message 1001
     * prepares the mesh network for the current family, and message 1002 connects to it.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // With no current family, it waits two seconds and refreshes unless a refresh is
                // already running; otherwise it makes sure the loaded mesh network matches the
                // family before asking to connect.
                case 1001:
                    if (FamilyModelFactory.getInstance().getFamilyModel().getCurrent_familyBean().getValue() == null) {
                        Log.e("vvvv", "=======1001  当前家庭为 null =========");
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!refreshLayout.isRefreshing()) {
                                    refreshLayout.autoRefresh();
                                }
                            }
                        }, 2000);

                    } else {
                        // network_data is base64 text whose decoded bytes are the mesh network
                        // JSON.
                        str_json_data = new String(EncodeUtils.base64Decode(FamilyModelFactory.getInstance().getFamilyModel().getCurrent_familyBean().getValue().getNetwork_data()));
                        if (FscMeshSdk.getApi2().getMeshNetwork() == null) {
                            FscMeshSdk.getApi2().Disconnect();
                            // JSON without the "$schema" key is refused with a toast, and no
                            // connect is scheduled; a successful import schedules the connect one
                            // second later.
                            if (str_json_data.indexOf("$schema") != -1) {
                                FscMeshSdk.getApi2().importMeshNetworkJson(str_json_data);
                                handler.sendEmptyMessageDelayed(1002, 1000);
                            } else {
                                ToastUtils.showLong("Mesh网络格式不对，导入失败！");
                            }
                        } else {
                            // A loaded network whose mesh UUID differs from the family's
                            // network_id is dropped and replaced by an import of the family's
                            // JSON, followed by the connect step one second later.
                            if (FscMeshSdk.getApi2().getMeshNetwork() != null && !FamilyModelFactory.getInstance().getFamilyModel().getCurrent_familyBean().getValue().getNetwork_id().equals(FscMeshSdk.getApi2().getMeshNetwork().getMeshUUID())) {
                                FscMeshSdk.getApi2().Disconnect();
                                FscMeshSdk.getApi2().importMeshNetworkJson(str_json_data);
                                handler.sendEmptyMessageDelayed(1002, 1000);
                            } else {
                                // 同一网络但未连接时重新连接
                                if (!FscMeshSdk.getApi2().isConnect()) {
                                    handler.sendEmptyMessageDelayed(1002, 1000);
                                }
                            }
                        }
                    }
                    break;
                // Connects only when a current family and a loaded mesh network both exist; if
                // either is missing, it waits two seconds and refreshes unless a refresh is
                // running.
                case 1002:
                    if (FamilyModelFactory.getInstance().getFamilyModel().getCurrent_familyBean().getValue() == null) {
                        Log.e("vvvv", "=======1002  当前家庭为 null =========");
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!refreshLayout.isRefreshing()) {
                                    refreshLayout.autoRefresh();
                                }
                            }
                        }, 2000);
                    } else {
                        if (FscMeshSdk.getApi2().getMeshNetwork() == null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!refreshLayout.isRefreshing()) {
                                        refreshLayout.autoRefresh();
                                    }
                                }
                            }, 2000);
                        } else {
                            // Queries the provisioned nodes of the family's network and decides,
                            // in the callback, whether to connect.
                            FscMeshSdk.getApi2().getNodes(FamilyModelFactory.getInstance().getFamilyModel().getCurrent_familyBean().getValue().getNetwork_id(), new QuerNodesCallback() {
                                @Override
                                public void onNodesback(List<ProvisionedMeshNode> nodeList) {
                                    // The connect step needs at least two nodes in the list; with
                                    // zero or one node, it only logs.
                                    if (nodeList != null && nodeList.size() > 1) {
                                        Log.e("vvv", "========当前网络已入网设备数量===========" + nodeList.size());
                                        if (FscMeshSdk.getApi2().isConnect()) {
                                            txt_connect_state.setText("已连接");
                                            txt_connect_state.setTextColor(getResources().getColor(R.color.txt_blue));
                                        } else {
                                            LoadingDialog.getInstance().Show(getActivity(), "连接网络中...");
                                            // 为当前 provisioner 分配一个随机地址
                                            int randomAddress = generateRandomInRange(4000, 6553);
                                            // The value from generateRandomInRange(4000, 6553)
                                            // always lies from 4000 to 6553.
                                            FscMeshSdk.getApi2().getMeshNetwork().getSelectedProvisioner().setProvisionerAddress(randomAddress);
                                            try {
                                                // The changed provisioner is written back to the
                                                // network and then to the SDK; a failure here is
                                                // only logged, and the connect attempt below still
                                                // goes ahead.
                                                FscMeshSdk.getApi2().getMeshNetwork().updateProvisioner(FscMeshSdk.getApi2().getMeshNetwork().getSelectedProvisioner());
                                                FscMeshSdk.getApi2().UpMeshnetwork(FscMeshSdk.getApi2().getMeshNetwork());
                                            } catch (Exception e) {
                                                Log.e("vvv", "=======updateProvisioner============" + e.toString());
                                            }
                                            // Connecting waits 1.5 s after the provisioner update
                                            // and reads the network again, since it could have
                                            // become null in the meantime.
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (FscMeshSdk.getApi2().getMeshNetwork() != null && FscMeshSdk.getApi2().getMeshNetwork().getId() != null) {
                                                        FscMeshSdk.getApi2().ConnectNetWork(FscMeshSdk.getApi2().getMeshNetwork().getId(), new FscConnectCallback() {
                                                            @Override
                                                            public void onDeviceReady(BluetoothDevice device) {
                                                                // Callbacks may arrive off the main thread, so each
                                                                // result is posted to the handler before touching
                                                                // the label and the loading dialog.
                                                                handler.post(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        try {
                                                                            txt_connect_state.setText("已连接");
                                                                            txt_connect_state.setTextColor(getResources().getColor(R.color.txt_blue));
                                                                            LoadingDialog.getInstance().Dismiss();
                                                                        } catch (Exception E) {
                                                                            Log.e("vvvv", "==========ConfigCompositionDataGet=======" + E.toString());
                                                                        }
                                                                    }
                                                                });
                                                            }

                                                            @Override
                                                            public void onDisconnected(BluetoothDevice device) {
                                                                handler.post(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        try {
                                                                            txt_connect_state.setText("未连接");
                                                                            txt_connect_state.setTextColor(getResources().getColor(R.color.red));
                                                                            LoadingDialog.getInstance().Dismiss();
                                                                        } catch (Exception E) {

                                                                        }
                                                                    }
                                                                });

                                                            }

                                                            @Override
                                                            public void onFail(String msg) {
                                                                handler.post(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        try {
                                                                            Log.e("vvvvv", "=====连接网络节点=======" + msg);
                                                                            txt_connect_state.setText("未连接");
                                                                            txt_connect_state.setTextColor(getResources().getColor(R.color.red));
                                                                            LoadingDialog.getInstance().Dismiss();
                                                                        } catch (Exception E) {

                                                                        }
                                                                    }
                                                                });
                                                            }
                                                        });
                                                    } else {
                                                        // A missing network or network id at connect time
                                                        // falls back to a full refresh, which repeats the
                                                        // whole chain.
                                                        refreshLayout.autoRefresh();
                                                        Log.e("vvvv", "========数据异常，重新刷新1===========");
                                                    }
                                                }
                                            }, 1500);
                                        }
                                    } else {
                                        Log.e("vvv", "========当前网络没有可连网设备===========");
                                    }
                                }
                            });
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Returns a value from min to max inclusive; for (4000, 6553), nextInt(2554) gives 0 to 2553,
     * which maps to 4000 to 6553. It throws IllegalArgumentException when min is greater than max,
     * and a new Random is made on each call.
     */
    public int generateRandomInRange(int min, int max) {
        if (min > max) {
            throw new IllegalArgumentException("最小值不能大于最大值");
        }
        Random random = new Random();
        // random.nextInt(max - min + 1) 生成的是 [0, max - min] 的随机数
        // 加上 min 后，结果就会在 [min, max] 区间内
        return random.nextInt(max - min + 1) + min;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaving the fragment drops its queued messages, closes the popup and drops the mesh
        // connection.
        handler.removeCallbacksAndMessages(null);
        ClosePopselectfamily();
        FscMeshSdk.getApi2().Disconnect();
    }

}
