package com.garnonia.player;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {

    /********************
     * GLOBAL SETTINGS!!
     ********************
     * static var for the trackType, to disambiguate between live streams and podcasts when plugging in headphones
     * Set up static values and methods to use through the app but  never change.
     */
    public static String trackType;
    public static final String TAG = MainActivity.class.getName();

    private Context context;

    // webview for html content and a secondary one for the ad
    private WebView webView;
    private WebView adView;
    private int adViewY;
    private int theHeaderHeight;

    // allow for audio recording capabilities in the app
    private MediaRecorder mRecorder;
    // allow for audio playback capabilities in the app
    private MediaPlayer mPlayer;
    // allow for file handling of the recorded file, to make it easier to send to the upload endpoint
    private String fileName;
    // allow for permission request handling of audio recording functionality
    private int RECORD_AUDIO_REQUEST_CODE = 123;

    // stream timing values for statistics
    private long sessionStartTime;
    private long sessionElapsedTime;

    // alert dialog popups
    private android.app.AlertDialog.Builder alertDialogBuilder;
    private android.app.AlertDialog alertDialog;

    // media button functionality related variables
    private ComponentName mMediaButtonReceiverComponent;
    private RemoteControlClientCompat mRemoteControlClientCompat = null;

    // alarm functionality variables
    private TimePickerDialog timePickerDialog;
    private AlarmManager alarmManager;

    // ad related variables
    private boolean shouldShowAd = false;

    // last car mode status sent to the webview
    private boolean isInCarMode = false;
    private Timer carModeTimer;

    private JavaScriptInterface jsInterface;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // removes the title bar from the top of the screen.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        // sets it's the layout view to a variable, stated at the top
        setContentView( R.layout.activity_main );

        // creates an applicationContext for use later down the file
        context = getApplicationContext();

        //records the current nanosecond at the start of the session
        sessionStartTime = System.nanoTime();

        // creates an alert dialog context, and assigns options to it before displaying it
        alertDialogBuilder = new android.app.AlertDialog.Builder( this, android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK );

        // assigns the defined webView in the view to an instance variable for easy reference later.
        webView = (WebView) findViewById( R.id.webView );

        // sets up the ciphon variable of the html and java related functions. This will allow us to communicate back and forth between java and html/js easily
        jsInterface = new JavaScriptInterface( this );

        /***********
         *
         * WebView Settings
         *
         **********/
        // allow webview to spawn a second window for embedded content to be viewed
        webView.getSettings().setSupportMultipleWindows( true );
        //clears the webviews cache when the app is started, so to avoid using old app functionality that was stored in the cache
        webView.clearCache( true );
        //enables debugging capabilities for dev mode
        webView.setWebContentsDebuggingEnabled( true );
        //webview's way to communicate back and forth with its parent
        webView.addJavascriptInterface( jsInterface,"JSInterface" );
        //enable javascript for the webview
        webView.getSettings().setJavaScriptEnabled( true );
        //set the webview to make use of website storage ability
        webView.getSettings().setDomStorageEnabled( true );
        //sets up the webview to allow the secondary window spawning functionality to be used
        webView.getSettings().setSupportMultipleWindows( true );
        //allows webview spawned windows to function
        webView.setWebChromeClient( new WebChromeClient() {
            //overrides default functionality to ensure multiple windows work properly
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Hands the new view back through the transport and sends the message; the popup
                // opens in that view only after sendToTarget. Returning true reports the window as
                // created.
                WebView newWebView=new WebView(MainActivity.this );

                WebView.WebViewTransport webViewTransport = (WebView.WebViewTransport)resultMsg.obj;
                webViewTransport.setWebView( newWebView );
                resultMsg.sendToTarget();

                return true;
            }
        });
        //set the background color of the webview to black
        webView.setBackgroundColor( Color.BLACK );
        //allows the webview to use Javascript and the media reader to play without user gesture
        webView.getSettings().setMediaPlaybackRequiresUserGesture( false );
        //set the overall webview to listen for user scrolling and compare screen height to webview height
        webView.setOnScrollChangeListener( new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange( View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY ) {
                //if the bottom of the current screen is below the ad's top, hide the add
                if ( ( scrollY + theHeaderHeight ) > adViewY ) {
                    //if the ad is currently visible, hide the ad
                    if ( adView.getVisibility() == View.VISIBLE ) {
                        // hides the ad if it should not be displayed
                        adView.setVisibility( View.GONE );
                        // tells the webview to note the ad is not displayed
                        webView.loadUrl( "javascript:setMpuIsDisplayed(false)" );
                    }
                }
                else {
                    //if the bottom of the screen is not below the top of the add and we determined we should show the add, show it
                    if ( ( scrollY < adViewY ) && ( shouldShowAd ) ) {
                        // calls the getMenuStatus from our local web content and waits for a response from the content
                        webView.evaluateJavascript( "getMenuStatus();", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue( String s ) {
                                // if the menu open returns false, show the ad
                                if (!s.equals( "true" )) {
                                    // shows the ad if it should be displayed
                                    if ( adView.getVisibility() == View.GONE ) {
                                        //if user has scrolled down to a point where pump banner should be visible then show it
                                        adView.setVisibility( View.VISIBLE );
                                        //tells our webview that "mpu" is displayed or not. used for css footer positioning
                                        webView.loadUrl( "javascript:setMpuIsDisplayed(true)" );
                                    }
                                }
                            }
                        } );
                    }
                }
            }
        } );


        /*************************
         *
         * Sets up Listeners and events for stream communication
         *
         ************************/
        // defines what player, if any, is broadcasting a message
        registerReceiver( playerserviceReceiver, new IntentFilter( PlayerService.PLAYERSERVICE_RESULT ) );
        // defines what mediaButton press is triggering a broadcasted message
        registerReceiver( mediabuttonReceiver, new IntentFilter( "com.garnonia.player.mediapressevent" ) );

        /************
         *
         * Media Button On/Off Event Code
         *
         ************/
        // Android uses AudioManager to trigger media events thru user interaction. This adds android specific listening functionality to our player
        AudioManager audioManager = (AudioManager) getSystemService( AUDIO_SERVICE );
        // defines what class should be created on a specific media button event
        mMediaButtonReceiverComponent = new ComponentName( this, MusicIntentReceiver.class );
        // registers the broadcast receiver for any media button configured above, our audio manager found above, and component above.
        MediaButtonHelper.registerMediaButtonEventReceiverCompat( audioManager, mMediaButtonReceiverComponent );

        /*
        * Creates a RemoteControlClient object that is used as the signalling mechanism for lock-screen controls
        */
        if (mRemoteControlClientCompat == null ) {
            // ensures the intent will only be sent to our app
            Intent intent = new Intent( Intent.ACTION_MEDIA_BUTTON );
            // assigns the configured button event to the intent
            intent.setComponent( mMediaButtonReceiverComponent );
            // creates a new instance of the RemoteControlClientCompat in our view
            mRemoteControlClientCompat = new RemoteControlClientCompat( PendingIntent.getBroadcast( this, 0 /* requestCode, ignored */, intent, 0 /* flags */ ) );
            // registers our custom built client
            RemoteControlHelper.registerRemoteControlClient( audioManager, mRemoteControlClientCompat );
            // edits the metadata that is displayed in the view pane when an event is triggered
            mRemoteControlClientCompat.editMetadata( true )
                    .putBitmap( RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, null  )
                    .putString( MediaMetadataRetriever.METADATA_KEY_ARTIST, "" )
                    .putString( MediaMetadataRetriever.METADATA_KEY_TITLE, "" )
                    .putLong( MediaMetadataRetriever.METADATA_KEY_DURATION, 0 )
                    .apply();
        }

        /************
         *
         * Handles Ad Functionality
         *
         ************/
        // assigns the webview adView to a global variable to edit the layout later
        adView = new WebView( context );
        // makes the view invisible until necessary
        adView.setVisibility( View.GONE );
        //enables javascript capabilites within the webview
        adView.getSettings().setJavaScriptEnabled( true );
        //disables vertical scrollbar so it doesn't effect the layout vertically
        adView.setVerticalScrollBarEnabled( false );
        //disables the horizontal scrollbar so it doesn't affect the layout horizontally
        adView.setHorizontalScrollBarEnabled( false );
        //sets up a sub client for the ad's content. this is needed to ensure any click through of the ad opens a separate instance of the default browser
        adView.setWebViewClient( new WebViewClient() {
            //creates a method to encapsulate the desired actions taking place
            @Override
            //sets up our desired behavior to be triggered when an ad is clicked
            public boolean shouldOverrideUrlLoading( WebView view, WebResourceRequest request ) {
                //assigns the url from the ad content into the intent to be opened by a ACTION_VIEW action
                Intent redirectIntent = new Intent( Intent.ACTION_VIEW, request.getUrl() );
                //Obtains the host systems context and starts the newly created activity (opening the url in a different activity)
                view.getContext().startActivity( redirectIntent );
                return true;
            }
        } );

        // Initial load uses the bundled station and token with no menu override. The car-mode flag
        // is read once here; later changes come from the timer.
        loadWebView( getResources().getString( R.string.station_callsign ), getResources().getString( R.string.auth_token ), "false", isCarUiMode( context ) ? "true" : "false" );

        /*****
         * Checks the car mode status every 2 seconds
         * and sends it to our web source whenever it changes
         */
        carModeTimer = new Timer();
        // Timer tasks run on the timer's own thread. The check is moved to the UI thread so
        // isInCarMode is read and written there only. The first check runs 2 s after start and
        // then every 2 s.
        carModeTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        boolean isCurrentlyCarMode = isCarUiMode(context);
                        // isInCarMode starts as false, so if the app starts in car mode the first
                        // check still sends true, even though the URL already carried
                        // isCarMode=true.
                        if(isCurrentlyCarMode != isInCarMode) {
                            isInCarMode = isCurrentlyCarMode;
                            // Evaluate when android auto is active and send the request
                            webView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The boolean is concatenated as the text 'true' or 'false'.
                                    webView.loadUrl("javascript:setCarplayStatus('" + isInCarMode + "');");
                                }
                            });
                        }
                    }
                });
            }
        }, 2000, 2000);
    }



    public void onPause() {
        super.onPause();

    }

    /**
     * Restarted on every return to the foreground; onCreate's value is overwritten here right
     * away.
     */
    public void onStart() {
        super.onStart();

        //records the current nanosecond at the start of the session
        sessionStartTime = System.nanoTime();
    }

    /**
     * Measured from the latest onStart, so each visible period is reported on its own.
     */
    public void onStop() {
        super.onStop();

        //records the session elapsed time by subtracting start time from the current time
        sessionElapsedTime = System.nanoTime() - sessionStartTime;
        // Nanoseconds to seconds; 90,500,000,000 ns becomes 90.5 and is sent as 90.
        final double seconds = sessionElapsedTime / 1000000000.0;
        webView.post( new Runnable() {
            //Sends the current elapsed time to the googleAnalytics functionality
            @Override
            public void run() {
                webView.loadUrl( "javascript:sendGaEvent('Session', 'Ended', 'Elapsed Time',"+(int) seconds+");" );
            }
        } );

    }

    public void onResume() {
        super.onResume();

        if ( getIntent().getExtras() != null ) {
            getIntent().getExtras().getBoolean( "wakeFromAlarm" );
        }
    }

    public void onDestroy() {
        super.onDestroy();

        // stops listening for the player service and media buttons, and stops the car mode checks
        unregisterReceiver( playerserviceReceiver );
        unregisterReceiver( mediabuttonReceiver );
        // Stops the car-mode checks so no task touches the webView after the activity is gone.
        carModeTimer.cancel();
    }

    /**
     * Sends the task to the background instead of finishing, so the activity and the stream keep
     * running.
     */
    public void onBackPressed() {
        //stops the activity from destroying process and returns you to the previous task
        moveTaskToBack( true );
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig ) {
        super.onConfigurationChanged( newConfig );
    }

    /**
     * Any failure is ignored, so a partial trim goes unnoticed.
     */
    public static void trimCache( Context context ) {
        try {
            File dir = context.getCacheDir();
            if ( dir!=null && dir.isDirectory() ) {
                deleteDir( dir );
            }
        }
        catch ( Exception e ) {
        }
    }

    /**
     * Removes the contents depth-first and stops at the first entry that can't be deleted. A plain
     * file skips the loop and is deleted directly. The directory given is deleted too.
     */
    public static boolean deleteDir( File dir ) {
        if ( dir!=null && dir.isDirectory() ) {
            String[] children = dir.list();
            for (String aChildren : children) {
                boolean success = deleteDir( new File( dir, aChildren ) );
                if ( !success ) {
                    return false;
                }
            }
        }
        // The directory is now empty so delete it
        return dir.delete();
    }

    // Loads the content from the website into the webview using a single url endpoint.
    private void loadWebView( final String stationCallsign, final String authToken, final String shouldOverrideMenu, final String isCarMode ) {
        webView.post( new Runnable() {
            @Override
            public void run() {
                // The ts value makes every URL unique, so the page is fetched fresh and not served
                // from cache.
                String url = getResources().getString( R.string.content_url ) +
                        "stationCallSign=" + stationCallsign + "&" +
                        "authToken=" + authToken + "&" +
                        "shouldOverrideMenu=" + shouldOverrideMenu + "&" +
                        "isCarMode=" + isCarMode + "&" +
                        "ts=" + System.currentTimeMillis();
                webView.loadUrl( url );
                Log.d( TAG, "Loading webView  with: " + url );
            }
        } );
    }

    // converts a image from a valid url into a bitmap to be used for the artwork in media panes
    public static Bitmap getBitmapFromURL( String s ) {
        try {
            URL url = new URL( s );
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput( true );
            connection.connect();
            InputStream inputStream = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream( inputStream );
            inputStream.close();
            connection.disconnect();
            return bitmap;
        }
        catch ( IOException e ) {
            return null;
        }
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults ) {

        if ( requestCode == RECORD_AUDIO_REQUEST_CODE ) {
            // Both results must be granted, in the order they were requested: storage first, then
            // audio. A cancelled request gives empty arrays, which also shows the notice.
            if ( grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED ) {
                Toast.makeText( this,"Permission granted, you may now proceed.", Toast.LENGTH_SHORT ).show();
                // Retries the recording that led to the permission request.
                jsInterface.startrecordaudio();
            }
            else {
                jsInterface.alertshow( "Notice","You must give permission for audio recording and storage in order to use this feature.","OK","",false );
            }
        }
    }

    /*
    * Returns whether the device is currently in car ui mode
    * @param Context context
    */
    public static boolean isCarUiMode( Context context ) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService( UI_MODE_SERVICE );
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    /**************
     *
     * JavaScript Interface class connecting our web view and native application code together
     *
     **************/
    private class JavaScriptInterface {

        private Activity activity;
        JavaScriptInterface( Activity a ) {
            this.activity = a;
        }

        @JavascriptInterface
        public void streamplay( String streamSrc, String trackType, final int streamPos ) {
            //sets up our app instance's locally defined variable, so there's no confusion between live streams and podcasts
            MainActivity.trackType = trackType;

            Intent newStream = new Intent( activity, PlayerService.class );
            newStream.putExtra( "streamSrc", streamSrc );
            newStream.putExtra( "streamType", trackType );
            newStream.putExtra( "streamPos", streamPos );
            try {
                startService( newStream );
            } catch ( IllegalStateException e ) {
                e.printStackTrace();

                jsInterface.alertshow( "Error", "Screen must be on when app starts. Please press play button.","OK", "Cancel", false );
            }

            // Calls mediabutton API in compat mode to send the web content's playback status
            mRemoteControlClientCompat.setPlaybackState( RemoteControlClient.PLAYSTATE_PLAYING );
            mRemoteControlClientCompat.setTransportControlFlags( RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                    RemoteControlClient.FLAG_KEY_MEDIA_STOP |
                    RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
                    RemoteControlClient.FLAG_KEY_MEDIA_NEXT );

        }

        @JavascriptInterface
        public void streamstop() {
            Intent newStream = new Intent( activity, PlayerService.class );
            // stopService is called only while PlayerService reports playing. The lock-screen
            // state is set to stopped in either case.
            if ( PlayerService.isPlaying ) {
                try {
                    stopService( newStream );
                } catch ( Exception e ) {
                    e.printStackTrace();
                }
            }
            mRemoteControlClientCompat.setPlaybackState( RemoteControlClient.PLAYSTATE_STOPPED );
        }

        @JavascriptInterface
        public void streamseek( final int pos ) {
            if ( PlayerService.isPlaying ) {
                // The page gives seconds and seekTo takes milliseconds, so 90 becomes 90000. The
                // int product overflows above 2,147,483 seconds. Ignored while nothing is playing.
                PlayerService.exoPlayer.seekTo( pos * 1000 );
            }
        }

        @JavascriptInterface
        public void alertshow( String title, String msg, String positive, String negative, final boolean exit ) {
            //closes any open instance of the alert dialog to avoid multiple instances of the dialog
            if ( (alertDialog != null ) && (alertDialog.isShowing()) ) {
                alertDialog.dismiss();
            }

            //creates a new alert dialog and prepares it
            alertDialogBuilder.setTitle( title );
            alertDialogBuilder.setMessage( msg );

            alertDialogBuilder.setCancelable( true );
            //if there is a yes given to us start this stuff
            if ( positive.length() > 0 ) {
                alertDialogBuilder.setPositiveButton( positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface arg0, int arg1 ) {
                        //if the exit functionality is called, check the exit value given during it was called.
                        if ( exit ) {
                            //checks the current elapsed time of the session
                            sessionElapsedTime = System.nanoTime() - sessionStartTime;
                            final double seconds = sessionElapsedTime / 1000000000.0;
                            webView.post( new Runnable() {
                                //sends the elapsed time to the google analytics functionality and sends it
                                @Override
                                public void run() {
                                    webView.loadUrl( "javascript:sendGaEvent('Session', 'Ended', 'Elapsed Time',"+(int) seconds+");" );
                                }
                            } );
                            //turns off the player service
                            stopService( new Intent( jsInterface.activity, PlayerService.class) );
                            //unregisters the player service receiver
                            try {
                                unregisterReceiver( playerserviceReceiver );
                                unregisterReceiver( mediabuttonReceiver );
                            }
                            catch ( Exception e ) {
                                e.printStackTrace();
                            }
                            //trims the cache
                            try {
                                trimCache( MainActivity.this );
                            } catch ( Exception e ) {
                                e.printStackTrace();
                            }
                            //the step where we just leave it all behind... >:(
                            System.exit( 0 );
                        }
                        else {
                            // dismisses the dialog
                            arg0.cancel();
                        }
                    }
                } );
            }
            //if there is a no given, use it...
            if ( negative.length() > 0 ) {
                alertDialogBuilder.setNegativeButton( negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface arg0,int arg1 ) {
                        arg0.cancel();
                    }
                } );
            }
            //creates the new alert dialog and displays it
            alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }

        @JavascriptInterface
        public void alertdismiss() {
            //if the alert is open we close it now.
            if ( (alertDialog != null ) && ( alertDialog.isShowing() ) ) {
                alertDialog.dismiss();
            }
        }

        @JavascriptInterface
        public void linkopen( String url, boolean globalStop ) {
            //Starts the given url in a new intent by using the default web browser.
            Intent browserIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
            startActivity( browserIntent );
            if ( globalStop ) {
                jsInterface.streamstop();
            }
        }

        @JavascriptInterface
        public void titleset( String title ) {
            try {
                activity.setTitle( title );
            }
            catch ( Exception e ) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void timepickercreate() {

            final Calendar c = Calendar.getInstance();
            // The picker starts at the current time in 12-hour view. The result is always sent as
            // zero-padded 24-hour time, so 7 and 5 become "07:05".
            timePickerDialog = new TimePickerDialog( MainActivity.this, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet( TimePicker timePicker, final int hourOfDay, final int minute ) {
                    webView.post( new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl( "javascript:alarmSet('" + String.format( "%02d", hourOfDay ) + ":" + String.format( "%02d", minute ) + "')");
                        }
                    } );
                }
            }, c.get( Calendar.HOUR_OF_DAY ), c.get( Calendar.MINUTE ), false );
            timePickerDialog.show();
        }

        @JavascriptInterface
        public void timepickerdismiss() {

            //if the alert is open we close it now.
            if ( (timePickerDialog != null ) && ( timePickerDialog.isShowing() ) ) {
                timePickerDialog.hide();
            }
        }

        @JavascriptInterface
        public void stationchange( String newStation, String newAuthToken, String shouldOverrideMenu ) {
            //stops the stream and loads the web content for the new station

            streamstop();
            loadWebView( newStation, newAuthToken, shouldOverrideMenu, isCarUiMode(context) ? "true" : "false" );
        }

        @JavascriptInterface
        public void metadataupdate( String stationName, String stationCallsign, String title, String imageUrl ) {
            Bitmap image = null;
            // If an image url exists, convert it to a bitmap file
            if ( imageUrl != null )
                image = getBitmapFromURL( imageUrl );

            try {
                // Updates the media pane metadata if necessary
                mRemoteControlClientCompat.editMetadata( true )
                        .putBitmap( RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, image )
                        .putString( MediaMetadataRetriever.METADATA_KEY_ARTIST, stationName )
                        .putString( MediaMetadataRetriever.METADATA_KEY_TITLE, stationCallsign )
                        .putString( MediaMetadataRetriever.METADATA_KEY_ALBUM, title )
                        .putLong( MediaMetadataRetriever.METADATA_KEY_DURATION, 0 )
                        .apply();
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void adshow( final int x, final int y, int theHeaderHeight, final String html ) {
            // A zero coordinate means the page has no slot, so nothing is shown and the header
            // height is left unchanged.
            if ( ( x == 0 ) || ( y == 0 ) )
                return;

            // The page reports the header height in CSS pixels (dp); it is stored in device pixels
            // to match scrollY. For example, 56 at density 3.0 is stored as 168.
            MainActivity.this.theHeaderHeight = (int) ( theHeaderHeight * getResources().getDisplayMetrics().density );

            webView.post( new Runnable() {
                @Override
                public void run() {
                    try {
                        // A view that already has a parent can't be added again. Removing first
                        // keeps a single copy of adView in webView when adshow is called
                        // repeatedly; the first removal has nothing to remove.
                        webView.removeView( adView );
                    } catch ( Exception e ) {
                        e.printStackTrace();
                    }
                    webView.addView( adView );
                    ViewTreeObserver viewTreeObserver = adView.getViewTreeObserver();
                    if ( viewTreeObserver.isAlive() ) {
                        viewTreeObserver.addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // Removed on its first call, so the position is set once for each
                                // addView instead of on every later layout.
                                adView.getViewTreeObserver().removeGlobalOnLayoutListener( this );
                                adView.measure( 0, 0 );
                                // WebView is an AbsoluteLayout, so a view added to it gets
                                // AbsoluteLayout params and the cast holds. x and y are absolute
                                // pixel offsets within the page's scroll area.
                                AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) adView.getLayoutParams();

                                // At densities below 4.0 the ad moves one extra dp to the right.
                                // For example, x = 10 at density 2.0 gives 22 px; at density 4.0
                                // it gives 40 px with no extra dp.
                                if ( ( getResources().getDisplayMetrics().density ) < 4.0f ) {
                                    params.x = (int) ( ( x + 1 ) * getResources().getDisplayMetrics().density );
                                } else {
                                    params.x = (int) ( (x) * getResources().getDisplayMetrics().density );
                                }

                                params.y = (int) ( (y) * getResources().getDisplayMetrics().density );
                                // A fixed 300×250 dp box, so 600×500 px at density 2.0. It matches
                                // the iframe size forced into the ad HTML below.
                                params.width = (int) ( 300 * getResources().getDisplayMetrics().density );
                                params.height = (int) ( 250 * getResources().getDisplayMetrics().density );

                                // Pixel top of the ad, read by the scroll listener. It stays 0
                                // until the first layout pass after an ad is added.
                                adViewY = params.y;

                                adView.setLayoutParams( params );
                            }
                        } );
                    }

                    webView.evaluateJavascript( "getMenuStatus();", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue( String s ) {
                            // evaluateJavascript returns the JSON form of the result, so a JS
                            // boolean true arrives as the bare text true. Any other result,
                            // including "null", lets the ad show.
                            if ( s.equals( "true" ) )
                                return;

                            // Loads the adcode once and sets the widths and heights to report in our WebView instead of the default screen size
                            String adHtml = html.replace("<iframe ", "<iframe width='300' height='250' ");

                            adView.loadData( "<html><head></head><body style=\"margin:0;padding:0;\">" + adHtml + "</body></html>","text/html; charset=UTF-8",null );
                            adView.setVisibility( View.VISIBLE );
                            // Set only after the ad is really loaded. The scroll listener shows
                            // the ad again only while this is true, and adhide clears it.
                            shouldShowAd = true;
                            //tells our webview that "mpu" is displayed or not. used for css footer positioning
                            webView.loadUrl( "javascript:setMpuIsDisplayed(true)" );
                        }
                    } );
                }
            } );

        }

        @JavascriptInterface
        public void adhide() {
            // JavascriptInterface methods run on a background thread, so the view change is posted
            // to the UI thread.
            webView.post( new Runnable() {
                @Override
                public void run() {
                    adView.setVisibility( View.GONE );
                }
            } );

            shouldShowAd = false;
        }



        @JavascriptInterface
        public void startrecordaudio(){
            // Stops live playback so it doesn't play over the recording.
            jsInterface.streamstop();

            //ensures the user has given the permission for recording audio and write to external storage
            if ( ( ContextCompat.checkSelfPermission( MainActivity.this,Manifest.permission.RECORD_AUDIO ) == PackageManager.PERMISSION_GRANTED ) &&
                    ( ContextCompat.checkSelfPermission( MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED ) ) {

                //ensures the recorder is stopped and released
                try {
                    // On first use mRecorder is null and the exception is caught, so the same path
                    // covers a fresh start and a restart.
                    mRecorder.stop();
                    mRecorder.release();
                } catch ( Exception e ) {
                    e.printStackTrace();
                }

                //nullifies mROcorder to ensure it is removed from memory
                mRecorder = null;
                //initializes mRecorder for use
                mRecorder = new MediaRecorder();
                //sets the recorder to record from the devices microphone
                mRecorder.setAudioSource( MediaRecorder.AudioSource.MIC );
                //sets the recorder to output as a MPEG4 container
                mRecorder.setOutputFormat( MediaRecorder.OutputFormat.MPEG_4 );
                // 32 kbit/s at 44.1 kHz. MediaRecorder requires this order: source, then output
                // format, then encoder and file, all before prepare.
                mRecorder.setAudioEncodingBitRate( 32000 );
                mRecorder.setAudioSamplingRate( 44100 );

                //creates a new file on the external storage of the device in a folder named shoutout. This records the audio to that location for quick access
                File f = Environment.getExternalStorageDirectory();
                File file = new File( f.getAbsolutePath() + "/Shoutout" );
                if ( !file.exists() ) {
                    //if the shoutout directory does not exist, make it
                    file.mkdirs();
                }
                // sets the file to be saved to the .m4a file
                fileName = f.getAbsolutePath() + "/Shoutout/shoutout.m4a";
                //states the output file from the recorder, which is shouttout.m4a that was defined directly above
                mRecorder.setOutputFile( fileName );
                //sets the content as HE-AAC data
                mRecorder.setAudioEncoder( MediaRecorder.AudioEncoder.HE_AAC );

                //starts the recording of the audio piece
                try {
                    mRecorder.prepare();
                    mRecorder.start();
                    Log.d( TAG, "Audio recording started." );
                } catch ( IOException e ) {
                    e.printStackTrace();
                }

            } else {
                // checks for permissions if not granted requests a batch permission request ( write external storage permission is for saving the file without the need to ask for it. audio record permission is for recording audio )
                Log.d( TAG, "Audio recording permissions not granted yet. Requesting permissions." );
                // The result comes back to onRequestPermissionsResult with this request code, and
                // recording restarts from there.
                requestPermissions( new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.RECORD_AUDIO},
                        RECORD_AUDIO_REQUEST_CODE );
            }
        }

        @JavascriptInterface
        public void stoprecordaudio() {
            try {
                mRecorder.stop();
                mRecorder.release();
            } catch ( Exception e ) {
                e.printStackTrace();
            }

            // Dropped so the next start makes a new recorder.
            mRecorder = null;

        }

        @JavascriptInterface
        public void startplaylocalfile(){
            // releases the player of an earlier play, then starts playing the locally recorded track
            if ( mPlayer != null ) {
                mPlayer.release();
            }
            mPlayer = new MediaPlayer();
            try {
                mPlayer.setDataSource(fileName);
                mPlayer.prepare();
                mPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // states what to do when the audio piece has ended
            mPlayer.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                }
            } );
        }


        @JavascriptInterface
        public void stopplaylocalfile() {
            // ensures that the mplayer is stopped
            try {
                // Throws, and is caught, when nothing has been played yet and mPlayer is null.
                mPlayer.stop();
            } catch ( Exception e ) {
                e.printStackTrace();
            }

        }

        @JavascriptInterface
        public void audioupload( String endpoint, String stationCallsign, String playSessionId, String senderName ) {
            // creates a file variable for use later farther down this file
            File sourceFile = new File( Environment.getExternalStorageDirectory().getAbsolutePath()+"/Shoutout/shoutout.m4a" );

            try {
                // creates a multiparter object to start sending the information to the server chosen
                MultipartUtility u = new MultipartUtility( endpoint, "UTF-8" );
                // sends the stationCallSign, playSessionID and senderName to the server with their keys
                    u.addFormField( "stationCallsign", stationCallsign );
                    u.addFormField( "playSessionId", playSessionId );
                    u.addFormField( "senderName", senderName );
                // Sends the recorded M4a audio file to the server
                u.addFilePart( "file", sourceFile );
                // After all of the parts for the function is set-up, we send it to the server and log the response
                String response = u.finish();
                Log.i( TAG,"response = " + response );
                // after we send it and get response, we delete the file in the User's storage to free up space ( since it's not needed anymore )
                boolean deleted = sourceFile.delete();
                if ( deleted ) {
                    Log.i( TAG, "File deleted successfully." );
                }
            } catch ( IOException e ) {
                e.printStackTrace();
            }
        }


        @JavascriptInterface
        public void alarmcreate( String alarmInput ) {
            alarmManager = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );
            // the new times replace the alarms set before
            alarmcancel();

            SimpleDateFormat longdate = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss Z" );
            SimpleDateFormat ghour = new SimpleDateFormat( "HH" );
            SimpleDateFormat gmins = new SimpleDateFormat( "mm" );

            // Expects comma-separated entries in the longdate format. An entry that fails to parse
            // is logged and skipped, the others are still scheduled, and the index still advances,
            // so that entry's request code goes unused.
            for ( int i = 0; i < (alarmInput.split( "," ).length); i++ ) {
                try {
                    Date date = longdate.parse( alarmInput.split( "," )[i] );

                    // The input carries its own zone offset (Z), but hour and minute are formatted
                    // in the device's default zone. An entry at 07:30 +0000 on a device at +0100
                    // therefore rings at 08:30 local time.
                    int hour = Integer.valueOf( ghour.format( date ) );
                    int minute = Integer.valueOf( gmins.format( date ) );
                    Calendar day = Calendar.getInstance();
                    day.setTime( date );

                    Calendar calendar = Calendar.getInstance();
                    // Only the weekday of the parsed date is kept. The calendar stays in the
                    // current week and moves to that weekday, so the year, month and day in the
                    // input don't matter.
                    calendar.set( Calendar.DAY_OF_WEEK, day.get( Calendar.DAY_OF_WEEK ) );
                    calendar.set( Calendar.HOUR_OF_DAY, hour );
                    calendar.set( Calendar.MINUTE, minute );
                    calendar.set(Calendar.SECOND, 0);
                    // a time already past this week rings next week
                    if ( calendar.getTimeInMillis() < System.currentTimeMillis() ) {
                        calendar.add( Calendar.WEEK_OF_YEAR, 1 );
                    }

                    Intent intent = new Intent( getApplicationContext(), AlarmBroadcastReceiver.class );

                    // one pending intent for each time, so that each alarm is kept
                    PendingIntent alarmIntent = PendingIntent.getBroadcast( getApplicationContext(), 234324243 + i, intent, 0 );

                    // Only repeat the alarm if more than one time is set (otherwise this sets an exact alarm if repeating flag is not given)
                    if ( ( alarmInput.split( "," ).length > 1 ) ) {
                        alarmManager.setRepeating( AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 7 * AlarmManager.INTERVAL_DAY, alarmIntent );
                    } else {
                        alarmManager.setExact( AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent );
                    }

                } catch ( Exception e ) {
                    e.printStackTrace();
                }
            }


        }

        @JavascriptInterface
        public void alarmcancel() {
            alarmManager = (AlarmManager) getSystemService( Context.ALARM_SERVICE );

            Intent intent = new Intent( getApplicationContext(), AlarmBroadcastReceiver.class );

            // must match the pending intents used in alarmcreate, one for each time
            PendingIntent pendingIntent;
            // Walks request codes upward from the same base alarmcreate uses and stops at the
            // first one with no matching pending intent. FLAG_NO_CREATE makes the lookup return
            // null instead of creating one, so this only ever cancels alarms that exist. Codes
            // must therefore stay consecutive from the base for all of them to be found.
            for ( int i = 0; ( pendingIntent = PendingIntent.getBroadcast( getApplicationContext(), 234324243 + i,
                    intent, PendingIntent.FLAG_NO_CREATE ) ) != null; i++ ) {
                try {
                    alarmManager.cancel( pendingIntent );
                } catch ( Exception e ) {
                    Log.e( TAG, "AlarmManager update was not canceled. " + e.toString() );
                }
            }
        }
    }

    /**************
     *
     * Broadcast Receiver for Media Button Functionality
     *
     **************/
    private final BroadcastReceiver mediabuttonReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context, Intent intent ) {

            //finds the type of button that was pressed
            String message = intent.getStringExtra( "action" );
            // Intents without an action extra are ignored.
            if ( message == null ) return;

            //if message received is not null handle it accordingly. Use webview.post to ensure handling of messages from the background
            switch ( message ) {
                case "pause":
                    webView.post( new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl( "javascript:streamStop();" );
                        }
                    } );
                    break;
                case "play":
                    webView.post( new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl( "javascript:streamPlay();" );
                        }
                    } );
                    break;
                case "togglePlayPause":
                    // Toggle follows the service's playing flag and sends the page the opposite
                    // command.
                    if ( PlayerService.isPlaying ) {
                        webView.post( new Runnable() {
                            @Override
                            public void run() {
                                webView.loadUrl( "javascript:streamStop();" );
                            }
                        } );
                    } else {
                        webView.post( new Runnable() {
                            @Override
                            public void run() {
                                webView.loadUrl( "javascript:streamPlay();" );
                            }
                        } );
                    }
                    break;
                case "stop":
                    webView.post( new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl( "javascript:streamStop();" );
                        }
                    } );
                    break;
                //next and prev are not handled
                case "next":
                    break;
                case "prev":
                    break;
            }
        }
    };

    /**************
     *
     * Broadcast Receiver for the Player Services
     *
     **************/
    private final BroadcastReceiver playerserviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context, Intent intent ) {

            //switch the playerstates and action each time the player state has changed
                switch ( intent.getStringExtra( "PLAYERSERVICE_MESSAGE" ) ) {
                    case "playerstarted":
                        Log.e( TAG,"playerserviceReceiver message = " + intent.getStringExtra( "PLAYERSERVICE_MESSAGE" ) );
                        webView.loadUrl( "javascript:audioStartSuccess(\"success\")" );
                        break;
                    case "playerstopped":
                        Log.e( TAG,"playerserviceReceiver message = " + intent.getStringExtra( "PLAYERSERVICE_MESSAGE" ) );
                        // Marks the stop as intended before the page's stop callback runs; the
                        // error case sets it to false.
                        webView.loadUrl( "javascript:stream.intentionalStop=true; audioStopSuccess()" );
                        break;
                    case "playerended":
                        Log.e( TAG,"playerserviceReceiver message = " + intent.getStringExtra( "PLAYERSERVICE_MESSAGE" ) );
                        webView.loadUrl( "javascript:audioEndSuccess()" );
                        break;
                    // Logged only; the page is not told.
                    case "needs_restart":
                        Log.e( TAG,"playerserviceReceiver message = " + intent.getStringExtra( "PLAYERSERVICE_MESSAGE" ) );
                        break;
                    case "error":
                        Log.e( TAG,"playerserviceReceiver message = " + intent.getStringExtra( "PLAYERSERVICE_MESSAGE" ) );
                        webView.loadUrl( "javascript:stream.intentionalStop=false; audioStartError(\"error\")" );
                        break;
                }
        }
    };
}
