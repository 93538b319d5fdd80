package com.garnonia.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

/*
 * Turns media button presses and unplugged headphones into the media press event that MainActivity listens for
 */
public class MusicIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive( Context context, Intent intent ) {
        String action = null;

        if ( AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals( intent.getAction() ) ) {
            // headphones pulled: a live stream stops, a podcast pauses
            action = "live".equals( MainActivity.trackType ) ? "stop" : "pause";
        } else if ( Intent.ACTION_MEDIA_BUTTON.equals( intent.getAction() ) ) {
            KeyEvent keyEvent = intent.getParcelableExtra( Intent.EXTRA_KEY_EVENT );
            // one press sends a down and an up event: act on the down only
            if ( keyEvent == null || keyEvent.getAction() != KeyEvent.ACTION_DOWN ) return;

            switch ( keyEvent.getKeyCode() ) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    action = "togglePlayPause";
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    action = "play";
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    action = "pause";
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    action = "stop";
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    action = "next";
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    action = "prev";
                    break;
            }
        }

        if ( action != null ) {
            context.sendBroadcast( new Intent( "com.garnonia.player.mediapressevent" ).putExtra( "action", action ) );
        }
    }
}
