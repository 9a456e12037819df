/*
 * The start command (host side, not a test: it asserts nothing). Stands in for a phone: runs the
 * app under Robolectric, with the server stand-in started and the app pointed at it, launches a
 * launcher activity, lets its timers run, follows the activities it starts and writes a PNG of
 * each screen it reaches to target/screens/NN-<Activity>.png, printing each screen's name:
 *
 *   mvn -B -o test-compile exec:java -Dexec.classpathScope=test \
 *       -Dexec.mainClass=com.brinovia.feasyhome.start.StartApp -Dexec.arguments=splash
 *
 * The argument is a launcher name of LAUNCHERS or an activity's class name. (Not -Dexec.args:
 * that property would also replace the arguments of the build's own exec execution.) The JVM
 * ends when the run ends, so Maven prints no summary; the exit status is 0 unless the run failed.
 */
package com.brinovia.feasyhome.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.brinovia.feasyhome.server.FeasyHomeServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Map;

public class StartApp {

    /** Launcher names and their activities. */
    static final Map<String, String> LAUNCHERS = Map.of(
            "splash", "com.brinovia.feasyhome.ui.activity.SplashActivity",
            "start", "com.brinovia.feasyhome.ui.StartActivity");

    /** Hands the activity to launch to the Robolectric run, which has classes of its own. */
    static final String ACTIVITY_PROPERTY = "feasyhome.start.activity";

    public static void main(String[] args) throws Exception {
        String name = args.length > 0 ? args[0] : "splash";
        // What the Surefire configuration gives the tests: android-all from the local repository,
        // never downloaded.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        if (System.getProperty("robolectric.dependency.dir") == null) {
            String jar = StartApp.class.getClassLoader().getResource("android/app/Activity.class").getPath();
            jar = jar.substring("file:".length(), jar.indexOf("!/"));
            System.setProperty("robolectric.dependency.dir", new File(jar).getParent());
        }

        FeasyHomeServer server = new FeasyHomeServer();
        String baseUrl = server.start(0);
        System.setProperty(FeasyHomeServer.PROPERTY, baseUrl);
        System.setProperty(ACTIVITY_PROPERTY, LAUNCHERS.getOrDefault(name, name));
        System.out.println("server stand-in: " + baseUrl);
        Result result;
        try {
            result = new JUnitCore().run(Run.class);
        } finally {
            server.stop();
        }
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Robolectric's main thread and some of the app's threads (Bugly's) are not daemons, and
        // exec:java would wait for them: end the JVM here.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The app's run on Robolectric's Android. */
    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {

        /** App time of one step of the main looper. */
        private static final long STEP_MS = 200;
        /** Real time a step leaves to the app's background threads. */
        private static final long STEP_REAL_MS = 20;
        /** App time without a new screen after which the run ends. */
        private static final long QUIET_MS = 10_000;

        private final File dir = new File("target/screens");
        private int count;

        @Test
        public void run() throws Exception {
            dir.mkdirs();
            for (File old : dir.listFiles((d, n) -> n.endsWith(".png"))) {
                old.delete();
            }
            Application app = RuntimeEnvironment.getApplication();
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(app, System.getProperty(ACTIVITY_PROPERTY));
            ActivityController<? extends Activity> current = launch(intent, null);
            Dialog dialog = null;
            boolean pending = true;
            long quiet = 0;
            while (quiet < QUIET_MS) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
                Thread.sleep(STEP_REAL_MS);
                // A new screen is drawn one step after it appeared, once it is laid out.
                if (pending) {
                    shoot(current.get(), dialog != null && dialog.isShowing() ? dialog : null);
                    pending = false;
                    quiet = 0;
                }
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next != null) {
                    current = launch(next, current);
                    pending = true;
                    continue;
                }
                Dialog latest = ShadowDialog.getLatestDialog();
                if (latest != null && latest != dialog && latest.isShowing()) {
                    dialog = latest;
                    pending = true;
                    continue;
                }
                if (current.get().isFinishing()) {
                    System.out.println(current.get().getClass().getSimpleName() + " finished");
                    break;
                }
                quiet += STEP_MS;
            }
        }

        /** Starts the activity of the intent; the one before it goes to the background, or away if it finished. */
        private ActivityController<? extends Activity> launch(Intent intent, ActivityController<? extends Activity> previous)
                throws ClassNotFoundException {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            if (previous != null) {
                previous.pause();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            if (previous != null) {
                previous.stop();
                if (previous.get().isFinishing()) {
                    previous.destroy();
                }
            }
            return controller;
        }

        /** Writes the activity's window, and the dialog over it if one shows, to the next PNG. */
        private void shoot(Activity activity, Dialog dialog) throws IOException {
            View decor = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            decor.draw(canvas);
            if (dialog != null) {
                WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
                if ((attributes.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                    canvas.drawColor(Color.argb(Math.round(attributes.dimAmount * 255), 0, 0, 0));
                }
                View dialogDecor = dialog.getWindow().getDecorView();
                Rect frame = new Rect();
                Gravity.apply(attributes.gravity, dialogDecor.getWidth(), dialogDecor.getHeight(),
                        new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), attributes.x, attributes.y, frame);
                canvas.translate(frame.left, frame.top);
                dialogDecor.draw(canvas);
            }
            String name = activity.getClass().getSimpleName() + (dialog != null ? "-dialog" : "");
            File file = new File(dir, String.format("%02d-%s.png", ++count, name));
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println(String.format("%02d %s", count, name));
        }
    }
}
