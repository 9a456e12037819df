package com.brinovia.fscmeshlib.sdk.repository;

import no.nordicsemi.android.mesh.transport.MeshMessage;

/**
 * Listener of MeshRepository: messages from nodes and the state of the proxy link.
 */
public interface MeshRepositoryListener {

    /** A message arrived from src, addressed to dst. */
    void onMeshMessageReceived(int src, int dst, MeshMessage meshMessage);

    /** A configuration status arrived from src; requestName is the simple class name of the request it answers. */
    void onConfigStatusReceived(int src, int dst, MeshMessage meshMessage, String requestName);

    /** The proxy link was lost. */
    void onDeviceDisconnected();

    /** The proxy link is ready. */
    void onDeviceReady();
}
