/*
 * Stand-in for Nordic's nRF Mesh library (not served here): ProxyConfigAddAddressToFilter, proxy
 * configuration opcode 0x01, parameters the addresses, 2 bytes big-endian each.
 */
package no.nordicsemi.android.mesh.transport;

import java.util.List;

public class ProxyConfigAddAddressToFilter extends ProxyConfigMessage {
    public ProxyConfigAddAddressToFilter(List<Integer> addresses) {
        mParameters = new byte[addresses.size() * 2];
        for (int i = 0; i < addresses.size(); i++) {
            int address = addresses.get(i);
            mParameters[2 * i] = (byte) (address >> 8);
            mParameters[2 * i + 1] = (byte) address;
        }
    }

    @Override
    public int getOpCode() {
        return 0x01;
    }
}
