/*
 * Stand-in for Nordic's nRF Mesh library (not served here): AddressRange, an inclusive range of
 * addresses allocated to a provisioner.
 */
package no.nordicsemi.android.mesh;

public abstract class AddressRange {
    private final int mLowAddress;
    private final int mHighAddress;

    AddressRange(int lowAddress, int highAddress) {
        mLowAddress = lowAddress;
        mHighAddress = highAddress;
    }

    public int getLowAddress() {
        return mLowAddress;
    }

    public int getHighAddress() {
        return mHighAddress;
    }

    boolean contains(int address) {
        return address >= mLowAddress && address <= mHighAddress;
    }
}
