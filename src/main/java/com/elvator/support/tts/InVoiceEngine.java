package com.elvator.support.tts;

/**
 * Which engine reads the screen: the phone app's own voice, or a TextToSpeech engine installed on
 * the phone.
 */
public enum InVoiceEngine {
    InVoice,
    ThirdVoice
}
