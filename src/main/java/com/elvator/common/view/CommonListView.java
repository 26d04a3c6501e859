package com.elvator.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.ListView;

import com.elvator.common.EffectPlayer;
import com.elvator.common.ListItem;
import com.elvator.common.SpeakManager;
import com.elvator.support.R;

import java.util.List;

/**
 * A list of ListItems read aloud: the focused row is spoken, with the hint to activate it when it
 * is clickable. Up and down keys move the focus, the centre key clicks the focused row.
 */
public class CommonListView extends ListView {
    /** A key-pad phone: hints name the OK key instead of double taps. */
    public static boolean keypadPhone = false;

    private int focusedPosition = INVALID_POSITION;

    public CommonListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItemsData(List<ListItem> items) {
        focusedPosition = INVALID_POSITION;
        setAdapter(new ListItem.ListAdapter(getContext(), items));
    }

    public int getFocusedPosition() {
        return focusedPosition;
    }

    /**
     * Wraps at both ends.
     */
    public void moveFocus(boolean next) {
        int count = getAdapter() == null ? 0 : getAdapter().getCount();
        if (count == 0) {
            return;
        }
        int position = next ? focusedPosition + 1 : focusedPosition - 1;
        focusItem(position < 0 ? count - 1 : position % count);
    }

    public void focusItem(int position) {
        ListItem.ListAdapter adapter = (ListItem.ListAdapter) getAdapter();
        if (adapter == null || position < 0 || position >= adapter.getCount()) {
            return;
        }
        focusedPosition = position;
        setSelection(position);
        EffectPlayer.play(EffectPlayer.EffectType.EFFECT_TYPE_LINE_SWITCH);
        String text = adapter.getSpeakText(position);
        if (adapter.getItem(position).isClickable()) {
            text += "[p500]" + getContext().getString(keypadPhone ? R.string.p500_press_ok_to : R.string.p500_double_click);
        }
        SpeakManager.getInstance().speak(text);
    }

    /**
     * Clicks the focused row, as a tap on it would.
     */
    public void clickFocused() {
        if (focusedPosition >= 0 && focusedPosition < getAdapter().getCount()) {
            EffectPlayer.play(EffectPlayer.EffectType.EFFECT_TYPE_TB_VIEW_CLICKED);
            performItemClick(null, focusedPosition, focusedPosition);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                moveFocus(false);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                moveFocus(true);
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                clickFocused();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
}
