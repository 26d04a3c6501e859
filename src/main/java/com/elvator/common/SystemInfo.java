package com.elvator.common;

import android.content.res.Configuration;
import android.os.Build;

/**
 * Facts about the phone that decide which layout and hints it gets.
 */
public class SystemInfo {

    /**
     * "MANUFACTURER_MODEL_PRODUCT", the form DeviceCompat's fingerprints are written in.
     */
    public static String getDeviceSignature() {
        return Build.MANUFACTURER + "_" + Build.MODEL + "_" + Build.PRODUCT;
    }

    /**
     * The maker's own phones run its ROM.
     */
    public static boolean isCustomRom() {
        return "Acme".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * A phone without a touch screen, used with keys alone.
     */
    public static boolean isCompatDevice() {
        return DeviceConfig.context != null && DeviceConfig.context.getResources().getConfiguration().touchscreen
                == Configuration.TOUCHSCREEN_NOTOUCH;
    }
}
