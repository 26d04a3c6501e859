package com.elvator.common;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * The touch lock keeps swipes from moving the focus by accident. Its level is the speech setting
 * "TouchLockLevel": 0 no lock, 1 every swipe locked, 2 only the up and down swipes (actions 1 and
 * 2) locked.
 */
public class TouchLockManager {
    private static final TouchLockManager instance = new TouchLockManager();

    public static TouchLockManager getInstance() {
        return instance;
    }

    private static int level() {
        return SpeakManager.getInstance().getInt("TouchLockLevel", 0);
    }

    public boolean isTouchLocked(int action) {
        return level() == 1;
    }

    public boolean isTouchLockedForAction(int action) {
        int level = level();
        return level == 1 || (level == 2 && (action == 1 || action == 2));
    }

    /**
     * In simple mode the dialogs offer plain "OK" and "Cancel" instead of naming keys and
     * gestures.
     */
    public static boolean isSimpleMode() {
        return SpeakManager.getInstance().getBoolean("SimpleMode", false);
    }

    public static void showDialogMessage(Activity activity, String message) {
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
