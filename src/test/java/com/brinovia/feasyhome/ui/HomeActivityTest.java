/*
 * Drives HomeActivity in Robolectric and checks which ViewPager2 page each bottom-bar item shows,
 * which tab the screen opens on, and that the "my" tab's links start FamilyManagerActivity and
 * AboutActivity. Each test opens the activity through openHome with a "position" extra and then
 * reads the visible page through shownPage, which looks the resumed fragment up by its pager tag.
 * Waiting happens on the paused main looper: idle advances its clock, and waitFor also sleeps so
 * background threads can post their results back. The mesh SDK singleton is cleared after each
 * test, so every test starts with a newly made SDK.
 */
package com.brinovia.feasyhome.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.ui.activity.AboutActivity;
import com.brinovia.feasyhome.ui.activity.FamilyManagerActivity;
import com.brinovia.feasyhome.ui.activity.HomeActivity;
import com.brinovia.feasyhome.ui.fragment.GroupControlFragment;
import com.brinovia.feasyhome.ui.fragment.MyFragment;
import com.brinovia.feasyhome.ui.fragment.SingleControlFragment;
import com.brinovia.fscmeshlib.sdk.FMeshSDK;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.hjq.bar.TitleBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The home screen: its three tabs, the bottom bar, and the screens the "my" tab opens. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Before
    public void startApp() {
        idle(1000); // HomeApp started the SDK; it creates the default family
    }

    @After
    public void nextStartMakesANewSdk() throws Exception {
        // FMeshSDK keeps its singleton in the static field "instance"; setting it to null makes
        // the next test's application start build a new SDK instead of reusing this one.
        Field instance = FMeshSDK.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static void idle(long millis) {
        // Robolectric's paused main looper runs posted and delayed tasks only when the test
        // advances its clock; this runs everything due within the given time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for work on Dispatchers.IO and what it posts back to the main thread. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs up to 250 rounds of 20 ms real sleep plus 20 ms of looper time, about 5 s of each,
        // before the final assertion fails; the sleep lets other threads work and the idle
        // delivers what they posted.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static HomeActivity openHome(int position) {
        // The "position" extra picks the tab the activity opens on: 0, 1 and 2 select the single,
        // group and my items, as the tests below check.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra("position", position);
        // setup() takes the activity through create, start and resume, so its pages are attached
        // when this returns.
        return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
    }

    private static void select(HomeActivity home, int itemId) {
        BottomNavigationView bar = home.findViewById(R.id.navigation_bar);
        bar.findViewById(itemId).performClick();
        // Lets the page switch and its fragment resume before the test reads it.
        idle(100);
    }

    /** The page on screen: the pager's current item, resumed. */
    private static Fragment shownPage(HomeActivity home) {
        ViewPager2 pager = home.findViewById(R.id.viewPager2);
        // FragmentStateAdapter adds each page with the tag "f" followed by its item id, which by
        // default is its position, so this finds the fragment of the current item.
        Fragment page = home.getSupportFragmentManager().findFragmentByTag("f" + pager.getCurrentItem());
        assertTrue(page.isResumed());
        return page;
    }

    private static String title(Fragment page) {
        // Relies on the page layout having a TitleBar as the root view's first child; on both
        // control tabs its title is the family name.
        return ((TitleBar) ((ViewGroup) page.requireView()).getChildAt(0)).getTitle().toString();
    }

    @Test
    public void bottomBarSwitchesTabsAndTheControlTabsShowTheCurrentFamily() {
        // Expected title of both control tabs.
        String family = RuntimeEnvironment.getApplication().getString(R.string.default_family);
        HomeActivity home = openHome(0);
        BottomNavigationView bar = home.findViewById(R.id.navigation_bar);
        assertEquals(R.id.single, bar.getSelectedItemId());
        Fragment single = shownPage(home);
        assertTrue(single instanceof SingleControlFragment);
        assertEquals(family, title(single));

        select(home, R.id.group);
        Fragment group = shownPage(home);
        assertTrue(group instanceof GroupControlFragment);
        assertEquals(family, title(group));

        select(home, R.id.my);
        assertTrue(shownPage(home) instanceof MyFragment);

        select(home, R.id.single);
        // Going back gives the same fragment object, so the adapter kept the first page instead of
        // making a new one.
        assertEquals(single, shownPage(home));
    }

    @Test
    public void homeOpensOnTheTabItIsAskedFor() {
        HomeActivity onGroups = openHome(1);
        assertEquals(R.id.group, ((BottomNavigationView) onGroups.findViewById(R.id.navigation_bar)).getSelectedItemId());
        assertTrue(shownPage(onGroups) instanceof GroupControlFragment);

        HomeActivity onMy = openHome(2);
        assertEquals(R.id.my, ((BottomNavigationView) onMy.findViewById(R.id.navigation_bar)).getSelectedItemId());
        assertTrue(shownPage(onMy) instanceof MyFragment);
    }

    @Test
    public void myTabOpensFamilyManagementAndAbout() throws Exception {
        HomeActivity home = openHome(2);
        View page = shownPage(home).requireView();

        page.findViewById(R.id.my_family_manager_tv).performClick();
        // Robolectric records the started intent without launching it, so the test builds the next
        // activity from that intent itself.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(FamilyManagerActivity.class.getName(), next.getComponent().getClassName());
        FamilyManagerActivity manager = Robolectric.buildActivity(FamilyManagerActivity.class, next).setup().get();
        RecyclerView families = manager.findViewById(R.id.family_recycler_view);
        // The manager fills its list off the main thread; one row means only the default family
        // exists.
        waitFor(() -> families.getChildCount() == 1);
        TextView name = families.getChildAt(0).findViewById(R.id.tv_setting_left);
        assertEquals(home.getString(R.string.default_family), name.getText().toString());

        page.findViewById(R.id.my_about_tv).performClick();
        next = shadowOf(home).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next).setup().get();
        // The about screen shows its version text.
        assertTrue(about.findViewById(R.id.version_tv).isShown());
    }
}
