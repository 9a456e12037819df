package com.brinovia.fscmeshlib.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import org.litepal.crud.LitePalSupport;

import java.util.Objects;

/**
 * A group of a family, stored with LitePal. Two groups are equal when they have the same mesh
 * UUID and group address, so objects from different queries compare equal.
 */
public class ExtendedGroup extends LitePalSupport implements Parcelable {

    /**
     * The id is not part of equals, so saved and unsaved copies of a group compare equal.
     */
    private int id;
    /**
     * UUID of the mesh network (family) the group belongs to, stored upper-case.
     */
    private String mesh_uuid;
    private String group_name;
    /**
     * Group address in the mesh network; null until one is set.
     */
    private Integer group_address;
    /**
     * 0 for the family's default group, 1 for groups the user creates.
     */
    private int group_type;

    public ExtendedGroup() {
    }

    /**
     * Fields are read in the same order writeToParcel writes them.
     */
    protected ExtendedGroup(Parcel in) {
        id = in.readInt();
        mesh_uuid = in.readString();
        group_name = in.readString();
        // readValue keeps a null address, which readInt could not.
        group_address = (Integer) in.readValue(Integer.class.getClassLoader());
        group_type = in.readInt();
    }

    public int getId() {
        return id;
    }

    public void setMesh_uuid(String mesh_uuid) {
        this.mesh_uuid = mesh_uuid;
    }

    public String getGroup_name() {
        return group_name;
    }

    public void setGroup_name(String group_name) {
        this.group_name = group_name;
    }

    public Integer getGroup_address() {
        return group_address;
    }

    /** The group address as shown to a user, e.g. 0xD100. */
    public String get_group_mesh() {
        return FMeshSDK.getInstance().groupMeshAddress(group_address);
    }

    /**
     * Takes an int, so the address cannot be set back to null from here.
     */
    public void setGroup_address(int group_address) {
        this.group_address = group_address;
    }

    public void setGroup_type(int group_type) {
        this.group_type = group_type;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(mesh_uuid);
        dest.writeString(group_name);
        dest.writeValue(group_address);
        dest.writeInt(group_type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ExtendedGroup> CREATOR = new Creator<ExtendedGroup>() {
        @Override
        public ExtendedGroup createFromParcel(Parcel in) {
            return new ExtendedGroup(in);
        }

        @Override
        public ExtendedGroup[] newArray(int size) {
            return new ExtendedGroup[size];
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
        ExtendedGroup that = (ExtendedGroup) o;
        // Two groups of the same family whose addresses are both null are equal.
        return Objects.equals(mesh_uuid, that.mesh_uuid) && Objects.equals(group_address, that.group_address);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields as equals, so hash-based collections behave consistently.
        return Objects.hash(mesh_uuid, group_address);
    }
}
