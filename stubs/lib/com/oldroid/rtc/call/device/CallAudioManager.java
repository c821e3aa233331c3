// Stand-in for the maker's call library (com.oldroid.rtc, not obtainable): the call's audio routing, a plain device.
package com.oldroid.rtc.call.device;

import android.content.Context;
import android.media.AudioManager;

/**
 * Puts the phone's audio into call mode while a call rings or runs: start() takes the audio focus
 * for the voice-call stream, switches to communication mode and the speaker, and tells the
 * listener that the audio is ready; stop() gives it all back as it was. Both may be called more
 * than once.
 */
public class CallAudioManager {

    private final AudioManager audioManager;
    private final Runnable onReady;
    private boolean started;
    private int savedMode;
    private boolean savedSpeakerphone;

    public CallAudioManager(Context context) {
        this(context, null);
    }

    private CallAudioManager(Context context, Runnable onReady) {
        this.audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        this.onReady = onReady;
    }

    /** onReady runs on the caller's thread once start() has set the audio up; it may be null. */
    public static CallAudioManager create(Context context, Runnable onReady) {
        return new CallAudioManager(context, onReady);
    }

    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        if (audioManager != null) {
            savedMode = audioManager.getMode();
            savedSpeakerphone = audioManager.isSpeakerphoneOn();
            audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(true);
        }
        if (onReady != null) {
            onReady.run();
        }
    }

    public synchronized void stop() {
        if (!started) {
            return;
        }
        started = false;
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(savedSpeakerphone);
            audioManager.setMode(savedMode);
            audioManager.abandonAudioFocus(null);
        }
    }
}
