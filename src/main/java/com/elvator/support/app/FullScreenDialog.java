package com.elvator.support.app;

import android.content.Context;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.elvator.common.SpeakManager;
import com.elvator.support.R;

/**
 * A dialog over the whole screen, used by gestures and keys with speech. A fling right or the
 * centre key is OK, a fling left or the back key is cancel; each tells the result listener once
 * and closes the dialog. Dragging up or down steps onScrollUp / onScrollDown with the finger's x,
 * so a dialog can tell which part of the screen is used. The prompt is spoken when it opens.
 */
public class FullScreenDialog extends android.app.Dialog implements GestureDetector.OnGestureListener,
        ViewSwitcher.ViewFactory {

    public interface onResultListener {
        void onResult(boolean result);
    }

    /** Size of the text the ViewFactory makes, in sp. */
    protected int textSize = 24;
    private final GestureDetector gestureDetector;
    private onResultListener listener;
    private String cancelText;
    private float scrolled;

    public FullScreenDialog(Context context) {
        super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
        gestureDetector = new GestureDetector(context, this);
    }

    public void setOnResultListener(onResultListener listener) {
        this.listener = listener;
    }

    /**
     * What is said on cancel instead of the plain "cancel", usually the prompt of the screen the
     * user goes back to.
     */
    public void setCancelText(String cancelText) {
        this.cancelText = cancelText;
    }

    @Override
    protected void onStart() {
        super.onStart();
        SpeakManager.getInstance().speak(optEnteringText());
    }

    /**
     * Shows the prompt in the title switcher.
     */
    protected void optTextViewText() {
        TextSwitcher title = findViewById(R.id.title);
        if (title != null) {
            title.setFactory(this);
            title.setText(optPromptText());
        }
    }

    /**
     * Lets the gestures work on the root layout; the buttons keep their own clicks.
     */
    protected void compatIceCream(int rootId) {
        View root = findViewById(rootId);
        if (root != null) {
            root.setOnTouchListener((v, event) -> gestureDetector.onTouchEvent(event));
        }
    }

    @Override
    public View makeView() {
        TextView view = new TextView(getContext());
        view.setGravity(Gravity.CENTER);
        view.setTextSize(textSize);
        view.setTextColor(Color.WHITE);
        return view;
    }

    public String optEnteringText() {
        return optPromptText() + "," + optOkText() + "," + optCancelText();
    }

    public String optPromptText() {
        return "";
    }

    public String optOkText() {
        return getContext().getString(R.string.slide_right_to_conf);
    }

    public String optCancelText() {
        return getContext().getString(R.string.slide_left_to_cance);
    }

    /**
     * What is said when the dialog is confirmed.
     */
    protected String onOkText() {
        return getContext().getString(R.string.ok);
    }

    public void onFlingLeft() {
        SpeakManager.getInstance().speak(cancelText != null ? cancelText : getContext().getString(R.string.cancel));
        finish(false);
    }

    public void onFlingRight() {
        SpeakManager.getInstance().speak(onOkText());
        finish(true);
    }

    private void finish(boolean result) {
        dismiss();
        onResultListener resultListener = listener;
        listener = null;
        if (resultListener != null) {
            resultListener.onResult(result);
        }
    }

    public void onKeyDpadLeft() {
    }

    public void onKeyDpadRight() {
    }

    public void onScrollUp(int x) {
    }

    public void onScrollDown(int x) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                onFlingRight();
                return true;
            case KeyEvent.KEYCODE_BACK:
                onFlingLeft();
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                onKeyDpadLeft();
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                onKeyDpadRight();
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                onScrollUp(0);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                onScrollDown(0);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        scrolled = 0;
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        SpeakManager.getInstance().speak(optEnteringText());
        return true;
    }

    /**
     * Each 48 dp of upward or downward drag is one step.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (Math.abs(distanceY) < Math.abs(distanceX)) {
            return false;
        }
        scrolled += distanceY;
        float step = 48 * getContext().getResources().getDisplayMetrics().density;
        while (Math.abs(scrolled) >= step) {
            if (scrolled > 0) {
                scrolled -= step;
                onScrollUp((int) e2.getX());
            } else {
                scrolled += step;
                onScrollDown((int) e2.getX());
            }
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (Math.abs(velocityX) <= Math.abs(velocityY)) {
            return false;
        }
        if (velocityX > 0) {
            onFlingRight();
        } else {
            onFlingLeft();
        }
        return true;
    }
}
