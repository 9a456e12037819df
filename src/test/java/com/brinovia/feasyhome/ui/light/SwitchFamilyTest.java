/*
 * Provisions two lights into the default family, creates a second family, which becomes current,
 * then goes through the family switcher, reached from the home screen's left title-bar button,
 * back to the first family. It checks the switcher's rows, the toast for choosing the family
 * already in use and the dialog confirming a switch. It then expects the home screen to connect to
 * that family's lights, list them and turn a single one off.
 */
package com.brinovia.feasyhome.ui.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.ui.activity.HomeActivity;
import com.brinovia.feasyhome.ui.activity.SwitchFamilyActivity;
import com.brinovia.fscmeshlib.sdk.FMFamily;
import com.brinovia.fscmeshlib.sdk.interfaces.CreateFamilyCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Set;

/** Switching the family from the lights tab. */
@RunWith(RobolectricTestRunner.class)
public class SwitchFamilyTest extends LightScreenTest {

    @Test
    public void switchingToAFamilyConnectsToItsLightsAndShowsThem() throws Exception {
        provision(first, second);
        // Creating a family makes it current, so the home screen opens on the empty Office family;
        // the callback's results are not needed here.
        sdk().createFamily("Office", new CreateFamilyCallback() {
            @Override
            public void createFamilySuccess(FMFamily family) {
            }

            @Override
            public void createGroupFail(String error) {
            }
        });
        HomeActivity home = startHome();
        assertEquals("Office", titleBar(home).getTitle().toString());
        assertEquals(0, ((RecyclerView) home.findViewById(R.id.node_recycler_view)).getChildCount());

        clickLeft(home);
        SwitchFamilyActivity switcher = follow(home, SwitchFamilyActivity.class);
        // The switcher loads its families off the main thread, and settle lets those results reach
        // the list before its rows are read.
        settle();
        RecyclerView families = switcher.findViewById(R.id.switch_family_rv);
        assertEquals(List.of("My Home", "Office"), rows(families, R.id.switch_family_tv));

        // the family in use needs no switch
        row(families, R.id.switch_family_tv, "Office").findViewById(R.id.switch_family_cl).performClick();
        clickRight(switcher);
        assertEquals("This family is already in use", ShadowToast.getTextOfLatestToast());

        row(families, R.id.switch_family_tv, "My Home").findViewById(R.id.switch_family_cl).performClick();
        clickRight(switcher);
        // 10 seconds of idle give the switch time to connect before its confirm dialog is read and
        // tapped.
        idle(10000);
        assertEquals("Family switched", confirmDialog());
        home = backHome(switcher, home);
        idle(5000);

        assertEquals("My Home", family().getMesh_name());
        assertEquals("My Home", titleBar(home).getTitle().toString());
        assertTrue(first.isProxy() || second.isProxy());
        RecyclerView tiles = home.findViewById(R.id.node_recycler_view);
        assertEquals(Set.of(name(first), name(second)), Set.copyOf(rows(tiles, R.id.node_name_tv)));
        // Turning off the second light's tile must leave the first light on.
        row(tiles, R.id.node_name_tv, name(second)).findViewById(R.id.turn_off_light_btn).performClick();
        idle(500);
        assertFalse(second.isOn());
        assertTrue(first.isOn());
    }
}
