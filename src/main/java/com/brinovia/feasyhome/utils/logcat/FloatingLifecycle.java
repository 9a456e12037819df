/*
 * Adds a floating log button to the app's activities. The with method registers one lifecycle
 * callback and also decorates the current top activity, which may already be resumed and so would
 * get no callback. After that, onActivityResumed decorates each activity as it comes forward. A
 * tap sets up LogcatConfig, starts LogcatService and shows a toast with the log file's path.
 */
package com.brinovia.feasyhome.utils.logcat;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.util.ActivityUtils;
import com.brinovia.feasyhome.R;

/**
 * The log viewer's window entrance: a small floating "Log" button on every activity of the app;
 * a tap saves the app's log through LogcatService.
 */
public final class FloatingLifecycle implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "FloatingLifecycle";

    /**
     * Static guard so repeated calls to with register the callback only once.
     */
    private static boolean sRegistered;

    private FloatingLifecycle() {}

    /** Shows the button on the activity in front now and on every activity resumed later. */
    public static void with(Application application) {
        if (!sRegistered) {
            sRegistered = true;
            application.registerActivityLifecycleCallbacks(new FloatingLifecycle());
        }
        Activity top = ActivityUtils.getTopActivity();
        if (top != null) {
            addButton(top);
        }
    }

    private static void addButton(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The tag marks a button that is already there, so an activity resumed again keeps its
        // single button.
        if (decor.findViewWithTag(TAG) != null) {
            return;
        }
        TextView button = new TextView(activity);
        button.setTag(TAG);
        button.setText(R.string.more_logcat_entrance);
        button.setTextColor(Color.WHITE);
        button.setGravity(Gravity.CENTER);
        button.setBackgroundResource(R.drawable.more_logcat_entrance_bg);
        // 48dp in pixels, truncated by the cast. At density 2.625, 48 × 2.625 = 126 px.
        int size = (int) (48 * activity.getResources().getDisplayMetrics().density);
        // Pins the button to the end edge of the decor view, centred vertically.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.END | Gravity.CENTER_VERTICAL);
        button.setOnClickListener(v -> {
            // init runs on every tap before the service starts, so getLogFile is set before both
            // the toast and the service read it.
            LogcatConfig.init(activity.getApplicationContext());
            // Each tap starts the service again, and LogcatService overwrites the same file.
            activity.startService(new Intent(activity, LogcatService.class));
            Toast.makeText(activity, activity.getString(R.string.more_logcat_saving,
                    LogcatConfig.getLogFile().getPath()), Toast.LENGTH_SHORT).show();
        });
        decor.addView(button, params);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Uses resume rather than create, so activities brought back to the front also get the
        // button.
        addButton(activity);
    }

    /**
     * The remaining callbacks are required by the interface and do nothing.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
