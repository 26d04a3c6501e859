/*
 * Lets the user choose how notifications are reported by writing two SpeakManager flags, then
 * returns to the item menu and announces success. Entry 0 turns reporting on with the app label,
 * and entry 1 turns it on without the label. Entry 2 turns reporting off and leaves the label flag
 * as it was.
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

class ReportInfoFragment extends CommonListFragment {
    /**
     * Used only to reach EditActivity for strings.
     */
    final ItemMenuFragment itemMenu;
    ReportInfoFragment(ItemMenuFragment itemMenu, CommonListActivity activity) {
        super(activity);
        this.itemMenu = itemMenu;
    }

    @Override
    public void fillListView(List<ListItem> list) {
        list.add(new CmdListItem(0, itemMenu.editActivity.getString(R.string.broadcast_content_a)));
        list.add(new CmdListItem(1, itemMenu.editActivity.getString(R.string.broadcast_content_o)));
        list.add(new CmdListItem(2, itemMenu.editActivity.getString(com.elvator.support.R.string.close)));
    }

    @Override
    public String getPromptText() {
        return itemMenu.editActivity.getString(R.string.message_broadcast_m);
    }

    @Override
    public void onCmdItemClicked(CmdListItem cmdItem) {
        // Ids are the positions 0 to 2 set in fillListView; back and the announcement follow
        // whichever case ran.
        switch(cmdItem.cmdStrId) {
            case 0:
                SpeakManager.getInstance().putBoolean("AllowReportNotificationInfo", true);
                SpeakManager.getInstance().putBoolean("AllowReportNotificationAppLabel", true);
                break;
            case 1:
                SpeakManager.getInstance().putBoolean("AllowReportNotificationInfo", true);
                SpeakManager.getInstance().putBoolean("AllowReportNotificationAppLabel", false);
                break;
            case 2: SpeakManager.getInstance().putBoolean("AllowReportNotificationInfo", false);
                break;
        }
        mActivity.back();
        Fusion.syncTTS(itemMenu.editActivity.getString(R.string.set_successfully));
    }
}
