/*
 * Sends all speech either to the phone app's bound speech service or, when none is set, to a local
 * TextToSpeech engine created by init, which must run first because the settings and the engine
 * are made only there. Text sent before the local engine is ready waits in pending and is replayed
 * in order once the engine reports ready. speakMarked turns marked text into a run of spoken and
 * silent utterances. Tips are tracked in tips under the utterance id "tip" plus their number, and
 * finishTip, reached from flushes, service polling or the engine's progress listener, removes each
 * one and calls its callback once with the reason.
 */
package com.elvator.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.text.TextUtils;

import com.elvator.support.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lib.core.service.ISpeakService;

/**
 * Speaks for every screen. Text goes to the phone app's speech service while one is bound, else to
 * Android's TextToSpeech. Text may carry the engine's marks: [pN] a pause of N ms, [sN] speed,
 * [vN] volume, [tN] pitch (5 is normal for speed and pitch, volume runs to 10) and [rNAME] a voice.
 * The speech settings are kept across restarts.
 */
public class SpeakManager {
    /**
     * These two values go unchanged to the service and are mapped onto TextToSpeech's own queue
     * modes in speakMarked.
     */
    public static final int QUEUE_FLUSH = 0;
    public static final int QUEUE_ADD = 1;

    private static final SpeakManager instance = new SpeakManager();
    /**
     * Group 1 is the mark's letter and group 2 everything up to the closing bracket, so "[p300]"
     * gives "p" and "300"; a bracket with any other letter does not match and is spoken as plain
     * text.
     */
    private static final Pattern MARK = Pattern.compile("\\[([pstvr])([^\\]]*)\\]");

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Each entry is {text, mode as a string, utterance id or null}, waiting for the default engine
     * to become ready.
     */
    private final List<String[]> pending = new ArrayList<>();
    /**
     * Engines for speakTo, keyed by package name with "" for the default engine; an engine is
     * added only once it reports ready.
     */
    private final Map<String, TextToSpeech> engines = new HashMap<>();
    /**
     * Callbacks waiting for their tip to end, keyed by utterance id; removing an entry is what
     * makes each callback run at most once.
     */
    private final Map<String, TipCallback> tips = new HashMap<>();
    private Context context;
    private SharedPreferences settings;
    private ISpeakService service;
    private TextToSpeech tts;
    private boolean ttsReady;
    /**
     * Shared by speakTip and speakTo, so tip ids count up from 1 across both.
     */
    private int lastTipId;
    /**
     * The speech rate each text starts at, 1 being normal.
     */
    private float screenRate = 1f;
    private int screenWidth;
    private int screenHeight;

    private SpeakManager() {
    }

    public static SpeakManager getInstance() {
        return instance;
    }

    /**
     * Later calls from the same application keep its settings and speech engine.
     */
    public void init(Context ctx) {
        // The application context is compared by identity; the same one returns here, keeping
        // pending speech and the ready engine.
        if (context == ctx.getApplicationContext()) {
            return;
        }
        context = ctx.getApplicationContext();
        // A new context starts over: no service, nothing pending and no speakTo engines, until the
        // new default engine is ready.
        ttsReady = false;
        service = null;
        pending.clear();
        engines.clear();
        settings = context.getSharedPreferences("speak_settings", Context.MODE_PRIVATE);
        // The ready callback runs on the main looper; it replays the waiting texts with their own
        // mode and tip id, then empties the list.
        tts = createEngine(null, () -> {
            ttsReady = true;
            for (String[] utterance : pending) {
                speakMarked(tts, utterance[0], Integer.parseInt(utterance[1]), utterance[2]);
            }
            pending.clear();
        });
    }

    public void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    public void setService(ISpeakService service, Context context, ServiceConnection connection) {
        // Only the service is kept; null sends later speech back to the local engine.
        this.service = service;
    }

    public static boolean bindSpeakService(Context context, ServiceConnection connection) {
        Intent intent = new Intent("com.elvator.phoneapp.SpeakServiceForApp");
        intent.setComponent(new ComponentName("com.elvator.phoneapp.kc", "com.elvator.phoneapp.SpeakServiceForApp"));
        try {
            // False when the bind fails or the system refuses it with a SecurityException.
            return context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * Ends the tips still waiting for their end as cut off, so that a screen coming back starts
     * with none pending.
     */
    public void reset() {
        // A copy of the keys is walked because finishTip removes each entry from tips; reason 1
        // marks the tip as cut off.
        for (String utteranceId : new ArrayList<>(tips.keySet())) {
            finishTip(utteranceId, 1);
        }
    }

    public void speak(String text) {
        speak(QUEUE_FLUSH, text);
    }

    public void speak(int mode, String text) {
        deliver(text, mode, null);
    }

    public void speakNow(String text) {
        deliver(text, QUEUE_FLUSH, null);
    }

    public void speakQueued(String text) {
        deliver(text, QUEUE_ADD, null);
    }

    /**
     * Said after what is being said, so a notice does not cut off the item being read.
     */
    public void announce(String text) {
        deliver(text, QUEUE_ADD, null);
    }

    public void ttsSpeak(String text) {
        deliver(text, QUEUE_FLUSH, null);
    }

    public void ttsSpeakAndLog(String text) {
        Log.d("[speak]" + text);
        ttsSpeak(text);
    }

    public void speakWarning(String text) {
        EffectPlayer.play(EffectPlayer.EffectType.EFFECT_TYPE_TB_VIEW_CLICKED);
        deliver(text, QUEUE_FLUSH, null);
    }

    /**
     * Returns the tip's id; the callback gets it back when the tip has been spoken or cut off.
     */
    public int speakTip(int mode, String text, TipCallback callback) {
        // The callback is registered before deliver, so a flush inside deliver spares this tip;
        // finishTip later reads the number back from the id, e.g. "tip7" gives 7.
        int id = ++lastTipId;
        String utteranceId = "tip" + id;
        if (callback != null) {
            tips.put(utteranceId, callback);
        }
        deliver(text, mode, utteranceId);
        return id;
    }

    /**
     * Speaks through the TextToSpeech engine of that package (the default engine when it is
     * empty), applying the text's marks to it.
     */
    public void speakTo(String enginePackage, String text, int mode, TipCallback callback) {
        // A null package and an empty one share the key "" and the default engine.
        String key = enginePackage == null ? "" : enginePackage;
        String utteranceId = null;
        if (callback != null) {
            utteranceId = "tip" + (++lastTipId);
            tips.put(utteranceId, callback);
        }
        // speakTo bypasses deliver, so the phone app's service is never used here and nothing
        // waits in pending.
        TextToSpeech engine = engines.get(key);
        if (engine != null) {
            speakMarked(engine, text, mode, utteranceId);
            return;
        }
        final String id = utteranceId;
        // The engine is held in a one-slot array because the ready callback must refer to it while
        // it is still being constructed; the callback is posted to the main looper, so it runs
        // after the assignment.
        final TextToSpeech[] created = new TextToSpeech[1];
        created[0] = createEngine(TextUtils.isEmpty(enginePackage) ? null : enginePackage, () -> {
            engines.put(key, created[0]);
            speakMarked(created[0], text, mode, id);
        });
    }

    /**
     * The speed the current screen speaks at, 5 being normal; a [sN] mark in the text overrides it.
     */
    void setScreenSpeed(int speed) {
        // Speed 5 gives rate 1.0 and 10 gives 2.0; 0 or less is raised to 0.1.
        screenRate = Math.max(0.1f, speed / 5f);
    }

    public void playEffect(EffectPlayer.EffectType type, float volume, float pitch, boolean interrupt) {
        EffectPlayer.play(type, volume, pitch, interrupt);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return settings.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        settings.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return settings.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        settings.edit().putInt(key, value).apply();
    }

    private void deliver(String text, int mode, String utteranceId) {
        // Null text is dropped before anything else, so it neither flushes tips nor reaches an
        // engine.
        if (text == null) {
            return;
        }
        if (mode == QUEUE_FLUSH) {
            // What is cut off now includes the tip being spoken.
            for (String id : new ArrayList<>(tips.keySet())) {
                // The id of this call is skipped, since it was registered just before and is about
                // to be spoken.
                if (!id.equals(utteranceId)) {
                    finishTip(id, 1);
                }
            }
        }
        // The marks in the text go to the service unchanged; only the local engine interprets
        // them.
        if (service != null) {
            try {
                service.speak(text, mode);
                // The service gives no end-of-speech event here, so the tip is polled every 200 ms
                // with isSpeaking and ends with reason 0 once the service is silent or the query
                // fails.
                if (utteranceId != null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // A tip already ended, by a flush or reset, stops the polling.
                            if (!tips.containsKey(utteranceId)) {
                                return;
                            }
                            try {
                                if (service != null && service.isSpeaking()) {
                                    handler.postDelayed(this, 200);
                                    return;
                                }
                            } catch (RemoteException ignored) {
                            }
                            finishTip(utteranceId, 0);
                        }
                    }, 200);
                }
                return;
            } catch (RemoteException e) {
                // The phone app went away; the local engine takes over.
                service = null;
            }
        }
        // tts is null only before init has run; a tip then ends at once with reason 2.
        if (tts == null) {
            if (utteranceId != null) {
                finishTip(utteranceId, 2);
            }
            return;
        }
        // Before the engine is ready, a flush drops what is waiting, as it would cut off speech in
        // progress; the mode is stored as text to fit the String array.
        if (!ttsReady) {
            if (mode == QUEUE_FLUSH) {
                pending.clear();
            }
            pending.add(new String[]{text, String.valueOf(mode), utteranceId});
            return;
        }
        speakMarked(tts, text, mode, utteranceId);
    }

    /**
     * Speaks the text in pieces: each mark changes the voice for the rest of this text, and a
     * pause mark becomes silence. The last piece carries the utterance id.
     */
    private void speakMarked(TextToSpeech engine, String text, int mode, String utteranceId) {
        // Only the first piece uses the requested queue mode; later pieces are added behind it, so
        // they never cut off the earlier ones.
        int queue = mode == QUEUE_ADD ? TextToSpeech.QUEUE_ADD : TextToSpeech.QUEUE_FLUSH;
        // Rate, pitch and volume start afresh for each text, so these marks never carry over to
        // the next call.
        float rate = screenRate;
        float pitch = 1f;
        float volume = 1f;
        List<Object> pieces = new ArrayList<>();
        Matcher matcher = MARK.matcher(text);
        int start = 0;
        // For "Go[p500][s10]on" the loop adds "Go" at the screen rate, a 500 ms silence, then sets
        // the rate to 2.0, and the text after the loop adds "on" at that rate; a mark whose number
        // does not parse is dropped with no effect.
        while (matcher.find()) {
            addText(pieces, text.substring(start, matcher.start()), rate, pitch, volume);
            String value = matcher.group(2);
            try {
                switch (matcher.group(1)) {
                    case "p":
                        pieces.add(Long.parseLong(value));
                        break;
                    case "s":
                        rate = Math.max(0.1f, Integer.parseInt(value) / 5f);
                        break;
                    case "t":
                        pitch = Math.max(0.1f, Integer.parseInt(value) / 5f);
                        break;
                    case "v":
                        // v10 is full volume and v5 half; values above 10 are held at 1.
                        volume = Math.min(1f, Integer.parseInt(value) / 10f);
                        break;
                    case "r":
                        // The voice is set on the engine itself, so unlike the other marks it
                        // stays for later texts; an unknown name leaves the voice unchanged.
                        setVoice(engine, value);
                        break;
                }
            } catch (NumberFormatException ignored) {
            }
            start = matcher.end();
        }
        addText(pieces, text.substring(start), rate, pitch, volume);
        if (pieces.isEmpty()) {
            // Only marks: the voice changed and nothing is to be said.
            if (utteranceId != null) {
                finishTip(utteranceId, 0);
            }
            return;
        }
        for (int i = 0; i < pieces.size(); i++) {
            // Only the last piece carries the utterance id, so the tip ends when the whole text
            // has been spoken; finishTip ignores the null id of the other pieces.
            String id = i == pieces.size() - 1 ? utteranceId : null;
            Object piece = pieces.get(i);
            if (piece instanceof Long) {
                engine.playSilentUtterance((Long) piece, queue, id);
            } else {
                Object[] spoken = (Object[]) piece;
                // Rate and pitch are set on the engine before each piece is queued; volume travels
                // in the piece's own parameters.
                engine.setSpeechRate((Float) spoken[1]);
                engine.setPitch((Float) spoken[2]);
                Bundle params = new Bundle();
                params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, (Float) spoken[3]);
                engine.speak((String) spoken[0], queue, params, id);
            }
            queue = TextToSpeech.QUEUE_ADD;
        }
    }

    private static void addText(List<Object> pieces, String text, float rate, float pitch, float volume) {
        // Pieces of only whitespace are skipped, so marks between words add no empty utterances.
        if (!TextUtils.isEmpty(text.trim())) {
            pieces.add(new Object[]{text, rate, pitch, volume});
        }
    }

    private static void setVoice(TextToSpeech engine, String name) {
        // When the engine lists no voices the mark has no effect.
        if (engine.getVoices() == null) {
            return;
        }
        for (Voice voice : engine.getVoices()) {
            if (voice.getName().equals(name)) {
                engine.setVoice(voice);
                return;
            }
        }
    }

    private TextToSpeech createEngine(String enginePackage, Runnable onReady) {
        // The ready callback is posted to the main looper, and only when initialisation succeeds.
        TextToSpeech engine = new TextToSpeech(context, status -> {
            if (status == TextToSpeech.SUCCESS) {
                handler.post(onReady);
            }
        }, enginePackage);
        engine.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                // Progress events are posted to the main looper, as the service polling is, and
                // end the tip with 0 when done, 1 when stopped and 2 on error.
                handler.post(() -> finishTip(utteranceId, 0));
            }

            @Override
            public void onStop(String utteranceId, boolean interrupted) {
                handler.post(() -> finishTip(utteranceId, 1));
            }

            @Override
            public void onError(String utteranceId) {
                handler.post(() -> finishTip(utteranceId, 2));
            }
        });
        return engine;
    }

    private void finishTip(String utteranceId, int reason) {
        // Removing the entry makes a second end for the same tip, such as onStop after a flush, do
        // nothing; substring(3) drops the "tip" prefix to give back the number.
        TipCallback callback = utteranceId == null ? null : tips.remove(utteranceId);
        if (callback != null) {
            callback.onTipFinished(Integer.parseInt(utteranceId.substring(3)), reason);
        }
    }
}
