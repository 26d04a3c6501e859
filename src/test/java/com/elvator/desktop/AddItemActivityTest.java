package com.elvator.desktop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.IPinItemRequest;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.os.UserHandle;

import com.elvator.TestSupport;
import com.elvator.common.CmdListItem;
import com.elvator.desktop.bean.LaunchItem;
import com.elvator.desktop.kc.R;
import com.elvator.lockscreen.Desktop;
import com.elvator.lockscreen.EditActivity;
import com.elvator.support.app.ConfirmDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLauncherApps;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AddItemActivityTest.SystemLauncherApps.class)
public class AddItemActivityTest {
    static final String NOTES = "com.example.notes";
    /**
     * A context that reports the notes package, so every ShortcutInfo built with it belongs to
     * that app.
     */
    static ContextWrapper notes;
    Desktop desktop;
    Activity adder;
    /**
     * Only the request's accept sets this, so it shows whether AddItemActivity accepted the pin.
     */
    boolean accepted;

    /**
     * The system's shortcuts of the notes app as the default launcher sees them (Robolectric's own
     * shadow answers only dynamic-and-pinned queries and cannot start a shortcut): pinShortcuts
     * replaces the pinned set, and only a pinned shortcut starts.
     */
    @Implements(LauncherApps.class)
    public static class SystemLauncherApps extends ShadowLauncherApps {
        /**
         * Shared by every shadow instance and replaced in setUp before each test.
         */
        static List<String> pinned, started;

        @Implementation
        protected List<ShortcutInfo> getShortcuts(LauncherApps.ShortcutQuery query, UserHandle user) {
            List<ShortcutInfo> list = new ArrayList<>();
            // The query and the user are ignored: every pinned id comes back as a bare
            // ShortcutInfo of the notes app.
            for (String id : pinned) list.add(new ShortcutInfo.Builder(notes, id).build());
            return list;
        }

        @Implementation
        protected void pinShortcuts(String pkg, List<String> ids, UserHandle user) {
            pinned = new ArrayList<>(ids);
        }

        @Implementation
        protected void startShortcut(String pkg, String id, Rect bounds, Bundle options, UserHandle user) {
            // An unpinned id throws; the launch test uses this to make a shortcut stop working.
            if (!pinned.contains(id)) throw new IllegalStateException("not pinned: " + id);
            started.add(pkg + "/" + id);
        }
    }

    @Before
    public void setUp() {
        TestSupport.freshProcess();
        notes = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return NOTES;
            }
        };
        SystemLauncherApps.pinned = new ArrayList<>(Arrays.asList("todo"));
        SystemLauncherApps.started = new ArrayList<>();
        // The desktop is started before any request, so AddItemActivity has a layout to add to;
        // the idle lets the desktop's start-up finish.
        desktop = Robolectric.buildActivity(Desktop.class).setup().get();
        TestSupport.idle(1000);
    }

    /** The notes app asks to pin a shortcut with a red icon; the system hands the request over. */
    private LaunchItem pin(String action, String id) {
        // A 48 × 48 bitmap filled red, so the first test can read the centre pixel (24, 24) back
        // from the item's icon.
        Bitmap red = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ShortcutInfo info = new ShortcutInfo.Builder(notes, id).setShortLabel("New memo")
                .setIcon(Icon.createWithBitmap(red)).setActivity(new ComponentName(NOTES, NOTES + ".Main"))
                .setIntent(new Intent(Intent.ACTION_VIEW)).build();
        // Built directly around a stub binder. The request always reports itself valid, and accept
        // records the call in accepted and returns true.
        LauncherApps.PinItemRequest request = new LauncherApps.PinItemRequest(new IPinItemRequest.Stub() {
            public boolean isValid() { return true; }
            public boolean accept(Bundle options) { return accepted = true; }
            public ShortcutInfo getShortcutInfo() { return info; }
            public AppWidgetProviderInfo getAppWidgetProviderInfo() { return null; }
            public Bundle getExtras() { return null; }
        }, LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT);
        // The action chooses the path: ACTION_CONFIRM_PIN_SHORTCUT as the system sends it, or the
        // desktop shell's own action in the forwarding test.
        adder = Robolectric.buildActivity(AddItemActivity.class, new Intent(action).setClass(desktop, AddItemActivity.class)
                .putExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST, request)).setup().get();
        // A restarted desktop reads the item back from the saved layout.
        LaunchManager.getInstance().loadLayout(desktop);
        // Scans every page and returns the first shortcut item it finds.
        for (int page = 0; page < LaunchManager.getInstance().getPageCount(); page++)
            for (LaunchItem item : LaunchManager.getInstance().getPageItems(page))
                if (item.isShortcut()) return item;
        return null;
    }

    private LaunchItem pinMemo() {
        return pin(LauncherApps.ACTION_CONFIRM_PIN_SHORTCUT, "memo");
    }

    private String layout() throws Exception {
        return new String(Files.readAllBytes(new File(desktop.getFilesDir(), "launchDB.json").toPath()));
    }

    @Test
    public void pinRequestAddsAnnouncesAcceptsAndPins() throws Exception {
        LaunchItem item = pinMemo();
        assertEquals("New memo", item.getName());
        assertEquals(NOTES, item.getPackageName());
        Bitmap icon = ((BitmapDrawable) item.getDrawable(desktop)).getBitmap();
        assertEquals(Color.RED, icon.getPixel(24, 24));
        // The spoken notice uses the shortcut's label.
        assertTrue(TestSupport.spoken().contains("New memo shortcut added to Desktop 1"));
        assertTrue(accepted);
        // The shortcut pinned before stays pinned.
        assertEquals(Arrays.asList("todo", "memo"), SystemLauncherApps.pinned);
    }

    @Test
    public void requestForwardedByDesktopShellIsLeftToIt() {
        assertNotNull(pin("com.elvator.desktopshell.action.PIN_SHORTCUT", "memo"));
        // A forwarded request still adds the item and finishes with RESULT_OK, but here it is
        // neither accepted nor pinned.
        assertEquals(Activity.RESULT_OK, shadowOf(adder).getResultCode());
        assertFalse(accepted);
        assertEquals(Arrays.asList("todo"), SystemLauncherApps.pinned);
        // After a second, the activity is expected to have started the desktop shell's own
        // AddItemActivity.
        TestSupport.idle(1000);
        Intent confirm = shadowOf(adder).getNextStartedActivity();
        assertEquals("com.elvator.desktopshell.AddItemActivity", confirm.getComponent().getClassName());
    }

    @Test
    public void launcherEntryOfTheAppIsNotAdded() {
        // An id made of the app's package plus ".launcher" is not added, and the request is not
        // accepted.
        assertNull(pin(LauncherApps.ACTION_CONFIRM_PIN_SHORTCUT, NOTES + ".launcher"));
        assertFalse(accepted);
    }

    @Test
    public void launchingTheItemStartsTheShortcut() throws Exception {
        LaunchItem item = pinMemo();
        // Launching goes through startShortcut, which records the launch as package/id.
        desktop.onItemClick(item);
        assertEquals(Arrays.asList(NOTES + "/memo"), SystemLauncherApps.started);
        // Unpinned from elsewhere, it no longer starts and leaves the desktop.
        SystemLauncherApps.pinned.remove("memo");
        // The id is now unpinned, so startShortcut throws. The click is expected to absorb that,
        // speak the notice and drop the item from the saved layout.
        desktop.onItemClick(item);
        assertTrue(TestSupport.spoken().contains("The shortcut no longer works and has been removed"));
        assertFalse(layout().contains("New memo"));
    }

    @Test
    public void deletingTheItemUnpinsTheShortcut() throws Exception {
        // openEditor only starts EditActivity; the test builds the activity from the intent the
        // desktop started.
        EditActivity.openEditor(desktop, pinMemo());
        EditActivity edit = Robolectric.buildActivity(EditActivity.class,
                shadowOf(desktop).getNextStartedActivity()).setup().get();
        // Finds the delete command by its string id rather than by its row, then confirms it with
        // a right fling.
        for (int i = 0; i < edit.mListView.getAdapter().getCount(); i++)
            if (((CmdListItem) edit.mListView.getAdapter().getItem(i)).cmdStrId == R.string.delete_quick)
                edit.mListView.performItemClick(null, i, i);
        ((ConfirmDialog) ShadowDialog.getLatestDialog()).onFlingRight();
        assertEquals(Arrays.asList("todo"), SystemLauncherApps.pinned);
        assertFalse(layout().contains("New memo"));
    }
}
