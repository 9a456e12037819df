/*
 * Exercises SplashActivity from the launcher intent up to the start of HomeActivity. Time is
 * advanced only by idling the main looper, which drives the countdown label and the moment the
 * consent dialog appears. Tests cover agreeing, refusing, skipping by label or Back, pausing in
 * the background, and a second launch while a task already runs. Several tests launch twice in one
 * method, so what the first launch stores decides how the second behaves.
 */
package com.brinovia.feasyhome.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.ui.activity.HomeActivity;
import com.brinovia.feasyhome.ui.activity.SplashActivity;
import com.brinovia.feasyhome.ui.fragment.GroupControlFragment;
import com.brinovia.fscmeshlib.sdk.FMeshSDK;
import com.hjq.bar.TitleBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The launch: splash countdown, the consent dialog of the first launch, then the home screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * The SDK singleton lives in a static field, which otherwise carries one test's SDK into the
     * next; clearing it makes the next launch build a new one.
     */
    @After
    public void nextStartMakesANewSdk() throws Exception {
        Field instance = FMeshSDK.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Advances the main looper's clock, so delayed messages such as countdown ticks run as if that
     * much time had passed.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The intent the launcher sends when the app icon is tapped. */
    private static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
    }

    private static SplashActivity launch() {
        return Robolectric.buildActivity(SplashActivity.class, launcherIntent()).setup().get();
    }

    /** The seconds the countdown label shows, as in "4s | Close". */
    private static int secondsLeft(TextView label) {
        // Only a single digit matches; a label reading ten seconds or more would fail the
        // assertion.
        Matcher m = Pattern.compile("(\\d)s \\| Close").matcher(label.getText());
        assertTrue(label.getText().toString(), m.matches());
        return Integer.parseInt(m.group(1));
    }

    private static DialogFragment consentDialog(SplashActivity splash) {
        return (DialogFragment) splash.getSupportFragmentManager().findFragmentByTag("firstDialog");
    }

    private static void tap(DialogFragment dialog, int id) {
        // The click's follow-up work is posted to the main looper, so it is run before the caller
        // checks the result.
        dialog.requireDialog().findViewById(id).performClick();
        idle(0);
    }

    private static void assertStartedHome(Activity activity) {
        // Null here means nothing was started, and reading its component would throw.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstLaunchCountsDownAsksAndAgreeingOpensHomeFromThenOn() {
        SplashActivity splash = launch();
        TextView label = splash.findViewById(R.id.toMain);
        int seconds = secondsLeft(label);
        // Either value is accepted, so a first tick that runs before setup returns does not fail
        // the test.
        assertTrue(seconds == 4 || seconds == 5);
        idle(1000);
        assertEquals(seconds - 1, secondsLeft(label));
        assertNull(consentDialog(splash));

        // With the first second, five seconds have now passed and the countdown has ended,
        // bringing up the dialog instead of the home screen.
        idle(4000);
        DialogFragment dialog = consentDialog(splash);
        assertTrue(dialog.requireDialog().isShowing());
        assertNull(shadowOf(splash).getNextStartedActivity());
        dialog.requireDialog().onBackPressed(); // only the buttons close it
        idle(0);
        assertTrue(dialog.requireDialog().isShowing());
        tap(dialog, R.id.first_dialog_agree_tv);
        assertFalse(dialog.isAdded());
        assertStartedHome(splash);

        // Agreeing is remembered, so a new launch in the same test goes straight to the home
        // screen when its countdown ends.
        SplashActivity second = launch();
        idle(5000);
        assertNull(consentDialog(second));
        assertStartedHome(second);
    }

    @Test
    public void countdownWaitsWhileTheAppIsInTheBackground() {
        ActivityController<SplashActivity> controller =
                Robolectric.buildActivity(SplashActivity.class, launcherIntent()).setup();
        SplashActivity splash = controller.get();
        idle(2000);
        // The five seconds spent stopped would have ended the countdown had it kept running; no
        // dialog after resuming shows it waited.
        controller.pause().stop(); // the user goes to another app
        idle(5000);
        controller.restart().resume();
        assertNull(consentDialog(splash));
        idle(5000);
        assertTrue(consentDialog(splash).requireDialog().isShowing());
    }

    @Test
    public void addGroupTappedBeforeTheFirstFamilyIsMadeDoesNothing() {
        SplashActivity splash = launch();
        splash.findViewById(R.id.toMain).performClick();
        idle(0);
        tap(consentDialog(splash), R.id.first_dialog_agree_tv);
        Intent next = shadowOf(splash).getNextStartedActivity();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        home.findViewById(R.id.navigation_bar).findViewById(R.id.group).performClick();
        idle(100);
        // Tapping add-group before the family exists must not leave a dialog up.
        assertNull(FMeshSDK.getInstance().queryCurrentFamily()); // the SDK makes it a second after its start
        Fragment groups = home.getSupportFragmentManager().getFragments().stream()
                .filter(GroupControlFragment.class::isInstance).findFirst().orElseThrow();
        ((TitleBar) ((ViewGroup) groups.requireView()).getChildAt(0)).getChildAt(2).performClick();
        idle(0);
        // The latest dialog is the dismissed consent dialog, so the tap opened none that stays
        // showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void refusingClosesTheSplashAndTheNextLaunchAsksAgain() {
        SplashActivity splash = launch();
        idle(5000);
        // Refusing is not remembered: the splash finishes without starting home, and the next
        // launch asks again.
        tap(consentDialog(splash), R.id.first_dialog_refuse_tv);
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());

        SplashActivity second = launch();
        idle(5000);
        assertTrue(consentDialog(second).requireDialog().isShowing());
    }

    @Test
    public void skipLabelAndBackEndTheCountdownAtOnce() {
        SplashActivity bySkip = launch();
        TextView label = bySkip.findViewById(R.id.toMain);
        String shown = label.getText().toString();
        label.performClick();
        idle(0);
        DialogFragment dialog = consentDialog(bySkip);
        assertTrue(dialog.requireDialog().isShowing());
        // The label keeps the text it had at the tap, so the countdown stopped when skipped.
        idle(5000);
        assertEquals(shown, label.getText().toString());
        tap(dialog, R.id.first_dialog_agree_tv);
        assertStartedHome(bySkip);

        SplashActivity byBack = launch();
        // Back ends the countdown as the label does; consent was already given above, so home
        // starts at once with no dialog.
        byBack.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(0);
        assertStartedHome(byBack);
    }

    @Test
    public void launcherTapWhileTheAppRunsClosesTheExtraSplash() {
        ActivityController<SplashActivity> controller =
                Robolectric.buildActivity(SplashActivity.class, launcherIntent());
        // The activity must be marked as not the task root before setup runs onCreate, where the
        // splash finishes itself before any countdown or dialog.
        shadowOf(controller.get()).setIsTaskRoot(false);
        SplashActivity splash = controller.setup().get();
        assertTrue(splash.isFinishing());
        idle(5000);
        assertNull(consentDialog(splash));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
