package com.brinovia.feasyhome.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.EncodeUtils;
import com.blankj.utilcode.util.SPUtils;
import com.brinovia.feasyhome.api.Api;
import com.brinovia.feasyhome.light.StandInMeshDevice;
import com.brinovia.feasyhome.logic.FamilyModel;
import com.brinovia.feasyhome.logic.FamilyModelFactory;
import com.brinovia.feasyhome.server.FeasyHomeServer;
import com.brinovia.fscmeshlib.sdk.FMeshSDK;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import no.nordicsemi.android.mesh.MeshManagerApi;
import no.nordicsemi.android.mesh.MeshNetwork;
import no.nordicsemi.android.mesh.fsdk.Api2;
import no.nordicsemi.android.mesh.fsdk.ExtendedBluetoothDevice;
import no.nordicsemi.android.mesh.fsdk.FscMeshSdk;
import no.nordicsemi.android.mesh.fsdk.FscScancallback;
import no.nordicsemi.android.mesh.fsdk.ProvisioningCallback;
import no.nordicsemi.android.mesh.fsdk.SubscribeGroupCallback;
import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The Java screens against the server stand-in on 127.0.0.1, with Bluetooth on and its permissions
 * granted; a user is logged in unless a test logs out. Screens are destroyed after each test.
 */
abstract class JavaScreenTest {
    /**
     * The user every test logs in as, unless it logs out.
     */
    protected static final String PHONE = "13800138000";
    protected final FeasyHomeServer server = new FeasyHomeServer();
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * Each changed Api field with its value before the first change; putIfAbsent keeps that first
     * value even when a test changes the field twice.
     */
    private final Map<Field, String> changedEndpoints = new HashMap<>();

    @Before
    public void startServerAndLogIn() throws Exception {
        // Port 0 lets the server take a free port; the base URL it answers carries that port.
        String baseUrl = server.start(0);
        System.setProperty(FeasyHomeServer.PROPERTY, baseUrl);
        // Api's fields are set once per class loader from the property; later tests of the same
        // run meet them set to an earlier server's port.
        String old = Api.FeasyHomeServer;
        for (Field field : Api.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
                // Only the old base URL is replaced, so each endpoint keeps its path and fields
                // without it stay as they were.
                field.set(null, ((String) field.get(null)).replace(old, baseUrl));
            }
        }
        // With this field null, EventBus.getDefault() builds a new bus, so subscribers from
        // earlier tests' screens get none of this test's events.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        // The family model is one for the whole process; without these resets its LiveData would
        // still hold an earlier test's families and rooms.
        FamilyModel model = FamilyModelFactory.getInstance().getFamilyModel();
        model.getFamilyBeans().setValue(null);
        model.getCurrent_familyBean().setValue(null);
        model.getRoomBeans().setValue(null);
        // Drops every stored preference, such as an earlier test's userinfo or selected family;
        // true writes at once.
        SPUtils.getInstance().clear(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA);
        // Screens that check for Bluetooth find the adapter on.
        BluetoothAdapter.getDefaultAdapter().enable();
        logIn(PHONE);
    }

    @After
    public void closeScreensAndStop() throws Exception {
        // A screen the test already destroyed is skipped, since destroying it twice would fail.
        for (ActivityController<?> controller : opened) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        // Lets work posted during destruction run while the server still answers.
        idle(100);
        for (Map.Entry<Field, String> endpoint : changedEndpoints.entrySet()) {
            endpoint.getKey().set(null, endpoint.getValue());
        }
        server.stop();
        System.clearProperty(FeasyHomeServer.PROPERTY);
        // Both SDK singletons are cleared so the next test initialises them afresh; FscMeshSdk
        // keeps its instance in "api2".
        for (Class<?> sdk : new Class<?>[]{FMeshSDK.class, FscMeshSdk.class}) {
            Field instance = sdk.getDeclaredField(sdk == FMeshSDK.class ? "instance" : "api2");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /**
     * Points one endpoint of Api (a field name) at a path the server does not serve, so it answers
     * with the HTTP server's 404 page instead of JSON; the endpoint is put back after the test.
     */
    protected void answerWithErrorPage(String endpoint) throws Exception {
        Field field = Api.class.getField(endpoint);
        changedEndpoints.putIfAbsent(field, (String) field.get(null));
        field.set(null, server.getBaseUrl() + "/no-such-endpoint");
    }

    /** Logs in through the server as LoginActivity does and keeps its "userinfo". */
    protected JSONObject logIn(String phone) throws Exception {
        call("/api/user/getCaptcha", null, "mobile", phone);
        // The captcha must be requested first; getCaptcha answers the code the server made for
        // that phone.
        JSONObject answer = call("/api/user/mobilelogin", null, "mobile", phone, "captcha", server.getCaptcha(phone));
        String userinfo = answer.getJSONObject("data").getString("userinfo");
        // true writes at once, so a screen opened right after reads this user.
        SPUtils.getInstance().put("userinfo", userinfo, true);
        return JSON.parseObject(userinfo);
    }

    /** A POST straight to the server (setting up what other users or earlier sessions did); answers its JSON. */
    protected JSONObject call(String path, String token, String... fields) throws Exception {
        FormBody.Builder form = new FormBody.Builder();
        // fields are name, value pairs; an odd count throws on its last name.
        for (int i = 0; i < fields.length; i += 2) {
            form.add(fields[i], fields[i + 1]);
        }
        // Without a token the stored user's is sent; with no user stored the request goes without
        // one.
        if (token == null && !SPUtils.getInstance().getString("userinfo", "").isEmpty()) {
            token = JSON.parseObject(SPUtils.getInstance().getString("userinfo")).getString("token");
        }
        Request.Builder request = new Request.Builder().url(server.getBaseUrl() + path).post(form.build());
        if (token != null) {
            request.header("token", token);
        }
        // try-with-resources closes the response after its whole body is read.
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            return JSON.parseObject(response.body().string());
        }
    }

    /**
     * Creates a family of the logged-in user as FamilyListActivity does (a new mesh network of that
     * name, uploaded to the server); answers its id.
     */
    protected int createFamily(String name) throws Exception {
        MeshNetwork[] created = new MeshNetwork[1];
        // Init each time, since the @After clears the SDK instance.
        FscMeshSdk.getApi2().Init(RuntimeEnvironment.getApplication());
        FscMeshSdk.getApi2().CreateMeshNetwork(name, network -> created[0] = network);
        waitFor(() -> created[0] != null);
        JSONObject answer = call("/api/family/createFamily", null, "familyName", name,
                "networkData", EncodeUtils.base64Encode2String(FscMeshSdk.getApi2().exportMeshNetwork(created[0]).getBytes(StandardCharsets.UTF_8)),
                "networkId", created[0].getMeshUUID(), "familyStr", created[0].getMeshUUID());
        // The answer's JSON is the failure message; code 1 is the server's acceptance.
        assertEquals(answer.toJSONString(), 1, answer.getIntValue("code"));
        return answer.getIntValue("data");
    }

    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        // Runs what setup posted to the main looper without moving its clock.
        idle(0);
        return controller.get();
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for HTTP threads and what they post back to the main thread. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Like waitFor, for mesh work: up to 30 s of looper time and 9 s of real time (provisioning, its configuration, timed scans). */
    protected static void awaitMesh(BooleanSupplier condition) throws InterruptedException {
        // 300 rounds of 30 ms sleep and 100 ms of looper time give the 9 s and 30 s.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(30);
            idle(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Scans with a Search screen's filter (product id, sub-type), provisions the device into the
     * loaded network and, with a group address ("01"), subscribes it to that group, as the Search
     * screens do.
     */
    protected static ProvisionedMeshNode provision(StandInMeshDevice device, int productId, int subType, String group) throws InterruptedException {
        Api2 api = FscMeshSdk.getApi2();
        // The device advertises before the scan so it can be found; Disconnect and 1.5 s of looper
        // time end an earlier connection first.
        device.advertiseUnprovisioned();
        api.Disconnect();
        idle(1500);
        List<ExtendedBluetoothDevice> found = new ArrayList<>();
        // Scan time 5000; only devices matching the product id and sub-type are reported.
        api.StartScan(5000, MeshManagerApi.MESH_PROVISIONING_UUID, (byte) productId, (byte) subType, new FscScancallback() {
            @Override
            public void onFscScanResult(ExtendedBluetoothDevice result) {
                found.add(result);
            }

            @Override
            public void onScanStop() {
            }
        });
        awaitMesh(() -> !found.isEmpty());
        // The first result is provisioned; stopping the scan keeps later results out of found.
        api.StopScan();
        ProvisionedMeshNode[] node = new ProvisionedMeshNode[1];
        api.StartProvisionedNode(found.get(0), new ProvisioningCallback() {
            @Override
            public void onCompleted(ProvisionedMeshNode meshNode) {
                node[0] = meshNode;
            }

            @Override
            public void onFailed(String error) {
            }
        });
        // A failed provisioning leaves node null, so awaitMesh fails the test.
        awaitMesh(() -> node[0] != null);
        if (group != null) {
            boolean[] joined = new boolean[1];
            // The group is read as hex, "01" giving 1, and cut to one byte before 0xC0.
            api.AddNodeToGroup(node[0], new byte[]{(byte) Integer.parseInt(group, 16), (byte) 0xC0}, (byte) 1, new SubscribeGroupCallback() {
                @Override
                public void onCompleted() {
                    joined[0] = true;
                }

                @Override
                public void onFailed() {
                }
            });
            // A failed subscription leaves joined false, so awaitMesh fails the test.
            awaitMesh(() -> joined[0]);
        }
        return node[0];
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle(0);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of the latest toast (ToastUtils shows it in a view of its own). */
    protected static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        // With no toast, or a toast without its own view, falls back to Robolectric's text of the
        // latest toast, which can be null.
        if (toast == null || toast.getView() == null) {
            return ShadowToast.getTextOfLatestToast();
        }
        return ((TextView) toast.getView().findViewById(android.R.id.message)).getText().toString();
    }
}
