package no.nordicsemi.android.mesh.fsdk;

/** Whether a node confirmed joining a group. */
public interface SubscribeGroupCallback {
    void onCompleted();

    void onFailed();
}
