package com.brinovia.fscmeshlib.mesh.transport;

import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.UUID;

/**
 * Mesh message carrying an access layer PDU (CTL = 0), together with its upper transport PDU,
 * the lower transport segments and an optional label UUID for virtual addresses.
 */
public final class AccessMessage extends ParcelableMeshMessage {
    private UUID label;
    /**
     * Starts empty rather than null; the setter replaces the whole array instead of its entries.
     */
    public SparseArray<byte[]> lowerTransportAccessPdu = new SparseArray<>();
    private byte[] accessPdu;
    private byte[] transportPdu;

    public AccessMessage() {
        ctl = 0;
    }

    @Override
    public int getCtl() {
        return ctl;
    }

    /**
     * Restores an access message from a parcel.
     *
     * @param in parcel that contains the state of this object.
     */
    public AccessMessage(final Parcel in) {
        super(in);
        // Reads must follow the order of writeToParcel: label, segments, access PDU, upper
        // transport PDU.
        final ParcelUuid uuid = in.readParcelable(ParcelUuid.class.getClassLoader());
        // A label written as null stays null here, which marks a message without a virtual
        // address.
        if (uuid != null) label = uuid.getUuid();
        lowerTransportAccessPdu = readSparseArrayToParcelable(in);
        // A byte array written as null comes back as null.
        accessPdu = in.createByteArray();
        transportPdu = in.createByteArray();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the access PDU.
     *
     * @return the access PDU.
     */
    public final byte[] getAccessPdu() {
        // Returns the stored array itself, not a copy, so caller changes affect this message.
        return accessPdu;
    }

    /**
     * Returns the message label UUID if a virtual address is used, or {@code null} otherwise.
     *
     * @return the applicable label UUID for virtual addresses.
     */
    public UUID getLabel() {
        return label;
    }

    /**
     * Returns the segments of the lower transport access PDU.
     * @return the lower transport access PDU segments.
     */
    public final SparseArray<byte[]> getLowerTransportAccessPdu() {
        return lowerTransportAccessPdu;
    }

    /**
     * Returns the upper transport layer PDU.
     *
     * @return the upper transport PDU.
     */
    public final byte[] getUpperTransportPdu() {
        return transportPdu;
    }

    /**
     * Sets the access PDU parameter.
     *
     * @param accessPdu the access PDU.
     */
    public final void setAccessPdu(final byte[] accessPdu) {
        this.accessPdu = accessPdu;
    }

    /**
     * Sets the message label.
     *
     * @param label of the message.
     */
    public void setLabel(final UUID label) {
        this.label = label;
    }

    /**
     * Sets the segments list for this access message.
     *
     * @param segments lower transport access PDU segments.
     */
    public final void setLowerTransportAccessPdu(final SparseArray<byte[]> segments) {
        lowerTransportAccessPdu = segments;
    }

    /**
     * Sets the upper transport PDU parameter.
     *
     * @param transportPdu the upper transport PDU.
     */
    public final void setUpperTransportPdu(final byte[] transportPdu) {
        this.transportPdu = transportPdu;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        // The superclass state is written first, matching super(in) in the parcel constructor.
        super.writeToParcel(parcel, flags);
        // UUID is not Parcelable, so it is wrapped in ParcelUuid; null is written when there is no
        // label.
        parcel.writeParcelable(label != null ? new ParcelUuid(label) : null, flags);
        writeSparseArrayToParcelable(parcel, lowerTransportAccessPdu);
        parcel.writeByteArray(accessPdu);
        parcel.writeByteArray(transportPdu);
    }

    public static final Parcelable.Creator<AccessMessage> CREATOR = new Parcelable.Creator<AccessMessage>() {
        @Override
        public AccessMessage createFromParcel(Parcel in) {
            return new AccessMessage(in);
        }

        @Override
        public AccessMessage[] newArray(int size) {
            return new AccessMessage[size];
        }
    };
}
