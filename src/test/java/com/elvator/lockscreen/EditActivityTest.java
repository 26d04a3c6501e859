/*
 * Drives the icon editor, EditActivity, under Robolectric the way a user would. Key events on the
 * desktop or an app list focus an icon, a held centre key opens the editor, and click picks a menu
 * row by its shown text. Each test starts from TestSupport.freshProcess and builds every later
 * activity from the intent its predecessor started. FullScreenDialog prompts are confirmed by a
 * fling right and declined by a fling left. Results are checked on the launchDB.json the editor
 * writes, on the intents it starts, and on BlackListManager and SpeakManager settings, with the
 * preview helpers sharing one path through the move menu into a SubDesktop preview of Desktop 1.
 */
package com.elvator.lockscreen;

import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.elvator.TestSupport;
import com.elvator.common.CmdListItem;
import com.elvator.common.SpeakManager;
import com.elvator.desktop.AppItem;
import com.elvator.desktop.BlackListManager;
import com.elvator.desktop.LaunchManager;
import com.elvator.desktop.bean.LaunchData;
import com.elvator.desktop.bean.LaunchItem;
import com.elvator.desktop.view.MainLaunchView;
import com.elvator.support.app.FullScreenDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * The icon editor as the desktop opens it: a long press on an icon, then a menu job. With 12
 * icons a page the default layout is page 0: Settings, App market, ... Remote support (index
 * 11); page 1: Calendar, Clock, the Tools folder, Notification center.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class EditActivityTest {
    /**
     * Package of the Remote support app that installQuickSupport puts into the shadow package
     * manager; longPress(0, 11) reaches its icon, the last one on page 0.
     */
    private static final String QS = "com.teamviewer.quicksupport.market";
    /**
     * Launcher activity of that package; the Open row must start exactly this component.
     */
    private static final String QS_MAIN = "com.teamviewer.quicksupport.ui.QSActivity";
    /**
     * Home activity built by startDesktop; the preview test later hands it a new intent to check
     * where focus lands.
     */
    private Desktop desktop;

    @Before
    public void setUp() {
        // Gives each test a fresh state, so the default layout described above holds and nothing
        // saved, blocked or spoken by an earlier test carries over.
        TestSupport.freshProcess();
    }

    /**
     * One press is a down event, holdMs of idle time, then an up event; 0 gives a short press,
     * while the 1600 used on the centre key is long enough to open the editor instead of the icon.
     */
    static void key(Activity activity, int keyCode, long holdMs) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        TestSupport.idle(holdMs);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    private void startDesktop() {
        desktop = Robolectric.buildActivity(Desktop.class).setup().get();
        // Lets 1000 ms of idle time pass before any key is sent to the new desktop.
        TestSupport.idle(1000);
    }

    /** Focuses the icon at index on the page and holds the centre key on it. */
    private EditActivity longPress(int page, int index) {
        startDesktop();
        // Each right press moves one page, so page 1 takes a single press.
        for (int i = 0; i < page; i++) key(desktop, KEYCODE_DPAD_RIGHT, 0);
        // Down is pressed index + 1 times because the first press only puts focus on icon 0; index
        // 11 therefore takes 12 presses.
        for (int i = 0; i <= index; i++) key(desktop, KEYCODE_DPAD_DOWN, 0);
        key(desktop, KEYCODE_DPAD_CENTER, 1600);
        // The long press starts EditActivity instead of returning it, so the editor is built from
        // the intent the desktop recorded as started.
        return Robolectric.buildActivity(EditActivity.class, shadowOf(desktop).getNextStartedActivity()).setup().get();
    }

    public static void click(ListView list, String row) {
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are matched on cmdStr, the text the user sees, so renaming a row in the editor
            // makes the test fail here.
            if (((CmdListItem) list.getItemAtPosition(i)).cmdStr.equals(row)) {
                // Clicks with no row view and the position used as id, which is enough for the
                // list's item click listener to run.
                list.performItemClick(null, i, i);
                return;
            }
        }
        // A missing row fails the test at once instead of letting later assertions run on an
        // unchanged state.
        throw new AssertionError("no row " + row);
    }

    private static FullScreenDialog dialog() {
        // Confirmation prompts are FullScreenDialog; the delete test shows onFlingRight confirming
        // and onFlingLeft declining.
        return (FullScreenDialog) ShadowDialog.getLatestDialog();
    }

    private static ListView menu() {
        // Menus opened inside a SubDesktop preview appear in a dialog, so their list is looked up
        // in the latest dialog rather than in the activity.
        return ShadowDialog.getLatestDialog().findViewById(com.elvator.support.R.id.list);
    }

    /**
     * Collects cmdStr of every row in order, so a whole menu can be compared at once.
     */
    private static List<String> rows(ListView list) {
        return IntStream.range(0, list.getCount())
                .mapToObj(i -> ((CmdListItem) list.getItemAtPosition(i)).cmdStr).collect(Collectors.toList());
    }

    private static List<String> names(List<LaunchItem> items) {
        return items.stream().map(LaunchItem::getName).collect(Collectors.toList());
    }

    private static LaunchData saved(Context context) throws Exception {
        File file = new File(context.getFilesDir(), "launchDB.json");
        // Reads back what the editor wrote, so assertions check the stored layout and not only
        // what is on screen.
        return JSON.parseObject(new String(Files.readAllBytes(file.toPath())), LaunchData.class);
    }

    /** Types each name into the InputDialog, which must still be open, and presses OK. */
    private static void enterNames(String... names) {
        // The input dialog is shown after the click that asks for a name, so pending work runs
        // before the latest alert dialog is fetched.
        TestSupport.idle(0);
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        for (String name : names) {
            // A rejected name must leave the same dialog open for the next try; if it closed too
            // early this fails instead of typing into a dialog nobody sees.
            assertTrue(input.isShowing());
            ((EditText) shadowOf(input).getView()).setText(name);
            // OK submits the text; for a rejected name the editor speaks a reason and keeps the
            // dialog.
            input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TestSupport.idle(0);
        }
    }

    private static PackageManager packages() {
        return RuntimeEnvironment.getApplication().getPackageManager();
    }

    /** Installs Remote support with its launcher entry. */
    private static void installQuickSupport() {
        PackageInfo info = new PackageInfo();
        info.packageName = QS;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = QS;
        // sourceDir is the file the share row exposes; it reappears at the end of the content URI
        // in the share test.
        info.applicationInfo.sourceDir = "/data/app/qs.apk";
        shadowOf(packages()).installPackage(info);
        ComponentName main = new ComponentName(QS, QS_MAIN);
        // A launch activity with a MAIN/LAUNCHER filter lets the package be resolved as
        // launchable, which the Open row needs to start QS_MAIN.
        shadowOf(packages()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(packages()).addIntentFilterForActivity(main, filter);
    }

    @Test
    public void launchFromTheAppListOpensTheApp() {
        installQuickSupport();
        startDesktop();
        // Opens the COMMON app list from the desktop; its first focused entry is the one whose
        // Open row later starts QS_MAIN.
        SubDesktop.startAppList(desktop, AppItem.AppCategory.COMMON);
        SubDesktop apps = Robolectric.buildActivity(SubDesktop.class, shadowOf(desktop).getNextStartedActivity()).setup().get();
        key(apps, KEYCODE_DPAD_DOWN, 0);
        // In the app list a short centre press already opens the editor, and it is started for a
        // result.
        key(apps, KEYCODE_DPAD_CENTER, 0);
        Intent editor = shadowOf(apps).getNextStartedActivityForResult().intent;
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, editor).setup().get();
        click(edit.mListView, "Open");
        assertEquals(new ComponentName(QS, QS_MAIN), shadowOf(edit).getNextStartedActivity().getComponent());
    }

    @Test
    public void uninstallAsksTheSystemAndClosesOnceTheAppIsGone() {
        installQuickSupport();
        EditActivity edit = longPress(0, 11);
        click(edit.mListView, "Uninstall");
        // Uninstall is started for a result so the editor learns when the system dialog ends.
        Intent uninstall = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals("package:" + QS, uninstall.getDataString());
        // A cancelled result while the package is still installed must leave the editor open.
        shadowOf(edit).receiveResult(uninstall, Activity.RESULT_CANCELED, null);
        assertFalse(edit.isFinishing());
        shadowOf(packages()).deletePackage(QS);
        // Once the package is gone, an OK result finishes the editor, since its icon no longer has
        // an app behind it.
        shadowOf(edit).receiveResult(uninstall, Activity.RESULT_OK, null);
        assertTrue(edit.isFinishing());
    }

    @Test
    public void appDetailsOpensTheSystemSettingsOfTheApp() {
        installQuickSupport();
        EditActivity edit = longPress(0, 11);
        click(edit.mListView, "App details");
        Intent details = shadowOf(edit).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + QS, details.getDataString());
    }

    @Test
    public void shareSendsTheApkThroughTheFileProvider() {
        installQuickSupport();
        EditActivity edit = longPress(0, 11);
        click(edit.mListView, "Share the app");
        // The started intent carries the send intent in EXTRA_INTENT, so the assertions look
        // inside it.
        Intent send = shadowOf(edit).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content://com.elvator.desktop.kc.fileprovider/root/data/app/qs.apk",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // The read grant lets the receiving app open the content URI without its own access to the
        // file.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void moveToANewBlankDesktopAfterConfirming() throws Exception {
        // Index 1 on page 0 is App market.
        EditActivity edit = longPress(0, 1);
        click(edit.mListView, "Move to another desktop");
        // The editor swaps its menu for the destinations: the home page, the one other page, and a
        // new blank one.
        assertEquals(Arrays.asList("Home desktop", "Desktop 1", "New blank desktop"), rows(edit.mListView));
        click(edit.mListView, "New blank desktop");
        dialog().onFlingRight();
        // The new page is index 2, after pages 0 and 1, and holds only App market.
        assertEquals(Arrays.asList("App market"), names(saved(edit).getLaunchPages().get(2)));
        assertTrue(edit.isFinishing());
    }

    /** Moves App market to Desktop 1, whose preview then focuses its icon at index. */
    private SubDesktop preview(int index) {
        EditActivity edit = longPress(0, 1);
        click(edit.mListView, "Move to another desktop");
        click(edit.mListView, "Desktop 1");
        SubDesktop preview = Robolectric.buildActivity(SubDesktop.class, shadowOf(edit).getNextStartedActivity()).setup().get();
        // With App market gone from page 0, Desktop 1 reads Calendar 0, Clock 1, Tools 2,
        // Notification center 3, so preview(1) focuses Clock and preview(2) the Tools folder.
        for (int i = 0; i <= index; i++) key(preview, KEYCODE_DPAD_DOWN, 0);
        return preview;
    }

    @Test
    public void previewPutsTheIconAfterTheChosenOneAndTheDesktopShowsItFocused() throws Exception {
        SubDesktop preview = preview(1);
        // A short centre press on the focused icon opens the placement menu, naming both the moved
        // icon and the target.
        key(preview, KEYCODE_DPAD_CENTER, 0);
        assertEquals(Arrays.asList("Put App market before Clock", "Put App market after Clock",
                "Make a folder of App market and Clock"), rows(menu()));
        click(menu(), "Put App market after Clock");
        assertEquals(Arrays.asList("Calendar", "Clock", "App market", "Tools", "Notification center"),
                names(saved(preview).getLaunchPages().get(1)));
        // Gives the running desktop the intent the preview started, so it can switch to page 1 and
        // focus the moved icon.
        desktop.onNewIntent(shadowOf(preview).getNextStartedActivity());
        MainLaunchView grid = desktop.findViewById(com.elvator.desktop.kc.R.id.app_layout);
        assertEquals("App market", grid.getFocusedItem().getName());
        assertEquals(1, LaunchManager.getInstance().getCurrentPage());
    }

    @Test
    public void previewPutsTheIconIntoAFolder() throws Exception {
        SubDesktop preview = preview(2);
        key(preview, KEYCODE_DPAD_CENTER, 0);
        // Tools is a folder, so the menu also offers putting the icon inside; it lands at the end
        // of the folder's items.
        click(menu(), "Put App market into the folder Tools");
        List<String> folder = names(saved(preview).getLaunchPages().get(1).get(2).getLaunchItems());
        assertEquals("App market", folder.get(folder.size() - 1));
    }

    @Test
    public void previewNextPutsTheIconAtThePageEnd() throws Exception {
        SubDesktop preview = preview(0);
        // Right in the preview places App market after the last icon: with four icons it goes to
        // index 4, and that index is passed on as focusIndex.
        key(preview, KEYCODE_DPAD_RIGHT, 0);
        List<String> page = names(saved(preview).getLaunchPages().get(1));
        assertEquals("App market", page.get(page.size() - 1));
        assertEquals(page.size() - 1, shadowOf(preview).getNextStartedActivity().getIntExtra("focusIndex", -1));
    }

    /** Moves Notes, the only icon of the home desktop, to Desktop 1: Help, QS, Push. */
    private SubDesktop previewOfTheOnlyIcon() throws Exception {
        // JSON for one App item; the three %s fill in name, package and activity class.
        String app = "{\"type\":\"App\",\"name\":\"%s\",\"packageName\":\"%s\",\"activityClassName\":\"%s\"}";
        // Writes a two-page layout before the desktop starts, so Notes is alone on page 0 and
        // Desktop 1 holds Help, QS and Push.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "launchDB.json").toPath(), ("{\"launchPages\":[["
                + String.format(app, "Notes", "org.notes", "org.notes.Main") + "],["
                + String.format(app, "Help", "com.elvator.phoneapp.kc", "enterHelpsFragment") + ","
                + String.format(app, "QS", QS, QS_MAIN) + ","
                + String.format(app, "Push", "com.elvator.desktop.kc", "com.elvator.push.PushMsgActivity")
                + "]],\"subLaunchItems\":[]}").getBytes("UTF-8"));
        EditActivity edit = longPress(0, 0);
        click(edit.mListView, "Move to another desktop");
        click(edit.mListView, "Desktop 1");
        return Robolectric.buildActivity(SubDesktop.class, shadowOf(edit).getNextStartedActivity()).setup().get();
    }

    @Test
    public void theOnlyIconOfADesktopMovesToALaterOne() throws Exception {
        SubDesktop preview = previewOfTheOnlyIcon();
        key(preview, KEYCODE_DPAD_RIGHT, 0);
        // Only one page remains: the emptied home page is dropped and the former Desktop 1 becomes
        // page 0 with Notes at its end.
        assertEquals(Arrays.asList(Arrays.asList("Help", "QS", "Push", "Notes")),
                saved(preview).getLaunchPages().stream().map(EditActivityTest::names).collect(Collectors.toList()));
        Intent shown = shadowOf(preview).getNextStartedActivity();
        // So the desktop is sent to page 0, not 1, with focus index 3, Notes's place among four
        // icons.
        assertEquals(0, shown.getIntExtra("toPage", -1));
        assertEquals(3, shown.getIntExtra("focusIndex", -1));
    }

    @Test
    public void theOnlyIconOfADesktopMakesAFolderOnALaterOne() throws Exception {
        SubDesktop preview = previewOfTheOnlyIcon();
        // Two downs focus index 1, QS, as the target of the folder.
        key(preview, KEYCODE_DPAD_DOWN, 0);
        key(preview, KEYCODE_DPAD_DOWN, 0);
        key(preview, KEYCODE_DPAD_CENTER, 0);
        click(menu(), "Make a folder of Notes and QS");
        enterNames("Work");
        List<LaunchItem> page = saved(preview).getLaunchPages().get(0);
        assertEquals(Arrays.asList("Help", "Work", "Push"), names(page));
        // The folder takes the place of the target and lists the moved icon first.
        assertEquals(Arrays.asList("Notes", "QS"), names(page.get(1).getLaunchItems()));
    }

    @Test
    public void aNewFolderNeedsOneToSixCharacters() throws Exception {
        SubDesktop preview = preview(1);
        key(preview, KEYCODE_DPAD_CENTER, 0);
        click(menu(), "Make a folder of App market and Clock");
        // " " is refused as empty, "Seventh" with 7 characters as too long, and "Work" accepted;
        // enterNames checks the dialog is still open before each try.
        enterNames(" ", "Seventh", "Work");
        assertTrue(TestSupport.spoken().containsAll(Arrays.asList("The name cannot be empty",
                "The name is longer than 6 characters", "Folder made")));
        // The folder sits at index 1, where Clock stood.
        LaunchItem folder = saved(preview).getLaunchPages().get(1).get(1);
        assertEquals("Work", folder.getName());
        assertEquals(Arrays.asList("App market", "Clock"), names(folder.getLaunchItems()));
    }

    @Test
    public void renameAFolder() throws Exception {
        // Page 1 index 2 is the Tools folder; long pressing a folder offers Rename.
        EditActivity edit = longPress(1, 2);
        click(edit.mListView, "Rename");
        enterNames("Kit");
        assertEquals("Kit", saved(edit).getLaunchPages().get(1).get(2).getName());
    }

    @Test
    public void deleteAnIconAfterConfirming() throws Exception {
        EditActivity edit = longPress(0, 1);
        click(edit.mListView, "Delete the icon");
        // A fling left declines, so App market must still be there.
        dialog().onFlingLeft();
        assertTrue(names(saved(edit).getLaunchPages().get(0)).contains("App market"));
        click(edit.mListView, "Delete the icon");
        dialog().onFlingRight();
        assertFalse(names(saved(edit).getLaunchPages().get(0)).contains("App market"));
        assertTrue(TestSupport.spoken().contains("Deleted"));
    }

    @Test
    public void reorderInsideAFolder() throws Exception {
        startDesktop();
        key(desktop, KEYCODE_DPAD_RIGHT, 0);
        // Three downs focus index 2 on page 1, the Tools folder, and a short press opens it as a
        // SubDesktop.
        for (int i = 0; i < 3; i++) key(desktop, KEYCODE_DPAD_DOWN, 0);
        key(desktop, KEYCODE_DPAD_CENTER, 0);
        SubDesktop folder = Robolectric.buildActivity(SubDesktop.class, shadowOf(desktop).getNextStartedActivity()).setup().get();
        key(folder, KEYCODE_DPAD_DOWN, 0);
        // A long press on the first icon in the folder opens the editor for that icon.
        key(folder, KEYCODE_DPAD_CENTER, 1600);
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, shadowOf(folder).getNextStartedActivity()).setup().get();
        click(edit.mListView, "Arrange the icons in this folder");
        SubDesktop arrange = Robolectric.buildActivity(SubDesktop.class, shadowOf(edit).getNextStartedActivity()).setup().get();
        // In the arrange view the second icon is Calculator; putting Banknote reader after it
        // yields the order checked below.
        key(arrange, KEYCODE_DPAD_DOWN, 0);
        key(arrange, KEYCODE_DPAD_DOWN, 0);
        key(arrange, KEYCODE_DPAD_CENTER, 0);
        click(menu(), "Put Banknote reader after Calculator");
        List<String> items = names(saved(arrange).getLaunchPages().get(1).get(2).getLaunchItems());
        assertEquals(Arrays.asList("Navigation", "Calculator", "Banknote reader"), items.subList(0, 3));
    }

    @Test
    public void setAsDefaultShortcutReplacesThatSlot() throws Exception {
        // Set before longPress so the feature is already reported when the editor is created.
        shadowOf(packages()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        EditActivity edit = longPress(0, 1);
        click(edit.mListView, "Set as default shortcut 2");
        dialog().onFlingRight();
        // Shortcut 2 is index 1 of subLaunchItems; only that slot changes to App market and the
        // other three stay.
        assertEquals(Arrays.asList("Call", "App market", "Call history", "Contacts"),
                names(saved(edit).getSubLaunchItems()));
    }

    @Test
    public void blockAndUnblockNotificationsThenChooseHowTheyAreRead() {
        EditActivity edit = longPress(0, 11);
        click(edit.mListView, "Block the notifications of Remote support");
        // Blocking needs a confirmation and affects only notifications, not pop-up messages.
        dialog().onFlingRight();
        assertTrue(new BlackListManager(edit).isNotificationBlocked(QS));
        assertFalse(new BlackListManager(edit).isToastBlocked(QS));
        // Reading notifications is off, so unblocking needs no confirmation and offers to turn it on.
        click(edit.mListView, "Unblock the notifications of Remote support");
        assertFalse(new BlackListManager(edit).isNotificationBlocked(QS));
        // Accepts the offer to turn reading on, which replaces the menu with the ways to read
        // notifications.
        dialog().onFlingRight();
        click(edit.mListView, "Read the notification only");
        // The defaults are the opposite of the expected values, so a setting that was never
        // written fails.
        assertTrue(SpeakManager.getInstance().getBoolean("AllowReportNotificationInfo", false));
        assertFalse(SpeakManager.getInstance().getBoolean("AllowReportNotificationAppLabel", true));
        // After unblocking, the first row offers blocking again.
        assertEquals("Block the notifications of Remote support", rows(edit.mListView).get(0));
    }

    @Test
    public void blockAndUnblockToastsThenChooseTheToastMode() {
        EditActivity edit = longPress(0, 11);
        // Preset to 2 so the later value 1 can only come from the chosen row; the read default is
        // also 2, so a missing value fails.
        SpeakManager.getInstance().putInt("toast_notify_mode", 2);
        click(edit.mListView, "Block the pop-up messages of Remote support");
        dialog().onFlingRight();
        assertTrue(new BlackListManager(edit).isToastBlocked(QS));
        click(edit.mListView, "Unblock the pop-up messages of Remote support");
        assertFalse(new BlackListManager(edit).isToastBlocked(QS));
        // Unblocking offers to turn reading on; the fling right accepts and shows the mode rows.
        dialog().onFlingRight();
        click(edit.mListView, "Read pop-up messages only");
        assertEquals(1, SpeakManager.getInstance().getInt("toast_notify_mode", 2));
    }
}
