package com.elvator.common.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.elvator.common.gesture.GestureHandler;

/**
 * A CommonListView used by gestures: a swipe up or down moves the focus, a touch focuses the row
 * under the finger (a tap reads it again), a double tap clicks the focused row. Inside a touch form a swipe left goes
 * back, unless a listener is set for it.
 */
public class CommonGestureListView extends CommonListView {
    private final GestureHandler gestureHandler;
    private boolean extendsTouchFormActivity = true;

    public CommonGestureListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureHandler = new GestureHandler(context, this);
        gestureHandler.setActionListener(1, (event, info) -> moveFocus(false));
        gestureHandler.setActionListener(2, (event, info) -> moveFocus(true));
        gestureHandler.setActionListener(20, (event, info) -> focusAt(event, true));
        gestureHandler.setActionListener(22, (event, info) -> focusAt(event, false));
        gestureHandler.setActionListener(25, (event, info) -> focusAt(event, false));
        gestureHandler.setActionListener(21, (event, info) -> clickFocused());
        gestureHandler.setActionListener(3, (event, info) -> {
            if (extendsTouchFormActivity && getContext() instanceof Activity) {
                ((Activity) getContext()).onBackPressed();
            }
        });
    }

    private void focusAt(MotionEvent event, boolean again) {
        int position = pointToPosition((int) event.getX(), (int) event.getY());
        if (position != INVALID_POSITION && (again || position != getFocusedPosition())) {
            focusItem(position);
        }
    }

    public void setTouchActionListener(int action, GestureHandler.OnTouchActionListener listener) {
        gestureHandler.setActionListener(action, listener);
    }

    public void setExtendsTouchFormActivity(boolean extendsTouchFormActivity) {
        this.extendsTouchFormActivity = extendsTouchFormActivity;
    }
}
