package com.elvator.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.elvator.common.SpeakManager;

/**
 * Small helpers the support library's screens share.
 */
public class Fusion {

    /** Null, empty or only blanks. */
    public static boolean isEmpty(String str) {
        return str == null || str.trim().isEmpty();
    }

    /** Speaks at once, cutting off what is being said. */
    public static void syncTTS(String text) {
        SpeakManager.getInstance().speak(text);
    }

    /** Speaks at once, through the local engine when no speech service answers. */
    public static void syncForceTTS(String text) {
        SpeakManager.getInstance().speakNow(text);
    }

    /**
     * Negative without a connection, 0 on mobile data, above 0 on any other connection.
     */
    @SuppressWarnings("deprecation")
    public static int getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return -1;
        }
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? 0 : 1;
    }

    public static void toast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
