/*
 * Reads the scanned share data from the intent, shows the inviting user's nickname and avatar, and
 * on confirm posts the share_id to the joinFamily endpoint. A successful join starts a reload of
 * the family list, which stores the list in the shared FamilyModel and then closes the screen
 * whether or not the reload worked. A refused join shows the server's message and keeps the screen
 * open. The loading dialog opened on confirm stays up across both requests and is closed on each
 * path that ends the flow. Request callbacks move to the main thread through handler, which
 * onDestroy clears.
 */
package com.brinovia.feasyhome.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.api.Api;
import com.brinovia.feasyhome.api.RequestOkhttp;
import com.brinovia.feasyhome.base.BaseActivity;
import com.brinovia.feasyhome.bean.FamilyBean;
import com.brinovia.feasyhome.logic.FamilyModelFactory;
import com.brinovia.feasyhome.ui.dialog.LoadingDialog;
import com.brinovia.feasyhome.ui.dialog.TipsDialogOne;
import com.caverock.androidsvg.SVG;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;

/**
 * Screen opened from a scanned share code ("str_data": the data object of appShareQrcode). It
 * shows who invites and joins the family by the code's share_id; after joining, the family list
 * is reloaded into the shared model and the screen closes.
 */
public class JoinFamilyActivity extends BaseActivity {

    private View view_status;
    private RelativeLayout rela_back;
    private ImageView img_head;
    private TextView txt_nickname, txt_tips1, txt_conmit;
    /**
     * Taken from the scan data in onCreate and sent unchanged as the join request's only field.
     */
    private String share_id;
    Handler handler = new Handler();

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == rela_back) {
                finish();
            } else if (v == txt_conmit) {
                LoadingDialog.getInstance().Show(JoinFamilyActivity.this, "正在加入...");
                joinFamily();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BarUtils.transparentStatusBar(this);
        BarUtils.setStatusBarLightMode(this, true);
        setContentView(R.layout.joinfamilyactivity);

        view_status = findViewById(R.id.view_status);
        // The spacer takes the status bar height, because the bar is transparent.
        ViewGroup.LayoutParams layoutParams = view_status.getLayoutParams();
        layoutParams.height = BarUtils.getStatusBarHeight();
        view_status.setLayoutParams(layoutParams);
        rela_back = findViewById(R.id.rela_back);
        rela_back.setOnClickListener(listener);

        img_head = findViewById(R.id.img_head);
        txt_nickname = findViewById(R.id.txt_nickname);
        txt_tips1 = findViewById(R.id.txt_tips1);
        txt_conmit = findViewById(R.id.txt_conmit);
        txt_conmit.setOnClickListener(listener);

        // ScanQrActivity only checked that the text contains "share_id".
        JSONObject qr_data = JSON.parseObject(getIntent().getStringExtra("str_data"));
        // Only share_id is needed to join. userInfo is optional, and when it is absent the
        // nickname, invitation text and avatar keep their layout defaults.
        share_id = qr_data.getString("share_id");
        JSONObject userInfo = qr_data.getJSONObject("userInfo");
        if (userInfo != null) {
            String nickname = userInfo.getString("nickname");
            txt_nickname.setText(nickname);
            // The nickname goes in twice: once in the inviter line and once in the line about
            // whose devices become usable.
            txt_tips1.setText("来自\"" + nickname + "\"的邀请\n加入后可以使用\"" + nickname + "\"的所有设备");
            showAvatar(userInfo.getString("avatar"));
        }
    }

    /**
     * An "svg+xml" data URI is drawn locally; any other value is a path on FeasyHomeServer.
     */
    private void showAvatar(String avatar) {
        // A null or empty avatar leaves the image view as the layout set it.
        if (avatar == null || avatar.isEmpty()) {
            return;
        }
        // Any value that contains svg+xml is rendered here to a Bitmap and handed to Glide as that
        // bitmap; both branches apply the circle crop.
        if (avatar.indexOf("svg+xml") != -1) {
            Glide.with(this).asBitmap()
                    .load(decodeSvgToBitmap(avatar))
                    .apply(RequestOptions.circleCropTransform())
                    .into(img_head);
        } else {
            // Any other value is a relative path joined straight onto the server base, so /a.png
            // becomes FeasyHomeServer followed by /a.png.
            Glide.with(this)
                    .load(Api.FeasyHomeServer + avatar)
                    .apply(RequestOptions.circleCropTransform())
                    .into(img_head);
        }
    }

    /**
     * Decodes the base64 payload after the first comma, parses it as SVG and draws it at its
     * document size. A value with no comma gives indexOf -1, so substring starts at 0 and the
     * whole string is decoded. Returns null if parsing or rendering throws, for example for a
     * document of zero width, which Bitmap.createBitmap rejects.
     */
    private Bitmap decodeSvgToBitmap(String encodedSvg) {
        byte[] imageBytes = Base64.decode(encodedSvg.substring(encodedSvg.indexOf(',') + 1), Base64.DEFAULT);
        try {
            SVG svg = SVG.getFromString(new String(imageBytes));
            Bitmap bitmap = Bitmap.createBitmap((int) svg.getDocumentWidth(), (int) svg.getDocumentHeight(), Bitmap.Config.ARGB_8888);
            svg.renderToCanvas(new Canvas(bitmap));
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sends only share_id. On code 1 the loading dialog is left open for getFamilylist; any other
     * code closes it and shows the server's msg, and a transport failure only closes it.
     */
    private void joinFamily() {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("share_id", share_id);
        RequestOkhttp.getInstance().PostBody(Api.joinFamily, builder, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LoadingDialog.getInstance().Dismiss();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String str = response.body().string();
                Log.e("vvv", "=======加入家庭======" + str);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = JSON.parseObject(str);
                            if (jsonObject.getIntValue("code") == 1) {
                                ToastUtils.showShort("加入成功");
                                // The screen closes once the family list is reloaded.
                                getFamilylist();
                                // Returning here skips the dismiss and the error dialog below, so
                                // the loading dialog stays up through the reload.
                                return;
                            }
                            LoadingDialog.getInstance().Dismiss();
                            final TipsDialogOne tipsDialogOne = new TipsDialogOne(JoinFamilyActivity.this);
                            tipsDialogOne.show();
                            tipsDialogOne.txt_title.setText(jsonObject.getString("msg"));
                            tipsDialogOne.txt_cancler.setText("好的");
                            tipsDialogOne.txt_cancler.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    tipsDialogOne.dismiss();
                                }
                            });
                        } catch (Exception e) {
                            // A reply that does not parse closes the loading dialog with no
                            // message and leaves the screen open.
                            LoadingDialog.getInstance().Dismiss();
                        }
                    }
                });
            }
        });
    }

    /**
     * Loads the family list into the shared model as DevFragment does (an empty list is stored as
     * null); DevFragment's observer then selects the current family. Finishes either way.
     */
    private void getFamilylist() {
        // The join has already succeeded at this point, so a failed reload also closes the dialog
        // and the screen.
        RequestOkhttp.getInstance().PostBody(Api.FamilyList, new FormBody.Builder(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.getInstance().Dismiss();
                        finish();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String str = response.body().string();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = JSON.parseObject(str);
                            if (jsonObject.getIntValue("code") == 1) {
                                JSONArray jsonArray = jsonObject.getJSONArray("data");
                                ArrayList<FamilyBean> familyBeans = new ArrayList<>();
                                for (int i = 0; i < jsonArray.size(); i++) {
                                    FamilyBean familyBean = JSON.parseObject(jsonArray.getString(i), FamilyBean.class);
                                    // Elements that parse to null are skipped rather than added to
                                    // the list.
                                    if (familyBean != null) {
                                        familyBeans.add(familyBean);
                                    }
                                }
                                // Setting the value on the main thread notifies the active
                                // observers of familyBeans straight away; an empty list is stored
                                // as null, in line with the model's rule that null means no
                                // families.
                                FamilyModelFactory.getInstance().getFamilyModel().getFamilyBeans()
                                        .setValue(familyBeans.size() > 0 ? familyBeans : null);
                            }
                        } catch (Exception e) {
                        }
                        // Reached after a success, a code other than 1 or a parse error alike, so
                        // the screen always closes once the reload answers.
                        LoadingDialog.getInstance().Dismiss();
                        finish();
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes any replies still waiting to run, so they do not touch views or finish an
        // activity that is already destroyed.
        handler.removeCallbacksAndMessages(null);
    }
}
