/*
 * Turns the raw touch events of one view into numbered actions and calls the listener registered
 * for each number. ACTION_DOWN records the start and schedules the touch-down and long-press
 * runnables on the main looper; movement past the touch slop or a second finger cancels them, and
 * ACTION_UP decides between swipe, single tap and double tap. A tap waits in pendingTap until a
 * second tap arrives or the interval runs out. The per-touch state lives in fields reset at each
 * ACTION_DOWN.
 */
package com.elvator.common.gesture;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.elvator.common.DeviceConfig;
import com.elvator.common.SpeakManager;
import com.elvator.support.R;

import lib.core.settings.TimingSettings;

/**
 * Reads one-finger gestures on a view and hands each to the listener set for its action number:
 * 1/2 swipe up/down, 3/4 swipe left/right, 20 single tap, 21 double tap, 22 touch down (the finger
 * rests past the tap time), 23 long press, 25 finger moving (after the swipe time, so the finger
 * is exploring) and 27 touch ended (after a touch down). A single tap is told only once the
 * double-tap window (TimingSettings.shortInterval) has passed.
 */
public class GestureHandler implements View.OnTouchListener {

    public interface OnTouchActionListener {
        void onTouchActionPerformed(MotionEvent event, GestureUtil.GestureInfo info);
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SparseArray<OnTouchActionListener> listeners = new SparseArray<>();
    private final int touchSlop;
    private boolean longPressEnabled = true;
    private int longPressTimeout = ViewConfiguration.getLongPressTimeout();
    private float downX;
    private float downY;
    private long downTime;
    private boolean moved;
    private boolean longPressed;
    private boolean multiTouch;
    private boolean touchedDown;
    private MotionEvent pendingTap;
    /**
     * Runs when no second tap came in time; it owns the copied event and recycles it after the
     * listener returns, so listeners must not keep it.
     */
    private final Runnable singleTap = () -> {
        MotionEvent event = pendingTap;
        pendingTap = null;
        dispatchAction(20, event);
        event.recycle();
    };
    private MotionEvent downEvent;
    /**
     * Fires after the platform tap timeout if the finger has neither moved nor lifted; touchedDown
     * makes the later lift report action 27.
     */
    private final Runnable touchDown = () -> {
        touchedDown = true;
        dispatchAction(22, downEvent);
    };
    /**
     * longPressed makes the coming ACTION_UP report no swipe or tap.
     */
    private final Runnable longPress = () -> {
        longPressed = true;
        dispatchAction(23, downEvent);
    };

    public GestureHandler(Context context, View view) {
        this.context = context;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        view.setOnTouchListener(this);
    }

    /**
     * longPressMs replaces the platform long-press timeout from the next ACTION_DOWN on.
     */
    public void configure(boolean longPressEnabled, int longPressMs) {
        this.longPressEnabled = longPressEnabled;
        this.longPressTimeout = longPressMs;
    }

    public void setActionListener(int action, OnTouchActionListener listener) {
        listeners.put(action, listener);
    }

    protected void dispatchAction(int action, MotionEvent event) {
        OnTouchActionListener listener = listeners.get(action);
        if (listener != null) {
            listener.onTouchActionPerformed(event, new GestureUtil.GestureInfo(action));
        }
    }

    /**
     * Tells the user that the touch lock kept the gesture from acting.
     */
    public static void notifyBlocked(Context context, int action) {
        DeviceConfig.vibrate(context);
        SpeakManager.getInstance().speak(context.getString(R.string.touch_locked));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downTime = event.getEventTime();
                moved = false;
                longPressed = false;
                multiTouch = false;
                touchedDown = false;
                // The previous down copy is recycled only here, when a new touch replaces it,
                // since the touch-down and long-press runnables read it until then.
                if (downEvent != null) {
                    downEvent.recycle();
                }
                downEvent = MotionEvent.obtain(event);
                handler.postDelayed(touchDown, ViewConfiguration.getTapTimeout());
                if (longPressEnabled) {
                    handler.postDelayed(longPress, longPressTimeout);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger cancels the pending touch-down and long press, and the whole
                // touch then reports no swipe or tap.
                multiTouch = true;
                handler.removeCallbacks(touchDown);
                handler.removeCallbacks(longPress);
                break;
            case MotionEvent.ACTION_MOVE:
                if (multiTouch) {
                    break;
                }
                // Movement counts only once it passes the touch slop from the down point; from
                // then on no touch-down or long press can fire.
                if (!moved && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                    moved = true;
                    handler.removeCallbacks(touchDown);
                    handler.removeCallbacks(longPress);
                }
                // Once the finger has moved for longer than the swipe time, each move event
                // reports 25, so a slow drag explores while a quick one stays a swipe.
                if (moved && event.getEventTime() - downTime > GestureUtil.SWIPE_MAX_MS) {
                    dispatchAction(25, event);
                }
                break;
            case MotionEvent.ACTION_UP:
                handler.removeCallbacks(touchDown);
                handler.removeCallbacks(longPress);
                // Action 27 is told whenever action 22 fired, even when a tap, swipe or long press
                // follows.
                if (touchedDown) {
                    dispatchAction(27, event);
                }
                if (multiTouch || longPressed) {
                    break;
                }
                // A lift far from the start counts as a swipe even with no move event past the
                // slop; a result of 0 dispatches nothing.
                if (moved || Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                    int swipe = GestureUtil.swipeAction(event.getX() - downX, event.getY() - downY,
                            event.getEventTime() - downTime, context.getResources().getDisplayMetrics().density);
                    if (swipe != 0) {
                        dispatchAction(swipe, event);
                    }
                } else if (pendingTap != null) {
                    handler.removeCallbacks(singleTap);
                    pendingTap.recycle();
                    pendingTap = null;
                    dispatchAction(21, event);
                } else {
                    // The first tap is copied, as the system reuses the event after onTouch
                    // returns, and waits TimingSettings.shortInterval for a second.
                    pendingTap = MotionEvent.obtain(event);
                    handler.postDelayed(singleTap, TimingSettings.shortInterval);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled touch reports nothing and keeps any tap already waiting.
                handler.removeCallbacks(touchDown);
                handler.removeCallbacks(longPress);
                break;
        }
        // Every event is consumed, so the view's own click and long-click handling never runs.
        return true;
    }
}
