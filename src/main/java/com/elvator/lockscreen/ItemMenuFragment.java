/*
 * Builds the main edit menu for EditActivity's current item and sends each choice back to it.
 * fillListView picks entries from the item's kind (app, folder, default sub item) and from the
 * activity's flags, using string resource ids as command ids. onCmdItemClicked switches on the
 * same ids. Most actions are delegated to EditActivity, while sharing, launching and the
 * notification and toast blocklist toggles are handled here. When the matching global setting is
 * off, unblocking may lead on to ReportInfoFragment or ToastModeFragment.
 */
package com.elvator.lockscreen;

import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.elvator.common.CmdListItem;
import com.elvator.common.SystemInfo;
import com.elvator.common.ListItem;
import com.elvator.common.SpeakManager;
import com.elvator.desktop.DeviceCompat;
import com.elvator.desktop.LaunchManager;
import com.elvator.desktop.kc.R;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.io.File;
import java.util.List;

class ItemMenuFragment extends CommonListFragment {
    /**
     * The owning activity, read for the current item, its flags and the blocklist; it is kept
     * apart from mActivity to reach EditActivity's package-private members.
     */
    final EditActivity editActivity;

    ItemMenuFragment(EditActivity editActivity, CommonListActivity activity) {
        super(activity);
        this.editActivity = editActivity;
    }

    @Override
    public void fillListView(List<ListItem> list) {
        if (editActivity.fromAppList)
            list.add(new CmdListItem(R.string.launch, editActivity.getString(R.string.launch)));
        // Without an item nothing else can be listed, so the activity finishes.
        if (editActivity.currentItem == null) {
            editActivity.finish();
            return;
        }
        // Uninstall, app info and share are offered only for valid apps that are not the native
        // home. Phone and toolbox apps get no uninstall, and toolbox apps get no app info.
        if (editActivity.currentItem.isApp() && editActivity.currentItem.isValid(mActivity) && !editActivity.currentItem.isNativeHome()) {
            if (!editActivity.currentItem.isPhoneApp() && !editActivity.currentItem.isToolBoxApp()) {
                list.add(new CmdListItem(R.string.uninstall, editActivity.getString(R.string.uninstall)));
            }
            if (editActivity.currentItem.isAppInfoViewable()&&!editActivity.currentItem.isToolBoxApp())
                list.add(new CmdListItem(R.string.view_app, editActivity.getString(R.string.view_app)));

            list.add(new CmdListItem(R.string.share_app, editActivity.getString(R.string.share_app)));
        }
        // Each toggle's label is chosen from the current blocklist state every time the list is
        // filled, so it names the opposite action to the present state.
        if (editActivity.currentItem.isApp() && !editActivity.currentItem.isElvatorApp()) {
            String packageName = editActivity.currentItem.getPackageName();
            list.add(new CmdListItem(R.string.notification_black, editActivity.appFilter.isNotificationBlocked(packageName) ? editActivity.getString(R.string.unmark_from_app_notification, editActivity.currentItem.getName()) : editActivity.getString(R.string.mark_from_app_notification, editActivity.currentItem.getName())));
            list.add(new CmdListItem(R.string.toast_black, editActivity.appFilter.isToastBlocked(packageName) ? editActivity.getString(R.string.unmask_from_app_toast, editActivity.currentItem.getName()) : editActivity.getString(R.string.shield_from_app_toast, editActivity.currentItem.getName())));
        }
        // Folders reuse the enter_edit_model command id for the move entry, so both kinds go to
        // enterEditMode and only the label differs.
        if (editActivity.currentItem.isFolder()) {
            list.add(new CmdListItem(R.string.rename, editActivity.getString(R.string.rename)));
            list.add(new CmdListItem(R.string.enter_edit_model, editActivity.getString(R.string.move_folder)));
        } else {
            // For an unplaced app, the same entry reads as adding the icon to a desktop.
            list.add(new CmdListItem(R.string.enter_edit_model, editActivity.appLaunchExists ? editActivity.getString(R.string.enter_edit_model) : editActivity.getString(R.string.add_icon_to_desktop)));
        }

        // Folder edit is offered only when a child of a folder holding more than one item is being
        // edited.
        if (editActivity.folderItem != null && editActivity.folderItem.getLaunchItems().size() > 1)
            list.add(new CmdListItem(R.string.folder_edit, editActivity.getString(R.string.folder_edit)));
        
		// For a default shortcut, neither deleting nor assigning a default slot is offered.
		// Deleting also needs appLaunchExists, so an app not yet placed cannot be deleted, and
		// folders never get it.
		if(!LaunchManager.getInstance().containsSubItem(editActivity.currentItem)) {
			if (editActivity.appLaunchExists) {
				if (!editActivity.currentItem.isFolder()) {
					list.add(new CmdListItem(R.string.delete_quick, editActivity.currentItem.isFolder() ? editActivity.getString(R.string.delete_folder) : editActivity.getString(R.string.delete_quick)));
				}
			}
			// The four add_to entries map to default slots 0 to 3 in onCmdItemClicked. They are
			// listed only for apps, and only when DeviceCompat.isKnownDevice returns false.
			if (editActivity.currentItem.isApp()) {
				if(!DeviceCompat.isKnownDevice()){
					list.add(new CmdListItem(R.string.add_to_title1, editActivity.getString(R.string.add_to_title1)));
					list.add(new CmdListItem(R.string.add_to_title2, editActivity.getString(R.string.add_to_title2)));
					list.add(new CmdListItem(R.string.add_to_title3, editActivity.getString(R.string.add_to_title3)));
					list.add(new CmdListItem(R.string.add_to_title4, editActivity.getString(R.string.add_to_title4)));}
			}
		}
    }

    @Override
    public String getPromptText() {
        return editActivity.getString(R.string.icon_editing_interf);
    }

    @Override
    public void onCmdItemClicked(CmdListItem cmdItem) {
        String message;
        // Command ids are string resource ids, so each case matches the id that fillListView gave
        // the entry.
        switch (cmdItem.cmdStrId) {
            case R.string.view_app:
                editActivity.openAppDetails();
                return;
            case R.string.uninstall:
                editActivity.uninstall();
                return;
            case R.string.share_app:
                // Shares the item's APK through this app's FileProvider, whose authority is the
                // package name plus .fileprovider. The read grant lets the receiving app open the
                // content URI.
                File file = editActivity.currentItem.getApkFile(editActivity);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_STREAM,
                        FileProvider.getUriForFile(mActivity, editActivity.getPackageName() + ".fileprovider", file));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    // For one device signature the send intent is started directly rather than
                    // through a chooser. A failure to start is only logged.
                    if (SystemInfo.getDeviceSignature().equals("GiONEE_W900_GiONEE"))
                        mActivity.startActivity(intent);
                    else
                        mActivity.startActivity(Intent.createChooser(intent, "Share"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            case R.string.launch:
                try {
                    // Two activity class names are started with an explicit component intent, and
                    // other items use their own launch method. Any failure is spoken aloud.
                    if (TextUtils.equals(editActivity.currentItem.getActivityClassName(), "com.elvator.dmvoice.MainActivity") || TextUtils.equals(editActivity.currentItem.getActivityClassName(), "com.elvator.clock.ClockActivity")) {
                        Intent launchIntent = new Intent();
                        launchIntent.setClassName(editActivity.currentItem.getPackageName(), editActivity.currentItem.getActivityClassName());
                        mActivity.startActivity(launchIntent);
                    } else {
                        editActivity.currentItem.launch(mActivity);
                    }
                } catch (Exception e) {
                    Fusion.syncForceTTS(editActivity.getString(R.string.start_failed));
                }
                return;
            case R.string.rename:
                editActivity.rename();
                return;
            case R.string.enter_edit_model:
                editActivity.enterEditMode();
                return;
            case R.string.delete_quick:
                editActivity.confirmDelete();
                return;
            case R.string.folder_edit:
                editActivity.openFolderEdit();
                return;
            case R.string.add_to_title1:
                editActivity.setAsDefault(0);
                return;
            case R.string.add_to_title2:
                editActivity.setAsDefault(1);
                return;
            case R.string.add_to_title3:
                editActivity.setAsDefault(2);
                return;
            case R.string.add_to_title4:
                editActivity.setAsDefault(3);
                return;
            // When notification reporting is off and the app is blocked, choosing the entry
            // unblocks it at once without confirmation. It then offers to open ReportInfoFragment
            // so reporting can be turned on.
            case R.string.notification_black:
                if (!SpeakManager.getInstance().getBoolean("AllowReportNotificationInfo", false)) {
                    if (editActivity.appFilter.isNotificationBlocked(editActivity.currentItem.getPackageName())) {
                        editActivity.appFilter.toggleNotificationBlock(mActivity, editActivity.currentItem.getPackageName());
                        refreshFragment();
                        ConfirmDialog.open(mActivity, editActivity.getString(R.string.you_need_to_enable), new FullScreenDialog.onResultListener() {

                            @Override
                            public void onResult(boolean result) {
                                if (result)
                                    editActivity.enter(new ReportInfoFragment(ItemMenuFragment.this, mActivity));
                            }
                        });
                        return;
                    }
                }
                // Otherwise, the prompt wording follows the current state, and after confirmation
                // the spoken result is read from the state after the toggle.
                if (editActivity.appFilter.isNotificationBlocked(editActivity.currentItem.getPackageName()))
                    message = editActivity.getString(R.string.are_you_sure_unblack_app_notification,
                            editActivity.currentItem.getName());
                else
                    message = editActivity.getString(R.string.are_you_sure_black_appnotification,
                            editActivity.currentItem.getName());

                ConfirmDialog.open(mActivity, message, new FullScreenDialog.onResultListener() {
                    @Override
                    public void onResult(boolean confirm) {

                        if (confirm) {
                            editActivity.appFilter.toggleNotificationBlock(mActivity, editActivity.currentItem.getPackageName());
                            Fusion.syncTTS(editActivity.getString(editActivity.appFilter.isNotificationBlocked(editActivity.currentItem.getPackageName()) ? R.string.blacked : R.string.unblacked));
                            refreshFragment();
                        }
                    }

                });
                return;
            // Mode 2 is the close option stored by ToastModeFragment. In that mode a blocked app
            // is unblocked at once, and the user is offered the toast mode menu.
            case R.string.toast_black:
                if (SpeakManager.getInstance().getInt("toast_notify_mode", 0) == 2) {
                    if (editActivity.appFilter.isToastBlocked(editActivity.currentItem.getPackageName())) {
                        editActivity.appFilter.toggleToastBlock(mActivity, editActivity.currentItem.getPackageName());
                        refreshFragment();
                        ConfirmDialog.open(mActivity, editActivity.getString(R.string.you_need_to_turn_on), new FullScreenDialog.onResultListener() {

                            @Override
                            public void onResult(boolean result) {
                                if (result)
                                    editActivity.enter(new ToastModeFragment(ItemMenuFragment.this, mActivity));
                            }
                        });
                        return;
                    }
                }
                // The same confirm-then-toggle flow as for notifications, using the toast
                // blocklist.
                if (editActivity.appFilter.isToastBlocked(editActivity.currentItem.getPackageName())) {
                    message = editActivity.getString(R.string.are_you_sure_unblack_app_toast,
                            editActivity.currentItem.getName());
                } else {
                    message = editActivity.getString(R.string.are_you_sure_black_app_toast,
                            editActivity.currentItem.getName());
                }
                ConfirmDialog.open(mActivity, message, new FullScreenDialog.onResultListener() {
                    @Override
                    public void onResult(boolean confirm) {

                        if (confirm) {
                            editActivity.appFilter.toggleToastBlock(mActivity, editActivity.currentItem.getPackageName());
                            Fusion.syncTTS(editActivity.getString(editActivity.appFilter.isToastBlocked(editActivity.currentItem.getPackageName()) ? R.string.blacked : R.string.unblacked));
                            refreshFragment();
                        }
                    }

                });
                return;
            default:
        }
    }

}
