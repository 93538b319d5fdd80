package com.garnonia.player;

import android.app.PendingIntent;
import android.media.RemoteControlClient;

/*
 * The app's lock-screen client: metadata, playback state and transport controls of the platform's RemoteControlClient
 */
public class RemoteControlClientCompat extends RemoteControlClient {

    public RemoteControlClientCompat( PendingIntent mediaButtonIntent ) {
        super( mediaButtonIntent );
    }
}
