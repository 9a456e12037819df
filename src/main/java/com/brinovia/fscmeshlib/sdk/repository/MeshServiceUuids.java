package com.brinovia.fscmeshlib.sdk.repository;

import java.util.UUID;

/**
 * GATT UUIDs of the Bluetooth mesh services (full 128-bit forms on the Bluetooth base UUID).
 */
public class MeshServiceUuids {
    /** Mesh Provisioning Service (0x1827). */
    public static final UUID MESH_PROVISIONING_UUID = UUID.fromString("00001827-0000-1000-8000-00805f9b34fb");
    /** Mesh Provisioning Data In characteristic (0x2ADB). */
    public static final UUID MESH_PROVISIONING_DATA_IN = UUID.fromString("00002adb-0000-1000-8000-00805f9b34fb");
    /** Mesh Provisioning Data Out characteristic (0x2ADC). */
    public static final UUID MESH_PROVISIONING_DATA_OUT = UUID.fromString("00002adc-0000-1000-8000-00805f9b34fb");
    /** Mesh Proxy Service (0x1828). */
    public static final UUID MESH_PROXY_UUID = UUID.fromString("00001828-0000-1000-8000-00805f9b34fb");
}
