package com.elvator.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * What this phone is and how the launcher is set up on it. The version mode is 0 for the 4G
 * version, which has the phone's call, SMS and history, and 1 for the version without telephony.
 */
public class DeviceConfig {
    /** The context the speech service is bound with; the application until the desktop starts. */
    public static Context context;

    private static int screenWidth;
    private static int screenHeight;

    private static SharedPreferences settings(Context context) {
        return context.getSharedPreferences("device_config", Context.MODE_PRIVATE);
    }

    public static boolean isInstalled(Context context, String packageName) {
        if (packageName == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Until a mode is set, a phone without telephony runs the version without it.
     */
    public static boolean isWithoutTelephony(Context context) {
        boolean telephony = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        return settings(context).getInt("version_mode", telephony ? 0 : 1) != 0;
    }

    public static void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * Only the version without telephony can switch, to the 4G version.
     */
    public static boolean canSwitchVersion(Context context) {
        return isWithoutTelephony(context);
    }

    public static void setVersionMode(Context context, int mode) {
        settings(context).edit().putInt("version_mode", mode).apply();
    }

    /**
     * The speech setting "ReturnToFirstPage" (on by default): pressing home on the desktop goes
     * back to its first page.
     */
    public static boolean shouldReturnToFirstPage() {
        return SpeakManager.getInstance().getBoolean("ReturnToFirstPage", true);
    }

    /**
     * Redraws the screen at once, so that a moved highlight shows without waiting for the next
     * frame.
     */
    public static void refresh(Activity activity) {
        activity.getWindow().getDecorView().invalidate();
    }

    public static void vibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(VibrationEffect.createOneShot(30, VibrationEffect.DEFAULT_AMPLITUDE));
        }
    }
}
