/*
 * Runs the backup screen end to end against a CloudServer started in temporary folders for each
 * test. The server's URL is put in Config so that the screen's sign-in and uploads reach it. The
 * screen's work runs off the main thread behind progress dialogs, so each step ends with settle.
 * settle polls until no AsyncTaskDialog is showing, running posted main-thread work while it
 * waits. Results are read from the saved launchDB.json, the server's stored "ICON" backups and the
 * phone engine's spoken list.
 */
package com.elvator.descktop.syncv1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elvator.TestSupport;
import com.elvator.common.Config;
import com.elvator.desktop.LaunchManager;
import com.elvator.desktop.bean.LaunchItem;
import com.elvator.desktop.kc.R;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.auth.NewDAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import server.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class SyncDataActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CloudServer server;
    private Application app;
    private File launchDb;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess();
        // The server is stopped in tearDown, so every test starts against an empty server.
        server = CloudServer.start(0, tmp.newFolder(), tmp.newFolder());
        Config.getInstance().putString("server_url", server.url());
        app = RuntimeEnvironment.getApplication();
        launchDb = new File(app.getFilesDir(), "launchDB.json");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 500 rounds of 20 ms, about 10 s of real time. Each round also runs the
        // main looper, so results posted from background threads get delivered. If the condition
        // never holds, the final assert fails with "timed out".
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            TestSupport.idle(0);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Waits until no progress dialog is left showing, so the chain of work it started is done. */
    public static void settle() throws InterruptedException {
        await(() -> ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> d instanceof AsyncTaskDialog && d.isShowing()));
    }

    /** Opens the sync screen and waits for its sign-in and backup list. */
    private SyncDataActivity open() throws InterruptedException {
        SyncDataActivity activity = Robolectric.buildActivity(SyncDataActivity.class).setup().get();
        settle();
        return activity;
    }

    private Dialog click(SyncDataActivity activity, int row) throws InterruptedException {
        activity.mListView.performItemClick(null, row, 0);
        settle();
        // When a click shows no new dialog, this returns the dialog that was already showing; the
        // refusal test relies on that.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void backupOnMobileDataThenRestoreReplacesTheLayout() throws Exception {
        LaunchManager manager = LaunchManager.getInstance();
        manager.loadLayout(app);
        manager.addItem(new LaunchItem("Backed up", "com.dm.backedup", "com.dm.backedup.Main"));
        manager.saveLayout(app);
        byte[] backedUp = Files.readAllBytes(launchDb.toPath());

        SyncDataActivity first = open();
        assertTrue(NewDAuth.isLogin());
        // Row 0 is the backup command. On the network the test starts with, it first asks about
        // mobile data, and a right fling confirms.
        ConfirmDialog mobileData = (ConfirmDialog) click(first, 0);
        assertTrue(mobileData.optPromptText().contains("mobile data"));
        mobileData.onFlingRight();
        settle();
        assertEquals(1, server.backups("ICON").length);

        // Another phone: a fresh default layout, then the backup restored over it.
        assertTrue(launchDb.delete());
        // Resets the singletons, so the next loadLayout finds no file and builds the default
        // layout, as a new phone would.
        TestSupport.freshProcess();
        manager.loadLayout(app);
        manager.saveLayout(app);
        assertFalse(new String(Files.readAllBytes(launchDb.toPath())).contains("com.dm.backedup"));

        SyncDataActivity second = open();
        // With one backup stored the list has two rows; row 1 is that backup, and confirming it
        // restores it.
        assertEquals(2, second.mListView.getCount());
        ((ConfirmDialog) click(second, 1)).onFlingRight();
        settle();
        // The file comes back byte for byte, and the manager's in-memory layout is reloaded as
        // well.
        assertArrayEquals(backedUp, Files.readAllBytes(launchDb.toPath()));
        assertNotNull(manager.findItem("com.dm.backedup", "com.dm.backedup.Main"));
    }

    @Test
    public void backupIsRefusedWithoutLayoutAndOverThreeMegabytes() throws Exception {
        SyncDataActivity activity = open();
        Dialog listDialog = ShadowDialog.getLatestDialog();
        // No layout file exists yet, so row 0 shows no dialog and only speaks the refusal.
        assertSame(listDialog, click(activity, 0));
        assertTrue(TestSupport.spoken().contains(app.getString(R.string.no_data_to_sync)));

        // 3 × 1024 × 1024 + 1 = 3,145,729 bytes, one byte over 3 MiB; the fixed seed gives the
        // same content on every run.
        byte[] noise = new byte[3 * 1024 * 1024 + 1];
        new Random(1).nextBytes(noise);
        Files.write(launchDb.toPath(), noise);
        assertEquals(app.getString(R.string.cannot_back_up_more), ((ConfirmDialog) click(activity, 0)).optPromptText());
        assertEquals(0, server.backups("ICON").length);
    }

    @Test
    public void withoutNetworkNeitherSignInNorBackupHappens() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo mobile = cm.getActiveNetworkInfo();
        // The original NetworkInfo is kept so it can be put back before the second screen opens.
        shadowOf(cm).setActiveNetworkInfo(null);
        SyncDataActivity offline = open();
        assertFalse(NewDAuth.isLogin());
        assertEquals(0, offline.mListView.getCount());
        assertTrue(TestSupport.spoken().contains(app.getString(R.string.you_need_to_sign_in)));

        shadowOf(cm).setActiveNetworkInfo(mobile);
        SyncDataActivity activity = open();
        // A non-empty layout, so the click gets past the no-data refusal to the network check.
        Files.write(launchDb.toPath(), "{}".getBytes());
        // The network drops after sign-in and before the click.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(activity, 0);
        assertTrue(TestSupport.spoken().contains(app.getString(R.string.no_network_connecti)));
        assertEquals(0, server.backups("ICON").length);
    }
}
