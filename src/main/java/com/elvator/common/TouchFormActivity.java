/*
 * Base screen that greets the user once by speech and speaks help on the menu key. onCreate sets
 * mContext, onPostCreate hooks a one-shot layout listener that calls onLayoutDone, and the first
 * window focus queues mEnterString; subclasses set the strings and override onLayoutDone.
 */
package com.elvator.common;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewTreeObserver;

/**
 * A screen used by touch gestures and keys with speech. mEnterString is said when the screen
 * first gets the focus, mContextHelpString when the menu key is pressed. onLayoutDone runs once,
 * after the content's first layout.
 */
public class TouchFormActivity extends Activity {
    protected Context mContext;
    protected String mEnterString;
    protected String mContextHelpString;
    private boolean entered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        final ViewTreeObserver observer = getWindow().getDecorView().getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so onLayoutDone runs after the first layout
                // only and not on every later one.
                getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                onLayoutDone();
            }
        });
    }

    public void onLayoutDone() {
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // entered limits the greeting to the first focus; regaining focus after a dialog says
        // nothing.
        if (hasFocus && !entered) {
            entered = true;
            if (mEnterString != null) {
                // Queued, so it follows whatever is still being spoken instead of cutting it off.
                SpeakManager.getInstance().speakQueued(mEnterString);
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The help flushes current speech; other keys, or a screen without help, go to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_MENU && mContextHelpString != null) {
            SpeakManager.getInstance().speak(mContextHelpString);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
