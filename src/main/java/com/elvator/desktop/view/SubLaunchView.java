/*
 * Shows LaunchItems in a grid whose focus is driven by key events and gesture actions rather than
 * by the grid's own selection or touch handling. Every focus path ends in setFocusPosition, which
 * records focusedPosition, marks it in the adapter, speaks the item, scrolls it into view and
 * highlights its cell. launchFocusedItem and longPressFocusedItem then act on whatever
 * getFocusedItem returns. Keys arrive only through dispatchKeyDown and dispatchKeyUp, which feed
 * KeyHandler and so reach onKeyTap and onKeyLongPress. Only the constructor taking an AttributeSet
 * inflates the layout and creates gridView and adapter; the other leaves them null.
 */
package com.elvator.desktop.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.GridView;
import android.widget.LinearLayout;

import input.key.handler.KeyHandler;

import com.elvator.common.DeviceConfig;
import com.elvator.common.EffectPlayer;
import com.elvator.common.SpeakManager;
import com.elvator.common.TipCallback;
import com.elvator.common.TouchLockManager;
import com.elvator.common.gesture.GestureHandler;
import com.elvator.common.gesture.GestureUtil;
import com.elvator.common.view.CommonListView;
import com.elvator.desktop.bean.LaunchItem;
import com.elvator.desktop.kc.R;
import com.elvator.lockscreen.LaunchGridAdapter;

import java.util.List;

public class SubLaunchView extends LinearLayout implements KeyHandler.KeyListener {
    /**
     * Holds the shown items; its count is the valid range for focusedPosition.
     */
    private LaunchGridAdapter adapter;
    /**
     * Fed by dispatchKeyDown/Up and registered in the constructor, it reports keys back through
     * this view's onKeyTap and onKeyLongPress.
     */
    private KeyHandler keyHandler = new KeyHandler();
    private GestureHandler gestureHandler;
    private Activity activity;
    private GridView gridView;
    /**
     * -1 means nothing is focused, so getFocusedItem returns null; moveFocus from -1 goes to 0
     * forward, or to -2 and then wraps to the last item backward.
     */
    private int focusedPosition = -1;
    /**
     * While true, setFocusPosition announces even the already-focused position; it is cleared
     * after each focus and set again only by the action 27 listener.
     */
    private boolean focusChanged = true;
    /**
     * Only affects the spoken hint; long-press actions run whatever its value.
     */
    private boolean longPressable = false;
    private LaunchItemClickListener clickListener;
    private LaunchItemNavigator navListener;
	/**
	 * tipShowing is set when setFocusPosition speaks a tip and cleared by cancelTip or by the
	 * callback for the matching tipId.
	 */
	private boolean tipShowing = false;
	private int tipId = -1;
	/**
	 * Compares ids so that an earlier tip finishing cannot clear the flag that belongs to a newer
	 * one.
	 */
	private final TipCallback tipCallback = new TipCallback() {
		@Override
		public void onTipFinished(int id, int reason) {
			if (tipId == id) {
				tipShowing = false;
			}
		}
	};

    /**
     * The flag is cleared before speaking, so repeated calls speak only once until a new tip is
     * shown.
     */
    public void cancelTip() {
        if (tipShowing) {
            tipShowing = false;
            SpeakManager.getInstance().speak("[p50]");
        }
    }

    /**
     * Returning true sends every touch to this layout instead of the grid's cells; the gesture
     * handler forwards two-finger touches to gridView itself.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }

    /**
     * Center and Enter long presses go to onItemLongPress; other keys are ignored.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER) {
            longPressFocusedItem();

        }
        return false;
    }

    /**
     * dispatchKeyDown has no case for Center or Enter, so a key launch happens only through this
     * tap callback.
     */
    @Override
    public boolean onKeyTap(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER) {
            launchFocusedItem();
        }
        return false;
    }

    /**
     * Plays a tone while the grid scrolls, and once scrolling stops pulls focus back into view.
     */
    class MyScrollListener implements OnScrollListener {
        private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // The sound plays only while scrolling. Its third argument grows with scroll depth:
            // item 10 of 40 first gives 10/40 + 0.5 = 0.75.
            if (scrollState != OnScrollListener.SCROLL_STATE_IDLE) {
                SpeakManager
                        .getInstance()
                        .playEffect(
                                EffectPlayer.EffectType.EFFECT_TYPE_TB_VIEW_SCROLLED_TONE,
                                1f,
                                1f * firstVisibleItem / totalItemCount + 0.5f,
                                true);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int newState) {
            scrollState = newState;
            // A focus of -1 also counts as off screen, so the first visible item gets focus once a
            // scroll settles.
            if (newState == OnScrollListener.SCROLL_STATE_IDLE) {
                if (focusedPosition < gridView.getFirstVisiblePosition()
                        || focusedPosition > gridView.getLastVisiblePosition()) {
                    focusItem(gridView.getFirstVisiblePosition());
                }
            }
        }
    }

    /**
     * Subclasses GestureHandler to pass two-finger touches to the grid, then binds numbered
     * actions to focus, launch, navigate and long-press operations.
     */
    private void initGestures(final Context context) {
        gestureHandler = new GestureHandler(context, this) {
            // pendingEvent copies the last ACTION_DOWN so the grid can receive it first if the
            // gesture becomes two-finger; multiTouch marks a gesture already forwarded, so its
            // ACTION_UP goes to the grid too.
            private MotionEvent pendingEvent = null;
            private boolean multiTouch = false;

            // Copies from MotionEvent.obtain must be recycled; nulling the field prevents a second
            // recycle.
            private void recyclePending() {
                if (pendingEvent != null) {
                    pendingEvent.recycle();
                    pendingEvent = null;
                }
            }

            @Override
            protected void dispatchAction(int action, MotionEvent event) {
                // && binds tighter than ||, so this reads (action 1 and isTouchLocked) or (action
                // 2 and isTouchLockedForAction). A blocked action skips super, so no listener runs
                // for it.
                if (action == 1
                        && TouchLockManager.getInstance().isTouchLocked(action)
                        || action == 2
                        && TouchLockManager.getInstance().isTouchLockedForAction(action)) {
                    GestureHandler.notifyBlocked(context, action);
                    return;
                }
                super.dispatchAction(action, event);
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    multiTouch = false;
                    // A gesture that ended in a cancel left its copy behind.
                    recyclePending();
                    pendingEvent = MotionEvent.obtain(event);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Ends the grid's own gesture only when that gesture was forwarded to it.
                    if (multiTouch) {
                        gridView.onTouchEvent(event);
                    }
                    recyclePending();
                }
                // Two-finger touches are also passed on to the grid so that it can scroll.
                if (event.getPointerCount() == 2) {
                    // On the first two-pointer event the saved down goes first, then the copy is
                    // dropped so later events don't resend it.
                    if (pendingEvent != null) {
                        gridView.onTouchEvent(pendingEvent);
                        recyclePending();
                    }
                    multiTouch = true;
                    gridView.onTouchEvent(event);
                }
                // Two-finger events still reach the gesture recognizer after the grid has seen
                // them.
                return super.onTouch(v, event);
            }
        };
        gestureHandler.configure(true, 1200);
        // Action 22 focuses the cell under the finger without launching.
        gestureHandler.setActionListener(22,
                new GestureHandler.OnTouchActionListener() {
                    @Override
                    public void onTouchActionPerformed(MotionEvent event, GestureUtil.GestureInfo info) {
                        focusItemAtTouch(event);
                    }
                });
        gestureHandler.setActionListener(25,
                new GestureHandler.OnTouchActionListener() {
                    @Override
                    public void onTouchActionPerformed(MotionEvent event, GestureUtil.GestureInfo info) {
                        // Only ACTION_MOVE phases of action 25 move focus, so focus follows a
                        // dragging finger.
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_MOVE:
                                focusItemAtTouch(event);
                                break;
                        }
                    }
                });
        // Action 20 launches when the hit test changes nothing: a first touch on cell 3 while cell
        // 1 is focused focuses and speaks 3; a second touch on 3 returns false and launches it. A
        // touch outside every cell also launches the focused item.
        gestureHandler.setActionListener(20,
                new GestureHandler.OnTouchActionListener() {
                    @Override
                    public void onTouchActionPerformed(MotionEvent event, GestureUtil.GestureInfo info) {
                        if (!focusItemAtTouch(event)) {
                            launchFocusedItem();
                        }
                    }
                });
        // Action 21 launches without a hit test.
        gestureHandler.setActionListener(21,
                new GestureHandler.OnTouchActionListener() {
                    @Override
                    public void onTouchActionPerformed(MotionEvent event, GestureUtil.GestureInfo info) {
                        launchFocusedItem();
                    }
                });
        gestureHandler.setActionListener(23,
                new GestureHandler.OnTouchActionListener() {
                    @Override
                    public void onTouchActionPerformed(MotionEvent event, GestureUtil.GestureInfo info) {
                        longPressFocusedItem();
                    }
                });

        // Actions 3 and 4 leave the focused item backward or forward through navListener; actions
        // 1 and 2 move focus within the grid, wrapping at the ends.
        gestureHandler.setActionListener(3,
                new GestureHandler.OnTouchActionListener() {
                    @Override
                    public void onTouchActionPerformed(MotionEvent event, GestureUtil.GestureInfo info) {
                        notifyNavigate(false);
                    }
                });
        gestureHandler.setActionListener(4,
                new GestureHandler.OnTouchActionListener() {
                    @Override
                    public void onTouchActionPerformed(MotionEvent event, GestureUtil.GestureInfo info) {
                        notifyNavigate(true);
                    }
                });
        gestureHandler.setActionListener(1,
                new GestureHandler.OnTouchActionListener() {
                    @Override
                    public void onTouchActionPerformed(MotionEvent event, GestureUtil.GestureInfo info) {
                        moveFocus(false);
                    }
                });
        gestureHandler.setActionListener(2,
                new GestureHandler.OnTouchActionListener() {
                    @Override
                    public void onTouchActionPerformed(MotionEvent event, GestureUtil.GestureInfo info) {
                        moveFocus(true);
                    }
                });

        // Lets the next focus of the same position be announced again; after this, an action 20
        // touch on the focused cell re-announces it instead of launching.
        gestureHandler.setActionListener(27,
                new GestureHandler.OnTouchActionListener() {
                    @Override
                    public void onTouchActionPerformed(MotionEvent event, GestureUtil.GestureInfo info) {
                        focusChanged = true;
                    }
                });
    }

    /**
     * Leaves activity, gridView, adapter and gestureHandler null.
     */
    public SubLaunchView(Context context) {
        super(context);
    }

    /**
     * The item passed may be null when nothing is focused; without navListener nothing happens.
     */
    private void notifyNavigate(boolean next) {
        LaunchItem focusedItem = getFocusedItem();
        if (navListener != null) {
            if (next) {
                navListener.onItemNext(focusedItem);
            } else {
                navListener.onItemPrevious(focusedItem);
            }
        }
    }

    /**
     * Children exist only for visible positions, hence index position - first. The cell's
     * rectangle is moved into grid coordinates and checked against the padded content area: height
     * 800, padding 16/16, scrollY 0 gives 16..784, so a cell whose top is 10 counts as not fully
     * visible.
     */
    private boolean isItemFullyVisible(int position) {
        int first = gridView.getFirstVisiblePosition();
        int last = gridView.getLastVisiblePosition();

        if (position < first || position > last) {
            return false;
        } else {
            View child = gridView.getChildAt(position - first);
            if (child == null) {
                return false;
            }
            Rect childRect = new Rect();
            child.getDrawingRect(childRect);
            gridView.offsetDescendantRectToMyCoords(child, childRect);

            int containerTop = gridView.getScrollY() + gridView.getPaddingTop();
            int containerBottom = gridView.getHeight() + containerTop
                    - gridView.getPaddingTop() - gridView.getPaddingBottom();
            return childRect.top >= containerTop
                    && childRect.bottom <= containerBottom;
        }
    }

    /**
     * Returns true only when focus was set and announced. It returns false for a position outside
     * the adapter, for the focused position when launchIfSelected is set, and for the focused
     * position when focusChanged is false.
     */
    private boolean setFocusPosition(int position, boolean launchIfSelected) {
        // No item exists at this position (e.g. the list is empty).
        if (position < 0 || position >= adapter.getCount()) {
            return false;
        }
        // With launchIfSelected the current item is never re-announced, even when focusChanged is
        // set, so selectItemAtTouch can launch it instead.
        if (launchIfSelected && position == focusedPosition) {
            return false;
        }
        if (position == focusedPosition && !focusChanged) {
            return false;
        }
        focusedPosition = position;
        focusChanged = false;
        adapter.setSelectedPosition(position, false);
        DeviceConfig.refresh(activity);
        EffectPlayer.play(EffectPlayer.EffectType.EFFECT_TYPE_LINE_SWITCH);
        LaunchItem item = getFocusedItem();
        // Level 0 speaks only the item text. Any other level appends an activation hint and speaks
        // it as a tracked tip. Level 2 also adds a long-press hint when longPressable is set, the
        // item is editable and the LongPressToDeleteIcon setting (default true) allows it.
        int reportLevel = SpeakManager.getInstance().getInt(
                "ReportOperateTipLevel",
                0
        );
        if (reportLevel != 0) {
            StringBuilder sb = new StringBuilder(item.getSpeakText());
            sb.append("[p500]");
            // keypadPhone picks key wording over touch wording.
            sb.append(CommonListView.keypadPhone
                    ? activity.getString(R.string.p500_press_ok_to)
                    : activity.getString(R.string.p500_double_click));
            if (longPressable
                    && reportLevel == 2
                    && item.isEditable()
                    && SpeakManager.getInstance().getBoolean(
                    "LongPressToDeleteIcon", true)) {
                sb.append(", ");
                sb.append(CommonListView.keypadPhone
                        ? activity.getString(com.elvator.support.R.string.press_and_hold_th)
                        : activity.getString(com.elvator.support.R.string.tap_and_hold));
                sb.append(activity.getString(com.elvator.support.R.string.popup_more_actions));
            }
            // The flag is set before speakTip, and tipId takes the returned id so tipCallback can
            // match it.
            tipShowing = true;
            tipId = SpeakManager.getInstance().speakTip(SpeakManager.QUEUE_FLUSH, sb.toString(), tipCallback);
        } else {
            SpeakManager.getInstance().speak(item.getSpeakText());
        }
        if (!isItemFullyVisible(position)) {
            scrollToPosition(position);
        }
        // Repaints only the attached children: the focused one gets the custom shape, the others
        // go transparent.
        for (int i = 0; i < gridView.getChildCount(); ++i) {
            View v = gridView.getChildAt(i);
            if (v == null) {
                continue;
            }
            // Child i shows adapter position first visible + i.
            int pos = gridView.getFirstVisiblePosition() + i;
            if (pos == position) {
                v.setBackgroundResource(R.drawable.customshape);
            } else {
                v.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        return true;
    }

    /**
     * Hit-tests the touch without launch-on-same behaviour; false means no cell was hit or focus
     * did not change.
     */
    private boolean focusItemAtTouch(MotionEvent event) {
        return selectItemAtTouch(event, false);
    }

    /**
     * The first child whose on-screen rectangle holds the raw point wins. No hit returns false
     * without launching. With select, any false result from setFocusPosition, including an already
     * focused cell, launches the focused item.
     */
    private boolean selectItemAtTouch(MotionEvent event, boolean select) {
        // The children's rectangles are in screen coordinates, so the touch point is too.
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        Rect rect = new Rect();
        int position = -1;
        int[] location = new int[2];
        for (int i = 0; i < gridView.getChildCount(); ++i) {
            View v = gridView.getChildAt(i);
            v.getLocationOnScreen(location);
            rect.left = location[0];
            rect.top = location[1];
            rect.right = location[0] + v.getWidth();
            rect.bottom = location[1] + v.getHeight();
            if (rect.contains(x, y)) {
                position = gridView.getFirstVisiblePosition() + i;
                break;
            }
        }
        if (position == -1) {
            return false;
        }
        boolean focused = setFocusPosition(position, select);
        if (!focused && select) {
            launchFocusedItem();
        }
        return focused;
    }

    /**
     * Does nothing with no focused item. A click listener takes precedence; otherwise the item
     * launches itself, and any exception is printed and swallowed so the view goes on.
     */
    private void launchFocusedItem() {
        LaunchItem item = getFocusedItem();
        if (item != null) {
            EffectPlayer.play(EffectPlayer.EffectType.EFFECT_TYPE_TB_VIEW_CLICKED);
            if (clickListener != null) {
                clickListener.onItemClick(item);
            } else {
                try {
                    item.launch(activity);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Wraps at both ends: with 5 items, next from 4 gives 5 and then 0, and previous from 0 gives
     * -1 and then 4. With 0 items the target is 0 or -1, which setFocusPosition rejects, so
     * nothing happens. With 1 item the target is the current position, which is announced only
     * while focusChanged is set.
     */
    private void moveFocus(boolean next) {
        int newPos = next ? focusedPosition + 1 : focusedPosition - 1;
        if (newPos < 0) {
            newPos = adapter.getCount() - 1;
        } else if (newPos >= adapter.getCount()) {
            newPos = 0;
        }
        focusItem(newPos);
    }

    /**
     * Plain focus without launch-on-same; used by moveFocus and the scroll listener.
     */
    protected boolean focusItem(int position) {
        return setFocusPosition(position, false);
    }

    /**
     * Needs both a focused item and a click listener; unlike a tap, there is no direct fallback.
     */
    private void longPressFocusedItem() {
        LaunchItem item = getFocusedItem();
        if (item != null && clickListener != null) {
            clickListener.onItemLongPress(item);
        }
    }

    /**
     * Smooth-scrolls over 100 ms so the item's top sits at the grid's top padding.
     */
    private void scrollToPosition(int position) {
        if (!isItemFullyVisible(position)) {
            gridView.smoothScrollToPositionFromTop(
                    position, gridView.getPaddingTop(), 100);
        }
    }

    public SubLaunchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The cast requires an Activity context; any other throws ClassCastException.
        activity = (Activity) context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.sublaunchlayout, this);
        gridView = findViewById(R.id.app_grid);
        // The grid takes no focus, so key handling stays with this view's dispatch methods.
        gridView.setFocusable(false);
        gridView.setFocusableInTouchMode(false);
        gridView.setOnScrollListener(new MyScrollListener());

        adapter = new LaunchGridAdapter(activity, true);
        gridView.setAdapter(adapter);

        initGestures(context);
        keyHandler.register(this);
    }

    /**
     * KeyHandler sees every key first. Right requests the next item and Up/Down move focus; Left,
     * Center and Enter have no case here, so they act only through KeyHandler callbacks.
     */
    public void dispatchKeyDown(int keyCode, KeyEvent event) {
        keyHandler.onKeyDown(keyCode, event);
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_DPAD_UP
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    notifyNavigate(true);
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    moveFocus(false);
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    moveFocus(true);
                    break;
            }
        }
    }

    /**
     * KeyHandler needs the up event to finish a tap or long press.
     */
    public void dispatchKeyUp(int keyCode, KeyEvent event) {
        keyHandler.onKeyUp(keyCode, event);
    }

    /**
     * Listeners are replaced on each call; a null clickListener makes taps launch items directly
     * and long presses do nothing.
     */
    public void setData(
            LaunchItemClickListener clickListener,
            LaunchItemNavigator navListener,
            List<LaunchItem> items) {
        this.clickListener = clickListener;
        this.navListener = navListener;
        // focusedPosition is not reset, so it may now refer to a different item or lie past the
        // end. In that case getFocusedItem returns null.
        adapter.setItems(items);
    }

    /**
     * Marks pos only in the adapter; focusedPosition is untouched, so getFocusedItem and
     * announcements still use the old index.
     */
    public void setDataAtPosition(
            LaunchItemClickListener clickListener,
            LaunchItemNavigator navListener,
            List<LaunchItem> items,int pos) {
        this.clickListener = clickListener;
        this.navListener = navListener;
        adapter.setItems(items);
        adapter.setSelectedPosition(pos);
    }

    /**
     * focusedPosition is kept here too, so it may point at a different item after the exclusion.
     */
    public void setDataExcluding(
            LaunchItemClickListener clickListener,
            LaunchItemNavigator navListener,
            List<LaunchItem> items,
            LaunchItem excludeItem) {
        this.clickListener = clickListener;
        this.navListener = navListener;
        adapter.setItemsExcluding(items, excludeItem);
    }

    /**
     * Bounds-checked against the current count, so a stale or -1 position gives null instead of an
     * exception.
     */
    public LaunchItem getFocusedItem() {
        if (focusedPosition >= 0 && focusedPosition < adapter.getCount()) {
            return adapter.getItem(focusedPosition);
        }
        return null;
    }

    public void setLongPressable(boolean longPressable) {
        this.longPressable = longPressable;
    }
}
