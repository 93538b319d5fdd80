package com.garnonia.player;

import android.media.AudioManager;

/*
 * Registers the app's lock-screen client with the audio manager
 */
public class RemoteControlHelper {

    public static void registerRemoteControlClient( AudioManager audioManager, RemoteControlClientCompat remoteControlClient ) {
        audioManager.registerRemoteControlClient( remoteControlClient );
    }
}
