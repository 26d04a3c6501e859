/*
 * Describes one desktop entry (an app activity, a pinned shortcut or a folder of nested entries)
 * and carries it between storage and the screen. The fields are plain bean properties, so fastjson
 * can rebuild an entry through the no-argument constructor and setters, while getters marked
 * serialize = false stay out of the JSON. Display code asks getDrawable, getName and getSpeakText
 * what to show and speak, and onLanguageChanged refreshes names from the static resource tables.
 * launch dispatches on the type: apps go through launchApp, folders open a sub-desktop, and
 * shortcuts use the platform shortcut service or a parsed intent URI.
 */
package com.elvator.desktop.bean;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.UserHandle;
import android.os.UserManager;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.elvator.common.DeviceConfig;
import com.elvator.common.SpeakManager;
import com.elvator.desktop.AppUtils;
import com.elvator.desktop.DesktopApplication;
import com.elvator.desktop.HomeChecker;
import com.elvator.desktop.LaunchManager;
import com.elvator.desktop.kc.R;
import com.elvator.lockscreen.SubDesktop;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.tools.tasks.AppDownloadAndInstallTask;

import java.io.File;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class LaunchItem {

    /**
     * Chooses the branch taken by launch, getDrawable, isValid and getSpeakText; the constructors
     * set it, and after JSON loading it comes from setType.
     */
    LauncheType type;
    String name;
    /**
     * Separate label for the owning application; it is preferred over name in the not-installed
     * dialog and refreshed from appNameStringMap for a few packages.
     */
    String appName;
    String packageName;
    /**
     * For App entries this holds a fully qualified activity class, or a pseudo key such as
     * native_home or enterHelpsFragment that launch handles specially. For folders it may instead
     * hold a key such as Folder_utilities, used only to look up a translated name.
     */
    String activityClassName;
    /**
     * Base64-encoded bitmap bytes of a shortcut icon, decoded by getDrawable; an empty string
     * counts as missing.
     */
    String iconBase64;
    /**
     * On API 26 and later, launch reads this as JSON with intent.launch and userHandle keys,
     * unless it hands the whole string to a helper package; below API 26 it is parsed directly as
     * an intent URI.
     */
    String shortcutInfo;
    /**
     * Children of a Folder entry; it stays null for apps and shortcuts, which makes addLaunchItem
     * a no-op on them.
     */
    List<LaunchItem> launchItems;

    /**
     * Used by fastjson, which fills the fields through the setters afterwards.
     */
    public LaunchItem(){
    }
    /**
     * Builds an App entry; a relative activity name is expanded against the package so that
     * drawableMap and stringMap lookups by full class name can match.
     */
    public LaunchItem(String name, String packageName, String activityClassName) {
        type = LauncheType.App;
        this.name = name;
        this.packageName = packageName;
        this.activityClassName = this.getFullActivityName(packageName, activityClassName);
    }

    /**
     * Builds an App entry the same way as the three-argument form.
     */
    public LaunchItem(String name, String packageName, String activityClassName, int iconResId) {
        type = LauncheType.App;
        this.name = name;
        this.packageName = packageName;
        this.activityClassName = this.getFullActivityName(packageName, activityClassName);
    }

    /**
     * Builds a shortcut entry; activityClassName stays null, so getDrawableId returns -1 and the
     * stringMap lookup in onLanguageChanged cannot match it.
     */
    public LaunchItem(String name, String packageName, String iconBase64, String shortcutInfo) {
        type = LauncheType.ShorCut;
        this.name = name;
        this.packageName = packageName;
        this.iconBase64 = iconBase64;
        this.shortcutInfo = shortcutInfo;
    }

    /**
     * App entry that also records an application label, shown when the user is offered to install
     * a missing app.
     */
    public LaunchItem(String appName, String name, String packageName, String activityClassName, int iconResId) {
        type = LauncheType.App;
        this.appName = appName;
        this.name = name;
        this.packageName = packageName;
        this.activityClassName = this.getFullActivityName(packageName, activityClassName);
    }

    /**
     * Folder whose activityClassName serves as a translation key for its name through stringMap,
     * for example Folder_office_life.
     */
    public LaunchItem(String name, String activityClassName, List<LaunchItem> launchItems) {
        type = LauncheType.Folder;
        this.name = name;
        this.activityClassName = activityClassName;
        this.launchItems = launchItems;
    }


    /**
     * Folder without a key, so onLanguageChanged leaves its name as given.
     */
    public LaunchItem(String name, List<LaunchItem> launchItems) {
        type = LauncheType.Folder;
        this.name = name;
        this.launchItems = launchItems;
    }

    /**
     * Resolves the component used for starting the entry and for looking up its icon and label.
     * The notification-center entry of this desktop is redirected to an activity in the phone app
     * package, so every caller sees that target instead of the local class.
     */
    private ComponentName getComponentName(Context context) {
        if (isDMMsg()) {
            return new ComponentName("com.elvator.phoneapp.kc", "com.elvator.phoneapp.notificationcenter.NotificationCenterActivity");
        } else {
            return new ComponentName(packageName, activityClassName);
        }
    }

    // Relative activity names (starting with ".") are resolved against the package name
    private String getFullActivityName(String packageName, String activityName) {
        // For example, package "com.elvator.clock" and ".ClockActivity" give
        // "com.elvator.clock.ClockActivity". Null and already-full names come back unchanged.
        if (activityName != null && activityName.startsWith(".")) {
            return packageName + activityName;
        }
        return activityName;
    }

    /**
     * Only App items can match. The package must start with com. or cn., then dm, elvator or
     * dmrjkj, then a dot and at least one more character. So "cn.dm.x" matches, but "com.elvator"
     * alone does not.
     */
    private boolean isDMApp() {
        switch (type) {
            case App:
                if (!TextUtils.isEmpty(packageName)) {
                    return Pattern.matches("^(com|cn)\\.(dm|elvator|dmrjkj)\\..+$", packageName);
                }
                break;
            case Folder:
            case ShorCut:
            default:
                break;

        }
        return false;
    }

    /**
     * Starts the entry's component. When starting fails, packages matching isDMApp or the
     * remote-support package get an offer to download the app. One device-manager package falls
     * back to an action intent, and any other failure is rethrown to the caller.
     */
    private void launchApp(final Activity activity) {
        try {
            Intent intent = new Intent();
            ComponentName componentName = getComponentName(activity);
            intent.setComponent(componentName);
            // Activities of other packages get the launcher action, category and a new task;
            // entries inside this desktop's own package start as a plain explicit intent in the
            // current task.
            if (!TextUtils.equals(activity.getPackageName(), packageName)) {
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // The first check uses componentName rather than packageName, so the redirected
                // notification center also counts here. For these packages the old task is
                // cleared, and the app opens at its root instead of where it was left.
                if (TextUtils.equals("com.elvator.phoneapp.kc", componentName.getPackageName())
                        || TextUtils.equals("com.elvator.phonepackage.kc", packageName)
                        || TextUtils.equals("com.elvator.toolbox.kc", packageName)
                ) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
            }
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            if (isDMApp() || TextUtils.equals("com.teamviewer.quicksupport.market", packageName)) {
                String app;
                // Picks the label for the dialog: the translated toolbox name, else appName, else
                // the entry name, so a missing appName still yields a readable label.
                if (TextUtils.equals("com.elvator.toolbox.kc", packageName)) {
                    app = activity.getString(R.string.toolbox);
                } else if (TextUtils.isEmpty(appName)) {
                    app = name;
                } else {
                    app = appName;
                }
                // The download starts only if the user confirms; the callback captures activity,
                // packageName and app for the install task.
                ConfirmDialog.open(activity, activity.getString(R.string.app_not_installed_w, app), installMe -> {
                    if (installMe) {
                        AppDownloadAndInstallTask.execute(activity, packageName, app);
                    }
                });
            } else if (TextUtils.equals(packageName, "com.hihonor.devicemanager")) {
                activity.startActivity(new Intent("hihonor.intent.action.PHONE_MANAGER"));
            } else {
                throw e;
            }
        }
    }

    /**
     * Only folders have a list; for other entries the call does nothing.
     */
    public void addLaunchItem(LaunchItem launchItem) {
        if (launchItems != null) {
            launchItems.add(launchItem);
        }
    }

    public String getActivityClassName() {
        return activityClassName;
    }

    /**
     * Locates the installed APK by resolving the explicit activity, so packageName and
     * activityClassName must both be set and the activity must resolve.
     */
    public File getApkFile(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent();
        intent.setClassName(packageName, activityClassName);
        ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.GET_INTENT_FILTERS);
        String sourceDir = info.activityInfo.applicationInfo.sourceDir;
        return new File(sourceDir);
    }

    public String getAppName() {
        return appName;
    }

    /**
     * Maps a full activity class name, or a pseudo key such as native_home, to a bundled icon.
     * When a class is absent, getDrawableId returns -1 and getDrawable asks the package manager
     * instead.
     */
    private static final Map<String, Integer> drawableMap = new HashMap<String, Integer>();
    static {
        drawableMap.put("com.elvator.phonepackage.PhoneCallActivity", R.drawable.phone);
        drawableMap.put("com.elvator.phonepackage.SmsActivity", R.drawable.sms);
        drawableMap.put("com.elvator.phonepackage.CallHistoryActivity", R.drawable.calllog);
        drawableMap.put("com.elvator.phonepackage.ContactActivity", R.drawable.contacts);
        drawableMap.put("com.elvator.settings.SystemSettingActivity", R.drawable.settings);
        drawableMap.put("com.elvator.market.AppMarket", R.drawable.market);
        drawableMap.put("com.elvator.filemanager.FileManagerActivity", R.drawable.filemanager);
        drawableMap.put("com.elvator.music.MusicList", R.drawable.music);
        drawableMap.put("com.elvator.book.BookList", R.drawable.books);
        drawableMap.put("com.elvator.browser.BrowserActivity", R.drawable.browser);
        drawableMap.put("com.elvator.dmvoice.MainActivity", R.drawable.voice);
        drawableMap.put("com.elvator.desktop.AppList", R.drawable.appsmanager);
        drawableMap.put("com.elvator.calendar.view.MainActivity", R.drawable.calendar);

        drawableMap.put("com.dmrjkj.dmlive.module.main.MainActivity", R.drawable.life);
        drawableMap.put("com.elvator.dmshop.MainActivity", R.drawable.shop);
        drawableMap.put("com.elvator.clock.ClockActivity", R.drawable.clock);
        drawableMap.put("com.elvator.rmbread.MainActivity", R.drawable.kankan);
        drawableMap.put("com.dm.dmmapnavigation.ui.activity.NewFlushActivity", R.drawable.chuxing);
        drawableMap.put("com.elvator.stock.DMStock", R.drawable.stocks);
        drawableMap.put("com.elvator.dmmassageassistant.MainActivity", R.drawable.dmmassageassistant);
        drawableMap.put("com.elvator.calculator.CalculatorSimple", R.drawable.calculator);
        drawableMap.put("com.dmrjkj.augury.module.login.LoginActivity", R.drawable.augury);
        drawableMap.put("com.elvator.accounting.AccountingMainActivity", R.drawable.accounting);
        drawableMap.put("com.elvator.notepad.Notepad", R.drawable.notepad);
        drawableMap.put("com.elvator.cloud.MainActivity", R.drawable.cloud);
        drawableMap.put("com.elvator.news.News", R.drawable.news);
        drawableMap.put("com.elvator.recorder.RecorderActivity", R.drawable.audiorecorder);
        drawableMap.put("com.dmrjkj.group.modules.login.LoadingActivity", R.drawable.dmq);
        drawableMap.put("com.android.fmradio.FmRadioActivity", R.drawable.fmradio);
        drawableMap.put("com.elvator.remotecontroller.MainActivity", R.drawable.remotecontrol);
        drawableMap.put("com.elvator.game.LoginActivity", R.drawable.chesscard);
        drawableMap.put("com.elvator.push.PushMsgActivity", R.drawable.dmmsg);
        drawableMap.put("native_home", R.drawable.native_home);
        drawableMap.put("com.elvator.lockscreen.LockScreenHiddenActivity", R.drawable.lockscreen);
        drawableMap.put("com.elvator.dmaudioeditor.MainActivity", R.drawable.dmaudioeditor);
        drawableMap.put("com.elvator.toolbox.MainActivity", R.drawable.toolbox);
        drawableMap.put("com.elvator.financial.MainActivity", R.drawable.financial);
        drawableMap.put("com.elvator.texttoaudio.MainActivity", R.drawable.texttoaudio);
        drawableMap.put("enterHelpsFragment", R.drawable.help);

        drawableMap.put("com.teamviewer.quicksupport.ui.QSActivity", R.drawable.teemviewer);

    }

    /**
     * Maps activity class names and folder keys to translated display names; onLanguageChanged
     * consults it before falling back to the installed app label.
     */
    private static final Map<String, Integer> stringMap = new HashMap<String, Integer>();

    static {
        stringMap.put("com.elvator.phonepackage.PhoneCallActivity", R.string.phonecall);
        stringMap.put("com.elvator.phonepackage.SmsActivity", R.string.sms);
        stringMap.put("com.elvator.phonepackage.CallHistoryActivity", R.string.history);
        stringMap.put("com.elvator.phonepackage.ContactActivity", R.string.contact);
        stringMap.put("com.elvator.settings.SystemSettingActivity", R.string.settings);
        stringMap.put("com.elvator.market.AppMarket", R.string.appmarket);
        stringMap.put("com.elvator.filemanager.FileManagerActivity", R.string.filemanager);
        stringMap.put("com.elvator.music.MusicList", R.string.music);
        stringMap.put("com.elvator.book.BookList", R.string.reader);
        stringMap.put("com.elvator.browser.BrowserActivity", R.string.browser);
        stringMap.put("com.elvator.dmvoice.MainActivity", R.string.dmvoice);
        stringMap.put("com.elvator.desktop.AppList", R.string.sysapps);
        stringMap.put("com.elvator.calendar.view.MainActivity", R.string.calendar);

        stringMap.put("com.elvator.clock.ClockActivity", R.string.timer);
        stringMap.put("com.elvator.rmbread.MainActivity", R.string.rmbread);
        stringMap.put("com.dm.dmmapnavigation.ui.activity.NewFlushActivity", R.string.navigator);
        stringMap.put("com.elvator.calculator.CalculatorSimple", R.string.calculator);
        stringMap.put("com.elvator.notepad.Notepad", R.string.notepad);
        stringMap.put("com.elvator.recorder.RecorderActivity", R.string.recorder);
        stringMap.put("com.android.fmradio.FmRadioActivity", R.string.fmradio);
        stringMap.put("com.elvator.remotecontroller.MainActivity", R.string.remotecontroller);
        stringMap.put("com.elvator.push.PushMsgActivity", R.string.notification_center);
        stringMap.put("native_home", R.string.native_desktop);
        stringMap.put("com.elvator.lockscreen.LockScreenHiddenActivity", R.string.lockscreen);
        stringMap.put("com.elvator.toolbox.MainActivity", R.string.toolbox);
        stringMap.put("com.elvator.financial.MainActivity", R.string.financial);
        stringMap.put("com.elvator.texttoaudio.MainActivity", R.string.texttoaudio);
        stringMap.put("enterHelpsFragment", R.string.user_manual);

        stringMap.put("Folder_utilities", R.string.utilities);
        stringMap.put("Folder_office_life", R.string.office_life);

    }

    /**
     * Translated application labels keyed by package name, which onLanguageChanged writes into
     * appName for App entries.
     */
    private static final Map<String, Integer> appNameStringMap = new HashMap<>();

    static {
        appNameStringMap.put("com.elvator.phonepackage.kc", R.string.identify_communicat);
        appNameStringMap.put("com.elvator.phoneapp.kc", R.string.phoneapp);
        appNameStringMap.put("com.elvator.toolbox.kc", R.string.toolbox);
    }

    public String getIconBase64() {
        return iconBase64;
    }

    public List<LaunchItem> getLaunchItems() {
        return launchItems;
    }

    public String getName() {
        return name;
    }

    /**
     * For folders the localized folder string is appended directly after name, with no separator
     * added here; other types return the bare name.
     */
    public String getNameWithType() {
        String nameWithType;
        if (type == LauncheType.Folder) {
            nameWithType = name + DesktopApplication.getInstance().getString(R.string.folder);
        } else {
            nameWithType = name;
        }
        return nameWithType;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getShortcutInfo() {
        return shortcutInfo;
    }

    /**
     * For a folder with a list, formats folder_desc with the name and child count, so three
     * children pass the number 3. Apps, shortcuts and a folder whose list is null speak just the
     * name.
     */
    @JSONField(serialize = false)
    public String getSpeakText() {
        switch (type) {
            case Folder:
                if (launchItems != null) {
                    return DesktopApplication.getInstance().getString(
                            R.string.folder_desc, name, launchItems.size());
                }
                break;
            case App:
            case ShorCut:
            default:
                break;
        }
        return name;
    }

    public LauncheType getType() {
        return type;
    }

    public boolean isApp() {
        return type == LauncheType.App;
    }

    /**
     * Returns false only for phone-app entries whose activity ends with one of the four listed
     * suffixes. Every other entry returns true, including a phone-app entry with a null activity.
     */
    public boolean isAppInfoViewable() {
        boolean viewable = true;
        if (isPhoneApp() && activityClassName != null) {
            if (activityClassName.endsWith(".SystemSettingActivity")
                    || activityClassName.endsWith(".AppMarket")
                    || activityClassName.endsWith(".MainActivity")
                    || activityClassName.endsWith(".ClockActivity")
                    ) {
                viewable = false;
            }
        }
        return viewable;
    }

    /**
     * True only for this desktop's own notification-center activity, matched by package and class
     * suffix; getComponentName uses it to redirect the launch.
     */
    public boolean isDMMsg() {
        if (TextUtils.equals(DesktopApplication.getInstance().getPackageName(), packageName)
                && activityClassName != null
                && activityClassName.endsWith(".PushMsgActivity")
        ) {
            return true;
        }
        return false;
    }

    public boolean isElvatorApp() {
        // A plain prefix check; unlike isDMApp, it applies to every entry type, shortcuts
        // included.
        if (!TextUtils.isEmpty(packageName)) {
            return packageName.startsWith("com.elvator.");
        }
        return false;
    }

    /**
     * The notification center and the app list of this desktop package return false; every other
     * entry, including shortcuts and folders, returns true.
     */
    public boolean isEditable() {
        if (TextUtils.equals(DesktopApplication.getInstance().getPackageName(), packageName)
                && activityClassName != null) {
            if (activityClassName.endsWith(".PushMsgActivity")
                    || activityClassName.endsWith(".AppList")
                    ) {
                return false;
            }
        }
        return true;
    }

    public boolean isFolder() {
        return type == LauncheType.Folder;
    }

    @JSONField(serialize = false)
    public boolean isNativeHome() {
        return TextUtils.equals(packageName, DesktopApplication.getInstance().getPackageName())
                && TextUtils.equals(activityClassName, "native_home");
    }

    public boolean isPhoneApp() {
        return TextUtils.equals("com.elvator.phoneapp.kc", packageName);
    }

    public boolean isShortcut() {
        return type == LauncheType.ShorCut;
    }

    /**
     * True for toolbox-package entries other than its main activity, that is, entries pointing at
     * individual tools.
     */
    public boolean isToolBoxApp() {
        return TextUtils.equals("com.elvator.toolbox.kc", packageName)
                && !TextUtils.equals("com.elvator.toolbox.MainActivity", activityClassName);
    }

    /**
     * Apps and shortcuts are valid only while their package is installed; folders are always
     * valid, even when empty.
     */
    public boolean isValid(Context context) {
        switch (type) {
            case App:
            case ShorCut:
                return DeviceConfig.isInstalled(context, packageName);
            case Folder:
                return true;
            default:
                return true;
        }
    }

    /**
     * URISyntaxException can only come from the shortcut branches, where shortcutInfo or its
     * intent.launch value is parsed as an intent URI.
     */
    public void launch(Activity activity) throws URISyntaxException {
        switch (type) {
            case App:
                if (isNativeHome()) {
                    SpeakManager.getInstance().speak(activity.getString(R.string.enter_the_system_na));
                    AppUtils.launchHomeApp(activity);
                } else if (TextUtils.equals(activityClassName, "enterHelpsFragment")) {
                    Intent intent = new Intent();
                    intent.setClassName(packageName, "com.elvator.settings.SystemSettingActivity");
                    intent.putExtra(activityClassName, true);
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                } else {
                    launchApp(activity);
                }
                break;
            case Folder:
                // An empty folder is announced and removed from the desktop instead of being
                // opened.
                if (launchItems.isEmpty()) {
                    SpeakManager.getInstance().speakQueued(activity.getString(
                            R.string.folder_is_empty_de));
                    LaunchManager.getInstance().removeItem(this);
                } else {
                    SubDesktop.startFolder(activity, this);
                }
                break;
            case ShorCut:
                // From API 26, shortcuts are started through LauncherApps using the stored JSON;
                // older ones are plain intent URIs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // When the manufacturer string matches and the helper package
                    // com.elvator.desktopshell is installed, the raw shortcutInfo is passed to it
                    // with request code 2, and the helper starts the shortcut.
                    if ("HUAWEI".equals(Build.MANUFACTURER) && DeviceConfig.isInstalled(activity, "com.elvator.desktopshell")) {
                        Intent internalIntent = new Intent("com.elvator.pm.action.startshortcut");
                        internalIntent.setPackage("com.elvator.desktopshell");
                        internalIntent.putExtra("shortcutInfo", shortcutInfo);
                        internalIntent.putExtra("packageName", packageName);
                        activity.startActivityForResult(internalIntent, 2);
                    } else {
                        // Reads the shortcut id from the shortcut_id extra of the intent.launch
                        // URI and the user from the stored serial number, then asks LauncherApps
                        // to start it with an empty rectangle and empty options.
                        JSONObject jsonObject = JSON.parseObject(shortcutInfo);
                        Intent rawIntent = Intent.parseUri(jsonObject.getString("intent.launch"), 0);
                        UserHandle userHandle = ((UserManager) activity.getSystemService(Context.USER_SERVICE)).getUserForSerialNumber(jsonObject.getLongValue("userHandle"));
                        String shortcutIdString = rawIntent.getStringExtra("shortcut_id");
                        LauncherApps launcherApps = (LauncherApps) activity.getSystemService(Context.LAUNCHER_APPS_SERVICE);
                        Bundle options = new Bundle();
                        Rect rt = new Rect();
                        launcherApps.startShortcut(packageName, shortcutIdString, rt, options, userHandle);
                    }
                } else {
                    // A legacy shortcut carries its own intent. NEW_TASK lets it start outside the
                    // desktop's task, and CLEAR_TOP brings an existing instance forward by
                    // clearing the activities above it.
                    Intent intent = Intent.parseUri(shortcutInfo, 0);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                }
                break;
        }
    }

    /**
     * Refreshes translated text after a locale change. appName is set from appNameStringMap first.
     * A name found in stringMap then wins and ends the method, which is how keyed folders and
     * built-in entries get their names. Otherwise an App entry takes the label of its resolved
     * activity: if several results belong to the package the last one wins, and if none do the old
     * name stays.
     */
    public void onLanguageChanged(Context context) {
        if (type == LauncheType.App && packageName != null && appNameStringMap.containsKey(packageName)) {
            appName = context.getString(appNameStringMap.get(packageName));
        }
        if (type == LauncheType.Folder || type == LauncheType.App) {
            if (activityClassName != null && stringMap.containsKey(activityClassName)) {
                name = context.getString(stringMap.get(activityClassName));
                return;
            }
        }
        if (type == LauncheType.App && packageName != null && activityClassName != null) {
            PackageManager packageManager = context.getPackageManager();
            Intent intent = new Intent();
            // Going through getComponentName makes the label follow the notification-center
            // redirect, just as launching does.
            intent.setComponent(getComponentName(context));
            List<ResolveInfo> appInfos = packageManager.queryIntentActivities(intent, 0);
            for (ResolveInfo appInfo : appInfos) {
                if (appInfo.activityInfo.packageName.equals(packageName)) {
                    name = appInfo.loadLabel(packageManager).toString();
                }
            }
        }
    }

    /**
     * Unlike the constructors, this stores the name as given, without expanding a leading dot.
     */
    public void setActivityClassName(String activityClassName) {
        this.activityClassName = activityClassName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setIconBase64(String iconBase64) {
        this.iconBase64 = iconBase64;
    }

    public void setLaunchItems(List<LaunchItem> launchItems) {
        this.launchItems = launchItems;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setShortcutInfo(String shortcutInfo) {
        this.shortcutInfo = shortcutInfo;
    }

    public void setType(LauncheType type) {
        this.type = type;
    }

    @JSONField(serialize = false)
    public Drawable getDrawable(Context context) {
        int resId;
        switch (type) {
            case App: {
                resId = getDrawableId();
                if (resId != -1) {
                    return HomeChecker.loadDrawable(context, resId);
                } else {
                    PackageManager pm = context.getPackageManager();
                    try {
                        return pm.getActivityIcon(getComponentName(context));
                    } catch (Exception e) {
                        e.printStackTrace();
                        try {
                            return pm.getApplicationIcon(packageName);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            resId = R.drawable.androidapp;
                        }
                    }
                }
                break;
            }
            case Folder:
                resId = R.drawable.folder;
                break;
            case ShorCut: {
                if (!TextUtils.isEmpty(iconBase64)) {
                    byte[] decode = Base64.decode(iconBase64, Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
                    return new BitmapDrawable(bitmap);
                } else {
                    resId = R.drawable.androidapp;
                }
            }
            break;
            default:
                resId = R.drawable.androidapp;
        }
        return HomeChecker.loadDrawable(context, resId);
    }

    @JSONField(serialize = false)
    public int getDrawableId() {
        if (activityClassName != null) {
            Integer result = drawableMap.get(activityClassName);
            return result == null ? -1 : result;
        }
        return -1;
    }
}
