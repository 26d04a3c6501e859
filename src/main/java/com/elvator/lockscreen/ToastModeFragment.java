/*
 * Lets the user pick the toast reporting mode, stores the chosen entry's id as toast_notify_mode,
 * then goes back and announces success.
 */
package com.elvator.lockscreen;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.common.SpeakManager;
import com.elvator.desktop.kc.R;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

class ToastModeFragment extends CommonListFragment {
    final ItemMenuFragment itemMenu;
    ToastModeFragment(ItemMenuFragment itemMenu, CommonListActivity activity) {
        super(activity);
        this.itemMenu = itemMenu;
    }

    @Override
    public void fillListView(List<ListItem> list) {
        list.add(new CmdListItem(0, itemMenu.editActivity.getString(R.string.sources_and_bubbles)));
        list.add(new CmdListItem(1, itemMenu.editActivity.getString(R.string.broadcast_bubble)));
        list.add(new CmdListItem(2, itemMenu.editActivity.getString(com.elvator.support.R.string.close)));
    }

    @Override
    public String getPromptText() {
        return itemMenu.editActivity.getString(R.string.bubble_broadcast_mo);
    }

    @Override
    public void onCmdItemClicked(CmdListItem cmdItem) {
        // Ids 0, 1 and 2 become the stored mode, so 2 is the close option that ItemMenuFragment
        // checks before unblocking toasts.
        SpeakManager.getInstance().putInt("toast_notify_mode", cmdItem.cmdStrId);
        mActivity.back();
        Fusion.syncTTS(itemMenu.editActivity.getString(R.string.set_successfully));
    }
}
