package com.elvator;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import com.elvator.lockscreen.Desktop;
import com.elvator.phoneapp.SpeakServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The program's start under Robolectric, its host here: the real Desktop with the stand-in of the
 * phone app's speech service bound. It presses the keys named in the property "keys" (DOWN, UP,
 * LEFT, RIGHT, CENTER, ENTER, BACK, ...) and prints what was said and what was started. Not a
 * test: the normal test run leaves it out (see README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class DesktopStart {
    @Test
    public void start() {
        TestSupport.freshProcess();
        SpeakServiceStandIn speech = SpeakServiceStandIn.register(RuntimeEnvironment.getApplication());
        Desktop desktop = Robolectric.buildActivity(Desktop.class).setup().windowFocusChanged(true).get();
        TestSupport.idle(1000);
        report("start", desktop, speech);
        for (String name : System.getProperty("keys", "").trim().split("\\s+")) {
            int keyCode = KeyEvent.keyCodeFromString("KEYCODE_DPAD_" + name);
            if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
                keyCode = KeyEvent.keyCodeFromString("KEYCODE_" + name);
            }
            if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
                continue;
            }
            desktop.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            desktop.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
            TestSupport.idle(500);
            report(name, desktop, speech);
        }
    }

    private static void report(String step, Desktop desktop, SpeakServiceStandIn speech) {
        System.out.println("[" + step + "]");
        for (String text : speech.spoken) {
            System.out.println("  said: " + text);
        }
        speech.spoken.clear();
        for (String text : TestSupport.spoken()) {
            System.out.println("  said (phone's own engine): " + text);
        }
        Intent started;
        while ((started = shadowOf(desktop).getNextStartedActivity()) != null) {
            System.out.println("  started: " + started);
        }
    }
}
