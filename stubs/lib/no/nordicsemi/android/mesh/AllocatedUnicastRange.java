/*
 * Stand-in for Nordic's nRF Mesh library (not served here): AllocatedUnicastRange, unicast
 * addresses a provisioner may give to nodes.
 */
package no.nordicsemi.android.mesh;

public class AllocatedUnicastRange extends AddressRange {
    AllocatedUnicastRange(int lowAddress, int highAddress) {
        super(lowAddress, highAddress);
    }
}
