/*
 * Stand-in for Nordic's nRF Mesh library (not served here): ApplicationMessage, a message sent
 * with an application key (the plain frame carries no encryption; the key is only kept).
 */
package no.nordicsemi.android.mesh.transport;

import no.nordicsemi.android.mesh.ApplicationKey;

public abstract class ApplicationMessage extends MeshMessage {
    private final ApplicationKey mAppKey;

    protected ApplicationMessage(ApplicationKey appKey) {
        mAppKey = appKey;
    }

    public ApplicationKey getAppKey() {
        return mAppKey;
    }
}
