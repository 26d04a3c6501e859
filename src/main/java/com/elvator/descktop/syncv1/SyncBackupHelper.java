/*
 * Backs up the launcher layout file launchDB.json and restores it through the Sync service under
 * SyncType.ICON. backupData zips the file into desktop.zip in a background task, and onSuccess
 * checks the archive size and the network type before uploading. restoreData downloads an archive,
 * unzips it into a sync directory, and copies launchDB.json back over the live file with copyFile.
 * It then reloads the layout through LaunchManager.
 */
package com.elvator.descktop.syncv1;

import android.app.Activity;
import android.text.TextUtils;

import com.elvator.desktop.LaunchManager;
import com.elvator.desktop.kc.R;
import com.elvator.support.Fusion;
import com.elvator.support.Zip;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.DefaultAsyncTask;
import com.elvator.support.auth.syncv1.Sync;
import com.elvator.support.auth.syncv1.SyncType;
import com.elvator.support.auth.syncv1.SyncUtil;
import com.elvator.support.net.IRC;
import com.elvator.support.text.Formatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class SyncBackupHelper {

	public static void backupData(Activity activity, String token) {

		// launchDB.json in the app files directory is the only file backed up. When it is missing,
		// a spoken message plays and no dialog opens.
		File launchDb = new File(activity.getFilesDir(), "launchDB.json");
		if (!launchDb.exists()) {
			Fusion.syncForceTTS(activity.getString(R.string.no_data_to_sync));
			return;
		}
		// The archive sits in the same files directory. onSuccess reads its length to apply the
		// size limit and to show the confirmation text.
		File zipFile = new File(activity.getFilesDir(), "desktop.zip");

		AsyncTaskDialog.open(activity, activity.getString(R.string.point_to_desktop),
				activity.getString(R.string.data_ready_to_sync), new DefaultAsyncTask() {

					@Override
					public Integer doInBackground(AsyncTaskDialog asyncTaskDialog) {

						int status;
						// A negative network type means no connection. RC_OK means zipped, -1 means
						// the zip failed, and RC_NO_NETWORK means no network, which onFail maps to the
						// no-network message.
						if (Fusion.getNetworkType(activity) >= 0) {
							try {
								Zip.zipFiles(new File[]{launchDb}, zipFile);
								status = IRC.RC_OK;
							} catch (IOException e) {
								e.printStackTrace();
								status = -1;
							}
						} else {
							status = IRC.RC_NO_NETWORK;
						}

						return status;
					}

					@Override
					public boolean onFail(int failCode) {
						// -2 picks the no-data message and RC_NO_NETWORK picks the no-network
						// message. Any other code, such as the -1 from a failed zip, picks the
						// backup-failed message.
						Fusion.syncForceTTS(activity.getString(
								failCode == -2 ? R.string.no_data_to_sync : (
										failCode == IRC.RC_NO_NETWORK ? R.string.no_network_connecti : R.string.backup_failed_unab)));
						return true;
					}

					@Override
					public boolean onSuccess() {

						// 3L * 1024 * 1024 is 3,145,728 bytes, and the L keeps the product a long.
						// A larger archive only opens an information dialog, and nothing is
						// uploaded.
						if (zipFile.length() > 3L * 1024 * 1024) {
							ConfirmDialog.open(activity,
									activity.getString(R.string.cannot_back_up_more),
									arg -> Fusion.syncTTS(activity.getString(R.string.cancel_backup_unab)));
							return true;
						}

						// The network is checked again here. Type 0 first asks the user, showing
						// the archive size, and uploads only on confirm. Any positive type uploads
						// at once, and a negative type shows a toast.
						int networkType = Fusion.getNetworkType(activity);
						if (networkType > -1) {
							if (networkType == 0) {
								ConfirmDialog.open(activity, activity.getString(R.string.this_synchronized_consume_data_w,
										Formatter.formatSize(activity, zipFile.length())),
										confirm -> {
											if (confirm) {
												Sync.upload(activity, token, SyncType.ICON, zipFile);
											}
										});
							} else {
								Sync.upload(activity, token, SyncType.ICON, zipFile);
							}
						} else {
							Fusion.toast(activity, activity.getString(R.string.you_do_not_seem_to));
						}

						return true;
					}

				});
	}

	public static void restoreData(Activity activity, String token, int id) {

		// The downloaded archive is unpacked here. The entry is then copied from this directory to
		// the live launchDB.json.
		final File syncDir = SyncUtil.syncDir(activity, "desktopsync");
		final File launchDb = new File(activity.getFilesDir(), "launchDB.json");

		Sync.restore(activity, token, SyncType.ICON, id, new Sync.IRestoreHandler() {
			@Override
			public boolean onDownload(File syncFile) {
				try {
					Zip.unzipFile(syncFile, syncDir.getAbsolutePath());
					// Only an entry named launchDB.json is used. If listFiles returns null, the
					// loop throws inside the try, and the catch handles it like any other failure.
					for (File f : syncDir.listFiles()) {
						if (!TextUtils.equals(f.getName(), "launchDB.json")) {
							continue;
						}
						copyFile(f.getAbsolutePath(), launchDb.getAbsolutePath());
						// After the copy, the layout is reloaded from the new file, the view goes
						// back to page 0, and the result is saved and broadcast.
						LaunchManager.getInstance().loadLayout(activity);
						LaunchManager.getInstance().setCurrentPage(0);
						LaunchManager.getInstance().saveAndNotify(activity);
						// The handler returns false once the layout is restored. It returns true
						// when the archive had no launchDB.json or when any step threw.
						return false;
					}
					return true;
				} catch (Exception e) {
					e.printStackTrace();
					Fusion.syncForceTTS(activity.getString(R.string.failed_to_restore_d));
					return true;
				}
			}
		});
	}

	/**
	 * Overwrites toFile, because FileOutputStream truncates it. Errors are printed and thrown on,
	 * so the caller tells a failed restore.
	 */
	public static void copyFile(String fromFile, String toFile) throws IOException {
		// Both channels start as null, so finally closes only the streams that were actually
		// opened.
		FileChannel inChannel = null;
		FileChannel outChannel = null;
		try {
			inChannel = new FileInputStream(fromFile).getChannel();
			outChannel = new FileOutputStream(toFile).getChannel();
			// All inChannel.size() bytes are written from position 0 of the output, which was just
			// truncated.
			outChannel.transferFrom(inChannel, 0, inChannel.size());

		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			// Close errors are only printed, so they cannot replace an exception already thrown by
			// the copy.
			try {
				if (inChannel != null)
					inChannel.close();
				if (outChannel != null)
					outChannel.close();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
