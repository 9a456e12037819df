/*
 * Tests FMeshSDK directly: the default family made at first start, creating, renaming, switching
 * and deleting families, creating, renaming and removing groups, which groups a device may join,
 * resetting a group's lights, and renaming and deleting device records. Callbacks append their
 * success marks or error texts to the shared events list, so a test asserts both their order and
 * their text. The helpers read results that success callbacks copied into one-element arrays right
 * after the SDK call returns, so they expect those callbacks to run before the call returns. The
 * @After clears the singleton so that each test starts a new SDK, and the static provision helper
 * is shared with the light-screen tests.
 */
package com.brinovia.fscmeshlib.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;

import com.brinovia.feasyhome.light.StandInLight;
import com.brinovia.fscmeshlib.R;
import com.brinovia.fscmeshlib.model.FMUnprovisionedDevice;
import com.brinovia.fscmeshlib.sdk.interfaces.CreateFamilyCallback;
import com.brinovia.fscmeshlib.sdk.interfaces.CreateGroupCallback;
import com.brinovia.fscmeshlib.sdk.interfaces.DeleteFamilyCallback;
import com.brinovia.fscmeshlib.sdk.interfaces.DetectedCallback;
import com.brinovia.fscmeshlib.sdk.interfaces.JoinGroupCallback;
import com.brinovia.fscmeshlib.sdk.interfaces.ProvisionCallback;
import com.brinovia.fscmeshlib.sdk.interfaces.SwitchFamilyCallback;
import com.brinovia.fscmeshlib.sdk.interfaces.UpdateFamilyNameCallback;
import com.brinovia.fscmeshlib.sdk.interfaces.UpdateGroupNameCallback;
import com.brinovia.fscmeshlib.sdk.interfaces.UpdateNodeNameCallback;
import com.brinovia.fscmeshlib.sdk.repository.MeshRepositoryProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import no.nordicsemi.android.mesh.MeshNetwork;
import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode;

/** The SDK's families, groups and device records, with the SDK started by HomeApp. */
@RunWith(RobolectricTestRunner.class)
public class FMeshSDKTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Success marks and error texts from the callbacks, in the order they arrive; tests clear it
     * between steps.
     */
    private final List<String> events = new ArrayList<>();

    @After
    public void nextStartMakesANewSdk() throws Exception {
        // Clears the private static singleton through reflection so the next getInstance builds a
        // new SDK; the first test also calls this mid-test to start the SDK again over the same
        // stored data.
        Field instance = FMeshSDK.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static void idle(long millis) {
        // Runs the main-looper tasks due within that time, advancing Robolectric's clock, which is
        // how posted SDK work gets done in these tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private FMeshSDK startedSdk() {
        // One second of idle lets the SDK's start-up work, such as making the default family,
        // finish before the instance is used.
        idle(1000);
        return FMeshSDK.getInstance();
    }

    private FMFamily createFamily(FMeshSDK sdk, String name) {
        FMFamily[] created = new FMFamily[1];
        sdk.createFamily(name, new CreateFamilyCallback() {
            @Override
            public void createFamilySuccess(FMFamily family) {
                created[0] = family;
            }

            @Override
            public void createGroupFail(String error) {
                events.add(error);
            }
        });
        // Holds the family only if createFamilySuccess ran before createFamily returned; otherwise
        // it is null, with any error text in events.
        return created[0];
    }

    private ExtendedGroup createGroup(FMeshSDK sdk, FMFamily family, String name) {
        ExtendedGroup[] created = new ExtendedGroup[1];
        sdk.createGroupToCurrentFamily(family, name, new CreateGroupCallback() {
            @Override
            public void createGroupSuccess(ExtendedGroup group) {
                created[0] = group;
            }

            @Override
            public void createGroupFail(String error) {
                events.add(error);
            }
        });
        // Like createFamily, null unless createGroupSuccess ran during the call; a failure's text
        // goes to events.
        return created[0];
    }

    /**
     * One callback for every deleteFamily call, so each call adds either "deleted" or its error
     * text to events.
     */
    private DeleteFamilyCallback deleteCallback() {
        return new DeleteFamilyCallback() {
            @Override
            public void deleteFamilySuccess() {
                events.add("deleted");
            }

            @Override
            public void deleteFamilyFail(String error) {
                events.add(error);
            }
        };
    }

    /**
     * Adds the lights to the family as the add-light screens do, with Bluetooth on; the tests of
     * the light screens use it too.
     */
    public static void provision(FMeshSDK sdk, FMFamily family, StandInLight... lights) {
        // Grants the permissions and enables the adapter itself because FMeshSDKTest has no setup
        // that does so.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter.getDefaultAdapter().enable();
        for (StandInLight light : lights) {
            // Every light advertises as unprovisioned before the scan begins, so the 500 ms scan
            // can report each one.
            light.advertiseUnprovisioned();
        }
        List<FMUnprovisionedDevice> found = new ArrayList<>();
        sdk.beginScanUnprovisionedDevice(family, device -> {
            // A device can be reported more than once; contains uses equals, so found holds each
            // device once.
            if (!found.contains(device)) {
                found.add(device);
            }
        });
        idle(500);
        sdk.stopScanUnprovisionedDevice();
        List<FMUnprovisionedDevice> detected = new ArrayList<>();
        sdk.checkValidDevices(found, new DetectedCallback() {
            @Override
            public void onDetectedDevice(String selectedDevice, List<FMUnprovisionedDevice> devices) {
                // Each onDetectedDevice call replaces the list, so only the last report counts,
                // and a failure leaves it empty, so nothing is provisioned.
                detected.clear();
                detected.addAll(devices);
            }

            @Override
            public void onDetectedFail(String error) {
            }
        });
        idle(1000);
        // Provisioning results are not checked here; callers check the SDK's device list
        // afterwards, and the 15 seconds of idle give every light time to finish.
        sdk.beginProvisioningCheckedValidDevices(family, detected, new ProvisionCallback() {
            @Override
            public void onProvisionSuccess(ExtendedNode node, List<FMUnprovisionedDevice> devices) {
            }

            @Override
            public void onProvisionFail() {
            }
        });
        idle(15000);
    }

    private static ExtendedNode node(FMeshSDK sdk, FMFamily family, StandInLight light) {
        // get() throws NoSuchElementException when no record has the light's unicast address.
        return sdk.getAllDeviceForCurrentFamily(family).stream()
                .filter(node -> node.getNode_address() == light.unicastAddress()).findFirst().get();
    }

    @Test
    public void firstStartCreatesTheDefaultFamilyOnce() throws Exception {
        FMeshSDK sdk = startedSdk();
        List<FMFamily> families = sdk.queryAllFamilys();
        assertEquals(1, families.size());
        FMFamily family = families.get(0);
        // The default family and group names come from the SDK's string resources, so they are
        // compared through the context.
        assertEquals(context.getString(R.string.default_family), family.getMesh_name());
        assertEquals(family, sdk.queryCurrentFamily());
        List<ExtendedGroup> groups = sdk.getGroupsForCurrentFamily(family);
        assertEquals(1, groups.size());
        assertEquals(context.getString(R.string.default_group_name), groups.get(0).getGroup_name());
        // The default group is expected at group address 0xD100.
        assertEquals(0xD100, groups.get(0).getGroup_address().intValue());

        nextStartMakesANewSdk();
        // A second start over the same stored data must find the default family rather than make
        // another one.
        FMeshSDK.getInstance().init(context);
        idle(1000);
        assertEquals(1, FMeshSDK.getInstance().queryAllFamilys().size());
    }

    @Test
    public void familiesAreCreatedRenamedSwitchedAndDeleted() {
        FMeshSDK sdk = startedSdk();
        FMFamily home = sdk.queryCurrentFamily();
        FMFamily office = createFamily(sdk, "Office");
        assertEquals(2, sdk.queryAllFamilys().size());
        // A newly created family becomes current and gets its own mesh UUID.
        assertEquals(office, sdk.queryCurrentFamily());
        assertNotEquals(home.getMesh_uuid(), office.getMesh_uuid());

        UpdateFamilyNameCallback rename = new UpdateFamilyNameCallback() {
            @Override
            public void updateFamilyNameSuccess() {
                events.add("renamed");
            }

            @Override
            public void updateFamilyNameFail(String error) {
                events.add(error);
            }
        };
        sdk.modifyCurrentFamilyName(office, "Studio", rename);
        sdk.modifyCurrentFamilyName(home, "Cottage", rename);
        assertEquals("Studio", sdk.queryCurrentFamily().getMesh_name());
        // Only the current family can be renamed: Office becomes Studio, while renaming home fails
        // with the only_current_family text.
        assertEquals(List.of("renamed", context.getString(R.string.only_current_family)), events);

        events.clear();
        sdk.switchCurrentFamily(home, new SwitchFamilyCallback() {
            @Override
            public void switchFamilySuccess() {
                events.add("switched");
            }

            @Override
            public void switchFamilyFail(String error) {
                events.add(error);
            }
        });
        assertEquals(List.of("switched"), events);
        assertEquals(home, sdk.queryCurrentFamily());

        // the renamed family is found again under its new name
        events.clear();
        // The callback may be null here; index 1 of queryAllFamilys is the family created second,
        // now found under its new name Studio.
        sdk.switchCurrentFamily(sdk.queryAllFamilys().get(1), null);
        assertEquals("Studio", sdk.queryCurrentFamily().getMesh_name());
        sdk.switchCurrentFamily(home, null);

        events.clear();
        // Deleting home fails because it is in use, and deleting Office fails while a saved
        // ExtendedNode carries its mesh UUID; no provisioned light is needed for that.
        sdk.deleteFamily(home, deleteCallback());
        ExtendedNode light = new ExtendedNode();
        light.setMesh_uuid(office.getMesh_uuid());
        light.setNode_address(2);
        light.save();
        sdk.deleteFamily(office, deleteCallback());
        assertEquals(List.of(context.getString(R.string.using_family_cannot_delete),
                context.getString(R.string.delete_family_before_remove_nodes)), events);

        events.clear();
        light.delete();
        // With that record deleted Office can go, leaving home as the only family.
        sdk.deleteFamily(office, deleteCallback());
        assertEquals(List.of("deleted"), events);
        assertEquals(List.of(home), sdk.queryAllFamilys());
    }

    @Test
    public void groupsAreCreatedRenamedAndRemoved() {
        FMeshSDK sdk = startedSdk();
        FMFamily family = sdk.queryCurrentFamily();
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
        // The first group created after the default one takes 0xC000, and the family then has two
        // groups.
        assertEquals(0xC000, kitchen.getGroup_address().intValue());
        assertEquals(2, sdk.getGroupsForCurrentFamily(family).size());

        sdk.modifyGroupName("Dining", kitchen, new UpdateGroupNameCallback() {
            @Override
            public void updateGroupNameSuccess(String newName) {
                events.add(newName);
            }

            @Override
            public void updateGroupNameFail() {
                events.add("failed");
            }
        });
        assertEquals(List.of("Dining"), events);
        assertTrue(sdk.getGroupsForCurrentFamily(family).stream().anyMatch(g -> g.getGroup_name().equals("Dining")));

        // Index 1 is Kitchen, listed after the default group at 0; removal returns true once and
        // false when asked again for a group already gone.
        ExtendedGroup stored = sdk.getGroupsForCurrentFamily(family).get(1);
        assertTrue(sdk.removeGroupToCurrentFamily(family, stored));
        assertEquals(1, sdk.getGroupsForCurrentFamily(family).size());
        assertFalse(sdk.removeGroupToCurrentFamily(family, stored));
    }

    @Test
    public void aDeviceCanJoinTheGroupsOfTheFamilyAskedFor() {
        FMeshSDK sdk = startedSdk();
        FMFamily home = sdk.queryCurrentFamily();
        createGroup(sdk, home, "Kitchen");
        createFamily(sdk, "Office");
        // The node is never saved; the answer depends on the family passed in, so Office becoming
        // current after Kitchen was made does not change it.
        ExtendedNode light = new ExtendedNode();
        light.setMesh_uuid(home.getMesh_uuid());
        light.setNode_address(2);
        List<String> names = new ArrayList<>();
        for (ExtendedGroup group : sdk.getCanBeJoinGroupsForDevice(home, light)) {
            names.add(group.getGroup_name());
        }
        assertEquals(List.of(context.getString(R.string.default_group_name), "Kitchen"), names);
    }

    @Test
    public void resettingTheLightsOfOneGroupKeepsTheOtherLightsAddresses() {
        FMeshSDK sdk = startedSdk();
        FMFamily family = sdk.queryCurrentFamily();
        StandInLight kept = new StandInLight("A4:C1:38:00:00:01");
        StandInLight reset = new StandInLight("A4:C1:38:00:00:02");
        provision(sdk, family, kept, reset);
        ExtendedGroup kitchen = createGroup(sdk, family, "Kitchen");
        // Only the reset light joins Kitchen; the callback must report "joined" within a second of
        // idle.
        sdk.deviceJoinGroup(node(sdk, family, reset), kitchen, new JoinGroupCallback() {
            @Override
            public void joinGroupSuccess() {
                events.add("joined");
            }

            @Override
            public void joinGroupFail(String error) {
                events.add(error);
            }
        });
        idle(1000);
        assertEquals(List.of("joined"), events);

        // Read before the reset so the next provisioned light can be compared with it.
        int resetAddress = reset.unicastAddress();
        // Resetting Kitchen's lights must unprovision only the reset light, leaving the kept one
        // provisioned.
        sdk.restoreAllDevicesForGroup(family, kitchen);
        idle(1000);
        assertFalse(reset.isProvisioned());
        assertTrue(kept.isProvisioned());
        // the light left keeps the record its proxy link is found by
        List<DeviceAddress> records = LitePalRepository.getInstance().findDeviceAddressByMeshUuid(family.getMesh_uuid());
        assertEquals(1, records.size());
        assertEquals(kept.unicastAddress(), records.get(0).getUnicastAddress());

        // a light added next takes an address no light had
        StandInLight added = new StandInLight("A4:C1:38:00:00:03");
        provision(sdk, family, added);
        // For example, with kept at 2 and reset at 3, the added light must get an address above 3,
        // never the freed 3.
        assertTrue(added.unicastAddress() > Math.max(kept.unicastAddress(), resetAddress));
    }

    @Test
    public void devicesAreRenamedAndDeleted() {
        FMeshSDK sdk = startedSdk();
        FMFamily family = sdk.queryCurrentFamily();
        // a light as provisioning leaves it: a node of the network and its record
        MeshNetwork network = MeshRepositoryProvider.getMeshRepository(context).getMeshNetwork();
        ProvisionedMeshNode node = new ProvisionedMeshNode(network.getSelectedProvisioner(), network.getNetKeys(), network.getAppKeys());
        node.setUnicastAddress(2);
        node.setUuid("A1B2C3D4_E5F6_0102_0304_050607080900");
        node.setNodeName("Device 0x0002");
        node.setElements(new HashMap<>());
        assertTrue(network.addNode(node));
        ExtendedNode record = new ExtendedNode();
        record.setNode_uuid(node.getUuid());
        record.setNode_name(node.getNodeName());
        record.setNode_address(2);
        record.setMesh_uuid(family.getMesh_uuid());
        record.save();

        // Renaming must change both the SDK's record and the node's name in the mesh network, and
        // report success through the callback.
        sdk.updateDeviceName("Desk lamp", record, new UpdateNodeNameCallback() {
            @Override
            public void updateNodeNameSuccess() {
                events.add("renamed");
            }

            @Override
            public void updateNodeNameFail() {
                events.add("failed");
            }
        });
        assertEquals(List.of("renamed"), events);
        assertEquals("Desk lamp", sdk.getAllDeviceForCurrentFamily(family).get(0).getNode_name());
        assertEquals("Desk lamp", network.getNode(2).getNodeName());

        // Deleting removes both the record and the network node; a second delete of the same
        // record returns false.
        assertTrue(sdk.deleteDeviceForCurrentFamily(family, record));
        assertTrue(sdk.getAllDeviceForCurrentFamily(family).isEmpty());
        assertNull(network.getNode(2));
        assertFalse(sdk.deleteDeviceForCurrentFamily(family, record));
    }
}
