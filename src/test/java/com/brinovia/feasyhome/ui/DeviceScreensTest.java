/*
 * Checks how the current family's lights are listed and edited: the single-light tab of
 * HomeActivity, and the control, settings, information and offline-notice screens reached from it,
 * including renaming through the settings dialog. Lights are added with addLight from ScreenTest.
 * Screens are then either opened directly with the node and family as extras, or followed from the
 * activity the previous screen started. Results are checked on screen and also in the mesh
 * repository's node or the SDK's device list for the family.
 */
package com.brinovia.feasyhome.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.ParcelUuid;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.brinovia.feasyhome.R;
import com.brinovia.feasyhome.light.StandInLight;
import com.brinovia.feasyhome.ui.activity.ControlLightActivity;
import com.brinovia.feasyhome.ui.activity.DeviceInfoActivity;
import com.brinovia.feasyhome.ui.activity.DeviceOfflineActivity;
import com.brinovia.feasyhome.ui.activity.HomeActivity;
import com.brinovia.feasyhome.ui.activity.OfflineDeviceActivity;
import com.brinovia.feasyhome.ui.activity.OnlineDeviceActivity;
import com.brinovia.fscmeshlib.sdk.ExtendedNode;
import com.brinovia.fscmeshlib.sdk.FMFamily;
import com.brinovia.fscmeshlib.sdk.repository.MeshRepositoryProvider;

import no.nordicsemi.android.mesh.utils.MeshParserUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Lights of the family: listed on the single-light tab, their information, renamed in their settings. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreensTest extends ScreenTest {
    /**
     * 32 hex digits grouped 8-4-4-4-12 with underscores, the same shape advertisedUuid produces.
     */
    private static final String UUID = "A1B2C3D4_E5F6_0102_0304_050607080900";

    /** The device UUID as provisioning stores it, read from the advert of a stand-in light with that MAC. */
    private static String advertisedUuid(String mac) {
        // The report at index 0 is taken to be this light's advert, so it should be the only light
        // advertising at this point.
        new StandInLight(mac).advertiseUnprovisioned();
        // 0x1827 is the Bluetooth Mesh Provisioning Service, whose service data begins with the
        // 16-byte device UUID.
        byte[] serviceData = StandInLight.scanReports().get(0).getScanRecord().getServiceData(ParcelUuid.fromString("00001827-0000-1000-8000-00805f9b34fb"));
        String uuid = MeshParserUtils.bytesToHex(Arrays.copyOf(serviceData, 16), false);
        // Each insert position counts the underscores already added, so 32 hex digits become the
        // groups 8-4-4-4-12.
        return new StringBuilder(uuid).insert(8, "_").insert(13, "_").insert(18, "_").insert(23, "_").toString();
    }

    private static RecyclerView lightList(HomeActivity screen) {
        return screen.findViewById(R.id.node_recycler_view);
    }

    private Intent lightExtras(ExtendedNode light) {
        // home is the family the base class treats as current; the screens read both extras.
        return new Intent().putExtra("extendedNode", light).putExtra("family", home);
    }

    @Test
    public void singleLightTabListsTheFamilysLights() {
        HomeActivity homeScreen = open(HomeActivity.class, new Intent().putExtra("position", 0));
        // With no lights, the add-device prompt shows and the status refresh row stays hidden.
        assertEquals(View.VISIBLE, homeScreen.findViewById(R.id.add_device_rl).getVisibility());
        assertEquals(View.GONE, homeScreen.findViewById(R.id.rl_status_refresh).getVisibility());

        ExtendedNode lamp = addLight(2, UUID, "Desk lamp");
        ExtendedNode elsewhere = new ExtendedNode();
        elsewhere.setNode_name("Garage light");
        elsewhere.setNode_address(3);
        elsewhere.setMesh_uuid("0123456789ABCDEF0123456789ABCDEF"); // another family's light
        elsewhere.save();
        // After coming back, the prompt is gone and only the light with this family's mesh UUID is
        // listed.
        comeBack(homeScreen);
        assertEquals(View.GONE, homeScreen.findViewById(R.id.add_device_rl).getVisibility());
        assertEquals(List.of("Desk lamp"), rows(lightList(homeScreen), R.id.node_name_tv));

        clickRow(lightList(homeScreen), 0, R.id.single_control_click_cardview);
        // Tapping the card starts ControlLightActivity with the same node and family.
        Intent control = shadowOf(homeScreen).getNextStartedActivity();
        assertEquals(ControlLightActivity.class.getName(), control.getComponent().getClassName());
        assertEquals(lamp, control.getParcelableExtra("extendedNode"));
        assertEquals(home, control.<FMFamily>getParcelableExtra("family"));
    }

    @Test
    public void offlineLightShowsItsAddressesAndIsRenamed() {
        // The UUID is taken from the advert of a light with this MAC, and the information screen
        // then shows that MAC.
        addLight(2, advertisedUuid("5C:F2:86:1A:2B:01"), "Desk lamp");
        homeShownBefore();
        HomeActivity homeScreen = open(HomeActivity.class, new Intent().putExtra("position", 0));
        clickRow(lightList(homeScreen), 0, R.id.single_control_click_cardview);
        ControlLightActivity control = follow(ControlLightActivity.class, homeScreen);
        idle(5000); // no answer from the light: it is shown offline
        clickRight(root(control));
        OfflineDeviceActivity settings = follow(OfflineDeviceActivity.class, control);
        assertEquals("Desk lamp", value(settings, R.id.lamp_name_setingbar));

        click(settings, R.id.device_info_setingbar);
        DeviceInfoActivity info = follow(DeviceInfoActivity.class, settings);
        assertEquals("MAC address: 5C:F2:86:1A:2B:01", label(info, R.id.mac_addr_setingbar));
        // Address 2 is shown as four hex digits, 0x0002.
        assertEquals("Mesh address: 0x0002", label(info, R.id.mesh_addr_setingbar));

        click(settings, R.id.lamp_name_setingbar);
        assertEquals("Desk lamp", dialogInput());
        // Confirming the unchanged name shows error_prompt, an empty name shows error_name_null,
        // and a new name finishes the screen and reaches the stored node 2.
        confirmDialog();
        assertEquals(app.getString(R.string.error_prompt), dialogPrompt());
        enter("");
        assertEquals(app.getString(R.string.error_name_null), dialogPrompt());
        enter("Reading lamp");
        assertTrue(settings.isFinishing());
        HomeActivity back = follow(HomeActivity.class, settings);
        assertEquals(List.of("Reading lamp"), rows(lightList(back), R.id.node_name_tv));
        assertEquals("Reading lamp", MeshRepositoryProvider.getMeshRepository(app).getNode(2).getNodeName());
    }

    @Test
    public void onlineLightIsRenamedButNotResetWithoutTheLink() {
        ExtendedNode lamp = addLight(2, UUID, "Desk lamp");
        OnlineDeviceActivity settings = open(OnlineDeviceActivity.class, lightExtras(lamp));
        assertEquals("Desk lamp", value(settings, R.id.lamp_name_setingbar));

        // Reset needs a link to the light; without one, confirming only shows the
        // un_connect_device toast.
        click(settings, R.id.reset_device_setingbar);
        assertEquals(app.getString(R.string.device_remove_network), dialogMessage());
        confirmDialog();
        assertEquals(app.getString(R.string.un_connect_device), ShadowToast.getTextOfLatestToast());

        click(settings, R.id.lamp_name_setingbar);
        enter("Porch light");
        assertTrue(settings.isFinishing());
        // Renaming on the online screen leads back with position 0, and the SDK's list for the
        // family carries the new name.
        assertEquals(0, shadowOf(settings).getNextStartedActivity().getIntExtra("position", -1));
        assertEquals("Porch light", sdk.getAllDeviceForCurrentFamily(home).get(0).getNode_name());
    }

    @Test
    public void offlineNoticeLeadsToTheLightsSettingsOnceConfirmed() {
        ExtendedNode lamp = addLight(2, UUID, "Desk lamp");
        DeviceOfflineActivity notice = open(DeviceOfflineActivity.class, lightExtras(lamp));
        clickRight(root(notice));
        // Until the notice is confirmed, the right button starts nothing; after that it opens the
        // offline settings.
        assertNull(shadowOf(notice).getNextStartedActivity());

        click(notice, R.id.device_connect_fail_confirm_tv);
        assertEquals(View.GONE, notice.findViewById(R.id.device_connect_fail_rl2).getVisibility());
        clickRight(root(notice));
        OfflineDeviceActivity settings = follow(OfflineDeviceActivity.class, notice);
        assertEquals("Desk lamp", value(settings, R.id.lamp_name_setingbar));
    }
}
