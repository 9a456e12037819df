package com.brinovia.feasyhome.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.SPUtils;
import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.api.Api;
import com.brinovia.feasyhome.server.FeasyHomeServer;
import com.brinovia.fscmeshlib.sdk.FMeshSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The Java screens' launch: StartActivity, then the phone + SMS-code login, then the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private static final String PHONE = "13800138000";
    private final FeasyHomeServer server = new FeasyHomeServer();

    @Before
    public void startServer() throws Exception {
        String baseUrl = server.start(0);
        System.setProperty(FeasyHomeServer.PROPERTY, baseUrl);
        // Api's fields are set once per class loader from the property; later tests of the same
        // run meet them set to an earlier server's port.
        String old = Api.FeasyHomeServer;
        for (Field field : Api.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
                field.set(null, ((String) field.get(null)).replace(old, baseUrl));
            }
        }
        SPUtils.getInstance().remove("userinfo", true);
    }

    @After
    public void stopServerAndSdk() throws Exception {
        server.stop();
        System.clearProperty(FeasyHomeServer.PROPERTY);
        Field instance = FMeshSDK.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for the HTTP call's thread and what it posts back to the main thread. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Launches StartActivity as the launcher does and returns the activity it went on to after its second. */
    private static String startGoesTo() throws InterruptedException {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), StartActivity.class);
        Activity start = Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
        assertNull(shadowOf(start).getNextStartedActivity());
        waitFor(start::isFinishing); // a Timer thread, after 1 s of real time
        return shadowOf(start).getNextStartedActivity().getComponent().getClassName();
    }

    /** The text of the latest toast (ToastUtils shows it in a view of its own). */
    private static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null || toast.getView() == null) {
            return ShadowToast.getTextOfLatestToast();
        }
        return ((TextView) toast.getView().findViewById(android.R.id.message)).getText().toString();
    }

    private static LoginActivity fill(String phone, String code, boolean agree) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edit_phone)).setText(phone);
        ((EditText) login.findViewById(R.id.edit_yzm)).setText(code);
        ((CheckBox) login.findViewById(R.id.checkbox)).setChecked(agree);
        return login;
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle(0);
    }

    @Test
    public void firstLaunchLogsInWithTheSmsCodeAndTheNextOpensTheMainScreen() throws Exception {
        assertEquals(LoginActivity.class.getName(), startGoesTo());

        LoginActivity login = fill(PHONE, "", false);
        click(login, R.id.txt_yzm);
        waitFor(() -> server.getCaptcha(PHONE) != null && !login.findViewById(R.id.txt_yzm).isEnabled());
        ((EditText) login.findViewById(R.id.edit_yzm)).setText(server.getCaptcha(PHONE));
        ((CheckBox) login.findViewById(R.id.checkbox)).setChecked(true);
        click(login, R.id.btn_login);
        waitFor(login::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        JSONObject userinfo = JSON.parseObject(SPUtils.getInstance().getString("userinfo"));
        assertEquals(PHONE, userinfo.getString("mobile"));
        assertFalse(userinfo.getString("token").isEmpty());
        assertTrue(userinfo.getString("avatar").contains("svg"));

        assertEquals(MainActivity.class.getName(), startGoesTo());
    }

    @Test
    public void incompleteFormsAndAWrongCodeAreRefused() throws Exception {
        LoginActivity login = fill("1380013", "1234", true);
        click(login, R.id.txt_yzm);
        assertEquals("请输入正确的手机号", toastText());
        click(login, R.id.btn_login);
        assertEquals("请输入正确的手机号", toastText());

        login = fill(PHONE, "", true);
        click(login, R.id.btn_login);
        assertEquals("请输入验证码", toastText());
        login = fill(PHONE, "1234", false);
        click(login, R.id.btn_login);
        assertEquals("请先阅读并同意用户协议和隐私政策", toastText());
        assertNull(server.getCaptcha(PHONE));

        click(login, R.id.txt_yzm);
        waitFor(() -> server.getCaptcha(PHONE) != null);
        String wrong = server.getCaptcha(PHONE).equals("0000") ? "1111" : "0000";
        LoginActivity second = fill(PHONE, wrong, true);
        click(second, R.id.btn_login);
        waitFor(() -> second.findViewById(R.id.btn_login).isEnabled() && toastText() != null
                && toastText().contains("incorrect"));
        assertFalse(second.isFinishing());
        assertNull(shadowOf(second).getNextStartedActivity());
        assertEquals("", SPUtils.getInstance().getString("userinfo", ""));
    }
}
