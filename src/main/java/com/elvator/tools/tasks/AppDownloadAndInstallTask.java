/*
 * Fetches packageName.apk from the configured server's /apk/ path into the cache folder behind a
 * progress dialog, then starts the system installer on it through a FileProvider URI. The download
 * streams in 8 KB pieces and updates the dialog's percent as bytes arrive. Result codes follow IRC
 * and the HTTP status, as in the other dialog tasks.
 */
package com.elvator.tools.tasks;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.FileProvider;

import com.elvator.common.Config;
import com.elvator.support.Fusion;
import com.elvator.support.R;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.DefaultAsyncTask;
import com.elvator.support.net.IRC;
import com.github.kevinsawicki.http.HttpRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Downloads an app's APK from the app server, showing the progress, then opens the system
 * installer on it.
 */
public class AppDownloadAndInstallTask {

    public static void execute(Activity activity, String packageName, String appName) {
        // One file per package in cache/apk, so downloading the same app again overwrites the
        // earlier file.
        File dir = new File(activity.getCacheDir(), "apk");
        File apk = new File(dir, packageName + ".apk");
        AsyncTaskDialog.open(activity, appName, activity.getString(R.string.download_w, appName), new DefaultAsyncTask() {
            @Override
            public Integer doInBackground(AsyncTaskDialog dialog) {
                if (Fusion.getNetworkType(activity) < 0) {
                    return IRC.RC_NO_NETWORK;
                }
                // Made in the background just before the file is written; mkdirs does nothing when
                // the folder already exists.
                dir.mkdirs();
                try {
                    HttpRequest request = HttpRequest.get(Config.getServerUrl() + "/apk/" + packageName + ".apk");
                    if (!request.ok()) {
                        return request.code();
                    }
                    // contentLength is -1 when the server sends no length.
                    long total = request.contentLength();
                    long done = 0;
                    byte[] buffer = new byte[8192];
                    try (InputStream in = request.stream(); OutputStream out = new FileOutputStream(apk)) {
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                            done += read;
                            // Skipped when the length is unknown, which also keeps the division
                            // away from zero; for example, 4096 of 16384 bytes gives 25.
                            if (total > 0) {
                                // done * 100 is computed as a long, so large files do not overflow
                                // before the division.
                                dialog.setPercent((int) (done * 100 / total));
                            }
                        }
                    }
                    return IRC.RC_OK;
                } catch (IOException | HttpRequest.HttpRequestException e) {
                    e.printStackTrace();
                    return IRC.RC_EXCEPTION;
                }
            }

            @Override
            public boolean onSuccess() {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The authority must match a FileProvider declared for this app under its package
                // name plus ".fileprovider", and that provider's paths must cover the cache apk
                // folder.
                intent.setDataAndType(FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apk),
                        "application/vnd.android.package-archive");
                // The read grant lets the installer open the content URI; NEW_TASK starts the
                // installer in its own task.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                return true;
            }
        });
    }
}
