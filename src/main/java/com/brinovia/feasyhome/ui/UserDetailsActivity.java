/*
 * Shows the signed-in user's profile and lets the user rename themselves, replace the avatar, log
 * out or delete the account. The profile comes from a JSON string cached under the "userinfo" key
 * of SPUtils. onCreate reads that string to fill the views, and the nickname and avatar calls
 * rewrite it after the server confirms a change. A single click listener sends each row to its
 * action. An avatar change runs in a fixed order: storage permission, a confirm dialog, the system
 * picker, an upload that returns a url, then a modifyUserInfo call with that url. OkHttp replies
 * arrive off the main thread, and the shared handler carries most UI work back to it until
 * onDestroy clears it.
 */
package com.brinovia.feasyhome.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ActivityUtils;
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
import com.brinovia.feasyhome.base.BaseActivity;
import com.brinovia.feasyhome.ui.dialog.DelDialog;
import com.brinovia.feasyhome.ui.dialog.LoadingDialog;
import com.brinovia.feasyhome.ui.dialog.SingleInputDialog;
import com.brinovia.feasyhome.ui.dialog.TipsDialogOne;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.permission.PermissionLists;
import com.hjq.permissions.permission.base.IPermission;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Response;

public class UserDetailsActivity extends BaseActivity {
    /**
     * Spacer at the top of the layout. onCreate sets its height to the status bar height because
     * the status bar is made transparent and the content starts beneath it.
     */
    private View view_status;
    private RelativeLayout rela_back;
    private RelativeLayout rela_nickname;
    private ImageView img_head;
    /**
     * The click rows are kept as fields because the shared listener tells them apart by comparing
     * object identity against these references.
     */
    private RelativeLayout rela_loginout;
    private RelativeLayout rela_zhuxiao;
    /**
     * Filled from the cache in onCreate and set again by ChangeNickName after the server accepts a
     * new name.
     */
    private TextView txt_nickname;
    private TextView txt_phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BarUtils.transparentStatusBar(this);
        // Light mode asks for dark status bar icons so they stay visible over the transparent bar.
        BarUtils.setStatusBarLightMode(this,true);
        setContentView(R.layout.userdetailactivity);

        view_status = findViewById(R.id.view_status);
        ViewGroup.LayoutParams layoutParams = view_status.getLayoutParams();
        // BarUtils reports the height in pixels, which is the unit LayoutParams.height expects.
        layoutParams.height = BarUtils.getStatusBarHeight();
        view_status.setLayoutParams(layoutParams);

        rela_back = findViewById(R.id.rela_back);
        rela_back.setOnClickListener(listener);

        rela_loginout = findViewById(R.id.rela_loginout);
        rela_loginout.setOnClickListener(listener);

        rela_nickname = findViewById(R.id.rela_nickname);
        rela_nickname.setOnClickListener(listener);

        img_head = findViewById(R.id.img_head);
        img_head.setOnClickListener(listener);

        txt_nickname = findViewById(R.id.txt_nickname);
        txt_phone = findViewById(R.id.txt_phone);

        rela_zhuxiao = findViewById(R.id.rela_zhuxiao);
        rela_zhuxiao.setOnClickListener(listener);

        //初始化
        if(!TextUtils.isEmpty(SPUtils.getInstance().getString("userinfo",""))){
            // Runs only when the cached string is non-empty. Logout and account deletion store an
            // empty string, so after either one the views keep their layout values.
            JSONObject jsonObject = JSON.parseObject( SPUtils.getInstance().getString("userinfo"));
            txt_phone.setText(jsonObject.getString("mobile"));
            txt_nickname.setText(jsonObject.getString("nickname"));
            // The avatar load waits 500 ms on the shared handler. If the screen closes first,
            // onDestroy removes this runnable before it runs.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Any avatar value that contains "svg" anywhere is treated as an inline data
                    // URI and rendered locally. Any other value is a path relative to the server:
                    // a value "/a.png" loads Api.FeasyHomeServer + "/a.png".
                    if(jsonObject.getString("avatar").indexOf("svg")!=-1){
                        //svg头像
                        Glide.with(UserDetailsActivity.this).asBitmap()
                                .load(decodeSvgToBitmap(jsonObject.getString("avatar")))
                                .apply(RequestOptions.circleCropTransform())
                                .into(img_head);
                    }else{
                        Glide.with(UserDetailsActivity.this).load(Api.FeasyHomeServer+jsonObject.getString("avatar")).apply(RequestOptions.circleCropTransform()).into(img_head);
                        Log.e("vvvv","======加载头像==1=="+Api.FeasyHomeServer+jsonObject.getString("avatar"));
                    }
                    img_head.requestFocus();
                }
            },500);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Created while the activity is being constructed on the main thread, so runnables posted to
     * it from OkHttp callbacks run on the UI thread. onDestroy clears every pending runnable.
     */
    Handler handler = new Handler();
    /**
     * Posts an empty form to Api.deleteUser behind a loading dialog. On a reply with code 1 it
     * clears the cached profile, opens LoginActivity, and finishes both this screen and
     * MainActivity. Any other code shows the server's msg. A network failure only closes the
     * dialog and shows no message.
     */
    private void zhuxiao() {
        LoadingDialog.getInstance().Show(this,"正在注销...");
        FormBody.Builder builder = new FormBody.Builder();
        RequestOkhttp.getInstance().PostBody(Api.deleteUser,builder, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                LoadingDialog.getInstance().Dismiss();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                LoadingDialog.getInstance().Dismiss();
                // An OkHttp body can be read only once, so its text is kept in str and used later
                // inside the posted runnable.
                String str = response.body().string();
                Log.e("vvv","========注销账户========="+str);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = JSON.parseObject(str);
                            if(jsonObject.getIntValue("code")==1){
                                // The third argument makes SPUtils write with commit, so the empty
                                // value is saved before LoginActivity starts. An empty value is
                                // what onCreate's isEmpty check skips.
                                SPUtils.getInstance().put("userinfo","",true);
                                startActivity(new Intent(UserDetailsActivity.this,LoginActivity.class));
                                finish();
                                // MainActivity is finished as well, so it does not stay in the
                                // back stack under the login screen.
                                ActivityUtils.finishActivity(MainActivity.class);
                            }else {
                                ToastUtils.showLong(jsonObject.getString("msg"));
                            }
                        }catch (Exception e){

                        }
                    }
                });
            }
        });
    }

    /**
     * Kept as a field so onActivityResult and ChangeHeader can close it if it is still showing.
     * Each ChangePic call replaces it.
     */
    DelDialog changePicDialog;
    /**
     * Request code that onActivityResult checks to recognise the gallery result.
     */
    private static final int PICK_IMAGE_REQUEST = 1; // 选择图片请求
    /**
     * Shows a yes/no dialog. On yes it checks the storage permission again and, only if it is
     * granted, opens the system picker for images on external storage. Without the permission, the
     * yes button just closes the dialog.
     */
    private void ChangePic(){
       changePicDialog = new DelDialog(UserDetailsActivity.this);
        changePicDialog.show();
        changePicDialog.txt_title.setText("是否修改头像");
        changePicDialog.txt_cancler.setText("取消");
        changePicDialog.txt_del.setText("是");
        changePicDialog.txt_cancler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePicDialog.dismiss();
            }
        });
        changePicDialog.txt_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePicDialog.dismiss();
                if (XXPermissions.isGrantedPermission(UserDetailsActivity.this, PermissionLists.getReadExternalStoragePermission())) {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, PICK_IMAGE_REQUEST);
                }
            }
        });
    }

    /**
     * Requests the storage permission. If the denied list is empty, it continues to ChangePic. If
     * the permission is denied and marked do-not-ask-again, it offers a dialog that opens this
     * app's system settings page. A plain denial does nothing, so the user can tap the avatar to
     * be asked again.
     */
    private void GetPicPermiss(){
        XXPermissions.with(this)
                .permission(PermissionLists.getReadExternalStoragePermission())
                .request(new OnPermissionCallback() {
                    @Override
                    public void onResult(List<IPermission> grantedList, List<IPermission> deniedList) {
                        if (deniedList.isEmpty()) {
                            //申请成功
                            ChangePic();
                        }else {
                            // 判断请求失败的权限是否被用户勾选了不再询问的选项
                            boolean doNotAskAgain = XXPermissions.isDoNotAskAgainPermissions(UserDetailsActivity.this, deniedList);
                            if (doNotAskAgain) {
                                new AlertDialog.Builder(UserDetailsActivity.this).setMessage("需要“存储”权限，去设置一下吧!").setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface di,int whichButton){
                                        // Opens the details settings page of the package named
                                        // here, so the string must match the app's package for the
                                        // user to land on the right page.
                                        Intent intent =IntentUtils.getLaunchAppDetailsSettingsIntent("com.brinovia.feasyhome");
                                        startActivity(intent);
                                        di.dismiss();
                                    }
                                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface di,int whichButton){
                                        di.dismiss();
                                    }
                                }).show();
                            }
                        }
                    }
                });
    }

    /**
     * Any result that returns to this activity closes the confirm dialog if it is still up. Only a
     * successful pick with non-null data and a non-null Uri goes on. Every other outcome,
     * including a cancelled picker or a different request code, shows the choose-a-photo toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(changePicDialog!=null && changePicDialog.isShowing()){
            changePicDialog.dismiss();
        }
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null) {
            Uri selectedImageUri = data.getData();
            if (selectedImageUri != null) {
                // The path may be null, for example when the query throws. Then nothing is
                // uploaded and the user is asked to choose a photo again.
                String picturePath = getImageRealPathFromUri(selectedImageUri); // 获取图片路径的方法
                Log.e("vvvv","=======照片路径======"+picturePath);
                if (picturePath == null) {
                    ToastUtils.showLong("请选择照片！");
                    return;
                }

                // The loading dialog opened here stays up across both requests. The upload
                // callback closes it only on failure or a non-1 code. On success, ChangeHeader
                // closes it after the second reply.
                LoadingDialog.getInstance().Show(UserDetailsActivity.this,"正在上传...");
                RequestOkhttp.getInstance().uploadFileWithTokenInHeader(Api.upload,new File(picturePath), new Callback() {
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        Log.e("vvvv","=======onFailure======"+e.toString());
                        LoadingDialog.getInstance().Dismiss();
                        ToastUtils.showShort("上传失败-网络异常1");
                    }

                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                        String str = response.body().string();
                        Log.e("vvvv","======onResponse============"+str);
                        try {
                            JSONObject jsonObject = JSON.parseObject(str);
                            // Code 1 means the upload succeeded. data.url is the server path that
                            // ChangeHeader saves into the profile and later appends to
                            // Api.FeasyHomeServer.
                            if(jsonObject.getIntValue("code")==1){
                                JSONObject data = jsonObject.getJSONObject("data");
                                ChangeHeader(data.getString("url"));//修改用户头像接口
                            }else {
                                LoadingDialog.getInstance().Dismiss();
                                ToastUtils.showShort(jsonObject.getString("msg"));
                            }
                        }catch (Exception e){
                            LoadingDialog.getInstance().Dismiss();
                            ToastUtils.showShort("上传失败-网络异常2");
                        }
                    }
                });
            } else {
                ToastUtils.showLong("请选择照片！");
            }
        } else {
            ToastUtils.showLong("请选择照片！");
        }
    }

    // 根据Uri获取图片路径
    private String getImageRealPathFromUri(Uri uri) {
        String result = null;
        if (uri == null) {
            return result;
        }

        try {
            String[] projection = { MediaStore.Images.Media.DATA };
            Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // getColumnIndexOrThrow throws when the provider does not expose DATA, and the
                    // catch below turns that into a null result.
                    int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    result = cursor.getString(columnIndex);
                }
                cursor.close();
            }
            if (result == null) {
                result = uri.getPath();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * Posts an empty form to Api.logout. Any HTTP reply, whatever its body says, shows a
     * one-button dialog whose button clears the cached profile and returns to LoginActivity. A
     * network failure does nothing, so the user stays on this screen.
     */
    private void LoginOut(){
        //退出登录
        FormBody.Builder builder = new FormBody.Builder();
        RequestOkhttp.getInstance().PostBody(Api.logout,builder, new Callback() {
            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The body is read here only for logging, and reading it consumes it.
                Log.e("vvvv","=========登出======"+response.body().string());
                // Uses runOnUiThread where the other calls use handler. Both run on the main
                // thread, but only the handler's pending posts are removed in onDestroy.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TipsDialogOne tipsDialogOne = new TipsDialogOne(UserDetailsActivity.this);
                        tipsDialogOne.show();
                        tipsDialogOne.txt_title.setText("退出登录成功。");
                        tipsDialogOne.txt_cancler.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                tipsDialogOne.dismiss();
                                SPUtils.getInstance().put("userinfo","",true);
                                startActivity(new Intent(UserDetailsActivity.this,LoginActivity.class));
                                finish();
                                ActivityUtils.finishActivity(MainActivity.class);
                            }
                        });
                    }
                });
            }

            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {

            }
        });
    }

    /**
     * One listener serves every clickable row and matches the clicked view by identity against the
     * fields. A new row needs both a setOnClickListener call in onCreate and a branch here.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(view == rela_back){
                finish();
            }else if(view == rela_loginout){
                LoginOut();
            } else if (view == rela_nickname) {
                SingleInputDialog singleInputDialog = new SingleInputDialog(UserDetailsActivity.this);
                singleInputDialog.show();
                singleInputDialog.edit_name.setHint("请输入新的昵称");
                singleInputDialog.txt_title.setText("修改昵称");
                singleInputDialog.txt_cancler.setText("取消");
                singleInputDialog.txt_ok.setText("确认");
                singleInputDialog.txt_cancler.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        singleInputDialog.dismiss();
                    }
                });
                singleInputDialog.txt_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Rejects an empty entry and any entry shorter than 2 characters: "a"
                        // (length 1) is refused, while "ab" is sent. Whitespace is not trimmed, so
                        // two spaces pass both checks.
                        if (TextUtils.isEmpty(singleInputDialog.edit_name.getText().toString())) {
                            ToastUtils.showShort("请输入新的昵称！");
                        }else if (singleInputDialog.edit_name.getText().toString().length()<2) {
                            ToastUtils.showShort("新的昵称太短！");
                        }else {
                            singleInputDialog.dismiss();
                            // ChangeNickName closes this loading dialog in both its failure path
                            // and its reply path.
                            LoadingDialog.getInstance().Show(UserDetailsActivity.this,"正在修改...");
                            ChangeNickName(singleInputDialog.edit_name.getText().toString());//修改用户昵称接口
                        }
                    }
                });

            } else if (view == img_head) {
                // If the permission is already granted, the confirm dialog opens at once.
                // Otherwise an explanation dialog leads to GetPicPermiss.
                if (XXPermissions.isGrantedPermission(UserDetailsActivity.this, PermissionLists.getReadExternalStoragePermission())) {
                    ChangePic();
                }else {
                    new AlertDialog.Builder(UserDetailsActivity.this).setMessage("更换头像需要“存储”权限！").setPositiveButton("申请", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface di,int whichButton){
                            GetPicPermiss();
                            di.dismiss();
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface di,int whichButton){
                            di.dismiss();
                        }
                    }).show();
                }
            } else if (view == rela_zhuxiao) {
                // Account deletion sits behind a confirm dialog, and only its confirm button calls
                // zhuxiao.
                DelDialog delDialog = new DelDialog(UserDetailsActivity.this);
                delDialog.show();
                delDialog.txt_title.setText("确定注销账户!");
                delDialog.txt_cancler.setText("取消");
                delDialog.txt_del.setText("确定");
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
                        zhuxiao();
                    }
                });
            }
        }
    };

    //更换昵称
    private void ChangeNickName(String newnickname){
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("type","nickname");
        builder.add("nickname",newnickname);
        RequestOkhttp.getInstance().PostBody(Api.modifyUserInfo,builder, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                LoadingDialog.getInstance().Dismiss();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String str = response.body().string();
                Log.e("vvvv","===========更改nickname==========="+str);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.getInstance().Dismiss();
                        try {
                            JSONObject jsonObject = JSON.parseObject(str);
                            if(jsonObject.getIntValue("code")==1){
                                //成功
                                JSONObject userinfo =  JSON.parseObject( SPUtils.getInstance().getString("userinfo"));
                                userinfo.put("nickname",newnickname);
                                SPUtils.getInstance().put("userinfo",userinfo.toString(),true);
                                txt_nickname.setText(newnickname);
                            }
                            ToastUtils.showLong(jsonObject.getString("msg"));
                        }catch (Exception ignored){

                        }

                    }
                });

            }
        });
    }

    //更改头像
    private void ChangeHeader(String img_url){
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("type","avatar");
        builder.add("avatar",img_url);
        RequestOkhttp.getInstance().PostBody(Api.modifyUserInfo,builder, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                LoadingDialog.getInstance().Dismiss();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String str = response.body().string();
                Log.e("vvvv","===========更改头像==========="+str);
                try {
                    JSONObject jsonObject = JSON.parseObject(str);
                    if(jsonObject.getIntValue("code")==1){
                        //成功
                        ToastUtils.showShort(jsonObject.getString("msg"));
                        JSONObject userinfo =  JSON.parseObject( SPUtils.getInstance().getString("userinfo"));
                        // Stores the relative url, which is the form onCreate's non-SVG branch
                        // expects when it adds the Api.FeasyHomeServer prefix.
                        userinfo.put("avatar",img_url);
                        SPUtils.getInstance().put("userinfo",userinfo.toString(),true);
                        if(changePicDialog!=null){
                            changePicDialog.dismiss();
                        }
                    }
                }catch (Exception ignored){

                }
                // Reached on success, on a non-1 code and on a parse error alike, so the loading
                // dialog from onActivityResult closes whenever the body could be read.
                LoadingDialog.getInstance().Dismiss();
                // The reload is scheduled for every reply whose body was read, not only for code
                // 1. It shows the image at Api.FeasyHomeServer plus img_url.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A reply that comes after onDestroy posts this to the cleared handler.
                        if (isDestroyed()) {
                            return;
                        }
                        Glide.with(UserDetailsActivity.this).load(Api.FeasyHomeServer+img_url).apply(RequestOptions.circleCropTransform()).into(img_head);
                        Log.e("vvvv","======加载头像==2=="+Api.FeasyHomeServer+img_url);
                        img_head.requestFocus();
                    }
                },500);

            }
        });
    }

    /**
     * Takes a data URI of the form "<header>,<base64 body>" and decodes only the part after the
     * first comma. Input with no comma, bad base64 or a malformed SVG returns null.
     */
    private Bitmap decodeSvgToBitmap(String svgBase64) {
        try {
            // split(",")[1] takes the text between the first and second comma. Input with no comma
            // throws ArrayIndexOutOfBoundsException here, which the catch handles.
            String dataPart = svgBase64.split(",")[1];
            byte[] svgData = Base64.decode(dataPart,Base64.DEFAULT);
            // The decoded bytes become a String in the platform default charset before the SVG
            // library parses them.
            SVG svg = SVG.getFromString(new String(svgData));
            Bitmap bitmap = Bitmap.createBitmap((int) svg.getDocumentWidth(), (int) svg.getDocumentHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            svg.renderToCanvas(canvas);
            return bitmap;
        } catch (Exception e) {
            Log.e("SvgUtils", "Error parsing SVG", e);
            return null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the delayed avatar loads and any posted reply handlers, so none of them touch
        // the views after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
    }
}
