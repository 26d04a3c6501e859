package com.elvator.common;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.SystemClock;

/**
 * Short sounds that mark moves and clicks. The scrolling tone rises with the position in the
 * list.
 */
public class EffectPlayer {

    public enum EffectType {
        EFFECT_TYPE_LINE_SWITCH,
        EFFECT_TYPE_TB_VIEW_CLICKED,
        EFFECT_TYPE_TB_VIEW_SCROLLED_TONE
    }

    /** DTMF keys in rising pitch, for the scrolling tone. */
    private static final int[] SCALE = {ToneGenerator.TONE_DTMF_1, ToneGenerator.TONE_DTMF_4,
            ToneGenerator.TONE_DTMF_7, ToneGenerator.TONE_DTMF_S, ToneGenerator.TONE_DTMF_2,
            ToneGenerator.TONE_DTMF_5, ToneGenerator.TONE_DTMF_8, ToneGenerator.TONE_DTMF_0,
            ToneGenerator.TONE_DTMF_3, ToneGenerator.TONE_DTMF_6, ToneGenerator.TONE_DTMF_9};

    private static ToneGenerator generator;
    private static int generatorVolume = -1;
    private static long busyUntil;

    public static void play(EffectType type) {
        play(type, 1f, 1f, true);
    }

    /**
     * volume runs from 0 to 1; pitch from 0.5 to 1.5 picks the scrolling tone. Without interrupt,
     * a sound still playing is left to end and this one is dropped.
     */
    static synchronized void play(EffectType type, float volume, float pitch, boolean interrupt) {
        long now = SystemClock.uptimeMillis();
        if (!interrupt && now < busyUntil) {
            return;
        }
        int percent = Math.max(0, Math.min(100, (int) (volume * 100)));
        if (generator == null || generatorVolume != percent) {
            if (generator != null) {
                generator.release();
            }
            generator = new ToneGenerator(AudioManager.STREAM_SYSTEM, percent);
            generatorVolume = percent;
        }
        int tone;
        int duration;
        switch (type) {
            case EFFECT_TYPE_LINE_SWITCH:
                tone = ToneGenerator.TONE_PROP_BEEP;
                duration = 40;
                break;
            case EFFECT_TYPE_TB_VIEW_CLICKED:
                tone = ToneGenerator.TONE_PROP_ACK;
                duration = 80;
                break;
            default:
                int step = Math.round((pitch - 0.5f) * (SCALE.length - 1));
                tone = SCALE[Math.max(0, Math.min(SCALE.length - 1, step))];
                duration = 30;
                break;
        }
        generator.startTone(tone, duration);
        busyUntil = now + duration;
    }
}
