package com.elvator.common;

import android.content.Context;
import android.hardware.ConsumerIrManager;

public class DeviceUtil {
    /**
     * True when the phone's own infrared remote control can be used.
     */
    public static boolean isEnabled(Context context) {
        ConsumerIrManager ir = (ConsumerIrManager) context.getSystemService(Context.CONSUMER_IR_SERVICE);
        return ir != null && ir.hasIrEmitter();
    }
}
