package com.elvator.desktop.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

import com.elvator.common.SpeakManager;
import com.elvator.desktop.LaunchManager;
import com.elvator.desktop.bean.LaunchItem;
import com.elvator.desktop.kc.R;

import java.util.List;

/**
 * The desktop's pages. Navigating next or previous moves to the next or previous page, which
 * wraps at both ends, shows it and speaks its name.
 */
public class MainLaunchView extends SubLaunchView implements LaunchItemNavigator {
    private LaunchItemClickListener clickListener;

    public MainLaunchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLongPressable(true);
    }

    public void setLaunchData(LaunchItemClickListener clickListener, List<LaunchItem> items, String pageName) {
        this.clickListener = clickListener;
        setItems(items, pageName);
    }

    /**
     * Shows the items of a page; its name becomes the view's description.
     */
    public void setItems(List<LaunchItem> items, String pageName) {
        setData(clickListener, this, items);
        setContentDescription(pageName);
    }

    /**
     * Rows times columns of the laid-out grid, or -1 while it has not been laid out.
     */
    public int getMaxVisibleItemCount() {
        GridView grid = findViewById(R.id.app_grid);
        View cell = grid.getChildAt(0);
        if (grid.getHeight() == 0 || cell == null || cell.getHeight() == 0) {
            return -1;
        }
        int spacing = grid.getVerticalSpacing();
        int rows = Math.max(1, (grid.getHeight() - grid.getPaddingTop() - grid.getPaddingBottom() + spacing)
                / (cell.getHeight() + spacing));
        return rows * grid.getNumColumns();
    }

    /**
     * Shows the page with the item at focusIndex focused; -1 leaves the focus where it is.
     */
    public void showPage(int page, int focusIndex) {
        LaunchManager.getInstance().setCurrentPage(page);
        showCurrentPage();
        focusItem(focusIndex);
    }

    public void resetToFirstPage() {
        showPage(0, -1);
    }

    private void showCurrentPage() {
        setItems(LaunchManager.getInstance().getCurrentPageItems(), LaunchManager.getInstance().getCurrentPageName());
    }

    private void movePage(boolean next) {
        LaunchManager.getInstance().movePage(next);
        showCurrentPage();
        SpeakManager.getInstance().speak(LaunchManager.getInstance().getCurrentPageName());
    }

    @Override
    public void onItemPrevious(LaunchItem item) {
        movePage(false);
    }

    @Override
    public void onItemNext(LaunchItem item) {
        movePage(true);
    }
}
