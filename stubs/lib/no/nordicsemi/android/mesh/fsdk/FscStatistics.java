package no.nordicsemi.android.mesh.fsdk;

import android.content.Context;

/**
 * Plain stand-in for the SDK's usage statistics (a ping to the maker with the SDK version): it
 * sends nothing.
 */
public class FscStatistics {
    private static final FscStatistics INSTANCE = new FscStatistics();

    public static FscStatistics getInstance() {
        return INSTANCE;
    }

    /** Sends nothing. */
    public void Post(Context context, String sdkVersion) {
    }
}
