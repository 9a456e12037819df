/*
 * Stand-in for Nordic's nRF Mesh library (not served here): ApplicationKey, a 16-byte application
 * key with its global index and the index of the network key it is bound to.
 */
package no.nordicsemi.android.mesh;

public class ApplicationKey {
    private final int mKeyIndex;
    private final int mBoundNetKeyIndex;
    private final String mName;
    private final byte[] mKey;

    ApplicationKey(int keyIndex, int boundNetKeyIndex, String name, byte[] key) {
        mKeyIndex = keyIndex;
        mBoundNetKeyIndex = boundNetKeyIndex;
        mName = name;
        mKey = key;
    }

    public int getKeyIndex() {
        return mKeyIndex;
    }

    public int getBoundNetKeyIndex() {
        return mBoundNetKeyIndex;
    }

    public String getName() {
        return mName;
    }

    public byte[] getKey() {
        return mKey;
    }
}
