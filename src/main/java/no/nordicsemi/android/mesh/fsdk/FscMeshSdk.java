package no.nordicsemi.android.mesh.fsdk;

/** The SDK of the Java screens: one Api2 for the whole process (call its Init first). */
public class FscMeshSdk {
    private static Api2 api2;

    /**
     * Synchronized so that threads calling at the same time share one instance. That instance
     * still needs Init.
     */
    public static synchronized Api2 getApi2() {
        if (api2 == null) {
            api2 = new Api2Impl();
        }
        return api2;
    }
}
