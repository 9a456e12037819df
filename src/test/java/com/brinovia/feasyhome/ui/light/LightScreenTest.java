package com.brinovia.feasyhome.ui.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.light.StandInLight;
import com.brinovia.feasyhome.ui.activity.ControlLightActivity;
import com.brinovia.feasyhome.ui.activity.HomeActivity;
import com.brinovia.feasyhome.ui.activity.OnlineDeviceActivity;
import com.brinovia.fscmeshlib.sdk.ExtendedNode;
import com.brinovia.fscmeshlib.sdk.FMFamily;
import com.brinovia.fscmeshlib.sdk.FMeshSDK;
import com.brinovia.fscmeshlib.sdk.FMeshSDKTest;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.hjq.bar.TitleBar;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The app as HomeApp starts it (Bluetooth on, its permissions granted, the default family made)
 * with stand-in lights in range, and what a user does on its screens.
 */
abstract class LightScreenTest {
    /**
     * The MACs differ only in the last digit; RemoveLightTest rebuilds the proxy's MAC from that
     * digit.
     */
    final StandInLight first = new StandInLight("A4:C1:38:00:00:01");
    final StandInLight second = new StandInLight("A4:C1:38:00:00:02");
    /**
     * Kept in opening order. Destroyed screens stay in the list, and top() skips them.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Screens this class paused and stopped, so end() does not repeat those steps and close()
     * knows which one to restart.
     */
    private final Set<ActivityController<?>> stopped = new HashSet<>();

    @Before
    public void startApp() throws Exception {
        // screens left over from earlier test classes must not get this test's events
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        // Clearing the static field makes EventBus.getDefault() build a new bus for this test.
        bus.setAccessible(true);
        bus.set(null, null);
        // Set before the looper runs, so the work done in idle(1000) finds permissions granted and
        // Bluetooth on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter.getDefaultAdapter().enable();
        idle(1000); // the SDK creates the default family
    }

    @After
    public void closeScreensAndSdk() throws Exception {
        // Top screen first, the reverse of opening order.
        for (int i = screens.size() - 1; i >= 0; i--) {
            end(screens.get(i));
        }
        // The next test must not get this test's SDK object and its families.
        Field instance = FMeshSDK.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static void idle(long millis) {
        // Runs main-looper tasks due within that much simulated time; no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the screens' Dispatchers.IO coroutines finish and their results reach the main thread. */
    static void settle() throws InterruptedException {
        // Twenty rounds of 20 ms real sleep plus 20 ms looper time. Background work that takes
        // longer than about 400 ms is read unfinished.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            idle(20);
        }
    }

    static FMeshSDK sdk() {
        return FMeshSDK.getInstance();
    }

    static FMFamily family() {
        return sdk().queryCurrentFamily();
    }

    /** Opens a screen on top of the others, which stop. */
    <T extends Activity> T start(Class<T> screen, Intent intent) {
        // The screen below is paused before the new one is set up and stopped only after it, in
        // Android's order.
        ActivityController<?> below = top();
        if (below != null) {
            below.pause();
        }
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        if (below != null) {
            below.stop();
            stopped.add(below);
        }
        screens.add(controller);
        idle(100);
        return controller.get();
    }

    /**
     * The last screen not destroyed, or null when none is left.
     */
    private ActivityController<?> top() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (!screens.get(i).get().isDestroyed()) {
                return screens.get(i);
            }
        }
        return null;
    }

    /** The home screen, once its first family switch has had time to connect to a proxy. */
    HomeActivity startHome() {
        HomeActivity home = start(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        // Ten seconds of looper time for the family switch and proxy connection.
        idle(10000);
        return home;
    }

    /** Taps the light's tile in the lights tab: its control screen. */
    ControlLightActivity controlOf(HomeActivity home, StandInLight light) {
        RecyclerView tiles = home.findViewById(R.id.node_recycler_view);
        // The tap goes to the card view inside the tile.
        row(tiles, R.id.node_name_tv, name(light)).findViewById(R.id.single_control_click_cardview).performClick();
        return follow(home, ControlLightActivity.class);
    }

    /** The light's control screen, then its settings screen (it answers, so the online one). */
    OnlineDeviceActivity settingsOf(HomeActivity home, StandInLight light) {
        ControlLightActivity control = controlOf(home, light);
        idle(1000);
        clickRight(control);
        return follow(control, OnlineDeviceActivity.class);
    }

    /** Shows the group tab of the home screen; the list of its groups. */
    static RecyclerView groupTab(HomeActivity home) {
        ((BottomNavigationView) home.findViewById(R.id.navigation_bar)).setSelectedItemId(R.id.group);
        idle(1000);
        return home.findViewById(R.id.group_recycler_view);
    }

    /** Opens the screen the activity started last, which must be of that class. */
    <T extends Activity> T follow(Activity from, Class<T> screen) {
        // getNextStartedActivity removes the intent it returns, so a second follow needs a second
        // start.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return start(screen, intent);
    }

    /** The user leaves the screen on top with Back. */
    void back() {
        // finish() alone does not destroy under Robolectric; close() does, then brings back the
        // screen below.
        top().get().finish();
        close(top().get());
    }

    /** Ends screens the way the system does after finish() or Back; the one then on top comes back. */
    private void close(Activity... closing) {
        for (Activity screen : closing) {
            for (ActivityController<?> controller : screens) {
                if (controller.get() == screen) {
                    end(controller);
                }
            }
        }
        // Only a screen this class stopped is restarted and resumed.
        if (top() != null && stopped.remove(top())) {
            top().restart().resume();
        }
        idle(100);
    }

    private void end(ActivityController<?> controller) {
        if (!controller.get().isDestroyed()) {
            // A screen already stopped skips the pause and stop it had before being destroyed.
            if (!stopped.remove(controller)) {
                controller.pause().stop();
            }
            controller.destroy();
        }
    }

    /**
     * Follows HomeActivity.activityStart from a screen as Android does: a singleTask home screen
     * that is open comes back to the front, otherwise a new one opens. Once the home screen is up,
     * the screens that finished (and, for singleTask, those above it) are destroyed.
     */
    HomeActivity backHome(Activity from, HomeActivity open) throws PackageManager.NameNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0);
        // The launch mode is read from the manifest, so this follows whatever HomeActivity
        // declares.
        boolean singleTask = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;
        HomeActivity home = singleTask ? open : start(HomeActivity.class, intent);
        idle(500);
        List<Activity> ended = new ArrayList<>();
        // Becomes true once the loop passes the open home screen; the screens after it are the
        // ones above.
        boolean above = false;
        for (ActivityController<?> controller : screens) {
            if ((above && singleTask) || controller.get().isFinishing()) {
                // Inserted at the front so the upper screens close first.
                ended.add(0, controller.get());
            }
            // Set after the check, so the open home screen itself is never ended for being above.
            above |= controller.get() == open;
        }
        close(ended.toArray(new Activity[0]));
        return home;
    }

    static TitleBar titleBar(Activity screen) {
        // Depth-first from the content root; the first TitleBar found wins.
        return titleBar(screen.findViewById(android.R.id.content));
    }

    static TitleBar titleBar(View view) {
        if (view instanceof TitleBar) {
            return (TitleBar) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TitleBar bar = titleBar(group.getChildAt(i));
                if (bar != null) {
                    return bar;
                }
            }
        }
        return null;
    }

    static void clickRight(Activity screen) {
        // Assumes the bar's children in order: index 0 is the left view, index 2 the right.
        titleBar(screen).getChildAt(2).performClick();
    }

    static void clickLeft(Activity screen) {
        titleBar(screen).getChildAt(0).performClick();
    }

    /** The texts of the view with that id in each row shown by the list. */
    static List<String> rows(RecyclerView list, int textId) {
        List<String> texts = new ArrayList<>();
        // Only rows laid out as children are read, not every adapter item. A list longer than the
        // screen gives fewer texts.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /** The row of the list whose view with that id shows the text. */
    static View row(RecyclerView list, int textId, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(textId)).getText().toString().equals(text)) {
                return row;
            }
        }
        throw new AssertionError("no row " + text + " in " + rows(list, textId));
    }

    /** Message of the dialog on top, then a tap on its confirm button. */
    static String confirmDialog() {
        // The last dialog shown, which is an earlier one if the step opened none.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        String message = ((TextView) dialog.findViewById(R.id.tv_message_message)).getText().toString();
        dialog.findViewById(R.id.tv_ui_confirm).performClick();
        idle(100);
        return message;
    }

    /** Adds the lights to the current family through the SDK, as the add-light screens do. */
    void provision(StandInLight... lights) {
        FMeshSDKTest.provision(sdk(), family(), lights);
        // Counts every device in the family, so call this once with all the test's lights.
        assertEquals(lights.length, sdk().getAllDeviceForCurrentFamily(family()).size());
    }

    static ExtendedNode node(StandInLight light) {
        for (ExtendedNode node : sdk().getAllDeviceForCurrentFamily(family())) {
            // Matched by unicast address; a light never provisioned ends in the AssertionError.
            if (node.getNode_address() == light.unicastAddress()) {
                return node;
            }
        }
        throw new AssertionError("no node for " + light.unicastAddress());
    }

    static String name(StandInLight light) {
        return node(light).getNode_name();
    }
}
