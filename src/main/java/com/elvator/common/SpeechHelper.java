package com.elvator.common;

import android.app.Activity;

/**
 * The speech settings of one screen: the speed it is read at, stored under the screen's name
 * ("<name>_speed", 5 being normal). The screen applies them when it comes to the front, and again
 * when the speech settings it opened (request code 1000) come back saved.
 */
public class SpeechHelper {
    private final String title;
    private final String name;
    private final Activity activity;

    public SpeechHelper(String title, String name, Activity activity) {
        this.title = title;
        this.name = name;
        this.activity = activity;
    }

    public void resume() {
        SpeakManager.getInstance().setScreenSpeed(SpeakManager.getInstance().getInt(name + "_speed", 5));
    }

    public void handleResult() {
        resume();
        SpeakManager.getInstance().speak(title + activity.getString(com.elvator.support.R.string.set_successfully));
    }
}
