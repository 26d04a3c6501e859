/*
 * Talks to the server's sync endpoints for one SyncType at a time. upload hands the file to an
 * AsyncUploadDialog, with the token and type as headers, and takes its result code from the JSON
 * reply. restore downloads one backup by id into the cache folder and passes the file to an
 * IRestoreHandler. list fetches the backup entries for SyncFragment and blocks, so it runs off the
 * screen's thread. The token is passed in by the caller; SyncFragment takes it from NewDAuth.
 */
package com.elvator.support.auth.syncv1;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvator.common.Config;
import com.elvator.support.Fusion;
import com.elvator.support.R;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.AsyncUploadDialog;
import com.elvator.support.app.DefaultAsyncTask;
import com.elvator.support.net.IRC;
import com.github.kevinsawicki.http.HttpRequest;

import java.io.File;
import java.util.List;

/**
 * Backups in the cloud: upload one, list them, and download one to restore it. Every request
 * carries the sign-in token.
 */
public class Sync {

    public interface IRestoreHandler {
        /**
         * Returns false when the backup was restored, so the dialog tells of the success; true
         * when the handler has told the user what went wrong.
         */
        boolean onDownload(File syncFile);
    }

    public static void upload(Activity activity, String token, SyncType type, File file) {
        AsyncUploadDialog dialog = new AsyncUploadDialog(activity, activity.getString(R.string.cloud_backup),
                activity.getString(R.string.cloud_backup));
        dialog.headers.put("token", token);
        dialog.headers.put("type", type.name());
        dialog.upload(Config.getServerUrl() + "/sync/upload", file, new AsyncUploadDialog.DefaultAsyncUploadTask() {
            @Override
            public int handleResponse(String response) {
                // The reply's "code" field, not the HTTP status, becomes the upload's result code.
                return JSON.parseObject(response).getIntValue("code");
            }
        });
    }

    public static void restore(Activity activity, String token, SyncType type, int id, IRestoreHandler handler) {
        // One fixed file per type in the cache folder, such as restore_ICON.zip, so each restore
        // of that type overwrites the last download.
        File file = new File(activity.getCacheDir(), "restore_" + type.name() + ".zip");
        AsyncTaskDialog.open(activity, activity.getString(R.string.cloud_restore),
                activity.getString(R.string.cloud_restore), new DefaultAsyncTask() {
                    @Override
                    public Integer doInBackground(AsyncTaskDialog dialog) {
                        if (Fusion.getNetworkType(activity) < 0) {
                            return IRC.RC_NO_NETWORK;
                        }
                        try {
                            // With encode set to true, type and id are appended to the URL as an
                            // encoded query, such as ?type=ICON&id=7.
                            HttpRequest request = HttpRequest.get(Config.getServerUrl() + "/sync/download", true,
                                    "type", type.name(), "id", id).header("token", token);
                            // ok() holds only for HTTP 200; any other status is returned as the
                            // failure code.
                            if (!request.ok()) {
                                return request.code();
                            }
                            // receive copies the whole response body into the cache file.
                            request.receive(file);
                            return IRC.RC_OK;
                        } catch (HttpRequest.HttpRequestException e) {
                            e.printStackTrace();
                            return IRC.RC_EXCEPTION;
                        }
                    }

                    @Override
                    public boolean onSuccess() {
                        return handler.onDownload(file);
                    }
                });
    }

    /**
     * The server's backups of that type, newest first. Runs in the background.
     */
    static List<SyncFile> list(String token, SyncType type) {
        HttpRequest request = HttpRequest.get(Config.getServerUrl() + "/sync/list", true, "type", type.name())
                .header("token", token);
        if (!request.ok()) {
            // A non-200 status becomes the same exception type a failed request throws, with a
            // message such as "HTTP 401", so one catch in the caller handles both.
            throw new HttpRequest.HttpRequestException(new java.io.IOException("HTTP " + request.code()));
        }
        JSONObject json = JSON.parseObject(request.body());
        // fastjson fills each SyncFile from the matching keys of the "files" array: id, size and
        // time.
        return json.getJSONArray("files").toJavaList(SyncFile.class);
    }
}
