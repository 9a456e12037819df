/*
 * Drives the group screens under Robolectric: groups are created on the home screen's group tab,
 * and from there a group's control screen leads to its settings, its info, and the screens that
 * add or remove lights. Results are checked against rows, dialogs and the group addresses the SDK
 * gives out. Here the default group "All Devices" sits at 0xD100, and custom groups get addresses
 * from 0xC000 up, in creation order. createGroup creates groups through the SDK, and openSettings
 * walks from a group row to its settings screen. The last test opens a light's device screen to
 * see which groups it can join or leave.
 */
package com.brinovia.feasyhome.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.ui.activity.AddDeviceToCustomGroupActivity;
import com.brinovia.feasyhome.ui.activity.ControlGroupLightActivity;
import com.brinovia.feasyhome.ui.activity.CustomGroupActivity;
import com.brinovia.feasyhome.ui.activity.DefaultGroupActivity;
import com.brinovia.feasyhome.ui.activity.DefaultGroupInfoActivity;
import com.brinovia.feasyhome.ui.activity.ExitGroupActivity;
import com.brinovia.feasyhome.ui.activity.HomeActivity;
import com.brinovia.feasyhome.ui.activity.JoinGroupActivity;
import com.brinovia.feasyhome.ui.activity.OnlineDeviceActivity;
import com.brinovia.feasyhome.ui.activity.RemoveDeviceFromCustomGroupActivity;
import com.brinovia.feasyhome.ui.fragment.GroupControlFragment;
import com.brinovia.fscmeshlib.sdk.ExtendedGroup;
import com.brinovia.fscmeshlib.sdk.ExtendedNode;
import com.brinovia.fscmeshlib.sdk.interfaces.CreateGroupCallback;
import com.brinovia.fscmeshlib.sdk.interfaces.UpdateGroupNameCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Groups: created on the group tab, renamed and deleted in their settings; which groups a light can join or leave. */
@RunWith(RobolectricTestRunner.class)
public class GroupScreensTest extends ScreenTest {

    private ExtendedGroup createGroup(String name) {
        ExtendedGroup[] created = new ExtendedGroup[1];
        // The group is added to the current family through the SDK. created[0] is read right after
        // the call, so this returns null unless the success callback runs before the call returns,
        // and a failure fails the test at once.
        sdk.createGroupToCurrentFamily(home, name, new CreateGroupCallback() {
            @Override
            public void createGroupSuccess(ExtendedGroup group) {
                created[0] = group;
            }

            @Override
            public void createGroupFail(String error) {
                throw new AssertionError(error);
            }
        });
        return created[0];
    }

    private static RecyclerView groupList(HomeActivity screen) {
        // The group list lives inside the group tab fragment's view, not directly in the activity.
        return tab(screen, GroupControlFragment.class).findViewById(R.id.group_recycler_view);
    }

    /** Taps the group on the group tab, then the settings of its control screen. */
    private <A extends Activity> A openSettings(HomeActivity screen, int row, Class<A> settings) {
        // Tapping a group row opens its control screen, and that screen's right title button opens
        // the settings screen. The settings class depends on whether the row is the default group
        // or a custom group.
        clickRow(groupList(screen), row, 0);
        ControlGroupLightActivity control = follow(ControlGroupLightActivity.class, screen);
        clickRight(root(control));
        return follow(settings, control);
    }

    @Test
    public void groupIsCreatedOnTheGroupTab() {
        // The extra "position" 1 opens the home screen on the group tab, whose title shows the
        // current family.
        HomeActivity homeScreen = open(HomeActivity.class, new Intent().putExtra("position", 1));
        View groupTab = tab(homeScreen, GroupControlFragment.class);
        assertEquals("My Home", title(groupTab));
        assertEquals(List.of("All Devices"), rows(groupList(homeScreen), R.id.group_name_tv));

        clickRight(groupTab);
        // An empty name and the default group's name "All Devices" are both refused with a prompt,
        // and the dialog stays open.
        enter("");
        assertTrue(dialog().isShowing());
        assertEquals(app.getString(R.string.error_name_null), dialogPrompt());
        enter("All Devices");
        assertEquals(app.getString(R.string.error_prompt), dialogPrompt());
        // "Kitchen" is accepted and listed after the default group.
        enter("Kitchen");
        assertFalse(dialog().isShowing());
        assertEquals(List.of("All Devices", "Kitchen"), rows(groupList(homeScreen), R.id.group_name_tv));
        // a group of its own, not the default group's address
        assertEquals(0xC000, sdk.getGroupsForCurrentFamily(home).get(1).getGroup_address().intValue());
    }

    @Test
    public void groupIsRenamedAndDeletedInItsSettings() {
        createGroup("Kitchen");
        // The light is added after the group, so it is known to the family when the settings
        // screens open.
        addLight(2, "A1B2C3D4_E5F6_0102_0304_050607080900", "Desk lamp");
        homeShownBefore();
        HomeActivity homeScreen = open(HomeActivity.class, new Intent().putExtra("position", 1));
        CustomGroupActivity settings = openSettings(homeScreen, 1, CustomGroupActivity.class);
        // Row 1 is Kitchen, which opens the custom group settings showing its name.
        assertEquals("Kitchen", value(settings, R.id.custom_group_name_setingbar));

        click(settings, R.id.custom_group_info_setingbar);
        DefaultGroupInfoActivity info = follow(DefaultGroupInfoActivity.class, settings);
        // The group's info screen shows its mesh address in hexadecimal, 0xC000, the first custom
        // group address.
        assertEquals("Mesh address:0xC000", label(info, R.id.default_group_mesh_addr_setingbar));

        // without the proxy link no light is listed to be added or removed, and nothing is sent
        click(settings, R.id.add_device_to_custom_group_setingbar);
        AddDeviceToCustomGroupActivity add = follow(AddDeviceToCustomGroupActivity.class, settings);
        assertEquals(0, ((RecyclerView) add.findViewById(R.id.add_device_to_custom_group_rv)).getAdapter().getItemCount());
        click(settings, R.id.remove_device_from_custom_group_setingbar);
        RemoveDeviceFromCustomGroupActivity remove = follow(RemoveDeviceFromCustomGroupActivity.class, settings);
        assertEquals(0, ((RecyclerView) remove.findViewById(R.id.remove_device_from_custom_group_rv)).getAdapter().getItemCount());
        // The dialog record is cleared so that dialog() stays null unless tapping confirm on the
        // add or remove screen opens a new dialog.
        ShadowDialog.reset();
        clickRight(root(add));
        clickRight(root(remove));
        assertNull(dialog());

        // The rename dialog starts with the group's current name. Once confirmed, the settings
        // screen finishes and starts the home screen again, which lists the new name.
        click(settings, R.id.custom_group_name_setingbar);
        assertEquals("Kitchen", dialogInput());
        enter("Dining");
        assertTrue(settings.isFinishing());
        HomeActivity back = follow(HomeActivity.class, settings);
        assertEquals(List.of("All Devices", "Dining"), rows(groupList(back), R.id.group_name_tv));

        CustomGroupActivity renamed = openSettings(back, 1, CustomGroupActivity.class);
        // Deleting needs the confirm dialog. Afterwards the home screen is started again with only
        // the default group.
        click(renamed, R.id.delete_group_btn);
        assertEquals(app.getString(R.string.sure_delete_group), dialogMessage());
        confirmDialog();
        assertTrue(renamed.isFinishing());
        HomeActivity afterDelete = follow(HomeActivity.class, renamed);
        assertEquals(List.of("All Devices"), rows(groupList(afterDelete), R.id.group_name_tv));
    }

    @Test
    public void defaultGroupScreensShowItsNameAndAddress() {
        HomeActivity homeScreen = open(HomeActivity.class, new Intent().putExtra("position", 1));
        // Row 0 is the default group, so its settings use DefaultGroupActivity, and its info shows
        // address 0xD100.
        DefaultGroupActivity settings = openSettings(homeScreen, 0, DefaultGroupActivity.class);
        assertEquals("All Devices", value(settings, R.id.default_group_name_setingbar));
        click(settings, R.id.default_group_info_setingbar);
        DefaultGroupInfoActivity info = follow(DefaultGroupInfoActivity.class, settings);
        assertEquals("Mesh address:0xD100", label(info, R.id.default_group_mesh_addr_setingbar));
    }

    @Test
    public void lightJoinsGroupsItIsNotInAndLeavesTheOthers() {
        ExtendedGroup kitchen = createGroup("Kitchen");
        createGroup("Hall");
        // The lamp is added already in the default group 0xD100 and in Kitchen's address, so
        // Kitchen counts as joined and Hall does not.
        ExtendedNode lamp = addLight(2, "A1B2C3D4_E5F6_0102_0304_050607080900", "Desk lamp", 0xD100, kitchen.getGroup_address());
        // the light's group is renamed after it joined
        sdk.modifyGroupName("Dining", kitchen, new UpdateGroupNameCallback() {
            @Override
            public void updateGroupNameSuccess(String name) {
            }

            @Override
            public void updateGroupNameFail() {
                throw new AssertionError();
            }
        });
        // The device screen receives the lamp node and the current family as Intent extras.
        OnlineDeviceActivity device = open(OnlineDeviceActivity.class,
                new Intent().putExtra("extendedNode", lamp).putExtra("family", home));

        click(device, R.id.join_group_setingbar);
        JoinGroupActivity join = follow(JoinGroupActivity.class, device);
        RecyclerView joinable = join.findViewById(R.id.join_group_rv);
        // Only Hall, at 0xC001, is offered to join. The default group and the group the lamp is
        // already in are not listed.
        assertEquals(List.of("Hall"), rows(joinable, R.id.join_group_name_tv));
        assertEquals(List.of("0xC001"), rows(joinable, R.id.show_group_address_tv));
        clickRow(joinable, 0, R.id.join_group_cl);
        clickRight(root(join));
        // Confirming the join of Hall ends in the join-failure dialog.
        assertEquals(app.getString(R.string.join_group_fail), dialogMessage());

        click(device, R.id.exit_group_setingbar);
        ExitGroupActivity exit = follow(ExitGroupActivity.class, device);
        RecyclerView joined = exit.findViewById(R.id.exit_group_rv);
        // The joined group is listed under its new name, Dining, which shows the exit list is
        // matched by address and not by the old name. The default group is not offered.
        assertEquals(List.of("Dining"), rows(joined, R.id.exit_group_name_tv));
        clickRow(joined, 0, R.id.exit_group_cl);
        clickRight(root(exit));
        // Confirming the exit from Dining ends in the exit-failure dialog.
        assertEquals(app.getString(R.string.exit_group_fail), dialogMessage());
    }
}
