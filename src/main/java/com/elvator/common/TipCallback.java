package com.elvator.common;

/**
 * Told when a tip from SpeakManager.speakTip ends. reason is 0 when it was spoken to the end, 1
 * when other speech cut it off, 2 when it could not be spoken.
 */
public interface TipCallback {
    void onTipFinished(int id, int reason);
}
