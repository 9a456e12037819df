/*
 * Stand-in for Nordic's nRF Mesh library (not served here): ConfigMessage, a configuration
 * message sent to a node (with its device key in a real mesh; the plain frame carries none).
 */
package no.nordicsemi.android.mesh.transport;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class ConfigMessage extends MeshMessage {

    /**
     * Parameters of the subscription messages: element address (2), the address or label
     * (as given), model id (2 for a SIG model, 4 for a vendor model: company id then model id).
     */
    static byte[] subscriptionParameters(int elementAddress, byte[] address, int modelIdentifier) {
        boolean vendor = isVendorModelId(modelIdentifier);
        ByteBuffer buffer = ByteBuffer.allocate(2 + address.length + (vendor ? 4 : 2))
                .order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort((short) elementAddress).put(address);
        if (vendor) {
            buffer.putShort((short) (modelIdentifier >>> 16));
        }
        buffer.putShort((short) modelIdentifier);
        return buffer.array();
    }

    /** Vendor model ids carry a company id in their high 16 bits. */
    static boolean isVendorModelId(int modelIdentifier) {
        return (modelIdentifier & 0xFFFF0000) != 0;
    }
}
