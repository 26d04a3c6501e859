/*
 * Hosts the icon edit screen for one launcher item. The static openers store the item as
 * LaunchManager's selected item and add intent extras, and onCreate reads these back into
 * currentItem, folderItem, appLaunchExists and fromAppList before showing ItemMenuFragment.
 * Because the item travels through LaunchManager's selected item, an opener must call
 * setSelectedItem before it starts the activity. The menu fragment calls back into the
 * package-private actions here (delete, rename, move, set as default, uninstall, app details,
 * folder edit). Most of these change LaunchManager, save with saveAndNotify, speak a confirmation
 * and finish. Results under request code 1 (uninstall) and 2 (desktop preview) decide whether the
 * screen closes.
 */
package com.elvator.lockscreen;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.common.SpeakManager;
import com.elvator.desktop.AddItemActivity;
import com.elvator.desktop.AppUtils;
import com.elvator.desktop.BlackListManager;
import com.elvator.desktop.bean.LaunchItem;
import com.elvator.desktop.LaunchManager;
import com.elvator.desktop.kc.R;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class EditActivity extends CommonListActivity {
	/**
	 * False when the item is not yet on any desktop. The move entry then reads as adding the icon,
	 * and the success message says added instead of moved.
	 */
	boolean appLaunchExists = true;
	/**
	 * Position of currentItem inside folderItem, or -1 when the edited item is not inside a
	 * folder.
	 */
	private int folderIndex;
	/**
	 * The folder that holds currentItem; it stays null unless a folder index was passed, and it
	 * gates the folder edit entry in the menu.
	 */
	LaunchItem folderItem;
	LaunchItem currentItem;
	/**
	 * True when opened from the app list; it adds a Launch entry and is passed on to the desktop
	 * preview.
	 */
	boolean fromAppList = false;

	/**
	 * After confirmation, replaces the sub item at index which (0 to 3, from the four add-to
	 * entries) with currentItem. For example, which 0 shows slot number 1 in the prompt, together
	 * with the name of the item being replaced.
	 */
	final void setAsDefault(int which) {
		
		LaunchItem targetItem = LaunchManager.getInstance().getSubLaunchItems().get(which);
		ConfirmDialog.open(this, getString(R.string.set_as_default_shor_w,currentItem.getName(),which+1,targetItem.getName()), confirm -> {
			if (confirm) {
				LaunchManager.getInstance().replaceSubItem(which, currentItem);
				SpeakManager.getInstance().speak(getString(R.string.set_successfully));
				LaunchManager.getInstance().saveAndNotify(this);
				finish();
			}
		});
	}

	/**
	 * Does nothing for items that are not editable, or when the LongPressToDeleteIcon setting
	 * (default true) is off.
	 */
	public static void openEditor(Activity activity, LaunchItem item) {
		if (!item.isEditable()) {
			return;
		}
		if (!SpeakManager.getInstance().getBoolean("LongPressToDeleteIcon", true)) {
			return;
		}
		LaunchManager.getInstance().setSelectedItem(item);
		activity.startActivity(new Intent(activity, EditActivity.class));
	}

	/**
	 * The folder itself is stored as the selected item, and onCreate picks the child at
	 * folderIndex from it. Unlike openEditor, this makes no editable check.
	 */
	public static void openFolderEditor(Activity activity, LaunchItem item, int folderIndex) {
		if (!SpeakManager.getInstance().getBoolean("LongPressToDeleteIcon", true)) {
			return;
		}
		LaunchManager.getInstance().setSelectedItem(item);
		Intent intent = new Intent(activity, EditActivity.class);
		intent.putExtra("foler_index", folderIndex);
		activity.startActivity(intent);
	}

	public static void openForNewApp(Activity activity, String appName, String packageName, String activityName, int requestCode) {
		//如果桌面上已经存在，则继续编辑已经存在的图标，否则，创建新图标
		LaunchItem item = LaunchManager.getInstance().findItem(packageName, activityName);
		// existing becomes the app_launch_exists extra, so a new item gets the add wording and
		// cannot be deleted from the menu.
		boolean existing = item != null;
		if (!existing)
			item = new LaunchItem(appName, packageName, activityName);
		LaunchManager.getInstance().setSelectedItem(item);
		Intent intent = new Intent(activity, EditActivity.class);
		intent.putExtra("app_launch_exists", existing);
		intent.putExtra("isAppListMenu", true);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Notification and toast blocklist that the item menu reads and toggles.
	 */
	BlackListManager appFilter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		appFilter = new BlackListManager(this);

		folderIndex = this.getIntent().getIntExtra("foler_index", -1);
		// With a folder index, the selected item is the folder and the edited item is its child;
		// for example, index 2 edits the third child. Otherwise the selected item itself is
		// edited.
		currentItem = folderIndex != -1 ? (folderItem = LaunchManager.getInstance().getSelectedItem()).getLaunchItems().get(folderIndex) : LaunchManager.getInstance().getSelectedItem();

		// The defaults of true and false fit openings from the desktop, which pass neither extra.
		appLaunchExists = this.getIntent().getBooleanExtra("app_launch_exists", true);
		fromAppList = this.getIntent().getBooleanExtra("isAppListMenu", false);

		enter(new ItemMenuFragment(this, this));
	}

	/**
	 * After confirmation, removes the item, unpins its shortcut, saves, announces and closes.
	 */
	final void confirmDelete() {
		ConfirmDialog.open(this, getString(R.string.confirm_to_delete, currentItem.getName()), confirm -> {
			if (confirm) {
				LaunchManager.getInstance().removeItem(currentItem);
				AddItemActivity.unpinShortcut(this, currentItem);
				LaunchManager.getInstance().saveAndNotify(this);
				SpeakManager.getInstance().speak(getString(R.string.deleted_successfull));
				finish();
			}
		});
	}
	
	/**
	 * Lists the desktops currentItem can move to, plus a final entry for a new blank desktop whose
	 * command id equals the page count.
	 */
	final void enterEditMode() {
		enter(new CommonListFragment(this) {
			// A desktop is offered as a target unless the item is a folder and that desktop is full
			// and not already holding it, or the item is the only icon there.
			private boolean isShownInDesktop(int i, LaunchItem item) {
				List<LaunchItem> items = LaunchManager.getInstance().getPageItems(i);
				if (item.isFolder() &&                                          //this item is a folder
						LaunchManager.getInstance().isPageFull(i) &&
						!items.contains(item))
					return false;
				return !(items.size() == 1 && items.contains(item));                  //not the only item on this desktop
			}

			@Override
			public void fillListView(List<ListItem> cmds) {
				int count = LaunchManager.getInstance().getPageCount();
				for (int i = 0; i < count; i++) {
					if (isShownInDesktop(i, currentItem))
						cmds.add(new CmdListItem(i, LaunchManager.getInstance().getPageName(i)));
				}
				cmds.add(new CmdListItem(count, EditActivity.this.getString(R.string.blank_desktop)));
			}

			@Override
			public String getPromptText() {
				return EditActivity.this.getString(R.string.desktop_selection_i);
			}

			@Override
			public void onCmdItemClicked(final CmdListItem item) {
				int count = LaunchManager.getInstance().getPageCount();
				final int cmdId = item.cmdStrId;
				// Page indexes run from 0 to count-1, so an id equal to count means the blank
				// desktop entry. For example, with 3 pages, id 3 moves the item to page index 3,
				// one past the last existing page.
				if (cmdId == count) {
					ConfirmDialog.open(mActivity, EditActivity.this.getString(R.string.add_a_blank_desktop), new FullScreenDialog.onResultListener() {
						@Override
						public void onResult(boolean result) {
							if (result) {
								LaunchManager.getInstance().moveItemToPage(currentItem, cmdId);
								SpeakManager.getInstance().speak(EditActivity.this.getString(!appLaunchExists ? R.string.added_successfully: R.string.move_succeeded));
								LaunchManager.getInstance().saveAndNotify(mActivity);
								EditActivity.this.finish();
							}
						}
					});
				} else {
					// An existing desktop opens a preview under request code 2, and a RESULT_OK
					// from it closes this screen in onActivityResult.
					SubDesktop.startPreview(mActivity, cmdId, currentItem, fromAppList, appLaunchExists, 2);
				}
			}
		});
	}

	final void openFolderEdit() {
		SubDesktop.startWithMode(this, SubDesktop.StartMode.FOLDER_EDIT, folderItem, folderIndex);
	}

	final void rename() {
		AppUtils.showFolderNameInput(this, currentItem.getName(), new InputDialog.IInputHandler() {
			@Override
			public void onInput(String input) {
				currentItem.setName(input);
				LaunchManager.getInstance().saveAndNotify(EditActivity.this);
				SpeakManager.getInstance().speak(EditActivity.this.getString(R.string.rename_succeeded));
				EditActivity.this.finish();
			}
		});
	}

	/**
	 * Starts the system uninstall flow under request code 1; below JELLY_BEAN_MR1 it opens a
	 * package view intent instead. Any failure to start is spoken as a warning.
	 */
	final void uninstall() {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				Uri packageURI = Uri.parse("package:" + currentItem.getPackageName());
				Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageURI);
				startActivityForResult(uninstallIntent, 1);
			} else {
				startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.fromParts("package", currentItem.getPackageName(), null)), 1);
			}
		} catch (Exception exception) {
			SpeakManager.getInstance().speakWarning(getString(R.string.unable_to_uninstall));
		}
	}

	/**
	 * If no activity handles the app details intent, a spoken warning says the app has been
	 * uninstalled.
	 */
	final void openAppDetails() {
		try {
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.setData(Uri.fromParts("package", currentItem.getPackageName(), null));
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			SpeakManager.getInstance().speakWarning(getString(R.string.app_has_been_uninst));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the uninstall flow, the screen closes only if the item is no longer valid, so a
		// cancelled uninstall keeps the menu open.
		if(requestCode == 1) {
			if(!currentItem.isValid(this)) {
				//卸载
				finish();
			}
		} 
		else if (requestCode == 2 && resultCode == Activity.RESULT_OK)
			finish();
	}

}
