/*
 * Checks group handling against three provisioned StandInLight objects: first and second from
 * LightScreenTest, and a third declared here. Groups are created straight through the SDK with
 * createKitchen(), and lights are subscribed either through the SDK or through the join, exit, add
 * and remove screens, which share one pattern that pickAndConfirm() carries out: tick a row, press
 * the title bar's right button, confirm the result dialog, wait for the list to refresh. Results
 * are checked on the lights themselves, by on state, lightness, temperature and subscribed group
 * addresses, and on the lists, which drop a row once the action is done.
 */
package com.brinovia.feasyhome.ui.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.light.StandInLight;
import com.brinovia.feasyhome.ui.activity.AddDeviceToCustomGroupActivity;
import com.brinovia.feasyhome.ui.activity.ControlGroupLightActivity;
import com.brinovia.feasyhome.ui.activity.CustomGroupActivity;
import com.brinovia.feasyhome.ui.activity.ExitGroupActivity;
import com.brinovia.feasyhome.ui.activity.HomeActivity;
import com.brinovia.feasyhome.ui.activity.JoinGroupActivity;
import com.brinovia.feasyhome.ui.activity.OnlineDeviceActivity;
import com.brinovia.feasyhome.ui.activity.RemoveDeviceFromCustomGroupActivity;
import com.brinovia.fscmeshlib.sdk.ExtendedGroup;
import com.brinovia.fscmeshlib.sdk.interfaces.CreateGroupCallback;
import com.brinovia.fscmeshlib.sdk.interfaces.JoinGroupCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Set;

/** Groups: driving a group, a light joining and leaving one, a group taking in and letting go of lights. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest extends LightScreenTest {
    /**
     * A third light, so one can stay outside the group and show that group commands do not reach
     * it.
     */
    private final StandInLight third = new StandInLight("A4:C1:38:00:00:03");

    /**
     * Returns the group the success callback handed over; the result is null unless that callback
     * ran before createGroupToCurrentFamily returned, and a failure is ignored.
     */
    private ExtendedGroup createKitchen() {
        ExtendedGroup[] created = new ExtendedGroup[1];
        sdk().createGroupToCurrentFamily(family(), "Kitchen", new CreateGroupCallback() {
            @Override
            public void createGroupSuccess(ExtendedGroup group) {
                created[0] = group;
            }

            @Override
            public void createGroupFail(String error) {
            }
        });
        return created[0];
    }

    /** Ticks the row showing the text, then the title bar's right button; returns the result dialog's message after confirming it. */
    private static String pickAndConfirm(Activity screen, RecyclerView list, int textId, int rowId, String text)
            throws InterruptedException {
        // 100 ms lets the tick register before the right button is pressed; after it, a second
        // passes for the result dialog, then two more seconds plus settle() for the list to
        // reload.
        row(list, textId, text).findViewById(rowId).performClick();
        idle(100);
        clickRight(screen);
        idle(1000);
        String message = confirmDialog();
        idle(2000); // the list refreshes
        settle();
        return message;
    }

    @Test
    public void groupScreenDrivesEveryLightSubscribedToTheGroup() throws Exception {
        provision(first, second, third);
        ExtendedGroup kitchen = createKitchen();
        // The join callbacks are ignored; half a second of looper time after each call lets the
        // subscription reach the light.
        JoinGroupCallback ignored = new JoinGroupCallback() {
            @Override
            public void joinGroupSuccess() {
            }

            @Override
            public void joinGroupFail(String error) {
            }
        };
        sdk().groupAddDevice(node(first), kitchen, ignored);
        idle(500);
        sdk().groupAddDevice(node(second), kitchen, ignored);
        idle(500);
        HomeActivity home = startHome();
        RecyclerView groups = groupTab(home);
        // The tab lists the default All Devices group before Kitchen.
        assertEquals(List.of("All Devices", "Kitchen"), rows(groups, R.id.group_name_tv));

        row(groups, R.id.group_name_tv, "Kitchen").performClick();
        ControlGroupLightActivity control = follow(home, ControlGroupLightActivity.class);
        assertEquals("Kitchen", titleBar(control).getTitle().toString());
        // The group's off switch reaches first and second, the subscribers, while third stays on.
        control.findViewById(R.id.turn_off_light_btn).performClick();
        idle(500);
        assertFalse(first.isOn() || second.isOn());
        assertTrue(third.isOn());

        // Both bars are driven as a drag ending in onStopTrackingTouch: 40 gives lightness 40 *
        // 65520 / 100 = 26208 and 70 gives temperature 800 + 192 * 70 = 14240 on each subscriber.
        SeekBar brightness = control.findViewById(R.id.light_brightness_seekbar);
        brightness.setProgress(40);
        shadowOf(brightness).getOnSeekBarChangeListener().onStopTrackingTouch(brightness);
        idle(500);
        SeekBar temperature = control.findViewById(R.id.color_temperature_seekbar);
        temperature.setProgress(70);
        shadowOf(temperature).getOnSeekBarChangeListener().onStopTrackingTouch(temperature);
        idle(500);
        for (StandInLight light : List.of(first, second)) {
            assertEquals(40 * 65520 / 100, light.lightness());
            assertEquals(800 + 192 * 70, light.temperature());
        }
        // The third light keeps full lightness 0xFFFF and temperature 800 + 192 * 50 = 10400.
        assertEquals(0xFFFF, third.lightness());
        assertEquals(800 + 192 * 50, third.temperature());

        // the off switch of the default group's row reaches every light
        back();
        row(groups, R.id.group_name_tv, "All Devices").findViewById(R.id.group_online_close_light_btn).performClick();
        idle(500);
        assertFalse(first.isOn() || second.isOn() || third.isOn());
    }

    @Test
    public void aLightJoinsAndLeavesAGroupFromItsSettings() throws Exception {
        provision(first, second);
        // Only the group's address is kept, for comparison with the lights' subscriptions.
        int kitchen = createKitchen().getGroup_address();
        HomeActivity home = startHome();
        OnlineDeviceActivity settings = settingsOf(home, second);

        // The join screen lists Kitchen while the light is outside it; after joining, only the
        // second light is subscribed and Kitchen drops off the list.
        settings.findViewById(R.id.join_group_setingbar).performClick();
        JoinGroupActivity join = follow(settings, JoinGroupActivity.class);
        settle();
        RecyclerView joinable = join.findViewById(R.id.join_group_rv);
        assertEquals(List.of("Kitchen"), rows(joinable, R.id.join_group_name_tv));
        assertEquals("The device joined the group",
                pickAndConfirm(join, joinable, R.id.join_group_name_tv, R.id.join_group_cl, "Kitchen"));
        assertEquals(Set.of(kitchen), second.subscriptions());
        assertTrue(first.subscriptions().isEmpty());
        assertEquals(List.of(), rows(joinable, R.id.join_group_name_tv));

        back();
        // The exit screen lists Kitchen while the light is in it; leaving empties both that list
        // and the light's subscriptions.
        settings.findViewById(R.id.exit_group_setingbar).performClick();
        ExitGroupActivity exit = follow(settings, ExitGroupActivity.class);
        settle();
        RecyclerView joined = exit.findViewById(R.id.exit_group_rv);
        assertEquals(List.of("Kitchen"), rows(joined, R.id.exit_group_name_tv));
        assertEquals("The device left the group",
                pickAndConfirm(exit, joined, R.id.exit_group_name_tv, R.id.exit_group_cl, "Kitchen"));
        assertTrue(second.subscriptions().isEmpty());
        assertEquals(List.of(), rows(joined, R.id.exit_group_name_tv));
    }

    @Test
    public void aGroupTakesInAndLetsGoOfLights() throws Exception {
        provision(first, second);
        int kitchen = createKitchen().getGroup_address();
        HomeActivity home = startHome();
        row(groupTab(home), R.id.group_name_tv, "Kitchen").performClick();
        ControlGroupLightActivity control = follow(home, ControlGroupLightActivity.class);
        // The right button of the group control screen opens the group's settings.
        clickRight(control);
        CustomGroupActivity group = follow(control, CustomGroupActivity.class);

        group.findViewById(R.id.add_device_to_custom_group_setingbar).performClick();
        AddDeviceToCustomGroupActivity add = follow(group, AddDeviceToCustomGroupActivity.class);
        settle();
        RecyclerView addable = add.findViewById(R.id.add_device_to_custom_group_rv);
        // The add screen lists both lights at first, and only first once second has been added.
        assertEquals(Set.of(name(first), name(second)), Set.copyOf(rows(addable, R.id.add_device_name_tv)));
        assertEquals("The device was added to the group",
                pickAndConfirm(add, addable, R.id.add_device_name_tv, R.id.add_device_rl, name(second)));
        assertEquals(Set.of(kitchen), second.subscriptions());
        assertEquals(List.of(name(first)), rows(addable, R.id.add_device_name_tv));

        back();
        group.findViewById(R.id.remove_device_from_custom_group_setingbar).performClick();
        RemoveDeviceFromCustomGroupActivity remove = follow(group, RemoveDeviceFromCustomGroupActivity.class);
        settle();
        RecyclerView members = remove.findViewById(R.id.remove_device_from_custom_group_rv);
        // The remove screen lists the group's one member; after removal the list is empty and
        // second has no subscriptions left.
        assertEquals(List.of(name(second)), rows(members, R.id.remove_device_name_tv));
        assertEquals("The device was removed from the group",
                pickAndConfirm(remove, members, R.id.remove_device_name_tv, R.id.remove_device_rl, name(second)));
        assertTrue(second.subscriptions().isEmpty());
        assertEquals(List.of(), rows(members, R.id.remove_device_name_tv));
    }
}
