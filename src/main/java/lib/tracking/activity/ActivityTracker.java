package lib.tracking.activity;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Log;

/**
 * Tracks which screen is in front and logs how long each one stayed there.
 */
public class ActivityTracker {
    private static String current;
    private static long resumedAt;

    public static void onResume(Activity activity) {
        current = activity.getClass().getName();
        resumedAt = SystemClock.elapsedRealtime();
    }

    public static void onPause(Activity activity) {
        String name = activity.getClass().getName();
        if (name.equals(current)) {
            Log.i("ActivityTracker", name + " shown for " + (SystemClock.elapsedRealtime() - resumedAt) + " ms");
            current = null;
        }
    }
}
