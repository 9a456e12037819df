/*
 * Drives the light-group, curtain-group, panel and voice-box detail screens under Robolectric,
 * using the server calls and helpers of JavaScreenTest and checking the StandInMeshDevice objects
 * the mesh reaches. Each test builds its state in a fixed order: home() sets familyId and roomId,
 * which group(), member(), box() and bean() then read, and group() must come before member(),
 * because member() reads the room's group back from family/index. details() or panelScreen() opens
 * a screen with the DevGroupBean that family/index returns. The tests then act through clicks,
 * seek bars, popup pickers and dialogs, and check both device state and the server lists. Most
 * action helpers end with idle() so posted work runs before the next assertion.
 */
package com.brinovia.feasyhome.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.bean.DevGroupBean;
import com.brinovia.feasyhome.bean.FamilyBean;
import com.brinovia.feasyhome.bean.RoomBean;
import com.brinovia.feasyhome.light.StandInMeshDevice;
import com.brinovia.feasyhome.light.StandInMeshDevice.Kind;
import com.brinovia.feasyhome.logic.FamilyModelFactory;
import com.brinovia.feasyhome.ui.dialog.LoadingDialog;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNumberPicker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import no.nordicsemi.android.mesh.fsdk.Api2;
import no.nordicsemi.android.mesh.fsdk.FscMeshSdk;

/**
 * The detail screens RoomFragment opens for a light group, a curtain group, a panel and a voice
 * box, with the devices provisioned and registered as the Search screens leave them.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceDetailsTest extends JavaScreenTest {
    /**
     * Set by home(); every setup helper sends these as family_id and room_id, so home() has to run
     * first in each test.
     */
    private int familyId;
    private int roomId;

    // setup: a family with a room, devices in it

    private Api2 api() {
        return FscMeshSdk.getApi2();
    }

    /** The family "Home", current as MainActivity makes it, with the room "客厅". */
    private void home() throws Exception {
        familyId = createFamily("Home");
        // The first entry of familyList is set as the current family of the shared FamilyModel, so
        // screens opened later find it there.
        FamilyBean family = JSON.parseObject(call("/api/family/familyList", null).getJSONArray("data").getString(0), FamilyBean.class);
        FamilyModelFactory.getInstance().getFamilyModel().getCurrent_familyBean().setValue(family);
        // The room id comes back in the response's data field and is kept for every later call.
        roomId = call("/api/family/createRoom", null, "family_id", "" + familyId, "roomName", "客厅").getIntValue("data");
    }

    /** Provisions the device with its Search screen's scan filter and, with a group address, subscribes it. */
    private int provision(StandInMeshDevice device, Kind kind, String group) throws Exception {
        // The Kind picks the value pair passed on: a curtain sends 0x85 and 0x01, a light 0x81 and
        // 0x08, a voice box 0x82 and 0x80, and a panel 0x82 and 0x01. Only the node's unicast
        // address is returned.
        return provision(device, kind == Kind.CURTAIN ? 0x85 : kind == Kind.LIGHT ? 0x81 : 0x82,
                kind == Kind.LIGHT ? 0x08 : kind == Kind.VOICE ? 0x80 : 0x01, group).getUnicastAddress();
    }

    /** A light group ("01", fields location and light) or curtain group ("05", curtain_code) of the room; answers its address. */
    private String group(String type, String name, String... fields) throws Exception {
        boolean light = type.equals("01");
        // The server hands back a number for the new group.
        int number = call("/api/family/enableGroupAddress", null, "family_id", "" + familyId, "room_id", "" + roomId,
                "device_type", type).getIntValue("data");
        // The address is the number as two upper-case hex digits, e.g. 10 gives "0A" and 26 gives
        // "1A"; the raw number is also sent as address_number.
        String address = String.format("%02X", number);
        // The form is a flat list of name/value pairs, so the extra fields must come in pairs.
        // Light groups send the name as groupName and curtain groups as curtain_name.
        List<String> form = new ArrayList<>(List.of("family_id", "" + familyId, "room_id", "" + roomId, "device_type", type,
                "address", address, "address_number", "" + number, light ? "groupName" : "curtain_name", name));
        form.addAll(List.of(fields));
        JSONObject created = call(light ? "/api/device/createGroup" : "/api/curtain/createGroup", null, form.toArray(new String[0]));
        // Any code other than 1 fails the test, with the whole response as the message.
        assertEquals(created.toJSONString(), 1, created.getIntValue("code"));
        return address;
    }

    /** A light or curtain provisioned into the group and registered as createDevice / createCurtain does. */
    private StandInMeshDevice member(Kind kind, String mac, String address) throws Exception {
        StandInMeshDevice device = new StandInMeshDevice(kind, mac);
        // The device is subscribed to the group address before it is registered, and its unicast
        // address is sent as destination.
        int destination = provision(device, kind, address);
        boolean light = kind == Kind.LIGHT;
        // Always the room's first group of that kind, so when a room has several groups the device
        // is filed under the first.
        DevGroupBean group = bean(light ? "lightGroupList" : "curtainGroupList", 0);
        call(light ? "/api/device/createDevice" : "/api/curtain/createCurtain", null, "family_id", "" + familyId,
                "room_id", "" + roomId, "group_id", "" + group.getId(), "group_name", group.getGroup_name(), "address", address,
                "device_type", light ? "01" : "05", "mac", mac, "device_id", mac, "device_ver", "1.0.0.3",
                "second_type", light ? "0108" : "0501", "destination", "" + destination);
        return device;
    }

    /** A panel or voice box provisioned and registered as createPanel / createVoice does. */
    private StandInMeshDevice box(Kind kind, String mac) throws Exception {
        StandInMeshDevice device = new StandInMeshDevice(kind, mac);
        // With no group address the device is provisioned but subscribed to nothing.
        int destination = provision(device, kind, null);
        boolean panel = kind == Kind.PANEL;
        call(panel ? "/api/panel/createPanel" : "/api/voice/createVoice", null, "family_id", "" + familyId, "room_id", "" + roomId,
                "device_type", panel ? "02" : "04", "mac", mac, "device_id", mac, "device_ver", "1.0.0.3",
                "second_type", panel ? "0201" : "0280", "destination", "" + destination);
        return device;
    }

    /** The room's list entry as RoomFragment reads it from family/index (null when the list has no such entry). */
    private DevGroupBean bean(String list, int index) throws Exception {
        JSONArray items = call("/api/family/index", null, "family_id", "" + familyId, "room_id", "" + roomId)
                .getJSONObject("data").getJSONArray(list);
        // An index past the end gives null rather than an exception; the delete tests rely on this
        // to show that an entry is gone.
        return index < items.size() ? JSON.parseObject(items.getString(index), DevGroupBean.class) : null;
    }

    /**
     * Opens the screen with the bean as the "devGroupBean" extra, then waits for the
     * pull-to-refresh layout to return to None, which is when its first load has finished.
     */
    private <T extends Activity> T details(Class<T> type, DevGroupBean bean) throws Exception {
        T activity = open(type, new Intent().putExtra("devGroupBean", bean));
        idle(1000);
        waitFor(() -> ((SmartRefreshLayout) activity.findViewById(R.id.refreshLayout)).getState() == RefreshState.None);
        return activity;
    }

    /** The user lets go of the bar at that progress. */
    private static void drag(Activity activity, int id, int progress) {
        SeekBar bar = activity.findViewById(id);
        bar.setProgress(progress);
        // setProgress from code does not reach onStopTrackingTouch, so the listener is called by
        // hand; otherwise the screen would send nothing.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle(500);
    }

    /** Confirms the screen's DelDialog and waits for the success dialog (the screens wait 2 s). */
    private static void confirmDelete(Activity activity, int id) throws InterruptedException {
        click(activity, id);
        // In the DelDialog, txt_del confirms. In the success dialog, txt_cancler closes it, and
        // that is what finishes the screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_del).performClick();
        idle(2500);
        waitFor(() -> "删除成功！".equals(dialogTitle()));
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_cancler).performClick();
        idle(500);
        assertTrue(activity.isFinishing());
    }

    private static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog has been shown or the dialog has no TextView title, so
        // polling can start before any dialog exists.
        View title = dialog == null ? null : dialog.findViewById(R.id.txt_title);
        return title instanceof TextView ? ((TextView) title).getText().toString() : null;
    }

    // the jobs

    @Test
    public void aLightGroupIsSwitchedDimmedTunedAndDeleted() throws Exception {
        home();
        String address = group("01", "主灯", "location", "0", "light", "0");
        StandInMeshDevice lamp = member(Kind.LIGHT, "A4:C1:38:00:00:11", address);
        StandInMeshDevice otherLamp = member(Kind.LIGHT, "A4:C1:38:00:00:12", address);
        Activity screen = details(GroupLightDetailsActivity.class, bean("lightGroupList", 0));
        RecyclerView devices = screen.findViewById(R.id.recyclerview_dev);
        // Both member rows and the bar labels (100% and 50%) must be in place before the rows are
        // read.
        waitFor(() -> devices.getAdapter().getItemCount() == 2);
        waitFor(() -> text(screen, R.id.txt_pro_ness).equals("100%") && text(screen, R.id.txt_pro_ct).equals("50%"));
        for (int i = 0; i < 2; i++) {
            assertEquals("灯" + (i + 1), ((TextView) devices.getChildAt(i).findViewById(R.id.txt_devName)).getText().toString());
        }

        // Everything is closed and checked first, so the later isOn() checks show that
        // rela_all_open had an effect.
        click(screen, R.id.rela_all_close);
        idle(500);
        assertFalse(lamp.isOn() || otherLamp.isOn());
        // No idle follows this click; the idle inside the next drag lets it run.
        click(screen, R.id.rela_all_open);
        drag(screen, R.id.seekbar_lightness, 30);
        drag(screen, R.id.seekbar_lightct, 70);
        for (StandInMeshDevice light : List.of(lamp, otherLamp)) {
            assertTrue(light.isOn());
            assertEquals(30, light.lightness());
            assertEquals(70, light.colourTemperature());
        }

        // The node count is recorded so the wait below can expect a drop of exactly the two lamps
        // removed with the group.
        int node = api().getMeshNetwork().getNodes().size();
        confirmDelete(screen, R.id.txt_del);
        assertTrue(lamp.groups().isEmpty() && otherLamp.groups().isEmpty());
        waitFor(() -> api().getMeshNetwork().getNodes().size() == node - 2);
        assertEquals(null, bean("lightGroupList", 0));
        // After the delete the shared model still points at this room.
        assertEquals(Integer.valueOf(roomId), FamilyModelFactory.getInstance().getFamilyModel().getRoomid().getValue());
    }

    @Test
    public void aCurtainGroupIsOpenedReversedClearedAndDeleted() throws Exception {
        home();
        String address = group("05", "纱帘", "curtain_code", "1");
        StandInMeshDevice curtain = member(Kind.CURTAIN, "A4:C1:38:00:00:21", address);
        Activity screen = details(GroupCurtainDetailsActivity.class, bean("curtainGroupList", 0));

        click(screen, R.id.rela_all_open);
        idle(500);
        assertEquals(100, curtain.percent());
        // On the curtain screen the seekbar_lightct bar sets the open percentage, e.g. 40 gives
        // percent() 40.
        drag(screen, R.id.seekbar_lightct, 40);
        assertEquals(40, curtain.percent());
        // Each press flips the direction: 0 to 1, then back to 0.
        click(screen, R.id.rela_all_reverse);
        idle(500);
        assertEquals(1, curtain.direction());
        click(screen, R.id.rela_all_reverse);
        idle(500);
        assertEquals(0, curtain.direction());
        // Clear and close are both clicked before one idle, so both run before travelCleared() and
        // percent() are checked.
        click(screen, R.id.rela_all_clear);
        click(screen, R.id.rela_all_close);
        idle(500);
        assertTrue(curtain.travelCleared());
        assertEquals(0, curtain.percent());

        confirmDelete(screen, R.id.txt_del);
        assertTrue(curtain.groups().isEmpty());
        assertEquals(null, bean("curtainGroupList", 0));
    }

    @Test
    public void aGroupDeleteTheServerCannotReadEndsInAnError() throws Exception {
        home();
        group("01", "主灯", "location", "0", "light", "0");
        group("05", "纱帘", "curtain_code", "1");
        // Both delete endpoints are given error answers before either screen opens, so the loop
        // below tests the light and curtain screens the same way.
        answerWithErrorPage("deleteGroup");
        answerWithErrorPage("deletecurtainGroup");
        for (Class<? extends Activity> type : List.of(GroupLightDetailsActivity.class, GroupCurtainDetailsActivity.class)) {
            Activity screen = details(type, bean(type == GroupLightDetailsActivity.class ? "lightGroupList" : "curtainGroupList", 0));
            click(screen, R.id.txt_del);
            ShadowDialog.getLatestDialog().findViewById(R.id.txt_del).performClick();
            // The failure has to close the loading dialog and show the "删除失败!" toast, and the
            // screen must stay open.
            waitFor(() -> !LoadingDialog.getInstance().isShowing() && "删除失败!".equals(toastText()));
            assertFalse(screen.isFinishing());
        }
    }

    /** The tile of the panel's button on the screen. */
    private static View tile(Activity screen, int index) {
        RecyclerView grid = screen.findViewById(R.id.recyclerview);
        // The grid is measured at exactly 1080 wide and at most 1920 high, then laid out, because
        // only then does it create view holders. Until then, or when the position is not laid out,
        // the method returns null.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        grid.layout(0, 0, 1080, grid.getMeasuredHeight());
        RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(index);
        return holder == null ? null : holder.itemView;
    }

    private static void tapButton(Activity screen, int index) {
        // Tapping the tile's line_btn makes that button the target of the bind and unbind controls
        // clicked next.
        tile(screen, index).findViewById(R.id.line_btn).performClick();
        idle(0);
    }

    /** Picks the first entry of the picker the view opens. */
    private static void pickFirst(Activity screen, int id) {
        click(screen, id);
        // txt_pop_create confirms the picker at the entry it opens on, which is the first.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.txt_pop_create).performClick();
        idle(0);
    }

    /** Turns the wheel of the picker the view opens to the entry, then confirms or goes back. */
    private static void turnTo(Activity screen, int id, int entry, boolean confirm) {
        click(screen, id);
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        NumberPicker wheel = popup.findViewById(R.id.numberpicker1);
        wheel.setValue(entry);
        ((ShadowNumberPicker) Shadow.extract(wheel)).getOnValueChangeListener().onValueChange(wheel, 0, entry);
        popup.findViewById(confirm ? R.id.txt_pop_create : R.id.rela_pop_back).performClick();
        idle(0);
    }

    /** Binds or unbinds, then waits until the reloaded screen shows the button's new title. */
    private static void tapAndReload(Activity screen, int id, int index, String title) throws InterruptedException {
        click(screen, id);
        // The tile is looked up again on each poll because the reload can replace its holder; the
        // null check guards the cast that follows.
        waitFor(() -> tile(screen, index) != null
                && ((TextView) tile(screen, index).findViewById(R.id.txt_name)).getText().toString().equals(title));
        idle(500);
    }

    private JSONArray layout(String mac) throws Exception {
        return call("/api/panel/panelDetail", null, "mac", mac).getJSONObject("data").getJSONArray("layoutList");
    }

    @Test
    public void panelButtonsAreBoundAndUnboundItsBacklightAndNameSetAndItIsDeleted() throws Exception {
        home();
        String address = group("01", "主灯", "location", "0", "light", "0");
        call("/api/scene/addScene", null, "family_id", "" + familyId, "scene_name", "回家", "scene_image", "/uploads/scene/1.png", "scene_code", "3");
        String mac = "A4:C1:38:00:00:31";
        StandInMeshDevice panel = box(Kind.PANEL, mac);
        RoomBean room = JSON.parseObject(call("/api/family/roomList", null, "family_id", "" + familyId).getJSONArray("data").getString(0), RoomBean.class);
        Activity screen = open(GroupPanelDetailsActivity.class, new Intent().putExtra("devGroupBean", bean("panelList", 0)).putExtra("roombean", room));
        idle(1000);
        // Four tiles, one per panel button, matching the four layoutList entries checked below.
        waitFor(() -> ((RecyclerView) screen.findViewById(R.id.recyclerview)).getAdapter().getItemCount() == 4);
        idle(500);

        tapButton(screen, 0);
        // img_dev1 with the light-group picker binds the button to a group, img_dev3 with the
        // scene picker binds it to a scene, and img_dev4 binds it to the colour choice.
        click(screen, R.id.img_dev1);
        pickFirst(screen, R.id.txt_select_light_group);
        tapAndReload(screen, R.id.line_bind, 0, "主灯");
        tapButton(screen, 1);
        click(screen, R.id.img_dev3);
        pickFirst(screen, R.id.txt_select_scene);
        tapAndReload(screen, R.id.line_bind, 1, "回家");
        tapButton(screen, 2);
        click(screen, R.id.img_dev4);
        tapAndReload(screen, R.id.line_bind, 2, "颜色选择");
        // The keys of panel.buttons() start at 1 where tile positions start at 0. A group entry is
        // the group address followed by "C0", e.g. address "0A" gives "group 0AC0 type 1".
        assertEquals(Map.of(1, "group " + address + "C0 type 1", 2, "scene 3 type 1", 3, "colour type 1"), panel.buttons());
        JSONArray layout = layout(mac);
        // The server stores bind types 01, 1A and 1C for the three bound buttons, and an empty
        // string for the fourth, which is unbound.
        assertEquals(List.of("01", "1A", "1C", ""), List.of(layout.getJSONObject(0).getString("bind_type"),
                layout.getJSONObject(1).getString("bind_type"), layout.getJSONObject(2).getString("bind_type"), layout.getJSONObject(3).getString("bind_type")));

        tapButton(screen, 0);
        tapAndReload(screen, R.id.line_unbind, 0, "按键1");
        tapButton(screen, 1);
        tapAndReload(screen, R.id.line_unbind, 1, "按键2");
        // Unbinding sets type 0 on buttons 1 and 2 but leaves button 3 at type 1.
        assertEquals(Map.of(1, "group " + address + "C0 type 0", 2, "scene 3 type 0", 3, "colour type 1"), panel.buttons());
        layout = layout(mac);
        // The two bind types are joined, so an empty result means both were cleared.
        assertEquals("", layout.getJSONObject(0).getString("bind_type") + layout.getJSONObject(1).getString("bind_type"));

        click(screen, R.id.txt_btn_set);
        // The settings screen is built from the intent the detail screen started, not opened on
        // its own.
        Activity settings = open(PanelDetailsSetActivity.class, shadowOf(screen).getNextStartedActivity());
        drag(settings, R.id.seekbar_panel_light, 5);
        assertEquals(5, panel.backlight());
        // A blank name is tried first. It must keep the dialog open with a toast, and the test
        // closes that dialog before entering the real name.
        for (String name : new String[]{" ", "客厅面板"}) {
            click(settings, R.id.rela_panel_name);
            Dialog input = ShadowDialog.getLatestDialog();
            ((EditText) input.findViewById(R.id.edit_name)).setText(name);
            input.findViewById(R.id.txt_ok).performClick();
            idle(0);
            if (name.isBlank()) {
                assertTrue(input.isShowing());
                assertEquals("面板名称不能为空。", toastText());
                input.dismiss();
            }
        }
        waitFor(() -> text(settings, R.id.txt_dev_name).equals("客厅面板"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // "正在保存..." is gone
        assertEquals("客厅面板", bean("panelList", 0).getDevice_name());

        // Deleting from the detail screen also unprovisions the panel, as the next check shows.
        confirmDelete(screen, R.id.txt_del);
        assertFalse(panel.isProvisioned());
        assertEquals(null, bean("panelList", 0));
    }

    private Activity panelScreen(String mac) throws Exception {
        RoomBean room = JSON.parseObject(call("/api/family/roomList", null, "family_id", "" + familyId).getJSONArray("data").getString(0), RoomBean.class);
        Activity screen = open(GroupPanelDetailsActivity.class, new Intent().putExtra("devGroupBean", bean("panelList", 0)).putExtra("roombean", room));
        idle(1000);
        waitFor(() -> ((RecyclerView) screen.findViewById(R.id.recyclerview)).getAdapter().getItemCount() == 4);
        idle(500);
        return screen;
    }

    @Test
    public void panelUnbindsTheSceneOfItsButtonAndForgetsAPickedGroupThatIsGone() throws Exception {
        home();
        group("01", "主灯", "location", "0", "light", "0");
        String spot = group("01", "筒灯", "location", "1", "light", "0");
        // Two scenes with codes 3 and 4, so the scene wheel has a second entry to turn to.
        for (String[] scene : new String[][]{{"回家", "3"}, {"离家", "4"}}) {
            call("/api/scene/addScene", null, "family_id", "" + familyId, "scene_name", scene[0], "scene_image", "/uploads/scene/1.png", "scene_code", scene[1]);
        }
        StandInMeshDevice panel = box(Kind.PANEL, "A4:C1:38:00:00:33");
        Activity screen = panelScreen("A4:C1:38:00:00:33");
        tapButton(screen, 0);
        click(screen, R.id.img_dev3);
        pickFirst(screen, R.id.txt_select_scene);
        tapAndReload(screen, R.id.line_bind, 0, "回家");
        // the wheel is turned to the other scene and left before the unbind
        tapButton(screen, 0);
        turnTo(screen, R.id.txt_select_scene, 1, false);
        tapAndReload(screen, R.id.line_unbind, 0, "按键1");
        // The wheel's abandoned choice does not change the unbind: the message still names scene
        // 3.
        assertEquals("scene 3 type 0", panel.buttons().get(1));

        // the second light group is picked, then deleted on another phone before the screen reloads
        turnTo(screen, R.id.txt_select_light_group, 1, true);
        // The label joins the room and group names with two spaces.
        assertEquals("客厅  筒灯", text(screen, R.id.txt_select_light_group));
        // The group is deleted straight on the server; autoRefresh then makes the screen reload,
        // and the wait lasts until the label no longer shows that group.
        call("/api/device/deleteGroup", null, "family_id", "" + familyId, "room_id", "" + roomId, "address", spot);
        ((SmartRefreshLayout) screen.findViewById(R.id.refreshLayout)).autoRefresh();
        idle(1000);
        waitFor(() -> ((SmartRefreshLayout) screen.findViewById(R.id.refreshLayout)).getState() == RefreshState.None
                && !text(screen, R.id.txt_select_light_group).equals("客厅  筒灯"));
        idle(500);
        tapButton(screen, 1);
        click(screen, R.id.img_dev1);
        click(screen, R.id.line_bind);
        // With the picked group gone, binding only shows the toast, and button 2 gets no message.
        assertEquals("请选择绑定内容", toastText());
        assertEquals(null, panel.buttons().get(2));
    }

    @Test
    public void panelUnbindsTheServerCannotReadCloseTheirWait() throws Exception {
        home();
        String address = group("01", "主灯", "location", "0", "light", "0");
        call("/api/scene/addScene", null, "family_id", "" + familyId, "scene_name", "回家", "scene_image", "/uploads/scene/1.png", "scene_code", "3");
        String mac = "A4:C1:38:00:00:34";
        // registered as box() does; the mesh is not reached here
        call("/api/panel/createPanel", null, "family_id", "" + familyId, "room_id", "" + roomId, "device_type", "02", "mac", mac,
                "device_id", mac, "device_ver", "1.0.0.3", "second_type", "0201", "destination", "2");
        // Button 0 is bound to the light group (type 01) and button 1 to scene code 3 (type 1A),
        // so both have something to unbind.
        for (String[] binding : new String[][]{{"0", "01", address}, {"1", "1A", "3"}}) {
            call("/api/panel/updateLayout", null, "mac", mac, "family_id", "" + familyId, "room_id", "" + roomId, "second_type", "0201",
                    "device_type", "02", "btn_id", binding[0], "do_type", "1", "bind_type", binding[1], "bind_id", binding[2]);
        }
        Activity screen = panelScreen(mac);
        // The error answer is set only after the screen has loaded, so only the unbind calls fail.
        // Each of them must still close the loading dialog.
        answerWithErrorPage("updateLayout");
        for (int button = 0; button < 2; button++) {
            tapButton(screen, button);
            click(screen, R.id.line_unbind);
            waitFor(() -> !LoadingDialog.getInstance().isShowing());
        }
    }

    @Test
    public void aVoiceBoxGetsItsRoomsTablesAndIsDeleted() throws Exception {
        home();
        String light = group("01", "主灯", "location", "2", "light", "3");
        String curtain = group("05", "纱帘", "curtain_code", "1");
        StandInMeshDevice voice = box(Kind.VOICE, "A4:C1:38:00:00:41");
        Activity screen = details(GroupVoiceDetailsActivity.class, bean("voiceList", 0));

        // The sync dialog is confirmed through its txt_del button.
        click(screen, R.id.line_sync);
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_del).performClick();
        Map<Integer, byte[]> rows = new TreeMap<>();
        // Polls for at most 400 × 100 ms = 40 s. Each row is keyed by its first byte read
        // unsigned, e.g. 0x40 gives key 64, so a row sent more than once counts once, and the
        // TreeMap keeps the keys in order.
        for (int i = 0; i < 400 && !"同步完成！".equals(dialogTitle()); i++) {
            idle(100);
            byte[] row = voice.voiceData();
            if (row.length > 0) {
                rows.put(row[0] & 0xFF, row);
            }
        }
        assertEquals("同步完成！", dialogTitle());
        assertEquals(33, rows.size());
        // The row keyed 2 is 18 bytes, all 0xFF except byte 0 = 2, byte 1 = 1 and byte 5 = the
        // light group's number; with address "0A", byte 5 is 10.
        byte[] expected = new byte[18];
        Arrays.fill(expected, (byte) -1);
        expected[0] = 2;
        expected[1] = 1;
        expected[5] = (byte) Integer.parseInt(light, 16);
        assertArrayEquals(expected, rows.get(2));
        // The curtain group's number appears at index 3 of row 0x40, while row 0 leaves that byte
        // at 0xFF.
        assertEquals(Integer.parseInt(curtain, 16), rows.get(0x40)[3]);
        assertEquals(-1, rows.get(0)[3]);
        assertEquals(Map.of(1, 0x40), voice.voiceValues());
        // Cancelling the completion dialog finishes the voice screen, so a fresh screen is opened
        // below for the delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_cancler).performClick();
        assertTrue(screen.isFinishing());

        Activity again = details(GroupVoiceDetailsActivity.class, bean("voiceList", 0));
        confirmDelete(again, R.id.line_del_voice);
        assertFalse(voice.isProvisioned());
        assertEquals(null, bean("voiceList", 0));
    }
}
