package com.elvator.tools.tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.elvator.TestSupport;
import com.elvator.common.Config;
import com.elvator.desktop.bean.LaunchItem;
import com.elvator.descktop.syncv1.SyncDataActivityTest;
import com.elvator.support.app.ConfirmDialog;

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
public class AppDownloadAndInstallTaskTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void missingMakerAppIsDownloadedAndHandedToTheInstaller() throws Exception {
        TestSupport.freshProcess();
        File apkDir = tmp.newFolder();
        byte[] apk = "PK fake apk".getBytes();
        Files.write(new File(apkDir, "com.dm.reader.apk").toPath(), apk);
        CloudServer server = CloudServer.start(0, tmp.newFolder(), apkDir);
        try {
            Config.getInstance().putString("server_url", server.url());
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            shadowOf(activity.getApplication()).checkActivities(true);
            new LaunchItem("Reader", "com.dm.reader", "com.dm.reader.Main").launch(activity);
            shadowOf(activity.getApplication()).checkActivities(false);
            ((ConfirmDialog) ShadowDialog.getLatestDialog()).onFlingRight();
            SyncDataActivityTest.settle();

            Intent install = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals("com.elvator.desktop.kc.fileprovider", install.getData().getAuthority());
            // file_paths.xml maps "root" to the file system root.
            File served = new File(install.getData().getPath().replaceFirst("^/root", ""));
            assertArrayEquals(apk, Files.readAllBytes(served.toPath()));
        } finally {
            server.stop();
        }
    }
}
