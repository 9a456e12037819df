/*
 * Stand-in for Nordic's nRF Mesh library (not served here): ProvisioningCapabilities, the
 * Provisioning Capabilities PDU of a device (Mesh Profile 5.4.1.2): number of elements (1),
 * algorithms (2), public key type (1), static OOB type (1), output OOB size (1), output OOB
 * actions (2), input OOB size (1), input OOB actions (2). Only the element count is read here.
 */
package no.nordicsemi.android.mesh.provisionerstates;

public class ProvisioningCapabilities {
    private final byte mNumberOfElements;

    ProvisioningCapabilities(byte[] parameters) {
        mNumberOfElements = parameters[0];
    }

    public byte getNumberOfElements() {
        return mNumberOfElements;
    }
}
