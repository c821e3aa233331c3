// Stand-in for the maker's call library (com.oldroid.rtc, not obtainable): the ring tone of a call, a plain device.
package com.oldroid.rtc.call.device;

import android.content.Context;
import android.media.Ringtone;

/**
 * The ring tone of a call. The app only ever silences it (the ringing itself goes through
 * CallAudioManager), so stop() ends a tone if one is playing.
 */
public class RingtonePlayer {

    private Ringtone ringtone;

    public RingtonePlayer(Context context) {
    }

    public synchronized void stop() {
        if (ringtone != null && ringtone.isPlaying()) {
            ringtone.stop();
        }
        ringtone = null;
    }
}
