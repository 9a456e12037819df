package com.brinovia.fscmeshlib.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import org.litepal.crud.LitePalSupport;

import java.util.Objects;

/**
 * A provisioned light of a family as the UI shows it, stored with LitePal. Two nodes are equal
 * when they have the same mesh UUID and unicast address, so objects from different queries
 * compare equal.
 */
public class ExtendedNode extends LitePalSupport implements Parcelable {

    /**
     * Row id. LitePal assigns it on the first save; a value set before does not survive that save.
     */
    private int id;
    /**
     * Device UUID of the node, stored upper-case.
     */
    private String node_uuid;
    private String node_name;
    /**
     * Unicast address of the node in its mesh network.
     */
    private int node_address;
    private int node_type;
    /**
     * UUID of the mesh network (family) the node belongs to, stored upper-case.
     */
    private String mesh_uuid;
    private int node_brightness;
    private int node_color_temperature;

    public ExtendedNode() {
    }

    /**
     * Fields are read in the same order writeToParcel writes them.
     */
    protected ExtendedNode(Parcel in) {
        id = in.readInt();
        node_uuid = in.readString();
        node_name = in.readString();
        node_address = in.readInt();
        node_type = in.readInt();
        mesh_uuid = in.readString();
        node_brightness = in.readInt();
        node_color_temperature = in.readInt();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setNode_uuid(String node_uuid) {
        this.node_uuid = node_uuid;
    }

    public String getNode_name() {
        return node_name;
    }

    public void setNode_name(String node_name) {
        this.node_name = node_name;
    }

    public int getNode_address() {
        return node_address;
    }

    /** The MAC address of the light, from its node UUID. */
    public String getNode_mac_string() {
        return FMeshSDK.getInstance().nodeMacAddress(node_uuid);
    }

    /** The unicast address as shown to a user, e.g. 0x0002. */
    public String getNode_address_hex_string() {
        return FMeshSDK.getInstance().nodeMeshAddress(node_address);
    }

    public void setNode_address(int node_address) {
        this.node_address = node_address;
    }

    public void setNode_type(int node_type) {
        this.node_type = node_type;
    }

    public void setMesh_uuid(String mesh_uuid) {
        this.mesh_uuid = mesh_uuid;
    }

    public void setNode_brightness(int node_brightness) {
        this.node_brightness = node_brightness;
    }

    public void setNode_color_temperature(int node_color_temperature) {
        this.node_color_temperature = node_color_temperature;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor.
        dest.writeInt(id);
        dest.writeString(node_uuid);
        dest.writeString(node_name);
        dest.writeInt(node_address);
        dest.writeInt(node_type);
        dest.writeString(mesh_uuid);
        dest.writeInt(node_brightness);
        dest.writeInt(node_color_temperature);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ExtendedNode> CREATOR = new Creator<ExtendedNode>() {
        @Override
        public ExtendedNode createFromParcel(Parcel in) {
            return new ExtendedNode(in);
        }

        @Override
        public ExtendedNode[] newArray(int size) {
            return new ExtendedNode[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ExtendedNode that = (ExtendedNode) o;
        // Id, name, type, brightness and colour temperature are ignored, so a renamed or dimmed
        // node stays equal to its stored copy.
        return node_address == that.node_address && Objects.equals(mesh_uuid, that.mesh_uuid);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields as equals, so hash-based collections behave consistently.
        return Objects.hash(mesh_uuid, node_address);
    }
}
