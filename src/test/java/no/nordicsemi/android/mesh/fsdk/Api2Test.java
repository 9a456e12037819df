/*
 * Drives Api2, obtained through FscMeshSdk.getApi2() as the app's screens do, under Robolectric
 * against StandInMeshDevice objects whose state the tests read back after each command. Every test
 * builds its API in @Before (permissions granted, adapter on, Init) and clears FscMeshSdk's static
 * api2 field in @After. The helpers chain into one path: scan disconnects, starts a filtered scan
 * and waits for onScanStop; provision advertises, scans, provisions and optionally subscribes the
 * node to a group; light, curtain and panel only fix the product and subtype bytes. Callback
 * results land in captured arrays or lists and are polled with await, which advances the main
 * looper, while failures reported by callbacks are collected in events.
 */
package no.nordicsemi.android.mesh.fsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;

import com.brinovia.feasyhome.light.StandInMeshDevice;
import com.brinovia.feasyhome.light.StandInMeshDevice.Kind;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import no.nordicsemi.android.mesh.MeshManagerApi;
import no.nordicsemi.android.mesh.MeshNetwork;
import no.nordicsemi.android.mesh.transport.MeshModel;
import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode;

/** Api2 as the Java screens call it (FscMeshSdk.getApi2()), with stand-in devices. */
@RunWith(RobolectricTestRunner.class)
public class Api2Test {
    /**
     * Failure messages from provisioning and group callbacks, and connect events, collected here.
     * It is synchronized because it is added to from callbacks while await polls it between looper
     * steps.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private Api2 api;

    @Before
    public void initAsMainActivityDoes() {
        // Permissions are granted and the adapter is enabled before Init, so Init starts with
        // Bluetooth usable; advertisingWorksOnceBluetoothIsOnThoughInitFoundItOff covers the
        // opposite order.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter.getDefaultAdapter().enable();
        api = FscMeshSdk.getApi2();
        api.Init(RuntimeEnvironment.getApplication());
    }

    @After
    public void nextTestMakesANewApi() throws Exception {
        // Sets FscMeshSdk's private api2 field to null through reflection. Passing null as the
        // target works only because the field is static; an instance field would make set throw.
        Field api2 = FscMeshSdk.class.getDeclaredField("api2");
        api2.setAccessible(true);
        api2.set(null, null);
    }

    // helpers

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper (and lets background threads and timers run) until the condition holds, for at most 30 s of looper time. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Each round advances 200 ms of looper time, then sleeps 5 ms of real time so that work on
        // other threads can post back before the condition is checked again.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            idle(200);
            Thread.sleep(5);
        }
        // The condition is checked once more after the loop, so a result that arrives during the
        // last round still passes. If it never holds, the test fails here.
        assertTrue(condition.getAsBoolean());
    }

    private MeshNetwork create(String name) {
        MeshNetwork[] created = new MeshNetwork[1];
        // The one-element array lets the lambda store its result. The helper returns at once, so
        // it relies on CreateMeshNetwork calling back before it returns; otherwise it would answer
        // null.
        api.CreateMeshNetwork(name, network -> created[0] = network);
        return created[0];
    }

    private MeshNetwork query(String meshUuid) {
        List<MeshNetwork> found = new ArrayList<>();
        api.QueryMeshNetwork(meshUuid, found::add);
        // Exactly one callback is expected even for an unknown UUID. In that case the single value
        // is null, which is what the null assertions in the network tests rely on.
        assertEquals(1, found.size());
        return found.get(0);
    }

    private List<String> storedNames() {
        List<String> names = new ArrayList<>();
        api.QueryMeshNetworks(networks -> {
            for (MeshNetwork network : networks) {
                names.add(network.getMeshName());
            }
        });
        // Sorted, so assertions compare names regardless of the order in which QueryMeshNetworks
        // lists the stored networks.
        Collections.sort(names);
        return names;
    }

    /** Scans as the Search screens do (disconnect, 1.5 s, scan), and returns the device found or null. */
    private ExtendedBluetoothDevice scan(int productId, int subType, long stopTime) throws InterruptedException {
        // A scan starts from a disconnected state. The 1.5 s of looper time lets the disconnect
        // settle before StartScan.
        api.Disconnect();
        idle(1500);
        List<ExtendedBluetoothDevice> found = new ArrayList<>();
        int[] stops = new int[1];
        // stopTime bounds the scan: 300 ms in the test that expects nothing found, 5000 ms when a
        // device should match. The byte casts pass the product and subtype filters, for example
        // 0x81 and 0x08 for a light.
        api.StartScan(stopTime, MeshManagerApi.MESH_PROVISIONING_UUID, (byte) productId, (byte) subType, new FscScancallback() {
            @Override
            public void onFscScanResult(ExtendedBluetoothDevice device) {
                found.add(device);
            }

            @Override
            public void onScanStop() {
                stops[0]++;
            }
        });
        // Waiting for onScanStop, rather than for a result, means a scan that matches nothing
        // still ends the helper, which then answers null.
        await(() -> stops[0] > 0);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Scans for the device's product, provisions it and, with a group, adds it to that group. */
    private ProvisionedMeshNode provision(StandInMeshDevice device, int productId, int subType, String group) throws InterruptedException {
        // The device must be advertising before the scan starts, or the scan finds nothing and
        // StartProvisionedNode gets null.
        device.advertiseUnprovisioned();
        ExtendedBluetoothDevice found = scan(productId, subType, 5000);
        ProvisionedMeshNode[] node = new ProvisionedMeshNode[1];
        api.StartProvisionedNode(found, new ProvisioningCallback() {
            @Override
            public void onCompleted(ProvisionedMeshNode meshNode) {
                node[0] = meshNode;
            }

            @Override
            public void onFailed(String error) {
                // A failure is recorded instead of asserted, so tests can check events.isEmpty()
                // afterwards. The await below still fails the test after 30 s because node[0]
                // stays null.
                events.add("provisioning failed " + error);
            }
        });
        await(() -> node[0] != null);
        if (group != null) {
            boolean[] joined = new boolean[1];
            // The group string is parsed as hex and paired with 0xC0. For group "05" the bytes are
            // {0x05, 0xC0}, and the light then reports the subscription 0x05C0 in groups().
            api.AddNodeToGroup(node[0], new byte[]{(byte) Integer.parseInt(group, 16), (byte) 0xC0}, (byte) 1, new SubscribeGroupCallback() {
                @Override
                public void onCompleted() {
                    joined[0] = true;
                }

                @Override
                public void onFailed() {
                    events.add("group failed");
                }
            });
            await(() -> joined[0]);
        }
        return node[0];
    }

    private ProvisionedMeshNode light(StandInMeshDevice device, String group) throws InterruptedException {
        return provision(device, 0x81, 0x08, group);
    }

    private ProvisionedMeshNode curtain(StandInMeshDevice device, String group) throws InterruptedException {
        return provision(device, 0x85, 0x01, group);
    }

    private ProvisionedMeshNode panel(StandInMeshDevice device) throws InterruptedException {
        return provision(device, 0x82, 0x01, null);
    }

    // networks

    @Test
    public void networksAreCreatedListedQueriedAndRenamed() {
        MeshNetwork home = create("Home");
        MeshNetwork office = create("Office");
        // Creating a network also makes it the loaded one, so the last one created, Office, is
        // what getMeshNetwork returns.
        assertSame(office, api.getMeshNetwork());
        assertEquals(Arrays.asList("Home", "Office"), storedNames());

        MeshNetwork stored = query(home.getMeshUUID());
        assertEquals("Home", stored.getMeshName());
        stored.setMeshName("Villa");
        // Renaming the queried object changes nothing in storage until UpMeshnetwork is called;
        // the following query reads the new name back.
        api.UpMeshnetwork(stored);
        assertEquals("Villa", query(home.getMeshUUID()).getMeshName());
        // For the loaded network, query hands back the very same instance that getMeshNetwork
        // holds.
        assertSame(office, query(office.getMeshUUID()));
        assertNull(query("00000000-0000-0000-0000-000000000000"));
    }

    @Test
    public void networksAreExportedImportedAndDeleted() {
        MeshNetwork home = create("Home");
        create("Office");
        // Home is exported while Office is the loaded network, so export takes any stored network,
        // not just the current one.
        String homeJson = api.exportMeshNetwork(home);
        assertTrue(homeJson.contains("$schema")); // DevFragment imports only JSON with "$schema"
        assertTrue(homeJson.contains(home.getMeshUUID()));

        api.deleteMeshNetworkFromDb(home);
        assertNull(query(home.getMeshUUID()));
        assertEquals(Collections.singletonList("Office"), storedNames());

        api.importMeshNetworkJson(homeJson);
        // Importing makes the imported network the loaded one, keeping its UUID and name.
        assertEquals(home.getMeshUUID(), api.getMeshNetwork().getMeshUUID());
        assertEquals("Home", api.getMeshNetwork().getMeshName());
        // The no-argument export works on the loaded network and yields exactly the JSON exported
        // earlier, so a delete, import and export round trip loses nothing.
        assertEquals(api.exportMeshNetwork(), homeJson);
        assertEquals(Arrays.asList("Home", "Office"), storedNames());
    }

    // devices

    @Test
    public void aLightFoundByItsProductIsProvisionedAndJoinsAGroup() throws InterruptedException {
        MeshNetwork network = create("Home");
        StandInMeshDevice light = new StandInMeshDevice(Kind.LIGHT, "A4:C1:38:00:00:11");
        // A curtain advertising alongside the light checks that the product filter, not the order
        // in which adverts appear, picks the device.
        new StandInMeshDevice(Kind.CURTAIN, "A4:C1:38:00:00:21").advertiseUnprovisioned();
        light.advertiseUnprovisioned();

        assertNull(scan(0x82, 0x01, 300)); // no panel around: the scan only ends
        ExtendedBluetoothDevice found = scan(0x81, 0x08, 5000);
        assertEquals("A4:C1:38:00:00:11", found.getAddress());
        assertEquals("1.0.0.3", found.getDevice_ver());
        // The second type is reported as two hex digits, matching the 0x08 subtype the scan
        // filtered on.
        assertEquals("08", found.getSecondType());

        ProvisionedMeshNode node = light(light, "05");
        assertTrue(light.isProvisioned());
        assertEquals(node.getUnicastAddress(), light.unicastAddress());
        assertEquals(Collections.singleton(0x05C0), light.groups());
        assertEquals("A4:C1:38:00:00:11", node.getNodeName());
        // Elements are keyed by element address, and the primary element's address equals the
        // node's unicast address. The vendor model 0x02110000 must be bound to app key index 0.
        MeshModel vendorModel = api.getNode(node.getUnicastAddress()).getElements()
                .get(node.getUnicastAddress()).getMeshModels().get(0x02110000);
        assertEquals(Collections.singletonList(0), vendorModel.getBoundAppKeyIndexes());

        List<ProvisionedMeshNode> nodes = new ArrayList<>();
        api.getNodes(network.getMeshUUID(), nodes::addAll);
        // Two nodes: the provisioned light plus the network's own node, as the comment in the last
        // test counts. getNodes is polled because its callback may arrive later.
        await(() -> nodes.size() == 2);
        assertTrue(events.isEmpty());
    }

    @Test
    public void aLightWhoseSetupLosesItsLinkIsTakenOutOfTheNetwork() throws InterruptedException {
        create("Home");
        StandInMeshDevice light = new StandInMeshDevice(Kind.LIGHT, "A4:C1:38:00:00:11");
        light.advertiseUnprovisioned();
        // Provisioning is started directly here, not through the helper, so that the connection
        // can be cut while the node's setup is still running.
        api.StartProvisionedNode(scan(0x81, 0x08, 5000), new ProvisioningCallback() {
            @Override
            public void onCompleted(ProvisionedMeshNode meshNode) {
                events.add("completed");
            }

            @Override
            public void onFailed(String error) {
                events.add("failed " + error);
            }
        });
        await(light::isProxy); // provisioned, and reconnected for its setup
        int address = light.unicastAddress();
        // The node is already in the network before its setup ends, which is why the link loss
        // below must take it out again.
        assertEquals(address, api.getNode(address).getUnicastAddress());

        // Bluetooth goes off: the link drops before the setup ends
        BluetoothAdapter.getDefaultAdapter().disable();
        // The state-change broadcast is sent by hand with both extras, STATE_OFF after STATE_ON,
        // for the SDK's receiver to react to.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_ON));
        await(() -> api.getNode(address) == null);
        // Exactly one callback, a failure carrying "onDisconnected"; onCompleted is never reached.
        assertEquals(Collections.singletonList("failed onDisconnected"), events);
    }

    @Test
    public void advertisingWorksOnceBluetoothIsOnThoughInitFoundItOff() {
        BluetoothAdapter.getDefaultAdapter().disable();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false); // nor scanning for location
        // Init runs a second time, now with Bluetooth off and no background scanning; Bluetooth is
        // enabled only after it.
        api.Init(RuntimeEnvironment.getApplication()); // MainActivity opened with Bluetooth off
        BluetoothAdapter.getDefaultAdapter().enable();

        api.OpenIndicatorByAdv(true);
        ShadowBluetoothLeAdvertiser advertiser = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser());
        // One advertisement request shows the advertiser was obtained after Bluetooth came on,
        // even though Init ran while it was off.
        assertEquals(1, advertiser.getAdvertisementRequestCount());
        api.OpenSearchAdv("A4:C1:38:00:00:11");
        assertEquals(ParcelUuid.fromString("00000000-0000-A4C1-3800-0011fe0211a0"),
                advertiser.getLastAdvertisingData().getServiceUuids().get(0));
        api.CloseAdv();
    }

    @Test
    public void aProxyOfTheLoadedNetworkIsConnectedAndDisconnected() throws InterruptedException {
        create("Home");
        StandInMeshDevice light = new StandInMeshDevice(Kind.LIGHT, "A4:C1:38:00:00:11");
        light(light, "05");
        FscConnectCallback callback = new FscConnectCallback() {
            @Override
            public void onDeviceReady(BluetoothDevice device) {
                events.add("ready " + device.getAddress());
            }

            @Override
            public void onFail(String message) {
                events.add("fail " + message);
            }

            @Override
            public void onDisconnected(BluetoothDevice device) {
                events.add("disconnected " + device.getAddress());
            }
        };
        api.Disconnect();
        // Starts from no connection, since provisioning can leave the phone connected to the
        // light.
        await(() -> !api.isConnect());

        // just provisioned, the light advertises its node identity
        api.ConnectNetWork(api.getMeshNetwork().getId(), callback);
        await(() -> events.contains("ready A4:C1:38:00:00:11"));
        assertEquals("A4:C1:38:00:00:11", api.getConnectedAdr());
        // A second connect while connected fails at once: the message is in events without any
        // await.
        api.ConnectNetWork(api.getMeshNetwork().getId(), callback);
        assertTrue(events.contains("fail 已连接"));
        api.Disconnect();
        await(() -> events.contains("disconnected A4:C1:38:00:00:11"));

        // a minute later, the network id
        idle(61_000);
        events.clear();
        api.ConnectNetWork(api.getMeshNetwork().getId(), callback);
        await(() -> events.contains("ready A4:C1:38:00:00:11"));
        api.Disconnect();
        await(() -> !api.isConnect());

        // no proxy of another network
        create("Other");
        events.clear();
        api.ConnectNetWork(api.getMeshNetwork().getId(), callback);
        // Real time passes so the connect scan can run out and report its end-of-scan failure.
        Thread.sleep(6500);
        await(() -> events.contains("fail 扫描结束。。。"));
        assertFalse(api.isConnect());
    }

    @Test
    public void groupsOfLightsAndCurtainsAreDrivenAndReadBack() throws InterruptedException {
        create("Home");
        StandInMeshDevice lamp = new StandInMeshDevice(Kind.LIGHT, "A4:C1:38:00:00:11");
        StandInMeshDevice otherLamp = new StandInMeshDevice(Kind.LIGHT, "A4:C1:38:00:00:12");
        StandInMeshDevice curtain = new StandInMeshDevice(Kind.CURTAIN, "A4:C1:38:00:00:21");
        light(lamp, "05");
        light(otherLamp, "06");
        curtain(curtain, "07");

        api.ControlLightness("05", (byte) 30);
        api.ControlLightct("05", (byte) 70);
        // Turning group 05 off leaves its lightness and colour temperature as set; group 06, not
        // addressed, keeps its defaults, on at 100.
        api.ControlDevOnOff("05", (byte) 0);
        idle(500);
        assertEquals(30, lamp.lightness());
        assertEquals(70, lamp.colourTemperature());
        assertFalse(lamp.isOn());
        assertTrue(otherLamp.isOn());
        assertEquals(100, otherLamp.lightness());

        List<byte[]> data = new ArrayList<>();
        api.GetGroupData("05", data::add);
        await(() -> data.size() == 1);
        // While the group is off, byte 6 of the reply is 0 and byte 7 carries colour temperature
        // 70; after turning it back on, byte 6 reads 30.
        assertEquals(0, data.get(0)[6]);
        assertEquals(70, data.get(0)[7]);
        api.ControlDevOnOff("05", (byte) 1);
        idle(500);
        api.GetGroupData("05", data::add);
        await(() -> data.size() == 2);
        assertEquals(30, data.get(1)[6]);

        api.ControlCurtainOpenPercent("07", (byte) 40);
        api.ControlCurtainDirection("07", (byte) 1);
        api.ControlCurtainCleanMil("07");
        idle(500);
        assertEquals(40, curtain.percent());
        assertEquals(1, curtain.direction());
        assertTrue(curtain.travelCleared());
        // Turning a curtain group on drives its open percentage to 100, overriding the earlier 40.
        api.ControlDevOnOff("07", (byte) 1);
        idle(500);
        assertEquals(100, curtain.percent());

        api.DeleteGroup("05");
        // After DeleteGroup the lamp has left group 05, so this command reaches nothing and its
        // lightness stays 30.
        api.ControlLightness("05", (byte) 80);
        idle(500);
        assertTrue(lamp.groups().isEmpty());
        assertEquals(30, lamp.lightness());
    }

    @Test
    public void scenesPanelButtonsAndVoiceSettingsReachTheirDevices() throws InterruptedException {
        create("Home");
        StandInMeshDevice lamp = new StandInMeshDevice(Kind.LIGHT, "A4:C1:38:00:00:11");
        StandInMeshDevice curtain = new StandInMeshDevice(Kind.CURTAIN, "A4:C1:38:00:00:21");
        StandInMeshDevice panel = new StandInMeshDevice(Kind.PANEL, "A4:C1:38:00:00:31");
        StandInMeshDevice otherPanel = new StandInMeshDevice(Kind.PANEL, "A4:C1:38:00:00:32");
        StandInMeshDevice voice = new StandInMeshDevice(Kind.VOICE, "A4:C1:38:00:00:41");
        light(lamp, "05");
        curtain(curtain, "07");
        int panelAddress = panel(panel).getUnicastAddress();
        panel(otherPanel);
        // The voice device shares product 0x82 with the panel and differs only by subtype 0x80.
        int voiceAddress = provision(voice, 0x82, 0x80, null).getUnicastAddress();

        api.SceneBindLightGroup(3, "05", (byte) 20, (byte) 80);
        api.SceneBindCurtainGroup(3, "07", (byte) 60);
        api.ControlSceneOnOff(3, (byte) 1);
        idle(500);
        assertEquals(20, lamp.lightness());
        assertEquals(80, lamp.colourTemperature());
        assertEquals(60, curtain.percent());
        // Scene off turns the lamp off. Unbinding group 05 clears the lamp's scene 3 but leaves
        // the curtain's binding of 60, which DelScene then removes.
        api.ControlSceneOnOff(3, (byte) 0);
        api.SceneUnbindGroup(3, "05");
        idle(500);
        assertFalse(lamp.isOn());
        assertTrue(lamp.scenes().isEmpty());
        assertArrayEquals(new byte[]{60}, curtain.scenes().get(3));
        api.DelScene(3);
        idle(500);
        assertTrue(curtain.scenes().isEmpty());

        // Panel commands are addressed by unicast address, so only the first panel's buttons and
        // backlight change; the second keeps an empty map and 0.
        api.AT_SceneBindPanelBen(panelAddress, 3, "1", "1");
        api.AT_GroupBindPanelBtn(panelAddress, "05", "2", "2");
        api.AT_GroupBindColorBtn(panelAddress, "3", "1");
        api.SetPanelBtnLight(panelAddress, (byte) 5);
        idle(500);
        // Button 2 records group 05 as 0x05C0, the same group address that AddNodeToGroup builds.
        assertEquals(Map.of(1, "scene 3 type 1", 2, "group 05C0 type 2", 3, "colour type 1"), panel.buttons());
        assertEquals(5, panel.backlight());
        assertTrue(otherPanel.buttons().isEmpty());
        assertEquals(0, otherPanel.backlight());

        api.SetAssignRoom(voiceAddress, (byte) 2);
        api.SyncVoice(voiceAddress, new byte[]{1, 2, 3});
        api.SynconeB(voiceAddress, 4, (byte) 9);
        idle(500);
        assertEquals(2, voice.room());
        assertArrayEquals(new byte[]{1, 2, 3}, voice.voiceData());
        assertEquals(Map.of(4, 9), voice.voiceValues());
    }

    @Test
    public void nodesAreResetOneByOneAndAllAtOnceAndDeleted() throws InterruptedException {
        create("Home");
        StandInMeshDevice lamp = new StandInMeshDevice(Kind.LIGHT, "A4:C1:38:00:00:11");
        StandInMeshDevice otherLamp = new StandInMeshDevice(Kind.LIGHT, "A4:C1:38:00:00:12");
        StandInMeshDevice curtain = new StandInMeshDevice(Kind.CURTAIN, "A4:C1:38:00:00:21");
        int lampAddress = light(lamp, "05").getUnicastAddress();
        int otherAddress = light(otherLamp, "05").getUnicastAddress();
        curtain(curtain, "07");

        // A single reset removes just that node from the network and unprovisions just that
        // device.
        api.ResetNode(lampAddress);
        await(() -> api.getNode(lampAddress) == null);
        assertFalse(lamp.isProvisioned());
        assertTrue(otherLamp.isProvisioned());

        api.ResetAllNode();
        await(() -> !curtain.isProvisioned());
        assertFalse(otherLamp.isProvisioned());
        // After ResetAllNode the other lamp's node is still listed, so deleteNode is needed to
        // remove it; it answers true.
        assertTrue(api.deleteNode(api.getNode(otherAddress)));
        await(() -> api.getNode(otherAddress) == null);
        assertEquals(2, api.getMeshNetwork().getNodes().size()); // the phone's own node and the curtain's
    }
}
