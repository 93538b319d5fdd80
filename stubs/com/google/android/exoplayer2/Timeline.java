// Stand-in for ExoPlayer 2.8, which no registry here serves: only what PlayerService calls.
package com.google.android.exoplayer2;

public abstract class Timeline {
}
