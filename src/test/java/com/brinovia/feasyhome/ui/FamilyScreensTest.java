/*
 * Drives the family management, family settings and family switcher screens under Robolectric,
 * then checks each screen's rows, dialogs and toasts against the families the mesh SDK stores
 * afterwards. ScreenTest supplies sdk, app, the current home and the helpers for rows, clicks,
 * dialogs and following started activities. Each test begins with one family, "My Home", and in
 * these tests a family created later, such as "Office", becomes the one in use. Renaming or
 * deleting is allowed only on the family in use or not in use respectively, and the switcher
 * changes which family is current.
 */
package com.brinovia.feasyhome.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.ui.activity.FamilyManagerActivity;
import com.brinovia.feasyhome.ui.activity.FamilySettingActivity;
import com.brinovia.feasyhome.ui.activity.HomeActivity;
import com.brinovia.feasyhome.ui.activity.SwitchFamilyActivity;
import com.brinovia.feasyhome.ui.fragment.GroupControlFragment;
import com.brinovia.feasyhome.ui.fragment.SingleControlFragment;
import com.brinovia.fscmeshlib.sdk.ExtendedNode;
import com.brinovia.fscmeshlib.sdk.FMFamily;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

/** Families: created, renamed, deleted and switched on their screens. */
@RunWith(RobolectricTestRunner.class)
public class FamilyScreensTest extends ScreenTest {

    private List<String> familyNames() {
        // Family names in the order queryAllFamilys returns them, compared below with lists in
        // creation order.
        return sdk.queryAllFamilys().stream().map(FMFamily::getMesh_name).collect(Collectors.toList());
    }

    private FamilySettingActivity openSetting(FamilyManagerActivity manager, int row) {
        // The tap on the row starts the settings screen, which follow picks up from the manager.
        clickRow(manager.findViewById(R.id.family_recycler_view), row, 0);
        return follow(FamilySettingActivity.class, manager);
    }

    @Test
    public void familyIsCreatedInFamilyManagement() {
        FamilyManagerActivity manager = open(FamilyManagerActivity.class, new Intent());
        RecyclerView list = manager.findViewById(R.id.family_recycler_view);
        assertEquals(List.of("My Home"), rows(list, R.id.sb_family_name));

        // The title bar's right button opens the name dialog for a new family.
        clickRight(root(manager));
        // A blank name keeps the dialog open, sets an error on its input field, and adds no
        // family.
        enter(" ");
        assertTrue(dialog().isShowing());
        assertEquals(app.getString(R.string.error_name_null),
                ((EditText) dialog().findViewById(R.id.tv_input_message)).getError().toString());
        assertEquals(List.of("My Home"), familyNames());

        enter("Office");
        // An accepted name closes the dialog, adds a second row, and makes the new family current.
        assertFalse(dialog().isShowing());
        assertEquals(List.of("My Home", "Office"), rows(list, R.id.sb_family_name));
        assertEquals("Office", sdk.queryCurrentFamily().getMesh_name());
    }

    @Test
    public void onlyTheFamilyInUseIsRenamed() {
        createFamily("Office");
        FamilyManagerActivity manager = open(FamilyManagerActivity.class, new Intent());

        // Row 0 is "My Home", which is not in use, so tapping its name asks the user to switch
        // family first instead of offering a rename.
        FamilySettingActivity other = openSetting(manager, 0);
        assertEquals("My Home", value(other, R.id.sb_family_name));
        click(other, R.id.sb_family_name);
        assertEquals(app.getString(R.string.should_switch_family), dialogMessage());

        FamilySettingActivity inUse = openSetting(manager, 1);
        click(inUse, R.id.sb_family_name);
        // For the family in use, the rename dialog starts with its current name.
        assertEquals("Office", dialogInput());
        enter("Studio");
        // A successful rename shows a toast and closes the settings screen. The family keeps its
        // place in the stored order and stays current.
        assertEquals(app.getString(R.string.family_name_modify_success), ShadowToast.getTextOfLatestToast());
        assertTrue(inUse.isFinishing());
        assertEquals(List.of("My Home", "Studio"), familyNames());
        assertEquals("Studio", sdk.queryCurrentFamily().getMesh_name());
    }

    @Test
    public void familyIsDeletedUnlessInUseOrHoldingLights() {
        // The lamp is added while "My Home" is still the only family, so "My Home" holds it.
        ExtendedNode lamp = addLight(2, "A1B2C3D4_E5F6_0102_0304_050607080900", "Desk lamp");
        createFamily("Office");
        FamilyManagerActivity manager = open(FamilyManagerActivity.class, new Intent());

        FamilySettingActivity inUse = openSetting(manager, 1);
        // "Office", row 1, is in use, so deleting it is refused with a message dialog.
        clickRight(root(inUse));
        assertEquals(app.getString(R.string.cannot_delete_family), dialogMessage());
        confirmDialog();

        FamilySettingActivity withLights = openSetting(manager, 0);
        clickRight(root(withLights));
        // "My Home" can be deleted only after confirming. Because it still holds the lamp, the
        // delete is refused with a toast, the screen stays open and both families remain.
        assertEquals(app.getString(R.string.delete_home_tips), dialogMessage());
        confirmDialog();
        assertEquals(app.getString(R.string.delete_family_before_remove_nodes), ShadowToast.getTextOfLatestToast());
        assertFalse(withLights.isFinishing());
        assertEquals(List.of("My Home", "Office"), familyNames());

        // Once the lamp's node is deleted, the same screen's delete succeeds and "Office" is the
        // only family left.
        lamp.delete();
        clickRight(root(withLights));
        confirmDialog();
        assertEquals(app.getString(R.string.delete_family_success), ShadowToast.getTextOfLatestToast());
        assertTrue(withLights.isFinishing());
        assertEquals(List.of("Office"), familyNames());
    }

    @Test
    public void theSelectedFamilyBecomesCurrent() {
        createFamily("Office");
        // The extra "position" 0 opens the home screen on the single-control tab. Its left title
        // button opens the family switcher.
        HomeActivity homeScreen = open(HomeActivity.class, new Intent().putExtra("position", 0));
        clickLeft(tab(homeScreen, SingleControlFragment.class));
        SwitchFamilyActivity switcher = follow(SwitchFamilyActivity.class, homeScreen);
        // The switcher's left title shows the current family, "Office".
        assertEquals("Office", leftTitle(root(switcher)));
        RecyclerView list = switcher.findViewById(R.id.switch_family_rv);
        assertEquals(List.of("My Home", "Office"), rows(list, R.id.switch_family_tv));

        // Confirming with no row selected is refused. Selecting the family that is already current
        // is also refused.
        clickRight(root(switcher));
        assertEquals(app.getString(R.string.family_can_not_empty), ShadowToast.getTextOfLatestToast());
        clickRow(list, 1, R.id.switch_family_cl);
        clickRight(root(switcher));
        assertEquals(app.getString(R.string.family_not_need_switch), ShadowToast.getTextOfLatestToast());

        clickRow(list, 0, R.id.switch_family_cl);
        clickRight(root(switcher));
        // The current family has already changed when the success dialog shows, before it is
        // confirmed.
        assertEquals(app.getString(R.string.switch_family_success), dialogMessage());
        assertEquals("My Home", sdk.queryCurrentFamily().getMesh_name());
        confirmDialog();
        // Confirming starts the home screen again, and its single-control tab shows the new
        // current family.
        HomeActivity back = follow(HomeActivity.class, switcher);
        assertEquals("My Home", title(tab(back, SingleControlFragment.class)));

        // from the group tab the switch returns to the group tab
        back.findViewById(R.id.navigation_bar).findViewById(R.id.group).performClick();
        settle();
        clickLeft(tab(back, GroupControlFragment.class));
        SwitchFamilyActivity fromGroups = follow(SwitchFamilyActivity.class, back);
        clickRow(fromGroups.findViewById(R.id.switch_family_rv), 1, R.id.switch_family_cl);
        clickRight(root(fromGroups));
        confirmDialog();
        assertEquals("Office", sdk.queryCurrentFamily().getMesh_name());
        // The switcher started from the group tab sends "position" 1, so the home screen opens
        // again on the group tab.
        assertEquals(1, shadowOf(fromGroups).getNextStartedActivity().getIntExtra("position", -1));
    }
}
