package com.elvator.support.ui;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;

import java.util.List;

/**
 * One page of a CommonListActivity: it fills the list and handles a click on a command row.
 */
public abstract class CommonListFragment {
    protected final CommonListActivity mActivity;

    public CommonListFragment(CommonListActivity activity) {
        mActivity = activity;
    }

    public CommonListActivity getActivity() {
        return mActivity;
    }

    public abstract void fillListView(List<ListItem> list);

    public abstract String getPromptText();

    public void onCmdItemClicked(CmdListItem cmdItem) {
    }

    /**
     * Fills the list again, when this page is the one shown.
     */
    public void refreshFragment() {
        mActivity.refresh(this);
    }
}
