/*
 * Plays one live or on-demand stream at a time in a native ExoPlayer layer under the web UI, and
 * reports what happens to the page as "player" events. The layer stacks the picture surface, a
 * black shutter and a caption view inside a FrameLayout added to the given root. play() builds
 * HTTP headers, picks DASH or HLS from the URL's extension and restarts the player; stop() clears
 * the token so later events are dropped. Player callbacks drive the shutter, aspect ratio, stall
 * notices and error recovery, where reconnects wait longer each time and are capped per two-minute
 * window. All timers share one main-looper Handler, and play(), stop() and release() cancel
 * whatever it still holds.
 */
package com.tornelin.tv;

import android.app.Activity;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.hls.playlist.DefaultHlsPlaylistTracker;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistTracker;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.SubtitleView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Native video layer: ExoPlayer rendering into a TextureView or SurfaceView,
 * a black shutter that hides the picture until a channel's first frame, and a
 * caption overlay. Player events are reported to the web UI through
 * {@link Events}.
 */
final class VideoLayer implements Player.Listener {
  private static final String TAG = "TorneLin";
  /** Target durations the HLS playlist tracker waits before declaring a playlist stuck. */
  private static final double PLAYLIST_STUCK_COEFFICIENT = 6.0;
  private static final int LOAD_RETRIES = 6;     // minimum load retry count

  /**
   * Built once in the constructor and reused for every channel; play() only swaps its media
   * source.
   */
  private final ExoPlayer player;
  private final FrameLayout view;
  /**
   * Holds the picture surface and letterboxes it to the video's aspect ratio (FIT mode) inside
   * view.
   */
  private final AspectRatioFrameLayout frame;
  private final View texture;        // TextureView or SurfaceView
  private final View shutter;
  private final SubtitleView subtitles;
  /**
   * Hosts the stallNotice, healthy and reconnect runnables, so removeCallbacksAndMessages(null)
   * cancels all three kinds at once.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Identifies the current play request; -1 means none, and sendData drops every event while it is
   * negative. Reconnect lambdas capture it and do nothing once play or stop has changed it.
   */
  private int token = -1;
  private boolean started;           // current item has reached the ready state at least once
  /**
   * Automatic reconnects in the current window; reset by play(), by healthy, and by onPlayerError
   * when the window has expired.
   */
  private int recoveries;
  private long recoveryWindowStart;  // elapsedRealtime ms when the current recovery window began
  /**
   * True while the page has been told "stall on"; clearStall sends the matching "off".
   */
  private boolean stalled;
  /**
   * Posted STALL_NOTICE_MS after mid-stream buffering begins; reaching the ready state removes it
   * first, so short rebuffers never count as stalls.
   */
  private final Runnable stallNotice = () -> {
    stalled = true;
    this.stallCount++;
    send("stall", "on", true);
  };
  /**
   * Posted HEALTHY_AFTER_MS after each ready state; if no buffering or error removes it first, the
   * reconnect budget starts over.
   */
  private final Runnable healthy = () -> recoveries = 0;
  private final Activity activity;
  private final Events events;
  private final String defaultUA;
  private static final long STALL_NOTICE_MS = 3500L;   // buffering shorter than this shows no notice
  private static final int BUFFER_BYTES = 32 * 1024 * 1024;
  private static final int MIN_BUFFER_MS = 15_000;
  private static final int MAX_BUFFER_MS = 30_000;
  private static final long HEALTHY_AFTER_MS = 60_000L;
  private static final long RECOVERY_WINDOW_MS = 120_000L;
  private static final int MAX_RECOVERIES = 5;

  // Diagnostics: lifetime counters since process start; the panel shows both
  // these and what ExoPlayer reports right now.
  private int channelsStarted;
  private int stallCount;
  private int errorCount;
  private long droppedFrames;
  private long bitrateEstimate;
  private String videoDecoder = "none yet";
  private String audioDecoder = "none yet";
  private String lastError = "none";

  /**
   * Feeds the lifetime diagnostics: dropped frames add up across channels, while decoder names and
   * bandwidth keep only the latest report.
   */
  private final AnalyticsListener stats = new AnalyticsListener() {
    @Override public void onVideoDecoderInitialized(EventTime t, String name, long init, long took) {
      videoDecoder = name + " (started in " + took + " ms)";
    }
    @Override public void onAudioDecoderInitialized(EventTime t, String name, long init, long took) {
      audioDecoder = name;
    }
    @Override public void onDroppedVideoFrames(EventTime t, int count, long elapsedMs) {
      droppedFrames += count;
    }
    @Override public void onBandwidthEstimate(EventTime t, int total, long elapsed, long bps) {
      // Bits per second; describe() divides by 1000 for kbps.
      bitrateEstimate = bps;
    }
  };

  /**
   * Renders on a TextureView.
   */
  VideoLayer(Activity activity, FrameLayout root, Events events, String defaultUA) {
    this(activity, root, events, defaultUA, false);
  }

  /**
   * @param useSurfaceView true to render on a SurfaceView instead of the
   *        default TextureView.
   */
  VideoLayer(Activity activity, FrameLayout root, Events events, String defaultUA,
             boolean useSurfaceView) {
    this.activity = activity;
    this.events = events;
    this.defaultUA = defaultUA;
    // Keep 15-30 s buffered, capped at BUFFER_BYTES; the byte target is not
    // overridden by the time thresholds.
    DefaultLoadControl load = new DefaultLoadControl.Builder()
        .setBufferDurationsMs(MIN_BUFFER_MS, MAX_BUFFER_MS,
            DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS,
            DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS)
        .setTargetBufferBytes(BUFFER_BYTES)
        .setPrioritizeTimeOverSizeThresholds(false)
        .build();
    // The load control must be set on the builder; it cannot be changed after the player is built.
    player = new ExoPlayer.Builder(activity).setLoadControl(load).build();
    // The true argument lets the player handle audio focus itself.
    player.setAudioAttributes(new AudioAttributes.Builder()
        .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true);
    player.addListener(this);
    player.addAnalyticsListener(stats);

    view = new FrameLayout(activity);
    view.setBackgroundColor(0xFF000000);
    // The web UI owns all interaction; a focusable native view would take
    // d-pad keys before the web page sees them.
    view.setFocusable(false);
    frame = new AspectRatioFrameLayout(activity);
    frame.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
    // One concrete view serves as the surface; the field keeps it as a plain View, and the cast at
    // attach time relies on this choice.
    texture = useSurfaceView ? new SurfaceView(activity) : new TextureView(activity);
    // -1 is MATCH_PARENT in both dimensions.
    frame.addView(texture, new FrameLayout.LayoutParams(-1, -1));
    view.addView(frame, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
    // Shutter: opaque while idle; dropped on the first rendered frame.
    shutter = new View(activity);
    shutter.setBackgroundColor(0xFF000000);
    // Children draw in insertion order, so the shutter covers the picture and the captions sit
    // above both.
    view.addView(shutter, new FrameLayout.LayoutParams(-1, -1));
    // Captions are drawn natively on top of the picture.
    subtitles = new SubtitleView(activity);
    subtitles.setStyle(new CaptionStyleCompat(
        0xFFFFFFFF, 0xEE000000, 0, CaptionStyleCompat.EDGE_TYPE_NONE,
        0xFFFFFFFF, Typeface.MONOSPACE));
    // Ignores font sizes carried in the stream so every channel's captions keep the same style.
    subtitles.setApplyEmbeddedFontSizes(false);
    view.addView(subtitles, new FrameLayout.LayoutParams(-1, -1));
    if (useSurfaceView) player.setVideoSurfaceView((SurfaceView) texture);
    else player.setVideoTextureView((TextureView) texture);
    // Fills the root until setRect() gives it a position and size.
    root.addView(view, new FrameLayout.LayoutParams(-1, -1));
  }

  /**
   * Each call reuses the player: it cancels pending timers, resets per-channel state, builds a
   * fresh data source and media source, and restarts playback with token as the tag for every
   * event that follows.
   */
  void play(int token, String url, String referer, String userAgent) {
    this.token = token;
    started = false;
    recoveries = 0;
    // A new channel is not a retry: drop the old one's pending recovery timer.
    ui.removeCallbacksAndMessages(null);
    clearStall();
    Map<String, String> headers = new java.util.HashMap<>();
    if (referer != null && !referer.isEmpty()) {
      headers.put("Referer", referer);
      // Origin is the referer's scheme and authority.
      try {
        java.net.URL refUrl = new java.net.URL(referer);
        // getAuthority keeps any port. A malformed referer leaves out Origin but still sends
        // Referer.
        headers.put("Origin", refUrl.getProtocol() + "://" + refUrl.getAuthority());
      } catch (Exception ignored) {}
    }
    // Falls back to defaultUA when no agent is given; redirects may switch between http and https.
    // Connect and read timeouts are 12 s and 20 s.
    DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
        .setUserAgent(userAgent != null && !userAgent.isEmpty() ? userAgent : defaultUA)
        .setAllowCrossProtocolRedirects(true)
        .setConnectTimeoutMs(12_000).setReadTimeoutMs(20_000)
        .setDefaultRequestProperties(headers);
    // Null when the path has no known extension, which sends the URL down the HLS branch.
    String mime = mimeFor(url);
    MediaItem.Builder mb = new MediaItem.Builder().setUri(Uri.parse(url)).setMimeType(mime);
    // One policy for both source types, so manifest and segment loads get at least LOAD_RETRIES
    // attempts.
    DefaultLoadErrorHandlingPolicy policy = new DefaultLoadErrorHandlingPolicy(LOAD_RETRIES);
    MediaSource source;
    if ("application/dash+xml".equals(mime)) {
      source = new DefaultMediaSourceFactory(http)
          .setLoadErrorHandlingPolicy(policy)
          .createMediaSource(mb.build());
    } else {
      // Everything that is not DASH is played as HLS.
      source = new HlsMediaSource.Factory(http)
          .setLoadErrorHandlingPolicy(policy)
          .setPlaylistTrackerFactory((dataSourceFactory, errorPolicy, parserFactory) ->
              new DefaultHlsPlaylistTracker(dataSourceFactory, errorPolicy, parserFactory,
                  PLAYLIST_STUCK_COEFFICIENT))
          .createMediaSource(mb.build());
    }
    // Hides the previous channel's last frame until onRenderedFirstFrame drops the shutter again.
    shutter.setVisibility(View.VISIBLE);
    // Start the new channel without old cues and with automatic audio selection.
    subtitles.setCues(java.util.Collections.emptyList());
    // An audio override from nextAudio points at the old stream's track group, so it is cleared;
    // caption settings are kept across channels.
    player.setTrackSelectionParameters(player.getTrackSelectionParameters()
        .buildUpon().clearOverridesOfType(C.TRACK_TYPE_AUDIO).build());
    // Stops the old source before the new one is set and prepared.
    player.stop();
    player.setMediaSource(source);
    player.prepare();
    player.setPlayWhenReady(true);
  }

  /**
   * Clears the token first, so the "stall off" that clearStall may try to send is dropped by
   * sendData.
   */
  void stop() {
    token = -1;
    ui.removeCallbacksAndMessages(null);
    clearStall();
    shutter.setVisibility(View.VISIBLE);
    player.stop();
    // Leaves the player idle with no item, so a later reconnect has nothing to prepare.
    player.clearMediaItems();
  }

  /** The view the picture is rendered into. */
  View pictureView() { return texture; }

  void setVolume(float level) {
    // Clamps to the player's 0..1 range: 1.5 becomes 1 and -0.2 becomes 0.
    player.setVolume(Math.max(0f, Math.min(1f, level)));
  }

  /**
   * Changes only text-track parameters; they stay on the player, so the choice carries over to
   * later channels.
   */
  void setCaptions(boolean on) {
    // Prefer captions in the device language, accepting untagged ones.
    TrackSelectionParameters.Builder params = player.getTrackSelectionParameters().buildUpon()
        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !on)
        .setPreferredTextLanguage(java.util.Locale.getDefault().getLanguage())
        .setSelectUndeterminedTextLanguage(true);
    player.setTrackSelectionParameters(params.build());
    // Empties the overlay now rather than leaving the last cue showing until the player sends new
    // cues.
    if (!on) subtitles.setCues(java.util.Collections.emptyList());
  }

  /** Switches to the next supported audio track and reports count, index and label. */
  void nextAudio() {
    // Only supported audio groups are candidates, so an unplayable language is never chosen.
    List<Tracks.Group> audio = new ArrayList<>();
    for (Tracks.Group g : player.getCurrentTracks().getGroups())
      if (g.getType() == C.TRACK_TYPE_AUDIO && g.isSupported()) audio.add(g);
    JSONObject data = new JSONObject();
    try {
      data.put("count", audio.size());
      if (audio.size() > 1) {
        // Stays 0 when no group is selected, so the switch goes to index 1. With three groups and
        // index 2 selected, next is (2+1) % 3 = 0.
        int current = 0;
        for (int i = 0; i < audio.size(); i++)
          if (audio.get(i).isSelected()) current = i;
        int next = (current + 1) % audio.size();
        Tracks.Group lang = audio.get(next);
        // Selects track 0 of the group; setOverrideForType replaces any earlier audio override.
        player.setTrackSelectionParameters(player.getTrackSelectionParameters()
            .buildUpon().setOverrideForType(new TrackSelectionOverride(lang.getMediaTrackGroup(), 0))
            .build());
        data.put("index", next).put("label", audioLabel(lang.getTrackFormat(0), next));
      }
      // With one or no group only "count" is sent and nothing changes.
      sendData("audio", data);
    } catch (Exception ignored) {}
  }

  /**
   * Prefers the stream's label, then the English name of its language ("fr" gives "FRENCH"),
   * skipping "und"; otherwise a 1-based number, so index 1 gives "AUDIO 2".
   */
  private static String audioLabel(Format f, int index) {
    if (f.label != null && !f.label.isEmpty()) return f.label.toUpperCase(Locale.US);
    if (f.language != null && !f.language.isEmpty() && !"und".equals(f.language)) {
      String name = new java.util.Locale(f.language).getDisplayLanguage(java.util.Locale.US);
      if (!name.isEmpty()) return name.toUpperCase(Locale.US);
    }
    return "AUDIO " + (index + 1);
  }

  /**
   * Places the layer inside root with margins, in pixels. A zero or negative size is ignored, so
   * hiding the web placeholder leaves the layer where it was.
   */
  void setRect(int x, int y, int w, int h) {
    if (w <= 0 || h <= 0) return;     // hidden: keep the current layout
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
    lp.leftMargin = x; lp.topMargin = y;
    view.setLayoutParams(lp);
    // Re-measure after the view size settles.
    texture.post(frame::requestLayout);
    // Apply the current aspect ratio right away instead of waiting for a size event.
    VideoSize vf = player.getVideoSize();
    // Includes the pixel aspect: 1440x1080 with a ratio of 4/3 gives 1920/1080, about 1.78.
    if (vf.height > 0) frame.setAspectRatio(vf.width * vf.pixelWidthHeightRatio / vf.height);
  }

  /**
   * Cancels the Handler first so no reconnect runs against a released player; the view stays in
   * root.
   */
  void release() {
    ui.removeCallbacksAndMessages(null);
    player.release();
  }

  /** Live diagnostics for the panel: what the player layer knows right now. */
  String describe() {
    StringBuilder b = new StringBuilder();
    // Indexed by the Player.STATE_* values 1 to 4; index 0 is a placeholder, and any other value
    // is printed raw.
    String[] states = { "?", "idle", "buffering", "ready", "ended" };
    int st = player.getPlaybackState();
    b.append("state: ").append(st >= 0 && st < states.length ? states[st] : st)
     .append(player.isPlaying() ? ", playing" : ", not playing")
     .append(stalled ? ", stalled (WEAK SIGNAL)" : "").append('\n');
    b.append("ExoPlayer: ").append("1.4.1").append('\n');
    b.append("video format: ").append(fmt(player.getVideoFormat())).append('\n');
    b.append("audio format: ").append(fmt(player.getAudioFormat())).append('\n');
    b.append("video decoder: ").append(videoDecoder).append('\n');
    b.append("audio decoder: ").append(audioDecoder).append('\n');
    VideoSize vs = player.getVideoSize();
    b.append("picture: ").append(vs.width).append('x').append(vs.height)
     .append(", shown in ").append(texture.getWidth()).append('x').append(texture.getHeight())
     .append(" (layer ").append(view.getWidth()).append('x').append(view.getHeight())
     .append(")\n");
    // Null while no video decoder is enabled, and then the per-channel line is left out.
    DecoderCounters vc = player.getVideoDecoderCounters();
    if (vc != null) {
      // Syncs counters written on the playback thread before they are read here.
      vc.ensureUpdated();
      b.append("this channel: ").append(vc.renderedOutputBufferCount).append(" frames shown, ")
       .append(vc.droppedBufferCount).append(" dropped (most in a row ")
       .append(vc.maxConsecutiveDroppedBufferCount).append("), ")
       .append(vc.skippedOutputBufferCount).append(" skipped, ")
       .append(vc.droppedToKeyframeCount).append(" jumps to a keyframe\n");
    }
    b.append("since start: ").append(channelsStarted).append(" channels played, ")
     .append(droppedFrames).append(" frames dropped, ")
     .append(stallCount).append(" stalls, ").append(errorCount).append(" errors\n");
    b.append("last error: ").append(lastError).append('\n');
    b.append("buffered ahead: ").append(player.getTotalBufferedDuration()).append(" ms");
    b.append(", live offset ").append(player.isCurrentMediaItemLive()
        ? player.getCurrentLiveOffset() + " ms" : "not live").append('\n');
    b.append("bandwidth estimate: ").append(bitrateEstimate / 1000).append(" kbps\n");

    // Every track of the current window, with selection and support state.
    b.append("tracks:\n");
    StringBuilder tr = new StringBuilder();
    for (Tracks.Group g : player.getCurrentTracks().getGroups()) {
      String type;
      if (g.getType() == C.TRACK_TYPE_VIDEO) type = "video";
      else if (g.getType() == C.TRACK_TYPE_AUDIO) type = "audio";
      else if (g.getType() == C.TRACK_TYPE_TEXT) type = "text";
      else type = "type " + g.getType();
      for (int i = 0; i < g.length; i++) {
        tr.append("  ").append(type)
          .append(g.isTrackSelected(i) ? " [on] " : " ")
          .append(g.isTrackSupported(i) ? "" : "[can't play] ")
          .append(fmt(g.getTrackFormat(i))).append('\n');
      }
    }
    // Tracks are collected separately so an empty list prints "none".
    b.append(tr.length() == 0 ? "  none\n" : tr);
    // Captions count as on unless the text type is disabled, which setCaptions(false) does.
    boolean capsOff = player.getTrackSelectionParameters()
        .disabledTrackTypes.contains(C.TRACK_TYPE_TEXT);
    b.append("captions: ").append(capsOff ? "off" : "on")
     .append(", cues now ").append(player.getCurrentCues().cues.size())
     .append('\n');
    b.append("volume: ").append(Math.round(player.getVolume() * 100)).append("%\n");
    return b.toString();
  }

  /**
   * Appends each field only when it is set. A 1080p H.264 video might read "video/avc
   * (avc1.640028) 1920x1080 25.00 fps 5000 kbps".
   */
  private static String fmt(Format f) {
    if (f == null) return "none";
    StringBuilder s = new StringBuilder().append(f.sampleMimeType);
    if (f.codecs != null) s.append(" (").append(f.codecs).append(')');
    if (f.width > 0) s.append(' ').append(f.width).append('x').append(f.height);
    if (f.frameRate > 0) s.append(String.format(Locale.US, " %.2f fps", f.frameRate));
    if (f.colorInfo != null) s.append(' ').append(f.colorInfo);
    if (f.channelCount > 0) s.append(' ').append(f.channelCount).append(" ch");
    if (f.sampleRate > 0) s.append(' ').append(f.sampleRate).append(" Hz");
    if (f.bitrate > 0) s.append(' ').append(f.bitrate / 1000).append(" kbps");
    if (f.language != null) s.append(" lang ").append(f.language);
    if (f.label != null) s.append(" \"").append(f.label).append('"');
    return s.toString();
  }

  // Player.Listener.

  @Override public void onPlaybackStateChanged(int state) {
    // Only the ready state with play-when-ready counts as playing; a paused ready player neither
    // clears stalls nor restarts the healthy timer.
    if (state == Player.STATE_READY && player.getPlayWhenReady()) {
      clearStall();
      ui.removeCallbacks(healthy);
      ui.postDelayed(healthy, HEALTHY_AFTER_MS);
      // "playing" goes out once per play() call, on the first ready state, and channelsStarted
      // counts it.
      if (!started) {
        started = true;
        channelsStarted++;
        send("playing", null, null);
      }
    } else if (state == Player.STATE_BUFFERING && started) {
      // Re-buffering mid-stream; only report a stall if it lasts.
      ui.removeCallbacks(healthy);
      // Re-posting restarts the 3.5 s clock on each new rebuffer. Buffering before the first start
      // never posts a notice.
      ui.removeCallbacks(stallNotice);
      ui.postDelayed(stallNotice, STALL_NOTICE_MS);
    }
  }

  /**
   * Logs only the first format of each text group.
   */
  @Override public void onTracksChanged(Tracks tracks) {
    // Logs the text tracks and whether each is selected.
    StringBuilder sb = new StringBuilder();
    for (Tracks.Group g : tracks.getGroups()) {
      if (g.getType() != C.TRACK_TYPE_TEXT) continue;
      sb.append(g.getTrackFormat(0).sampleMimeType).append(g.isSelected() ? "(on) " : "(off) ");
    }
    android.util.Log.d(TAG, "text tracks: " + (sb.length() == 0 ? "none" : sb));
  }

  @Override public void onCues(CueGroup cueGroup) {
    // Cues from the player go to the native overlay.
    subtitles.setCues(cueGroup.cues);
  }

  @Override public void onRenderedFirstFrame() {
    // Fires for each new stream's first frame after play() showed the shutter again.
    shutter.setVisibility(View.GONE);
  }

  @Override
  public void onVideoSizeChanged(VideoSize size) {
    // A zero height skips the ratio update, but the size is still reported.
    if (size.height > 0)
      frame.setAspectRatio(size.width * size.pixelWidthHeightRatio / size.height);
    try {
      sendData("size", new JSONObject().put("width", size.width).put("height", size.height));
    } catch (Exception ignored) {}
  }

  @Override
  public void onPlayerError(PlaybackException error) {
    android.util.Log.w(TAG, "playback error " + error.getErrorCodeName()
        + " (token " + token + ", " + (started ? "playing" : "starting") + ")", error);
    // Counts every error, including those later recovered.
    errorCount++;
    lastError = error.getErrorCodeName() + " (" + reason(error) + ") "
        + (started ? "while playing" : "while starting");
    // Rejoins at once, without using the reconnect budget.
    if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
      // Fell behind the live window: rejoin at the live edge.
      reconnect();
      return;
    }
    if (shouldRecover(error)) {
      long now = SystemClock.elapsedRealtime();
      // Starts a new window when none is open or the last began more than 120 s ago. For errors at
      // 0 s, 30 s and 150 s, the third resets the count to 0, then raises it to 1.
      if (recoveries == 0 || now - recoveryWindowStart > RECOVERY_WINDOW_MS) {
        recoveries = 0;
        recoveryWindowStart = now;
      }
      if (recoveries < MAX_RECOVERIES) {
        recoveries++;
        ui.removeCallbacks(healthy);
        ui.removeCallbacks(stallNotice);
        // A mid-stream error shows the stall notice at once, without waiting for STALL_NOTICE_MS.
        if (started && !stalled) { stalled = true; send("stall", "on", true); }
        final int gen = token;
        // With 4 reconnects done, 1000 * 4 * 4 = 16000, so the wait is capped at 8000 ms.
        final long wait = Math.min(8_000L, 1_000L * recoveries * recoveries); // 1s, 4s, then 8s
        ui.postDelayed(() -> { if (gen == token) reconnect(); }, wait);
        return;
      }
    }
    // Reached when the error is not retried or the budget of MAX_RECOVERIES is spent.
    send("failed", "reason", reason(error));
  }

  /** Re-prepares the current media item at its default position. */
  private void reconnect() {
    player.seekToDefaultPosition();
    player.prepare();
    player.setPlayWhenReady(true);
  }

  /** HTTP status anywhere in the error chain (0 = not an HTTP-layer failure). */
  private static int httpStatus(PlaybackException error) {
    for (Throwable t = error.getCause(); t != null; t = t.getCause())
      if (t instanceof HttpDataSource.InvalidResponseCodeException)
        return ((HttpDataSource.InvalidResponseCodeException) t).responseCode;
    return 0;
  }

  private boolean shouldRecover(PlaybackException error) {
    // HTTP 401/403: the request is refused; retrying will not change that.
    int http = httpStatus(error);
    if (http == 401 || http == 403) return false;
    // PlaybackException groups codes by thousands; 4xxx, 5xxx and 6xxx are decoding, audio track
    // and DRM, so 4001 gives kind 4 and no retry.
    int kind = error.errorCode / 1000;
    // Decoding, audio track and DRM errors are not retried.
    if (kind >= 4 && kind <= 6) return false;
    // After the first start, every other kind (I/O, parsing, miscellaneous) is retried within the
    // budget.
    if (started) return true;
    // Before the first start, retry I/O errors once.
    return (error.errorCode == PlaybackException.ERROR_CODE_IO_UNSPECIFIED
        || error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
        || error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT)
        && recoveries == 0;
  }

  /**
   * Always cancels a pending notice, but sends "off" only when "on" was sent.
   */
  private void clearStall() {
    ui.removeCallbacks(stallNotice);
    if (stalled) {
      stalled = false;
      send("stall", "on", false);
    }
  }

  /**
   * A null key sends only type and token.
   */
  private void send(String type, String key, Object value) {
    try {
      JSONObject data = new JSONObject();
      if (key != null) data.put(key, value);
      sendData(type, data);
    } catch (Exception ignored) {}
  }

  /**
   * Adds type and token to the given object itself before passing it to the listener under the
   * "player" category.
   */
  private void sendData(String type, JSONObject data) {
    if (token < 0) return;
    try { events.emit("player", data.put("type", type).put("token", token)); }
    catch (Exception ignored) {}
  }

  /**
   * Looks only at the path, so a query string does not hide the extension, and matching ignores
   * case: ".M3U8" counts as HLS.
   */
  private static String mimeFor(String url) {
    String path = android.net.Uri.parse(url).getPath();
    String ext = path == null ? "" : path.toLowerCase(java.util.Locale.US);
    if (ext.endsWith(".mpd")) return MimeTypes.APPLICATION_MPD;
    if (ext.endsWith(".m3u8") || ext.endsWith(".m3u")) return MimeTypes.APPLICATION_M3U8;
    return null;
  }

  /**
   * Checks the HTTP status first, then the first recognised cause in the chain, then the error
   * code.
   */
  private static String reason(PlaybackException error) {
    int http = httpStatus(error);
    if (http > 0) {
      if (http == 401 || http == 403) return "ACCESS DENIED (HTTP " + http + ") - LIKELY GEO-BLOCKED";
      if (http == 404 || http == 410) return "STREAM NOT FOUND (HTTP " + http + ")";
      return http >= 500 ? "SOURCE SERVER ERROR (HTTP " + http + ")" : "SOURCE ERROR (HTTP " + http + ")";
    }
    for (Throwable cause = error.getCause(); cause != null; cause = cause.getCause()) {
      if (cause instanceof OutOfMemoryError) return "PLAYER RAN OUT OF MEMORY";
      if (cause instanceof java.net.UnknownHostException) return "SERVER NOT FOUND";
      if (cause instanceof java.net.SocketTimeoutException) return "SOURCE TIMED OUT";
      if (cause instanceof HlsPlaylistTracker.PlaylistStuckException) return "STREAM STOPPED UPDATING";
      if (cause instanceof HlsPlaylistTracker.PlaylistResetException) return "STREAM RESTARTED UNEXPECTEDLY";
      if (cause instanceof java.io.EOFException || cause instanceof java.net.SocketException)
        return "CONNECTION DROPPED";
    }
    return switch (error.errorCode) {
      case PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
           PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED,
           PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
           PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED -> "STREAM IS EMPTY OR INVALID";
      case PlaybackException.ERROR_CODE_IO_UNSPECIFIED -> "LOST CONTACT WITH THE STREAM";
      case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED -> "SOURCE NOT RESPONDING";
      case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> "SOURCE TIMED OUT";
      case PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
           PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED,
           PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES,
           PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
           PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED -> "UNSUPPORTED VIDEO FORMAT";
      // Turns the code name into words, so ERROR_CODE_BEHIND_LIVE_WINDOW becomes "BEHIND LIVE
      // WINDOW".
      default -> error.getErrorCodeName().replace("ERROR_CODE_", "").replace('_', ' ');
    };
  }

  /**
   * Receives every event this layer sends; the data always carries "type" and "token".
   */
  interface Events {
    void emit(String type, JSONObject data);
  }
}
