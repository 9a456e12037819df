/*
 * A single shared OkHttp client that sends asynchronous requests to the endpoints in Api. Every
 * method queues its call with enqueue, so results arrive on OkHttp's background threads through
 * the caller's Callback. The login token is read from the userinfo JSON stored in SPUtils. Get and
 * the upload method send it as a header, while PostBody sends it as a form field. SyncMeshData
 * chains a mesh query from the SDK into a PostBody to Api.updateFamily.
 */
package com.brinovia.feasyhome.api;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.EncodeUtils;
import com.blankj.utilcode.util.SPUtils;
import com.brinovia.feasyhome.logic.FamilyModelFactory;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import no.nordicsemi.android.mesh.MeshNetwork;
import no.nordicsemi.android.mesh.fsdk.FscMeshNetworkCallback;
import no.nordicsemi.android.mesh.fsdk.FscMeshSdk;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class RequestOkhttp {
    public static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");
    public OkHttpClient okHttpClient;
    /**
     * Declared volatile so that a thread which sees a non-null instance also sees the fully built
     * client inside it.
     */
    private static volatile RequestOkhttp instance;


    public static RequestOkhttp getInstance() {
        if (instance == null) {
            synchronized (RequestOkhttp.class) {
                // This second check, made under the lock, stops two threads that both saw null
                // from each creating a client. The outer check skips locking once a client exists.
                if (instance == null) {
                    instance = new RequestOkhttp();
                }
            }
        }
        return instance;
    }


    /**
     * Uses HTTP/1.1 only. callTimeout caps the whole call, so a slow connect plus a slow read
     * still ends after 120 seconds in total, not 120 seconds each.
     */
    private RequestOkhttp() {
        //创建okHttpClient对象
        okHttpClient = new OkHttpClient().newBuilder()
                .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                .connectTimeout(120, TimeUnit.SECONDS)//设置连接超时时间
                .readTimeout(120, TimeUnit.SECONDS)//设置读取超时时间
                .writeTimeout(120, TimeUnit.SECONDS)//设置写入超时时间
                .callTimeout(120, TimeUnit.SECONDS)//设置请求超时时间
                .build();
    }


    //Get请求
    public void Get(String url, Callback callback) {
        //创建一个Request
        Request.Builder builder = new Request.Builder();
        // When no userinfo is stored, the request goes out without a token header.
        if (!TextUtils.isEmpty(SPUtils.getInstance().getString("userinfo", ""))) {
            builder.addHeader("token", JSON.parseObject(SPUtils.getInstance().getString("userinfo", "")).getString("token"));

        }
        Request request = builder
                .url(url)
                .build();
        //new call
        Call call = okHttpClient.newCall(request);
        //请求加入调度
        call.enqueue(callback);
    }

    //Post请求，数据放到body中
    public void PostBody(String url, FormBody.Builder builder, Callback callback) {
        // The token is appended to the caller's own builder, so posting twice with the same
        // builder sends two token fields.
        if (!TextUtils.isEmpty(SPUtils.getInstance().getString("userinfo", ""))) {
            builder.add("token", JSON.parseObject(SPUtils.getInstance().getString("userinfo", "")).getString("token"));

        }

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.post(builder.build());

        Request request = requestBuilder
                .url(url)
                .build();
        //new call
        Call call = okHttpClient.newCall(request);
        //请求加入调度
        call.enqueue(callback);
    }

    //地址拼接
    public String getUrl(String url, Map<String, ?> map) {
        // HttpUrl.parse returns null for a malformed or non-http(s) url, which makes this line
        // throw NullPointerException.
        HttpUrl.Builder builder = HttpUrl.parse(url).newBuilder();
        if (map != null && map.size() > 0) {
            for (String s : map.keySet()) {
                // Each value is cast to String, so a non-String value throws ClassCastException.
                // Names and values are percent-encoded; for example, {"id":"5"} on RoomList yields
                // RoomList + "?id=5".
                builder.addQueryParameter(s, (String) map.get(s));
            }

        }

        return builder.build().toString();
    }

    private final MediaType MEDIA_TYPE_FILE = MediaType.parse("application/octet-stream");

    /**
     * Unlike Get and PostBody, this reads the token without an emptiness check. It expects a
     * userinfo entry holding a token to be stored already.
     */
    public void uploadFileWithTokenInHeader(String url, File file, Callback callback) {
        // 创建一个 MultipartBody 对象，用于封装文件数据
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), RequestBody.create(file, MEDIA_TYPE_FILE))
                .build();

        // 创建一个请求对象，并在 header 中携带 token
        Request request = new Request.Builder()
                .url(url)
                .header("token",JSON.parseObject(SPUtils.getInstance().getString("userinfo", "")).getString("token"))
                .post(requestBody)
                .build();

        Call call = okHttpClient.newCall(request);
        //请求加入调度
        call.enqueue(callback);

    }

    public void SyncMeshData(){
        // The catch only sees exceptions thrown before QueryMeshNetwork returns, such as while
        // reading the current network's UUID. Failures inside the callback reach it only if the
        // SDK calls back synchronously.
        try {
            FscMeshSdk.getApi2().QueryMeshNetwork(FscMeshSdk.getApi2().getMeshNetwork().getMeshUUID(), new FscMeshNetworkCallback() {
                @Override
                public void onMeshNetwork(MeshNetwork meshNetwork) {
                    Log.e("vvvv", "===========同步Mesh网络数据========="+meshNetwork.getNodes().size());
                    JSONObject meshNetworkJson = JSON.parseObject(FscMeshSdk.getApi2().exportMeshNetwork(meshNetwork));
                    FormBody.Builder builder = new FormBody.Builder();
                    builder.add("networkId",meshNetwork.getMeshUUID());
                    builder.add("family_str", FamilyModelFactory.getInstance().getFamilyModel().getCurrent_familyBean().getValue().getFamily_str());
                    // Base64 output is ASCII, so the platform charset used by new String does not
                    // alter it.
                    builder.add("networkData",new String(EncodeUtils.base64Encode(meshNetworkJson.toJSONString())));

                    PostBody(Api.updateFamily, builder, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e("vvvv", "======数据同步失败！========");
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // body().string() reads and closes the body, so the body can be read
                            // only once.
                            Log.e("vvvv", "======数据同步结果========"+response.body().string());
                        }
                    });

                }

            });
        }catch (Exception e){
            Log.e("vvvv", "======数据同步失败！========"+e.toString());
        }
    }

}
