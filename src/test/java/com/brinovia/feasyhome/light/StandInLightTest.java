package com.brinovia.feasyhome.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.brinovia.fscmeshlib.model.FMUnprovisionedDevice;
import com.brinovia.fscmeshlib.sdk.DeviceAddress;
import com.brinovia.fscmeshlib.sdk.ExtendedGroup;
import com.brinovia.fscmeshlib.sdk.ExtendedNode;
import com.brinovia.fscmeshlib.sdk.FMFamily;
import com.brinovia.fscmeshlib.sdk.FMeshSDK;
import com.brinovia.fscmeshlib.sdk.LitePalRepository;
import com.brinovia.fscmeshlib.sdk.interfaces.CreateGroupCallback;
import com.brinovia.fscmeshlib.sdk.interfaces.DetectedCallback;
import com.brinovia.fscmeshlib.sdk.interfaces.ExitGroupCallback;
import com.brinovia.fscmeshlib.sdk.interfaces.JoinGroupCallback;
import com.brinovia.fscmeshlib.sdk.interfaces.LightBrightnessCallback;
import com.brinovia.fscmeshlib.sdk.interfaces.LightStateCallback;
import com.brinovia.fscmeshlib.sdk.interfaces.LightTemperatureCallback;
import com.brinovia.fscmeshlib.sdk.interfaces.ProvisionCallback;
import com.brinovia.fscmeshlib.sdk.interfaces.RestoreDeviceCallback;
import com.brinovia.fscmeshlib.sdk.interfaces.SwitchFamilyCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** FMeshSDK, as HomeApp starts it, with two stand-in lights: provisioning, proxy, control, groups, reset. */
@RunWith(RobolectricTestRunner.class)
public class StandInLightTest {
    private final List<String> events = new ArrayList<>();
    private final StandInLight first = new StandInLight("A4:C1:38:00:00:01");
    private final StandInLight second = new StandInLight("A4:C1:38:00:00:02");
    private FMeshSDK sdk;
    private FMFamily family;

    @Before
    public void startApp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter.getDefaultAdapter().enable();
        idle(1000); // HomeApp started the SDK; it creates the default family
        sdk = FMeshSDK.getInstance();
        family = sdk.queryCurrentFamily();
        first.advertiseUnprovisioned();
        second.advertiseUnprovisioned();
    }

    @After
    public void nextStartMakesANewSdk() throws Exception {
        Field instance = FMeshSDK.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Scan, check over the AT link, provision; the SDK then connects to a proxy. */
    private void provisionBoth() {
        List<FMUnprovisionedDevice> found = new ArrayList<>();
        sdk.beginScanUnprovisionedDevice(family, device -> {
            if (!found.contains(device)) {
                found.add(device);
            }
        });
        idle(500);
        sdk.stopScanUnprovisionedDevice();
        assertEquals(2, found.size());

        List<FMUnprovisionedDevice> detected = new ArrayList<>();
        sdk.checkValidDevices(found, new DetectedCallback() {
            @Override
            public void onDetectedDevice(String selectedDevice, List<FMUnprovisionedDevice> devices) {
                detected.clear();
                detected.addAll(devices);
            }

            @Override
            public void onDetectedFail(String error) {
                events.add(error);
            }
        });
        idle(1000);
        assertEquals(2, detected.size());

        sdk.beginProvisioningCheckedValidDevices(family, detected, new ProvisionCallback() {
            @Override
            public void onProvisionSuccess(ExtendedNode node, List<FMUnprovisionedDevice> devices) {
                events.add("provisioned " + node.getNode_address());
            }

            @Override
            public void onProvisionFail() {
                events.add("provision failed");
            }
        });
        idle(15000);
    }

    private ExtendedNode node(StandInLight light) {
        for (ExtendedNode node : sdk.getAllDeviceForCurrentFamily(family)) {
            if (node.getNode_address() == light.unicastAddress()) {
                return node;
            }
        }
        throw new AssertionError("no node for " + light.unicastAddress());
    }

    private final LightStateCallback onOff = new LightStateCallback() {
        @Override
        public void lightState(int src, boolean isOn) {
            events.add(src + (isOn ? " on" : " off"));
        }

        @Override
        public void lightStateFail(String error) {
            events.add(error);
        }
    };

    private final JoinGroupCallback join = new JoinGroupCallback() {
        @Override
        public void joinGroupSuccess() {
            events.add("joined");
        }

        @Override
        public void joinGroupFail(String error) {
            events.add(error);
        }
    };

    private final ExitGroupCallback exit = new ExitGroupCallback() {
        @Override
        public void exitGroupSuccess() {
            events.add("exited");
        }

        @Override
        public void exitGroupFail(String error) {
            events.add(error);
        }
    };

    @Test
    public void twoLightsAreProvisionedOverTheAtLinkOfOne() {
        provisionBoth();

        assertEquals(2, events.size()); // and no "provision failed" after them
        assertEquals(Set.of("provisioned 2", "provisioned 4"), Set.copyOf(events));
        assertTrue(first.isProvisioned() && second.isProvisioned());
        assertTrue(first.isProxy() ^ second.isProxy());
        assertEquals(Set.of(2, 4), Set.of(first.unicastAddress(), second.unicastAddress()));
        StandInLight atLight = first.atCommands().isEmpty() ? second : first;
        List<String> commands = atLight.atCommands();
        assertEquals("$OpenAtEngine$", commands.get(0));
        assertTrue(commands.get(1).startsWith("AT+NDINFO=59,"));
        assertTrue(commands.get(2).startsWith("AT+PRLIST=20,"));
        assertEquals("AT+PRCFM=1", commands.get(3));
        List<DeviceAddress> rows = LitePalRepository.getInstance().findDeviceAddressByMeshUuid(family.getMesh_uuid());
        assertEquals(2, rows.size());
        assertEquals(first.unicastAddress(), node(first).getNode_address());
        assertEquals(second.unicastAddress(), node(second).getNode_address());
    }

    @Test
    public void lightsAreDrivenOneByOneAndAsAGroup() {
        provisionBoth();
        events.clear();
        sdk.switchCurrentFamily(family, new SwitchFamilyCallback() {
            @Override
            public void switchFamilySuccess() {
                events.add("switched");
            }

            @Override
            public void switchFamilyFail(String error) {
                events.add(error);
            }
        });
        idle(5000);
        assertEquals(List.of("switched"), events);

        // a status of the light that is not the proxy comes back through the proxy
        StandInLight proxy = first.isProxy() ? first : second;
        StandInLight other = proxy == first ? second : first;
        events.clear();
        sdk.controlDeviceLightOnOff(node(other), false, onOff);
        idle(500);
        assertFalse(other.isOn());
        assertTrue(proxy.isOn());
        assertEquals(List.of(other.unicastAddress() + " off"), events);
        byte[] frame = other.receivedFrames().get(other.receivedFrames().size() - 1);
        assertEquals(0x82, frame[5] & 0xFF);
        assertEquals(0x02, frame[6] & 0xFF);

        sdk.controlDeviceLightLevel(node(proxy), 40);
        sdk.controlDeviceLightTemperature(node(other), 40, 25);
        idle(500);
        assertEquals(40 * 65520 / 100, proxy.lightness());
        assertEquals(40 * 65520 / 100, other.lightness());
        assertEquals(800 + 192 * 25, other.temperature());

        List<Integer> levels = new ArrayList<>();
        sdk.accessDeviceLightLevel(node(other), new LightBrightnessCallback() {
            @Override
            public void lightBrightnessLevel(int src, int level) {
                levels.add(level);
            }

            @Override
            public void lightBrightnessLevelFail(String error) {
            }
        });
        idle(500);
        sdk.accessDeviceLightTemperature(node(other), new LightTemperatureCallback() {
            @Override
            public void lightTemperatureLevel(int src, int level) {
                levels.add(level);
            }

            @Override
            public void lightTemperatureLevelFail(String error) {
            }
        });
        idle(500);
        assertEquals(List.of(40, 25), levels);

        // the default group reaches every light
        ExtendedGroup all = sdk.getGroupsForCurrentFamily(family).get(0);
        sdk.controlGroupLightOnOff(all, true);
        idle(500);
        assertTrue(first.isOn() && second.isOn());
        sdk.controlGroupLightTemperature(all, 70, 90);
        idle(500);
        assertEquals(70 * 65520 / 100, first.lightness());
        assertEquals(800 + 192 * 90, second.temperature());
        sdk.controlGroupLightLevel(all, 10, 0);
        idle(500);
        assertEquals(10 * 65520 / 100, second.lightness());
        assertEquals(800, first.temperature());
    }

    @Test
    public void lightsJoinAndLeaveGroupsAndAreReset() {
        provisionBoth();
        ExtendedGroup[] created = new ExtendedGroup[1];
        sdk.createGroupToCurrentFamily(family, "Kitchen", new CreateGroupCallback() {
            @Override
            public void createGroupSuccess(ExtendedGroup group) {
                created[0] = group;
            }

            @Override
            public void createGroupFail(String error) {
                events.add(error);
            }
        });
        ExtendedGroup kitchen = created[0];
        int address = kitchen.getGroup_address();

        events.clear();
        sdk.deviceJoinGroup(node(first), kitchen, join);
        idle(500);
        sdk.groupAddDevice(node(second), kitchen, join);
        idle(500);
        assertEquals(List.of("joined", "joined"), events);
        assertEquals(Set.of(address), first.subscriptions());
        assertEquals(Set.of(address), second.subscriptions());
        assertEquals(2, sdk.getHaveAddedDevicesForGroup(family, kitchen).size());

        sdk.controlGroupLightOnOff(kitchen, false);
        idle(500);
        assertFalse(first.isOn() || second.isOn());

        events.clear();
        sdk.deviceExitGroup(node(first), kitchen, exit);
        idle(500);
        assertEquals(List.of("exited"), events);
        assertTrue(first.subscriptions().isEmpty());
        sdk.controlGroupLightOnOff(kitchen, true);
        idle(500);
        assertFalse(first.isOn());
        assertTrue(second.isOn());

        events.clear();
        sdk.groupRemoveDevice(node(second), kitchen, exit);
        idle(500);
        assertEquals(List.of("exited"), events);
        assertTrue(second.subscriptions().isEmpty());

        // the light that is not the proxy is reset and removed
        events.clear();
        StandInLight reset = first.isProxy() ? second : first;
        int resetAddress = reset.unicastAddress();
        sdk.restoreDevice(family, node(reset), new RestoreDeviceCallback() {
            @Override
            public void onRestoreDeviceSuccess() {
                events.add("restored");
            }

            @Override
            public void onRestoreDeviceFail(String error) {
                events.add(error);
            }
        });
        idle(500);
        assertEquals(List.of("restored"), events);
        assertFalse(reset.isProvisioned());
        assertEquals(0, reset.unicastAddress());
        assertEquals(1, sdk.getAllDeviceForCurrentFamily(family).size());
        assertNotEquals(resetAddress, sdk.getAllDeviceForCurrentFamily(family).get(0).getNode_address());

        // the reset light advertises as unprovisioned again, the provisioned one does not
        List<FMUnprovisionedDevice> found = new ArrayList<>();
        sdk.beginScanUnprovisionedDevice(family, found::add);
        idle(500);
        sdk.stopScanUnprovisionedDevice();
        assertEquals(1, found.size());
        assertEquals(reset == first ? "A4:C1:38:00:00:01" : "A4:C1:38:00:00:02", found.get(0).getAddress());

        // "resetnode" to the default group resets the rest, the proxy too, which drops the link
        StandInLight proxy = reset == first ? second : first;
        assertTrue(proxy.isProxy());
        sdk.restoreAllDevicesForGroup(family, sdk.getGroupsForCurrentFamily(family).get(0));
        idle(500);
        assertFalse(proxy.isProvisioned());
        assertFalse(proxy.isProxy());
        assertTrue(sdk.getAllDeviceForCurrentFamily(family).isEmpty());
    }
}
