package com.brinovia.feasyhome.utils.logcat;

import android.content.Context;

import java.io.File;

/**
 * Settings of the log viewer: where LogcatService saves the app's log.
 */
public final class LogcatConfig {

    /**
     * Null until init is called.
     */
    private static File sLogFile;

    private LogcatConfig() {}

    /** Must be called before LogcatService is started. */
    public static void init(Context context) {
        // Every init gives the same path, and each save overwrites the file.
        sLogFile = new File(context.getFilesDir(), "logcat.txt");
    }

    /** The file LogcatService writes, in the app's files folder. */
    static File getLogFile() {
        return sLogFile;
    }
}
