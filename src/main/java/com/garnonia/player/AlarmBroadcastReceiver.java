package com.garnonia.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/*
 * Wakes the app when the alarm set by the page goes off
 */
public class AlarmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive( Context context, Intent intent ) {
        Intent wakeIntent = new Intent( context, MainActivity.class );
        wakeIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        wakeIntent.putExtra( "wakeFromAlarm", true );
        context.startActivity( wakeIntent );
    }
}
