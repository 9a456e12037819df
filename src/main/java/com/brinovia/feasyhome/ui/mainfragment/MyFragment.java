/*
 * Shows the user's profile tab: onCreateView binds the rows and routes every row click to one
 * shared listener, and onResume refreshes the nickname and avatar from the cached userinfo JSON
 * each time the tab comes back. Clicks open other screens, start a mesh data sync behind a loading
 * dialog that closes after two seconds, or, for scanning, check the camera permission and ask for
 * it before opening the scanner. Sync and invite first require the shared family model to hold a
 * current family.
 */
package com.brinovia.feasyhome.ui.mainfragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.IntentUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.caverock.androidsvg.SVG;
import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.api.Api;
import com.brinovia.feasyhome.api.RequestOkhttp;
import com.brinovia.feasyhome.base.BaseFragment;
import com.brinovia.feasyhome.logic.FamilyModelFactory;
import com.brinovia.feasyhome.ui.AboutUsActivity;
import com.brinovia.feasyhome.ui.FamilyListActivity;
import com.brinovia.feasyhome.ui.HelpActivity;
import com.brinovia.feasyhome.ui.PrivacyActivity;
import com.brinovia.feasyhome.ui.ScanQrActivity;
import com.brinovia.feasyhome.ui.ShareQrcodeActivity;
import com.brinovia.feasyhome.ui.SuggestionActivity;
import com.brinovia.feasyhome.ui.UserAgreementActivity;
import com.brinovia.feasyhome.ui.UserDetailsActivity;
import com.brinovia.feasyhome.ui.dialog.LoadingDialog;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.permission.PermissionLists;
import com.hjq.permissions.permission.base.IPermission;

import java.util.List;

public class MyFragment extends BaseFragment {

    private RelativeLayout rela_family_manage;
    private RelativeLayout rela_head;
    private ImageView img_head;
    private TextView txt_nickname;
    private RelativeLayout rela_yh;
    private RelativeLayout rela_ys;
    private RelativeLayout rela_about_us;
    private RelativeLayout rela_help;
    private RelativeLayout rela_sync;
    private RelativeLayout rela_invite;
    private RelativeLayout rela_saoyisao;
    private RelativeLayout rela_suggestion;
    private View view_status;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.myfragment, container, false);
        view_status = view.findViewById(R.id.view_status);
        // Sizes the spacer view to the status bar height, so the content below it is offset by
        // exactly the bar's height.
        ViewGroup.LayoutParams params = view_status.getLayoutParams();
        params.height = BarUtils.getStatusBarHeight();
        view_status.setLayoutParams(params);
        rela_family_manage = view.findViewById(R.id.rela_family_manage);
        rela_family_manage.setOnClickListener(listener);
        rela_head = view.findViewById(R.id.rela_head);
        rela_head.setOnClickListener(listener);
        img_head = view.findViewById(R.id.img_head);
        txt_nickname = view.findViewById(R.id.txt_nickname);
        rela_yh = view.findViewById(R.id.rela_yh);
        rela_ys = view.findViewById(R.id.rela_ys);
        rela_yh.setOnClickListener(listener);
        rela_ys.setOnClickListener(listener);
        rela_about_us = view.findViewById(R.id.rela_about_us);
        rela_about_us.setOnClickListener(listener);
        rela_help = view.findViewById(R.id.rela_help);
        rela_help.setOnClickListener(listener);
        rela_sync = view.findViewById(R.id.rela_sync);
        rela_sync.setOnClickListener(listener);
        rela_invite = view.findViewById(R.id.rela_invite);
        rela_invite.setOnClickListener(listener);
        rela_saoyisao = view.findViewById(R.id.rela_saoyisao);
        rela_saoyisao.setOnClickListener(listener);
        rela_suggestion = view.findViewById(R.id.rela_suggestion);
        rela_suggestion.setOnClickListener(listener);
        return view;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Any failure while reading the cached profile, such as malformed JSON or a missing field,
        // is swallowed, leaving whatever the views already show.
        try {
            // Reading with an empty default skips parsing entirely when no profile has been cached
            // yet.
            if (!TextUtils.isEmpty(SPUtils.getInstance().getString("userinfo",""))){
                JSONObject jsonObject= JSON.parseObject(SPUtils.getInstance().getString("userinfo"));
                txt_nickname.setText(jsonObject.getString("nickname"));
                // The nickname is already set at this point, so if avatar is absent, getString
                // returns null and indexOf throws, which the catch absorbs without undoing the
                // nickname. Any value containing "svg" anywhere, such as
                // "data:image/svg+xml;base64,<payload>", is rendered locally; anything else is
                // treated as a path on the server.
                if (jsonObject.getString("avatar").indexOf("svg")!=-1){
                    Glide.with(getActivity()).asBitmap()
                            .load(decodeSvgToBitmap(jsonObject.getString("avatar")))
                            .apply(RequestOptions.circleCropTransform())
                            .into(img_head);
                }else {
                    // For example, an avatar of "/img/a.png" loads from Api.FeasyHomeServer
                    // followed by "/img/a.png", so the stored value must be relative to that base.
                    Glide.with(getActivity())
                            .load(Api.FeasyHomeServer + jsonObject.getString("avatar"))
                            .apply(RequestOptions.circleCropTransform())
                            .into(img_head);
                }
            }
        } catch (Exception e) {
        }
    }
    /**
     * Rows are told apart by reference against the fields set in onCreateView, so a new clickable
     * row needs both its setOnClickListener call there and a branch here.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == rela_family_manage) {
                Intent intent = new Intent(getActivity(), FamilyListActivity.class);
                startActivity(intent);
            } else if (v == rela_head) {
                Intent intent = new Intent(getActivity(), UserDetailsActivity.class);
                startActivity(intent);
            } else if (v == rela_yh) {
                Intent intent = new Intent(getActivity(), UserAgreementActivity.class);
                startActivity(intent);
            } else if (v == rela_ys) {
                Intent intent = new Intent(getActivity(), PrivacyActivity.class);
                startActivity(intent);
            } else if (v == rela_about_us) {
                Intent intent = new Intent(getActivity(), AboutUsActivity.class);
                startActivity(intent);
            } else if (v == rela_help) {
                Intent intent = new Intent(getActivity(), HelpActivity.class);
                startActivity(intent);
            } else if (v == rela_sync) {
                // Like the invite branch below, this checks the value the holder contains.
                if (FamilyModelFactory.getInstance().getFamilyModel().getCurrent_familyBean().getValue()==null){
                    ToastUtils.showLong("去首页选中已创建的家庭！");
                }else {
                    UpDataNet();
                }

            } else if (v == rela_invite) {
                // getCurrent_familyBean() is dereferenced without a null check, as in the sync
                // branch above.
                if (FamilyModelFactory.getInstance().getFamilyModel().getCurrent_familyBean().getValue()==null){
                    ToastUtils.showShort("请先创建一个家庭!");
                }else {
                    Intent intent = new Intent(getActivity(), ShareQrcodeActivity.class);
                    // The family is read again here rather than kept from the check above, so the
                    // extra carries whatever family is held at this moment.
                    intent.putExtra("familyBean", FamilyModelFactory.getInstance().getFamilyModel().getCurrent_familyBean().getValue());
                    startActivity(intent);
                }
            } else if (v == rela_saoyisao) {
                // With the permission already granted the scanner opens directly; otherwise the
                // user is first asked in a dialog, and only the positive button triggers the
                // system request.
                if (XXPermissions.isGrantedPermission(getActivity(), PermissionLists.getCameraPermission())) {
                    StarSaoyisao();
                } else {
                    //未获得相机权限
                    new AlertDialog.Builder(getActivity())
                            .setMessage("扫一扫功能需要“相机”权限!")
                            .setPositiveButton("申请", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The request is only fired here; its outcome arrives later in
                                    // the callback inside GetCameraPermiss, not in this click
                                    // handler.
                                    GetCameraPermiss();
                                    dialog.dismiss();
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }

            } else if (v == rela_suggestion) {
                Intent intent = new Intent(getActivity(), SuggestionActivity.class);
                startActivity(intent);
            }

        }
    };
    /**
     * When nothing is denied the scanner opens at once. A denial marked do-not-ask-again can only
     * be undone in the app's settings, so the user is offered a shortcut there; a plain denial
     * does nothing further, and the next tap on scan asks again.
     */
    private void GetCameraPermiss() {
        XXPermissions.with(getActivity()).permission(PermissionLists.getCameraPermission()).request(new OnPermissionCallback() {
            @Override
            public void onResult(List<IPermission> granted, List<IPermission> denied) {
                if (denied.isEmpty()) {
                    StarSaoyisao();
                } else {
                    if (XXPermissions.isDoNotAskAgainPermissions(getActivity(), denied)) {
                        new AlertDialog.Builder(getActivity())
                                .setMessage("需要“相机”权限，去设置一下吧!")
                                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The package name is fixed here, so it must match the
                                        // app's application ID for the settings page to open on
                                        // this app.
                                        Intent intent = IntentUtils
                                                .getLaunchAppDetailsSettingsIntent("com.brinovia.feasyhome");
                                        startActivity(intent);
                                        dialog.dismiss();
                                    }
                                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    }
                }
            }
        });
    }

    private void StarSaoyisao() {
        startActivity(new Intent(getActivity(), ScanQrActivity.class));
    }
    /**
     * Shows the loading dialog, starts the sync and closes the dialog after a fixed 2000 ms; the
     * close follows the timer alone, not the end of SyncMeshData. Because LoadingDialog is a
     * singleton, a dialog already shown elsewhere stays and is closed by this same timer.
     */
    private void UpDataNet() {
        LoadingDialog.getInstance().Show(getActivity(), "正在同步数据....");
        RequestOkhttp.getInstance().SyncMeshData();
        // new Handler() binds to the calling thread's looper, the main thread here since this runs
        // from a click, so the dismissal also runs on the UI thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                LoadingDialog.getInstance().Dismiss();
            }
        }, 2000);

    }
    /**
     * Takes the text between the first and second comma of a data URI, so
     * "data:image/svg+xml;base64,<payload>" yields <payload>, decodes it as Base64 and renders the
     * SVG at its declared size. The decode sits outside the try, so a value with no comma or bad
     * Base64 throws to the caller, where onResume's catch absorbs it.
     */
    private Bitmap decodeSvgToBitmap(String base64Data) {
        // 解码Base64数据
        byte[] svgData = Base64.decode(base64Data.split(",")[1], Base64.DEFAULT);

        try {
            SVG svg = SVG.getFromString(new String(svgData));
            // Sizes are truncated to int; a document whose width or height comes out zero or
            // negative makes createBitmap throw, and the catch turns that into a null return.
            Bitmap bitmap = Bitmap.createBitmap((int) svg.getDocumentWidth(),
                    (int) svg.getDocumentHeight(),
                    Bitmap.Config.ARGB_8888);
            svg.renderToCanvas(new Canvas(bitmap));
            return bitmap;
        } catch (Exception e) {
            Log.e("SvgUtils", "Error parsing SVG", e);
            return null;
        }
    }
}
