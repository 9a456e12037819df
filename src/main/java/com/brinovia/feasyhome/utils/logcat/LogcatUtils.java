package com.brinovia.feasyhome.utils.logcat;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Helpers of the log viewer.
 */
public final class LogcatUtils {

    private LogcatUtils() {}

    /**
     * Reads a boolean meta-data entry of the application in the manifest; null when the entry is
     * not there.
     */
    public static Boolean getMetaBooleanData(Context context, String key) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // Null tells a missing entry apart from a false one.
            if (metaData == null || !metaData.containsKey(key)) {
                return null;
            }
            // A value that is not a boolean reads as false.
            return metaData.getBoolean(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
