/*
 * Tests the about screen under Robolectric against a FeasyHomeServer whose base URL reaches the
 * app through a system property. Each test opens HomeActivity with position 2 and clicks through
 * to AboutActivity. It then checks the version text, the agreement page URLs for each locale, the
 * error dialog shown when the server is down, and the seven-tap gesture that either starts
 * LogcatService or shows a floating view. Main-looper time moves only through idle, while waitFor
 * also sleeps in real time so that background loads can finish. After each test the server is
 * stopped and the SDK singleton is reset.
 */
package com.brinovia.feasyhome.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.server.FeasyHomeServer;
import com.brinovia.feasyhome.ui.activity.AboutActivity;
import com.brinovia.feasyhome.ui.activity.AgreementActivity;
import com.brinovia.feasyhome.ui.activity.HomeActivity;
import com.brinovia.feasyhome.utils.logcat.LogcatService;
import com.brinovia.feasyhome.view.MyWebView;
import com.brinovia.fscmeshlib.sdk.FMeshSDK;
import com.hjq.bar.TitleBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The about screen, reached from the "my" tab: version, the agreement pages, the log viewer. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final FeasyHomeServer server = new FeasyHomeServer();
    private String baseUrl;

    @Before
    public void startAppAndServer() throws Exception {
        // start returns the base URL that the URL assertions below use as their prefix.
        baseUrl = server.start(0);
        // Set before any activity is built, so every screen in the test reads this server's
        // address.
        System.setProperty(FeasyHomeServer.PROPERTY, baseUrl);
        idle(1000); // HomeApp started the SDK; it creates the default family
    }

    @After
    public void stopServerAndSdk() throws Exception {
        server.stop();
        System.clearProperty(FeasyHomeServer.PROPERTY);
        // FMeshSDK holds its instance in a static field; clearing it by reflection stops the next
        // test from reusing this test's SDK object.
        Field instance = FMeshSDK.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for work on Dispatchers.IO and what it posts back to the main thread. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 250 rounds, each with 20 ms of sleep and 20 ms of looper time, so a condition
        // that never holds fails after about 5 s of wall time.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(20);
        }
        // Checked again after the loop, so running out of rounds fails the test here.
        assertTrue(condition.getAsBoolean());
    }

    /** Starts the activity the click started, checking its class. */
    private static <T extends Activity> T follow(Activity from, View clicked, Class<T> type) {
        clicked.performClick();
        // getNextStartedActivity removes the intent from the shadow's queue, so each follow
        // consumes exactly one started activity.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // The new activity is built from the intent the click produced, so it gets that intent's
        // extras.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private AboutActivity openAbout() {
        Intent intent = new Intent(context, HomeActivity.class).putExtra("position", 2);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        return follow(home, home.findViewById(R.id.my_about_tv), AboutActivity.class);
    }

    private static String title(Activity activity) {
        // The title bar is taken to be the first child of the layout root placed in
        // android.R.id.content.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return ((TitleBar) root.getChildAt(0)).getTitle().toString();
    }

    private static void tap(View view, int times) {
        for (int i = 0; i < times; i++) {
            view.performClick();
        }
    }

    @Test
    public void aboutShowsTheVersionAndOpensBothAgreementPagesFromTheServer() throws Exception {
        AboutActivity about = openAbout();
        assertEquals("Version 2.3.5.1", ((TextView) about.findViewById(R.id.version_tv)).getText().toString());

        AgreementActivity privacy = follow(about, about.findViewById(R.id.privacyText), AgreementActivity.class);
        assertEquals(context.getString(R.string.privacy_agreement), title(privacy));
        MyWebView privacyPage = privacy.findViewById(R.id.myWebView);
        waitFor(() -> shadowOf(privacyPage).getLastLoadedUrl() != null);
        // The privacy agreement is page 2 and the user agreement page 1; with the default locale
        // both use en.html.
        assertEquals(baseUrl + "/agreement/home/2/en.html", shadowOf(privacyPage).getLastLoadedUrl());

        AgreementActivity user = follow(about, about.findViewById(R.id.userText), AgreementActivity.class);
        assertEquals(context.getString(R.string.user_agreement), title(user));
        MyWebView userPage = user.findViewById(R.id.myWebView);
        waitFor(() -> shadowOf(userPage).getLastLoadedUrl() != null);
        assertEquals(baseUrl + "/agreement/home/1/en.html", shadowOf(userPage).getLastLoadedUrl());
        // With the server reachable, neither page opens a dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void aChineseDeviceGetsTheChinesePage() throws Exception {
        AboutActivity about = openAbout();
        AgreementActivity privacy = follow(about, about.findViewById(R.id.privacyText), AgreementActivity.class);
        MyWebView page = privacy.findViewById(R.id.myWebView);
        waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        // Under the zh-rCN qualifier the same page number is requested as cn.html.
        assertEquals(baseUrl + "/agreement/home/2/cn.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void withTheServerDownTheAgreementShowsTheNetworkError() throws Exception {
        // Stopped before the screens open, so the agreement request fails.
        server.stop();
        AboutActivity about = openAbout();
        AgreementActivity privacy = follow(about, about.findViewById(R.id.privacyText), AgreementActivity.class);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.error),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(context.getString(R.string.network_error),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The failed request leaves the web view without any loaded URL.
        assertNull(shadowOf((MyWebView) privacy.findViewById(R.id.myWebView)).getLastLoadedUrl());
    }

    @Test
    public void sevenQuickTapsOnTheIconOpenTheLogViewer() throws Exception {
        AboutActivity about = openAbout();
        View icon = about.findViewById(R.id.icon_aiv);
        // Six taps start nothing; the seventh tap starts the service and shows the toast.
        tap(icon, 6);
        assertNull(shadowOf(about).getNextStartedService());
        tap(icon, 1);
        assertEquals(context.getString(R.string.start_logcat_service), ShadowToast.getTextOfLatestToast());
        assertEquals(LogcatService.class.getName(),
                shadowOf(about).getNextStartedService().getComponent().getClassName());

        // a new run of seven is needed, and a pause of more than 500 ms starts it over
        tap(icon, 6);
        Thread.sleep(600); // the taps are timed by the wall clock
        tap(icon, 6);
        // The pause reset the count, so these six taps are one short again.
        assertNull(shadowOf(about).getNextStartedService());

        // with notifications off the viewer comes as a floating button on the screen instead
        shadowOf(context.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        // A second AboutActivity is built directly, without going through the home screen.
        AboutActivity second = Robolectric.buildActivity(AboutActivity.class).setup().get();
        tap(second.findViewById(R.id.icon_aiv), 7);
        assertNull(shadowOf(second).getNextStartedService());
        // The floating view is found by its tag on the decor view, not by its id.
        assertNotNull(second.getWindow().getDecorView().findViewWithTag("FloatingLifecycle"));
    }
}
