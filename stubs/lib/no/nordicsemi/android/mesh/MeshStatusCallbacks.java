/*
 * Stand-in for Nordic's nRF Mesh library (not served here): MeshStatusCallbacks, what
 * MeshManagerApi reports about messages sent and received.
 */
package no.nordicsemi.android.mesh;

import no.nordicsemi.android.mesh.transport.ControlMessage;
import no.nordicsemi.android.mesh.transport.MeshMessage;

public interface MeshStatusCallbacks {
    void onTransactionFailed(int dst, boolean hasIncompleteTimerExpired);

    void onUnknownPduReceived(int src, byte[] accessPayload);

    void onBlockAcknowledgementProcessed(int dst, ControlMessage message);

    void onBlockAcknowledgementReceived(int src, ControlMessage message);

    void onMeshMessageProcessed(int dst, MeshMessage meshMessage);

    void onMessageDecryptionFailed(String meshLayer, String errorMessage);

    void onMeshMessageReceived(int src, MeshMessage meshMessage);
}
