/*
 * Lets the user pick one of four device kinds from a four-column grid and then opens the matching
 * screen for searching unprovisioned devices. onCreate fills devTypeBeans and hands them to
 * DevTypeAdapter. Taps come back through onSelect, which stores the tapped index in select_nub and
 * its type code in devtype for the Next handler to read. The room received as "roombean" passes
 * through unchanged and is forwarded to the next screen with the chosen DevTypeBean. The switch
 * and onStop drive advertising through FscMeshSdk's getApi2 object, and Next closes advertising
 * and disconnects around the launch.
 */
package com.brinovia.feasyhome.ui;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.adapter.DevTypeAdapter;
import com.brinovia.feasyhome.base.BaseActivity;
import com.brinovia.feasyhome.bean.DevTypeBean;
import com.brinovia.feasyhome.bean.RoomBean;
import com.brinovia.feasyhome.callback.ItemSelectCallBack;

import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.mesh.fsdk.FscMeshSdk;

public class SelectDevTypeActivity extends BaseActivity implements ItemSelectCallBack {
    private RelativeLayout rela_back;
    private AppCompatButton btn_next;
    private View view_status;
    private Switch switch_adv;
    private List<DevTypeBean> devTypeBeans=new ArrayList<>();
    private DevTypeAdapter devTypeAdapter;
    private RecyclerView recycler_type;
    private RoomBean roombean;
    /**
     * Type code of the chosen entry. 0 means nothing has been chosen yet, because every listed
     * code is nonzero, and Next refuses to go on while it is still 0.
     */
    private int devtype=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BarUtils.transparentStatusBar(this);
        BarUtils.setStatusBarLightMode(this,true);
        setContentView(R.layout.selectdevtypeactivity);
        view_status=findViewById(R.id.view_status);
        // Sizes the placeholder view to the status bar height so the content starts below the
        // status bar, which is now transparent.
        ViewGroup.LayoutParams layoutParams=view_status.getLayoutParams();
        layoutParams.height= BarUtils.getStatusBarHeight();
        view_status.setLayoutParams(layoutParams);

        // The room is not used on this screen and is only handed on with the next Intent. It is
        // null if the caller did not supply it.
        roombean= (RoomBean) getIntent().getSerializableExtra("roombean");

        rela_back=findViewById(R.id.rela_back);
        rela_back.setOnClickListener(listener);

        btn_next=findViewById(R.id.btn_next);
        btn_next.setOnClickListener(listener);

        switch_adv=findViewById(R.id.switch_adv);
        switch_adv.setOnCheckedChangeListener(onCheckedChangeListener);

        recycler_type=findViewById(R.id.recycler_type);
        // The grid has four columns, and vertical scrolling is turned off so the grid itself never
        // scrolls.
        recycler_type.setLayoutManager(new GridLayoutManager(this,4){
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        devTypeAdapter=new DevTypeAdapter(this,this);
        recycler_type.setAdapter(devTypeAdapter);
        // List order sets grid positions 0 to 3 as onSelect receives them. The byte codes are not
        // in position order, so Next looks up the bean by position instead of treating the index
        // as a code.
        devTypeBeans.add(new DevTypeBean((byte)1,"照明"));
        devTypeBeans.add(new DevTypeBean((byte)2,"面板"));
        devTypeBeans.add(new DevTypeBean((byte)5,"窗帘"));
        devTypeBeans.add(new DevTypeBean((byte)4,"语音"));
        devTypeAdapter.setDevTypeBeans(devTypeBeans);

        SetSpacing();
    }
    /**
     * Adds an item decoration that spaces the four columns evenly by 15dp. Each item gets left =
     * spacing*column/4 and right = spacing-(column+1)*spacing/4, so one item's right plus its
     * neighbour's left always make a full spacing. With spacing 40px, columns 0..3 get left
     * 0,10,20,30 and right 30,20,10,0, and each inner gap is 30+10 = 40. Items from position 4
     * onward, which are the rows after the first, also get spacing on top.
     */
    private void SetSpacing() {
        int spacing= ConvertUtils.dp2px(15);
        boolean includeEdge=false;
        recycler_type.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                //获得recyclerView中view的位置，一行四个，下标从0开始
                int position=parent.getChildAdapterPosition(view);
                //获得所在列
                int column=position%4;
                if (includeEdge){
                    outRect.left=spacing-column*spacing/4;
                    outRect.right=(column+1)*spacing/4;
                    if (position<4){
                        outRect.top=spacing;
                    }
                    outRect.bottom=spacing;
                }else {
                    //计算每个item左右偏移量
                    outRect.left=spacing*column/4;
                    outRect.right=spacing-(column+1)*spacing/4;
                    if (position>=4){
                        outRect.top=spacing;
                    }
                }
            }
        });
    }
    CompoundButton.OnCheckedChangeListener onCheckedChangeListener=new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // isPressed is false when the checked state is changed from code. This check means
            // only a change made by the user's touch reaches the SDK.
            if (buttonView.isPressed()) {
                FscMeshSdk.getApi2().OpenIndicatorByAdv(isChecked);
            }
        }
    };
    /**
     * One listener serves both Back and Next. Back only finishes; advertising is closed by onStop
     * in either case.
     */
    View.OnClickListener listener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v==rela_back){
                finish();
            }else if (v==btn_next){
                if (devtype==0){
                    ToastUtils.showShort("请选择设备类型!");
                }else{
                    // Advertising is closed before the next screen is launched. startActivity only
                    // queues the launch, so the Disconnect below runs before the new screen is
                    // created.
                    FscMeshSdk.getApi2().CloseAdv();
                    // select_nub and devtype are set together in onSelect, so once devtype is
                    // nonzero, select_nub indexes the chosen bean. Each of the four codes opens
                    // its own search screen, and every branch passes the same two extras.
                    if (devTypeBeans.get(select_nub).getDevType()==1){
                        Intent intent=new Intent(SelectDevTypeActivity.this, SearchUnprovisionedLight.class);
                        intent.putExtra("devTypeBean",devTypeBeans.get(select_nub));
                        intent.putExtra("roombean",roombean);
                        startActivity(intent);
                    }else if (devTypeBeans.get(select_nub).getDevType()==5){
                        Intent intent=new Intent(SelectDevTypeActivity.this,SearchUnprovisionedCurtain.class);
                        intent.putExtra("devTypeBean",devTypeBeans.get(select_nub));
                        intent.putExtra("roombean",roombean);
                        startActivity(intent);
                    }else if (devTypeBeans.get(select_nub).getDevType()==2){
                        Intent intent=new Intent(SelectDevTypeActivity.this,SearchUnprovisionedPanel.class);
                        intent.putExtra("devTypeBean",devTypeBeans.get(select_nub));
                        intent.putExtra("roombean",roombean);
                        startActivity(intent);
                    }else if (devTypeBeans.get(select_nub).getDevType()==4){
                        Intent intent=new Intent(SelectDevTypeActivity.this,SearchUnprovisionedVoice.class);
                        intent.putExtra("devTypeBean",devTypeBeans.get(select_nub));
                        intent.putExtra("roombean",roombean);
                        startActivity(intent);
                    }
                    FscMeshSdk.getApi2().Disconnect();

                }
            }
        }
    };
    /**
     * Grid position of the last tapped item. It only has meaning once devtype is nonzero.
     */
    private int select_nub=0;
    /**
     * Keeps a single selection: only the tapped position is marked selected, the whole grid is
     * redrawn, and the index and type code are recorded for Next. Tapping the same item again
     * leaves it selected, and isSelect is not read. The Next button switches to its enabled look
     * on the first choice and keeps it.
     */
    @Override
    public void onSelect(int position, boolean isSelect) {

        select_nub=position;
        for (int n=0;n<devTypeAdapter.getDevTypeBeans().size();n++){
            if (n==position){
                devTypeAdapter.getDevTypeBeans().get(n).setSelect(true);
            }else {
                devTypeAdapter.getDevTypeBeans().get(n).setSelect(false);
            }
        }

        devTypeAdapter.notifyDataSetChanged();
        devtype=devTypeAdapter.getDevTypeBeans().get(position).getDevType();
        btn_next.setBackgroundResource(R.drawable.shap_blue_ss5dp);
        btn_next.setTextColor(getResources().getColor(R.color.white));
    }

    /**
     * Closes advertising every time the screen is stopped. This covers leaving by Back, by Next,
     * or by the app going to the background.
     */
    @Override
    protected void onStop() {
        super.onStop();
        FscMeshSdk.getApi2().CloseAdv();
    }
}
