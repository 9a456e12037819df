package com.brinovia.fscmeshlib.sdk;

import org.litepal.crud.LitePalSupport;

/**
 * Maps a provisioned node's BLE MAC address to its unicast address in a family, stored with
 * LitePal; used to recognise the family's proxy nodes while scanning.
 */
public class DeviceAddress extends LitePalSupport {

    /**
     * Row id, assigned by LitePal when the row is saved.
     */
    private int id;
    /**
     * UUID of the mesh network (family) the node belongs to.
     */
    private String mesh_uuid;
    /**
     * BLE MAC address of the node, "AA:BB:CC:DD:EE:FF".
     */
    private String device_address;
    /**
     * The node's unicast address in the family given by mesh_uuid.
     */
    private int unicastAddress;

    public int getId() {
        return id;
    }

    public void setMesh_uuid(String mesh_uuid) {
        this.mesh_uuid = mesh_uuid;
    }

    public String getDevice_address() {
        return device_address;
    }

    public void setDevice_address(String device_address) {
        this.device_address = device_address;
    }

    public int getUnicastAddress() {
        return unicastAddress;
    }

    public void setUnicastAddress(int unicastAddress) {
        this.unicastAddress = unicastAddress;
    }
}
