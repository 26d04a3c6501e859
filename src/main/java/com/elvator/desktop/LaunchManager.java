/*
 * Keeps the launcher's desktop layout in memory as pages of app and folder items, plus a separate
 * list of phone shortcuts, and stores it as JSON in the app's files directory. loadLayout must run
 * first, because it fills launchData either from the saved file or from a built-in default set.
 * The other methods then look up, add, move and remove items across the pages and keep currentPage
 * in line when pages disappear. Callers persist changes with saveLayout or saveAndNotify, which
 * also broadcasts a change action to this package, and page capacity comes from setItemsPerPage.
 */
package com.elvator.desktop;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.elvator.common.DeviceConfig;
import com.elvator.common.SpeakManager;
import com.elvator.desktop.bean.LaunchData;
import com.elvator.desktop.bean.LaunchItem;
import com.elvator.desktop.bean.LauncheType;
import com.elvator.desktop.kc.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class LaunchManager {



	/**
	 * Created eagerly, so every caller of getInstance shares one layout, page position and
	 * selection.
	 */
	private static final LaunchManager instance = new LaunchManager();
	/**
	 * Stays -1 until setItemsPerPage is called; while it is -1, no page counts as having room.
	 */
	private int itemsPerPage;
	
	private int currentPage;
	/**
	 * Null until loadLayout succeeds or builds the defaults; isLoaded reports this, and the
	 * guarded methods return -1 or do nothing while it is null.
	 */
	private LaunchData launchData;
	private LaunchItem selectedItem;
	
	private LaunchManager() {
		itemsPerPage = -1;
		currentPage = 0;
	}

	public static LaunchManager getInstance() {
		return instance;
 	}
	
	public boolean isLoaded() {
		return launchData != null;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	/**
	 * Places the item on the first page with a free slot and returns that page's index; if every
	 * page is full, it appends a new one-item page. For example, with 3 full pages the item goes
	 * to new page 3, and 3 is returned. Returns -1 before a layout is loaded.
	 */
	public int addItem(LaunchItem item) {
		if (launchData == null) {
			return -1;
		}
		int pageIndex = 0;
		for (pageIndex = 0; pageIndex < launchData.getPageCount(); ++pageIndex) {
			if (addItemToPage(item, pageIndex))
				return pageIndex;
		}
		
		List<LaunchItem> list = new ArrayList<>();
		list.add(item);
		launchData.getLaunchPages().add(list);
		return getPageCount() - 1;
	}
	
	private boolean isProtectedPackage(String pkgName) {
		return TextUtils.equals("com.elvator.market", pkgName) || TextUtils.equals("com.elvator.settings", pkgName);
	}
	
	/**
	 * Adds a plain app entry unless it is one of the excluded or protected packages or the same
	 * package and activity pair is already on the desktop, in which case it returns -1 without
	 * changing anything. Otherwise it returns the page index from addItem.
	 */
	public int addAppIfAbsent(String name, String pkgName, String activityName) {
		if (launchData == null) {
			return -1;
		}
		if (TextUtils.equals("com.elvator.desktopshell", pkgName) || TextUtils.equals("com.elvator.phoneapp", pkgName)
				|| TextUtils.equals("com.elvator.phonepackage", pkgName)) {
			return -1;
		}
		if (isProtectedPackage(pkgName)) {
			return -1;
		}
		
		LaunchItem item = this.findItem(pkgName, activityName);
		if (item == null) {
			item = new LaunchItem(name, pkgName, activityName);
			return this.addItem(item);
		} 
		return -1;
	}
	
	/**
	 * Moves one page with wrap-around. For example, with 3 pages, going down from page 2 gives 3,
	 * which is wrapped to 0, and going up from page 0 gives -1, which is wrapped to 2.
	 */
	public int movePage(boolean isDown) {
		int newPage = isDown ? currentPage + 1 : currentPage - 1;
		if (newPage >= getPageCount()) {
			newPage = 0;
		} else if (newPage < 0) {
			newPage = getPageCount() - 1;
		}
		currentPage = newPage;
		return newPage;
	}

	/**
	 * Matches on both package and activity class, checking top-level apps and one level inside
	 * each folder. The first match in page order is returned, and null means absent; callers such
	 * as addAppIfAbsent depend on that to avoid duplicates.
	 */
	public LaunchItem findItem(String pkg, String activity) {
		for (List<LaunchItem> launchItems : launchData.getLaunchPages()) {
			for (LaunchItem item : launchItems) {
				if (item.getType() == LauncheType.App) {
					if (TextUtils.equals(item.getPackageName(), pkg) &&
							TextUtils.equals(item.getActivityClassName(), activity)) {
						return item;
					}
				} else if (item.getType() == LauncheType.Folder) {
					List<LaunchItem> list = item.getLaunchItems();
					for (LaunchItem appItem : list) {
						if (TextUtils.equals(appItem.getPackageName(), pkg) &&
								TextUtils.equals(appItem.getActivityClassName(), activity)) {
							return appItem;
						}
					}
				}
			}
		}

		return null;
	}

	public List<LaunchItem> getPageItems(int page) {
		return launchData.getLaunchItems(page);
	}
	
	public int getPageItemCount(int page) {
		return getPageItems(page).size();
	}
	
	public String getCurrentPageName() {
		return getPageName(currentPage);
	}

	/**
	 * Reads the whole saved file into one string before parsing. Any exception while reading or
	 * parsing falls through to building the defaults below, and those defaults then overwrite the
	 * file.
	 */
	public void loadLayout(Context context) {
		File file = new File(context.getFilesDir(), "launchDB.json");
		if (file.exists()) {
			String line = "";
			BufferedReader reader = null;
			StringBuilder buf = new StringBuilder();
			try {
				reader = new BufferedReader(new FileReader(file));
				while ((line = reader.readLine()) != null) {
					buf.append(line);
				}
				launchData = JSON.parseObject(buf.toString(), LaunchData.class);
				// A saved utilities folder without an activity class name gets the same fixed keys
				// that newly built default folders receive in their constructor. The layout is
				// then saved, so this update happens only once.
				LaunchItem folder = findFolder(context.getString(R.string.utilities));
				if (folder != null) {
					if (folder.getActivityClassName() == null) {
						folder.setActivityClassName("Folder_utilities");

						folder = findFolder(context.getString(R.string.office_life));
						if (folder != null) {
							folder.setActivityClassName("Folder_office_life");
						}
						saveLayout(context);
					}
				}

				// The layout is written back only when adjustPageItemCount reports a change.
				if (launchData.adjustPageItemCount()) {
					saveLayout(context);
				}

				// Returning here skips the default layout, which is only built when the file is
				// missing or failed to load.
				return;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// Default layout: one list of phone shortcuts, the first app page and a second page with
		// the utilities folder.
		List<LaunchItem> mSecondPage = null;
		List<List<LaunchItem>> mainPages = new ArrayList<>();

		List<LaunchItem> mainPage = new ArrayList<>();
		String appName = context.getString(R.string.identify_communicat);
		// Without telephony, only the contacts shortcut is added, so the phone shortcut list then
		// has a single entry.
		if (!DeviceConfig.isWithoutTelephony(context)) {
			mainPage.add(new LaunchItem(appName, context.getString(R.string.phonecall),
					"com.elvator.phonepackage.kc", "com.elvator.phonepackage.PhoneCallActivity", R.drawable.phone));
			mainPage.add(new LaunchItem(appName, context.getString(R.string.sms), "com.elvator.phonepackage.kc",
					"com.elvator.phonepackage.SmsActivity", R.drawable.sms));
			mainPage.add(new LaunchItem(appName, context.getString(R.string.history), "com.elvator.phonepackage.kc",
					"com.elvator.phonepackage.CallHistoryActivity", R.drawable.calllog));
		}
		mainPage.add(new LaunchItem(appName, context.getString(R.string.contact), "com.elvator.phonepackage.kc",
				"com.elvator.phonepackage.ContactActivity", R.drawable.contacts));
		// The same item objects become the phone shortcut list and, on known devices, also the
		// start of the first page.
		List<LaunchItem> subLaunchItems = mainPage;

		List<LaunchItem> phoneAppPage = new ArrayList<>();
		//第一组应用
		if (DeviceCompat.isKnownDevice()) {
			phoneAppPage.addAll(mainPage);
		}

		appName = context.getString(R.string.phoneapp);
		phoneAppPage.add(new LaunchItem(appName, context.getString(R.string.settings), "com.elvator.phoneapp.kc",
				"com.elvator.settings.SystemSettingActivity", R.drawable.settings));

		phoneAppPage.add(new LaunchItem(appName, context.getString(R.string.appmarket), "com.elvator.phoneapp.kc",
				"com.elvator.market.AppMarket", R.drawable.market));

		phoneAppPage.add(new LaunchItem(context.getString(R.string.filemanager), "com.elvator.toolbox.kc",
				"com.elvator.filemanager.FileManagerActivity", R.drawable.filemanager));

		phoneAppPage.add(new LaunchItem(context.getString(R.string.music), "com.elvator.music.kc",
				"com.elvator.music.MusicList", R.drawable.music));

		phoneAppPage.add(new LaunchItem(context.getString(R.string.reader), "com.elvator.book.kc",
				"com.elvator.book.BookList", R.drawable.books));

		phoneAppPage.add(new LaunchItem(context.getString(R.string.browser), "com.elvator.browser.kc",
				"com.elvator.browser.BrowserActivity", R.drawable.browser));

		phoneAppPage.add(new LaunchItem(context.getString(R.string.dmvoice), "com.elvator.phoneapp.kc",
				"com.elvator.dmvoice.MainActivity", R.drawable.voice));

		phoneAppPage.add(new LaunchItem(context.getString(R.string.lockscreen), "com.elvator.lockscreen.kc",
				"com.elvator.lockscreen.LockScreenHiddenActivity", R.drawable.lockscreen));

		// A system settings entry is added only when the settings package has a launcher activity,
		// and the first one found is used.
		PackageManager pm = context.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setPackage("com.android.settings");
		List<ResolveInfo> resolves = pm.queryIntentActivities(intent, 0);
		if (resolves.size() > 0) {
			String activityName = resolves.get(0).activityInfo.name;
			phoneAppPage.add(new LaunchItem(context.getString(R.string.system_settings), "com.android.settings", activityName));
		}
		phoneAppPage.add(new LaunchItem(context.getString(R.string.sysapps), "com.elvator.desktop.kc",
				"com.elvator.desktop.AppList", R.drawable.appsmanager));

		phoneAppPage.add(new LaunchItem(context.getString(R.string.toolbox), "com.elvator.toolbox.kc",
				"com.elvator.toolbox.MainActivity", R.drawable.toolbox));

		phoneAppPage.add(new LaunchItem(context.getString(R.string.user_manual), "com.elvator.phoneapp.kc",
				"enterHelpsFragment", R.drawable.help));

		mainPages.add(phoneAppPage);

		//第二组应用
		mSecondPage = new ArrayList<>();
		mSecondPage.add(new LaunchItem(context.getString(R.string.calendar), "com.elvator.calendar.kc",
				"com.elvator.calendar.view.MainActivity", R.drawable.calendar));
		mSecondPage.add(new LaunchItem(context.getString(R.string.timer), "com.elvator.phoneapp.kc",
				"com.elvator.clock.ClockActivity", R.drawable.clock));
		// The folder is built with its fixed key as the second argument and its apps added one by
		// one.
		LaunchItem folderItem = new LaunchItem(context.getString(R.string.utilities),
				"Folder_utilities", new ArrayList<LaunchItem>());
		folderItem.addLaunchItem(new LaunchItem(context.getString(R.string.rmbread),
				"com.elvator.rmbread.kc", "com.elvator.rmbread.MainActivity",
				R.drawable.kankan));
		folderItem.addLaunchItem(new LaunchItem(context.getString(R.string.navigator),
				"com.dm.dmmapnavigation.kc",
				"com.dm.dmmapnavigation.ui.activity.NewFlushActivity",
				R.drawable.chuxing));
		folderItem.addLaunchItem(new LaunchItem(context.getString(R.string.calculator),
				"com.elvator.toolbox.kc", "com.elvator.calculator.CalculatorSimple",
				R.drawable.calculator));
		folderItem.addLaunchItem(new LaunchItem(context.getString(R.string.texttoaudio),
				"com.elvator.toolbox.kc", "com.elvator.texttoaudio.MainActivity",
				R.drawable.texttoaudio));
		folderItem.addLaunchItem(new LaunchItem(context.getString(R.string.notepad),
				"com.elvator.toolbox.kc", "com.elvator.notepad.Notepad",
				R.drawable.notepad));

		folderItem.addLaunchItem(new LaunchItem(context.getString(R.string.recorder),
				"com.elvator.toolbox.kc",
				"com.elvator.recorder.RecorderActivity",
				R.drawable.audiorecorder));

		folderItem.addLaunchItem(new LaunchItem(context.getString(R.string.fmradio),
				"com.elvator.fmradio", "com.caf.fmradio.FMRadio",
				R.drawable.fmradio));

		folderItem.addLaunchItem(new LaunchItem(context.getString(R.string.remotecontroller),
				"com.elvator.remotecontroller", ".MainActivity",
				R.drawable.remotecontrol));

		folderItem.addLaunchItem(new LaunchItem(context.getString(R.string.financial),
				"com.elvator.toolbox.kc", "com.elvator.financial.MainActivity",
				R.drawable.financial));

		mSecondPage.add(folderItem);
		mainPages.add(mSecondPage);

		launchData = new LaunchData();
		launchData.setSubLaunchItems(subLaunchItems);
		launchData.setLaunchPages(mainPages);
		// The result of adjustPageItemCount is ignored here because a fresh default layout is
		// always saved right after.
		launchData.adjustPageItemCount();
		saveLayout(context);
	}
	
	public boolean containsSubItem(LaunchItem item) {
		return getSubLaunchItems().contains(item);
	}
	
	/**
	 * Three cases. A page index past the end moves the item onto a new page of its own. A page
	 * with a free slot gets the item appended. On a full page, the item is taken off that page and
	 * added to its end, which only succeeds if the item was already there.
	 */
	public boolean moveItemToPage(LaunchItem item, int page) {
		if (page >= getPageCount()) {
			removeItem(item);
			List<LaunchItem> list = new ArrayList<>();
			list.add(item);
			launchData.getLaunchPages().add(list);
			return true;
		} else if (getItemsPerPage() > getPageItemCount(page)) {
			// The page is held before removing, which may delete an emptied page before it.
			List<LaunchItem> pageItems = getPageItems(page);
			removeItem(item);
			return pageItems.add(item);
		} else if (getPageItems(page).remove(item)) {
			return addItemToPage(item, page);
		}
		return false;
	}
	
	/**
	 * Fails on a full page. The target list is taken before removeItem, because removing may
	 * delete an emptied earlier page and shift the indexes. The row is then applied to the list
	 * after the item is gone.
	 */
	public boolean relocateItem(LaunchItem item, int page, int row) {
		if (isPageFull(page))
			return false;
		List<LaunchItem> pageItems = getPageItems(page);
		removeItem(item);
		pageItems.add(row, item);
		return true;
	}

	/**
	 * Gathers the names of top-level folders and returns the first numbered folder name not in
	 * use. It tries numbers from 1 up to usedNames.size() + 4; for example, with 2 existing
	 * folders it tries 1 through 6.
	 */
	public String newFolderName() {
		HashSet<String> usedNames = new HashSet<>();
		for (List<LaunchItem> launchItems : launchData.getLaunchPages()) {
			for (LaunchItem item : launchItems) {
				if (item.getType() == LauncheType.Folder) {
					usedNames.add(item.getName());
				}
			}
		}
		Context context = DesktopApplication.getInstance();
		for (int i = 1; i < (usedNames.size() + 5); i++) {
			String folderName = context.getString(R.string.folder_i, i);
			if (!usedNames.contains(folderName)) {
				return folderName;
			}
		}
		return null;
	}
	
	/**
	 * Page 0 is named as the home desktop, and any other page as the desktop string followed by
	 * its index, so page 2 gets a name ending in "2".
	 */
	public String getPageName(int page) {
		Context context = DesktopApplication.getInstance();
		if (page == 0) {
			return context.getString(R.string.home_desktop);
		}
		return context.getString(R.string.desktop) + page;
	}
	
	/**
	 * The broadcast is limited to this app's own package, so only its own receivers hear that the
	 * layout changed.
	 */
	public void saveAndNotify(Context context) {
		saveLayout(context);
		
		Intent intent = new Intent("com.elvator.desktop.action.launchchanged");
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	/**
	 * Removes the first occurrence, checking pages in order. If a page becomes empty, the page is
	 * deleted and currentPage follows it. If the item sits in a folder, a folder left empty is
	 * removed and a folder left with one entry is replaced by that entry.
	 */
	public boolean removeItem(LaunchItem item) {
		for (int i = 0; i < getPageCount(); ++i) {
			List<LaunchItem> list = getPageItems(i);
			if (list.remove(item)) {
				if (list.isEmpty()) {
					launchData.getLaunchPages().remove(i);
					if (currentPage == i)
						currentPage = 0;
					else if (currentPage > i)
						currentPage--;
				}
				return true;
			} else {
				for (int l = 0; l < list.size(); ++l) {
					LaunchItem subItem = list.get(l);
					if (subItem.getType() == LauncheType.Folder) {
						List<LaunchItem> subList = subItem.getLaunchItems();
						if (subList.remove(item)) {
							if (subList.isEmpty()) {
								list.remove(l);
							} else if (subList.size() == 1) {
								list.set(l, subList.get(0));
							}
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	public List<LaunchItem> getCurrentPageItems() {
		return launchData.getLaunchItems(currentPage);
	}

	/**
	 * Tells every top-level item and every folder entry about the new language, then saves and
	 * broadcasts.
	 */
	public void updateLanguage(Context context) {
		for (List<LaunchItem> launchItems : launchData.getLaunchPages()) {
			for (LaunchItem item : launchItems) {
				item.onLanguageChanged(context);
				if (item.getType() == LauncheType.Folder) {
					List<LaunchItem> list = item.getLaunchItems();
					for (LaunchItem subItem : list) {
						subItem.onLanguageChanged(context);
					}
				}
			}
		}
		saveAndNotify(context);
	}

	public void setSelectedItem(LaunchItem selectedItem) {
		this.selectedItem = selectedItem;
	}

	/**
	 * With itemsPerPage still at -1, every page counts as full.
	 */
	public boolean isPageFull(int page) {		
		return getPageItemCount(page) >= getItemsPerPage();		
	}
	
	public int getPageCount() {
		return launchData.getPageCount();
	}

	public void setItemsPerPage(int itemsPerPage) {
		this.itemsPerPage = itemsPerPage;
	}
	
	/**
	 * Skips layouts that are not loaded or have no pages, and layouts where the call shortcut
	 * already exists. Otherwise it puts call, SMS and history at the front of page 0 and moves the
	 * items that overflow to later pages. For example, with 12 per page and 11 items, page 0 grows
	 * to 14, and the items at index 12 are taken off twice and placed through addItem.
	 */
	public void ensurePhoneShortcuts(Context context) {
		if (launchData == null || launchData.getPageCount() == 0) {
			return;
		}
		if (findItem("com.elvator.phonepackage.kc", "com.elvator.phonepackage.PhoneCallActivity") != null) {
			return;
		}
		List<LaunchItem> mainPage = launchData.getLaunchPages().get(0);
		String appName = context.getString(R.string.identify_communicat);
		mainPage.add(0, new LaunchItem(appName, context.getString(R.string.phonecall),
				"com.elvator.phonepackage.kc", "com.elvator.phonepackage.PhoneCallActivity", R.drawable.phone));
		mainPage.add(1, new LaunchItem(appName, context.getString(R.string.sms), "com.elvator.phonepackage.kc",
				"com.elvator.phonepackage.SmsActivity", R.drawable.sms));
		mainPage.add(2, new LaunchItem(appName, context.getString(R.string.history), "com.elvator.phonepackage.kc",
				"com.elvator.phonepackage.CallHistoryActivity", R.drawable.calllog));

		// With capacity unset, nothing is moved, because addItem could not place anything on an
		// existing page.
		if (itemsPerPage != -1) {
			while (mainPage.size() > itemsPerPage) {
				LaunchItem item = mainPage.remove(itemsPerPage);
				addItem(item);
			}
		}

		saveAndNotify(context);
	}
	
	public int getItemsPerPage() {
		return itemsPerPage;
	}

	/**
	 * An index out of range is ignored, and the page that stays current is returned.
	 */
	public int setCurrentPage(int page) {
		if (page >= 0 && page < getPageCount()) {
			currentPage = page;
		}
		return currentPage;
	}
	
	/**
	 * On Android N and later, the flags live in device-protected storage, and any existing
	 * preferences are first moved there from the normal storage. Each of the two extra items is
	 * offered once: its flag is cleared whether or not it was added, so it will not come back
	 * after the user removes it.
	 */
	public boolean initDefaultItems(Context context) {
		Context settingsContext;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			settingsContext = context.createDeviceProtectedStorageContext();
			settingsContext.moveSharedPreferencesFrom(context.getApplicationContext(), "help-item");
		} else {
			settingsContext = context.getApplicationContext();
		}
		SharedPreferences settings = settingsContext.getSharedPreferences("help-item", Context.MODE_PRIVATE);
		if (settings.getBoolean("addHelpsItem", true)) {
			if (findItem("com.elvator.phoneapp.kc", "enterHelpsFragment") == null) {
				addItem(new LaunchItem(context.getString(R.string.user_manual), "com.elvator.phoneapp.kc",
						"enterHelpsFragment", R.drawable.help));
				saveAndNotify(context);
			}
			settings.edit().putBoolean("addHelpsItem", false).commit();
		}
		if (settings.getBoolean("addQuickSupportItem", true)) {
			if (findItem("com.teamviewer.quicksupport.market", "com.teamviewer.quicksupport.ui.QSActivity") == null) {
				addItem(new LaunchItem(context.getString(R.string.teemviewer), "com.teamviewer.quicksupport.market",
						"com.teamviewer.quicksupport.ui.QSActivity", R.drawable.teemviewer));
				saveAndNotify(context);
			}
			settings.edit().putBoolean("addQuickSupportItem", false).commit();
		}
		// The notification center item follows the DisplayPushIcon setting. The comparison is true
		// only when the layout disagrees with it: enabled but missing, so it is added to page 0 or
		// any page with room, or disabled but present, so it is removed.
		boolean isPushMsgEnabled = SpeakManager.getInstance().getBoolean("DisplayPushIcon", true);
		LaunchItem pushMsgItem = new LaunchItem(context.getString(R.string.notification_center), context.getPackageName(),
				"com.elvator.push.PushMsgActivity", R.drawable.dmmsg);
		LaunchItem temp = findItem(pushMsgItem.getPackageName(), pushMsgItem.getActivityClassName());
		if ((temp == null) == isPushMsgEnabled) {
			if (isPushMsgEnabled) {
				if (!addItemToPage(pushMsgItem, 0)) {
					addItem(pushMsgItem);
				}
			} else {
				removeItem(temp);
			}
			saveAndNotify(context);
		}
		return false;
	}

	/**
	 * Rebuilds all four phone shortcuts and clears the changed flag, undoing any replaceSubItem
	 * edits.
	 */
	public void resetSubLaunchItems(Context context) {
		List<LaunchItem> mainPage = new ArrayList<>();
		String appName = context.getString(R.string.identify_communicat);

		mainPage.add(new LaunchItem(appName, context.getString(R.string.phonecall),
				"com.elvator.phonepackage.kc", "com.elvator.phonepackage.PhoneCallActivity", R.drawable.phone));
		mainPage.add(new LaunchItem(appName, context.getString(R.string.sms), "com.elvator.phonepackage.kc",
				"com.elvator.phonepackage.SmsActivity", R.drawable.sms));
		mainPage.add(new LaunchItem(appName, context.getString(R.string.history), "com.elvator.phonepackage.kc",
				"com.elvator.phonepackage.CallHistoryActivity", R.drawable.calllog));
		
		mainPage.add(new LaunchItem(appName, context.getString(R.string.contact), "com.elvator.phonepackage.kc",
				"com.elvator.phonepackage.ContactActivity", R.drawable.contacts));
		
		launchData.setSubLaunchItems(mainPage);
		launchData.setSubLaunchItemsChanged(false);
	}

	/**
	 * Appends only when the page has fewer than itemsPerPage items, and returns false instead of
	 * growing a full page.
	 */
	public boolean addItemToPage(LaunchItem item, int page) {
		List<LaunchItem> pageItems = launchData.getLaunchItems(page);
		if (pageItems.size() < getItemsPerPage()) {
			pageItems.add(item);
			return true;
		}
		return false;
	}
	
	/**
	 * Same capacity check as addItemToPage, but inserts at the given row.
	 */
	public boolean insertItemToPage(LaunchItem item, int page, int row) {
		List<LaunchItem> pageItems = launchData.getLaunchItems(page);
		if (pageItems.size() < getItemsPerPage()) {
			pageItems.add(row, item);
			return true;
		}
		return false;
	}
	
	
	public List<LaunchItem> getSubLaunchItems() {
		return launchData.getSubLaunchItems();
	}

	/**
	 * Writes the whole layout, and a failure is only printed. A layout read back after a failed
	 * write may therefore be the previous one or the default set.
	 */
	public void saveLayout(Context context) {
		FileWriter writer = null;
		try {
			writer = new FileWriter(new File(context.getFilesDir(), "launchDB.json"));
			writer.append(JSON.toJSONString(launchData));
			writer.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public LaunchItem getSelectedItem() {
		return selectedItem;
	}

	public boolean isSubLaunchItemsChanged() {
		return launchData.isSubLaunchItemsChanged();
	}
	
	/**
	 * The JSON round trip gives the slot its own LaunchItem object, so later edits to the desktop
	 * item do not reach the slot. Marks the list as changed until resetSubLaunchItems.
	 */
	public void replaceSubItem(int index, LaunchItem item) {
		LaunchItem launchItem = JSON.parseObject(JSON.toJSONString(item), LaunchItem.class);
		getSubLaunchItems().set(index, launchItem);
		launchData.setSubLaunchItemsChanged(true);
	}
	
	/**
	 * Packages matching the in-house naming pattern are kept unless they are one of the two
	 * protected ones. Otherwise every app with that package is removed from pages and folders,
	 * folders are emptied or collapsed as in removeItem, empty pages are dropped, and matching
	 * phone shortcut slots are refilled with defaults.
	 */
	public void removePackage(Context context, String pkg) {
		if (launchData == null) {
			return;
		}
		if (pkg != null && Pattern.matches("^(com|cn)\\.(dm|elvator|dmrjkj)\\..+$", pkg)) {
			if (!isProtectedPackage(pkg)) {
				return;
			}
		}
		List<List<LaunchItem>> pages = launchData.getLaunchPages();
		Iterator<List<LaunchItem>> pageIterator = pages.iterator();
		while (pageIterator.hasNext()) {
			List<LaunchItem> list = pageIterator.next();
			Iterator<LaunchItem> iterator = list.iterator();
			while (iterator.hasNext()) {
				LaunchItem item = iterator.next();
				if (item.isFolder()) {
					List<LaunchItem> subList = item.getLaunchItems();
					Iterator<LaunchItem> subIterator = subList.iterator();
					while (subIterator.hasNext()) {
						if (TextUtils.equals(subIterator.next().getPackageName(), pkg)) {
							subIterator.remove();
						}
					}
					if (subList.isEmpty()) {
						iterator.remove();
					} else if (subList.size() == 1) {
						// Folders that keep a single app are replaced in place by that app,
						// keeping its position on the page.
						list.set(list.indexOf(item), subList.get(0));
					}
				} else if (TextUtils.equals(item.getPackageName(), pkg)) {
					iterator.remove();
				}
			}
			
			// Removing the current page sends the view back to page 0; removing an earlier one
			// keeps the current page, one index lower.
			if (list.isEmpty()) {
				int index = pages.indexOf(list);
				if (currentPage == index) {
					currentPage = 0;
				} else if (currentPage > index) {
					currentPage--;
				}
				pageIterator.remove();
			}
		}
		
		List<LaunchItem> subList = getSubLaunchItems();
		for (int i = 0; i < subList.size(); ++i) {
			LaunchItem item = subList.get(i);
			if (TextUtils.equals(item.getPackageName(), pkg)) {
				// The slots are the last of call, SMS, history and contacts (contacts alone without
				// telephony), so slot i takes shortcut i + 4 - size.
				subList.set(i, createPhoneShortcut(context, i + 4 - subList.size()));
			}
		}
	}


	/**
	 * Index 0 to 3 picks call, SMS, history or contacts. For example, a one-slot list gives 0 + 4
	 * - 1 = 3, which is contacts.
	 */
	private LaunchItem createPhoneShortcut(Context context, int index) {
		int[] nameResId = {R.string.phonecall, R.string.sms, R.string.history, R.string.contact};
		String[] classNames = {"com.elvator.phonepackage.PhoneCallActivity", "com.elvator.phonepackage.SmsActivity", "com.elvator.phonepackage.CallHistoryActivity",
				"com.elvator.phonepackage.ContactActivity"};
		int[] drawableResId = {R.drawable.phone, R.drawable.sms, R.drawable.calllog, R.drawable.contacts};

		return new LaunchItem(context.getString(R.string.identify_communicat), context.getString(nameResId[index]),
				"com.elvator.phonepackage.kc", classNames[index], drawableResId[index]);
	}
	
	/**
	 * Only top-level folders are compared, by their current display name, and the first match is
	 * returned.
	 */
	private LaunchItem findFolder(String name) {
		for (List<LaunchItem> launchItems : launchData.getLaunchPages()) {
			for (LaunchItem item : launchItems) {
				if (item.getType() == LauncheType.Folder) {
					if (TextUtils.equals(item.getName(), name)) {
						return item;
					}
				}
			}
		}
		return null;
	}

}
