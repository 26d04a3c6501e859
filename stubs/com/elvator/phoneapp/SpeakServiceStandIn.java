// Stand-in of the phone app's speech service (com.elvator.phoneapp.kc /
// com.elvator.phoneapp.SpeakServiceForApp), which this project cannot have. It records what it is
// asked to say. register() makes Robolectric hand it to whoever binds that service.
package com.elvator.phoneapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.IInterface;

import java.util.ArrayList;
import java.util.List;

import lib.core.service.ISpeakService;

public class SpeakServiceStandIn extends ISpeakService.Stub {
    public final List<String> spoken = new ArrayList<>();

    /**
     * The real service lives in another process, so its callers always go through the Proxy;
     * answering no local interface keeps it that way here.
     */
    @Override
    public IInterface queryLocalInterface(String descriptor) {
        return null;
    }

    @Override
    public void speak(String text, int mode) {
        spoken.add(text);
    }

    @Override
    public boolean isSpeaking() {
        return false;
    }

    public static SpeakServiceStandIn register(Application application) {
        SpeakServiceStandIn service = new SpeakServiceStandIn();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName("com.elvator.phoneapp.kc", "com.elvator.phoneapp.SpeakServiceForApp"), service);
        return service;
    }
}
