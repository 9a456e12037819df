/*
 * Tests MainActivity for a logged-in user: DevFragment's family header and room tabs, which it
 * fills from the shared FamilyModel loaded from the server, and the bottom bar's three items.
 * openMain opens the screen through the base class so that it is destroyed after the test, and
 * page finds a fragment's view by its class. One test counts the values delivered to the model's
 * family list to know when the server's empty answer has arrived. The other builds two families on
 * the server first, checks which one the screen selects, and then switches the family during a
 * pull-to-refresh.
 */
package com.brinovia.feasyhome.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.viewpager2.widget.ViewPager2;

import com.blankj.utilcode.util.SPUtils;
import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.logic.FamilyModelFactory;
import com.brinovia.feasyhome.ui.mainfragment.DevFragment;
import com.google.android.material.tabs.TabLayout;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The main screen: the user's families and the current one's rooms on the device tab; the bottom bar. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends JavaScreenTest {

    /** Opens MainActivity as StartActivity does for a logged-in user. */
    static MainActivity openMain(JavaScreenTest test) {
        // Opening through open() records the controller, so the base class's @After pauses, stops
        // and destroys it.
        return test.open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    static View page(MainActivity main, Class<? extends Fragment> type) {
        // Returns the view of the first attached fragment of that class; when none is attached, an
        // AssertionError naming the class fails the test.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.requireView();
            }
        }
        throw new AssertionError(type.getName());
    }

    @Test
    public void withoutFamiliesTheDeviceTabShowsTheEmptyState() throws Exception {
        int[] loads = {0};
        // Counts each value the family-list LiveData delivers; observeForever needs no lifecycle
        // owner, so counting starts before the screen exists.
        Observer<Object> counter = value -> loads[0]++;
        FamilyModelFactory.getInstance().getFamilyModel().getFamilyBeans().observeForever(counter);
        try {
            MainActivity main = openMain(this);
            waitFor(() -> loads[0] >= 2); // the value of @Before, then the server's empty list
            // Gives the screen time to draw the empty state once the list has arrived.
            idle(600);
            View dev = page(main, DevFragment.class);
            // With no family, the header shows the create-family text and the room tabs are
            // hidden.
            assertEquals("创建家庭", ((TextView) dev.findViewById(R.id.txt_family_name)).getText().toString());
            assertEquals(View.GONE, dev.findViewById(R.id.tablayout).getVisibility());
            dev.findViewById(R.id.rela_join).performClick();
            // Tapping the join button without a family only shows a toast.
            assertEquals("请先创建家庭。", toastText());
        } finally {
            // The model is a singleton shared by all tests, so the counter is removed even when an
            // assertion fails.
            FamilyModelFactory.getInstance().getFamilyModel().getFamilyBeans().removeObserver(counter);
        }
    }

    @Test
    public void theSelectedFamilyShowsWithItsRoomsAndTheBottomBarSwitchesPages() throws Exception {
        // Two families are created, and only the second one gets rooms.
        createFamily("一号家");
        int second = createFamily("二号家");
        call("/api/family/createRoom", null, "family_id", "" + second, "roomName", "客厅");
        call("/api/family/createRoom", null, "family_id", "" + second, "roomName", "主卧");
        // A stored select_family of 1 picks index 1 of the loaded list, the second family, as the
        // assertions below show.
        SPUtils.getInstance().put("select_family", 1, true);

        MainActivity main = openMain(this);
        View dev = page(main, DevFragment.class);
        TabLayout tabs = dev.findViewById(R.id.tablayout);
        // Two tabs mean the second family's rooms have loaded.
        waitFor(() -> tabs.getTabCount() == 2);
        assertEquals("二号家", ((TextView) dev.findViewById(R.id.txt_family_name)).getText().toString());
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals("客厅", tabs.getTabAt(0).getText().toString());
        assertEquals("主卧", tabs.getTabAt(1).getText().toString());

        ViewPager2 pager = main.findViewById(R.id.viewpager);
        // In each of these arrays, indexes 0, 1 and 2 are the device, scene and my items, and each
        // icon pair lists the normal drawable before the active one.
        int[] lines = {R.id.line_dev, R.id.line_scene, R.id.line_my};
        int[] images = {R.id.img_dev, R.id.img_scene, R.id.img_my};
        int[] texts = {R.id.txt_dev, R.id.txt_scene, R.id.txt_my};
        int[][] icons = {{R.mipmap.tabbar_icon_dev_nor, R.mipmap.tabbar_icon_dev_active},
                {R.mipmap.tabbar_icon_scene_nor, R.mipmap.tabbar_icon_scene_active},
                {R.mipmap.tabbar_icon_mine_nor, R.mipmap.tabbar_icon_mine_active}};
        // The order 2, 1, 0 makes every click move to a different page and leaves the test on the
        // device tab for the refresh check below.
        for (int selected : new int[]{2, 1, 0}) {
            click(main, lines[selected]);
            assertEquals(selected, pager.getCurrentItem());
            for (int i = 0; i < 3; i++) {
                boolean active = i == selected;
                // Only the selected item has blue text and the active icon; the other two show the
                // normal colour and drawable.
                assertEquals(main.getColor(active ? R.color.txt_blue : R.color.txt_none),
                        ((TextView) main.findViewById(texts[i])).getCurrentTextColor());
                assertEquals(icons[i][active ? 1 : 0],
                        shadowOf(((ImageView) main.findViewById(images[i])).getBackground()).getCreatedFromResId());
            }
        }

        // the family switched as the devices tab starts a refresh (its onResume's, with no pages):
        // the rooms answer while the header is pulled down, and the header still closes
        SmartRefreshLayout refresh = dev.findViewById(R.id.refreshLayout);
        // Index 0 is the first family created, the one without rooms.
        FamilyModelFactory.getInstance().getFamilyModel().getCurrent_familyBean()
                .setValue(FamilyModelFactory.getInstance().getFamilyModel().getFamilyBeans().getValue().get(0));
        refresh.autoRefresh();
        idle(0);
        // Real time for the HTTP thread to answer the room request while the header is still
        // pulled down.
        Thread.sleep(200);
        // The refresh has ended only when the header is back at None and no refresh is running.
        waitFor(() -> refresh.getState() == RefreshState.None && !refresh.isRefreshing());
    }
}
