package com.elvator.support.tts;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The voice settings, kept across restarts: the engine, and for a TextToSpeech engine its package,
 * voice, speed (0 to getMaxThirdTtsSpeed, 5 normal), volume (1 to 10) and pitch (0 to 10, 5
 * normal).
 */
public class InVoicePreference {
    private final SharedPreferences preferences;

    public InVoicePreference(Context context) {
        preferences = context.getSharedPreferences("invoice", Context.MODE_PRIVATE);
    }

    public void setInVoiceEngine(InVoiceEngine engine, String name) {
        preferences.edit().putString("engine", engine.name()).putString("third_name", name).apply();
    }

    public String getThirdTtsName() {
        return preferences.getString("third_name", "");
    }

    public String getThirdTtsVoice() {
        return preferences.getString("third_voice", "");
    }

    /**
     * The voice as shown in the list: its name, or nothing before one is chosen.
     */
    public String getThirdTtsVoiceName() {
        return getThirdTtsVoice();
    }

    public void setThirdTtsVoice(String voice) {
        preferences.edit().putString("third_voice", voice).apply();
    }

    public int getMaxThirdTtsSpeed() {
        return 20;
    }

    public int getThirdTtsSpeed() {
        return preferences.getInt("third_speed", 5);
    }

    public void setThirdTtsSpeed(int speed) {
        preferences.edit().putInt("third_speed", speed).apply();
    }

    public int getThirdTtsVolume() {
        return preferences.getInt("third_volume", 10);
    }

    public void setThirdTtsVolume(int volume) {
        preferences.edit().putInt("third_volume", volume).apply();
    }

    public int getThirdTtsPitch() {
        return preferences.getInt("third_pitch", 5);
    }

    public void setThirdTtsPitch(int pitch) {
        preferences.edit().putInt("third_pitch", pitch).apply();
    }
}
