/*
 * Tests the devices tab of MainActivity and the add-device flow under Robolectric, starting each
 * time from a family with two rooms created by server calls. The helpers read the tab names, each
 * room's grid tiles and the connection label straight from the views. They also walk from the join
 * button through the device-type grid to one of four search screens. StandInMeshDevice objects
 * advertise and are provisioned, and the tests check their groups, their room and the tiles the
 * app shows afterwards. The failure paths use answerWithErrorPage for single endpoints and a
 * logout for the login error, and each ends with a toast and the loading dialog closed.
 */
package com.brinovia.feasyhome.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.EncodeUtils;
import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.light.StandInMeshDevice;
import com.brinovia.feasyhome.light.StandInMeshDevice.Kind;
import com.brinovia.feasyhome.server.FeasyHomeServer;
import com.brinovia.feasyhome.ui.dialog.LoadingDialog;
import com.brinovia.feasyhome.ui.dialog.TipsDialogOne;
import com.brinovia.feasyhome.ui.mainfragment.DevFragment;
import com.google.android.material.tabs.TabLayout;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import no.nordicsemi.android.mesh.fsdk.Api2;
import no.nordicsemi.android.mesh.fsdk.FscMeshSdk;
import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode;

/** The devices tab (rooms, their groups, panels and voice boxes, the network link) and adding devices to a room. */
@RunWith(RobolectricTestRunner.class)
public class AddDevicesTest extends JavaScreenTest {
    /**
     * The family created before each test; every server call below is scoped to it.
     */
    private int familyId;

    @Before
    public void familyWithRooms() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The GPS provider is reported as enabled for every test in this class.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        familyId = createFamily("Home");
        // Two rooms, created in this order, so the devices tab always starts with two room pages.
        call("/api/family/createRoom", null, "family_id", "" + familyId, "roomName", "客厅");
        call("/api/family/createRoom", null, "family_id", "" + familyId, "roomName", "主卧");
    }

    private static DevFragment devicesTab(MainActivity main) {
        // The DevFragment is expected to be the first fragment of MainActivity's manager.
        return (DevFragment) main.getSupportFragmentManager().getFragments().get(0);
    }

    /** The room pages of the devices tab, in tab order. */
    private static List<RoomFragment> rooms(MainActivity main) {
        List<RoomFragment> rooms = new ArrayList<>();
        // Each child fragment is cast to RoomFragment, so any other kind of child fragment throws
        // here.
        for (Fragment fragment : devicesTab(main).getChildFragmentManager().getFragments()) {
            rooms.add((RoomFragment) fragment);
        }
        // The fragment manager's order is not the tab order, so pages are sorted by room id in
        // ascending order.
        rooms.sort((a, b) -> a.getRoomBean().getId() - b.getRoomBean().getId());
        return rooms;
    }

    /** What the room's grid shows: each tile's name and count line. */
    private static List<String> tiles(RoomFragment room) {
        RecyclerView grid = room.getView().findViewById(R.id.recyclerview);
        List<String> tiles = new ArrayList<>();
        // A hidden grid yields an empty list, and only child views that are laid out are read.
        for (int i = 0; grid.getVisibility() == View.VISIBLE && i < grid.getChildCount(); i++) {
            View tile = grid.getChildAt(i);
            // Each tile is read as name, " / ", then the count line, for example "纱帘 / 0设备  02C0".
            tiles.add(((TextView) tile.findViewById(R.id.txt_name)).getText() + " / " + ((TextView) tile.findViewById(R.id.txt_nub)).getText());
        }
        return tiles;
    }

    private static List<String> tabs(MainActivity main) {
        TabLayout tabs = devicesTab(main).getView().findViewById(R.id.tablayout);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // String.valueOf turns a tab with no text into "null" instead of throwing.
            names.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return names;
    }

    private static String connectState(MainActivity main) {
        return ((TextView) devicesTab(main).getView().findViewById(R.id.txt_connect_state)).getText().toString();
    }

    private static void clickRow(RecyclerView list, int position, int id) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out; idle(0)
        // then runs what the click posted.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(id).performClick();
        idle(0);
    }

    private <T extends Activity> T follow(Class<T> type, Activity from) {
        // Consumes the next started intent, checks its target class and opens that activity.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return open(type, next);
    }

    /** From the devices tab's first room, through the device-type grid, to the search screen of the type at that cell. */
    private <T extends Activity> T searchScreen(MainActivity main, int typeCell, Class<T> type) {
        // Clicking rela_join on the main screen must start SelectDevTypeActivity.
        click(main, R.id.rela_join);
        SelectDevTypeActivity select = follow(SelectDevTypeActivity.class, main);
        // Grid cells as the tests use them: 0 opens the light search, 1 the panel search, 2 the
        // curtain search and 3 the voice search.
        clickRow(select.findViewById(R.id.recycler_type), typeCell, R.id.rela_bg);
        click(select, R.id.btn_next);
        return follow(type, select);
    }

    /** Searches (the device's address is shown once found) and joins; answers the result dialog's title. */
    private String searchAndJoin(Activity search, StandInMeshDevice device, String mac) throws InterruptedException {
        // The device advertises before the search begins, so the first scan can find it.
        device.advertiseUnprovisioned();
        click(search, R.id.line_search);
        // A search is finished once the found address is shown and the loading dialog has closed.
        waitFor(() -> text(search, R.id.txt_dev_tips).equals(mac) && !LoadingDialog.getInstance().isShowing());
        click(search, R.id.line_join);
        awaitMesh(() -> ShadowDialog.getLatestDialog() instanceof TipsDialogOne);
        // The dialog title is the result, for example "入网成功！" after a successful join.
        return ((TipsDialogOne) ShadowDialog.getLatestDialog()).txt_title.getText().toString();
    }

    /** Closes the result dialog: the search screen finishes. */
    private static void closeResult(Activity search) {
        ((TipsDialogOne) ShadowDialog.getLatestDialog()).txt_cancler.performClick();
        idle(0);
        // Dismissing the result dialog must also finish the search screen.
        assertTrue(search.isFinishing());
    }

    private MainActivity openDevicesTab() throws InterruptedException {
        MainActivity main = open(MainActivity.class, new Intent());
        // Ready once both room pages created in the setup are present.
        waitFor(() -> rooms(main).size() == 2);
        return main;
    }

    @Test
    public void devicesTabListsTheRoomsDevicesAndConnects() throws Exception {
        // an earlier session provisioned a light into the family's network (group 01) and registered it,
        // with a curtain group, a panel and a voice box, in the first room
        StandInMeshDevice light = new StandInMeshDevice(Kind.LIGHT, "A4:C1:38:00:00:11");
        Api2 api = FscMeshSdk.getApi2();
        // The light is provisioned through the SDK directly, before any screen opens.
        ProvisionedMeshNode node = provision(light, 0x81, 0x08, null);
        String network = api.exportMeshNetwork();
        // The family record gets the network's UUID and the exported network, base64-encoded, so
        // the app can load this network.
        call("/api/family/updateFamily", null, "networkId", api.getMeshNetwork().getMeshUUID(), "family_str", api.getMeshNetwork().getMeshUUID(),
                "networkData", EncodeUtils.base64Encode2String(network.getBytes(StandardCharsets.UTF_8)));
        // The id of the first room in roomList, which every create call below uses.
        String room = "" + call("/api/family/roomList", null, "family_id", "" + familyId).getJSONArray("data").getJSONObject(0).getIntValue("id");
        // Parameters shared by each of the create calls below.
        String[] where = {"family_id", "" + familyId, "room_id", room};
        call("/api/device/createGroup", null, concat(where, "device_type", "01", "groupName", "客厅 主灯", "location", "0", "light", "0", "address", "01", "address_number", "1"));
        // The id of the group just created, read back so the light device can be linked to it.
        int group = call("/api/device/groupList", null, concat(where, "device_type", "01")).getJSONArray("data").getJSONObject(0).getIntValue("id");
        // The device's destination is the node's unicast address that provisioning assigned.
        call("/api/device/createDevice", null, concat(where, "group_id", "" + group, "group_name", "客厅 主灯", "address", "01", "device_type", "01",
                "mac", "A4:C1:38:00:00:11", "device_id", "A4:C1:38:00:00:11", "device_ver", "1.0.0.3", "second_type", "0108", "destination", "" + node.getUnicastAddress()));
        call("/api/curtain/createGroup", null, concat(where, "device_type", "05", "curtain_name", "纱帘", "curtain_code", "1", "address", "02", "address_number", "2"));
        call("/api/panel/createPanel", null, concat(where, "device_type", "02", "mac", "A4:C1:38:00:00:31", "device_id", "A4:C1:38:00:00:31", "device_ver", "1.0.0.3", "second_type", "0201", "destination", "10"));
        call("/api/voice/createVoice", null, concat(where, "device_type", "04", "mac", "A4:C1:38:00:00:41", "device_id", "A4:C1:38:00:00:41", "device_ver", "1.0.0.3", "second_type", "0480", "destination", "12"));
        // The SDK link used for provisioning is dropped before the app opens.
        api.Disconnect();

        MainActivity main = openDevicesTab();
        // Tabs appear in room creation order.
        assertEquals(List.of("客厅", "主卧"), tabs(main));
        waitFor(() -> tiles(rooms(main).get(0)).size() == 4);
        // Group tiles show their group address, such as 01C0 and 02C0, while the panel and voice
        // tiles show XXC0.
        assertEquals(List.of("客厅 主灯 / 1设备  01C0", "纱帘 / 0设备  02C0", "面板 0031 / 1设备  XXC0", "语音 0041 / 1设备  XXC0"), tiles(rooms(main).get(0)));
        // The second room has no devices, so it shows its empty view.
        assertEquals(View.VISIBLE, rooms(main).get(1).getView().findViewById(R.id.line_null).getVisibility());
        // The app connects on its own, and the provisioned light serves as its proxy.
        awaitMesh(() -> connectState(main).equals("已连接"));
        assertTrue(light.isProxy());
    }

    /** Opens the group picker popup and taps its create button with the preselected entries. */
    private static void createGroup(Activity search) throws InterruptedException {
        click(search, R.id.txt_create_group);
        // The popup is created asynchronously, so this waits until it is showing before tapping
        // create.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
                && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.txt_pop_create).performClick();
    }

    /** Creates a group with the picker popup's preselected entries (the second of each list) and selects it. */
    private static void createAndSelectGroup(Activity search) throws InterruptedException {
        createGroup(search);
        RecyclerView groups = search.findViewById(R.id.recyclerview);
        // Exactly one group, with loading finished, before its row is selected.
        waitFor(() -> groups.getAdapter().getItemCount() == 1 && !LoadingDialog.getInstance().isShowing());
        clickRow(groups, 0, R.id.rela_bg);
    }

    @Test
    public void aLightJoinsANewGroupOfTheRoom() throws Exception {
        StandInMeshDevice light = new StandInMeshDevice(Kind.LIGHT, "A4:C1:38:00:00:11");
        MainActivity main = openDevicesTab();
        SearchUnprovisionedLight search = searchScreen(main, 0, SearchUnprovisionedLight.class);
        createAndSelectGroup(search);
        // With the second entry of each list preselected, the name is that location plus that
        // light name, followed by group address 01C0.
        assertEquals("主卧 筒灯  01C0", text(search, R.id.txt_name));
        assertEquals("入网成功！", searchAndJoin(search, light, "A4:C1:38:00:00:11"));
        // The light is subscribed to exactly one group, 0x01C0, which matches the 01C0 in the
        // name.
        assertEquals(Set.of(0x01C0), light.groups());
        closeResult(search);
        // The room grid then shows the new group with one device.
        waitFor(() -> tiles(rooms(main).get(0)).equals(List.of("主卧 筒灯 / 1设备  01C0")));
    }

    @Test
    public void aCurtainJoinsANewGroupOfTheRoom() throws Exception {
        StandInMeshDevice curtain = new StandInMeshDevice(Kind.CURTAIN, "A4:C1:38:00:00:21");
        MainActivity main = openDevicesTab();
        SearchUnprovisionedCurtain search = searchScreen(main, 2, SearchUnprovisionedCurtain.class);
        createAndSelectGroup(search);
        assertEquals("入网成功！", searchAndJoin(search, curtain, "A4:C1:38:00:00:21"));
        // The curtain subscribes to the same group address 0x01C0 as the light does.
        assertEquals(Set.of(0x01C0), curtain.groups());
        closeResult(search);
        waitFor(() -> tiles(rooms(main).get(0)).equals(List.of("纱帘 / 1设备  01C0")));
    }

    /** Makes the server offer only the first entry of one of its picker lists (a field of the stand-in). */
    private void offerFirstOnly(String list) throws Exception {
        Field field = FeasyHomeServer.class.getDeclaredField(list);
        field.setAccessible(true);
        // The list is changed in place, so the server offers the shorter list for the rest of the
        // test.
        List<?> entries = (List<?>) field.get(server);
        // On a list with one entry the cleared range is empty and nothing changes; on an empty
        // list subList throws.
        entries.subList(1, entries.size()).clear();
    }

    /** Waits for a failed step's message with the loading dialog closed. */
    private static void awaitFailure(String message) throws InterruptedException {
        // Both conditions must hold together: the expected text and a closed loading dialog.
        waitFor(() -> message.equals(toastText()) && !LoadingDialog.getInstance().isShowing());
        // Reset so that the next failure is not satisfied by this toast.
        ShadowToast.reset();
    }

    @Test
    public void aLightGroupFromOneEntryListsAndFailedCreations() throws Exception {
        offerFirstOnly("locations");
        offerFirstOnly("lightNames");
        MainActivity main = openDevicesTab();
        SearchUnprovisionedLight search = searchScreen(main, 0, SearchUnprovisionedLight.class);
        createAndSelectGroup(search);
        // With one-entry lists the preselection falls on the first entries instead.
        assertEquals("客厅 主灯  01C0", text(search, R.id.txt_name));

        // each step that fails closes the loading dialog with a message
        answerWithErrorPage("createGroup");
        createGroup(search);
        awaitFailure("网络异常！");
        answerWithErrorPage("enableGroupAddress");
        createGroup(search);
        awaitFailure("网络异常！");
        answerWithErrorPage("getLightList");
        click(search, R.id.txt_create_group);
        awaitFailure("网络异常！");
        // After logout, the server answers the next request with the login error shown below.
        call("/api/user/logout", null);
        click(search, R.id.txt_create_group);
        awaitFailure("Please login first");
    }

    @Test
    public void aCurtainGroupFromAOneEntryListAndFailedCreations() throws Exception {
        offerFirstOnly("curtainTypes");
        MainActivity main = openDevicesTab();
        SearchUnprovisionedCurtain search = searchScreen(main, 2, SearchUnprovisionedCurtain.class);
        createAndSelectGroup(search);
        // With only the first curtain type offered, the name is that type plus 01C0.
        assertEquals("布帘  01C0", text(search, R.id.txt_name));

        answerWithErrorPage("enableGroupAddress");
        createGroup(search);
        awaitFailure("网络异常！");
        call("/api/user/logout", null);
        click(search, R.id.txt_create_group);
        awaitFailure("Please login first");
    }

    @Test
    public void aPanelAndAVoiceBoxJoinTheRoom() throws Exception {
        StandInMeshDevice panel = new StandInMeshDevice(Kind.PANEL, "A4:C1:38:00:00:31");
        StandInMeshDevice voice = new StandInMeshDevice(Kind.VOICE, "A4:C1:38:00:00:41");
        MainActivity main = openDevicesTab();
        // Cell 1 opens the panel search.
        SearchUnprovisionedPanel panelSearch = searchScreen(main, 1, SearchUnprovisionedPanel.class);
        assertEquals("入网成功！", searchAndJoin(panelSearch, panel, "A4:C1:38:00:00:31"));
        assertTrue(panel.isProvisioned());
        closeResult(panelSearch);

        // Cell 3 opens the voice search from the same main screen.
        SearchUnprovisionedVoice voiceSearch = searchScreen(main, 3, SearchUnprovisionedVoice.class);
        assertEquals("入网成功！", searchAndJoin(voiceSearch, voice, "A4:C1:38:00:00:41"));
        assertTrue(voice.isProvisioned());
        // Half a second of looper time passes before the voice box's room is read.
        idle(500);
        assertEquals(1, voice.room()); // the room's room_code
        closeResult(voiceSearch);
        waitFor(() -> tiles(rooms(main).get(0)).equals(List.of("面板 0031 / 1设备  XXC0", "语音 0041 / 1设备  XXC0")));
    }

    @Test
    public void addingAsksForARoomATypeAGroupAndAFoundDevice() throws Exception {
        // Every room of the family is deleted, so the devices tab opens empty.
        for (Object room : call("/api/family/roomList", null, "family_id", "" + familyId).getJSONArray("data")) {
            call("/api/family/deleteRoom", null, "family_id", "" + familyId, "room_id", ((JSONObject) room).getString("id"));
        }
        MainActivity main = open(MainActivity.class, new Intent());
        waitFor(() -> text(main, R.id.txt_family_name).equals("Home"));
        Thread.sleep(200); // the family's (empty) room list arrives
        idle(1000);
        click(main, R.id.rela_join);
        // With no rooms, join only shows a toast.
        assertEquals("请先添加房间。", toastText());

        call("/api/family/createRoom", null, "family_id", "" + familyId, "roomName", "书房");
        ((SmartRefreshLayout) devicesTab(main).getView().findViewById(R.id.refreshLayout)).autoRefresh();
        waitFor(() -> rooms(main).size() == 1);
        click(main, R.id.rela_join);
        SelectDevTypeActivity select = follow(SelectDevTypeActivity.class, main);
        // Next without a selected type shows a toast and stays on the screen.
        click(select, R.id.btn_next);
        assertEquals("请选择设备类型!", toastText());
        clickRow(select.findViewById(R.id.recycler_type), 0, R.id.rela_bg);
        click(select, R.id.btn_next);
        SearchUnprovisionedLight search = follow(SearchUnprovisionedLight.class, select);
        // Join needs a selected group first, then a found device.
        click(search, R.id.line_join);
        assertEquals("请选择分组", toastText());
        createAndSelectGroup(search);
        click(search, R.id.line_join);
        assertEquals("请先搜索设备", toastText());
        new StandInMeshDevice(Kind.CURTAIN, "A4:C1:38:00:00:21").advertiseUnprovisioned(); // not a light
        click(search, R.id.line_search);
        // Only a curtain is advertising, so the light search ends with nothing found.
        awaitMesh(() -> text(search, R.id.txt_dev_tips).equals("未找到设备"));
    }

    private static String[] concat(String[] first, String... rest) {
        // For example, {"a", "b"} with "c" and "d" yields {"a", "b", "c", "d"}: copyOf pads with
        // nulls that arraycopy then overwrites.
        String[] all = Arrays.copyOf(first, first.length + rest.length);
        System.arraycopy(rest, 0, all, first.length, rest.length);
        return all;
    }
}
