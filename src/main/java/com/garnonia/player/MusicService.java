/*
 * Serves a browsable tree of radio stations and their streams to media clients, and turns session
 * transport commands into starts and stops of PlayerService. onCreate starts a background download
 * and parse of the station XML into stationData, then creates and publishes the MediaSession.
 * Media ids have the form "station_stream", for example "1_2" for the third stream of the second
 * station, and are parsed again wherever a station or stream is needed. Stream index 0 is handled
 * as live: a looper thread polls the station status XML every two seconds and pushes now-playing
 * metadata. currentMediaId, currentMediaTitle and the refresh handler are shared between the
 * session callbacks and that poll thread.
 */
package com.garnonia.player;

import android.content.Intent;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.media.MediaBrowserService;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MusicService extends MediaBrowserService
{
    /**
     * Created in initMediaSession and released in onDestroy; it is public and static, so other
     * classes can reach it without a service reference.
     */
    public static MediaSession mSession;
    /**
     * Filled in document order by the parse thread; a station's index here is the first part of
     * every media id that points at it.
     */
    private ArrayList<StationDataModel> stationData;
    /**
     * Replaced with a fresh list for each parsed station, so each StationDataModel keeps its own
     * stream list.
     */
    private ArrayList<StreamDataModel> streamData;

    /**
     * Holds a "station_stream" id such as "0_1", or null until something has been played; the skip
     * callbacks and the poller read it.
     */
    private String currentMediaId = null;
    /**
     * Last title pushed to the session; the poller compares new titles against it to detect a song
     * change.
     */
    private String currentMediaTitle = null;

    private String stationCallsign;
    private String stationAuthToken;
    private String xmlDataUrl;

    /**
     * Preference key for the playback position that onPlay passes on to PlayerService, defaulting
     * to 0 when nothing is stored.
     */
    private static final String CURRENT_MEDIA_POSITION = "current_media_position";
    /**
     * Root id handed out by onGetRoot and matched case-insensitively in getMediaItemsById.
     */
    private static final String BROWSEABLE_ROOT = "root";

    /**
     * Static content styles
     * need for Android Auto
     */
    public static final String CONTENT_STYLE_SUPPORTED = "android.media.browse.CONTENT_STYLE_SUPPORTED";
    /**
     * Extra keys and values for content style hints; 1 asks for list rows and 2 for grid tiles.
     */
    public static final String CONTENT_STYLE_BROWSABLE_HINT = "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT";
    public static final String CONTENT_STYLE_PLAYABLE_HINT = "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT";
    public static final int CONTENT_STYLE_LIST_ITEM_HINT_VALUE = 1;
    public static final int CONTENT_STYLE_GRID_ITEM_HINT_VALUE = 2;

    @Override
    public void onCreate()
    {
        super.onCreate();
        stationCallsign = getString(R.string.station_callsign);
        stationAuthToken = getString(R.string.auth_token);
        // A stored "config_url" preference overrides the built-in endpoint.
        xmlDataUrl = PreferenceManager.getDefaultSharedPreferences(this).getString("config_url", "https://radio.securenetsystems.net/dx/v9/config_app_carplay.cfm?");

        if (stationData == null)
        {
            stationData = new ArrayList<StationDataModel>();
            // parse *.xml into stationData
            new Thread(new Runnable() {
                public void run()
                {
                    // The query is appended as is with no encoding, so xmlDataUrl must already end
                    // with "?" or "&", as the default does.
                    String url = xmlDataUrl + "stationcallsign=" + stationCallsign + "&authtoken=" + stationAuthToken + "&platform=androidauto";
                    try
                    {
                        // Network work runs off the main thread; if it fails, stationData stays
                        // empty and browsing "stations" shows only the placeholder item.
                        parseStreamXml(url);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    catch (SAXException e)
                    {
                        e.printStackTrace();
                    }
                    catch (ParserConfigurationException e)
                    {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        // The session is created right away rather than after the parse, so clients can connect
        // while station data is still loading.
        initMediaSession();
    }

    @Override
    public void onDestroy()
    {
        // stop the player service if playing
        Intent i = new Intent(getApplicationContext(), PlayerService.class);
        // Stops playback only when PlayerService reports that it is playing.
        if (PlayerService.isPlaying)
        {
            try
            {
                stopService(i);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // ends the metadata poll of a live stream
        if (mMetadataRefreshHandler != null)
        {
            // Quitting the looper ends the poll thread and drops its pending delayed refresh.
            mMetadataRefreshHandler.getLooper().quit();
        }

        mSession.release();
    }

    /**
     * (Required)
     * this is called by onConnect
     */
    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints)
    {
        // Returns a root ID that clients can use with onLoadChildren() to retrieve
        // the content hierarchy.
        Bundle extras = new Bundle();
        // Both browsable and playable items are hinted to show as list rows.
        extras.putBoolean( CONTENT_STYLE_SUPPORTED, true);
        extras.putInt( CONTENT_STYLE_BROWSABLE_HINT, CONTENT_STYLE_LIST_ITEM_HINT_VALUE);
        extras.putInt( CONTENT_STYLE_PLAYABLE_HINT, CONTENT_STYLE_LIST_ITEM_HINT_VALUE);
        return new BrowserRoot(BROWSEABLE_ROOT, extras);
    }

    /**
     * (Required)
     *
     * Called when onSubscribe is called
     * Similarly, notifyChildrenChanged() would trigger onLoadChildren()
     */
    @Override
    public void onLoadChildren( String parentId, Result<List<MediaBrowser.MediaItem>> result)
    {
        // Detaching allows the result to be sent later; getMediaItemsById sends it exactly once
        // before returning.
        result.detach();
        getMediaItemsById(parentId, result);
    }

    private void initMediaSession()
    {
        // stop the player service if playing
        Intent intent = new Intent(getApplicationContext(), PlayerService.class);
        // Any playback left over from before is stopped before a new session is created.
        if (PlayerService.isPlaying)
        {
            try
            {
                stopService(intent);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        mSession = new MediaSession(this, getString(R.string.app_name));
        mSession.setActive(true);
        // The callback set here routes all transport commands into playMedia, pauseMedia and
        // toggleMediaPlaybackState.
        mSession.setCallback(mMediaSessionCallback);
        // MediaSessionToken
        setSessionToken(mSession.getSessionToken());
    }

    private MediaSession.Callback mMediaSessionCallback = new MediaSession.Callback()
    {
        @Override
        public void onPlay()
        {
            super.onPlay();
            // Resumes the last id with the stored position; if currentMediaId is null, playMedia
            // does nothing, but the state below is still set.
            playMedia(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt(CURRENT_MEDIA_POSITION, 0), currentMediaId);
            toggleMediaPlaybackState(true);
        }

        @Override
        public void onPause()
        {
            super.onPause();
            pauseMedia();
            toggleMediaPlaybackState(false);
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras)
        {
            super.onPlayFromMediaId(mediaId, extras);
            // Metadata from the parsed data is set first; for a live stream with a status URL the
            // poller replaces it.
            initMediaMetaData(mediaId);
            // A stream picked from the browser always starts at position 0.
            playMedia(0, mediaId);
            toggleMediaPlaybackState(true);
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras)
        {
            Log.d(MainActivity.TAG, "foo query = " + query);
            // every search plays the first stream of the first station
            switch (query)
            {
                case "live stream":
                    query = "0_0";
                    break;
                default:
                    query = "0_0";
                    break;
            }

            // no station has loaded yet
            if (stationData.size() == 0)
            {
                // Returns before anything is played or any state changes, because index "0_0" does
                // not exist yet.
                return;
            }

            initMediaMetaData(query);
            playMedia(0, query);
            toggleMediaPlaybackState(true);
        }

        @Override
        public void onSkipToNext()
        {
            super.onSkipToNext();

            // Skipping wraps within the current station: with three streams, "0_2" goes to "0_0".
            if (currentMediaId.split("_").length == 2)
            {
                int stationPosition = Integer.valueOf(currentMediaId.split("_")[0]);
                int streamPosition = Integer.valueOf(currentMediaId.split("_")[1]);
                int streamCount = stationData.get(stationPosition).getStationstreams().size();
                streamPosition++;
                if (streamPosition > (streamCount - 1))
                {
                    streamPosition = 0;
                }
                currentMediaId = String.valueOf(stationPosition) + "_" + String.valueOf(streamPosition);
                // Only playMedia runs here, so the playback state is not set again and metadata
                // changes only through playMedia.
                playMedia(0, currentMediaId);
            }
        }

        @Override
        public void onSkipToPrevious()
        {
            super.onSkipToPrevious();

            if (currentMediaId.split("_").length == 2)
            {
                int stationPosition = Integer.valueOf(currentMediaId.split("_")[0]);
                int streamPosition = Integer.valueOf(currentMediaId.split("_")[1]);
                int streamCount = stationData.get(stationPosition).getStationstreams().size();
                // Wraps backwards: with three streams, "0_0" goes to "0_2".
                streamPosition--;
                if (streamPosition < 0)
                {
                    streamPosition = streamCount - 1;
                }
                currentMediaId = String.valueOf(stationPosition) + "_" + String.valueOf(streamPosition);
                playMedia(0, currentMediaId);
            }
        }

        @Override
        public void onCustomAction(String action, Bundle extras)
        {
            super.onCustomAction(action, extras);
        }
    };

    /**
     * Builds and sets the session state; positions are always 0 at speed 1, because these are
     * streams.
     */
    private void toggleMediaPlaybackState(boolean willPlay)
    {
        PlaybackState state = null;

        if (willPlay && currentMediaId != null)
        {
            // Skip actions are offered only when the current station has more than one stream,
            // matching the wrap logic in the skip callbacks.
            if (stationData.get(Integer.valueOf(currentMediaId.split("_")[0])).getStationstreams().size() > 1)
            {
                state = new PlaybackState.Builder().setActions(PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS)
                        .setState(PlaybackState.STATE_PLAYING, 0, 1)
                        .build();
            }
            else
            {
                state = new PlaybackState.Builder().setActions(PlaybackState.ACTION_PLAY_PAUSE)
                        .setState(PlaybackState.STATE_PLAYING, 0, 1)
                        .build();
            }
        }
        else
        {
            // Also reached when willPlay is true but no media id has been chosen, so the state
            // shows as paused.
            state = new PlaybackState.Builder().setActions(PlaybackState.ACTION_PLAY_PAUSE)
                    .setState(PlaybackState.STATE_PAUSED, 0, 1)
                    .build();
        }
        mSession.setPlaybackState(state);
    }

    /**
     * streamPos is the playback position handed to PlayerService, not a stream index; the stream
     * index comes from the second part of mediaId. A null mediaId reuses currentMediaId, and any
     * other value replaces it.
     */
    private void playMedia(int streamPos, String mediaId)
    {
        if (mediaId == null)
        {
            mediaId = currentMediaId;
        }
        else
        {
            currentMediaId = mediaId;
        }

        // nothing selected yet
        if (mediaId != null && mediaId.split("_").length > 1)
        {
            int stationPosition = Integer.valueOf(mediaId.split("_")[0]);
            int streamPosition = Integer.valueOf(mediaId.split("_")[1]);

            // start the player service
            Intent intent = new Intent(getApplicationContext(), PlayerService.class);
            intent.putExtra("streamSrc", stationData.get(stationPosition).getStationstreams().get(streamPosition).getStreamurl());
            // The type comes from the stream index, not from the parsed streamtype: index 0 is
            // sent as "live" and all others as "ondemand".
            intent.putExtra("streamType", streamPosition == 0 ? "live" : "ondemand");
            intent.putExtra("streamPos", streamPos);
            try
            {
                // startService can throw IllegalStateException when the app may not start a
                // background service; it is logged and metadata handling still goes on.
                startService(intent);
            }
            catch (IllegalStateException e)
            {
                e.printStackTrace();
            }

            if (streamPosition == 0)
            {
                // A station with an empty status URL gets no poll, so only metadata already set by
                // the caller is shown.
                if (stationData.get(stationPosition).getStationstatusurl().length() > 0)
                {
                    // create a new thread to get the current metadata for a playing stream
                    // if we need to refresh/revalidate the current metadata
                    new Thread(new Runnable()
                    {
                        // The thread gets its own Looper so the handler can post the refresher
                        // back onto this same thread.
                        public void run() {
                            // If your thread needs the Looper
                            Looper.prepare();
                            // Writing the handler field marks this thread's poll as the current
                            // one; an older poll thread then finds a different looper in the field
                            // and quits itself.
                            mMetadataRefreshHandler = new Handler(Looper.myLooper());
                            // The first fetch runs at once, before the loop starts, and it
                            // schedules the next run.
                            mMetadataRefresher.run();
                            Looper.loop();
                        }
                    }).start();
                }
            }
            else  // on-demand stream
            {
                // Moving to an on-demand stream ends the live poll: pending runs are removed, the
                // looper quits, and clearing the field makes any run already in progress quit its
                // own thread.
                if (mMetadataRefreshHandler != null)
                {
                    try
                    {
                        mMetadataRefreshHandler.removeCallbacks(mMetadataRefresher);
                        mMetadataRefreshHandler.getLooper().quit();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    mMetadataRefreshHandler = null;
                }
                // On-demand metadata comes from the parsed data, including its duration.
                initMediaMetaData(mediaId);
            }
        }
    }

    private void pauseMedia()
    {
        // stop the player service
        Intent intent = new Intent(getApplicationContext(), PlayerService.class);
        if (PlayerService.isPlaying)
        {
            try
            {
                stopService(intent);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // Clearing the title makes the next live poll republish metadata even when the song has
        // not changed.
        currentMediaTitle = null;
    }

    private void initMediaMetaData(String mediaId)
    {
        // Ids without a stream part leave the session metadata unchanged.
        if (mediaId.split("_").length > 1)
        {
            int stationPosition = Integer.valueOf(mediaId.split("_")[0]);
            int streamPosition = Integer.valueOf(mediaId.split("_")[1]);
            MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder();
            metadataBuilder.putText(MediaMetadata.METADATA_KEY_TITLE, stationData.get(stationPosition).getStationstreams().get(streamPosition).getStreamtitle());
            // Duration in milliseconds as parsed: -1 for live streams, otherwise the rounded
            // seconds times 1000.
            metadataBuilder.putLong(MediaMetadata.METADATA_KEY_DURATION, stationData.get(stationPosition).getStationstreams().get(streamPosition).getStreamduration());
            metadataBuilder.putText(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, stationData.get(stationPosition).getStationstreams().get(streamPosition).getStreamimage());
            mSession.setMetadata(metadataBuilder.build());

            // set the currentMediaTitle (needed for streamed media playing)
            currentMediaTitle = stationData.get(stationPosition).getStationstreams().get(streamPosition).getStreamtitle();
        }
    }

    /**
     * Works out one browse tier from parentId: the root gives a single "stations" folder,
     * "stations" gives one folder per station, and any other non-empty id is read as a station
     * index and gives its playable streams. An empty or null parentId sends an empty list.
     */
    private void getMediaItemsById(String parentId, Result<List<MediaBrowser.MediaItem>> result)
    {
        List<MediaBrowser.MediaItem> mediaItems = new ArrayList<>();
        boolean isResultSent = false;

        /**
         * 1st Tier
         */
        if (BROWSEABLE_ROOT.equalsIgnoreCase(parentId))
        {
            MediaDescription.Builder builder = new MediaDescription.Builder();
            builder.setMediaId("stations");
            builder.setTitle("Stations");
            mediaItems.add(new MediaBrowser.MediaItem(builder.build(), MediaBrowser.MediaItem.FLAG_BROWSABLE));
        }
        else if (!TextUtils.isEmpty(parentId))
        {
            if (parentId.equals("stations"))
            {
                if (stationData.size() == 0)
                {
                    // Until the parse has added a station, a single folder with id "-1" titled
                    // with the app name stands in for the list.
                    MediaDescription.Builder extras = new MediaDescription.Builder();
                    extras.setMediaId(String.valueOf(-1));
                    extras.setTitle(getString(R.string.app_name));
                    mediaItems.add(new MediaBrowser.MediaItem(extras.build(), MediaBrowser.MediaItem.FLAG_BROWSABLE));
                }
                else
                {
                    for (int i = 0; i < stationData.size(); i++) {
                        mediaItems.add(generateBrowseableMediaItemByStation(i));
                    }
                }
            }
            else  // it's a station position
            {
                // This branch sends its own result and sets the flag, so the shared send at the
                // end is skipped.
                mediaItems = getPlayableMediaItemsByStation(parentId);
                result.sendResult(mediaItems);
                isResultSent = true;
            }
        }
        if (!isResultSent)
            result.sendResult(mediaItems);
    }

    /** get a generic station MediaItem from the station data list
     * @param stationPosition
     * @return browsable MediaItem for the station
     */
    private MediaBrowser.MediaItem generateBrowseableMediaItemByStation(int stationPosition)
    {
        MediaDescription.Builder extras = new MediaDescription.Builder();
        // The station index becomes this folder's media id, which later comes back as parentId for
        // the stream tier.
        extras.setMediaId(String.valueOf(stationPosition));
        extras.setTitle(stationData.get(stationPosition).getStationtitle());
        extras.setIconUri(Uri.parse(stationData.get(stationPosition).getStationimageurl()));
        return new MediaBrowser.MediaItem(extras.build(), MediaBrowser.MediaItem.FLAG_BROWSABLE);
    }

    /**
     *
     * @param stationPosition
     * @return list of playable MediaItems for the station in parent Id
     */
    private List<MediaBrowser.MediaItem> getPlayableMediaItemsByStation(String stationPosition)
    {
        // A negative index, such as the placeholder's "-1", gives null instead of a list.
        if (stationData.size() > 0 && Integer.valueOf(stationPosition) >= 0)
        {
        	int intStationPosition = Integer.valueOf(stationPosition);
            List<MediaBrowser.MediaItem> mediaItems = new ArrayList<>();
            for (int i = 0; i < stationData.get(intStationPosition).getStationstreams().size(); i++)
            {
                mediaItems.add(generatePlayableMediaItem(intStationPosition, i));
            }
            return mediaItems;
        }
        return null;
    }

    /**
     *
     * generates a playable MediaItem
     * @param stationPosition
     * @param streamPosition
     */
    private MediaBrowser.MediaItem generatePlayableMediaItem(int stationPosition, int streamPosition)
    {
        MediaDescription.Builder extras = new MediaDescription.Builder();
        // Id "stationIndex_streamIndex", for example station 1 stream 0 gives "1_0", which the
        // play callbacks later split again.
        extras.setMediaId(String.valueOf(stationPosition) + "_" + String.valueOf(streamPosition));
        extras.setTitle(stationData.get(stationPosition).getStationstreams().get(streamPosition).getStreamtitle());
        extras.setIconUri(Uri.parse(stationData.get(stationPosition).getStationstreams().get(streamPosition).getStreamimage()));

        return new MediaBrowser.MediaItem(extras.build(), MediaBrowser.MediaItem.FLAG_PLAYABLE);
    }

    /**
     * factory for parsing the remote XML; DTDs are refused where the parser supports it
     */
    private static DocumentBuilderFactory newDocumentBuilderFactory()
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try
        {
            // Parsers that do not know this feature throw ParserConfigurationException, which is
            // caught so the factory is still returned.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        }
        catch (ParserConfigurationException e)
        {
            // feature not supported by this parser
        }
        return factory;
    }

    /**
    * Reads the station XML at the given URL into stationData
    *
    * @param xmlURL
    */
    private void parseStreamXml(String xmlURL) throws IOException, SAXException, ParserConfigurationException
    {
        DocumentBuilderFactory factory = newDocumentBuilderFactory();
        DocumentBuilder db = factory.newDocumentBuilder();
        Document doc;
        // The connection stream is closed once parsing finishes, even if parsing throws.
        try (InputStream stream = new URL(xmlURL).openStream())
        {
            doc = db.parse(stream);
        }

        // node <station>
        NodeList stationList = doc.getElementsByTagName("station");

        // A document without any station element adds nothing and sends no change notifications.
        if(stationList != null && stationList.getLength() > 0)
        {
            for(int i = 0 ; i < stationList.getLength(); i++)
            {
                Node station = stationList.item(i);
                // The cast holds because getElementsByTagName returns only elements.
                Element eElement = (Element) station;

                // table row data
                String stationcallsign = eElement.getElementsByTagName("stationcallsign").item(0).getTextContent();
                // Each field is the text of the first matching descendant; a missing tag makes
                // item(0) return null, and the exception ends the whole parse.
                String stationtitle = eElement.getElementsByTagName("stationtitle").item(0).getTextContent();
                String stationimage = eElement.getElementsByTagName("stationimage").item(0).getTextContent();
                String stationstatusurl = eElement.getElementsByTagName("stationstatusurl").item(0).getTextContent();
                
                // array for stationstreams
                streamData = new ArrayList<StreamDataModel>();

                // node <stationstreams>
                NodeList stationstreamsList = eElement.getElementsByTagName("stationstreams");
                // All stationstreams groups of a station feed the same streamData list, and k
                // restarts at 0 for each group.
                if(stationstreamsList != null && stationstreamsList.getLength() > 0)
                {
                    for(int j = 0 ; j < stationstreamsList.getLength(); j++)
                    {
                        Node stationstreams = stationstreamsList.item(j);
                        Element eeElement = (Element) stationstreams;

                        // node <stream>
                        NodeList streamList = eeElement.getElementsByTagName("stream");
                        if(streamList != null && streamList.getLength() > 0)
                        {
                            for(int k = 0; k < streamList.getLength(); k++)
                            {
                                Node stream = streamList.item(k);
                                Element eeeElement = (Element) stream;
                            
                                // <stream> data
                                String streamtype = eeeElement.getElementsByTagName("streamtype").item(0).getTextContent();
                                String streamtitle = eeeElement.getElementsByTagName("streamtitle").item(0).getTextContent();
                                String streamimage = eeeElement.getElementsByTagName("streamimage").item(0).getTextContent();

                                // A stream with an empty image falls back to the station image.
                                if (streamimage.length() == 0)
                                {
                                    streamimage = stationimage;
                                }

                                String streamurl = eeeElement.getElementsByTagName("streamurl").item(0).getTextContent();
                                long streamduration = 0;
                                if (streamtype.equals("live"))
                                {
                                    // A duration of -1 marks a live stream in the session
                                    // metadata.
                                    streamduration = -1;  // endless loop
                                }
                                else
                                {
                                    String durationSec = eeeElement.getElementsByTagName("streamduration").item(0).getTextContent();
                                    // Seconds are rounded, then turned into milliseconds: "215.6"
                                    // gives 216, then 216000.
                                    streamduration = Math.round(Float.valueOf(durationSec)) * 1000;
                                }
                                streamData.add(new StreamDataModel(k, streamtype, streamtitle, streamimage, streamurl, streamduration));
                            }
                        }
                    }
                }
                // Stations are appended in document order, so a station's index here equals i.
                stationData.add(new StationDataModel(stationcallsign, stationtitle, stationimage, stationstatusurl, streamData));
                // Tells subscribers of this station's id to reload, in case a client opened it
                // before its streams were parsed.
                notifyChildrenChanged(String.valueOf(i));
            }
            // the stations list replaces its placeholder
            notifyChildrenChanged("stations");
        }
    }

    /**
     * fetch the now playing metadata for the current, streaming media
     *
     * the station status xml file must be formatted like below
     * <playlist>
     *      <title>New Birth</title>
     *      <artist>Stevie Wonder</artist>
     *      <album>Star</album>
     *      <cover>http://status.example/cover.jpg</cover>
     * </playlist>
     * url is the station status url
     * @param url
     * @return list of metadata values for title, artist, album, cover art url
     */
    private ArrayList<String> getMetadataFromXml(String url) throws IOException, SAXException, ParserConfigurationException
    {
        DocumentBuilderFactory factory = newDocumentBuilderFactory();
        DocumentBuilder db = factory.newDocumentBuilder();
        Document doc;
        try (InputStream stream = new URL(url).openStream())
        {
            doc = db.parse(stream);
        }

        // Only the first playlist element is read, and each field comes from the first matching
        // tag inside it.
        Element playlist = (Element)doc.getElementsByTagName("playlist").item(0);

        // <playlist> data
        String title = playlist.getElementsByTagName("title").item(0).getTextContent();
        String artist = playlist.getElementsByTagName("artist").item(0).getTextContent();
        String album = playlist.getElementsByTagName("album").item(0).getTextContent();
        String cover = playlist.getElementsByTagName("cover").item(0).getTextContent();

        // The order title, artist, album, cover is fixed; the refresher reads the values by index
        // 0 to 3.
        ArrayList<String> nowPlayingMetadata = new ArrayList<String>();
        nowPlayingMetadata.add(title);
        nowPlayingMetadata.add(artist);
        nowPlayingMetadata.add(album);
        nowPlayingMetadata.add(cover);
        return nowPlayingMetadata;
    }

    /**
     * Written by the main thread and the poll threads, so it is volatile; it holds the handler of
     * the one poll thread that should keep running.
     */
    private volatile Handler mMetadataRefreshHandler;
    /**
     * Runs on a poll thread: it fetches the status of the station in currentMediaId, publishes
     * metadata only when the title changes, and then either reschedules itself or ends its thread.
     */
    Runnable mMetadataRefresher = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                if (currentMediaId != null)
                {
                    try
                    {
                        // The station index comes from the prefix of currentMediaId, which may
                        // have changed since this poll began.
                        ArrayList<String> metadata = getMetadataFromXml(stationData.get(Integer.valueOf(currentMediaId.split("_")[0])).getStationstatusurl());
                        // After a pause, currentMediaTitle is null, so any fetched title counts as
                        // changed and the metadata is pushed again.
                        if (!metadata.get(0).equals(currentMediaTitle))
                        {
                            Log.d("test", "foo song changed: " + currentMediaTitle + " --> " + metadata.get(0));
                            currentMediaTitle = metadata.get(0);
                            // create the audioinfo
                            MediaMetadata.Builder meta = new MediaMetadata.Builder();
                            meta.putText(MediaMetadata.METADATA_KEY_TITLE, metadata.get(0));
                            meta.putText(MediaMetadata.METADATA_KEY_ARTIST, metadata.get(1));
                            meta.putText(MediaMetadata.METADATA_KEY_ALBUM, metadata.get(2));
                            meta.putText(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, metadata.get(3));
                            // set the MediaMetaData to the MediaSession Object
                            mSession.setMetadata(meta.build());
                        }
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    catch (SAXException e)
                    {
                        e.printStackTrace();
                    }
                    catch (ParserConfigurationException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            finally
            {
                // reset timer while this poll is the current one; else end its thread
                Handler handler = mMetadataRefreshHandler;
                // The finally block runs even after an uncaught error, so a current poll still
                // reschedules, and one that is no longer current, because its handler was replaced
                // or cleared, quits its looper.
                if (handler != null && handler.getLooper() == Looper.myLooper())
                {
                    // The next fetch runs two seconds later on this same thread.
                    handler.postDelayed(mMetadataRefresher, 2000);
                }
                else
                {
                    Looper.myLooper().quit();
                }
            }
        }
    };
}
