/*
 * Stand-in for the devices the Java screens drive through Api2 (lights, curtains, panels, voice
 * boxes on a Bluetooth mesh), not a model of any product: a plain stand-in for Robolectric's
 * Bluetooth shadows, the sibling of StandInLight (which serves FMeshSDK's AT link and models).
 *
 * Each instance is one device with its own MAC address, kind and state; several can be in the
 * "air" at once (one registry per test application). What it does:
 * - Advertising (ShadowBluetoothLeScanner), unprovisioned: flags (bytes 0-2), the Mesh
 *   Provisioning Service 0x1827 (3-6), its service data (7-28: device UUID = MAC (6), 0xA0, product
 *   id, sub-type, 7 zero bytes; then 2 OOB bytes 0), TX power (29-31) and manufacturer data
 *   (32-51: company 0x0211, MAC (36-41), firmware version as 7 ASCII characters (42-48), 0xA0 (49),
 *   product id (50), sub-type (51)). Provisioned: flags, the Mesh Proxy Service 0x1828 and its
 *   service data: node identity (0x01, hash(8), random(8)) for 60 s after provisioning, then the
 *   network id (0x00, id(8)); hash and id derived as MeshManagerApi's stand-in says:
 *   id = SHA-256(network key)[0..8], hash = SHA-256(network key || random || unicast (BE))[0..8].
 *   The device switches its advert itself when it is provisioned or reset.
 * - GATT (ShadowBluetoothDevice connection interceptor): unprovisioned, the provisioning service
 *   0x1827 (data in 0x2ADB, data out 0x2ADC); provisioned, the proxy service 0x1828 (data in
 *   0x2ADD, data out 0x2ADE). The app's callbacks are called on the main looper.
 * - Provisioning: the plain exchange of the mesh stand-in (MeshManagerApi): proxy PDU type 0x03;
 *   Invite -> Capabilities (1 element, no OOB); Start, then Data (network key, key index, flags,
 *   IV index, unicast address; big-endian) -> Complete, or Failed (0x03 unexpected PDU) for Data
 *   without Start.
 * - Proxy link: plain frames (no.nordicsemi.android.mesh.transport.PlainFrame layout), with the
 *   accept-list filter of the Mesh Profile (proxy configuration 0x01 adds addresses; the source of
 *   each mesh message from the phone is added). A mesh message reaches every device of the same
 *   network (same network key) whose unicast address it is, or all of them for 0xFFFF; replies
 *   reach the phone through the proxies whose filter holds their destination.
 * - Configuration server: Composition Data Get (page 0: CID 0x0211, PID = product id, one element
 *   with the Configuration Server and the vendor model 0x0211/0x0000), Model App Bind (any app
 *   key index: the plain frames carry no application encryption), Node Reset (answered, then the
 *   device forgets its network and advertises as unprovisioned).
 * - Vendor model (company 0x0211, opcode 0xF2; parameters as Api2Impl sends them, a group is its
 *   vendor address hi|0xC0 written big-endian):
 *   0x02 group, first -> joins the group, answers vendor opcode 0xC4 {0x02, group};
 *   0x11 group, 0x01 -> leaves it;
 *   0x05 group, sub, value: lights 0x01 lightness+ct, 0x02 lightness, 0x03 colour temperature
 *   (percent; a lightness above 0 switches on); curtains 0x02 open percent, 0x03 motor direction,
 *   0x04 clears the travel (value 1);
 *   0x0F group, on/off: lights on/off, curtains open (100 %) / close (0 %);
 *   0x01 group -> each light of the group answers 0xF2 {0x20, group, lightness (0 when off), ct};
 *   0x0C scene, group, 0x03 lightness ct (lights) | 0x02 percent (curtains) | 0x04 (unbind): the
 *   group's devices keep or drop the scene; 0x10 scene, 0x01: all drop it; 0x12 scene, on/off: on
 *   applies the scene's values, off switches the scene's lights off;
 *   panels: 0x09 scene, button, type; 0x07 group, button, 0x82, type; 0x14 button, type (colour
 *   button) bind a button; 0xFF 0x03 level sets the button backlight;
 *   voice boxes: 0x1D room; 0x1A data...; 0x1B app address, value;
 *   0xFF 0xFF 0x01 (to all) and 0x03 (to one) reset the device.
 */
package com.brinovia.feasyhome.light;

import static com.brinovia.feasyhome.light.GattLink.PROXY_DATA_IN;
import static com.brinovia.feasyhome.light.GattLink.PROXY_DATA_OUT;
import static com.brinovia.feasyhome.light.GattLink.PROXY_SERVICE;
import static com.brinovia.feasyhome.light.GattLink.concat;
import static com.brinovia.feasyhome.light.GattLink.macBytes;
import static com.brinovia.feasyhome.light.GattLink.u16be;
import static com.brinovia.feasyhome.light.GattLink.u16le;
import static com.brinovia.feasyhome.light.GattLink.uuid16;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class StandInMeshDevice {
    /** The kinds, with the product id and sub-type they advertise (the Search screens' filters). */
    public enum Kind {
        LIGHT(0x81, 0x08), CURTAIN(0x85, 0x01), PANEL(0x82, 0x01), VOICE(0x82, 0x80);

        final int productId;
        final int subType;

        Kind(int productId, int subType) {
            this.productId = productId;
            this.subType = subType;
        }
    }

    private static final UUID PROVISIONING_SERVICE = uuid16(0x1827);
    private static final UUID PROVISIONING_DATA_IN = uuid16(0x2ADB);
    private static final UUID PROVISIONING_DATA_OUT = uuid16(0x2ADC);
    private static final int COMPANY = 0x0211;
    private static final int VENDOR_MODEL = 0x02110000;
    private static final int VENDOR_OPCODE = 0x32;
    private static final int ALL_NODES = 0xFFFF;
    private static final long NODE_IDENTITY_MS = 60_000;
    private static final String FIRMWARE = "1.0.0.3";

    /** The devices in range, for the application of the running test. */
    private static final List<StandInMeshDevice> AIR = new ArrayList<>();
    private static Application airApplication;

    private final Kind kind;
    private final String mac;
    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Link> links = new ArrayList<>();
    private final Runnable networkIdentity = this::advertiseProxy;
    private ScanResult advert;

    private byte[] netKey;
    private int unicastAddress;
    private boolean provisioned;
    private boolean nodeIdentity;
    private final Set<Integer> groups = new LinkedHashSet<>();
    private final Map<Integer, byte[]> scenes = new LinkedHashMap<>();

    private boolean on = true;
    private int lightness = 100;
    private int colourTemperature = 50;
    private int percent;
    private int direction;
    private boolean travelCleared;
    private final Map<Integer, String> buttons = new LinkedHashMap<>();
    private int backlight;
    private int room;
    private byte[] voiceData = new byte[0];
    private final Map<Integer, Integer> voiceValues = new LinkedHashMap<>();

    /** A device of that kind and MAC address ("AA:BB:CC:DD:EE:FF"), unprovisioned; a light is on at 100 %, colour temperature 50 %. */
    public StandInMeshDevice(Kind kind, String mac) {
        this.kind = kind;
        this.mac = mac;
        if (airApplication != RuntimeEnvironment.getApplication()) {
            AIR.clear();
            airApplication = RuntimeEnvironment.getApplication();
        }
        AIR.add(this);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    /** Advertises the Mesh Provisioning Service with its device UUID (replaces the current advert). */
    public void advertiseUnprovisioned() {
        byte[] serviceData = new byte[18];
        System.arraycopy(macBytes(mac), 0, serviceData, 0, 6);
        serviceData[6] = (byte) 0xA0;
        serviceData[7] = (byte) kind.productId;
        serviceData[8] = (byte) kind.subType;
        byte[] manufacturer = concat(new byte[]{0x13, (byte) 0xFF, (byte) COMPANY, (byte) (COMPANY >> 8)}, macBytes(mac),
                FIRMWARE.getBytes(StandardCharsets.US_ASCII),
                new byte[]{(byte) 0xA0, (byte) kind.productId, (byte) kind.subType});
        advertise(concat(new byte[]{3, 0x03, 0x27, 0x18, 21, 0x16, 0x27, 0x18}, serviceData,
                new byte[]{2, 0x0A, 0x00}, manufacturer));
    }

    public boolean isProvisioned() {
        return provisioned;
    }

    /** The unicast address provisioning gave it, 0 when it has none. */
    public int unicastAddress() {
        return unicastAddress;
    }

    /** Whether a proxy link of the phone to this device is up. */
    public boolean isProxy() {
        for (Link link : links) {
            if (link.proxy && link.isUp()) {
                return true;
            }
        }
        return false;
    }

    /** The vendor group addresses it is in, e.g. 0x05C0. */
    public Set<Integer> groups() {
        return Collections.unmodifiableSet(groups);
    }

    /** The scenes it keeps: a light's {lightness, ct}, a curtain's {percent}. */
    public Map<Integer, byte[]> scenes() {
        return Collections.unmodifiableMap(scenes);
    }

    public boolean isOn() {
        return on;
    }

    /** Lightness in percent (kept while off). */
    public int lightness() {
        return lightness;
    }

    /** Colour temperature in percent. */
    public int colourTemperature() {
        return colourTemperature;
    }

    /** A curtain's open percent. */
    public int percent() {
        return percent;
    }

    /** A curtain's motor direction (0 or 1). */
    public int direction() {
        return direction;
    }

    /** Whether a curtain's travel was cleared. */
    public boolean travelCleared() {
        return travelCleared;
    }

    /** A panel's button bindings, by button: "scene 3 type 1", "group 05C0 type 2", "colour type 1". */
    public Map<Integer, String> buttons() {
        return Collections.unmodifiableMap(buttons);
    }

    public int backlight() {
        return backlight;
    }

    /** A voice box's room. */
    public int room() {
        return room;
    }

    /** What SyncVoice sent to a voice box. */
    public byte[] voiceData() {
        return voiceData.clone();
    }

    /** What SynconeB sent to a voice box, by app address. */
    public Map<Integer, Integer> voiceValues() {
        return Collections.unmodifiableMap(voiceValues);
    }

    // advertising

    private void advertiseProxy() {
        byte[] serviceData;
        if (nodeIdentity) {
            byte[] random = new byte[8];
            new SecureRandom().nextBytes(random);
            // The Mesh Profile computes this hash with AES under an identity key derived from the
            // network key, not with SHA-256. The phone only finds this device because its side
            // uses the same SHA-256 rule.
            byte[] hash = Arrays.copyOf(sha256(concat(netKey, random,
                    new byte[]{(byte) (unicastAddress >> 8), (byte) unicastAddress})), 8);
            serviceData = concat(new byte[]{0x01}, hash, random);
            nodeIdentity = false;
            handler.postDelayed(networkIdentity, NODE_IDENTITY_MS);
        } else {
            // In the Mesh Profile the network ID comes from the k3 function (AES-CMAC) of the
            // network key. Here it is the first 8 bytes of SHA-256 of the key.
            serviceData = concat(new byte[]{0x00}, Arrays.copyOf(sha256(netKey), 8));
        }
        advertise(concat(new byte[]{3, 0x03, 0x28, 0x18, (byte) (serviceData.length + 3), 0x16, 0x28, 0x18}, serviceData));
    }

    private void advertise(byte[] serviceAds) {
        advert = GattLink.advertise(device, advert, concat(new byte[]{2, 0x01, 0x06}, serviceAds));
    }

    // GATT

    private void onNewGattConnection(BluetoothGatt gatt) {
        Link link = new Link(gatt, provisioned);
        links.add(link);
        link.connect();
    }

    /** One GATT connection of the phone to this device; it sees the phone's writes and calls the phone's callback. */
    private class Link extends GattLink {
        boolean started;

        Link(BluetoothGatt gatt, boolean proxy) {
            super(mac, gatt, proxy, proxy ? PROXY_SERVICE : PROVISIONING_SERVICE, proxy ? PROXY_DATA_IN : PROVISIONING_DATA_IN,
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, proxy ? PROXY_DATA_OUT : PROVISIONING_DATA_OUT);
        }

        @Override
        void onWrite(byte[] value) {
            if (proxy) {
                onProxyPdu(this, value);
            } else {
                onProvisioningPdu(this, value);
            }
        }
    }

    // provisioning

    private void onProvisioningPdu(Link link, byte[] pdu) {
        if (pdu.length < 2 || pdu[0] != 0x03 || provisioned) {
            return;
        }
        switch (pdu[1]) {
            case 0x00: // Invite -> Capabilities: 1 element, FIPS P-256, no OOB
                link.notify(new byte[]{0x03, 0x01, 0x01, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00});
                break;
            case 0x02: // Start
                link.started = true;
                break;
            // Data is taken in the clear right after Start. The Mesh Profile first exchanges
            // Public Key, Confirmation and Random PDUs, then sends Data encrypted with a MIC.
            // Those PDUs fall through to default here and are ignored.
            case 0x07: // Data: network key(16), key index(2), flags(1), IV index(4), unicast address(2)
                if (!link.started || pdu.length < 27) {
                    link.notify(new byte[]{0x03, 0x09, 0x03});
                    break;
                }
                netKey = Arrays.copyOfRange(pdu, 2, 18);
                unicastAddress = u16be(pdu, 25);
                link.notify(new byte[]{0x03, 0x08});
                provisioned = true;
                nodeIdentity = true;
                if (advert != null) {
                    advertiseProxy();
                }
                break;
            default:
                break;
        }
    }

    // proxy link and the mesh

    private void onProxyPdu(Link link, byte[] pdu) {
        if (pdu.length >= 2 && pdu[0] == 0x02) {
            // Only Add Addresses changes the list. Set Filter Type (0x00) and Remove Addresses
            // (0x02) get the status answer but leave the list as it is, unlike the Mesh Profile,
            // where Set Filter Type clears the list and Remove Addresses takes the addresses out.
            if (pdu[1] == 0x01) {
                for (int i = 2; i + 1 < pdu.length; i += 2) {
                    link.filter.add(u16be(pdu, i));
                }
            }
            int size = link.filter.size();
            link.notify(new byte[]{0x02, 0x03, 0x00, (byte) (size >> 8), (byte) size});
        } else if (pdu.length >= 6 && pdu[0] == 0x00 && provisioned) {
            link.filter.add(u16be(pdu, 1));
            int dst = u16be(pdu, 3);
            for (StandInMeshDevice other : new ArrayList<>(AIR)) {
                if (other.provisioned && Arrays.equals(other.netKey, netKey)
                        && (dst == ALL_NODES || dst == other.unicastAddress)) {
                    handler.post(() -> other.receive(pdu));
                }
            }
        }
    }

    /** A mesh frame from the phone addressed to this device. */
    private void receive(byte[] pdu) {
        if (!provisioned) {
            return;
        }
        int src = u16be(pdu, 1);
        int dst = u16be(pdu, 3);
        int first = pdu[5] & 0xFF;
        if ((first & 0xC0) == 0xC0) {
            if (pdu.length >= 8 && (first & 0x3F) == VENDOR_OPCODE && u16le(pdu, 6) == COMPANY) {
                onVendorMessage(src, dst, Arrays.copyOfRange(pdu, 8, pdu.length));
            }
            return;
        }
        boolean twoOctets = (first & 0x80) != 0;
        int opCode = twoOctets ? (first << 8) | (pdu[6] & 0xFF) : first;
        byte[] p = Arrays.copyOfRange(pdu, twoOctets ? 7 : 6, pdu.length);
        switch (opCode) {
            case 0x8008: // Config Composition Data Get
                send(src, concat(new byte[]{0x02, 0x00, (byte) COMPANY, (byte) (COMPANY >> 8),
                        (byte) kind.productId, 0x00, 0x01, 0x00, 0x0A, 0x00, 0x03, 0x00,
                        0x00, 0x00, 0x01, 0x01, 0x00, 0x00, (byte) COMPANY, (byte) (COMPANY >> 8), 0x00, 0x00}));
                break;
            case 0x803D: // Config Model App Bind: element(2), app key index(2), model id(2 or 4)
                int model = p.length >= 8 ? (u16le(p, 4) << 16) | u16le(p, 6) : u16le(p, 4);
                int status = u16le(p, 0) != unicastAddress ? 0x01 : model != VENDOR_MODEL ? 0x02 : 0x00;
                send(src, concat(new byte[]{(byte) 0x80, 0x3E, (byte) status}, p));
                break;
            case 0x8049: // Config Node Reset
                send(src, new byte[]{(byte) 0x80, 0x4A});
                reset();
                break;
            default:
                break;
        }
    }

    private void onVendorMessage(int src, int dst, byte[] p) {
        int command = p[0] & 0xFF;
        int group = p.length >= 3 ? u16be(p, 1) : -1;
        switch (command) {
            case 0x02: // join group
                groups.add(group);
                sendVendor(src, 0x04, new byte[]{0x02, p[1], p[2]});
                break;
            case 0x11: // leave group
                groups.remove(group);
                break;
            case 0x05: // group control
                if (groups.contains(group)) {
                    control(p[3], Arrays.copyOfRange(p, 4, p.length));
                }
                break;
            case 0x0F: // group on/off
                if (groups.contains(group)) {
                    switchOnOff(p[3] != 0);
                }
                break;
            case 0x01: // group data
                if (groups.contains(group) && kind == Kind.LIGHT) {
                    sendVendor(src, VENDOR_OPCODE, new byte[]{0x20, p[1], p[2], (byte) (on ? lightness : 0), (byte) colourTemperature});
                }
                break;
            case 0x0C: // scene of a group: bind or unbind
                bindScene(p[1] & 0xFF, u16be(p, 2), Arrays.copyOfRange(p, 4, p.length));
                break;
            case 0x10: // delete scene
                scenes.remove(p[1] & 0xFF);
                break;
            case 0x12: // scene on/off
                applyScene(p[1] & 0xFF, p[2] != 0);
                break;
            case 0x09:
                if (kind == Kind.PANEL) {
                    buttons.put(p[2] & 0xFF, "scene " + (p[1] & 0xFF) + " type " + (p[3] & 0xFF));
                }
                break;
            case 0x07:
                if (kind == Kind.PANEL) {
                    buttons.put(p[3] & 0xFF, String.format("group %04X type %d", group, p[5] & 0xFF));
                }
                break;
            case 0x14:
                if (kind == Kind.PANEL) {
                    buttons.put(p[1] & 0xFF, "colour type " + (p[2] & 0xFF));
                }
                break;
            case 0xFF:
                if ((p[1] & 0xFF) == 0xFF && p[2] == 0x01) {
                    reset();
                } else if (p[1] == 0x03 && kind == Kind.PANEL) {
                    backlight = p[2] & 0xFF;
                }
                break;
            case 0x1D:
                if (kind == Kind.VOICE) {
                    room = p[1] & 0xFF;
                }
                break;
            case 0x1A:
                if (kind == Kind.VOICE) {
                    voiceData = Arrays.copyOfRange(p, 1, p.length);
                }
                break;
            case 0x1B:
                if (kind == Kind.VOICE) {
                    voiceValues.put(p[1] & 0xFF, p[2] & 0xFF);
                }
                break;
            case 0x03:
                if (dst == unicastAddress) {
                    reset();
                }
                break;
            default:
                break;
        }
    }

    private void control(byte sub, byte[] values) {
        if (kind == Kind.LIGHT) {
            if (sub == 0x01 || sub == 0x02) {
                lightness = values[0] & 0xFF;
                on = lightness > 0;
            }
            if (sub == 0x01) {
                colourTemperature = values[1] & 0xFF;
            } else if (sub == 0x03) {
                colourTemperature = values[0] & 0xFF;
            }
        } else if (kind == Kind.CURTAIN) {
            if (sub == 0x02) {
                percent = values[0] & 0xFF;
            } else if (sub == 0x03) {
                direction = values[0] & 0xFF;
            } else if (sub == 0x04) {
                travelCleared = values[0] == 0x01;
            }
        }
    }

    private void switchOnOff(boolean switchOn) {
        if (kind == Kind.LIGHT) {
            on = switchOn;
        } else if (kind == Kind.CURTAIN) {
            percent = switchOn ? 100 : 0;
        }
    }

    private void bindScene(int scene, int group, byte[] action) {
        if (!groups.contains(group)) {
            return;
        }
        if (action[0] == 0x04) {
            scenes.remove(scene);
        } else if (action[0] == 0x03 && kind == Kind.LIGHT || action[0] == 0x02 && kind == Kind.CURTAIN) {
            scenes.put(scene, Arrays.copyOfRange(action, 1, action.length));
        }
    }

    private void applyScene(int scene, boolean switchOn) {
        byte[] values = scenes.get(scene);
        if (values == null) {
            return;
        }
        if (kind == Kind.LIGHT) {
            if (switchOn) {
                control((byte) 0x01, values);
            } else {
                on = false;
            }
        } else if (switchOn) {
            percent = values[0] & 0xFF;
        }
    }

    private void sendVendor(int dst, int opCode, byte[] parameters) {
        send(dst, concat(new byte[]{(byte) (0xC0 | opCode), (byte) COMPANY, (byte) (COMPANY >> 8)}, parameters));
    }

    /** Sends an access payload from this device; proxies of its network pass it to the phone if their filter lets it. */
    private void send(int dst, byte[] accessPayload) {
        byte[] frame = concat(new byte[]{0x00, (byte) (unicastAddress >> 8), (byte) unicastAddress,
                (byte) (dst >> 8), (byte) dst}, accessPayload);
        for (StandInMeshDevice other : AIR) {
            if (other.provisioned && Arrays.equals(other.netKey, netKey)) {
                for (Link link : other.links) {
                    if (link.proxy && link.isUp() && link.filter.contains(dst)) {
                        link.notify(frame);
                    }
                }
            }
        }
    }

    /** Forgets its network, groups, scenes and bindings, as a node reset does; its proxy links drop and it advertises as unprovisioned. */
    private void reset() {
        provisioned = false;
        netKey = null;
        unicastAddress = 0;
        groups.clear();
        scenes.clear();
        buttons.clear();
        handler.removeCallbacks(networkIdentity);
        for (Link link : links) {
            if (link.proxy) {
                link.disconnect();
            }
        }
        if (advert != null) {
            advertiseUnprovisioned();
        }
    }

    // bytes

    private static byte[] sha256(byte[] input) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(input);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
