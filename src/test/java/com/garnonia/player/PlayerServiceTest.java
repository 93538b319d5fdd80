/*
 * Drives PlayerService under Robolectric, with ShadowMediaPlayer answering for the stream URL
 * instead of a network. Each test starts the service with stream extras and idles the main looper
 * so posted player events arrive. It then checks the service's result broadcasts, the static
 * isPlaying flag, the foreground notification, the Wi-Fi lock, audio focus handling and the
 * underlying MediaPlayer. That MediaPlayer is read through the static PlayerService.exoPlayer and
 * its private field, by reflection.
 */
package com.garnonia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // isPlaying is static, so it outlives a test; resetting it keeps one test's value from
        // leaking into the next.
        PlayerService.isPlaying = false;
    }

    private ServiceController<PlayerService> start(String streamSrc, String streamType, int streamPos) {
        Intent intent = new Intent(app, PlayerService.class);
        if (streamSrc != null) {
            // Registers a 600000 ms duration and a 0 ms preparation delay for the URL, so the
            // shadow player can prepare it. A null source skips both this and the extras, to
            // exercise the service's missing-stream path.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(streamSrc), new ShadowMediaPlayer.MediaInfo(600000, 0));
            intent.putExtra("streamSrc", streamSrc).putExtra("streamType", streamType).putExtra("streamPos", streamPos);
        }
        ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class, intent).create().startCommand(0, 1);
        // The player's prepared and state callbacks are posted to the main looper, so without this
        // idle the service would not yet have seen them.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** what the service has reported to MainActivity */
    private List<String> results() {
        List<String> messages = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Only the service's result action counts; messages keep the order in which they were
            // broadcast.
            if (PlayerService.PLAYERSERVICE_RESULT.equals(intent.getAction())) messages.add(intent.getStringExtra("PLAYERSERVICE_MESSAGE"));
        }
        return messages;
    }

    private MediaPlayer mediaPlayer() {
        return ReflectionHelpers.getField(PlayerService.exoPlayer, "mediaPlayer");
    }

    @Test
    public void liveStreamPlaysInForegroundKeepsFocusAndStopsOnDestroy() {
        ServiceController<PlayerService> service = start("http://127.0.0.1/live.mp3", "live", 0);
        // Exactly one result so far: the start is reported once, with no error before it.
        assertEquals(Arrays.asList("playerstarted"), results());
        assertTrue(PlayerService.isPlaying);
        assertTrue(mediaPlayer().isPlaying());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Now playing: " + app.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        WifiManager.WifiLock wifiLock = ReflectionHelpers.getField(service.get(), "mWifiLock");
        assertTrue(wifiLock.isHeld());

        // The last focus request holds the listener the service registered, so calling it acts as
        // the system changing focus.
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // A transient loss must pause the player, and regaining focus must resume it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(mediaPlayer().isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(mediaPlayer().isPlaying());

        // Kept before destroy so this MediaPlayer's state can still be checked after the service
        // lets go of it.
        MediaPlayer player = mediaPlayer();
        service.destroy();
        assertEquals(Arrays.asList("playerstarted", "playerstopped"), results());
        assertFalse(PlayerService.isPlaying);
        assertFalse(wifiLock.isHeld());
        // END is the shadow's state after release(), which shows the service released the player
        // on destroy.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void onDemandStartSeeksToPosition() {
        start("http://127.0.0.1/podcast.mp3", "ondemand", 42);
        // streamPos is in seconds: 42 becomes a 42000 ms position.
        assertEquals(42000, mediaPlayer().getCurrentPosition());
        assertTrue(mediaPlayer().isPlaying());
    }

    @Test
    public void intentWithoutStreamReportsErrorAndStops() {
        // With no extras, the service reports an error; destroying it then adds playerstopped.
        start(null, null, 0).destroy();
        assertEquals(Arrays.asList("error", "playerstopped"), results());
    }
}
