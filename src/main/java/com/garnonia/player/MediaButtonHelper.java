package com.garnonia.player;

import android.content.ComponentName;
import android.media.AudioManager;

/*
 * Registers the app's receiver for the media buttons (headset, lock screen, car)
 */
public class MediaButtonHelper {

    public static void registerMediaButtonEventReceiverCompat( AudioManager audioManager, ComponentName receiver ) {
        audioManager.registerMediaButtonEventReceiver( receiver );
    }
}
