/*
 * Runs the Desktop launcher against a local CloudServer to follow the offer, download and install
 * path for missing apps. The server serves a temporary folder that holds one fake APK. Key presses
 * on the activity move through the launcher, and the centre key on the newest dialog confirms each
 * offer. The app the server lacks must end in a spoken failure, and the other must end in an
 * install Intent whose URI leads back to the served bytes.
 */
package com.elvator.tools.tasks;

import static com.elvator.TestSupport.idle;
import static com.elvator.TestSupport.spoken;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;

import com.elvator.TestSupport;
import com.elvator.common.Config;
import com.elvator.desktop.kc.R;
import com.elvator.descktop.syncv1.SyncDataActivityTest;
import com.elvator.lockscreen.Desktop;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import server.CloudServer;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w400dp-h900dp")
public class AppDownloadAndInstallTaskTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void press(Activity activity, int... keyCodes) {
        for (int keyCode : keyCodes) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
            idle(0);
        }
    }

    /** Confirms the install offer with the centre key, through the dialog's window. */
    private static void confirm() throws InterruptedException {
        Dialog offer = ShadowDialog.getLatestDialog();
        offer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        offer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        SyncDataActivityTest.settle();
        idle(0);
    }

    @Test
    public void aMissingMakerAppIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        TestSupport.freshProcess();
        File apkDir = tmp.newFolder();
        byte[] apk = "PK fake apk".getBytes();
        // Only the music APK is served, so the toolbox download below has nothing to fetch.
        Files.write(new File(apkDir, "com.elvator.music.kc.apk").toPath(), apk);
        CloudServer server = CloudServer.start(0, tmp.newFolder(), apkDir);
        try {
            // This is set before Desktop is built, so the launcher starts with the server address
            // already in place.
            Config.getInstance().putString("server_url", server.url());
            Desktop desktop = Robolectric.buildActivity(Desktop.class).setup().get();
            idle(1000);
            // With this set to true, Robolectric's startActivity throws when no activity matches
            // the intent.
            shadowOf(desktop.getApplication()).checkActivities(true);
            // Files is a tool of the toolbox, which the server does not have.
            press(desktop, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER);
            String toolbox = desktop.getString(R.string.toolbox);
            // This suffix matches the one DialogsTest expects from ConfirmDialog.open.
            assertTrue(spoken().contains(desktop.getString(R.string.app_not_installed_w, toolbox)
                    + ",center key to confirm,back key to cancel"));
            confirm();
            assertTrue(spoken().contains(desktop.getString(R.string.download_w, toolbox) + desktop.getString(R.string.failed)));

            press(desktop, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER);
            assertTrue(spoken().get(spoken().size() - 1).startsWith(
                    desktop.getString(R.string.app_not_installed_w, desktop.getString(R.string.music))));
            // Checking is turned off before the second confirm, so the install Intent, which
            // nothing here resolves, is recorded instead of throwing.
            shadowOf(desktop.getApplication()).checkActivities(false);
            confirm();
            Intent install = shadowOf(desktop).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals("com.elvator.desktop.kc.fileprovider", install.getData().getAuthority());
            // file_paths.xml maps "root" to the file system root.
            File served = new File(install.getData().getPath().replaceFirst("^/root", ""));
            // Equal bytes show that the file handed to the installer is the one the server sent.
            assertArrayEquals(apk, Files.readAllBytes(served.toPath()));
        } finally {
            // Stopping the server in finally releases its port even when an assertion fails.
            server.stop();
        }
    }
}
