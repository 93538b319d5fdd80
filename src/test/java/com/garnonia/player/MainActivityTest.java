/*
 * Drives MainActivity under Robolectric the way its web page would. Each test starts the activity
 * from the package's launch intent. It calls methods on the WebView's "JSInterface" object by name
 * through reflection, then drains the main looper and reads the last URL loaded into the WebView
 * to see which javascript: callback came back. Lock-screen state, recorder and player are read
 * from private fields by reflection. A local HTTP server answers image and upload requests.
 * PlayerService.isPlaying is a static that tests set to steer play/stop decisions, so setup resets
 * it before each test.
 */
package com.garnonia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.RemoteControlClient;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The application context, used for string resources, broadcasts and system services.
     */
    private Context app;
    /**
     * Kept so launcherOpensStationContent can check which component the launcher intent resolves
     * to.
     */
    private Intent launch;
    /**
     * Lets tests drive the lifecycle (pause, resume, stop, destroy) after setup.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The page's WebView; its shadow records the last loaded URL, the registered JavaScript
     * interface and evaluateJavascript callbacks.
     */
    private WebView webView;
    /**
     * Stays null unless a test calls serve; each serve call overwrites it, so a test that serves
     * twice must stop the first server itself.
     */
    private HttpServer server;
    /**
     * Collects every /upload request body; it is shared across serve calls, so the upload test
     * resets it between attempts.
     */
    private final ByteArrayOutputStream uploaded = new ByteArrayOutputStream();

    @Before
    public void startFromLauncher() {
        // Static state outlives a test in the same JVM, so it is cleared here before the activity
        // reads it.
        PlayerService.isPlaying = false;
        app = RuntimeEnvironment.getApplication();
        launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume, so the page has been loaded
        // and receivers registered before any test body runs.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        // Runs work posted during startup, such as the first page load, before tests read
        // anything.
        idle();
    }

    @After
    public void stopServer() {
        // A delay of 0 closes the server at once, without waiting for open exchanges.
        if (server != null) server.stop(0);
    }

    private void idle() {
        // Robolectric runs posted main-thread work only when the looper is idled; this runs
        // everything due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** what the page received last */
    private String page() {
        // Idles first so loadUrl calls the activity posted to the main thread have landed before
        // the URL is read.
        idle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** the page calls JSInterface.name(args) */
    private void js(String name, Object... args) throws Exception {
        // The object the activity registered on the WebView under the name the page uses.
        Object jsInterface = shadowOf(webView).getJavascriptInterface("JSInterface");
        // Methods are matched by name only, so each public overload with that name is invoked with
        // the same arguments.
        for (Method method : jsInterface.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                // Allows the call even when the interface object's own class is not public.
                method.setAccessible(true);
                method.invoke(jsInterface, args);
            }
        }
        // Lets callbacks the interface method posted back to the page run before the test asserts.
        idle();
    }

    private RemoteControlClient lockScreen() {
        // The activity keeps its lock-screen client in this private field.
        return ReflectionHelpers.getField(activity, "mRemoteControlClientCompat");
    }

    /** a local server: /image answers a 2x3 PNG, /upload keeps the body and answers the given status */
    private String serve(int uploadStatus) throws IOException {
        // Port 0 lets the OS pick a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/image", exchange -> {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // A 2x3 image, so metadataGoesToTheLockScreen can tell that the bitmap came from these
            // bytes by its width and height.
            ImageIO.write(new BufferedImage(2, 3, BufferedImage.TYPE_INT_RGB), "png", png);
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.createContext("/upload", exchange -> {
            uploaded.write(exchange.getRequestBody().readAllBytes());
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(uploadStatus, -1);
            exchange.close();
        });
        server.start();
        // Built from the port the server actually bound.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void launcherOpensStationContent() {
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertNotNull(shadowOf(webView).getJavascriptInterface("JSInterface"));
        String url = page();
        // The prefix stops at "ts=" because the value after it is not checked; the other
        // parameters come from string resources and two fixed false flags.
        assertTrue(url, url.startsWith(app.getString(R.string.content_url) + "stationCallSign=" + app.getString(R.string.station_callsign)
                + "&authToken=" + app.getString(R.string.auth_token) + "&shouldOverrideMenu=false&isCarMode=false&ts="));
    }

    @Test
    public void pagePlaysSeeksAndStopsStream() throws Exception {
        String url = "http://127.0.0.1/live.mp3";
        // The shadow player can prepare only sources registered here: 600000 ms duration and no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 0));
        // Arguments are source URL, stream type and start position; the next assertions show them
        // passed to PlayerService as streamSrc, streamType and streamPos.
        js("streamplay", url, "live", 0);
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(PlayerService.class.getName(), started.getComponent().getClassName());
        assertEquals(url, started.getStringExtra("streamSrc"));
        assertEquals("live", started.getStringExtra("streamType"));
        assertEquals(0, started.getIntExtra("streamPos", -1));
        // The lock screen reports playing as soon as the page asks, before the service has even
        // started.
        assertEquals(RemoteControlClient.PLAYSTATE_PLAYING, (int) ReflectionHelpers.getField(lockScreen(), "mPlaybackState"));

        // Starts the service with the very intent the activity sent (flags 0, start id 1), so it
        // plays the registered source.
        ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class, started).create().startCommand(0, 1);
        assertEquals("javascript:audioStartSuccess(\"success\")", page());

        js("streamseek", 30);
        // PlayerService.exoPlayer is a static holding a MediaPlayer in a field named mediaPlayer.
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(PlayerService.exoPlayer, "mediaPlayer");
        // The page's 30 is in seconds; the player ends up at 30 × 1000 = 30000 ms.
        assertEquals(30000, mediaPlayer.getCurrentPosition());

        js("streamstop");
        assertEquals(PlayerService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        // Destroying the service is what makes the stop callback reach the page.
        service.destroy();
        assertEquals("javascript:stream.intentionalStop=true; audioStopSuccess()", page());
        assertEquals(RemoteControlClient.PLAYSTATE_STOPPED, (int) ReflectionHelpers.getField(lockScreen(), "mPlaybackState"));
    }

    @Test
    public void failingStreamGivesPageError() throws Exception {
        String url = "http://127.0.0.1/gone.mp3";
        // Setting this source on the shadow player throws, which the page must see as a start
        // error.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("gone"));
        js("streamplay", url, "live", 0);
        Robolectric.buildService(PlayerService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        // The page's flag is set to false here, so the page treats it as an unintended stop,
        // unlike the true set by a requested stop.
        assertEquals("javascript:stream.intentionalStop=false; audioStartError(\"error\")", page());
    }

    private void mediaButton(int keyCode) {
        // The component the activity registered for media buttons, read from its private field so
        // the broadcast reaches exactly that receiver.
        ComponentName receiver = ReflectionHelpers.getField(activity, "mMediaButtonReceiverComponent");
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(receiver)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
    }

    private List<?> pressEventReceivers() {
        // Receivers registered for the action MusicIntentReceiver broadcasts; their count shows
        // whether the activity is listening.
        return shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("com.garnonia.player.mediapressevent"));
    }

    @Test
    public void mediaButtonsAndHeadphonesDriveThePage() {
        // After a pause and resume there must be exactly one registration, so resuming must not
        // add a second receiver.
        controller.pause().resume();
        assertEquals(1, pressEventReceivers().size());
        PlayerService.isPlaying = true;
        // HEADSETHOOK becomes "togglePlayPause" in MusicIntentReceiver; with isPlaying true the
        // activity answers with streamStop, and with it false (next lines) with streamPlay.
        mediaButton(KeyEvent.KEYCODE_HEADSETHOOK);
        assertEquals("javascript:streamStop();", page());
        PlayerService.isPlaying = false;
        mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals("javascript:streamPlay();", page());

        // With trackType "live", unplugged headphones map to "stop", so the page gets streamStop
        // rather than a pause.
        MainActivity.trackType = "live";
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY).setPackage(app.getPackageName()));
        assertEquals("javascript:streamStop();", page());

        controller.pause().stop().destroy();
        // Once destroyed, the activity has unregistered its press-event receiver.
        assertTrue(pressEventReceivers().isEmpty());
    }

    @Test
    public void receiverMapsEachKeyAndTrackType() {
        // Each key gets an UP event, which is ignored, then a DOWN, so exactly one action per key
        // is expected, in this order.
        int[] keys = {KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_STOP,
                KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_HEADSETHOOK};
        MusicIntentReceiver receiver = new MusicIntentReceiver();
        for (int i = 0; i < keys.length; i++) {
            receiver.onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, keys[i])));
            receiver.onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keys[i])));
        }
        MainActivity.trackType = "ondemand";
        // "ondemand" is not "live", so unplugged headphones give "pause", the last entry expected
        // below.
        receiver.onReceive(app, new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        List<String> got = new ArrayList<>();
        // The shadow keeps every broadcast sent in this test, so only press events are collected,
        // in sending order.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.garnonia.player.mediapressevent".equals(intent.getAction())) got.add(intent.getStringExtra("action"));
        }
        assertEquals(Arrays.asList("play", "pause", "stop", "next", "prev", "togglePlayPause", "pause"), got);
    }

    @Test
    public void metadataGoesToTheLockScreen() throws Exception {
        String base = serve(200);
        // The first three arguments land as artist, title and album, and the URL is fetched and
        // decoded into the art bitmap.
        js("metadataupdate", "Garnonia FM", "GRN", "Morning Show", base + "/image");
        // The framework RemoteControlClient keeps the last applied metadata in this private field.
        MediaMetadata metadata = ReflectionHelpers.getField(lockScreen(), "mMediaMetadata");
        assertEquals("Garnonia FM", metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
        assertEquals("GRN", metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("Morning Show", metadata.getString(MediaMetadata.METADATA_KEY_ALBUM));
        Bitmap art = metadata.getBitmap(MediaMetadata.METADATA_KEY_ART);
        // 2 × 3 matches the PNG the local server sends, so the art was really downloaded and
        // decoded.
        assertEquals(2, art.getWidth());
        assertEquals(3, art.getHeight());
    }

    @Test
    public void alertAndTimePicker() throws Exception {
        js("alertshow", "Sleep", "Stop the music?", "Yes", "No", false);
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("Sleep", ((ShadowAlertDialog) shadowOf(alert)).getTitle());
        assertEquals("Stop the music?", ((ShadowAlertDialog) shadowOf(alert)).getMessage());
        assertEquals("Yes", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals("No", alert.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        js("alertdismiss");
        assertFalse(alert.isShowing());

        js("timepickercreate");
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        // Hour 7 and minute 5 reach the page zero-padded as '07:05'.
        picker.updateTime(7, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("javascript:alarmSet('07:05')", page());

        js("timepickercreate");
        picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Dismissing from the page closes the second picker without choosing a time.
        js("timepickerdismiss");
        assertFalse(picker.isShowing());
    }

    /** the alarm rings next at the weekday, hour and minute of the given time */
    private static void assertRingsNextAt(Calendar at, ShadowAlarmManager.ScheduledAlarm alarm) {
        long now = System.currentTimeMillis();
        // A weekly alarm's next ring lies after now and within a week; the upper bound of 8 days
        // leaves a margin.
        assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime < now + 8 * AlarmManager.INTERVAL_DAY);
        Calendar trigger = Calendar.getInstance();
        trigger.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(at.get(Calendar.DAY_OF_WEEK), trigger.get(Calendar.DAY_OF_WEEK));
        assertEquals(at.get(Calendar.HOUR_OF_DAY), trigger.get(Calendar.HOUR_OF_DAY));
        assertEquals(at.get(Calendar.MINUTE), trigger.get(Calendar.MINUTE));
        // The trigger must fall on second 0, even though the times passed in carry seconds.
        assertEquals(0, trigger.get(Calendar.SECOND));
    }

    @Test
    public void alarmsAreSetRepeatedCancelledAndWakeTheApp() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The format the page sends: local date, time and zone offset.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        // a minute ago: already past, so it rings next week
        Calendar past = Calendar.getInstance();
        past.add(Calendar.MINUTE, -1);

        js("alarmcreate", format.format(past.getTime()));
        // Kept after later calls so its PendingIntent can be fired at the end of the test.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // A single time gives a wakeup alarm with interval 0, so it does not repeat.
        assertEquals(0, alarm.interval);
        assertRingsNextAt(past, alarm);

        js("alarmcreate", "not a time");
        // An unparseable time leaves no alarm at all: the earlier alarm is gone as well.
        assertNull(alarms.peekNextScheduledAlarm());

        Calendar inTwoDays = Calendar.getInstance();
        inTwoDays.add(Calendar.DAY_OF_YEAR, 2);
        Calendar inFourDays = Calendar.getInstance();
        inFourDays.add(Calendar.DAY_OF_YEAR, 4);
        // A comma-separated list gives one alarm per time, each repeating every 7 × INTERVAL_DAY.
        js("alarmcreate", format.format(inTwoDays.getTime()) + "," + format.format(inFourDays.getTime()));
        List<ShadowAlarmManager.ScheduledAlarm> weekly = alarms.getScheduledAlarms();
        assertEquals(2, weekly.size());
        for (ShadowAlarmManager.ScheduledAlarm each : weekly) assertEquals(7 * AlarmManager.INTERVAL_DAY, each.interval);
        // Sorted by trigger time, because the shadow's order is not what is being tested.
        weekly.sort(Comparator.comparingLong(each -> each.triggerAtTime));
        assertRingsNextAt(inTwoDays, weekly.get(0));
        assertRingsNextAt(inFourDays, weekly.get(1));
        js("alarmcancel");
        // Cancelling removes every scheduled alarm.
        assertNull(alarms.peekNextScheduledAlarm());

        // Sends the first alarm's PendingIntent by hand; the idle lets it be delivered, and it
        // must start MainActivity with the same wakeFromAlarm extra that AlarmBroadcastReceiver
        // sets.
        alarm.operation.send();
        idle();
        Intent woken = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), woken.getComponent().getClassName());
        assertTrue(woken.getBooleanExtra("wakeFromAlarm", false));
    }

    @Test
    public void recordingAsksForPermissionsThenRecords() throws Exception {
        js("startrecordaudio");
        // The activity asks for permissions with request code 123.
        assertEquals(123, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
        activity.onRequestPermissionsResult(123, permissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // When both are denied, the activity shows a dialog titled "Notice" instead of recording.
        assertEquals("Notice", ((ShadowAlertDialog) shadowOf(ShadowAlertDialog.getLatestAlertDialog())).getTitle());

        // Grants both in the shadow application, as well as reporting them granted in the callback
        // below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        activity.onRequestPermissionsResult(123, permissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        MediaRecorder recorder = ReflectionHelpers.getField(activity, "mRecorder");
        // The recording goes to Shoutout/shoutout.m4a under external storage.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Shoutout/shoutout.m4a").getAbsolutePath(), shadowOf(recorder).getOutputPath());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        js("stoprecordaudio");
        // Stopping clears mRecorder; the local reference still gives the output path used below.
        assertNull(ReflectionHelpers.getField(activity, "mRecorder"));

        String file = shadowOf(recorder).getOutputPath();
        // Registers the recorded file with the shadow player (5000 ms) so local playback can
        // prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(5000, 0));
        js("startplaylocalfile");
        MediaPlayer player = ReflectionHelpers.getField(activity, "mPlayer");
        assertTrue(player.isPlaying());
        js("stopplaylocalfile");
        assertFalse(player.isPlaying());
    }

    @Test
    public void uploadSendsShoutoutAndDeletesItOnlyWhenAccepted() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "Shoutout/shoutout.m4a");
        file.getParentFile().mkdirs();
        // The file's content is known, so it can be found in the multipart body.
        Files.write(file.toPath(), "m4a-bytes".getBytes(StandardCharsets.UTF_8));

        String base = serve(500);
        js("audioupload", base + "/upload", "GRN", "session-9", "Ann");
        // After a 500 answer, the shoutout file must still exist.
        assertTrue(file.exists());
        // serve replaces the server field, so the first server is stopped here or it would never
        // be stopped.
        server.stop(0);

        uploaded.reset();
        base = serve(200);
        // Arguments are the upload URL, station callsign, play session id and sender name.
        js("audioupload", base + "/upload", "GRN", "session-9", "Ann");
        String body = uploaded.toString("UTF-8");
        // (?s) lets "." cross line breaks; each form value must follow the blank line that ends
        // its part headers and be followed by CRLF.
        assertTrue(body, body.matches("(?s).*name=\"stationCallsign\".*\r\n\r\nGRN\r\n.*"));
        assertTrue(body, body.matches("(?s).*name=\"playSessionId\".*\r\n\r\nsession-9\r\n.*"));
        assertTrue(body, body.matches("(?s).*name=\"senderName\".*\r\n\r\nAnn\r\n.*"));
        assertTrue(body, body.matches("(?s).*name=\"file\"; filename=\"shoutout.m4a\".*\r\n\r\nm4a-bytes\r\n.*"));
        // Only after a 200 answer is the file deleted.
        assertFalse(file.exists());
    }

    @Test
    public void adIsShownHiddenAndScrolledAway() throws Exception {
        js("adshow", 0, 40, 50, "<iframe src='ad'></iframe>");
        // With 0 as the first argument, no ad view is added.
        assertEquals(0, webView.getChildCount());

        js("adshow", 10, 40, 50, "<iframe src='ad'></iframe>");
        WebView ad = (WebView) webView.getChildAt(0);
        // The activity asks the page through evaluateJavascript; an answer of "true" hides the ad
        // view.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(View.GONE, ad.getVisibility());

        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(View.VISIBLE, ad.getVisibility());
        // The ad's iframe is loaded with width 300 and height 250 added, and the page is told the
        // ad is displayed.
        assertTrue(shadowOf(ad).getLastLoadData().data.contains("<iframe width='300' height='250' src='ad'></iframe>"));
        assertEquals("javascript:setMpuIsDisplayed(true)", page());

        // Scrolling far down hides the ad and tells the page it is no longer displayed.
        webView.scrollTo(0, 5000);
        assertEquals(View.GONE, ad.getVisibility());
        assertEquals("javascript:setMpuIsDisplayed(false)", page());

        webView.scrollTo(0, 0);
        // After scrolling back, the ad shows again only once the page answers "false" to a fresh
        // query.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(View.VISIBLE, ad.getVisibility());
        js("adhide");
        assertEquals(View.GONE, ad.getVisibility());
    }

    @Test
    public void linkTitleAndStationChange() throws Exception {
        PlayerService.isPlaying = true;
        // With isPlaying true, opening a link both starts a VIEW intent for the URL and stops
        // PlayerService.
        js("linkopen", "https://example.com/news", true);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/news", browser.getDataString());
        assertEquals(PlayerService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());

        js("titleset", "Garnonia News");
        assertEquals("Garnonia News", activity.getTitle());

        // A station change stops playback and reloads the page with the new callsign and token,
        // and shouldOverrideMenu=true.
        js("stationchange", "NEWSTN", "tok2", "true");
        assertEquals(PlayerService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertTrue(page().startsWith(app.getString(R.string.content_url) + "stationCallSign=NEWSTN&authToken=tok2&shouldOverrideMenu=true&isCarMode=false&ts="));
    }

    @Test
    public void carModeSessionEndAndBack() throws Exception {
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_CAR);
        // the app looks every 2 s
        for (int i = 0; i < 50 && !"javascript:setCarplayStatus('true');".equals(page()); i++) Thread.sleep(100);
        assertEquals("javascript:setCarplayStatus('true');", page());

        controller.pause().stop();
        // Stopping the activity reports a session-ended event to the page with a whole number of
        // elapsed time.
        assertTrue(page(), page().matches("javascript:sendGaEvent\\('Session', 'Ended', 'Elapsed Time',\\d+\\);"));

        activity.onBackPressed();
        // Back moves the task to the background rather than finishing the activity.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
