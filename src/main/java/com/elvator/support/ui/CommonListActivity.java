package com.elvator.support.ui;

import android.os.Bundle;
import android.view.KeyEvent;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.SpeakManager;
import com.elvator.common.view.CommonGestureListView;
import com.elvator.support.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A list screen made of pages (CommonListFragment). enter shows a page and speaks its prompt;
 * back returns to the page before, or closes the screen from the first one. A click on a command
 * row goes to the page's onCmdItemClicked.
 */
public class CommonListActivity extends ListTouchFormActivity {
    public CommonGestureListView mListView;
    private final List<CommonListFragment> fragments = new ArrayList<>();
    private final List<ListItem> items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list);
        mListView = findViewById(R.id.list);
        if (getListTheme(this) == LISTTOUCHFORMTHEME_2) {
            mListView.setBackgroundResource(R.color.common_list_bg_2);
            mListView.setDivider(getResources().getDrawable(R.color.common_list_divider_2, null));
        } else {
            mListView.setBackgroundResource(R.color.common_list_bg);
            mListView.setDivider(getResources().getDrawable(R.color.common_list_divider, null));
        }
        mListView.setDividerHeight(1);
        mListView.setItemsData(items);
        mListView.setOnItemClickListener((parent, view, position, id) -> {
            ListItem item = items.get(position);
            if (item instanceof CmdListItem && !fragments.isEmpty()) {
                current().onCmdItemClicked((CmdListItem) item);
            }
        });
    }

    private CommonListFragment current() {
        return fragments.get(fragments.size() - 1);
    }

    public void enter(CommonListFragment fragment) {
        fragments.add(fragment);
        show(fragment);
    }

    public void back() {
        if (fragments.size() <= 1) {
            fragments.clear();
            finish();
            return;
        }
        fragments.remove(fragments.size() - 1);
        show(current());
    }

    private void show(CommonListFragment fragment) {
        setPrompt(fragment.getPromptText());
        refresh(fragment);
    }

    void refresh(CommonListFragment fragment) {
        if (fragments.isEmpty() || current() != fragment) {
            return;
        }
        items.clear();
        fragment.fillListView(items);
        mListView.setItemsData(items);
    }

    /**
     * Shows the prompt as the title and speaks it.
     */
    public void setPrompt(String prompt) {
        setTitle(prompt);
        SpeakManager.getInstance().speak(prompt);
    }

    @Override
    public void onBackPressed() {
        back();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The keys that move the focus go to the list wherever the window's focus is.
        int keyCode = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_UP
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER)) {
            return mListView.onKeyDown(keyCode, event);
        }
        return super.dispatchKeyEvent(event);
    }
}
