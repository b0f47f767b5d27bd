// Stand-in for the androidx.media3 player library (not served here): only what VideoLayer uses.
package androidx.media3.common;

/** Player states and the listener a player reports to. */
public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    /** Player events; every method is optional. */
    interface Listener {
        default void onPlaybackStateChanged(int playbackState) {}
        default void onTracksChanged(Tracks tracks) {}
        default void onCues(androidx.media3.common.text.CueGroup cueGroup) {}
        default void onRenderedFirstFrame() {}
        default void onVideoSizeChanged(VideoSize videoSize) {}
        default void onPlayerError(PlaybackException error) {}
    }
}
