package com.brinovia.feasyhome.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.brinovia.feasyhome.R;
import com.brinovia.fscmeshlib.sdk.ExtendedNode;
import com.brinovia.fscmeshlib.sdk.FMFamily;
import com.brinovia.fscmeshlib.sdk.FMeshSDK;
import com.brinovia.fscmeshlib.sdk.interfaces.CreateFamilyCallback;
import com.brinovia.fscmeshlib.sdk.repository.MeshRepositoryProvider;
import com.brinovia.fscmeshlib.sdk.utils.FamilyFileStore;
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import no.nordicsemi.android.mesh.MeshNetwork;
import no.nordicsemi.android.mesh.models.VendorModel;
import no.nordicsemi.android.mesh.transport.Element;
import no.nordicsemi.android.mesh.transport.MeshModel;
import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode;

/**
 * The app as HomeApp starts it (the default family "My Home" with its group "All Devices"), no
 * Bluetooth link; screens are driven as a user would and destroyed after each test.
 */
abstract class ScreenTest {
    protected final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> opened = new ArrayList<>();
    protected FMeshSDK sdk;
    protected FMFamily home;

    @Before
    public void startApp() throws Exception {
        // screens left over from earlier test classes must not get this test's events
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        // Clearing the static default instance makes the next EventBus.getDefault() build a new
        // bus, dropping every subscriber registered so far.
        bus.set(null, null);
        idle(1000); // the SDK creates the default family
        // Read only after the idle above, because the current family exists only once the SDK has
        // made it.
        sdk = FMeshSDK.getInstance();
        home = sdk.queryCurrentFamily();
    }

    @After
    public void closeScreensAndSdk() throws Exception {
        // Screens that already finished and were destroyed are skipped; the rest go through pause,
        // stop and destroy in that order.
        for (ActivityController<?> controller : opened) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        // The next test's FMeshSDK.getInstance() then builds a new SDK instead of reusing this one
        // with its state.
        Field instance = FMeshSDK.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static void idle(long millis) {
        // Runs main-looper tasks due within the given time, moving the clock forward; idle(0) runs
        // only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The home screen has been shown before: its first start switched to the current family and
     * set this preference, so it no longer waits for the proxy link of a family with lights.
     */
    void homeShownBefore() {
        com.brinovia.feasyhome.utils.AppUtilsKt.putBool(app, "isActivelySwitch", true);
    }

    /** Runs what a tap started on the main thread, with a little time for coroutines on Dispatchers.IO. */
    static void settle() {
        // 15 rounds of 20 ms give about 300 ms of real time.
        settle(15);
    }

    /** Lets coroutines on Dispatchers.IO finish and their results reach the main thread. */
    static void settle(int rounds) {
        // Dispatchers.IO runs on real threads that the looper clock does not drive, so each round
        // sleeps for real and then runs whatever they posted to the main thread.
        for (int i = 0; i < rounds; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle(0);
        }
    }

    <A extends Activity> A open(Class<A> screen, Intent intent) {
        // setClass changes the caller's intent in place; setup() takes the screen through create,
        // start and resume and makes it visible.
        ActivityController<A> controller = Robolectric.buildActivity(screen, intent.setClass(app, screen)).setup();
        opened.add(controller);
        // 50 rounds is about one second of real time.
        settle(50); // screens load their lists on Dispatchers.IO
        return controller.get();
    }

    /** Opens the screen that the given one started, with the intent it started it with. */
    <A extends Activity> A follow(Class<A> screen, Activity from) {
        // Reading the next started intent removes it, so a second call sees the one after it or
        // null.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !screen.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError(screen.getSimpleName() + " was not started; started: " + next);
        }
        return open(screen, next);
    }

    /** The user leaves the screen and comes back to it. */
    void comeBack(Activity screen) {
        // Only the controller of that very screen is paused and resumed.
        for (ActivityController<?> controller : opened) {
            if (controller.get() == screen) {
                controller.pause().resume();
            }
        }
        settle();
    }

    /** The view of a tab of HomeActivity. */
    static View tab(FragmentActivity screen, Class<? extends Fragment> type) {
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                // Throws if the fragment's view is not created.
                return fragment.requireView();
            }
        }
        throw new AssertionError(type.getSimpleName() + " is not shown");
    }

    static View root(Activity screen) {
        return screen.getWindow().getDecorView();
    }

    /**
     * Depth-first search that returns the first TitleBar found, or null; titlePart then fails with
     * a NullPointerException.
     */
    private static TitleBar titleBar(View view) {
        if (view instanceof TitleBar) {
            return (TitleBar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TitleBar bar = titleBar(((ViewGroup) view).getChildAt(i));
                if (bar != null) {
                    return bar;
                }
            }
        }
        return null;
    }

    /** The left, middle (title) or right part of the first TitleBar in the view. */
    private static TextView titlePart(View view, int part) {
        // Children 0, 1 and 2 of the TitleBar are taken as its left, title and right views.
        return (TextView) titleBar(view).getChildAt(part);
    }

    static void clickLeft(View view) {
        titlePart(view, 0).performClick();
        settle();
    }

    static void clickRight(View view) {
        titlePart(view, 2).performClick();
        settle();
    }

    static String leftTitle(View view) {
        return titlePart(view, 0).getText().toString();
    }

    static String title(View view) {
        return titlePart(view, 1).getText().toString();
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        settle();
    }

    /** The label and the value of a SettingBar. */
    static String label(Activity screen, int settingBar) {
        return ((TextView) screen.findViewById(settingBar).findViewById(R.id.tv_setting_left)).getText().toString();
    }

    static String value(Activity screen, int settingBar) {
        return ((TextView) screen.findViewById(settingBar).findViewById(R.id.tv_setting_right)).getText().toString();
    }

    /** The text of the view with that id in each row of the list, top to bottom. */
    static List<String> rows(RecyclerView list, int textId) {
        List<String> texts = new ArrayList<>();
        // Only rows laid out as children are read, so rows scrolled out of sight are missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            View text = list.getChildAt(i).findViewById(textId);
            // A row whose view with that id is not a TextView is read as a SettingBar, through its
            // left label.
            texts.add(text instanceof TextView ? ((TextView) text).getText().toString()
                    : ((TextView) text.findViewById(R.id.tv_setting_left)).getText().toString());
        }
        return texts;
    }

    static void clickRow(RecyclerView list, int position, int id) {
        // Position counts laid-out children, not adapter positions; an id of 0 taps the row
        // itself.
        View row = list.getChildAt(position);
        (id == 0 ? row : row.findViewById(id)).performClick();
        settle();
    }

    static Dialog dialog() {
        // The dialog shown last, whether or not it is still showing.
        return ShadowDialog.getLatestDialog();
    }

    static String dialogMessage() {
        return ((TextView) dialog().findViewById(R.id.tv_message_message)).getText().toString();
    }

    static String dialogInput() {
        return ((EditText) dialog().findViewById(R.id.tv_input_message)).getText().toString();
    }

    static String dialogPrompt() {
        return ((TextView) dialog().findViewById(R.id.error_prompt_tv)).getText().toString();
    }

    /** Types the text into the dialog's field and presses its confirm button. */
    static void enter(String text) {
        ((EditText) dialog().findViewById(R.id.tv_input_message)).setText(text);
        confirmDialog();
    }

    static void confirmDialog() {
        dialog().findViewById(R.id.tv_ui_confirm).performClick();
        settle();
    }

    FMFamily createFamily(String name) {
        // Holds what the callback gives; stays null, and so does the result, if createFamily
        // returns before calling back.
        FMFamily[] created = new FMFamily[1];
        sdk.createFamily(name, new CreateFamilyCallback() {
            @Override
            public void createFamilySuccess(FMFamily family) {
                created[0] = family;
            }

            @Override
            public void createGroupFail(String error) {
                // Thrown from inside the callback, on whatever thread the SDK calls it.
                throw new AssertionError(error);
            }
        });
        return created[0];
    }

    /**
     * A light of the current family as provisioning leaves it: a node of the network with the
     * vendor model (subscribed to the given groups), the network saved, and its record.
     */
    ExtendedNode addLight(int address, String uuid, String name, int... groups) {
        MeshNetwork network = MeshRepositoryProvider.getMeshRepository(app).getMeshNetwork();
        ProvisionedMeshNode node = new ProvisionedMeshNode(network.getSelectedProvisioner(), network.getNetKeys(), network.getAppKeys());
        node.setUnicastAddress(address);
        node.setUuid(uuid);
        node.setNodeName(name);
        node.setMeshUuid(network.getMeshUUID());
        // This model id must match its key in the model map below.
        VendorModel model = new VendorModel(0x11111111);
        for (int group : groups) {
            model.addSubscriptionAddress(group);
        }
        Map<Integer, MeshModel> models = new LinkedHashMap<>();
        models.put(0x11111111, model);
        Map<Integer, Element> elements = new HashMap<>();
        // A single element, at the node's own unicast address.
        elements.put(address, new Element(address, 0, models));
        node.setElements(elements);
        network.addNode(node);
        // Saves the network, now holding the node, as the file of the current family.
        FamilyFileStore.write(app, network.getMeshName(), MeshRepositoryProvider.getMeshRepository(app).exportMeshNetwork().getBytes());
        ExtendedNode record = new ExtendedNode();
        record.setNode_uuid(uuid);
        record.setNode_name(name);
        record.setNode_address(address);
        record.setNode_type(1);
        // The record keeps the mesh UUID in upper case, while the node keeps the network's own
        // form.
        record.setMesh_uuid(network.getMeshUUID().toUpperCase());
        record.save();
        return record;
    }
}
