// Stand-in for the androidx.media3 player library (not served here): only what VideoLayer uses.
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.TextureView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.MediaSource;

import java.io.IOException;
import java.net.http.HttpTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * A player that decodes and draws nothing. prepare() requests the source's URL with one GET on a
 * background thread; a 2xx answer counts as a picture (READY, a 1280x720 video size, a first
 * frame), any other answer or an I/O failure as an error. Listeners hear it on the main looper.
 * Must be used on the main thread.
 */
public final class ExoPlayer implements Player {
    /** The size every picture is reported with. */
    private static final VideoSize PICTURE = new VideoSize(1280, 720);

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Player.Listener> listeners = new ArrayList<>();
    private MediaSource source;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private float volume = 1f;
    private TrackSelectionParameters parameters = new TrackSelectionParameters.Builder().build();
    private VideoSize videoSize = VideoSize.UNKNOWN;
    /** Bumped by stop, release, clearMediaItems and setMediaSource; a load reports while unchanged. */
    private int generation;

    private ExoPlayer() {}

    /** Builds an ExoPlayer. */
    public static final class Builder {
        public Builder(Context context) {}

        /** The stand-in buffers nothing, so the load control is not kept. */
        public Builder setLoadControl(DefaultLoadControl loadControl) { return this; }

        public ExoPlayer build() { return new ExoPlayer(); }
    }

    public void addListener(Player.Listener listener) { listeners.add(listener); }

    /** No statistics are ever reported. */
    public void addAnalyticsListener(AnalyticsListener listener) {}

    public void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {}
    public void setVideoSurfaceView(SurfaceView surfaceView) {}
    public void setVideoTextureView(TextureView textureView) {}

    public TrackSelectionParameters getTrackSelectionParameters() { return parameters; }
    public void setTrackSelectionParameters(TrackSelectionParameters parameters) {
        this.parameters = parameters;
    }

    public void setMediaSource(MediaSource mediaSource) {
        generation++;
        source = mediaSource;
    }

    /** Loads the media source if the player is idle (as it is after stop() or an error). */
    public void prepare() {
        if (state != STATE_IDLE || source == null) return;
        state = STATE_BUFFERING;
        int gen = generation;
        MediaSource s = source;
        // Listeners hear it from the main looper, so only after the caller has returned.
        main.post(() -> report(gen, l -> l.onPlaybackStateChanged(STATE_BUFFERING)));
        Thread t = new Thread(() -> load(gen, s), "ExoPlayer stand-in load");
        t.setDaemon(true);
        t.start();
    }

    /** Background thread: one GET, then the outcome is posted to the main looper. */
    private void load(int gen, MediaSource s) {
        PlaybackException error = null;
        try {
            int code = s.dataSourceFactory.open(s.mediaItem.localConfiguration.uri);
            if (code < 200 || code > 299)
                error = new PlaybackException("Source error",
                        new HttpDataSource.InvalidResponseCodeException(code),
                        PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS);
        } catch (IOException | InterruptedException e) {
            error = new PlaybackException("Source error", e, e instanceof HttpTimeoutException
                    ? PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
                    : PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
        } catch (IllegalArgumentException e) {   // a URL the HTTP client cannot request
            error = new PlaybackException("Source error", e, PlaybackException.ERROR_CODE_IO_UNSPECIFIED);
        }
        PlaybackException failure = error;
        main.post(() -> {
            if (gen != generation) return;
            if (failure != null) {
                state = STATE_IDLE;
                report(gen, l -> l.onPlaybackStateChanged(STATE_IDLE));
                report(gen, l -> l.onPlayerError(failure));
                return;
            }
            state = STATE_READY;
            videoSize = PICTURE;
            report(gen, l -> l.onPlaybackStateChanged(STATE_READY));
            report(gen, l -> l.onVideoSizeChanged(PICTURE));
            report(gen, Player.Listener::onRenderedFirstFrame);
        });
    }

    /** Calls the listeners while gen is current, so a listener that stops the player ends the report. */
    private void report(int gen, Consumer<Player.Listener> event) {
        for (Player.Listener l : new ArrayList<>(listeners)) if (gen == generation) event.accept(l);
    }

    /** Drops what a running load would still report; no state callback is sent. */
    public void stop() {
        generation++;
        state = STATE_IDLE;
    }

    public void release() {
        stop();
        source = null;
        listeners.clear();
    }

    public void clearMediaItems() {
        generation++;
        source = null;
    }

    /** There is no position to move. */
    public void seekToDefaultPosition() {}

    public void setPlayWhenReady(boolean playWhenReady) { this.playWhenReady = playWhenReady; }
    public boolean getPlayWhenReady() { return playWhenReady; }

    public void setVolume(float volume) { this.volume = volume; }
    public float getVolume() { return volume; }

    public int getPlaybackState() { return state; }
    public boolean isPlaying() { return state == STATE_READY && playWhenReady; }

    public Tracks getCurrentTracks() { return Tracks.EMPTY; }
    public CueGroup getCurrentCues() { return CueGroup.EMPTY_TIME_ZERO; }
    public VideoSize getVideoSize() { return videoSize; }

    public Format getVideoFormat() { return null; }
    public Format getAudioFormat() { return null; }
    public DecoderCounters getVideoDecoderCounters() { return null; }

    public long getTotalBufferedDuration() { return 0; }
    public boolean isCurrentMediaItemLive() { return false; }
    /** Only asked while live, which the stand-in never is; the library answers C.TIME_UNSET then. */
    public long getCurrentLiveOffset() { return Long.MIN_VALUE + 1; }
}
