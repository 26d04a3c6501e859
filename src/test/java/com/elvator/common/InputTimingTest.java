/*
 * Checks the timing rules that turn raw input into taps, long presses and double taps: KeyHandler
 * for keys, and GestureHandler for touches on a plain View. Both depend on time passing, so each
 * test moves time forward with idle. idle advances the main looper, and with it SystemClock, and
 * runs anything posted to the looper. Every callback appends a word to one list, and the
 * assertions compare that list's order.
 */
package com.elvator.common;

import static com.elvator.TestSupport.idle;
import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.elvator.TestSupport;
import com.elvator.common.gesture.GestureHandler;

import input.key.handler.KeyHandler;
import lib.core.settings.TimingSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * How key presses and touches are told apart by time.
 */
@RunWith(RobolectricTestRunner.class)
public class InputTimingTest {
    /**
     * Collects callbacks in the order they fire; JUnit makes a new test instance per test, so the
     * list starts empty each time.
     */
    private final List<String> seen = new ArrayList<>();

    @Before
    public void setUp() {
        TestSupport.freshProcess();
        // These fields are static, so setting them before each test gives every key test a 300 ms
        // short and an 800 ms long interval.
        TimingSettings.shortInterval = 300;
        TimingSettings.longInterval = 800;
    }

    @Test
    public void aKeyHeldPastTheLongIntervalIsOneLongPressAndNoTap() {
        KeyHandler keys = new KeyHandler();
        keys.register(new KeyHandler.KeyListener() {
            @Override
            public boolean onKeyLongPress(int keyCode, KeyEvent event) {
                // ArrayList.add always returns true, so each callback reports the key as handled.
                return seen.add("long");
            }

            @Override
            public boolean onKeyTap(int keyCode) {
                return seen.add("tap");
            }
        });
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
        keys.onKeyDown(KeyEvent.KEYCODE_ENTER, down);
        // Held 200 ms, which is under the 300 ms short interval, so this press is expected to end
        // as a tap.
        idle(200);
        keys.onKeyUp(KeyEvent.KEYCODE_ENTER, null);
        keys.onKeyDown(KeyEvent.KEYCODE_ENTER, down);
        idle(900);
        // A repeat with count 1, as sent while a key stays down; by now the press has been held
        // 900 ms, past the 800 ms long interval.
        keys.onKeyDown(KeyEvent.KEYCODE_ENTER, KeyEvent.changeTimeRepeat(down, down.getEventTime(), 1));
        idle(900);
        keys.onKeyUp(KeyEvent.KEYCODE_ENTER, null);
        assertEquals("[tap, long]", seen.toString());
    }

    private void tap(View view, long holdMs) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle(holdMs);
        // Both events carry the same down time, and the up's event time is holdMs later, matching
        // the time idle has just moved.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void tapsWaitForTheDoubleTapWindowAndAHoldIsALongPress() {
        View view = new View(RuntimeEnvironment.getApplication());
        GestureHandler gestures = new GestureHandler(view.getContext(), view);
        gestures.configure(true, 1200);
        for (int action : new int[]{20, 21, 23}) {
            gestures.setActionListener(action, (event, info) -> seen.add(String.valueOf(info.action)));
        }
        tap(view, 50);
        idle(100);
        // 100 ms after a short tap nothing has fired, because a single tap waits to see whether a
        // second one follows.
        assertTrue(seen.isEmpty());
        idle(300);
        tap(view, 50);
        tap(view, 50);
        // Held 1300 ms, past the 1200 passed to configure.
        tap(view, 1300);
        idle(400);
        assertEquals("[20, 21, 23]", seen.toString());
    }
}
