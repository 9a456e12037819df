/*
 * Drives the light screens set up by LightScreenTest to take lights out of the current family,
 * checking both the lights' own provisioned state and what the phone keeps: home-screen tiles, the
 * SDK's device list and the stored unicast-address records. A reset confirmed on a settings screen
 * is expected to unprovision the light over the mesh, while a local removal only drops the phone's
 * records and leaves the light provisioned. Each test provisions lights through the SDK, opens the
 * home screen so a proxy link can form, then moves through screens with controlOf, settingsOf,
 * follow, back and backHome, whose order has to match the screens the activities actually start.
 */
package com.brinovia.feasyhome.ui.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.light.StandInLight;
import com.brinovia.feasyhome.ui.activity.ControlGroupLightActivity;
import com.brinovia.feasyhome.ui.activity.ControlLightActivity;
import com.brinovia.feasyhome.ui.activity.DefaultGroupActivity;
import com.brinovia.feasyhome.ui.activity.HomeActivity;
import com.brinovia.feasyhome.ui.activity.OfflineDeviceActivity;
import com.brinovia.feasyhome.ui.activity.OnlineDeviceActivity;
import com.brinovia.fscmeshlib.sdk.DeviceAddress;
import com.brinovia.fscmeshlib.sdk.LitePalRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Taking a light out of the family: a reset over the mesh, or a removal from the phone only. */
@RunWith(RobolectricTestRunner.class)
public class RemoveLightTest extends LightScreenTest {

    /**
     * Gathers the unicast addresses of the address records stored under the current family's mesh
     * UUID; callers compare them as a set, so the repository's order does not matter.
     */
    private static List<Integer> addressRows() {
        List<Integer> addresses = new ArrayList<>();
        for (DeviceAddress row : LitePalRepository.getInstance().findDeviceAddressByMeshUuid(family().getMesh_uuid())) {
            addresses.add(row.getUnicastAddress());
        }
        return addresses;
    }

    /** The light carrying the link re-advertises until a scan reports another light of the network first. */
    private static void anotherLightReportedFirst(StandInLight proxy, String proxyMac) {
        // The do-while makes the proxy advertise at least once, and keeps it advertising while the
        // first scan report is still the proxy's own address.
        do {
            proxy.advertiseProxy();
        } while (StandInLight.scanReports().get(0).getDevice().getAddress().equals(proxyMac));
    }

    @Test
    public void aLightIsResetOverTheMeshTheProxyOnlyRemovedLocally() throws Exception {
        StandInLight third = new StandInLight("A4:C1:38:00:00:03");
        provision(first, second, third);
        HomeActivity home = startHome();
        StandInLight proxy = List.of(first, second, third).stream().filter(StandInLight::isProxy).findFirst().get();
        // The light the home screen connected through becomes proxy, and other and kept are the
        // remaining two in a fixed order: proxy third gives other first and kept second, proxy
        // first gives other second and kept third.
        StandInLight other = proxy == first ? second : first;
        StandInLight kept = proxy == third ? second : third;
        String proxyName = name(proxy);
        // coming back to the lights tab leaves the proxy link and its record as they are, though
        // the scan that a resume started would report another light first
        anotherLightReportedFirst(proxy, "A4:C1:38:00:00:0" + (proxy == first ? 1 : proxy == second ? 2 : 3));
        // Each light's control screen is opened and left, so the home screen resumes three times
        // with 3 seconds for any rescan; the proxy must still carry the link afterwards.
        for (StandInLight light : List.of(first, second, third)) {
            controlOf(home, light);
            back();
            idle(3000);
        }
        assertTrue(proxy.isProxy());

        // the proxy of a network with other lights refuses a reset
        OnlineDeviceActivity settings = settingsOf(home, proxy);
        settings.findViewById(R.id.reset_device_setingbar).performClick();
        confirmDialog();
        // The reset is refused with this toast and the proxy stays provisioned, since other lights
        // still depend on it.
        assertEquals("This device is the proxy of the network", ShadowToast.getTextOfLatestToast());
        assertTrue(proxy.isProvisioned());
        // The first Back leaves the settings screen and the second leaves the control screen, so
        // home is on top again.
        back();
        back();

        settings = settingsOf(home, other);
        settings.findViewById(R.id.reset_device_setingbar).performClick();
        confirmDialog();
        // A finished reset starts the home screen; backHome resolves that start and destroys the
        // finished screens, so later lookups read the home screen now in front.
        home = backHome(settings, home);
        assertFalse(other.isProvisioned());
        assertTrue(proxy.isProxy());
        RecyclerView tiles = home.findViewById(R.id.node_recycler_view);
        assertEquals(Set.of(proxyName, name(kept)), Set.copyOf(rows(tiles, R.id.node_name_tv)));
        // Only the reset light's address record is gone; the proxy's record and the kept light's
        // record remain.
        assertEquals(Set.of(proxy.unicastAddress(), kept.unicastAddress()), Set.copyOf(addressRows()));

        // removing a light from the phone sends nothing to it
        for (StandInLight light : List.of(kept, proxy)) {
            // Each local removal ends on the home screen returned by backHome, which the next
            // settingsOf starts from.
            settings = settingsOf(home, light);
            settings.findViewById(R.id.local_remove_device_btn).performClick();
            confirmDialog();
            home = backHome(settings, home);
        }
        // No tile is left and the add-device area shows, yet neither light was told anything, so
        // both stay provisioned.
        assertTrue(proxy.isProvisioned() && kept.isProvisioned());
        assertEquals(0, tiles.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, home.findViewById(R.id.add_device_rl).getVisibility());
    }

    @Test
    public void leavingTheNetworkFromTheDefaultGroupResetsEveryLight() throws Exception {
        provision(first, second);
        HomeActivity home = startHome();
        // The default group's row is picked by its shown name, and its right title-bar button
        // leads to the default-group settings screen.
        row(groupTab(home), R.id.group_name_tv, "All Devices").performClick();
        ControlGroupLightActivity control = follow(home, ControlGroupLightActivity.class);
        clickRight(control);
        DefaultGroupActivity group = follow(control, DefaultGroupActivity.class);
        group.findViewById(R.id.default_group_exit_network_setingbar).performClick();
        confirmDialog();
        idle(500);
        // Leaving the network is expected to reset both lights and to leave the family with no
        // device records.
        assertFalse(first.isProvisioned() || second.isProvisioned());
        assertTrue(sdk().getAllDeviceForCurrentFamily(family()).isEmpty());
        assertEquals(View.VISIBLE, home.findViewById(R.id.add_device_rl).getVisibility());
    }

    @Test
    public void withoutAConnectionTheLightShowsOfflineAndCanOnlyBeRemovedLocally() throws Exception {
        provision(first, second);
        HomeActivity home = startHome();
        OnlineDeviceActivity settings = settingsOf(home, first);

        // Bluetooth goes off: the proxy link drops
        BluetoothAdapter.getDefaultAdapter().disable();
        // Sends the STATE_OFF broadcast with STATE_ON as the previous state, the form in which the
        // app's receivers learn that Bluetooth went off.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_ON));
        idle(1000);
        settings.findViewById(R.id.reset_device_setingbar).performClick();
        confirmDialog();
        // Without a link the reset is refused with this toast, and the light keeps its
        // provisioning.
        assertEquals("Not connected to the devices", ShadowToast.getTextOfLatestToast());
        assertTrue(first.isProvisioned());
        back();
        back();

        ControlLightActivity control = controlOf(home, first);
        assertEquals("Not connected to the devices", ShadowToast.getTextOfLatestToast());
        idle(5000);
        // After 5 seconds with no answer the control screen shows its offline banner, and its
        // right button then opens the offline settings screen.
        assertEquals(View.VISIBLE, control.findViewById(R.id.show_offline_rl).getVisibility());
        clickRight(control);
        OfflineDeviceActivity offline = follow(control, OfflineDeviceActivity.class);
        offline.findViewById(R.id.local_remove_device_btn).performClick();
        confirmDialog();
        home = backHome(offline, home);
        // Only the second light's tile remains, though the first light itself is still
        // provisioned.
        assertEquals(List.of(name(second)), rows(home.findViewById(R.id.node_recycler_view), R.id.node_name_tv));
        assertTrue(first.isProvisioned());
    }
}
