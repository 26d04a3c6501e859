/*
 * Sets up process-wide state at start: makes itself the singleton and DeviceConfig's context,
 * starts SpeakManager, and switches list hints to the OK key when the phone has no touch screen.
 * It keeps the first locale so that a later configuration change can tell a real language switch.
 */
package com.elvator.desktop;

import android.app.Application;
import android.content.res.Configuration;

import com.elvator.common.DeviceConfig;
import com.elvator.common.SpeakManager;
import com.elvator.common.SystemInfo;
import com.elvator.common.view.CommonListView;

import java.util.Locale;

public class DesktopApplication extends Application {
    private static DesktopApplication instance;
    /** True while a folder is open over the desktop. */
    private static boolean folderOpened;
    private Locale locale;

    public static DesktopApplication getInstance() {
        return instance;
    }

    public static void setFolderOpened(boolean opened) {
        folderOpened = opened;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Must precede the isCompatDevice call, which returns false while DeviceConfig.context is
        // null.
        DeviceConfig.context = this;
        SpeakManager.getInstance().init(this);
        CommonListView.keypadPhone = SystemInfo.isCompatDevice();
        locale = getResources().getConfiguration().getLocales().get(0);
    }

    /**
     * A new language renames the desktop's items, once a layout is loaded.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Locale newLocale = newConfig.getLocales().get(0);
        // Other configuration changes, such as rotation, keep the same locale and reload nothing.
        if (!newLocale.equals(locale)) {
            locale = newLocale;
            // Without a loaded layout nothing is renamed, though the new locale is still recorded.
            if (LaunchManager.getInstance().isLoaded()) {
                LaunchManager.getInstance().updateLanguage(this);
            }
        }
    }
}
