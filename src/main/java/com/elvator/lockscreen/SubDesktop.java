/*
 * Shows one grid of launch items in one of four modes chosen by the "startmode" extra: a folder's
 * contents, a desktop page where a held item is to be placed, a folder whose child is being moved,
 * or a list of installed launcher activities. The static start methods put the item to act on into
 * LaunchManager's shared selected item and pass the page, folder index and flags as intent extras,
 * and onCreate reads both back. User actions arrive through the listener callbacks and, by mode,
 * launch an item, open an editor, or show a MenuDialog whose commands reorder LaunchManager's
 * pages and folders. After such a command the activity either returns to Desktop or saves and
 * reports RESULT_OK to its caller. Spoken prompts go through SpeakManager and Fusion, with
 * onResume giving the short announcement for each mode.
 */
package com.elvator.lockscreen;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.common.SpeakManager;
import com.elvator.common.TouchFormActivity;
import com.elvator.desktop.AppItem;
import com.elvator.desktop.AppItem.AppCategory;
import com.elvator.desktop.AppUtils;
import com.elvator.desktop.DesktopApplication;
import com.elvator.desktop.LaunchManager;
import com.elvator.desktop.MenuDialog;
import com.elvator.desktop.bean.LaunchItem;
import com.elvator.desktop.bean.LauncheType;
import com.elvator.desktop.kc.R;
import com.elvator.desktop.view.LaunchItemClickListener;
import com.elvator.desktop.view.LaunchItemNavigator;
import com.elvator.desktop.view.SubLaunchView;
import com.elvator.support.Fusion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SubDesktop extends TouchFormActivity implements LaunchItemClickListener, LaunchItemNavigator {
    /**
     * 从应用列表菜单进入预览时，是否播报完整提示
     */
    private static boolean appListFirstRun = true;
    /**
     * 从其他入口进入预览时，是否播报完整提示
     */
    private static boolean previewFirstRun = true;

    /**
     * The item the screen acts on. In FOLDER mode it is the open folder, in PREVIEW the item being
     * placed, and in FOLDER_EDIT onCreate replaces it with the folder child at folderIndex.
     */
    private LaunchItem currentItem;
    /**
     * The last item clicked or long-pressed; onActivityResult and the APPLIST branch of onResume
     * use it.
     */
    private LaunchItem selectedItem;
    private List<LaunchItem> items = null;
    /**
     * Read from the "mainpage" extra, which only startPreview sets, so it is -1 in the other
     * modes.
     */
    private int mainPage;
    /**
     * -1 when the extra is absent. In FOLDER mode another value opens the grid focused on that
     * child; in FOLDER_EDIT it indexes the child being moved.
     */
    private int folderIndex;
    private String title;
    /**
     * Set only in FOLDER_EDIT mode, where currentItem becomes a child of this folder.
     */
    private LaunchItem parentFolder;

    /**
     * Chooses between the "moved" and the "added" success messages.
     */
    private boolean appLaunchExists = true;

    private StartMode startMode;

    private boolean isAppListMenu = false;

    /**
     * While true, the next onResume skips its announcement; onResume sets it to false at its end,
     * so at most one resume is skipped.
     */
    private boolean suppressResume = true;

    private SubLaunchView launchView;

    /**
     * Set only when the "app_list_type" extra is present, which only startAppList provides.
     */
    private AppItem.AppCategory appListType;

    public static enum StartMode {
        FOLDER,  // 查看文件夹内容
        PREVIEW, // 在主界面页中安放图标
        FOLDER_EDIT,  // 文件夹内图标移动位置
        APPLIST; // 列出手机中已安装的应用
    }

    /**
     * 显示指定页面中的图标排列结构
     *
     * @param mainPage       目标页面的页码
     * @param selectedItem   要安放的图标
     * @param isAppListMenu  是否由应用列表菜单发起的调用
     * @param requestCode    调用onActivityResult的编号
     */
    public static void startPreview(Activity activity, int mainPage, LaunchItem selectedItem, boolean isAppListMenu, boolean appLaunchExists, int requestCode) {
        // The item is passed through LaunchManager rather than the intent, and onCreate reads it
        // back; any later start call replaces it.
        LaunchManager.getInstance().setSelectedItem(selectedItem);
        Intent newIntent = new Intent(activity, SubDesktop.class);
        newIntent.putExtra("startmode", StartMode.PREVIEW.name());
        newIntent.putExtra("mainpage", mainPage);
        newIntent.putExtra("isAppListMenu", isAppListMenu);
        newIntent.putExtra("app_launch_exists", appLaunchExists);
        // Only the app list path waits for a result, since it ends with saveAndNotify and
        // RESULT_OK instead of going back through Desktop.launchToPage.
        if (isAppListMenu) {
            activity.startActivityForResult(newIntent, requestCode);
        } else {
            activity.startActivity(newIntent);
        }
    }

    /**
     * 显示文件夹中的内容
     *
     * @param selectedItem 打开的文件夹图标
     */
    public static void startFolder(Activity activity, LaunchItem selectedItem) {
        // No folderIndex extra is set, so onCreate reads -1 and shows the whole folder without a
        // focused child.
        LaunchManager.getInstance().setSelectedItem(selectedItem);
        Intent newIntent = new Intent(activity, SubDesktop.class);
        newIntent.putExtra("startmode", StartMode.FOLDER.name());
        activity.startActivity(newIntent);
    }

    /**
     * 展示应用程序列表
     *
     * @param activity Activity
     */
    public static void startAppList(Activity activity, AppItem.AppCategory type) {
        Intent newIntent = new Intent(activity, SubDesktop.class);
        newIntent.putExtra("startmode", StartMode.APPLIST.name());
        newIntent.putExtra("app_list_type", type.name());
        activity.startActivity(newIntent);
    }

    /**
     * 静态启动方法：显示一个子窗口
     *
     * @param startMode    子窗口的启动模式
     * @param selectedItem 要操作的图标
     */
    public static void startWithMode(Activity activity, StartMode startMode, LaunchItem selectedItem, int folderIndex) {
        // folderIndex selects the focused child in FOLDER mode and the child to move in
        // FOLDER_EDIT mode.
        LaunchManager.getInstance().setSelectedItem(selectedItem);
        Intent newIntent = new Intent(activity, SubDesktop.class);
        newIntent.putExtra("startmode", startMode.name());
        newIntent.putExtra("folderIndex", folderIndex);
        activity.startActivity(newIntent);
    }

    /**
     * Only FOLDER mode reports its open state to DesktopApplication; in the other modes this does
     * nothing.
     */
    private void updateFolder(boolean open) {
        if (startMode == StartMode.FOLDER) {
            DesktopApplication.setFolderOpened(open);
        }
    }

    /**
     * Outside the app list path it reopens Desktop on mainPage focused on the held item; otherwise
     * it saves and reports RESULT_OK. Both paths close this activity.
     */
    private void returnToDesktop() {
        if (!isAppListMenu) {
            Desktop.launchToPage(this, mainPage, currentItem);
        } else {
            LaunchManager.getInstance().saveAndNotify(this);
            setResult(Activity.RESULT_OK);
        }
        finish();
    }

    /**
     * While setup is not done it only speaks a notice and returns, without removing anything or
     * finishing. Otherwise the item is removed, the result is spoken, the change is saved, the
     * folder flag is cleared and the activity closes.
     */
    private void removeLaunchItem(LaunchItem targetItem) {
        if (!AppUtils.isSetupDone()) {
            SpeakManager.getInstance().ttsSpeak(getString(R.string.app_is_being_instal));
            return;
        }
        // Shortcut items get their own message; every other type gets the app message.
        String message = getString((targetItem.getType() == LauncheType.ShorCut)
                ? R.string.shortcut_is_no_long : R.string.the_app_has_been_un);
        LaunchManager.getInstance().removeItem(targetItem);
        SpeakManager.getInstance().ttsSpeakAndLog(message);
        LaunchManager.getInstance().saveAndNotify(this);
        updateFolder(false);
        finish();
    }

    /**
     * Same as returnToDesktop, but Desktop is focused on the given item, such as a new folder.
     */
    private void returnWithItem(LaunchItem item) {
        if (!isAppListMenu) {
            Desktop.launchToPage(this, mainPage, item);
        } else {
            LaunchManager.getInstance().saveAndNotify(this);
            setResult(RESULT_OK);
        }
        finish();
    }

    /**
     * The navigator's previous action is handled like the back key, so it also clears the folder
     * flag.
     */
    @Override
    public void onItemPrevious(LaunchItem item) {
        onBackPressed();
    }

    @Override
    public void onItemNext(LaunchItem item) {
        // Only PREVIEW reacts: the held item is moved onto mainPage through moveItemToPage. On
        // success Desktop or the caller is reached through returnToDesktop; on failure a failure
        // message is spoken and the activity simply closes.
        if (startMode == StartMode.PREVIEW) {
            boolean success = LaunchManager.getInstance().moveItemToPage(currentItem, mainPage);
            SpeakManager.getInstance().ttsSpeakAndLog(getString(
                    success ?
                            (appLaunchExists ? R.string.move_succeeded : R.string.added_successfully)
                            : R.string.the_current_selecte));
            if (success) {
                returnToDesktop();
            } else
                finish();
        }

    }

    /**
     * onCreate enables long press only in FOLDER mode. There, the clicked child's index within the
     * open folder is passed to the folder editor.
     */
    @Override
    public void onItemLongPress(LaunchItem item) {

        selectedItem = item;
        switch (startMode) {
            case FOLDER:
                LaunchItem folder = currentItem;
                EditActivity.openFolderEditor(this, folder, folder.getLaunchItems().indexOf(item));
                break;
            case APPLIST:
                if (R.drawable.native_home == item.getDrawableId()) {
                    return;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(final LaunchItem item) {

        selectedItem = item;
        String menuTitle;
        MenuDialog.MenuPage menuPage;
        switch (startMode) {
            case FOLDER://在窗口内点击独立的图标
                try {
                    // A launch that throws is treated as a missing target: removeLaunchItem
                    // removes the item, speaks and closes the activity.
                    item.launch(this);
                } catch (Exception e) {
                    e.printStackTrace();
                    removeLaunchItem(item);
                }
                break;
            case APPLIST:
                try {
                    // Opens the editor to add the clicked activity as a new item; a failure is
                    // only logged.
                    EditActivity.openForNewApp(SubDesktop.this,
                            item.getName(),
                            item.getPackageName(),
                            item.getActivityClassName(),
                            1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case PREVIEW:
                // PREVIEW offers placing the held item before or after the clicked one, or
                // combining the two into a folder.
                menuTitle = getString(R.string.icon_position_selec);
                menuPage = new MenuDialog.MenuPage() {
                    @Override
                    public String getTitle() {
                        return getString(R.string.icon_position_selec);
                    }

                    @Override
                    public void onSubPageClick(MenuDialog dialog, CmdListItem subitem) {
                        // The command id doubles as an index offset: 0 places the item before the
                        // target, 1 after it.
                        switch (subitem.cmdStrId) {
                            case 0:
                            case 1: { // 移动图标到选择的图标前后
                                List<LaunchItem> pageItems = LaunchManager.getInstance().getPageItems(mainPage);
                                // 先从原来位置消除
                                pageItems.remove(currentItem);
                                // The held item was removed first, so base is its target's index
                                // without it. Example: on page [A, X, B, C] with X held and B
                                // clicked, the list becomes [A, B, C] and base is 1; "before"
                                // relocates X to 1 and "after" to 2.
                                int base = pageItems.indexOf(item);
                                // 加到指定位置
                                LaunchManager.getInstance().relocateItem(currentItem, mainPage, base + subitem.cmdStrId);
                                dialog.dismiss();
                                returnWithItem(currentItem);
                                break;
                            }
                            case 2: // 创建一个组文件夹图标
                                // The name comes from a text prompt, and the folder is built in
                                // its callback; this case returns, so the success message at the
                                // end is not spoken and the callback speaks its own.
                                AppUtils.showFolderNameInput(SubDesktop.this, LaunchManager.getInstance().newFolderName(),
                                        text -> {
                                            // 制作新文件夹
                                            List<LaunchItem> items = new ArrayList<LaunchItem>();
                                            items.add(currentItem);
                                            items.add(item);
                                            // The new folder holds the held item first and the
                                            // clicked item second.
                                            LaunchItem newFolder = new LaunchItem(text, items);
                                            // The page is held before removing, which may delete
                                            // an emptied page before it.
                                            List<LaunchItem> pageItems = LaunchManager.getInstance().getPageItems(mainPage);
                                            // 从原来位置消除自己
                                            LaunchManager.getInstance().removeItem(currentItem);
                                            // 原位置放上新建的Folder
                                            // The index is read after currentItem is removed, so
                                            // the folder takes the target's place on the shortened
                                            // page.
                                            int index = pageItems.indexOf(item);
                                            // If other items remain, the target is removed and the
                                            // folder inserted at the target's index; if the target
                                            // is alone, its slot is overwritten instead.
                                            if (pageItems.size() > 1) {
                                                LaunchManager.getInstance().removeItem(item);
                                                pageItems.add(index, newFolder);
                                            } else {
                                                // 原图标独占一页，直接set
                                                pageItems.set(index, newFolder);
                                            }
                                            SpeakManager.getInstance().ttsSpeakAndLog(getString(R.string.folder_created_succ));
                                            returnWithItem(newFolder);
                                        });
                                return;
                            case 3: // 加入到文件夹中
                            {
                                // 先删除自己的位置
                                LaunchManager.getInstance().removeItem(currentItem);
                                // The held item is appended at the end of the clicked folder's
                                // children.
                                item.getLaunchItems().add(currentItem);
                                dialog.dismiss();
                                returnWithItem(item);
                                break;
                            }
                            default:
                                break;
                        }
                        // Reached after commands 0, 1 and 3 and after unknown ids; command 2 has
                        // already returned.
                        SpeakManager.getInstance().ttsSpeakAndLog(getString(appLaunchExists ? R.string.move_succeeded : R.string.added_successfully));
                    }

                    // Before and after are offered when the page has room, or when the held item
                    // is already on this page and the move keeps the page's count.
                    @Override
                    public void loadItems(List<ListItem> items) {
                        // 页面未满或图标已在本页时，显示安放在两边位置的选项
                        if (!LaunchManager.getInstance().isPageFull(mainPage) || LaunchManager.getInstance().getPageItems(mainPage).contains(currentItem))
                        {
                            items.add(new CmdListItem(0, getString(R.string.put_app_before_of, currentItem.getName(), item.getNameWithType())));
                            items.add(new CmdListItem(1, getString(R.string.put_app_after_of, currentItem.getName(), item.getNameWithType())));
                        }
                        // A held folder is never offered for grouping, and a non-editable target
                        // offers no grouping. The option is command 3 when the target is a folder
                        // and command 2 otherwise.
                        if (!currentItem.isFolder() && item.isEditable()) {
                            items.add(item.getType() != LauncheType.Folder
                                    ? new CmdListItem(2, getString(R.string.create_folder_of, currentItem.getName(), item.getName()))
                                    : new CmdListItem(3, getString(R.string.put_app_in_folder, currentItem.getName(), item.getName())));

                        }
                    }
                };
                MenuDialog.showMenu(this, menuTitle, menuPage);
                break;
            // FOLDER_EDIT reorders children of parentFolder directly in its list, then reopens
            // Desktop focused on the new position.
            case FOLDER_EDIT:
                menuTitle = getString(R.string.icon_position_selec);
                menuPage = new MenuDialog.MenuPage() {
                    @Override
                    public String getTitle() {
                        return getString(R.string.icon_position_selec);
                    }

                    @Override
                    public void onSubPageClick(MenuDialog dialog, CmdListItem listItem) {
                        switch (listItem.cmdStrId) {
                            case 0:    // 移动图标到选择的图标前
                            case 1: {    // 移动图标到选择的图标后
                                List<LaunchItem> items = parentFolder.getLaunchItems();
                                // 先从原来位置消除
                                items.remove(currentItem);
                                // Example: in folder [P, Q, R] with P held and R clicked, removal
                                // gives [Q, R] and base is 1. "After" inserts P at 2, giving [Q,
                                // R, P], and Desktop focuses index 2.
                                int base = items.indexOf(item);
                                // 加到指定位置
                                items.add(base + listItem.cmdStrId, currentItem);
                                dialog.dismiss();
                                Desktop.launchFocused(SubDesktop.this, parentFolder, base + listItem.cmdStrId);
                                finish();
                                break;
                            }
                            default:
                                break;
                        }
                        // Spoken for any command id, including ids not handled above.
                        SpeakManager.getInstance().ttsSpeakAndLog(getString(appLaunchExists ? R.string.move_succeeded : R.string.added_successfully));
                    }

                    @Override
                    public void loadItems(List<ListItem> items) {
                        items.add(new CmdListItem(0, getString(R.string.put_app_before_of, currentItem.getName(), item.getNameWithType())));
                        items.add(new CmdListItem(1, getString(R.string.put_app_after_of, currentItem.getName(), item.getNameWithType())));
                    }
                };
                MenuDialog.showMenu(this, menuTitle, menuPage);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Every key except back is forwarded to the grid for navigation, with down and up events
        // sent separately. The event still goes on to super, so back keeps reaching onBackPressed.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                launchView.dispatchKeyDown(keyCode, event);
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                launchView.dispatchKeyUp(keyCode, event);
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 with any result other than OK removes the last clicked item through
        // removeLaunchItem.
        if (requestCode == 2 && resultCode != Activity.RESULT_OK) {
            removeLaunchItem(selectedItem);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The folder flag is cleared before the activity is closed by super.
        updateFolder(false);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so these calls come first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.launch_grid_1);

        launchView = findViewById(R.id.app_layout);

        // The mode must be one of the enum names; valueOf throws for a missing or unknown value.
        startMode = StartMode.valueOf(getIntent().getStringExtra("startmode"));
        launchView.setLongPressable(startMode == StartMode.FOLDER);

        mainPage = getIntent().getIntExtra("mainpage", -1);
        folderIndex = getIntent().getIntExtra("folderIndex", -1);
        appLaunchExists = getIntent().getBooleanExtra("app_launch_exists", true);
        isAppListMenu = getIntent().getBooleanExtra("isAppListMenu", false);
        String type = getIntent().getStringExtra("app_list_type");
        if (type != null) {
            appListType = AppCategory.valueOf(type);
        }

        // 初始化操作对象的来源
        currentItem = LaunchManager.getInstance().getSelectedItem();
        // FOLDER and FOLDER_EDIT need a selected item and close when there is none. PREVIEW and
        // FOLDER_EDIT fall through to setDataExcluding at the end; APPLIST and a FOLDER opened
        // with an index set their data and return early.
        switch (startMode) {
            case FOLDER:
                if (currentItem == null) {
                    finish();
                    return;
                }
                title = currentItem.getName();
                items = currentItem.getLaunchItems();
                // With a focus index the folder opens at that child and returns early. This skips
                // updateFolder(true) and does not exclude anything from the grid.
                if (folderIndex != -1) {
                    launchView.setDataAtPosition(this, this, items, folderIndex);
                    return;
                }
                updateFolder(true);
                break;
            case PREVIEW:
                title = LaunchManager.getInstance().getPageName(mainPage);
                // Each entry path, the app list menu or elsewhere, has its own first-run flag, so
                // both get the full hint once.
                boolean firstRun = isAppListMenu ? appListFirstRun : previewFirstRun;
                // On the first run the full hint is spoken here and suppressResume stays true, so
                // onResume keeps quiet. Later runs leave the short announcement to onResume.
                if (firstRun) {
                    if (isAppListMenu) {
                        appListFirstRun = false;
                    } else {
                        previewFirstRun = false;
                    }
                    Fusion.syncTTS(getString(R.string.preview_interface_w, title, currentItem.getName()));
                } else {
                    suppressResume = false;
                }
                // PREVIEW shows the target page's items, from which the held item is excluded
                // below.
                items = LaunchManager.getInstance().getPageItems(mainPage);
                break;
            case FOLDER_EDIT:
                if (currentItem == null) {
                    finish();
                    return;
                }
                parentFolder = currentItem;
                items = parentFolder.getLaunchItems();
                // currentItem now becomes the child being moved while parentFolder keeps the
                // folder.
                currentItem = items.get(folderIndex);
                title = currentItem.getName();
                break;
            case APPLIST:
                title = appListType.label;
                items = queryLaunchItems(appListType);
                launchView.setData(this, this, items);
                // APPLIST clears suppressResume, so the first onResume already announces the list.
                suppressResume = false;
                return;
            default:
                finish();
                return;
        }
        // The held item is left out of the grid so it cannot be chosen as its own target.
        launchView.setDataExcluding(this, this, items, currentItem);
    }

    /**
     * 获取应用列表
     */
    private List<LaunchItem> queryLaunchItems(AppCategory type) {
        // Builds the app list for one category. An optional native desktop entry comes first for
        // DIANMIN, then launcher activities plus the home activity sorted by display name and
        // filtered by package prefix and the system flag. Two packages are expanded into all of
        // their MAIN activities.
        List<LaunchItem> list = new ArrayList<LaunchItem>();
        String title;

        if (type == AppCategory.DIANMIN) {
            if (AppUtils.hasHomeApp(mContext)) {
                list.add(new LaunchItem(getString(R.string.native_desktop), getPackageName(), "native_home", R.drawable.native_home));
            }
        }

        PackageManager packageManager = getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(mainIntent, 0);
        ResolveInfo homeInfo = AppUtils.getHomeResolveInfo(this);
        // The home activity is added before sorting, so it lands in name order with the rest.
        if (homeInfo != null) {
            resolveInfos.add(homeInfo);
        }
        Collections.sort(resolveInfos, new ResolveInfo.DisplayNameComparator(packageManager));
        if (resolveInfos != null) {
            String packageName;
            String className;
            for (ResolveInfo resolveInfo : resolveInfos) {
                try {
                    packageName = resolveInfo.activityInfo.applicationInfo.packageName;
                    // Packages under com.elvator. appear only in the DIANMIN category, and every
                    // other package is left out of it.
                    if (packageName.startsWith("com.elvator.")) {
                        if (type != AppCategory.DIANMIN)
                            continue; // 排除自有应用
                    } else if (type == AppCategory.DIANMIN) {
                        continue; // 只取自有应用
                    }
                    //处理系统应用
                    int flags = resolveInfo.activityInfo.applicationInfo.flags;
                    // The FLAG_SYSTEM bit marks a system app. COMMON keeps only non-system apps,
                    // SYSTEM keeps only system apps, and other categories keep both.
                    boolean isSystemApp = (flags & ApplicationInfo.FLAG_SYSTEM) > 0;
                    if ((type == AppCategory.COMMON && isSystemApp)
                            || (type == AppCategory.SYSTEM && !isSystemApp)
                            ) {
                        continue;
                    }
                    // For this package every MAIN activity is listed, not only its launcher one; a
                    // help entry is added after them.
                    if (TextUtils.equals("com.elvator.phoneapp.kc", packageName)) { // 逐个加入该应用的入口界面
                        Intent i = new Intent(Intent.ACTION_MAIN, null);
                        i.setPackage(packageName);
                        List<ResolveInfo> intentList = packageManager.queryIntentActivities(i, PackageManager.GET_SIGNATURES);
                        for (ResolveInfo info : intentList) {
                            className = info.activityInfo.name;
                            // This one activity of the package is never listed.
                            if (TextUtils.equals("com.android.talkback.TalkBackPreferencesActivity", className)) {
                                continue;
                            }
                            title = info.loadLabel(packageManager).toString();
                            list.add(new LaunchItem(title, packageName, className));
                        }
                        // 但加入帮助的入口
                        list.add(new LaunchItem(getString(R.string.user_manual),
                                "com.elvator.phoneapp.kc", "enterHelpsFragment", R.drawable.help));
                    } else if (TextUtils.equals("com.elvator.toolbox.kc", packageName)) { // 逐个加入该应用的入口界面
                        // The same expansion as above, but with no activity left out and no help
                        // entry.
                        Intent i = new Intent(Intent.ACTION_MAIN, null);
                        i.setPackage(packageName);
                        List<ResolveInfo> intentList = packageManager.queryIntentActivities(i, PackageManager.GET_SIGNATURES);
                        for (ResolveInfo info : intentList) {
                            className = info.activityInfo.name;
                            title = info.loadLabel(packageManager).toString();
                            list.add(new LaunchItem(title, packageName, className));
                        }
                    } else {
                        className = resolveInfo.activityInfo.name;
                        title = resolveInfo.loadLabel(packageManager).toString();
                        list.add(new LaunchItem(title, packageName, className));
                    }
                } catch (Exception e) {
                    // A failing entry is logged and skipped, and the loop goes on with the rest.
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels the grid's tip so it does not continue while the activity is paused.
        launchView.cancelTip();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped only on a resume that follows a spoken first-run hint in onCreate; every later
        // resume announces the mode.
        if (!suppressResume) {
            switch (startMode) {
                case FOLDER:
                    items = currentItem.getLaunchItems();
                    // After returning from an editor, a folder with one child or none is closed
                    // instead of being shown again.
                    if (items.size() <= 1) {
                        updateFolder(false);
                        finish();
                    } else {
                        launchView.setData(this, this, items);
                        Fusion.syncTTS(title + getString(R.string.folder_interface));
                    }
                    break;
                case PREVIEW:
                    Fusion.syncTTS(title + getString(R.string.preview_interface));
                    break;
                case FOLDER_EDIT:
                    Fusion.syncTTS(title + getString(R.string.position_adjustment));
                    break;
                case APPLIST:
                    Fusion.syncTTS(title + getString(R.string.interface_w));
                    // An app removed while the activity was away is dropped from the list, and an
                    // emptied list closes the activity.
                    if (selectedItem != null && !selectedItem.isValid(this)) // 应用程序已删除
                    {
                        if (items.remove(selectedItem)) {
                            if (items.isEmpty()) {
                                finish();
                            } else {
                                launchView.setData(this, this, items);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        // From here on every resume gives the short announcement.
        suppressResume = false;
    }

}
