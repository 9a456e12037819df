/*
 * Stand-in for Nordic's nRF Mesh library (not served here): ProxyConfigMessage, a message to the
 * proxy node itself (carried in a proxy configuration frame, see PlainFrame).
 */
package no.nordicsemi.android.mesh.transport;

public abstract class ProxyConfigMessage extends MeshMessage {
}
