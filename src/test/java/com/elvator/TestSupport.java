package com.elvator;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.elvator.desktop.LaunchManager;
import com.elvator.lockscreen.Desktop;

import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/**
 * What every test starts from: the process-wide singletons emptied, as in a new process, and the
 * phone's TextToSpeech engine ready.
 */
public class TestSupport {
    private static TextToSpeech tts;

    public static void freshProcess() {
        LaunchManager manager = LaunchManager.getInstance();
        ReflectionHelpers.setField(manager, "itemsPerPage", -1);
        ReflectionHelpers.setField(manager, "currentPage", 0);
        ReflectionHelpers.setField(manager, "launchData", null);
        ReflectionHelpers.setField(manager, "selectedItem", null);
        Desktop.service = null;
        // DesktopApplication made the engine; it reports ready as a real one does.
        tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle(0);
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** What the phone's engine was asked to say, in order. */
    public static List<String> spoken() {
        return shadowOf(tts).getSpokenTextList();
    }
}
