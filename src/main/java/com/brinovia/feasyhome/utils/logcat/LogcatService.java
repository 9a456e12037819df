package com.brinovia.feasyhome.utils.logcat;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Saves the app's log: on each start it reads the lines logcat holds for this process
 * (`logcat -d`) into LogcatConfig's log file, in the background, and then stops.
 */
public final class LogcatService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Reading the log blocks, so it runs on its own thread.
        new Thread(() -> {
            saveLog();
            // stopSelf(startId) stops the service only if no later start has arrived.
            stopSelf(startId);
        }, "LogcatService").start();
        // A killed service is not restarted.
        return START_NOT_STICKY;
    }

    private void saveLog() {
        try {
            // -d dumps the held lines and exits, so the read loop ends; --pid keeps only this
            // process's lines; error output lands in the same file.
            Process process = new ProcessBuilder("logcat", "-d", "-v", "time",
                    "--pid=" + android.os.Process.myPid()).redirectErrorStream(true).start();
            try (InputStream in = process.getInputStream();
                 OutputStream out = new FileOutputStream(LogcatConfig.getLogFile())) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
        } catch (IOException e) {
            // No logcat on this system: there is nothing to save.
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
