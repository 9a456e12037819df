/*
 * Checks that the tile switches in the lights tab and ControlLightActivity send commands to one
 * provisioned light only, and that the control screen shows the state read back from it. The light
 * chosen is the one that is not the proxy, so its traffic passes through the other light, whose
 * unchanged state shows nothing was applied to it. Seek bars are driven by drag(), and idle()
 * advances looper time after each step for commands and replies to pass.
 */
package com.brinovia.feasyhome.ui.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.light.StandInLight;
import com.brinovia.feasyhome.ui.activity.ControlLightActivity;
import com.brinovia.feasyhome.ui.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One light: the switches on its tile in the lights tab and its control screen. */
@RunWith(RobolectricTestRunner.class)
public class ControlLightTest extends LightScreenTest {

    private static int visibility(Activity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** A drag of the seek bar to that value, ended by lifting the finger. */
    private static void drag(Activity screen, int id, int progress) {
        // Setting progress from code is not a touch, so the listener's onStopTrackingTouch is
        // called as a lifted finger would, then half a second passes for the command.
        SeekBar bar = screen.findViewById(id);
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle(500);
    }

    @Test
    public void tileSwitchesAndControlScreenDriveTheLightAndShowWhatItReports() throws Exception {
        provision(first, second);
        HomeActivity home = startHome();
        // the light that is not the proxy: its replies come back through the other
        StandInLight light = first.isProxy() ? second : first;
        StandInLight proxy = light == first ? second : first;
        RecyclerView tiles = home.findViewById(R.id.node_recycler_view);
        View tile = row(tiles, R.id.node_name_tv, name(light));
        // The tile's off switch reaches only this light while the proxy stays on; the light is
        // switched on and off again so the control screen opens with it off.
        tile.findViewById(R.id.turn_off_light_btn).performClick();
        idle(500);
        assertFalse(light.isOn());
        assertTrue(proxy.isOn());
        tile.findViewById(R.id.true_on_light_btn).performClick();
        idle(500);
        assertTrue(light.isOn());
        tile.findViewById(R.id.turn_off_light_btn).performClick();
        idle(500);

        // the control screen reads the state back from the light
        ControlLightActivity control = controlOf(home, light);
        // After a second the screen has read the light's state: online, and the off layout with
        // its turn-on button.
        idle(1000);
        assertEquals(name(light), titleBar(control).getTitle().toString());
        assertEquals(View.VISIBLE, visibility(control, R.id.show_online_rl));
        assertEquals(View.VISIBLE, visibility(control, R.id.single_control_off_light_rl));
        assertEquals(View.VISIBLE, visibility(control, R.id.single_control_turn_on_light_btn));

        // Turning on from the screen shows the on layout at 100% brightness and 50% colour
        // temperature.
        control.findViewById(R.id.single_control_turn_on_light_btn).performClick();
        idle(1000);
        assertTrue(light.isOn());
        assertEquals(View.VISIBLE, visibility(control, R.id.single_control_on_light_rl));
        assertEquals(View.VISIBLE, visibility(control, R.id.single_control_light_color_rl));
        assertEquals("100%", text(control, R.id.single_control_light_brightness_tv));
        assertEquals("50%", text(control, R.id.single_control_color_temperature_tv));

        // Brightness 40 maps to lightness 40 * 65520 / 100 = 26208 and temperature 25 to 800 + 192
        // * 25 = 5600; setting the temperature leaves lightness as it was, and the proxy keeps
        // 0xFFFF.
        drag(control, R.id.single_control_light_brightness_seekbar, 40);
        assertEquals(40 * 65520 / 100, light.lightness());
        drag(control, R.id.single_control_color_temperature_seekbar, 25);
        assertEquals(800 + 192 * 25, light.temperature());
        assertEquals(40 * 65520 / 100, light.lightness());
        assertEquals(0xFFFF, proxy.lightness());

        back();
        // Reopening the screen reads the values back from the light, so labels and seek bars show
        // 40% and 25%.
        control = controlOf(home, light);
        idle(1000);
        assertEquals("40%", text(control, R.id.single_control_light_brightness_tv));
        assertEquals(40, ((SeekBar) control.findViewById(R.id.single_control_light_brightness_seekbar)).getProgress());
        assertEquals("25%", text(control, R.id.single_control_color_temperature_tv));
        assertEquals(25, ((SeekBar) control.findViewById(R.id.single_control_color_temperature_seekbar)).getProgress());
    }
}
