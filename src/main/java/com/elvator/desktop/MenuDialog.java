/*
 * Shows a full-screen list dialog that moves through a stack of menu pages and speaks each page's
 * title as it is entered. Each MenuPage supplies a title and fills the dialog's items list.
 * onCreate loads the first page, and enterPage later clears and refills the same list, pushing the
 * page only if it is not already on pageStack. Back, from the key or from gesture 3, pops the
 * stack and re-enters the page below, or dismisses the dialog at the root. Clicks go back to the
 * current page, split by whether the item is a CmdListItem.
 */
package com.elvator.desktop;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.elvator.common.ListItem;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.CmdListItem;
import com.elvator.common.gesture.GestureHandler;
import com.elvator.common.gesture.GestureUtil;
import com.elvator.common.SpeakManager;
import com.elvator.common.view.CommonGestureListView;
import com.elvator.desktop.kc.R;

import java.util.ArrayList;
import java.util.List;

public class MenuDialog extends Dialog implements AdapterView.OnItemClickListener {

    /**
     * Callbacks for one menu level: getTitle and loadItems must be implemented, and the click and
     * gesture hooks do nothing by default.
     */
    public static abstract class MenuPage {
        public abstract String getTitle();

        public void onItemClicked(MenuDialog dialog, ListItem item) {
        }

        public abstract void loadItems(List<ListItem> items);

        public void onExtraGesture() {
        }

        public void onSubPageClick(MenuDialog dialog, CmdListItem subPage) {
        }
    }

    /**
     * Holds only the current page's items; it is cleared and refilled on every page change, and
     * click positions index into it.
     */
    private final List<ListItem> items = new ArrayList<>();
    /**
     * Navigation history with the root page at index 0; enterPage skips pages already present, so
     * it never pushes the same page twice.
     */
    private final List<MenuPage> pageStack = new ArrayList<>();

    private MenuPage currentPage;
    /**
     * Taken from the list view in onCreate and null before that.
     */
    private BaseAdapter adapter;

    /**
     * Speaks the given title rather than the page's getTitle before the dialog is shown.
     */
    public static void showMenu(Activity activity, String title, MenuPage page) {
        SpeakManager.getInstance().speak(title);
        new MenuDialog(activity, page).show();
    }

    public MenuDialog(Context context, MenuPage page) {
        super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
        this.currentPage = page;
        this.pageStack.add(page);
    }

    public void enterPage(
            MenuPage menuPage) {
        currentPage = menuPage;
        if (!pageStack.contains(menuPage)) {
            pageStack.add(menuPage);
        }
        SpeakManager.getInstance().speak(menuPage.getTitle());

        items.clear();
        currentPage.loadItems(items);

        // A page with no items is not shown; onBackPressed runs instead, and this repeats while
        // each re-entered page is also empty, ending at dismiss once only the root remains.
        if (items.isEmpty()) {
            onBackPressed();
            return;
        }

        // adapter is assigned in onCreate, so reaching this line requires the dialog to have been
        // created.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // With only the root left, back closes the whole dialog after speaking the back string at
        // once.
        if (pageStack.size() <= 1) {
            SpeakManager.getInstance().speakNow(getContext().getString(R.string.back));

            dismiss();
        } else {
            // Example: stack [root, A, B] becomes [root, A], and A is announced and reloaded by
            // enterPage, which finds it already present and does not push it.
            pageStack.remove(pageStack.size() - 1);

            MenuPage previousPage = pageStack.get(pageStack.size() - 1);
            SpeakManager.getInstance().speak(getContext().getString(R.string.back) + "," + previousPage.getTitle());

            enterPage(previousPage);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.elvator.support.R.layout.list);
        Context context = getContext();
        CommonGestureListView listView = findViewById(com.elvator.support.R.id.list);
        // Theme 1 is the default; any value other than themes 1 and 2 leaves the list view's
        // styling unchanged.
        int theme = Settings.System.getInt(context.getContentResolver(), "ListTouchFormSet", ListTouchFormActivity.LISTTOUCHFORMTHEME_1);
        if (theme == ListTouchFormActivity.LISTTOUCHFORMTHEME_1) {
            listView.setBackgroundResource(com.elvator.support.R.color.common_list_bg);
            listView.setDivider(context.getResources().getDrawable(com.elvator.support.R.color.common_list_divider));
            listView.setDividerHeight(1);
        } else if (theme == ListTouchFormActivity.LISTTOUCHFORMTHEME_2) {
            listView.setBackgroundResource(com.elvator.support.R.color.common_list_bg_2);
            listView.setDivider(context.getResources().getDrawable(com.elvator.support.R.color.common_list_divider_2));
            listView.setDividerHeight(1);
        }
        // Gesture 4 triggers the current page's extra action, gesture 3 goes back
        listView.setTouchActionListener(4, new GestureHandler.OnTouchActionListener() {
            @Override
            public void onTouchActionPerformed(final MotionEvent event, final GestureUtil.GestureInfo gestureInfo) {
                currentPage.onExtraGesture();
            }
        });
        listView.setTouchActionListener(3, new GestureHandler.OnTouchActionListener() {
            @Override
            public void onTouchActionPerformed(final MotionEvent event, final GestureUtil.GestureInfo gestureInfo) {
                onBackPressed();
            }
        });

        // Loads the constructor's page directly rather than through enterPage, so an empty first
        // page is not skipped.
        currentPage.loadItems(items);
        listView.setExtendsTouchFormActivity(false);
        listView.setItemsData(items);
        adapter = (BaseAdapter) listView.getAdapter();
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        ListItem item = items.get(position);
        // Entries that lead to a sub-page go to onSubPageClick, and all other items go to
        // onItemClicked.
        if(item instanceof CmdListItem) {
            CmdListItem subPage = (CmdListItem) item;
            currentPage.onSubPageClick(this, subPage);
        } else {
            currentPage.onItemClicked(this, item);
        }
    }
}
