/*
 * Keeps launcher entries in step with app installs and removals. handlePackageChange reads the
 * package from the data URI and skips this app's own package and replacing broadcasts. It then
 * adds an entry for each launcher activity of an added package, or removes a removed package's
 * entries, and saves and notifies. onReceive does not call it; onReceive only copies the list
 * theme into the system setting ListTouchFormSet when the theme-changed broadcast arrives.
 */
package com.elvator.desktop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.text.TextUtils;

import com.elvator.common.DeviceUtil;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.SpeakManager;
import com.elvator.desktop.kc.R;

import java.util.List;

public class AppInstallUninstallReceiver extends BroadcastReceiver {

    public static void handlePackageChange(Context context, Intent intent) {
        final String action = intent.getAction();
        String dataString = intent.getDataString();
        if (TextUtils.isEmpty(dataString)) {
            return;
        }
        // A data string such as package:com.example splits into package and com.example, giving
        // com.example. A string without a colon gives null, and the method returns.
        String[] split = dataString.split(":");
        String packageName = split != null && split.length >= 2 ? split[1] : null;
        if (packageName == null) {
            return;
        }
        if (TextUtils.equals(packageName, context.getPackageName())) {
            return;
        }
        // During an app update, Android sends removed and added broadcasts with EXTRA_REPLACING
        // set. Skipping them keeps existing entries in place.
        if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            return;
        }

        if (Intent.ACTION_PACKAGE_ADDED.equals(action) || TextUtils.equals(action, "com.elvator.action.PACKAGE_ADDED")) {
            addAppShortcuts(context, packageName);
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action) || TextUtils.equals(action, "com.elvator.action.PACKAGE_REMOVED")) {
            removeAppShortcuts(context, packageName);
        }
        // Once the filters pass, this save runs for any action, including ones that matched
        // neither branch.
        LaunchManager.getInstance().saveAndNotify(context);
    }

    private static void addAppShortcuts(Context context, final String packageName) {

        // Nothing is added before setup is done.
        if (!AppUtils.isSetupDone())
            return;

        // The remote controller app gets no entry when the device is a special model and
        // DeviceUtil reports it enabled.
        if (TextUtils.equals(packageName, "com.elvator.remotecontroller")) {
            if (AppUtils.isSpecialModel() && DeviceUtil.isEnabled(context)) {
                return;
            }
        }

        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN).setPackage(packageName).addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, 0);
        for (ResolveInfo resInfo : resolveInfoList) {
            // Only activities of the package itself are kept. Each launcher activity gets its own
            // entry.
            if (!resInfo.activityInfo.packageName.equals(packageName)) {
                continue;
            }
            String className = resInfo.activityInfo.name;
            String title = resInfo.loadLabel(packageManager).toString();

            int pageNumber = LaunchManager.getInstance().addAppIfAbsent(title, packageName, className);
            // A result of -1 gives no page, so nothing is spoken for that activity.
            if (pageNumber != -1) {
                SpeakManager.getInstance().speakNow(title + context.getString(R.string.shortcut_successful)
                        + LaunchManager.getInstance().getPageName(pageNumber));
            }
        }
    }

    private static void removeAppShortcuts(Context context, String packageName) {

        LaunchManager.getInstance().removePackage(context, packageName);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (TextUtils.equals("com.elvator.action.notifythemechanged",intent.getAction())){
            // Any Throwable, such as a failure to write system settings, is swallowed, so the
            // broadcast never crashes the receiver.
            try {
                int theme = ListTouchFormActivity.getListTheme(context);
                Settings.System.putInt(context.getContentResolver(),"ListTouchFormSet",theme);
            }catch (Throwable e){
            }
        }
    }
}
