/*
 * Tests the scene tab of MainActivity and the add-scene, edit-scene and scene-config screens
 * against the server and two StandInMeshDevice objects, a lamp and a curtain, which the mesh SDK
 * talks to. familyWithDevices and addDevice set up, on the server and in the mesh network, what
 * the Search screens leave behind: a room, a light group "01" holding the lamp and a curtain group
 * "02" holding the curtain. openSceneTab opens MainActivity, selects the scene tab and waits until
 * its list has loaded. The other helpers read rows, popups and dialogs and move sliders the way a
 * user would. The tests then check the server's scene records and the levels each device keeps
 * under each scene code.
 */
package com.brinovia.feasyhome.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.EncodeUtils;
import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.light.StandInMeshDevice;
import com.brinovia.feasyhome.light.StandInMeshDevice.Kind;
import com.brinovia.feasyhome.ui.dialog.DelDialog;
import com.brinovia.feasyhome.ui.dialog.LoadingDialog;
import com.brinovia.feasyhome.ui.dialog.TipsDialogOne;
import com.brinovia.feasyhome.ui.mainfragment.SceneFragment;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.mesh.MeshNetwork;
import no.nordicsemi.android.mesh.fsdk.FscMeshSdk;
import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode;

/** Scenes on the scene tab: listed, added from a template, given light and curtain groups, switched and deleted. */
@RunWith(RobolectricTestRunner.class)
public class ScenesTest extends JavaScreenTest {
    /**
     * Server ids of the family, its room and the light group; they are set by createFamily and
     * familyWithDevices and sent in every later request.
     */
    private int familyId;
    private int roomId;
    private int lightGroupId;
    /**
     * Both devices are provisioned in familyWithDevices; their lightness, colour temperature,
     * percent and stored scenes are what the tests assert on.
     */
    private final StandInMeshDevice lamp = new StandInMeshDevice(Kind.LIGHT, "A4:C1:38:00:00:11");
    private final StandInMeshDevice curtain = new StandInMeshDevice(Kind.CURTAIN, "A4:C1:38:00:00:21");

    // setup: a family as adding devices leaves it

    /** A family with the room "Living room", its light group "01" with the lamp and its curtain group "02" with the curtain. */
    private void familyWithDevices() throws Exception {
        familyId = createFamily("Home");
        // The room id is the data field of the server's answer.
        roomId = call("/api/family/createRoom", null, "family_id", "" + familyId, "roomName", "Living room").getIntValue("data");
        JSONObject lightGroup = call("/api/device/createGroup", null, "family_id", "" + familyId, "room_id", "" + roomId,
                "device_type", "01", "groupName", "Ceiling", "location", "0", "light", "0", "address", "01", "address_number", "1");
        lightGroupId = lightGroup.getIntValue("data");
        // 0x81/0x08 for the lamp and 0x85/0x01 for the curtain are the product id and sub-type the
        // scan filters on; each device is subscribed to its own group address.
        addDevice(lamp, 0x81, 0x08, lightGroup, "01", "/api/device/createDevice");
        addDevice(curtain, 0x85, 0x01, call("/api/curtain/createGroup", null, "family_id", "" + familyId, "room_id", "" + roomId,
                "device_type", "05", "curtain_name", "Window", "curtain_code", "0", "address", "02", "address_number", "2"),
                "02", "/api/curtain/createCurtain");
        // the Search screens sync the network with its new nodes
        MeshNetwork network = FscMeshSdk.getApi2().getMeshNetwork();
        // Uploads the network again as base64 of its exported JSON's UTF-8 bytes, so the network
        // the screens download contains both new nodes.
        call("/api/family/updateFamily", null, "networkId", network.getMeshUUID(), "family_str", network.getMeshUUID(),
                "networkData", EncodeUtils.base64Encode2String(FscMeshSdk.getApi2().exportMeshNetwork(network).getBytes(StandardCharsets.UTF_8)));
    }

    /** Provisions the device into the group and registers it with the server, as the Search screens do. */
    private void addDevice(StandInMeshDevice device, int productId, int subType, JSONObject group, String address, String create) throws Exception {
        // Scans for the device, provisions it and subscribes it to the group address in one step.
        ProvisionedMeshNode node = provision(device, productId, subType, address);
        // device_type follows the endpoint: a path containing "curtain" sends "05", any other path
        // sends "01"; the node's name is sent as the mac and its unicast address as the
        // destination.
        JSONObject answer = call(create, null, "family_id", "" + familyId, "room_id", "" + roomId,
                "group_id", "" + group.getIntValue("data"), "address", address, "device_type", create.contains("curtain") ? "05" : "01",
                "mac", node.getNodeName(), "destination", "" + node.getUnicastAddress());
        assertEquals(answer.toJSONString(), 1, answer.getIntValue("code"));
    }

    private void addScene(String name, String code) throws Exception {
        // Every scene gets the same image; scene_code is the number the devices store a scene's
        // levels under, as the scenes() lookups below show.
        call("/api/scene/addScene", null, "family_id", "" + familyId, "scene_name", name, "scene_image", "/uploads/scene/5.png", "scene_code", code);
    }

    private JSONObject scenesOnServer() throws Exception {
        return call("/api/scene/index", null, "family_id", "" + familyId).getJSONObject("data");
    }

    // screen helpers

    private ActivityController<MainActivity> mainScreen;

    /** MainActivity as StartActivity opens it, on its scene tab once that lists the family's scenes. */
    private View openSceneTab(int scenes) throws InterruptedException {
        // Built without open(), so closeMainScreen, not the base class, destroys it.
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        click(mainScreen.get(), R.id.line_scene);
        // The scene fragment is found among all attached fragments by its type, not by its
        // position.
        Fragment sceneFragment = mainScreen.get().getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof SceneFragment).findFirst().get();
        View tab = sceneFragment.getView();
        // The tab's click resumes the fragment, which reloads the list once more: the tab is open
        // when that reload has ended too, as it has for a user before they can act on the tab.
        SmartRefreshLayout refresh = tab.findViewById(R.id.refreshLayout);
        waitFor(() -> sceneList(tab).getChildCount() == scenes && refresh.getState() == RefreshState.None);
        return tab;
    }

    @After
    public void closeMainScreen() {
        // Stays null if a test fails before openSceneTab runs.
        if (mainScreen != null) {
            mainScreen.pause().stop().destroy();
        }
    }

    /** Waits until the device tab has connected the family's network. */
    private void awaitConnected() throws InterruptedException {
        // awaitMesh allows up to 30 s of looper time for the device tab to report the connection.
        awaitMesh(() -> "已连接".equals(text(mainScreen.get(), R.id.txt_connect_state)));
    }

    private static RecyclerView sceneList(View tab) {
        return tab.findViewById(R.id.recyclerview);
    }

    /**
     * Reads only the rows the RecyclerView has laid out as children, in screen order.
     */
    private static List<String> rows(RecyclerView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    private static void clickRow(RecyclerView list, int position, int id) {
        list.getChildAt(position).findViewById(id).performClick();
        idle(0);
    }

    private static <A extends Activity> Intent next(Activity from, Class<A> type) {
        // The intent the activity last started, checked against the expected screen; the caller
        // opens it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static View popup() {
        // The application shadow tracks popup windows; this returns the content of the one shown
        // last.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The message dialog the screen shows once the server has answered. */
    private static TipsDialogOne tips() throws InterruptedException {
        // The dialog appears only after the server answers, so this waits for it and then returns
        // it.
        waitFor(() -> dialog() instanceof TipsDialogOne && dialog().isShowing());
        return (TipsDialogOne) dialog();
    }

    /** Opens the add-group popup of the edit screen and answers the groups its picker offers. */
    private static List<String> offeredGroups(EditSceneActivity edit) throws InterruptedException {
        click(edit, R.id.line_add_group);
        NumberPicker groups = popup().findViewById(R.id.numberpicker2);
        // The picker is filled once the group list arrives; the latest dialog no longer showing
        // means the loading dialog has closed.
        waitFor(() -> groups.getVisibility() == View.VISIBLE && groups.getDisplayedValues() != null && !dialog().isShowing());
        // Only entries 0 to getMaxValue() can be picked and the displayed array may hold more, so
        // with a maxValue of 1 this returns the first two names.
        return List.of(groups.getDisplayedValues()).subList(0, groups.getMaxValue() + 1);
    }

    /** Moves the slider as the user does: its new progress, then the release. */
    private static void slide(Activity screen, int id, int progress) {
        SeekBar bar = screen.findViewById(id);
        // setProgress alone does not end a drag, so onStopTrackingTouch is called as a release
        // would call it.
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        // Time for the message the release sends to reach the device.
        idle(500);
    }

    // tests

    @Test
    public void sceneIsAddedFromATemplateAndListed() throws Exception {
        familyId = createFamily("Home");
        // Scene code 1 is now taken, so the next scene added should get code 2.
        addScene("Reading", "1");
        View tab = openSceneTab(1);
        assertEquals("Home", ((TextView) tab.findViewById(R.id.txt_family_name)).getText().toString());
        assertEquals(List.of("Reading"), rows(sceneList(tab), R.id.txt_scene_name));
        // line_tips stays invisible while no scene is switched on.
        assertEquals(View.INVISIBLE, tab.findViewById(R.id.line_tips).getVisibility());

        tab.findViewById(R.id.rela_join).performClick();
        // The join button starts AddSceneActivity, and the test opens it from the recorded intent.
        AddSceneActivity add = open(AddSceneActivity.class, next(mainScreen.get(), AddSceneActivity.class));
        RecyclerView templates = add.findViewById(R.id.recyclerview);
        // The template list loads asynchronously; eight templates show that it has loaded.
        waitFor(() -> templates.getAdapter().getItemCount() == 8);
        click(add, R.id.txt_save);
        // Saving with no template chosen only shows a toast.
        assertEquals("请选择场景图片！", toastText());
        // Choosing the template in row 1 fills the name field with that template's name.
        clickRow(templates, 1, R.id.rela_bg);
        EditText name = add.findViewById(R.id.edit_name);
        assertEquals("离家", name.getText().toString());
        // A name made only of a space is refused like an empty one.
        name.setText(" ");
        click(add, R.id.txt_save);
        assertEquals("请输入场景名称！", toastText());
        name.setText("Reading");
        click(add, R.id.txt_save);
        // A name the family already uses reaches the server, which refuses it, and the server's
        // message appears in the tips dialog.
        assertEquals("Scene already exists", tips().txt_title.getText().toString());
        tips().txt_cancler.performClick();

        name.setText("Away");
        click(add, R.id.txt_save);
        waitFor(add::isFinishing);
        // Index 1 is the new scene, listed after Reading.
        JSONObject away = scenesOnServer().getJSONArray("sceneList").getJSONObject(1);
        assertEquals("Away", away.getString("scene_name"));
        assertEquals("2", away.getString("scene_code")); // the lowest code the family has free
        // The image comes from the chosen template, not the /uploads/scene/5.png that addScene
        // uses.
        assertEquals("/uploads/scene/2.png", away.getString("scene_image"));
        // Pausing and resuming the main screen makes the scene tab reload its list.
        mainScreen.pause().resume();
        waitFor(() -> sceneList(tab).getChildCount() == 2);
        assertEquals(List.of("Reading", "Away"), rows(sceneList(tab), R.id.txt_scene_name));
    }

    @Test
    public void aSwitchOrListTheServerCannotReadEndsItsWait() throws Exception {
        familyId = createFamily("Home");
        addScene("Reading", "1");
        View tab = openSceneTab(1);
        // From here on, the switch request gets an HTML page instead of JSON.
        answerWithErrorPage("nowScene");
        clickRow(sceneList(tab), 0, R.id.rela_bg);
        // The loading dialog shown for the switch has to close even when the answer cannot be
        // read.
        waitFor(() -> !LoadingDialog.getInstance().isShowing());

        // Now the list request gets the error page too.
        answerWithErrorPage("sceneList");
        SmartRefreshLayout refresh = tab.findViewById(R.id.refreshLayout);
        refresh.autoRefresh();
        // Lets the header start refreshing before the test waits for it to settle.
        idle(1000);
        waitFor(() -> refresh.getState() == RefreshState.None);
        // The failed reload leaves the earlier list in place.
        assertEquals(List.of("Reading"), rows(sceneList(tab), R.id.txt_scene_name));
    }

    @Test
    public void sceneGetsALightAndACurtainGroupAndLosesOne() throws Exception {
        familyWithDevices();
        addScene("Evening", "1");
        View tab = openSceneTab(1);
        // The device tab must have connected the network before any scene levels are sent to the
        // devices.
        awaitConnected();
        // The row's edit button opens a popup whose line_edit item starts EditSceneActivity.
        clickRow(sceneList(tab), 0, R.id.rela_edit);
        popup().findViewById(R.id.line_edit).performClick();
        Intent editIntent = next(mainScreen.get(), EditSceneActivity.class);
        // The intent is kept so the edit screen can be opened again after each config screen
        // finishes.
        EditSceneActivity edit = open(EditSceneActivity.class, editIntent);
        // No group has been added to the scene yet.
        waitFor(() -> text(edit, R.id.txt_group_nub).equals("已添加组 (0)"));
        assertEquals("Evening", text(edit, R.id.txt_scene_name));

        // a light group: the levels set on the screen are what the lights keep for the scene
        assertEquals(List.of("Ceiling", "Window"), offeredGroups(edit));
        // With the picker on its first entry, Ceiling, the create button opens the light config
        // screen.
        popup().findViewById(R.id.txt_pop_create).performClick();
        ConfigSceneLightActivity light = open(ConfigSceneLightActivity.class, next(edit, ConfigSceneLightActivity.class));
        assertEquals("Living room - Ceiling", text(light, R.id.txt_locaName));
        // Waits for the screen to show the lamp's current lightness on its slider; a lightness
        // above 0 shows the lamp has reported it.
        waitFor(() -> ((SeekBar) light.findViewById(R.id.seekbar_lightness)).getProgress() == lamp.lightness()
                && lamp.lightness() > 0);
        slide(light, R.id.seekbar_lightness, 30);
        slide(light, R.id.seekbar_lightct, 70);
        // Each release has already sent its level to the lamp, before the scene is saved.
        assertEquals(30, lamp.lightness());
        assertEquals(70, lamp.colourTemperature());
        click(light, R.id.txt_save);
        // Saving sends the scene to the lamp over the mesh; six seconds of looper time let those
        // messages finish before the result dialog appears.
        idle(6000);
        assertEquals("保存成功！", tips().txt_title.getText().toString());
        idle(500);
        // The lamp keeps lightness 30 and colour temperature 70 under scene code 1, which is
        // Evening's code.
        assertArrayEquals(new byte[]{30, 70}, lamp.scenes().get(1));
        tips().txt_cancler.performClick();
        // Closing the success dialog finishes the config screen.
        assertTrue(light.isFinishing());

        // a curtain group; the light group is no longer offered
        EditSceneActivity back = open(EditSceneActivity.class, editIntent);
        waitFor(() -> text(back, R.id.txt_group_nub).equals("已添加组 (1)"));
        // Rows name the group as room then group, without the dash the config screens use.
        assertEquals(List.of("Living room Ceiling"), rows(back.findViewById(R.id.recyclerview), R.id.txt_name));
        // A group already in the scene is no longer offered.
        assertEquals(List.of("Window"), offeredGroups(back));
        popup().findViewById(R.id.txt_pop_create).performClick();
        ConfigSceneCurtainActivity curtainScreen = open(ConfigSceneCurtainActivity.class, next(back, ConfigSceneCurtainActivity.class));
        assertEquals("Living room - Window", text(curtainScreen, R.id.txt_locaName));
        ((SeekBar) curtainScreen.findViewById(R.id.seekbar_lightct)).setProgress(60);
        click(curtainScreen, R.id.txt_save);
        tips().txt_cancler.performClick();
        idle(500);
        assertTrue(curtainScreen.isFinishing());
        // The curtain keeps one level, 60, under scene code 1.
        assertArrayEquals(new byte[]{60}, curtain.scenes().get(1));

        // the light group leaves the scene
        EditSceneActivity again = open(EditSceneActivity.class, editIntent);
        RecyclerView groups = again.findViewById(R.id.recyclerview);
        waitFor(() -> text(again, R.id.txt_group_nub).equals("已添加组 (2)"));
        assertEquals(List.of("Living room Ceiling", "Living room Window"), rows(groups, R.id.txt_name));
        // Deleting the first row, Ceiling, asks for confirmation in a DelDialog.
        clickRow(groups, 0, R.id.rela_del);
        ((DelDialog) dialog()).txt_del.performClick();
        waitFor(() -> text(again, R.id.txt_group_nub).equals("已添加组 (1)"));
        assertEquals(List.of("Living room Window"), rows(groups, R.id.txt_name));
        idle(500);
        // The lamp no longer holds a scene 1, while the curtain keeps its level.
        assertNull(lamp.scenes().get(1));
        assertArrayEquals(new byte[]{60}, curtain.scenes().get(1));
        JSONObject scene = scenesOnServer().getJSONArray("sceneList").getJSONObject(0);
        // On the server, the scene keeps only the curtain group, at address 02.
        assertTrue(scene.getJSONArray("groupList").isEmpty());
        assertEquals("02", scene.getJSONArray("curtainGroupList").getJSONObject(0).getString("group_address"));
    }

    @Test
    public void scenesAreSwitchedOnForTheDevicesAndDeleted() throws Exception {
        familyWithDevices();
        // Two scenes, codes 1 and 2, each joined on the server with the light group at address 01.
        for (String[] scene : new String[][]{{"Evening", "1"}, {"Morning", "2"}}) {
            addScene(scene[0], scene[1]);
            call("/api/scene/joinSceneGroup", null, "family_id", "" + familyId, "scene_code", scene[1], "room_id", "" + roomId,
                    "address", "01", "device_type", "01", "group_id", "" + lightGroupId, "type", "light");
        }
        View tab = openSceneTab(2);
        awaitConnected();
        // the levels the config screens left in the devices
        FscMeshSdk.getApi2().SceneBindLightGroup(1, "01", (byte) 20, (byte) 80);
        // Only scene 1 gets a curtain level, so the curtain stores one scene and the lamp stores
        // two.
        FscMeshSdk.getApi2().SceneBindCurtainGroup(1, "02", (byte) 60);
        FscMeshSdk.getApi2().SceneBindLightGroup(2, "01", (byte) 90, (byte) 10);
        // The bind messages travel over the mesh; this waits until both devices have stored them.
        awaitMesh(() -> lamp.scenes().size() == 2 && curtain.scenes().size() == 1);

        // Tapping Evening's row switches scene 1 on.
        clickRow(sceneList(tab), 0, R.id.rela_bg);
        waitFor(() -> "Switched successfully".equals(toastText()));
        idle(500);
        // The lamp and the curtain take the levels stored under scene code 1.
        assertEquals(20, lamp.lightness());
        assertEquals(80, lamp.colourTemperature());
        assertEquals(60, curtain.percent());
        // The server records Evening as the current scene, and the tab's tip line shows its name.
        assertEquals("1", scenesOnServer().getJSONObject("nowScene").getString("scene_code"));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.line_tips).getVisibility());
        assertEquals("Evening", ((TextView) tab.findViewById(R.id.txt_tips_name)).getText().toString());

        Thread.sleep(700); // the list takes one tap in 600 ms
        clickRow(sceneList(tab), 1, R.id.rela_bg);
        // Switching to Morning updates the tip line once the server answers.
        waitFor(() -> "Morning".equals(((TextView) tab.findViewById(R.id.txt_tips_name)).getText().toString()));
        idle(500);
        assertEquals(90, lamp.lightness());
        assertEquals(10, lamp.colourTemperature());
        JSONObject server = scenesOnServer();
        assertEquals("2", server.getJSONObject("nowScene").getString("scene_code"));
        // Evening's is_on drops to 0 once Morning is switched on.
        assertEquals(0, server.getJSONArray("sceneList").getJSONObject(0).getIntValue("is_on"));

        // the switched-on scene is deleted: gone from the list, the devices and the server's nowScene
        clickRow(sceneList(tab), 1, R.id.rela_edit);
        // The popup's delete item removes Morning, the scene that is switched on.
        popup().findViewById(R.id.line_del).performClick();
        waitFor(() -> sceneList(tab).getChildCount() == 1);
        assertEquals(List.of("Evening"), rows(sceneList(tab), R.id.txt_scene_name));
        // With no scene switched on, the tip line is hidden again.
        assertEquals(View.INVISIBLE, tab.findViewById(R.id.line_tips).getVisibility());
        idle(500);
        // Morning's levels are removed from the lamp, leaving only scene 1.
        assertEquals(java.util.Set.of(1), lamp.scenes().keySet());
        server = scenesOnServer();
        // nowScene is gone from the server's answer, and one scene is left.
        assertNull(server.get("nowScene"));
        assertEquals(1, server.getJSONArray("sceneList").size());
    }
}
