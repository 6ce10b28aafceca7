/*
 * Maps a numeric notification setting onto the device ringer mode.
 */
package com.valbetia.smp.common;

import android.content.Context;
import android.media.AudioManager;

public class AudioSettingsUtils {
	
	public static void setNotificationAudioSettings(Context context, int setting) {
        final AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // 0 selects normal ringing and 1 selects vibrate; any other value leaves the current
        // ringer mode unchanged.
        switch(setting) {
            case 0:
                audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                break;

            case 1:
                audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                break;

            default:
                break;
        }
    }
}
