/*
 * Drives the family list, family details, room and member screens under Robolectric, then checks
 * what the family API returns through call and what the mesh SDK stores locally. The static
 * helpers lay out a screen's RecyclerView so its rows can be read, and fill in and confirm
 * whatever input dialog was opened last. The private helpers open the family list and go from a
 * row to that family's details screen, each waiting until its asynchronous load shows. Some tests
 * put values into the shared FamilyModel LiveData to mimic what MainActivity or the home screen
 * would have loaded. The mesh SDK is initialised first in tests that create or look up networks.
 */
package com.brinovia.feasyhome.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.EncodeUtils;
import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.bean.FamilyBean;
import com.brinovia.feasyhome.light.StandInMeshDevice;
import com.brinovia.feasyhome.logic.FamilyModel;
import com.brinovia.feasyhome.logic.FamilyModelFactory;
import com.brinovia.feasyhome.ui.dialog.DelDialog;
import com.brinovia.feasyhome.ui.dialog.SingleInputDialog;
import com.brinovia.feasyhome.ui.dialog.TipsDialogOne;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.mesh.MeshNetwork;
import no.nordicsemi.android.mesh.fsdk.FscMeshSdk;
import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode;

/** The family list, a family's details, its rooms and members (Java screens). */
@RunWith(RobolectricTestRunner.class)
public class FamilyJavaScreensTest extends JavaScreenTest {

    /** The rows of the screen's list, laid out. */
    static List<View> rows(Activity activity) {
        // The list must be measured and laid out before it has children: a RecyclerView only
        // attaches row views during layout, so without these two steps getChildCount would be
        // zero. The exact 1080 by 1920 size means only the rows the layout manager places in that
        // area are returned.
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // The rows are copied into a new list in display order, so callers can index them, for
        // example get(0) for the top row.
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    static String name(View row) {
        // Every list row read by these tests is expected to hold a txt_name TextView, including
        // the member list, where it shows the masked phone number.
        return ((TextView) row.findViewById(R.id.txt_name)).getText().toString();
    }

    /** Types into the latest input dialog and confirms it. */
    static void enter(String text) {
        // The cast assumes the latest dialog is a SingleInputDialog, so callers must call enter
        // right after the click that opens one. Any other dialog shown last fails here with a
        // ClassCastException.
        SingleInputDialog dialog = (SingleInputDialog) ShadowDialog.getLatestDialog();
        // The dialog's edit_name and txt_ok fields are used directly to type and confirm, in the
        // same way a user would.
        dialog.edit_name.setText(text);
        dialog.txt_ok.performClick();
        // Callers check toasts and rows straight after enter, so the confirm's effects are handled
        // here first.
        idle(0);
    }

    /** Opens the family list as MainActivity's tabs do and waits for n rows. */
    private FamilyListActivity familyList(int n) throws Exception {
        // An empty Intent is enough to open this screen; the rows arrive asynchronously, so the
        // helper waits for the exact count the caller expects.
        FamilyListActivity list = open(FamilyListActivity.class, new Intent());
        waitFor(() -> rows(list).size() == n);
        return list;
    }

    /** Taps the family's row and opens the details screen it starts. */
    private FamilyDetailsActivity details(FamilyListActivity list, String family) throws Exception {
        // The tap goes to the row's rela_btn view, not to the row itself. findFirst().get() throws
        // NoSuchElementException when no row carries the given name.
        rows(list).stream().filter(row -> name(row).equals(family)).findFirst().get()
                .findViewById(R.id.rela_btn).performClick();
        // getNextStartedActivity hands over the Intent the tap started, so the details screen
        // opens with exactly the extras the list put in it.
        FamilyDetailsActivity details = open(FamilyDetailsActivity.class, shadowOf(list).getNextStartedActivity());
        // Both counts load asynchronously; the wait lasts until each text ends with its suffix,
        // after which tests can compare whole values such as "1成员" and "0房间".
        waitFor(() -> text(details, R.id.member_nub).endsWith("成员") && text(details, R.id.txt_room_nub).endsWith("房间"));
        return details;
    }

    private JSONArray families() throws Exception {
        // Passing null as the second argument and reading "data" gives the stored families as a
        // JSON array, in the order the API returns them.
        return call("/api/family/familyList", null).getJSONArray("data");
    }

    private static MeshNetwork network(String meshUuid) {
        // A one-element array lets the callback lambda write the result. found[0] is read straight
        // after the call, so this returns null unless QueryMeshNetwork runs its callback before it
        // returns.
        MeshNetwork[] found = new MeshNetwork[1];
        FscMeshSdk.getApi2().QueryMeshNetwork(meshUuid, network -> found[0] = network);
        return found[0];
    }

    private static boolean stored(String meshUuid) {
        boolean[] found = new boolean[1];
        // Holds true only if a stored network's mesh UUID equals meshUuid. Like network, it
        // depends on the callback running before the method returns; otherwise it reports false.
        FscMeshSdk.getApi2().QueryMeshNetworks(networks -> found[0] = networks.stream().anyMatch(n -> n.getMeshUUID().equals(meshUuid)));
        return found[0];
    }

    @Test
    public void aFamilyIsCreatedWithItsNetworkThenRenamedAndDeleted() throws Exception {
        // The SDK must be initialised before the screen creates a family, because creating one
        // also creates and stores a mesh network.
        FscMeshSdk.getApi2().Init(RuntimeEnvironment.getApplication()); // as MainActivity does
        // No family exists yet, so the list opens with zero rows.
        FamilyListActivity list = familyList(0);
        click(list, R.id.txt_creat_family);
        enter("Home");
        waitFor(() -> rows(list).size() == 1);
        assertEquals("Home", name(rows(list).get(0)));
        JSONObject family = families().getJSONObject(0);
        // The family's network_id is the mesh UUID under which the SDK stored the new network, and
        // that network carries the family's name.
        String networkId = family.getString("network_id");
        assertTrue(stored(networkId));
        assertEquals("Home", network(networkId).getMeshName());
        // network_data is Base64 text. Decoded with the platform's default charset, it must
        // contain the network's UUID, which shows the whole network was uploaded with the family.
        assertTrue(new String(EncodeUtils.base64Decode(family.getString("network_data"))).contains(networkId));

        FamilyDetailsActivity details = details(list, "Home");
        // The family's creator is its only member, and it has no rooms yet.
        assertEquals("1成员", text(details, R.id.member_nub));
        assertEquals("0房间", text(details, R.id.txt_room_nub));
        click(details, R.id.txt_edit);
        enter("Villa");
        waitFor(() -> text(details, R.id.txt_title).equals("Villa"));
        assertEquals("Villa", families().getJSONObject(0).getString("family_name"));
        // The local network's mesh name changes after the API update, so it is polled rather than
        // asserted once.
        waitFor(() -> network(networkId).getMeshName().equals("Villa"));

        // Deleting needs the DelDialog's confirm. Afterwards the details screen finishes, the API
        // has no families left and the local network is removed.
        click(details, R.id.txt_del);
        ((DelDialog) ShadowDialog.getLatestDialog()).txt_del.performClick();
        waitFor(details::isFinishing);
        assertTrue(families().isEmpty());
        assertFalse(stored(networkId));
    }

    @Test
    public void familyNamesThatAreEmptyTooShortTooLongOrTakenAreRefused() throws Exception {
        // Both families are created through the API before the list opens, so "Home" is already
        // taken when the screen checks names.
        createFamily("Home");
        createFamily("Office");
        FamilyListActivity list = familyList(2);
        // Each pair holds a typed name and the toast expected for it: a blank name counts as
        // empty, one letter is too short, the twenty-character name is too long, and "Home" is
        // taken.
        String[][] refused = {{" ", "请输入家庭名称"}, {"H", "家庭名称太短"}, {"A much too long name", "家庭名称太长"},
                {"Home", "家庭名称已存在"}};
        for (String[] name : refused) {
            click(list, R.id.txt_creat_family);
            enter(name[0]);
            assertEquals(name[1], toastText());
        }
        // The sleep and the idle give any request a refused name might still have sent time to
        // finish, so the count of two shows that none of them created a family.
        Thread.sleep(200);
        idle(100);
        assertEquals(2, families().size());

        // the rename checks against the families the home screen loaded
        click(list, R.id.txt_creat_family);
        // Garden is accepted as a third family, so the list now has three rows before the rename
        // checks start.
        enter("Garden");
        waitFor(() -> rows(list).size() == 3);
        FamilyDetailsActivity details = details(list, "Home");
        // An empty name and the name of the other family, Office, are both refused when renaming.
        for (String[] name : new String[][]{{"", "请输入家庭名称"}, {"Office", "家庭名称已存在"}}) {
            click(details, R.id.txt_edit);
            enter(name[0]);
            assertEquals(name[1], toastText());
        }
        Thread.sleep(200);
        idle(100);
        // The API lists families in creation order here, so index 0 is the first family, still
        // named "Home".
        assertEquals("Home", families().getJSONObject(0).getString("family_name"));
    }

    @Test
    public void familiesOfOneNetworkStoredElsewhereAreRenamedThenLeaveTheHomeScreenTogether() throws Exception {
        FscMeshSdk.getApi2().Init(RuntimeEnvironment.getApplication()); // as MainActivity does
        // made on another phone, so their network is not stored here; Office was synchronised onto Home's network
        for (String name : new String[]{"Home", "Office"}) {
            // Each family is registered with empty network data and a network ID that is not
            // stored on this device.
            call("/api/family/createFamily", null, "familyName", name, "networkData", "", "networkId", name + "-mesh", "familyStr", name);
        }
        // Office is moved onto Home's network ID, so both families now share one network.
        call("/api/family/updateFamily", null, "family_str", "Office", "networkId", "Home-mesh", "networkData", "");
        FamilyModel model = FamilyModelFactory.getInstance().getFamilyModel();
        // The API's families are converted to FamilyBean objects through a JSON round trip and set
        // in the shared model.
        model.getFamilyBeans().setValue(new ArrayList<>(JSON.parseArray(families().toJSONString(), FamilyBean.class))); // as the home screen loads them
        FamilyListActivity list = familyList(2);
        FamilyDetailsActivity details = details(list, "Home");
        click(details, R.id.txt_edit);
        enter("Villa");
        // The rename succeeds, with an English toast, even though the family's network is not
        // stored locally.
        waitFor(() -> "Modified successfully".equals(toastText()));

        click(details, R.id.txt_del);
        ((DelDialog) ShadowDialog.getLatestDialog()).txt_del.performClick();
        waitFor(details::isFinishing);
        // Once Home is deleted, the model's family list ends up null, so Office, which shared its
        // network, no longer reaches the home screen either.
        waitFor(() -> model.getFamilyBeans().getValue() == null);
    }

    @Test
    public void dissolvingTheLoadedNetworkTakesThePasswordThenResetsItsNodesAndClearsItsDevices() throws Exception {
        createFamily("Office");
        // createFamily returns the new family's id, which is used below to add a room, a group and
        // a device to Home.
        int home = createFamily("Home");
        StandInMeshDevice lamp = new StandInMeshDevice(StandInMeshDevice.Kind.LIGHT, "A4:C1:38:00:00:11");
        ProvisionedMeshNode node = provision(lamp, 0x81, 0x08, null);
        // The room and group IDs come back in "data" and link the device record to Home. The
        // device's destination is the lamp node's unicast address.
        String room = call("/api/family/createRoom", null, "family_id", "" + home, "roomName", "Hall").getString("data");
        String group = call("/api/device/createGroup", null, "family_id", "" + home, "room_id", room, "device_type", "01",
                "groupName", "Lamps", "location", "0", "light", "0", "address", "01", "address_number", "1").getString("data");
        // A code of 1 means the device record was created.
        assertEquals(1, call("/api/device/createDevice", null, "family_id", "" + home, "room_id", room, "group_id", group,
                "address", "01", "device_type", "01", "mac", "A4:C1:38:00:00:11",
                "destination", "" + node.getUnicastAddress()).getIntValue("code"));

        FamilyListActivity list = familyList(2);
        // Office is refused with a toast before any password is asked for, because disbanding
        // works only on the network that is loaded.
        FamilyDetailsActivity office = details(list, "Office");
        click(office, R.id.rela_disband);
        assertEquals("请先到首页切换连接到该网络！", toastText());

        FamilyDetailsActivity details = details(list, "Home");
        click(details, R.id.rela_disband);
        // A wrong password is refused, and the lamp stays provisioned.
        enter("123456");
        assertEquals("请输入正确的密码.", toastText());
        assertTrue(lamp.isProvisioned());
        // After the accepted password the lamp is reset over the mesh, which is why awaitMesh
        // waits until it is no longer provisioned.
        enter("111111");
        awaitMesh(() -> !lamp.isProvisioned());
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof TipsDialogOne);
        assertEquals("解散全网完成！", ((TipsDialogOne) ShadowDialog.getLatestDialog()).txt_title.getText().toString());
        // The node is removed from the SDK, and the device query now gives code 0, meaning the
        // device record was cleared. The room stays.
        assertNull(FscMeshSdk.getApi2().getNode(node.getUnicastAddress()));
        assertEquals(0, call("/api/device/list", null, "room_id", room, "address", "01").getIntValue("code"));
        assertEquals(1, call("/api/family/roomList", null, "family_id", "" + home).getJSONArray("data").size());
    }

    @Test
    public void roomsAreCreatedRenamedAndDeletedAndMembersListed() throws Exception {
        createFamily("Home");
        // With no family current, the list still shows the family, and its details can be opened.
        FamilyListActivity list = familyList(1); // as a new user: no family is current yet
        FamilyDetailsActivity details = details(list, "Home");
        click(details, R.id.rela_member);
        MemberManageActivity members = open(MemberManageActivity.class, shadowOf(details).getNextStartedActivity());
        assertEquals(1, rows(members).size());
        // The one member row shows the creator's phone number with its middle digits masked.
        assertEquals("138****8000", name(rows(members).get(0)));

        click(details, R.id.rela_room);
        RoomManageActivity rooms = open(RoomManageActivity.class, shadowOf(details).getNextStartedActivity());
        assertTrue(rows(rooms).isEmpty());
        click(rooms, R.id.txt_create_room);
        // A blank room name is refused with a toast, and no room is created.
        enter(" ");
        assertEquals("请输入房间名称", toastText());
        for (String room : new String[]{"Hall", "Kitchen"}) {
            click(rooms, R.id.txt_create_room);
            enter(room);
            // Each new room is expected as the last row, so the wait ends only when the row just
            // created appears at the bottom.
            waitFor(() -> rows(rooms).size() > 0 && name(rows(rooms).get(rows(rooms).size() - 1)).equals(room));
        }

        // Row 1 is Kitchen. The one-letter name is refused, and the second attempt renames it to
        // Study.
        rows(rooms).get(1).findViewById(R.id.rela_edit).performClick();
        enter("K");
        assertEquals("房间名称太短", toastText());
        rows(rooms).get(1).findViewById(R.id.rela_edit).performClick();
        enter("Study");
        waitFor(() -> name(rows(rooms).get(1)).equals("Study"));
        // Deleting row 0, Hall, through its DelDialog leaves Study as the only row.
        rows(rooms).get(0).findViewById(R.id.rela_del).performClick();
        ((DelDialog) ShadowDialog.getLatestDialog()).txt_del.performClick();
        waitFor(() -> rows(rooms).size() == 1);
        assertEquals("Study", name(rows(rooms).get(0)));
        // The room list stored by the API agrees with the screen: one room, named Study.
        JSONArray stored = call("/api/family/roomList", null, "family_id", "" + families().getJSONObject(0).getIntValue("id"))
                .getJSONArray("data");
        assertEquals(1, stored.size());
        assertEquals("Study", stored.getJSONObject(0).getString("room_name"));
    }

    @Test
    public void theFirstRoomOfTheCurrentFamilyReachesTheHomeScreenAndATakenNameIsRefused() throws Exception {
        createFamily("Home");
        FamilyModel model = FamilyModelFactory.getInstance().getFamilyModel();
        // The family is made current in the shared model, so rooms created on its screens also
        // reach the model's roomBeans.
        model.getCurrent_familyBean().setValue(JSON.parseObject(families().getString(0), FamilyBean.class)); // as MainActivity makes it current
        FamilyDetailsActivity details = details(familyList(1), "Home");
        click(details, R.id.rela_room);
        RoomManageActivity rooms = open(RoomManageActivity.class, shadowOf(details).getNextStartedActivity());
        click(rooms, R.id.txt_create_room);
        enter("Hall");
        // The first room reaches the model as a one-element list; the wait also covers the value
        // still being null.
        waitFor(() -> model.getRoomBeans().getValue() != null && model.getRoomBeans().getValue().size() == 1);

        click(rooms, R.id.txt_create_room);
        enter("Hall");
        // A second "Hall" is refused with an English toast, and the screen still lists one room.
        waitFor(() -> "Room already exists".equals(toastText()));
        assertEquals(1, rows(rooms).size());
    }
}
