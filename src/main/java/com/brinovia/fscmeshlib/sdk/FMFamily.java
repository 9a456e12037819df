/*
 * Holds one stored family as a LitePal row and passes it between Android components as a
 * Parcelable. The Parcel constructor and writeToParcel must use the same field order (id, UUID,
 * name). The name is carried in the parcel but takes no part in equality or hashing.
 */
package com.brinovia.fscmeshlib.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import org.litepal.crud.LitePalSupport;

import java.util.Objects;

/**
 * One mesh network ("family" / home), stored with LitePal. Two families are equal when they have
 * the same row id and mesh UUID, so objects from different queries compare equal.
 */
public class FMFamily extends LitePalSupport implements Parcelable {

    /**
     * Row id. It has no setter here, so its value comes from the stored row or from a parcel.
     */
    private long id;
    /**
     * UUID of the mesh network, stored upper-case.
     */
    private String mesh_uuid;
    private String mesh_name;

    /**
     * Empty constructor that LitePal uses to build families from query rows.
     */
    public FMFamily() {
    }

    protected FMFamily(Parcel in) {
        id = in.readLong();
        mesh_uuid = in.readString();
        mesh_name = in.readString();
    }

    public long getId() {
        return id;
    }

    public String getMesh_uuid() {
        return mesh_uuid;
    }

    public void setMesh_uuid(String mesh_uuid) {
        this.mesh_uuid = mesh_uuid;
    }

    public String getMesh_name() {
        return mesh_name;
    }

    public void setMesh_name(String mesh_name) {
        this.mesh_name = mesh_name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(mesh_uuid);
        dest.writeString(mesh_name);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags.
        return 0;
    }

    public static final Creator<FMFamily> CREATOR = new Creator<FMFamily>() {
        @Override
        public FMFamily createFromParcel(Parcel in) {
            return new FMFamily(in);
        }

        @Override
        public FMFamily[] newArray(int size) {
            return new FMFamily[size];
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
        FMFamily that = (FMFamily) o;
        return id == that.id && Objects.equals(mesh_uuid, that.mesh_uuid);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal families always get the same
        // hash.
        return Objects.hash(id, mesh_uuid);
    }
}
