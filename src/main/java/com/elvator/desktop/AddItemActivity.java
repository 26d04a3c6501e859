/*
 * A transparent, untitled activity that handles launcher pin requests. It reads the PinItemRequest
 * from the intent and turns a shortcut request into a LaunchItem. The item holds the label, a
 * Base64 PNG icon, and JSON with the launch-intent URI and the user serial number. The item is
 * added through LaunchManager and its page is announced. When the action is the desktopshell
 * PIN_SHORTCUT, it sets RESULT_OK and later opens the shell's confirm screen. Otherwise it pins
 * the shortcut through LauncherApps, accepts the request, and opens its own launcher and then the
 * target app. unpinShortcut reverses this from the stored JSON.
 */
package com.elvator.desktop;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.UserHandle;
import android.os.UserManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Window;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvator.common.DeviceConfig;
import com.elvator.common.SpeakManager;
import com.elvator.desktop.bean.LaunchItem;
import com.elvator.desktop.kc.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class AddItemActivity extends Activity {

    /**
     * This is set in onCreate before addShortcutItem reads it. It is true only for the
     * desktopshell PIN_SHORTCUT action.
     */
    private boolean fromPinShortcut;

    private LauncherApps.PinItemRequest getPinItemRequest(Intent intent) {

        // A missing extra, or one of another type, gives null. onCreate treats null as nothing to
        // handle and finishes.
        Object extra = intent.getParcelableExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST);

        return extra instanceof LauncherApps.PinItemRequest ? (LauncherApps.PinItemRequest) extra : null;
    }

    private static List<ShortcutInfo> queryShortcuts(Context context, int flags, String packageName, ComponentName componentName, List<String> ids, UserHandle userHandle) {

        LauncherApps.ShortcutQuery query = new LauncherApps.ShortcutQuery();
        query.setQueryFlags(flags);
        // Package, activity and ids are applied only with a package. With a null package, only the
        // flags filter the query.
        if (packageName != null) {
            query.setPackage(packageName);
            query.setActivity(componentName);
            query.setShortcutIds(ids);
        }
        List<ShortcutInfo> shortcuts = null;
        // Any exception while getting the service or querying is swallowed, so callers receive
        // null.
        try {
            LauncherApps launcherApps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
            shortcuts = launcherApps.getShortcuts(query, userHandle);
        } catch (Exception ignored) {
        }

        return shortcuts;
    }

    /**
     * Lists the shortcuts already pinned for the package. It returns null on failure.
     */
    public static List<ShortcutInfo> getPinnedShortcuts(Context context, String packageName, UserHandle userHandle) {

        return queryShortcuts(context, LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED, packageName, null, null, userHandle);
    }

    /**
     * This needs a non-null list. Both callers run it inside try blocks that catch the exception
     * thrown when a query failed.
     */
    private static List<String> getShortcutIds(List<ShortcutInfo> shortcutInfos) {

        List<String> ids = new ArrayList<>(shortcutInfos.size());
        for (ShortcutInfo info : shortcutInfos) {
            ids.add(info.getId());
        }
        return ids;
    }

    public static void unpinShortcut(Context context, LaunchItem launchItem) {

        if (launchItem == null) {
            return;
        }
        // Unpinning applies only on API 26 (O) and above, and only to items stored as shortcuts.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        if (!launchItem.isShortcut()) {
            return;
        }

        try {
            JSONObject shortcutInfo = JSON.parseObject(launchItem.getShortcutInfo());
            String packageName = launchItem.getPackageName();
            // These keys are the ones addShortcutItem writes: the launch intent as a URI string
            // and the user serial number.
            String intentUri = shortcutInfo.getString("intent.launch");
            long userSerialNumber = shortcutInfo.getLongValue("userHandle");
            // On HUAWEI devices with desktopshell installed, the package, URI and serial number
            // are handed to the shell's service, and nothing is unpinned here.
            if ("HUAWEI".equals(Build.MANUFACTURER) && DeviceConfig.isInstalled(context, "com.elvator.desktopshell")) {
                Intent intent = new Intent("com.elvator.desktop.action.UNPIN_SHORTCUT");
                intent.setPackage("com.elvator.desktopshell");
                intent.putExtra("packageName", packageName);
                intent.putExtra("intentUriStr", intentUri);
                intent.putExtra("userSerialNumber", userSerialNumber);
                context.startService(intent);
                return;
            }
            Intent intent = Intent.parseUri(intentUri, 0);
            UserHandle userHandle = ((UserManager) context.getSystemService(Context.USER_SERVICE)).getUserForSerialNumber(userSerialNumber);
            // The shortcut id comes back from the shortcut_id extra that addShortcutItem put into
            // the launch intent.
            String id = intent.getStringExtra("shortcut_id");
            List<ShortcutInfo> shortcutInfos = getPinnedShortcuts(context, packageName, userHandle);
            List<String> shortcutIds = getShortcutIds(shortcutInfos);
            // pinShortcuts replaces the whole pinned set for the package. Passing the current list
            // without this id therefore unpins only this shortcut.
            shortcutIds.remove(id);
            ((LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE)).pinShortcuts(packageName, shortcutIds, userHandle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void pinShortcutToLauncher(ShortcutInfo shortcutInfo) {

        String packageName = shortcutInfo.getPackage();
        String shortcutId = shortcutInfo.getId();
        UserHandle userHandle = shortcutInfo.getUserHandle();
        try {
            // A failed query gives null, which fails here like a failed pin.
            List<ShortcutInfo> shortcutInfos = getPinnedShortcuts(this, packageName, userHandle);
            List<String> shortcutIds = getShortcutIds(shortcutInfos);
            // pinShortcuts is not cumulative, so the new id is appended to the ids already pinned
            // before the full list is passed.
            shortcutIds.add(shortcutId);
            LauncherApps launcherApps = (LauncherApps) getSystemService(Context.LAUNCHER_APPS_SERVICE);
            launcherApps.pinShortcuts(packageName, shortcutIds, userHandle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false with nothing saved when the package is empty, the id equals
     * "<package>.launcher", or the package is com.elvator.phoneapp.kc. The icon is stored as
     * Base64 PNG, or as an empty string if getIcon could not be read.
     */
    private boolean addShortcutItem(Context context, ShortcutInfo shortcutInfo) {

        // String.valueOf turns a null label into the text "null" instead of throwing.
        String title = String.valueOf(shortcutInfo.getShortLabel());

        // getIcon is looked up by reflection; the icon stays null when that fails
        Icon icon = null;
        try {
            Method getIconMethod = ShortcutInfo.class.getMethod("getIcon");
            icon = (Icon) getIconMethod.invoke(shortcutInfo);
        } catch (Exception ignored) {
        }
        String base64Icon;
        if (icon != null) {
            byte[] data = iconToBytes(icon);
            base64Icon = Base64.encodeToString(data, 0, data.length, Base64.DEFAULT);
        } else {
            base64Icon = "";
        }

        // These checks run after the icon is encoded. Any of them returns false before the
        // LaunchItem is built or saved.
        String shortcutInfoPackage = shortcutInfo.getPackage();
        if (TextUtils.isEmpty(shortcutInfoPackage)) {
            return false;
        }
        if (TextUtils.equals(shortcutInfo.getId(), shortcutInfoPackage + ".launcher")) {
            return false;
        }
        if (TextUtils.equals(shortcutInfoPackage, "com.elvator.phoneapp.kc")) {
            return false;
        }

        // The launch intent uses the launcher3 DEEP_SHORTCUT category and carries the shortcut id.
        // It is stored as a URI so unpinShortcut can parse it back.
        Intent intentToLaunch = new Intent(Intent.ACTION_MAIN)
                .addCategory("com.android.launcher3.DEEP_SHORTCUT")
                .setComponent(shortcutInfo.getActivity())
                .setPackage(shortcutInfo.getPackage())
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                .putExtra("shortcut_id", shortcutInfo.getId());

        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        JSONObject info = new JSONObject();
        info.put("intent.launch", intentToLaunch.toUri(0));
        // The user is stored as a serial number, a long that fits JSON. unpinShortcut turns it
        // back into a UserHandle with getUserForSerialNumber.
        info.put("userHandle", userManager.getSerialNumberForUser(shortcutInfo.getUserHandle()));

        LaunchItem launchItem = new LaunchItem(title, shortcutInfoPackage, base64Icon, info.toJSONString());

        // addItem returns the page the item landed on. That page's name finishes the spoken
        // confirmation.
        int pageNumber = LaunchManager.getInstance().addItem(launchItem);
        SpeakManager.getInstance().speak(title + getString(R.string.shortcut_successful_1) + LaunchManager.getInstance().getPageName(pageNumber));
        LaunchManager.getInstance().saveAndNotify(this);
        // On the shell path, nothing is pinned here. RESULT_OK is set, and 1000 ms later the
        // shell's AddItemActivity is started with the confirm-pin action on a new, cleared task.
        if (fromPinShortcut) {
            setResult(RESULT_OK);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    try {
                        Intent intent = new Intent(LauncherApps.ACTION_CONFIRM_PIN_SHORTCUT);
                        intent.setClassName("com.elvator.desktopshell", "com.elvator.desktopshell.AddItemActivity");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } catch (Exception ignored) {
                    }

                }
            }, 1000);
        } else {
            // On the direct path, the shortcut is pinned here, and onCreate then accepts the
            // request.
            pinShortcutToLauncher(shortcutInfo);
        }
        return true;
    }

    /**
     * The drawable is drawn at its intrinsic size. A non-opaque drawable uses ARGB_8888 and an
     * opaque one uses RGB_565.
     */
    private byte[] iconToBytes(Icon icon) {

        Drawable iconDrawable = icon.loadDrawable(this);
        Bitmap bitmap = Bitmap.createBitmap(iconDrawable.getIntrinsicWidth(), iconDrawable
                .getIntrinsicHeight(), iconDrawable.getOpacity() != PixelFormat.OPAQUE ?
                Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        iconDrawable.setBounds(0, 0, iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight());
        iconDrawable.draw(canvas);
        // This is only the starting buffer capacity. A 48 by 48 icon gives 48 * 48 * 4 = 9216
        // bytes, and the PNG output is usually smaller.
        int size = bitmap.getWidth() * bitmap.getHeight() * 4;

        ByteArrayOutputStream buffer = new ByteArrayOutputStream(size);

        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, buffer);
            buffer.flush();
            buffer.close();

            return buffer.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            // The bitmap is recycled in finally whether compress succeeded or threw.
            bitmap.recycle();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before any content is set. The transparent background and
        // zero dim keep the activity invisible while it works.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setDimAmount(0);

        LauncherApps.PinItemRequest request = getPinItemRequest(getIntent());

        if (request == null) {
            finish();
            return;
        }

        // This must be set before addShortcutItem runs, because it decides between the shell
        // confirm path and direct pinning.
        this.fromPinShortcut = TextUtils.equals(getIntent().getAction(), "com.elvator.desktopshell.action.PIN_SHORTCUT");

        // Only shortcut requests are handled. Other request types, such as widgets, just reach
        // finish.
        if (request.getRequestType() == LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT) {
            final ShortcutInfo shortcutInfo = request.getShortcutInfo();
            if (addShortcutItem(this, shortcutInfo)) {
                // On the direct path, the request is accepted and this app's own launch activity
                // is opened. After 1000 ms, the shortcut's app is launched by its package launch
                // intent.
                if (!fromPinShortcut) {
                    request.accept();
                    try {
                        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                        startActivity(intent);
                    } catch (Exception ignored) {
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                Intent intent = getPackageManager().getLaunchIntentForPackage(shortcutInfo.getPackage());
                                startActivity(intent);
                            } catch (Exception ignored) {
                            }

                        }
                    }, 1000);
                }
            }
        }
        // finish is reached on every path, so the activity never stays open.
        finish();
    }
}
