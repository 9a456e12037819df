/*
 * Stand-in for Nordic's nRF Mesh library (not served here): AllocatedGroupRange, group addresses
 * a provisioner may give to groups.
 */
package no.nordicsemi.android.mesh;

public class AllocatedGroupRange extends AddressRange {
    AllocatedGroupRange(int lowAddress, int highAddress) {
        super(lowAddress, highAddress);
    }
}
