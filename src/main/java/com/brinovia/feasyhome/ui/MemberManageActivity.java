/*
 * Shows the members of one family as a list and offers an invite action. onCreate reads a JSON
 * member list string and a FamilyBean from the starting intent, turns each array element into a
 * MemberBean and hands the collected list to MemberListAdapter. The back control closes the
 * screen, and the invite control opens ShareQrcodeActivity with the same FamilyBean.
 */
package com.brinovia.feasyhome.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.blankj.utilcode.util.BarUtils;
import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.adapter.MemberListAdapter;
import com.brinovia.feasyhome.base.BaseActivity;
import com.brinovia.feasyhome.bean.FamilyBean;
import com.brinovia.feasyhome.bean.MemberBean;

import java.util.ArrayList;
import java.util.List;

public class MemberManageActivity extends BaseActivity {
    private View view_status;//状态栏占位
    private RelativeLayout rela_back;//返回键
    private TextView txt_invate;//邀请成员
    private RecyclerView recyclerview;//成员列表
    private MemberListAdapter memberListAdapter;//成员列表适配器
    private FamilyBean familyBean;//家庭实体类
    private List<MemberBean> memberBeans = new ArrayList<>();//成员数组
    private String str_member_list;//家庭成员列表字符串

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BarUtils.transparentStatusBar(this);
        BarUtils.setStatusBarLightMode(this, true);
        setContentView(R.layout.membermanageactivity);

        str_member_list = getIntent().getStringExtra("str_member_list");
        familyBean = (FamilyBean) getIntent().getSerializableExtra("familyBean");

        view_status = findViewById(R.id.view_status);
        // Sizing this placeholder to the status bar height keeps the content below the transparent
        // status bar set above.
        ViewGroup.LayoutParams linearParams = view_status.getLayoutParams();
        linearParams.height = BarUtils.getStatusBarHeight();
        view_status.setLayoutParams(linearParams);

        rela_back = findViewById(R.id.rela_back);
        rela_back.setOnClickListener(listener);

        txt_invate = findViewById(R.id.txt_invate);
        txt_invate.setOnClickListener(listener);

        recyclerview = findViewById(R.id.recyclerview);
        recyclerview.setLayoutManager(new LinearLayoutManager(this));
        memberListAdapter = new MemberListAdapter(this);
        recyclerview.setAdapter(memberListAdapter);

        // When parseArray yields null, both the loop and the adapter update are skipped and the
        // list stays empty.
        JSONArray membjsonarry = JSON.parseArray(str_member_list);
        if (membjsonarry != null) {
            for (int j = 0; j < membjsonarry.size(); j++) {
                // Each element is read back as a string and parsed on its own; elements that parse
                // to null are dropped, so the adapter can receive fewer rows than the array holds.
                MemberBean me = JSON.parseObject(membjsonarry.getString(j), MemberBean.class);
                if (me != null) {
                    memberBeans.add(me);
                }
            }
            memberListAdapter.setMemberBeans(memberBeans);
        }

    }

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == rela_back) {
                finish();
            } else if (v == txt_invate) {
                Intent intent = new Intent(MemberManageActivity.this, ShareQrcodeActivity.class);
                // The family received from the caller is forwarded unchanged, so the invite screen
                // works on the same family.
                intent.putExtra("familyBean", familyBean);
                startActivity(intent);
            }
        }
    };
}
