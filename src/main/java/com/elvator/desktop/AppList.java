/*
 * Builds the app-category list from the AppItem.AppCategory enum, giving each row its category's
 * label as text and its ordinal as id. A click turns that id back into the category and hands it
 * to SubDesktop.startAppList; the list's spoken prompt is the sysapps string.
 */
package com.elvator.desktop;

import android.os.Bundle;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.desktop.kc.R;
import com.elvator.lockscreen.SubDesktop;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

/**
 * The app list: its three categories, each opening the grid of that category's apps.
 */
public class AppList extends CommonListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enter(new CommonListFragment(this) {
            @Override
            public void fillListView(List<ListItem> list) {
                for (AppItem.AppCategory category : AppItem.AppCategory.values()) {
                    // The ordinal is stored as the row id so that onCmdItemClicked can map the row
                    // back to its category.
                    list.add(new CmdListItem(category.ordinal(), category.label));
                }
            }

            @Override
            public String getPromptText() {
                return getString(R.string.sysapps);
            }

            @Override
            public void onCmdItemClicked(CmdListItem cmdItem) {
                // Indexing values() by cmdStrId relies on the ids being the ordinals set in
                // fillListView.
                SubDesktop.startAppList(AppList.this, AppItem.AppCategory.values()[cmdItem.cmdStrId]);
            }
        });
    }
}
