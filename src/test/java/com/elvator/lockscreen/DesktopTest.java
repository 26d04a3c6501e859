/*
 * Runs the Desktop activity as Robolectric builds it on a 400 × 900 dp screen. It starts either
 * from no saved file, which produces the default layout, or from a launchDB.json the test writes
 * before start. Input arrives as dispatched key and touch events. Results come from the phone
 * engine's spoken list (last gives the newest entry), the grid's adapter, the intents the activity
 * started and the saved file. setUp resets the singletons for each test, and a test must write any
 * file before calling start, because the layout is read while the activity is set up.
 */
package com.elvator.lockscreen;

import static com.elvator.TestSupport.idle;
import static com.elvator.TestSupport.spoken;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.elvator.TestSupport;
import com.elvator.desktop.AppList;
import com.elvator.desktop.LaunchManager;
import com.elvator.desktop.bean.LaunchItem;
import com.elvator.desktop.kc.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The desktop's jobs, through Desktop as the program starts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class DesktopTest {
    private Application app;
    private Desktop desktop;

    @Before
    public void setUp() {
        TestSupport.freshProcess();
        app = RuntimeEnvironment.getApplication();
    }

    private Desktop start() {
        desktop = Robolectric.buildActivity(Desktop.class).setup().get();
        // Lets the work the desktop posts during start-up finish before anything is asserted.
        idle(1000);
        return desktop;
    }

    private String layout() throws Exception {
        // Read as UTF-8, the same encoding the tests write with, so localised names compare
        // correctly.
        return new String(Files.readAllBytes(new File(app.getFilesDir(), "launchDB.json").toPath()), "UTF-8");
    }

    private void key(int action, int keyCode) {
        desktop.dispatchKeyEvent(new KeyEvent(action, keyCode));
    }

    private void press(int keyCode) {
        key(KeyEvent.ACTION_DOWN, keyCode);
        key(KeyEvent.ACTION_UP, keyCode);
        // Runs whatever the key handling posted before the caller asserts.
        idle(0);
    }

    /** A touch on the empty bottom of the screen, moved by dy and lifted after ms. */
    private void touch(View view, float dy, long ms) {
        long t = SystemClock.uptimeMillis();
        // There are no move events: the gesture is only a down and an up, dy apart vertically,
        // with the up's event time ms after the down. The looper is not advanced, so callers idle
        // afterwards.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 880, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, 200, 880 + dy, 0));
    }

    private List<LaunchItem> shown() {
        // Only the grid's adapter is read, so these are the items of the page currently shown.
        GridView grid = desktop.findViewById(R.id.app_grid);
        List<LaunchItem> items = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            items.add((LaunchItem) grid.getAdapter().getItem(i));
        }
        return items;
    }

    private void installApp(String pkg, String activity, String label) {
        ActivityInfo info = new ActivityInfo();
        info.packageName = pkg;
        info.name = activity;
        info.nonLocalizedLabel = label;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // Registers the activity with a MAIN and LAUNCHER filter, so package manager queries find
        // it like an installed app with a launcher icon.
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(pkg, activity),
                new android.content.IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
    }

    @Test
    public void freshStartBuildsTheDefaultLayoutAndAddsTheDefaultItemsOnce() throws Exception {
        start();
        // A fresh start sets twelve items per page and puts the settings entry first.
        assertEquals(12, LaunchManager.getInstance().getItemsPerPage());
        assertEquals(app.getString(R.string.settings), shown().get(0).getName());
        String saved = layout();
        assertTrue(saved.contains("com.teamviewer.quicksupport.ui.QSActivity"));
        assertTrue(saved.contains("com.elvator.push.PushMsgActivity"));
        // split with limit -1 keeps trailing empty parts, so the number of parts minus one counts
        // every occurrence; exactly one shows the help item was added once.
        assertEquals(1, saved.split("enterHelpsFragment", -1).length - 1);
    }

    @Test
    public void savedLayoutIsShownAndAnOverfullPageSplit() throws Exception {
        StringBuilder page = new StringBuilder();
        // 14 items on one page, two more than a page holds.
        for (int i = 0; i < 14; i++) {
            page.append(i == 0 ? "" : ",").append("{\"type\":\"App\",\"name\":\"App").append(i)
                    .append("\",\"packageName\":\"org.app").append(i).append("\",\"activityClassName\":\"org.A\"}");
        }
        Files.write(new File(app.getFilesDir(), "launchDB.json").toPath(),
                ("{\"launchPages\":[[" + page + "]],\"subLaunchItems\":[]}").getBytes("UTF-8"));
        start();
        assertEquals("App0", shown().get(0).getName());
        assertEquals(12, LaunchManager.getInstance().getPageItemCount(0));
        // At least the two left over move to page 1.
        assertTrue(LaunchManager.getInstance().getPageItemCount(1) >= 2);
    }

    @Test
    public void keysAndSwipesMoveTheFocusAroundAndSpeakIt() {
        start();
        View view = desktop.findViewById(R.id.app_layout);
        List<LaunchItem> items = shown();
        // With nothing focused, UP lands on the last item.
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(items.get(items.size() - 1).getName(), last());
        // A swipe down of 150 px is expected to step forward, here wrapping from the last item to
        // the first. DOWN then moves to item 1, and a swipe up steps back to item 0.
        touch(view, 150, 100);
        idle(0);
        assertEquals(items.get(0).getName(), last());
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(items.get(1).getName(), last());
        touch(view, -150, 100);
        idle(0);
        assertEquals(items.get(0).getName(), last());
    }

    @Test
    public void aTouchLockStopsSwipesButNotKeys() {
        start();
        // Stored through SpeakManager's settings. At level 2 the swipe is blocked and only the
        // touch_locked notice is spoken.
        com.elvator.common.SpeakManager.getInstance().putInt("TouchLockLevel", 2);
        touch(desktop.findViewById(R.id.app_layout), 150, 100);
        idle(0);
        assertEquals(app.getString(R.string.touch_locked), last());
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(shown().get(0).getName(), last());
    }

    private String last() {
        List<String> spoken = spoken();
        // Throws if nothing was spoken, so every caller asserts only after some speech.
        return spoken.get(spoken.size() - 1);
    }

    @Test
    public void pagingSpeaksThePageNameAndWraps() {
        start();
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        // The page name is the desktop string followed by the page number.
        assertEquals(app.getString(R.string.desktop) + 1, last());
        assertEquals(app.getString(R.string.calendar), shown().get(0).getName());
        View view = desktop.findViewById(R.id.app_layout);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 880, 0));
        // A horizontal swipe of 200 px along the bottom is expected to bring back the home page,
        // which is announced by its own name.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 300, 880, 0));
        idle(0);
        assertEquals(app.getString(R.string.home_desktop), last());
    }

    @Test
    public void enterATapOnTheFocusedItemAndADoubleTapLaunchIt() {
        start();
        // DOWN focuses the first item, the settings entry, and ENTER launches it.
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_ENTER);
        assertEquals("com.elvator.settings.SystemSettingActivity",
                shadowOf(desktop).getNextStartedActivity().getComponent().getClassName());
        View view = desktop.findViewById(R.id.app_layout);
        // Child 1 of the grid is the market icon; its screen position aims the taps.
        View market = ((GridView) desktop.findViewById(R.id.app_grid)).getChildAt(1);
        int[] at = new int[2];
        market.getLocationOnScreen(at);
        for (int i = 0; i < 2; i++) {
            long t = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + 10, at[1] + 10, 0));
            // A second of looper time lets each tap resolve on its own before the next one.
            idle(1000);
            Intent started = shadowOf(desktop).getNextStartedActivity();
            // The first tap only focuses the icon and reads it; the second, on the focused icon, opens it.
            assertEquals(i == 0 ? null : "com.elvator.market.AppMarket",
                    started == null || started.getComponent() == null ? null : started.getComponent().getClassName());
        }
        assertEquals(app.getString(R.string.appmarket), last());
        // Two quick taps on the empty bottom, with no idle between them, form a double tap. It
        // launches the focused market icon even though the taps are not on it.
        touch(view, 0, 50);
        touch(view, 0, 50);
        idle(0);
        assertEquals("com.elvator.market.AppMarket", shadowOf(desktop).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTapFocusesTheIconUnderTheFingerWhenTheGridIsNotAtTheTopOfTheScreen() {
        start();
        View view = desktop.findViewById(R.id.app_layout);
        ((android.view.ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin = 100;
        view.requestLayout();
        idle(0);
        int[] at = new int[2];
        ((GridView) desktop.findViewById(R.id.app_grid)).getChildAt(1).getLocationOnScreen(at);
        long t = SystemClock.uptimeMillis();
        View window = desktop.getWindow().getDecorView();
        // Sent through the decor view, so the touch takes the same path as a real finger, and the
        // desktop must allow for the margin to hit the icon.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + 10, at[1] + 10, 0));
        idle(1000);
        assertEquals(app.getString(R.string.appmarket), last());
    }

    @Test
    public void aMissingAppIsRemovedWithANotice() throws Exception {
        Files.write(new File(app.getFilesDir(), "launchDB.json").toPath(), ("{\"launchPages\":[[{\"type\":\"App\",\"name\":"
                + "\"Notes\",\"packageName\":\"org.example.notes\",\"activityClassName\":\"org.example.notes.Main\"}]],"
                + "\"subLaunchItems\":[]}").getBytes("UTF-8"));
        start();
        // Makes Robolectric's startActivity throw for an intent that no activity resolves, as a
        // device does; the notes app is never installed.
        shadowOf(app).checkActivities(true);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_ENTER);
        assertEquals(app.getString(R.string.the_app_has_been_un), last());
        // The app is gone from the saved layout too.
        assertFalse(layout().contains("org.example.notes"));
    }

    @Test
    public void aFolderOpensInSubDesktopWhereItsItemsLaunch() {
        start();
        // RIGHT goes to page 1, three DOWNs focus its third item, a folder, and ENTER opens it.
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_ENTER);
        Intent intent = shadowOf(desktop).getNextStartedActivity();
        assertEquals("FOLDER", intent.getStringExtra("startmode"));
        // SubDesktop is built from the exact intent the desktop started.
        SubDesktop folder = Robolectric.buildActivity(SubDesktop.class, intent).setup().get();
        folder.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        folder.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        folder.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals("com.elvator.rmbread.MainActivity",
                shadowOf(folder).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void nativeHomeOpensTheOtherHomeApp() {
        // A home activity of another package, returned for the HOME category query.
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "org.example.home";
        home.activityInfo.name = "org.example.home.Home";
        home.activityInfo.applicationInfo = new ApplicationInfo();
        home.activityInfo.applicationInfo.packageName = "org.example.home";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        start();
        // The item's class name "native_home" leads to the other home app rather than to an
        // activity of that name.
        desktop.onItemClick(new LaunchItem("", app.getPackageName(), "native_home", R.drawable.native_home));
        assertEquals("org.example.home.Home", shadowOf(desktop).getNextStartedActivity().getComponent().getClassName());
        assertEquals(app.getString(R.string.enter_the_system_na), last());
    }

    @Test
    public void anEmptyFolderIsAnnouncedAndRemoved() throws Exception {
        start();
        // A folder with an empty item list, added to the layout before it is clicked.
        LaunchItem empty = new LaunchItem("Empty", new ArrayList<>());
        LaunchManager.getInstance().addItem(empty);
        desktop.onItemClick(empty);
        assertEquals(app.getString(R.string.folder_is_empty_de), last());
        LaunchManager.getInstance().saveLayout(desktop);
        // The name is matched with its JSON quotes, so only an item named exactly Empty counts.
        assertFalse(layout().contains("\"Empty\""));
    }

    @Test
    public void theAppListOpensACategoryAndAnAppGoesToTheEditor() {
        installApp("org.example.notes", "org.example.notes.Main", "Notes");
        start();
        // The app list is itself a layout item, found by this app's package and AppList's class
        // name.
        LaunchItem apps = LaunchManager.getInstance().findItem("com.elvator.desktop.kc", "com.elvator.desktop.AppList");
        desktop.onItemClick(apps);
        Intent intent = shadowOf(desktop).getNextStartedActivity();
        assertEquals(AppList.class.getName(), intent.getComponent().getClassName());
        AppList list = Robolectric.buildActivity(AppList.class, intent).setup().get();
        // A tap reads the row, a double tap then opens it.
        View row = list.mListView.getChildAt(1);
        // The first tap is followed by a second of looper time, so it only reads the row. Taps two
        // and three have no idle between them and form the double tap that opens the row.
        for (int tap = 0; tap < 3; tap++) {
            long t = SystemClock.uptimeMillis();
            list.mListView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, row.getTop() + 5, 0));
            list.mListView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, row.getTop() + 5, 0));
            idle(tap == 0 ? 1000 : 0);
        }
        assertTrue(spoken().contains(app.getString(R.string.common_app)));
        intent = shadowOf(list).getNextStartedActivity();
        // Row 1 opens the common apps list, which SubDesktop shows as a grid.
        assertEquals("COMMON", intent.getStringExtra("app_list_type"));
        SubDesktop grid = Robolectric.buildActivity(SubDesktop.class, intent).setup().get();
        grid.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        grid.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        grid.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        intent = shadowOf(grid).getNextStartedActivityForResult().intent;
        assertEquals(EditActivity.class.getName(), intent.getComponent().getClassName());
        // The default passed is true, so false here means the extra was sent as false: the app is
        // not yet on the desktop.
        assertFalse(intent.getBooleanExtra("app_launch_exists", true));
        // The chosen app is handed over through LaunchManager's selected item, not through the
        // intent.
        assertEquals("org.example.notes", LaunchManager.getInstance().getSelectedItem().getPackageName());
    }

    @Test
    public void installedAppsAreAddedAndRemovedAppsGo() throws Exception {
        start();
        installApp("org.example.maps", "org.example.maps.Main", "Maps");
        // Sent after installApp, so the package manager already knows the package's launcher
        // activity.
        desktop.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.maps")));
        idle(0);
        // The notice begins with the app's label, followed by the success text.
        assertTrue(last().startsWith("Maps" + app.getString(R.string.shortcut_successful)));
        assertTrue(layout().contains("org.example.maps.Main"));
        desktop.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.example.maps")));
        idle(0);
        assertFalse(layout().contains("org.example.maps"));
    }

    @Test
    public void uninstallingTheOnlyAppOfAnEarlierPageKeepsThePageShown() throws Exception {
        String item = "{\"type\":\"App\",\"name\":\"%s\",\"packageName\":\"%s\",\"activityClassName\":\"%s\"}";
        // Page 0 holds only Notes. Page 1 holds the three items the fresh-start test checks for,
        // with the same packages and class names.
        Files.write(new File(app.getFilesDir(), "launchDB.json").toPath(), ("{\"launchPages\":[["
                + String.format(item, "Notes", "org.example.notes", "org.example.notes.Main") + "],["
                + String.format(item, "Help", "com.elvator.phoneapp.kc", "enterHelpsFragment") + ","
                + String.format(item, "QS", "com.teamviewer.quicksupport.market", "com.teamviewer.quicksupport.ui.QSActivity") + ","
                + String.format(item, "Push", "com.elvator.desktop.kc", "com.elvator.push.PushMsgActivity")
                + "]],\"subLaunchItems\":[]}").getBytes("UTF-8"));
        start();
        // RIGHT shows page 1 before the removal empties page 0.
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        desktop.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.example.notes")));
        idle(0);
        // Page 0 disappears, and the shown page, now numbered 0, still starts with Help.
        assertEquals("Help", shown().get(0).getName());
    }

    @Test
    public void theMakersRemovedAppsKeepTheirIconsButMarketAndSettingsGo() throws Exception {
        start();
        // Added so the market removal has an item to drop.
        LaunchManager.getInstance().addItem(new LaunchItem("Market", "com.elvator.market", "com.elvator.market.Main"));
        for (String pkg : new String[]{"com.elvator.music.kc", "com.elvator.market"}) {
            // Both removals are broadcast before a single idle.
            desktop.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + pkg)));
        }
        idle(0);
        // The music app's icon stays after its package is removed, while the market item goes.
        assertTrue(layout().contains("com.elvator.music.MusicList"));
        assertFalse(layout().contains("com.elvator.market.Main"));
    }

    @Test
    public void theThemeBroadcastCopiesTheListTheme() throws Exception {
        // No Desktop is started in this test.
        app.sendBroadcast(new Intent("com.elvator.action.notifythemechanged"));
        idle(0);
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), "ListTouchFormSet"));
    }

    @Test
    public void holdingBackAndDelSwitchesTo4gAndBringsBackThePhoneShortcuts() throws Exception {
        // Without the telephony feature, the start-up layout leaves out the phone call shortcut.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        start();
        assertFalse(layout().contains("PhoneCallActivity"));
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // BACK and DEL are pressed together and never released.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
        // The chord is timed by the wall clock, which the test's looper does not move.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of letting it go on with the chord held for less
            // than a second.
            throw new AssertionError(e);
        }
        idle(1000);
        // The phone shortcuts are saved back and the switch is announced.
        assertTrue(layout().contains("PhoneCallActivity"));
        assertEquals(app.getString(R.string.switch_to_4g_version), last());
    }

    @Test
    public void aNewLanguageRenamesTheItems() throws Exception {
        start();
        // The name is changed in memory only.
        LaunchManager.getInstance().getPageItems(0).get(0).setName("Old name");
        Configuration config = new Configuration(app.getResources().getConfiguration());
        // A copy of the current configuration with only the locale changed, passed straight to the
        // application.
        config.setLocale(Locale.FRENCH);
        app.onConfigurationChanged(config);
        assertFalse(layout().contains("Old name"));
    }
}
