/*
 * Stand-in for a real light (a Bluetooth mesh light module), not a model of any product: a plain
 * stand-in for Robolectric's Bluetooth shadows that lets FMeshSDK scan, provision and drive lights.
 *
 * Each instance is one light with its own MAC address and state; several can be in the "air" at
 * once (one registry per test application). What it does:
 * - Advertising (ShadowBluetoothLeScanner): unprovisioned, the Mesh Provisioning Service 0x1827
 *   with service data = device UUID (bytes 0-5 the MAC, first byte first, as the app shows it;
 *   FMeshSDK's device key starts with them reversed, the order AT+PRLIST carries; byte 6 the device
 *   type 7 = light, bytes 7-15 zero) + 2 OOB bytes 0; provisioned, the Mesh Proxy Service 0x1828
 *   (no service data). Both with the flags and the name "Light-XXYY" (last two MAC bytes). The
 *   light switches its advert itself when it is provisioned or reset.
 * - GATT (ShadowBluetoothDevice connection interceptor): unprovisioned, the AT-link service 0xFFF0
 *   (0xFFF1 notify, 0xFFF2 write); provisioned, the proxy service 0x1828 (data in 0x2ADD, data
 *   out 0x2ADE). The app's callbacks are called on the main looper, as a real stack calls them
 *   from its own thread.
 * - AT link: "$OpenAtEngine$" -> "OK,Opened$"; "AT+NDINFO=59,<59 bytes>" (net key, app key, ...)
 *   -> "OK"; "AT+PRLIST=<n>,<n bytes>" (per device: reversed MAC, reversed unicast address, 2
 *   bytes) -> "OK", then "+PRSTATE=1,<MAC>" for each listed light that is in the air, advertising
 *   and unprovisioned (it takes the keys and its address); "AT+PRCFM=1" -> "OK" and the listed
 *   lights are provisioned; anything else -> "ERROR". Commands with a byte count are read by it.
 * - Proxy link: plain frames (no.nordicsemi.android.mesh.transport.PlainFrame layout). The proxy
 *   keeps an accept-list filter (proxy configuration 0x01 adds addresses, answered by a Filter
 *   Status 0x03; the source of each mesh message from the phone is added, as the Mesh Profile
 *   says) and forwards to the phone only frames whose destination is in it. A mesh message from
 *   the phone reaches every light of the same network (same net key) whose address it is: its
 *   unicast address, a group it subscribes to, or 0xD100 (the default group of every light).
 * - Models: Generic OnOff, Light Lightness and Light CTL servers bound as the Mesh Model spec
 *   binds them (on/off sets lightness to 0 or to the last non-zero lightness), the Configuration
 *   server (model subscription add/delete for the vendor model 0x11111111 on its only element,
 *   node reset), and the vendor model of company 0x1111: 0xC1 "resetnode" resets the light,
 *   0xCF acknowledges its announcement.
 * - Announcement: once provisioned, the light sends the vendor message 0x0E to 0xD100 every
 *   half second while a proxy link of its network is up, until it gets the 0xCF acknowledgement.
 *   Its parameters: the light's MAC (6 bytes, first byte first) and its device type (7).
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
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class StandInLight {
    private static final UUID AT_SERVICE = uuid16(0xFFF0);
    private static final UUID AT_NOTIFY = uuid16(0xFFF1);
    private static final UUID AT_WRITE = uuid16(0xFFF2);
    private static final String OPEN_AT_ENGINE = "$OpenAtEngine$";
    private static final int DEVICE_TYPE_LIGHT = 7;
    private static final int DEFAULT_GROUP = 0xD100;
    private static final int VENDOR_MODEL = 0x11111111;
    private static final int COMPANY = 0x1111;
    private static final int TEMPERATURE_MIN = 0x0320;
    private static final int TEMPERATURE_MAX = 0x4E20;
    private static final long ANNOUNCE_PERIOD_MS = 500;

    /** The lights in range, for the application of the running test. */
    private static final List<StandInLight> AIR = new ArrayList<>();
    private static Application airApplication;

    private final String mac;
    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Link> links = new ArrayList<>();
    private final List<String> atCommands = new ArrayList<>();
    private final List<byte[]> receivedFrames = new ArrayList<>();
    private final Runnable announcer = this::announce;
    private ScanResult advert;

    private byte[] netKey;
    private byte[] appKey;
    private int unicastAddress;
    private boolean provisioned;
    private boolean announcementAcknowledged;

    private int lightness = 0xFFFF;
    private int lastLightness = 0xFFFF;
    private int temperature = TEMPERATURE_MIN + 192 * 50;
    private final Set<Integer> subscriptions = new LinkedHashSet<>();

    /** A light with that MAC address ("AA:BB:CC:DD:EE:FF"), unprovisioned, on at full lightness and 10400 K. */
    public StandInLight(String mac) {
        this.mac = mac;
        if (airApplication != RuntimeEnvironment.getApplication()) {
            AIR.clear();
            airApplication = RuntimeEnvironment.getApplication();
        }
        AIR.add(this);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    /** Advertises the Mesh Provisioning Service with the device UUID (replaces the current advert). */
    public void advertiseUnprovisioned() {
        byte[] serviceData = new byte[18];
        System.arraycopy(macBytes(mac), 0, serviceData, 0, 6);
        serviceData[6] = DEVICE_TYPE_LIGHT;
        byte[] data = concat(new byte[]{3, 0x03, 0x27, 0x18, (byte) (3 + serviceData.length), 0x16, 0x27, 0x18},
                serviceData);
        advertise(data);
    }

    /** The adverts a scan started now reports, in the order it reports them. */
    public static List<ScanResult> scanReports() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        List<ScanResult> reported = new ArrayList<>();
        ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                reported.add(result);
            }
        };
        scanner.startScan(callback);
        scanner.stopScan(callback);
        return reported;
    }

    /** Advertises the Mesh Proxy Service (replaces the current advert). */
    public void advertiseProxy() {
        advertise(new byte[]{3, 0x03, 0x28, 0x18});
    }

    public boolean isOn() {
        return lightness > 0;
    }

    /** Light Lightness Actual, 0-65535 (0 when off). */
    public int lightness() {
        return lightness;
    }

    /** Light CTL Temperature in kelvin, 800-20000. */
    public int temperature() {
        return temperature;
    }

    /** Group addresses the vendor model subscribes to. */
    public Set<Integer> subscriptions() {
        return Collections.unmodifiableSet(subscriptions);
    }

    /** The unicast address AT+PRLIST gave it, 0 when it has none. */
    public int unicastAddress() {
        return unicastAddress;
    }

    public boolean isProvisioned() {
        return provisioned;
    }

    /** Whether a proxy link of the phone to this light is up. */
    public boolean isProxy() {
        for (Link link : links) {
            if (link.proxy && link.isUp()) {
                return true;
            }
        }
        return false;
    }

    /** AT commands received, as text; the bytes of NDINFO and PRLIST as upper-case hex. */
    public List<String> atCommands() {
        return Collections.unmodifiableList(atCommands);
    }

    /** Mesh frames addressed to this light (plain frames: type, src, dst, opcode, parameters). */
    public List<byte[]> receivedFrames() {
        return Collections.unmodifiableList(receivedFrames);
    }

    private void advertise(byte[] serviceAds) {
        byte[] name = ("Light-" + mac.substring(12).replace(":", "")).getBytes(StandardCharsets.US_ASCII);
        byte[] bytes = concat(new byte[]{2, 0x01, 0x06}, serviceAds,
                new byte[]{(byte) (name.length + 1), 0x09}, name);
        advert = GattLink.advertise(device, advert, bytes);
    }

    // GATT

    private void onNewGattConnection(BluetoothGatt gatt) {
        Link link = new Link(gatt, provisioned);
        links.add(link);
        link.connect();
    }

    /** One GATT connection of the phone to this light; it sees the phone's writes and calls the phone's callback. */
    private class Link extends GattLink {
        final ByteArrayOutputStream atInput = new ByteArrayOutputStream();
        final List<StandInLight> listed = new ArrayList<>();
        byte[] atNetKey;
        byte[] atAppKey;

        Link(BluetoothGatt gatt, boolean proxy) {
            super(mac, gatt, proxy, proxy ? PROXY_SERVICE : AT_SERVICE, proxy ? PROXY_DATA_IN : AT_WRITE,
                    proxy ? BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE : BluetoothGattCharacteristic.PROPERTY_WRITE, proxy ? PROXY_DATA_OUT : AT_NOTIFY);
        }

        @Override
        void onWrite(byte[] value) {
            if (proxy) {
                onProxyPdu(this, value);
            } else {
                onAtInput(this, value);
            }
        }
    }

    // AT link

    private void onAtInput(Link link, byte[] value) {
        link.atInput.write(value, 0, value.length);
        byte[] input = link.atInput.toByteArray();
        int length;
        while ((length = atCommandLength(input)) > 0) {
            answerAtCommand(link, Arrays.copyOf(input, length));
            input = Arrays.copyOfRange(input, length, input.length);
        }
        link.atInput.reset();
        link.atInput.write(input, 0, input.length);
    }

    /** Length of the first complete command in the input, or -1. */
    private static int atCommandLength(byte[] input) {
        String text = new String(input, StandardCharsets.ISO_8859_1);
        if (text.startsWith(OPEN_AT_ENGINE)) {
            return OPEN_AT_ENGINE.length();
        }
        if (text.startsWith("AT+NDINFO=") || text.startsWith("AT+PRLIST=")) {
            int comma = text.indexOf(',');
            if (comma < 0) {
                return -1;
            }
            int end = comma + 1 + Integer.parseInt(text.substring(10, comma)) + 2;
            return input.length >= end ? end : -1;
        }
        int end = text.indexOf("\r\n");
        return end < 0 ? -1 : end + 2;
    }

    private void answerAtCommand(Link link, byte[] command) {
        String text = new String(command, StandardCharsets.ISO_8859_1);
        int comma = text.indexOf(',');
        byte[] data = comma < 0 ? new byte[0] : Arrays.copyOfRange(command, comma + 1, command.length - 2);
        if (text.startsWith(OPEN_AT_ENGINE)) {
            atCommands.add(OPEN_AT_ENGINE);
            reply(link, "OK,Opened$");
        } else if (text.startsWith("AT+NDINFO=")) {
            atCommands.add(text.substring(0, comma + 1) + hex(data));
            link.atNetKey = Arrays.copyOfRange(data, 0, 16);
            link.atAppKey = Arrays.copyOfRange(data, 16, 32);
            reply(link, "OK");
        } else if (text.startsWith("AT+PRLIST=")) {
            atCommands.add(text.substring(0, comma + 1) + hex(data));
            reply(link, "OK");
            for (int i = 0; i + 10 <= data.length; i += 10) {
                StringBuilder listedMac = new StringBuilder();
                for (int j = 5; j >= 0; j--) {
                    listedMac.append(String.format("%02X", data[i + j] & 0xFF)).append(j > 0 ? ":" : "");
                }
                StandInLight light = inAir(listedMac.toString());
                if (light != null && !light.provisioned && (light == this || light.advert != null)) {
                    light.netKey = link.atNetKey;
                    light.appKey = link.atAppKey;
                    light.unicastAddress = (data[i + 6] & 0xFF) | (data[i + 7] & 0xFF) << 8;
                    link.listed.add(light);
                    reply(link, "+PRSTATE=1," + light.mac.replace(":", ""));
                }
            }
        } else if (text.equals("AT+PRCFM=1\r\n")) {
            atCommands.add(text.trim());
            reply(link, "OK");
            for (StandInLight light : link.listed) {
                light.provision();
            }
            link.listed.clear();
        } else {
            atCommands.add(text.trim());
            reply(link, "ERROR");
        }
    }

    private static void reply(Link link, String text) {
        link.notify(text.getBytes(StandardCharsets.US_ASCII));
    }

    private static StandInLight inAir(String mac) {
        for (StandInLight light : AIR) {
            if (light.mac.equalsIgnoreCase(mac)) {
                return light;
            }
        }
        return null;
    }

    private void provision() {
        provisioned = true;
        announcementAcknowledged = false;
        if (advert != null) {
            advertiseProxy();
        }
        handler.removeCallbacks(announcer);
        handler.postDelayed(announcer, ANNOUNCE_PERIOD_MS);
    }

    private void announce() {
        if (!provisioned || announcementAcknowledged) {
            return;
        }
        if (proxyLinkUp()) {
            byte[] parameters = concat(macBytes(mac), new byte[]{DEVICE_TYPE_LIGHT});
            send(DEFAULT_GROUP, concat(new byte[]{(byte) 0xCE, (byte) COMPANY, (byte) (COMPANY >> 8)}, parameters));
        }
        handler.postDelayed(announcer, ANNOUNCE_PERIOD_MS);
    }

    private boolean proxyLinkUp() {
        for (StandInLight light : AIR) {
            if (light.sameNetwork(this) && light.isProxy()) {
                return true;
            }
        }
        return false;
    }

    private boolean sameNetwork(StandInLight other) {
        return provisioned && other.provisioned && Arrays.equals(netKey, other.netKey);
    }

    // Proxy link and the mesh

    private void onProxyPdu(Link link, byte[] pdu) {
        if (pdu.length >= 2 && pdu[0] == 0x02) {
            // Only Add Addresses changes the list here. Set Filter Type (0x00) and Remove
            // Addresses (0x02) get the status answer but leave the list as it is, unlike the Mesh
            // Profile, where Set Filter Type clears the list and Remove Addresses takes the
            // addresses out.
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
            for (StandInLight light : new ArrayList<>(AIR)) {
                if (light.sameNetwork(this) && light.isAddressedBy(dst)) {
                    handler.post(() -> light.receive(pdu));
                }
            }
        }
    }

    private boolean isAddressedBy(int dst) {
        return dst == unicastAddress || dst == DEFAULT_GROUP || subscriptions.contains(dst);
    }

    /** A mesh frame from the phone addressed to this light. */
    private void receive(byte[] pdu) {
        if (!provisioned) {
            return;
        }
        receivedFrames.add(pdu);
        int src = u16be(pdu, 1);
        int dst = u16be(pdu, 3);
        int first = pdu[5] & 0xFF;
        if ((first & 0xC0) == 0xC0) {
            if (pdu.length >= 8 && u16le(pdu, 6) == COMPANY) {
                onVendorMessage(dst, first & 0x3F, Arrays.copyOfRange(pdu, 8, pdu.length));
            }
            return;
        }
        boolean twoOctets = (first & 0x80) != 0;
        int opCode = twoOctets ? (first << 8) | (pdu[6] & 0xFF) : first;
        byte[] p = Arrays.copyOfRange(pdu, twoOctets ? 7 : 6, pdu.length);
        switch (opCode) {
            case 0x8201: // Generic OnOff Get
                sendOnOffStatus(src);
                break;
            case 0x8202: // Generic OnOff Set
            case 0x8203: // Generic OnOff Set Unacknowledged
                setLightness(p[0] != 0 ? lastLightness : 0);
                if (opCode == 0x8202) {
                    sendOnOffStatus(src);
                }
                break;
            case 0x824B: // Light Lightness Get
                sendLightnessStatus(src);
                break;
            case 0x824C: // Light Lightness Set
            case 0x824D: // Light Lightness Set Unacknowledged
                setLightness(u16le(p, 0));
                if (opCode == 0x824C) {
                    sendLightnessStatus(src);
                }
                break;
            case 0x825D: // Light CTL Get
                sendCtlStatus(src);
                break;
            case 0x825E: // Light CTL Set
            case 0x825F: // Light CTL Set Unacknowledged
                setLightness(u16le(p, 0));
                // Delta UV (parameter bytes 4-5) is read by no one here, while a real Light CTL
                // server keeps it as part of its state. A temperature outside 800-20000 K is
                // clamped rather than rejected.
                temperature = Math.max(TEMPERATURE_MIN, Math.min(TEMPERATURE_MAX, u16le(p, 2)));
                if (opCode == 0x825E) {
                    sendCtlStatus(src);
                }
                break;
            case 0x801B: // Config Model Subscription Add
            case 0x801C: // Config Model Subscription Delete
                if (dst == unicastAddress) {
                    onSubscriptionChange(src, opCode == 0x801B, p);
                }
                break;
            case 0x8049: // Config Node Reset
                if (dst == unicastAddress) {
                    send(src, new byte[]{(byte) 0x80, 0x4A});
                    reset();
                }
                break;
            default:
                break;
        }
    }

    private void onVendorMessage(int dst, int opCode, byte[] parameters) {
        if (opCode == 0x01 && "resetnode".equals(new String(parameters, StandardCharsets.US_ASCII))) {
            reset();
        } else if (opCode == 0x0F && dst == unicastAddress) {
            announcementAcknowledged = true;
        }
    }

    /** Parameters: element address (2), address (2), model id (2, or 4 for a vendor model: company, model). */
    private void onSubscriptionChange(int src, boolean add, byte[] p) {
        int element = u16le(p, 0);
        int address = u16le(p, 2);
        int model = p.length >= 8 ? (u16le(p, 4) << 16) | u16le(p, 6) : u16le(p, 4);
        int status;
        if (element != unicastAddress) {
            status = 0x01; // Invalid Address
        } else if (model != VENDOR_MODEL) {
            status = 0x02; // Invalid Model
        } else if ((address & 0xC000) != 0xC000 || address == 0xFFFF) {
            status = 0x01; // not a group address
        } else {
            status = 0x00;
            if (add) {
                subscriptions.add(address);
            } else {
                subscriptions.remove(address);
            }
        }
        send(src, concat(new byte[]{(byte) 0x80, 0x1F, (byte) status}, p));
    }

    private void setLightness(int value) {
        lightness = value;
        if (value > 0) {
            lastLightness = value;
        }
    }

    private void sendOnOffStatus(int dst) {
        send(dst, new byte[]{(byte) 0x82, 0x04, (byte) (isOn() ? 1 : 0)});
    }

    private void sendLightnessStatus(int dst) {
        send(dst, new byte[]{(byte) 0x82, 0x4E, (byte) lightness, (byte) (lightness >> 8)});
    }

    private void sendCtlStatus(int dst) {
        send(dst, new byte[]{(byte) 0x82, 0x60, (byte) lightness, (byte) (lightness >> 8),
                (byte) temperature, (byte) (temperature >> 8)});
    }

    /** Sends an access payload from this light; proxies of its network pass it to the phone if their filter lets it. */
    private void send(int dst, byte[] accessPayload) {
        byte[] frame = concat(new byte[]{0x00, (byte) (unicastAddress >> 8), (byte) unicastAddress,
                (byte) (dst >> 8), (byte) dst}, accessPayload);
        for (StandInLight light : AIR) {
            if (light.sameNetwork(this)) {
                for (Link link : light.links) {
                    if (link.proxy && link.isUp() && link.filter.contains(dst)) {
                        link.notify(frame);
                    }
                }
            }
        }
    }

    /** Forgets its network, as a node reset does; its proxy links drop and it advertises as unprovisioned. */
    private void reset() {
        provisioned = false;
        netKey = null;
        appKey = null;
        unicastAddress = 0;
        subscriptions.clear();
        handler.removeCallbacks(announcer);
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

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X", b & 0xFF));
        }
        return text.toString();
    }
}
