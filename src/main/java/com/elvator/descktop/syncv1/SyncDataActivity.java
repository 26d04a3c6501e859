/*
 * Makes sure the user is signed in to the cloud, then opens a SyncFragment for ICON data whose
 * restore and backup handlers pass the work to SyncBackupHelper. When not signed in, it shows a
 * prompt and starts loginCloud. The login callback opens the fragment only on RC_OK; otherwise it
 * speaks a sign-in message.
 */
package com.elvator.descktop.syncv1;

import android.content.Context;
import android.os.Bundle;

import com.elvator.desktop.kc.R;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.auth.IDAuthTask;
import com.elvator.support.auth.NewDAuth;
import com.elvator.support.auth.syncv1.IOnBackupHandler;
import com.elvator.support.auth.syncv1.IOnRecoverHandler;
import com.elvator.support.auth.syncv1.SyncFile;
import com.elvator.support.auth.syncv1.SyncFragment;
import com.elvator.support.auth.syncv1.SyncType;
import com.elvator.support.net.IRC;
import com.elvator.support.ui.CommonListActivity;

public class SyncDataActivity extends CommonListActivity {

    /**
     * This is called once, from onCreate. The fragment is opened either at once or after a
     * successful cloud login.
     */
    private void startSyncIfLoggedIn() {
        if (!NewDAuth.isLogin()) {
            setPrompt(getString(R.string.desktop_icon_cloud));
            NewDAuth.getInstance().loginCloud(
                    this,
                    getPackageName(),
                    new IDAuthTask() {

                        @Override
                        public int runAfter(Context context, AsyncTaskDialog asyncTaskDialog, String response) {
                            // Does no extra work after login and always reports RC_OK.
                            return IRC.RC_OK;
                        }

                        @Override
                        public void postTask(Context context, int code, String response) {
                            // Any code other than RC_OK leaves the screen without the fragment and
                            // only plays the spoken sign-in message.
                            if (code == IRC.RC_OK) {
                                showSyncFragment(SyncDataActivity.this);
                            } else {
                                Fusion.syncTTS(getString(R.string.you_need_to_sign_in));
                            }
                        }
                    });
        } else {
            showSyncFragment(this);
        }
    }

    private static void showSyncFragment(CommonListActivity activity) {
        // Each handler reads the auth token when the user picks an action, not when the fragment
        // is built.
        activity.enter(new SyncFragment(activity, SyncType.ICON,
                new IOnRecoverHandler() {
                    @Override
                    public void run(SyncFile item) {
                        // The id of the chosen backup entry selects which archive Sync.restore
                        // downloads.
                        SyncBackupHelper.restoreData(activity, NewDAuth.getInstance().getAuthToken(), item.getId());
                    }
                },
                new IOnBackupHandler() {
                    @Override
                    public void run(SyncType type) {
                        SyncBackupHelper.backupData(activity, NewDAuth.getInstance().getAuthToken());
                    }
                }));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs after super.onCreate so the list activity is set up before a prompt or
        // fragment is shown.
        startSyncIfLoggedIn();
    }

}
