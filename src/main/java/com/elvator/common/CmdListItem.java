package com.elvator.common;

/**
 * A command row: its id tells the screen what was chosen, cmdStr is its text and cmdDes an
 * optional value shown beside it.
 */
public class CmdListItem extends ListItem {
    public final int cmdStrId;
    public final String cmdStr;
    public final String cmdDes;

    public CmdListItem(int cmdStrId, String cmdStr) {
        this(cmdStrId, cmdStr, null);
    }

    public CmdListItem(int cmdStrId, String cmdStr, String cmdDes) {
        this.cmdStrId = cmdStrId;
        this.cmdStr = cmdStr;
        this.cmdDes = cmdDes;
    }

    @Override
    protected String getItem() {
        return cmdStr;
    }

    @Override
    protected String getDescription() {
        return cmdDes;
    }
}
