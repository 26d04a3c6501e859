/*
 * Shows one SyncType's cloud backups as a page of a CommonListActivity. The first fill finds no
 * list yet, so it shows only the back-up row and starts load. load fetches the entries with the
 * stored token behind a dialog, saves them in files and refills the page. Row ids are positions in
 * files, so a click maps straight back to its SyncFile. The actual back-up and restore work is
 * left to the two handlers passed to the constructor.
 */
package com.elvator.support.auth.syncv1;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.R;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.DefaultAsyncTask;
import com.elvator.support.auth.NewDAuth;
import com.elvator.support.net.IRC;
import com.elvator.support.text.Formatter;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The cloud backup page: "back up now", then the server's backups, each restored after the user
 * confirms. The backups are fetched when the page is first shown.
 */
public class SyncFragment extends CommonListFragment {
    /**
     * Command id of the back-up row; it is negative so it never equals a backup's position, and
     * positions start at 0.
     */
    private static final int BACKUP = -1;
    private final SyncType type;
    private final IOnRecoverHandler recoverHandler;
    private final IOnBackupHandler backupHandler;
    /**
     * Null until the first load succeeds; after that it is never replaced, so positions used as
     * row ids stay valid.
     */
    private List<SyncFile> files;
    /**
     * Set while a fetch runs, so a refill during it does not open a second dialog.
     */
    private boolean loading;

    public SyncFragment(CommonListActivity activity, SyncType type, IOnRecoverHandler recoverHandler,
                        IOnBackupHandler backupHandler) {
        super(activity);
        this.type = type;
        this.recoverHandler = recoverHandler;
        this.backupHandler = backupHandler;
    }

    @Override
    public void fillListView(List<ListItem> list) {
        list.add(new CmdListItem(BACKUP, mActivity.getString(R.string.back_up_now)));
        // Without a list only the back-up row is shown; a successful load refills the page with
        // the backup rows below it.
        if (files == null) {
            load();
            return;
        }
        for (int i = 0; i < files.size(); i++) {
            SyncFile file = files.get(i);
            // Position i becomes the row's id, so a click can read files.get(i); the row shows the
            // upload date with the size as its detail.
            list.add(new CmdListItem(i, mActivity.getString(R.string.backup_of_w, Formatter.formatDate(mActivity, file.time)),
                    Formatter.formatSize(mActivity, file.size)));
        }
    }

    private void load() {
        if (loading) {
            return;
        }
        loading = true;
        final List<SyncFile> result = new ArrayList<>();
        AsyncTaskDialog.open(mActivity, getPromptText(), mActivity.getString(R.string.cloud_backup), new DefaultAsyncTask() {
            @Override
            public Integer doInBackground(AsyncTaskDialog dialog) {
                try {
                    // Runs off the screen's thread; any failure, including a non-200 status that
                    // Sync.list turns into an exception, ends as RC_EXCEPTION.
                    result.addAll(Sync.list(NewDAuth.getInstance().getAuthToken(), type));
                    return IRC.RC_OK;
                } catch (Exception e) {
                    e.printStackTrace();
                    return IRC.RC_EXCEPTION;
                }
            }

            @Override
            public boolean onSuccess() {
                loading = false;
                // refreshFragment refills the list only if this page is still the one shown.
                files = result;
                refreshFragment();
                return true;
            }

            @Override
            public boolean onFail(int failCode) {
                // files stays null, so the next fill of this page tries the fetch again.
                loading = false;
                return false;
            }
        });
    }

    @Override
    public String getPromptText() {
        return mActivity.getString(R.string.cloud_backup);
    }

    @Override
    public void onCmdItemClicked(CmdListItem cmdItem) {
        if (cmdItem.cmdStrId == BACKUP) {
            // The rows shown stay as they are; the new backup is listed when the page next opens.
            backupHandler.run(type);
            return;
        }
        // cmdStrId here is the position given to the row in fillListView.
        SyncFile file = files.get(cmdItem.cmdStrId);
        // The question repeats the row's own text, the date of that backup.
        ConfirmDialog.open(this, mActivity.getString(R.string.restore_backup_w, cmdItem.cmdStr), confirm -> {
            if (confirm) {
                recoverHandler.run(file);
            }
        });
    }
}
