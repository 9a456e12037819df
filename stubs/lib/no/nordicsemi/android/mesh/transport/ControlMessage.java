/*
 * Stand-in for Nordic's nRF Mesh library (not served here): ControlMessage, a transport control
 * message (segment acknowledgements). The plain frames are never segmented, so none is made;
 * the class exists for the MeshStatusCallbacks signatures.
 */
package no.nordicsemi.android.mesh.transport;

public class ControlMessage {
}
