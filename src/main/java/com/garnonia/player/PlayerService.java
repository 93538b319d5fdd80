/*
 * Plays one audio stream at a time in a foreground service using ExoPlayer, and reports its state
 * to the rest of the app by broadcast. onCreate posts the ongoing notification and enters the
 * foreground. Each start intent with a "streamSrc" extra then stores the stream details in static
 * fields, requests audio focus, replaces any earlier player and Wi-Fi lock, and starts playback
 * only if focus was granted. The player listener and onDestroy turn player state into
 * "playerstarted", "playerstopped" or "error" messages through sendResult. The static isPlaying,
 * stream fields and player let other classes read the current state.
 */
package com.garnonia.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

public class PlayerService extends Service {

    private NotificationCompat.Builder notificationBuilder;
    private Notification notification;
    /**
     * Notification id passed to startForeground; it must be non-zero for the service to run in the
     * foreground.
     */
    private static final int ID_SERVICE = 101;

    /**
     * Action of every broadcast sent by sendResult; receivers filter on it and read the
     * "PLAYERSERVICE_MESSAGE" extra.
     */
    public static final String PLAYERSERVICE_RESULT = "com.garnonia.player.PlayerService.PLAYERSERVICE_RESULT";
    /**
     * True from the moment the player reports READY until it leaves that state, fails with an
     * error, or the service is destroyed.
     */
    public static boolean isPlaying;
    /**
     * Set in onDestroy and cleared by the next start intent, so a READY report arriving after
     * teardown does not announce playback.
     */
    private static boolean isShuttingDown;
    /**
     * Becomes true once focus is granted for a stream; the focus listener resumes on
     * AUDIOFOCUS_GAIN only when it is set.
     */
    private static boolean shouldPlay;
    private static AudioManager audioManager;
    /**
     * Result of the last focus request; playback is started only when it equals
     * AUDIOFOCUS_REQUEST_GRANTED.
     */
    private static int audioFocusRequest;
    private WifiManager.WifiLock mWifiLock;

    /**
     * Details of the current stream, copied from the last start intent; static so they stay
     * readable from other classes.
     */
    public static String streamType;
    public static String streamSrc;
    /**
     * Start offset in seconds; onStartCommand multiplies it by 1000 to get ExoPlayer's millisecond
     * position, so 90 seeks to 90000 ms.
     */
    public static int streamPos;
    /**
     * Static so only one player exists across start intents; each new stream releases the previous
     * instance before building another.
     */
    public static SimpleExoPlayer exoPlayer;
    private MediaSource mediaSource;
    private TrackSelector trackSelector;
    private TrackSelection.Factory trackSelectionFactory;
    private ExtractorsFactory extractorsFactory;
    private BandwidthMeter bandwidthMeter;
    private DataSource.Factory dataSourceFactory;
    private DefaultBandwidthMeter defaultBandwidthMeter;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is driven only through start
        // intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing intent, or one without a "streamSrc" extra, gets an error broadcast and starts
        // nothing.
        if (intent != null && intent.getStringExtra("streamSrc") != null) {
            isShuttingDown = false;
            streamSrc = intent.getStringExtra("streamSrc");
            // A missing "streamPos" defaults to 0, which skips the seek below.
            streamPos = intent.getIntExtra("streamPos", 0);
            streamType = intent.getStringExtra("streamType");

            // Request audio focus for playback, this registers the afChangeListener
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            // Requested on every start, before the player exists; afChangeListener then pauses and
            // resumes whichever player is current.
            audioFocusRequest = audioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

            // Create the player
            if (exoPlayer != null) {
                // Releasing frees the earlier stream's resources, and its listener goes with it,
                // so only the new player reports state.
                exoPlayer.release();
                exoPlayer = null;
            }
            // This meter drives adaptive track selection; a second meter is created below for the
            // data source factory to report transfers to.
            bandwidthMeter = new DefaultBandwidthMeter();
            extractorsFactory = new DefaultExtractorsFactory();
            trackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
            trackSelector = new DefaultTrackSelector(trackSelectionFactory);
            defaultBandwidthMeter = new DefaultBandwidthMeter();
            dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "mediaPlayerSample"), defaultBandwidthMeter);

            // The player is built with the adaptive track selector configured above.
            exoPlayer = ExoPlayerFactory.newSimpleInstance(this, trackSelector);

            // The null handler and listener mean the source reports no load events of its own.
            mediaSource = new ExtractorMediaSource(Uri.parse(streamSrc),
                    dataSourceFactory, extractorsFactory, null, null);

            // Prepare the player with the source.
            exoPlayer.prepare(mediaSource);

            // Add event listener object
            exoPlayer.addListener(new ExoPlayer.EventListener() {
                // Only state changes and errors are acted on; the other callbacks stay empty
                // because the interface declares them all.
                @Override
                public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {

                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                }

                @Override
                public void onLoadingChanged(boolean isLoading) {

                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    // Only playbackState is checked, so a pause from focus loss keeps the state
                    // READY and sends no "playerstopped".
                    if (playbackState == ExoPlayer.STATE_READY) {
                        // After onDestroy, READY no longer reports playback.
                        if (!isShuttingDown) {
                            PlayerService.isPlaying = true;
                            sendResult("playerstarted");
                        }
                    } else {
                        // BUFFERING, ENDED and IDLE all count as stopped, but the broadcast goes
                        // out only on the change from playing, so repeated non-ready states send
                        // one "playerstopped".
                        if (PlayerService.isPlaying) {
                            PlayerService.isPlaying = false;
                            sendResult("playerstopped");
                        }
                    }
                }

                @Override
                public void onRepeatModeChanged(int repeatMode) {

                }

                @Override
                public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    // isPlaying is cleared without checking its previous value, so every error is
                    // broadcast.
                    PlayerService.isPlaying = false;
                    sendResult("error");
                }

                @Override
                public void onPositionDiscontinuity(int reason) {

                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                }

                @Override
                public void onSeekProcessed() {

                }
            });

            // Enable Wifi Locking, releasing the lock of an earlier stream first
            if (mWifiLock != null && mWifiLock.isHeld()) {
                mWifiLock.release();
            }
            // A full-mode lock keeps Wi-Fi active while the screen is off; it is held until the
            // next stream replaces it or onDestroy releases it.
            mWifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "g6_lock");
            mWifiLock.acquire();

            // Without granted focus the player stays prepared but paused: playWhenReady is left
            // false and shouldPlay unchanged.
            if (audioFocusRequest == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                // Start the media player
                shouldPlay = true;
                // Only "ondemand" streams seek, and only for a positive offset; other types ignore
                // streamPos and start where the source begins.
                if (streamType.equals("ondemand") && streamPos > 0) {
                    exoPlayer.seekTo(streamPos * 1000);
                }
                exoPlayer.setPlayWhenReady(true);
            }
        } else {
            // Unable to continue. Report the error.
            sendResult("error");
        }
        // START_NOT_STICKY keeps the system from recreating the service after killing it unless a
        // new start intent is pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Tapping the notification opens MainActivity; SINGLE_TOP reuses it when it is already at
        // the top of the task instead of stacking a copy.
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Starting service in foreground and keeping it there...
        String id = "";
        // Channels exist only from Android O; earlier versions ignore the empty channel id and use
        // the priority set below.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            id = createNotificationChannel(mNotificationManager);
        }
        notificationBuilder = new NotificationCompat.Builder(
                this, id);

        // setOngoing and setAutoCancel(false) keep the notification from being swiped away or
        // cleared on tap while the service runs.
        notification = notificationBuilder
                        .setOngoing(true)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText("Now playing: " + getString(R.string.app_name))
                        .setPriority(Notification.PRIORITY_MIN)
                        .setAutoCancel(false)
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setContentIntent(pendingIntent)
                        .build();

        // Entering the foreground in onCreate means it happens once per service instance, before
        // the first start intent is handled.
        startForeground(ID_SERVICE, notification);
    }

    @Override
    public void onDestroy() {
        Log.e(MainActivity.TAG, "onDestroy");
        // Sent unconditionally, even when nothing was playing, so receivers always learn of the
        // shutdown.
        sendResult("playerstopped");
        isPlaying = false;
        // Set before the player is released so any READY callback still delivered is not broadcast
        // as started.
        isShuttingDown = true;
        // nothing was set up when the service was started without a stream
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(false);
            exoPlayer.release();
            exoPlayer = null;
        }
        if (mWifiLock != null && mWifiLock.isHeld()) {
            mWifiLock.release();
        }
        if (audioManager != null) {
            // Abandoning with the same listener instance that was registered removes it from
            // AudioManager.
            audioManager.abandonAudioFocus(afChangeListener);
        }
    }

    /**
     * Every message goes out as a broadcast with action PLAYERSERVICE_RESULT; a null message sends
     * the action without the extra.
     */
    private void sendResult(String message) {
        Intent intent = new Intent(PLAYERSERVICE_RESULT);
        if (message != null) {
            intent.putExtra("PLAYERSERVICE_MESSAGE", message);
            Log.d(MainActivity.TAG, "foo message = " + message);
        }
        sendBroadcast(intent);
    }

    /**
     * Only full gain and the two plain loss types are handled; AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
     * and other values leave playback unchanged.
     */
    private final AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            // Pausing only clears playWhenReady and keeps the player prepared, so a later gain
            // resumes without preparing again.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                // Focus Loss Transient. Pause playback
                if (exoPlayer.getPlayWhenReady()) {
                    exoPlayer.setPlayWhenReady(false);
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                // Focus Gain. Start playing again
                if (shouldPlay && !exoPlayer.getPlayWhenReady()) {
                    exoPlayer.setPlayWhenReady(true);
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                // Focus Loss. Pause playback
                if (exoPlayer.getPlayWhenReady()) {
                    exoPlayer.setPlayWhenReady(false);
                }
            }
        }
    };

    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel(NotificationManager mNotificationManager) {
        // The fixed id lets every onCreate call register the same channel instead of adding new
        // ones.
        String channelId = "playback_service_channel_id";
        String channelName = "Audio Playback Service";
        NotificationChannel notificationChannel = new NotificationChannel(channelId,
                channelName,
                NotificationManager.IMPORTANCE_LOW);

        notificationChannel.setImportance(NotificationManager.IMPORTANCE_LOW);

        // Public visibility shows the full notification on the lock screen.
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        mNotificationManager.createNotificationChannel(notificationChannel);
        // The returned id is the channel the builder in onCreate posts to.
        return channelId;
    }

}
