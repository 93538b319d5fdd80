// Stand-in for ExoPlayer 2.8, which no registry here serves: only what PlayerService calls.
// The playing is handed on to the platform's android.media.MediaPlayer.
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements ExoPlayer {

    private final Context context;
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    // like ExoPlayer, listeners hear of events on the main looper, after the call that caused them
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<ExoPlayer.EventListener> listeners = new CopyOnWriteArrayList<>();
    private boolean playWhenReady;
    private boolean prepared;
    private long pendingSeekMs = -1;

    SimpleExoPlayer(Context context) {
        this.context = context;
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (pendingSeekMs >= 0) {
                    mediaPlayer.seekTo((int) pendingSeekMs);
                    pendingSeekMs = -1;
                }
                if (playWhenReady) {
                    mediaPlayer.start();
                }
                notifyState(STATE_READY);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                notifyState(STATE_ENDED);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail(new Exception("MediaPlayer error " + what + ", " + extra));
                return true;
            }
        });
    }

    public void prepare(MediaSource mediaSource) {
        // Only an ExtractorMediaSource is accepted: any other source throws ClassCastException
        // here, outside the try. The factory cast below is inside the try, so a factory other than
        // DefaultDataSourceFactory is reported as a player error instead. ExoPlayer itself
        // prepares any MediaSource.
        ExtractorMediaSource source = (ExtractorMediaSource) mediaSource;
        try {
            mediaPlayer.setDataSource(context, source.uri, Collections.singletonMap("User-Agent",
                    ((DefaultDataSourceFactory) source.dataSourceFactory).userAgent));
            mediaPlayer.prepareAsync();
            notifyState(STATE_BUFFERING);
        } catch (Exception e) {
            fail(e);
        }
    }

    public void addListener(ExoPlayer.EventListener listener) {
        listeners.add(listener);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (prepared) {
            if (playWhenReady) {
                mediaPlayer.start();
            } else if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void seekTo(long positionMs) {
        if (prepared) {
            mediaPlayer.seekTo((int) positionMs);
        } else {
            pendingSeekMs = positionMs;
        }
    }

    public void release() {
        prepared = false;
        listeners.clear();
        mediaPlayer.release();
    }

    private void fail(final Exception cause) {
        prepared = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ExoPlayer.EventListener listener : listeners) {
                    listener.onPlayerError(new ExoPlaybackException(cause));
                }
            }
        });
        notifyState(STATE_IDLE);
    }

    private void notifyState(final int state) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ExoPlayer.EventListener listener : listeners) {
                    listener.onPlayerStateChanged(playWhenReady, state);
                }
            }
        });
    }
}
