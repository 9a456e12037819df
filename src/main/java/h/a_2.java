package h;

import no.nordicsemi.android.mesh.transport.MeshMessage;

/**
 * Listener of the mesh repository (b.c_2): messages from nodes and the state of the proxy link.
 */
public interface a_2 {

    /** A message arrived from src, addressed to dst. */
    void a(int src, int dst, MeshMessage meshMessage);

    /** A configuration status arrived from src; requestName is the simple class name of the request it answers. */
    void a(int src, int dst, MeshMessage meshMessage, String requestName);

    /** The proxy link was lost. */
    void d();

    /** The proxy link is ready. */
    void e();
}
