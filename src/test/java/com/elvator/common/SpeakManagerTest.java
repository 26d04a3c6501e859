package com.elvator.common;

import static com.elvator.TestSupport.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.KeyEvent;

import com.elvator.TestSupport;
import com.elvator.lockscreen.Desktop;
import com.elvator.phoneapp.SpeakServiceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SpeakManagerTest {

    @Before
    public void setUp() {
        TestSupport.freshProcess();
    }

    @Test
    public void theFocusedItemReachesThePhoneAppsSpeechService() {
        SpeakServiceStandIn service = SpeakServiceStandIn.register(RuntimeEnvironment.getApplication());
        Desktop desktop = Robolectric.buildActivity(Desktop.class).setup().get();
        idle(1000);
        // The first DOWN on an unfocused grid focuses the first item, which on a fresh layout is
        // the settings entry.
        desktop.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(desktop.getString(com.elvator.desktop.kc.R.string.settings), service.spoken.get(service.spoken.size() - 1));
        // While the service is bound, nothing reaches the phone's own engine.
        assertTrue(TestSupport.spoken().isEmpty());
    }

    @Test
    public void withoutTheServiceTheEngineSpeaksAndTheTipIsReportedWhenDone() {
        List<String> finished = new ArrayList<>();
        int id = SpeakManager.getInstance().speakTip(0, "Calendar[p500]double tap to open",
                (tipId, reason) -> finished.add(tipId + ":" + reason));
        idle(100);
        assertEquals("[Calendar, double tap to open]", TestSupport.spoken().toString());
        assertEquals("[" + id + ":0]", finished.toString());
    }

    @Test
    public void speakToAppliesTheMarksToTheNamedEngine() {
        Voice voice = new Voice("ko-kr-x-ism-local", Locale.KOREAN, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, null);
        ShadowTextToSpeech.addVoice(voice);
        SpeakManager.getInstance().speakTo("com.google.android.tts", "[s5][v7][t5][rko-kr-x-ism-local]7，sample", 2, null);
        // speakTo created its own engine for the package, so that engine is the newest instance;
        // as in TestSupport, the test reports its init by hand, and the text is spoken only after
        // that.
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle(0);
        // All marks are stripped from the spoken text. The engine is expected to use the voice
        // whose name follows the r mark, at volume 0.7.
        assertEquals("7，sample", shadowOf(engine).getLastSpokenText());
        assertEquals(voice, shadowOf(engine).getCurrentVoice());
        assertEquals(0.7f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0.001f);
    }
}
