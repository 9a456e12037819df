/*
 * Shows a QR code that invites another user into the family passed in as "familyBean", using data
 * fetched from the server. getQr posts the family id and the current auth_type, then on the main
 * thread fills in the inviter's name and avatar and encodes the returned data object as the QR
 * image. A code other than 1 shows the server's message, and dismissing that message closes the
 * screen. The share popup switches auth_type between "member" and "manage" and fetches again,
 * while refresh fetches again with the current type. All UI work after a request is posted through
 * handler, and onDestroy clears whatever it still holds.
 */
package com.brinovia.feasyhome.ui;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.BarUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.caverock.androidsvg.SVG;
import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.api.Api;
import com.brinovia.feasyhome.api.RequestOkhttp;
import com.brinovia.feasyhome.base.BaseActivity;
import com.brinovia.feasyhome.bean.FamilyBean;
import com.brinovia.feasyhome.ui.dialog.LoadingDialog;
import com.brinovia.feasyhome.ui.dialog.TipsDialogOne;
import com.mylhyl.zxing.scanner.encode.QREncode;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;

public class ShareQrcodeActivity extends BaseActivity {
    private View view_status;
    private RelativeLayout rela_back;
    private ImageView img_qr,img_head;
    private LinearLayout line_bg,line_refresh;
    private FamilyBean familyBean;
    private PopupWindow share_pop;
    private TextView txt_tips1;
    private RelativeLayout rela_share;
    /**
     * Access level sent with each request. It starts as member and only the share popup changes
     * it, so a refresh keeps the last choice.
     */
    private String auth_type="member";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BarUtils.transparentStatusBar(this);
        BarUtils.setStatusBarLightMode(this,true);
        setContentView(R.layout.shareqrcodeactiviy);

        view_status=findViewById(R.id.view_status);
        ViewGroup.LayoutParams layoutParams=view_status.getLayoutParams();
        layoutParams.height= BarUtils.getStatusBarHeight();
        view_status.setLayoutParams(layoutParams);

        familyBean= (FamilyBean) getIntent().getSerializableExtra("familyBean");

        rela_back=findViewById(R.id.rela_back);
        rela_back.setOnClickListener(listener);

        img_head=findViewById(R.id.img_head);
        img_qr=findViewById(R.id.img_qr);

        line_refresh=findViewById(R.id.line_refresh);
        line_refresh.setOnClickListener(listener);

        txt_tips1=findViewById(R.id.txt_tips1);
        line_bg=findViewById(R.id.line_bg);

        rela_share=findViewById(R.id.rela_share);
        rela_share.setOnClickListener(listener);

        // The first request is delayed by 200 ms. It shows the loading dialog, as refresh and both
        // popup choices also do, and getQr dismisses that dialog on failure and on every response.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LoadingDialog.getInstance().Show(ShareQrcodeActivity.this,"获取数据...");
                getQr(auth_type);
            }
        },200);
    }
    /**
     * The handler is created while the activity is constructed on the main thread, so runnables
     * posted from network callbacks run on the UI thread.
     */
    Handler handler=new Handler();
    View.OnClickListener listener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v==rela_back){
                // share_pop stays null until the popup has been shown once.
                if (share_pop!=null){
                    share_pop.dismiss();
                }
                finish();
            }else  if (v==line_refresh){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.getInstance().Show(ShareQrcodeActivity.this,"获取数据...");
                        getQr(auth_type);
                    }
                });
            }else if (v==rela_share){
                ShowSharePop();
            }
        }
    };
    /**
     * Requests a share QR for familyBean with the given access type and updates the screen from
     * the reply. The body is read as a string on OkHttp's callback thread and captured for a
     * runnable posted to handler, because views may only be touched on the main thread. familyBean
     * must be non-null, since its id is read while building the form.
     */
    private void getQr(String type) {
        FormBody.Builder builder =new FormBody.Builder();
        builder.add("auth_type",type);
        builder.add("family_id",familyBean.getId()+"");
        RequestOkhttp.getInstance().PostBody(Api.shareQrcode, builder, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure only closes the loading dialog. Any QR already shown stays on
                // screen.
                LoadingDialog.getInstance().Dismiss();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String body = response.body().string();
                Log.e("vvv","=======获取二维码内容==========");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is dismissed before parsing, so it closes even when the reply
                        // is not the expected JSON.
                        LoadingDialog.getInstance().Dismiss();
                        try {
                            JSONObject jsonObject= JSON.parseObject(body);
                            // A code of 1 counts as success. data must then contain a userInfo
                            // object with avatar and nickname.
                            if (jsonObject.getIntValue("code")==1){
                                JSONObject qr_data=jsonObject.getJSONObject("data");
                                JSONObject userinfo=qr_data.getJSONObject("userInfo");
                                String avatar=userinfo.getString("avatar");
                                String nickname=userinfo.getString("nickname");
                                txt_tips1.setText("来自\""+nickname+"\"的邀请\n授权后可以使用\""+nickname+"\"的所有设备");
                                // An avatar containing svg+xml is treated as an inline data URI
                                // and rendered locally. Any other value is appended to the app
                                // server's base address and loaded by URL. Both are cropped to a
                                // circle.
                                if (avatar.indexOf("svg+xml")!=-1){
                                    Bitmap bitmap=decodeSvgToBitmap(avatar);
                                    Glide.with(ShareQrcodeActivity.this).asBitmap()
                                            .load(bitmap)
                                            .apply(RequestOptions.circleCropTransform())
                                            .into(img_head);
                                }else{
                                    Glide.with(ShareQrcodeActivity.this)
                                            .load(Api.FeasyHomeServer+avatar)
                                            .apply(RequestOptions.circleCropTransform())
                                            .into(img_head);
                                }
                                // The whole data object, serialized again as JSON, becomes the QR
                                // content, so whatever the server returns in data is what a
                                // scanner reads.
                                Bitmap bitmap=new QREncode.Builder(ShareQrcodeActivity.this)
                                        .setContents(qr_data.toJSONString())
                                        .build()
                                        .encodeAsBitmap();
                                Glide.with(ShareQrcodeActivity.this).asBitmap()
                                        .load(bitmap)
                                        .into(img_qr);
                            }else{
                                // For any other code the server's msg is shown. Closing the
                                // dialog, whether with its button or otherwise, finishes this
                                // screen through the dismiss listener.
                                TipsDialogOne tipsDialogOne=new TipsDialogOne(ShareQrcodeActivity.this);
                                tipsDialogOne.show();
                                tipsDialogOne.txt_title.setText(jsonObject.getString("msg"));
                                tipsDialogOne.txt_cancler.setText("好的");
                                tipsDialogOne.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        finish();
                                    }
                                });
                                tipsDialogOne.txt_cancler.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        tipsDialogOne.dismiss();
                                    }
                                });
                            }
                        }catch (Exception e){
                        }
                    }
                });

            }
        });
    }
    /**
     * Builds a new full-screen popup on each call and shows it at the bottom of the window,
     * anchored via line_bg. Both choices set auth_type, close the popup and queue a new request,
     * while cancel only closes it. share_pop is assigned after the listeners are attached, but
     * they read it only when clicked, and by then it holds this popup. The popup takes no focus,
     * and outside touches do not dismiss it.
     */
    private void ShowSharePop() {
        View view= LayoutInflater.from(this).inflate(R.layout.share_pop,null);
        TextView txt_shiyong=view.findViewById(R.id.txt_shiyong);
        TextView txt_guanli=view.findViewById(R.id.txt_guanli);
        TextView txt_cancler=view.findViewById(R.id.txt_cancler);
        RelativeLayout rela_pop_bg=view.findViewById(R.id.rela_pop_bg);
        // An alpha of 100 out of 255 makes the popup's backdrop partly see-through.
        rela_pop_bg.getBackground().setAlpha(100);

        txt_shiyong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                auth_type="member";
                share_pop.dismiss();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.getInstance().Show(ShareQrcodeActivity.this,"获取数据...");
                        getQr(auth_type);
                    }
                });
            }
        });
        txt_guanli.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                auth_type="manage";
                share_pop.dismiss();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.getInstance().Show(ShareQrcodeActivity.this,"获取数据...");
                        getQr(auth_type);
                    }
                });
            }
        });
        txt_cancler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share_pop.dismiss();
            }
        });
        share_pop=new PopupWindow(view,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        share_pop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        share_pop.setAnimationStyle(R.style.PopupAnimation);
        share_pop.setFocusable(false);
        share_pop.setOutsideTouchable(false);
        share_pop.setElevation(3.f);
        share_pop.showAtLocation(line_bg, Gravity.BOTTOM,0,0);
    }

    /**
     * Dismisses any open popup as the screen is left.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (share_pop!=null){
            share_pop.dismiss();
        }
        finish();
    }

    /**
     * Renders an SVG data URI into a bitmap sized to the SVG's document width and height. It
     * decodes the text between the first and second comma from Base64, which is the whole payload
     * when there is only one comma. Errors raised while parsing or rendering the SVG are logged
     * and yield null.
     */
    private Bitmap decodeSvgToBitmap(String encodedSvg) {

        String svgBase64 = encodedSvg.split(",")[1];
        byte[] imageBytes = Base64.decode(svgBase64, Base64.DEFAULT);
        try {
            SVG svg = SVG.getFromString(new String(imageBytes));
            Bitmap bitmap = Bitmap.createBitmap((int) svg.getDocumentWidth(), (int) svg.getDocumentHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            svg.renderToCanvas(canvas);
            return bitmap;
        } catch (Exception e) {
            Log.e("SvgUtils", "Error parsing SVG", e);
            return null;
        }

    }

    private Bitmap base64ToBitmap(String base64String) {
        if (base64String.contains(",")) {
            base64String = base64String.split(",")[1];
        }
        byte[] decodedBytes = Base64.decode(base64String, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }

    /**
     * Removes the delayed first request and any UI updates still queued at this point, so they do
     * not run against a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }
}
