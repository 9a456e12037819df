/*
 * Drives the add-light flow under Robolectric with the lights first and second inherited from
 * LightScreenTest: the lights tab, the scan screen, the detected-devices screen that checks each
 * ticked light, and provisioning. Tests make the lights advertise, start HomeActivity and move
 * between screens with follow() and clickRight(), advancing the main looper with idle() and
 * settle() between steps. Results are checked on screen, on the lights themselves (provisioned,
 * unicast address, proxy role, AT commands received) and in what the mesh SDK and LitePal
 * repository stored. Other tests switch Bluetooth or location off and on, or watch the scanner's
 * registered callbacks, to check when the scan runs.
 */
package com.brinovia.feasyhome.ui.light;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.light.StandInLight;
import com.brinovia.feasyhome.ui.activity.DetectedDeviceActivity;
import com.brinovia.feasyhome.ui.activity.HomeActivity;
import com.brinovia.feasyhome.ui.activity.SelectedDeviceActivity;
import com.brinovia.fscmeshlib.sdk.DeviceAddress;
import com.brinovia.fscmeshlib.sdk.LitePalRepository;
import com.brinovia.fscmeshlib.sdk.repository.MeshRepositoryProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.nordicsemi.android.mesh.utils.MeshParserUtils;

/** Adding lights: the lights tab, the scan screen, the check over the AT link, provisioning. */
@RunWith(RobolectricTestRunner.class)
public class AddLightsTest extends LightScreenTest {

    /** Home, add light, scan, tick every light found, next: the detected-devices screen. */
    private DetectedDeviceActivity selectAll(HomeActivity home) throws InterruptedException {
        home.findViewById(R.id.add_device_btn).performClick();
        SelectedDeviceActivity selected = follow(home, SelectedDeviceActivity.class);
        // Half a second of looper time lets the scan report before the list is read.
        idle(500);
        RecyclerView found = selected.findViewById(R.id.select_device_rv);
        // Compared as sets, so the order in which the two lights are found does not matter.
        assertEquals(Set.of("Light-0001", "Light-0002"), Set.copyOf(rows(found, R.id.selected_device_name)));
        // Every visible row is ticked, with settle() after each click so the adapter has handled
        // it before the next row is touched.
        for (int i = 0; i < found.getChildCount(); i++) {
            found.getChildAt(i).findViewById(R.id.selected_check_box).performClick();
            settle();
        }
        // The title counts the ticked rows, two here; the right button then moves on to the
        // detected-devices screen.
        assertEquals("Selected devices (2)", titleBar(selected).getTitle().toString());
        clickRight(selected);
        return follow(selected, DetectedDeviceActivity.class);
    }

    @Test
    public void twoLightsFoundAndCheckedAreAddedAndShownInTheLightsTab() throws Exception {
        first.advertiseUnprovisioned();
        second.advertiseUnprovisioned();
        HomeActivity home = startHome();
        // With no lights in the family the tab shows its add-device placeholder.
        assertEquals(View.VISIBLE, home.findViewById(R.id.add_device_rl).getVisibility());

        DetectedDeviceActivity detected = selectAll(home);
        // One second of looper time for the check of the ticked lights, after which both must be
        // listed as detected.
        idle(1000);
        assertEquals("Detected devices (2)", titleBar(detected).getTitle().toString());
        RecyclerView checked = detected.findViewById(R.id.detect_device_rv);
        assertEquals(Set.of("Light-0001", "Light-0002"), Set.copyOf(rows(checked, R.id.detected_device_name)));
        // The address column shows a UUID rather than the MAC, so one light's expected value is
        // looked for among the rows.
        assertTrue(rows(checked, R.id.detected_device_address).contains("A4C13800-0001-0700-0000-000000000000"));

        // Confirming returns home, where a wait dialog stays up while both lights are provisioned;
        // 15 seconds of looper time is enough for it to close.
        clickRight(detected);
        home = backHome(detected, home);
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // wait dialog while provisioning
        idle(15000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Both lights end provisioned with unicast addresses 2 and 4 in either order, and the XOR
        // holds only when exactly one of them is the proxy.
        assertTrue(first.isProvisioned() && second.isProvisioned());
        assertEquals(Set.of(2, 4), Set.of(first.unicastAddress(), second.unicastAddress()));
        assertTrue(first.isProxy() ^ second.isProxy());
        // Only one light received AT commands; whichever it was must have seen exactly these four,
        // in this order.
        List<String> commands = (first.atCommands().isEmpty() ? second : first).atCommands();
        assertEquals(4, commands.size());
        assertEquals("$OpenAtEngine$", commands.get(0));
        assertTrue(commands.get(1).startsWith("AT+NDINFO=59,"));
        assertTrue(commands.get(2).startsWith("AT+PRLIST=20,"));
        assertEquals("AT+PRCFM=1", commands.get(3));

        RecyclerView tiles = home.findViewById(R.id.node_recycler_view);
        // With lights present the refresh bar is shown and each tile is named after its unicast
        // address.
        assertEquals(View.VISIBLE, home.findViewById(R.id.rl_status_refresh).getVisibility());
        assertEquals(Set.of("Device 0x0002", "Device 0x0004"), Set.copyOf(rows(tiles, R.id.node_name_tv)));
        Map<String, Integer> rows = new HashMap<>();
        // The repository rows for this family's mesh map each light's MAC to the unicast address
        // it was given.
        for (DeviceAddress row : LitePalRepository.getInstance().findDeviceAddressByMeshUuid(family().getMesh_uuid())) {
            rows.put(row.getDevice_address(), row.getUnicastAddress());
        }
        assertEquals(Map.of("A4:C1:38:00:00:01", first.unicastAddress(), "A4:C1:38:00:00:02", second.unicastAddress()), rows);
        for (StandInLight light : List.of(first, second)) {
            // The expected name pads with "0x000", which fits single-digit addresses: 2 gives
            // "Device 0x0002".
            assertEquals("Device 0x000" + light.unicastAddress(), name(light));
            byte[] deviceKey = MeshRepositoryProvider.getMeshRepository(RuntimeEnvironment.getApplication()).getNode(light.unicastAddress()).getDeviceKey();
            String reversedMac = light == first ? "01000038C1A4" : "02000038C1A4"; // as the AT link sends it
            // The device key must be the MAC's six bytes reversed, so A4:C1:38:00:00:01 gives
            // 01000038C1A4, followed by the same ten-byte tail for both lights, 16 bytes in all.
            assertArrayEquals(MeshParserUtils.toByteArray(reversedMac + "B729DA6AA0516EF1DE29"), deviceKey);
        }
    }

    @Test
    public void lightsThatDoNotAnswerAreNotDetectedAndNothingIsAdded() throws Exception {
        first.advertiseUnprovisioned();
        second.advertiseUnprovisioned();
        HomeActivity home = startHome();
        // both lights go out of reach after the scan: a connection attempt fails
        for (String mac : List.of("A4:C1:38:00:00:01", "A4:C1:38:00:00:02")) {
            // Each light's remote device answers every GATT connect with a disconnect carrying
            // status 133, so the check after the scan cannot reach either light.
            shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).setGattConnectionInterceptor(gatt ->
                    shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED));
        }
        DetectedDeviceActivity detected = selectAll(home);
        idle(1000);
        // Neither light passes the check, so the detected list is empty and its title counts zero.
        assertEquals("Detected devices (0)", titleBar(detected).getTitle().toString());
        assertEquals(0, ((RecyclerView) detected.findViewById(R.id.detect_device_rv)).getChildCount());

        // Confirming an empty list still returns home, but nothing is provisioned: the placeholder
        // stays, the SDK lists no devices for the family and neither light was provisioned.
        clickRight(detected);
        home = backHome(detected, home);
        idle(15000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, home.findViewById(R.id.add_device_rl).getVisibility());
        assertTrue(sdk().getAllDeviceForCurrentFamily(family()).isEmpty());
        assertFalse(first.isProvisioned() || second.isProvisioned());
    }

    /** The scan screen opened from the lights tab, once its scan has reported. */
    private SelectedDeviceActivity scanScreen(HomeActivity home) {
        home.findViewById(R.id.add_device_btn).performClick();
        SelectedDeviceActivity selected = follow(home, SelectedDeviceActivity.class);
        // Half a second of looper time lets the scan report before the screen is returned.
        idle(500);
        return selected;
    }

    /**
     * The scan callbacks currently registered with the Bluetooth LE scanner; each running scan
     * holds one entry.
     */
    private static Set<ScanCallback> activeScans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks();
    }

    /** The user switches Bluetooth off or on: the adapter's state and the system's broadcast. */
    private static void bluetooth(boolean on) {
        // The adapter's state is changed and ACTION_STATE_CHANGED is sent by hand, with previous
        // state TURNING_ON when switching on and ON when switching off, so receivers see the
        // switch as the system would report it.
        if (on) {
            BluetoothAdapter.getDefaultAdapter().enable();
        } else {
            BluetoothAdapter.getDefaultAdapter().disable();
        }
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, on ? BluetoothAdapter.STATE_TURNING_ON : BluetoothAdapter.STATE_ON));
        // Half a second of looper time for the app's receivers to react to the change.
        idle(500);
    }

    /** The user switches location off or on (the shadow sends the system's broadcast). */
    private static void location(boolean on) {
        Context app = RuntimeEnvironment.getApplication();
        // The setting is changed through the LocationManager shadow; idle then gives the app's
        // receivers time to react.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(on);
        idle(500);
    }

    @Test
    public void scanStartsAgainWhenBluetoothOrLocationIsSwitchedBackOn() throws Exception {
        HomeActivity home = startHome();
        SelectedDeviceActivity selected = scanScreen(home);
        RecyclerView found = selected.findViewById(R.id.select_device_rv);
        // No light advertises yet, so the first scan finds nothing.
        assertEquals(0, found.getChildCount());

        // lights switched on after the scan began are found by the scan that starts again
        first.advertiseUnprovisioned();
        // Bluetooth off and on again must start the scan anew, which now finds the first light;
        // with one row a list compare is exact.
        bluetooth(false);
        bluetooth(true);
        assertEquals(List.of("Light-0001"), rows(found, R.id.selected_device_name));

        second.advertiseUnprovisioned();
        // Location off and on again must restart the scan too, after which both lights are listed.
        location(false);
        location(true);
        assertEquals(Set.of("Light-0001", "Light-0002"), Set.copyOf(rows(found, R.id.selected_device_name)));
    }

    @Test
    public void leavingTheScanScreenStopsItsScan() throws Exception {
        first.advertiseUnprovisioned();
        HomeActivity home = startHome();
        scanScreen(home);
        // While the scan screen is open exactly one scan callback is registered; going back must
        // unregister it.
        assertEquals(1, activeScans().size());
        back();
        assertTrue(activeScans().isEmpty());
    }
}
