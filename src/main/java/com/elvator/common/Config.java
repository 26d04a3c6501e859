package com.elvator.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own settings, kept across restarts.
 */
public class Config {
    private static final Config instance = new Config();

    public static Config getInstance() {
        return instance;
    }

    private static SharedPreferences preferences() {
        return DeviceConfig.context.getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    /**
     * The address of the sign-in, backup and download server; by default this machine.
     */
    public static String getServerUrl() {
        return getInstance().getString("server_url", "http://127.0.0.1:8765");
    }

    public String getString(String key, String defValue) {
        return preferences().getString(key, defValue);
    }

    public void putString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }
}
