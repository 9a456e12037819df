/*
 * Tests the launch path and the phone-and-code login form against the server that JavaScreenTest
 * starts. The base class's @Before has already logged PHONE in, and noUserStored then removes the
 * stored "userinfo", so each test starts as a user who has never logged in on this device.
 * startGoesTo runs StartActivity the way the launcher does and reports which screen it sends the
 * user to, and fill builds a fresh LoginActivity with the phone, code and agreement box already
 * set. The tests check the next screen, the toasts for refused forms and what ends up stored
 * through SPUtils.
 */
package com.brinovia.feasyhome.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.SPUtils;
import com.brinovia.feasyhome.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Java screens' launch: StartActivity, then the phone + SMS-code login, then the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends JavaScreenTest {

    @Before
    public void noUserStored() {
        // JUnit runs the superclass's @Before first, so this removes what logIn stored; true
        // commits the removal at once.
        SPUtils.getInstance().remove("userinfo", true);
    }

    /** Launches StartActivity as the launcher does and returns the activity it went on to after its second. */
    private static String startGoesTo() throws InterruptedException {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), StartActivity.class);
        Activity start = Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
        // Nothing is started while StartActivity is being set up; the move only happens later.
        assertNull(shadowOf(start).getNextStartedActivity());
        waitFor(start::isFinishing); // a Timer thread, after 1 s of real time
        // The started intent names the next screen, and its class name is what this returns.
        return shadowOf(start).getNextStartedActivity().getComponent().getClassName();
    }

    private static LoginActivity fill(String phone, String code, boolean agree) {
        // Each call builds a new screen, so no state from one form carries over into the next.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edit_phone)).setText(phone);
        ((EditText) login.findViewById(R.id.edit_yzm)).setText(code);
        ((CheckBox) login.findViewById(R.id.checkbox)).setChecked(agree);
        return login;
    }

    @Test
    public void firstLaunchLogsInWithTheSmsCodeAndTheNextOpensTheMainScreen() throws Exception {
        // With no userinfo stored, the launch leads to the login form.
        assertEquals(LoginActivity.class.getName(), startGoesTo());

        LoginActivity login = fill(PHONE, "", false);
        // The agreement and privacy links open their screens even while the box is unchecked.
        click(login, R.id.txt_yh);
        assertEquals(UserAgreementActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        click(login, R.id.txt_ys);
        assertEquals(PrivacyActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        click(login, R.id.txt_yzm);
        // Waits until the server has issued a code for PHONE and the code button is disabled after
        // the request.
        waitFor(() -> server.getCaptcha(PHONE) != null && !login.findViewById(R.id.txt_yzm).isEnabled());
        ((EditText) login.findViewById(R.id.edit_yzm)).setText(server.getCaptcha(PHONE));
        ((CheckBox) login.findViewById(R.id.checkbox)).setChecked(true);
        click(login, R.id.btn_login);
        waitFor(login::isFinishing);
        // A successful login finishes the form and opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The stored userinfo is the server's JSON for the user: its mobile, a non-empty token and
        // an avatar URL that contains "svg".
        JSONObject userinfo = JSON.parseObject(SPUtils.getInstance().getString("userinfo"));
        assertEquals(PHONE, userinfo.getString("mobile"));
        assertFalse(userinfo.getString("token").isEmpty());
        assertTrue(userinfo.getString("avatar").contains("svg"));

        // A second launch, now with userinfo stored, skips the form.
        assertEquals(MainActivity.class.getName(), startGoesTo());
    }

    @Test
    public void incompleteFormsAndAWrongCodeAreRefused() throws Exception {
        // A seven-digit number is refused both when asking for a code and when logging in.
        LoginActivity login = fill("1380013", "1234", true);
        click(login, R.id.txt_yzm);
        assertEquals("请输入正确的手机号", toastText());
        click(login, R.id.btn_login);
        assertEquals("请输入正确的手机号", toastText());

        // With a valid number, an empty code and then an unchecked agreement are each refused with
        // their own toast.
        login = fill(PHONE, "", true);
        click(login, R.id.btn_login);
        assertEquals("请输入验证码", toastText());
        login = fill(PHONE, "1234", false);
        click(login, R.id.btn_login);
        assertEquals("请先阅读并同意用户协议和隐私政策", toastText());
        // The server holds no code for PHONE, so none of the refused forms asked it for one.
        assertNull(server.getCaptcha(PHONE));

        click(login, R.id.txt_yzm);
        waitFor(() -> server.getCaptcha(PHONE) != null);
        // Picks a code that cannot match: if the server's code is "0000" the form gets "1111",
        // otherwise it gets "0000".
        String wrong = server.getCaptcha(PHONE).equals("0000") ? "1111" : "0000";
        LoginActivity second = fill(PHONE, wrong, true);
        click(second, R.id.btn_login);
        // After the failed login, the button is enabled again once the server answers, and the
        // server's message, which contains "incorrect", shows as a toast.
        waitFor(() -> second.findViewById(R.id.btn_login).isEnabled() && toastText() != null
                && toastText().contains("incorrect"));
        // A wrong code leaves the form open, starts no other screen and stores no userinfo.
        assertFalse(second.isFinishing());
        assertNull(shadowOf(second).getNextStartedActivity());
        assertEquals("", SPUtils.getInstance().getString("userinfo", ""));
    }
}
