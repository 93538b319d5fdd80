/*
 * Exercises MusicService the way a car's media browser uses it. A local HTTP server answers a
 * two-station XML config and a live station's status. The service is bound through Robolectric and
 * browsed with a real MediaBrowser. Transport commands are injected by invoking the media
 * session's callback binder through reflection. The config and status handlers block on latches
 * that tests swap in, and each status request releases a semaphore permit, so a test can hold a
 * reply open while it acts and can count requests. Handlers run on a cached thread pool, so
 * several held requests do not block one another.
 */
package com.garnonia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.MediaSession;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.media.MediaBrowserService;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Written on a server thread when /config is requested and read by the test once the stations
     * have loaded.
     */
    private String configQuery;
    private MusicService service;
    // the config and status answers wait for these gates; a status request gives a permit
    private volatile CountDownLatch configGate = new CountDownLatch(0);
    private volatile CountDownLatch statusGate = new CountDownLatch(0);
    private final Semaphore statusRequests = new Semaphore(0);

    @Before
    public void startServer() throws IOException {
        app = RuntimeEnvironment.getApplication();
        PlayerService.isPlaying = false;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/config", exchange -> {
            // Kept raw so the test can compare the exact query the service sent.
            configQuery = exchange.getRequestURI().getRawQuery();
            await(configGate);
            // GRN has a status URL and one live stream; TWO has no status URL, one live stream and
            // two on-demand streams with durations "90.4" and "30", of which only A has its own
            // image.
            reply(exchange, "<stations>"
                    + station("GRN", "Garnonia FM", base + "/status", stream("live", "GRN Live", "http://img/grn-live.png", "http://s/grn.mp3", ""))
                    + station("TWO", "Garnonia Two", "", stream("live", "Two Live", "", "http://s/two.mp3", "")
                            + stream("ondemand", "Two Podcast A", "http://img/a.png", "http://s/a.mp3", "90.4")
                            + stream("ondemand", "Two Podcast B", "", "http://s/b.mp3", "30"))
                    + "</stations>");
        });
        server.createContext("/status", exchange -> {
            // Released before waiting, so the test knows a request arrived even while its reply is
            // held back.
            statusRequests.release();
            await(statusGate);
            reply(exchange, "<playlist><title>New Birth</title><artist>Stevie Wonder</artist><album>Star</album><cover>http://status/cover.jpg</cover></playlist>");
        });
        // Without an executor, handlers run on the server's single dispatch thread, and one held
        // reply would block every other request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static void await(CountDownLatch gate) throws IOException {
        try {
            gate.await();
        } catch (InterruptedException e) {
            // The handler may only throw IOException, so an interruption is wrapped in one.
            throw new IOException(e);
        }
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, String xml) throws IOException {
        byte[] body = xml.getBytes(StandardCharsets.UTF_8);
        // The length is of the UTF-8 bytes, not of the characters.
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static String station(String callsign, String title, String statusUrl, String streams) {
        return "<station><stationcallsign>" + callsign + "</stationcallsign><stationtitle>" + title + "</stationtitle><stationimage>http://img/"
                + callsign + ".png</stationimage><stationstatusurl>" + statusUrl + "</stationstatusurl><stationstreams>" + streams + "</stationstreams></station>";
    }

    private static String stream(String type, String title, String image, String url, String duration) {
        return "<stream><streamtype>" + type + "</streamtype><streamtitle>" + title + "</streamtitle><streamimage>" + image
                + "</streamimage><streamurl>" + url + "</streamurl><streamduration>" + duration + "</streamduration></stream>";
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** the car binds MusicService with the config URL set to the given path of the local server */
    private MediaBrowser connect(String configPath) {
        // commit() writes synchronously, so the service sees this config URL when it is created
        // right after.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("config_url", base + configPath).commit();
        service = Robolectric.buildService(MusicService.class).create().get();
        ComponentName component = new ComponentName(app, MusicService.class);
        // Tells the shadow application which binder to return when the browser binds this
        // component.
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(new Intent(MediaBrowserService.SERVICE_INTERFACE)));
        MediaBrowser browser = new MediaBrowser(app, component, new MediaBrowser.ConnectionCallback() {}, null);
        browser.connect();
        // Idling completes the connection handshake on the main looper.
        idle();
        return browser;
    }

    private void awaitStations(int count) throws InterruptedException {
        // The service fills this list from another thread; it is polled for up to 500 × 10 ms.
        List<?> stations = ReflectionHelpers.getField(service, "stationData");
        for (int i = 0; i < 500 && stations.size() < count; i++) Thread.sleep(10);
        assertEquals(count, stations.size());
    }

    private static List<MediaBrowser.MediaItem> children(MediaBrowser browser, String parentId) {
        List<MediaBrowser.MediaItem> items = new ArrayList<>();
        browser.subscribe(parentId, new MediaBrowser.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowser.MediaItem> children) {
                items.addAll(children);
            }
        });
        // Delivers onChildrenLoaded; unsubscribing afterwards lets later calls for the same id
        // subscribe afresh.
        idle();
        browser.unsubscribe(parentId);
        return items;
    }

    private static String describe(List<MediaBrowser.MediaItem> items) {
        StringBuilder text = new StringBuilder();
        for (MediaBrowser.MediaItem item : items) {
            text.append(item.getMediaId()).append(' ').append(item.getDescription().getTitle()).append(' ')
                    .append(item.getDescription().getIconUri()).append(item.isBrowsable() ? " browsable" : "").append(item.isPlayable() ? " playable" : "").append('\n');
        }
        return text.toString();
    }

    @Test
    public void carBrowsesStationsAndStreams() throws Exception {
        configGate = new CountDownLatch(1);
        MediaBrowser browser = connect("/config?");
        List<String> stationLists = new ArrayList<>();
        browser.subscribe("stations", new MediaBrowser.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowser.MediaItem> children) {
                stationLists.add(describe(children));
            }
        });
        idle();
        // While the config is held, the stations list is a single browsable placeholder with id
        // -1, titled with the app name.
        assertEquals(Arrays.asList("-1 " + app.getString(R.string.app_name) + " null browsable\n"), stationLists);
        configGate.countDown();
        awaitStations(2);
        // Polls and idles until the service pushes a second, loaded list to the subscriber.
        for (int i = 0; i < 500 && stationLists.size() < 2; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals("0 Garnonia FM http://img/GRN.png browsable\n1 Garnonia Two http://img/TWO.png browsable\n", stationLists.get(1));
        browser.unsubscribe("stations");
        // The "?" in the config path makes the parameters follow directly: callsign, token and
        // platform=androidauto.
        assertEquals("stationcallsign=" + app.getString(R.string.station_callsign) + "&authtoken=" + app.getString(R.string.auth_token)
                + "&platform=androidauto", configQuery);
        assertEquals("stations Stations null browsable\n", describe(children(browser, browser.getRoot())));
        assertEquals("0 Garnonia FM http://img/GRN.png browsable\n1 Garnonia Two http://img/TWO.png browsable\n", describe(children(browser, "stations")));
        // Media ids are "<station index>_<stream index>"; Two Live and Podcast B have no image, so
        // they show the station image.
        assertEquals("1_0 Two Live http://img/TWO.png playable\n1_1 Two Podcast A http://img/a.png playable\n1_2 Two Podcast B http://img/TWO.png playable\n",
                describe(children(browser, "1")));
        // The placeholder has no children.
        assertEquals("", describe(children(browser, "-1")));
    }

    /** records the metadata that the session hands to the system, which Robolectric's session drops */
    @Implements(MediaSession.class)
    public static class ShadowRecordingMediaSession extends ShadowMediaSession {
        /**
         * Volatile because the status poll sets metadata on its own thread while the test reads
         * it.
         */
        static volatile MediaMetadata metadata;

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            ShadowRecordingMediaSession.metadata = metadata;
        }
    }

    /** the car's transport command, as the system hands it to the session's callback binder */
    private Intent car(String command, Object... args) throws Exception {
        // mSession is a static on MusicService, and mCbStub is the binder through which the system
        // delivers commands to the session's callback.
        Object callbackStub = ReflectionHelpers.getField(MusicService.mSession, "mCbStub");
        // Every command starts with a caller package name and two zero ints, followed by the
        // command's own arguments.
        List<Object> all = new ArrayList<>(Arrays.asList("com.google.android.projection.gearhead", 0, 0));
        all.addAll(Arrays.asList(args));
        for (Method method : callbackStub.getClass().getMethods()) {
            // Matching on parameter count picks the overload that fits the arguments given.
            if (method.getName().equals(command) && method.getParameterCount() == all.size()) method.invoke(callbackStub, all.toArray());
        }
        idle();
        // Returns null when the command started no service.
        return shadowOf(app).getNextStartedService();
    }

    private static String title() {
        return ShadowRecordingMediaSession.metadata.getString(MediaMetadata.METADATA_KEY_TITLE);
    }

    @Test
    @Config(shadows = ShadowRecordingMediaSession.class)
    public void carPlaysPausesSkipsAndSearches() throws Exception {
        connect("/config?");
        awaitStations(2);
        shadowOf(app).getNextStartedService(); // the browser's bind

        // Id "1_1" is station 1, stream 1: Podcast A.
        Intent started = car("onPlayFromMediaId", "1_1", null);
        assertEquals("http://s/a.mp3", started.getStringExtra("streamSrc"));
        assertEquals("ondemand", started.getStringExtra("streamType"));
        MediaMetadata metadata = ShadowRecordingMediaSession.metadata;
        assertEquals("Two Podcast A", metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        // The duration "90.4" seconds arrives as 90000 ms, with the fraction dropped.
        assertEquals(90000, metadata.getLong(MediaMetadata.METADATA_KEY_DURATION));
        assertEquals("http://img/a.png", metadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI));

        PlayerService.isPlaying = true;
        // With isPlaying true, pause stops PlayerService, and play then restarts the same stream.
        car("onPause");
        assertEquals(PlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("http://s/a.mp3", car("onPlay").getStringExtra("streamSrc"));

        // From 1_1, next gives 1_2 (b.mp3), and next again wraps to 1_0 (two.mp3); previous from
        // 1_0 wraps back to 1_2.
        assertEquals("http://s/b.mp3", car("onNext").getStringExtra("streamSrc"));
        started = car("onNext");
        assertEquals("http://s/two.mp3", started.getStringExtra("streamSrc"));
        assertEquals("live", started.getStringExtra("streamType"));
        assertEquals("http://s/b.mp3", car("onPrevious").getStringExtra("streamSrc"));

        // Both station titles contain "garnonia"; GRN, the first, is the one played.
        assertEquals("http://s/grn.mp3", car("onPlayFromSearch", "garnonia", null).getStringExtra("streamSrc"));
        // GRN has a status URL, so its poll replaces the metadata with the status answer; the
        // title is polled until that happens.
        for (int i = 0; i < 500 && !"New Birth".equals(title()); i++) Thread.sleep(10);
        metadata = ShadowRecordingMediaSession.metadata;
        assertEquals("New Birth", metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("Stevie Wonder", metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
        assertEquals("Star", metadata.getString(MediaMetadata.METADATA_KEY_ALBUM));
        assertEquals("http://status/cover.jpg", metadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI));
    }

    @Test
    public void searchBeforeAnyStationLoadsPlaysNothing() throws Exception {
        // No context serves /missing, so no stations ever load.
        connect("/missing?");
        shadowOf(app).getNextStartedService(); // the browser's bind
        assertNull(car("onPlayFromSearch", "garnonia", null));
    }

    /** the thread of the live stream's status poll, once one other than the previous has started */
    private Thread statusPoll(Thread previous) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            Handler handler = ReflectionHelpers.getField(service, "mMetadataRefreshHandler");
            // A new poll shows up as a refresh handler whose looper thread differs from the one
            // seen before.
            if (handler != null && handler.getLooper().getThread() != previous) return handler.getLooper().getThread();
            Thread.sleep(10);
        }
        throw new AssertionError("no status poll started");
    }

    @Test
    public void statusPollEndsWhenReplacedOrStopped() throws Exception {
        connect("/config?");
        awaitStations(2);
        // Holds status replies so the test controls when each poll request completes.
        statusGate = new CountDownLatch(1);
        car("onPlayFromMediaId", "0_0", null);
        Thread first = statusPoll(null);
        assertTrue(statusRequests.tryAcquire(5, TimeUnit.SECONDS));
        // Replaying the same live stream starts a new poll thread; once the held reply is
        // released, the first thread must end.
        car("onPlayFromMediaId", "0_0", null);
        Thread second = statusPoll(first);
        assertTrue(statusRequests.tryAcquire(5, TimeUnit.SECONDS));
        statusGate.countDown();
        first.join(3000);
        assertFalse(first.isAlive());

        // an on-demand stream is chosen while the live stream's status is being fetched
        List<Throwable> crashes = new ArrayList<>();
        // Any exception thrown on the second poll thread is collected instead of being lost.
        second.setUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        statusGate = new CountDownLatch(1);
        // Advancing the clock two seconds makes the poll's next request come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(statusRequests.tryAcquire(5, TimeUnit.SECONDS));
        // Switching to an on-demand stream while that request is held must end the poll without a
        // crash.
        car("onPlayFromMediaId", "1_1", null);
        statusGate.countDown();
        second.join(3000);
        assertFalse(second.isAlive());
        assertEquals(new ArrayList<Throwable>(), crashes);

        car("onPlayFromMediaId", "0_0", null);
        Thread third = statusPoll(second);
        // Destroying the service must also end a running poll thread.
        service.onDestroy();
        third.join(3000);
        assertFalse(third.isAlive());
    }
}
