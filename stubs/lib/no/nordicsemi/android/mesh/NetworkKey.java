/*
 * Stand-in for Nordic's nRF Mesh library (not served here): NetworkKey, a 16-byte network key
 * with its global index.
 */
package no.nordicsemi.android.mesh;

/**
 * Unlike the library's NetworkKey, this stub has no key refresh phase or old key.
 */
public class NetworkKey {
    private final int mKeyIndex;
    private final String mName;
    private final byte[] mKey;

    NetworkKey(int keyIndex, String name, byte[] key) {
        mKeyIndex = keyIndex;
        mName = name;
        mKey = key;
    }

    public int getKeyIndex() {
        return mKeyIndex;
    }

    public String getName() {
        return mName;
    }

    public byte[] getKey() {
        return mKey;
    }
}
