/*
 * Plays every app sound, with short clips on a shared SoundPool and music and ambience on streamed
 * loops. A row table maps names to resource ids and per-clip gain. Each clip loads lazily on first
 * use, and a play asked for before its load completes is held in whenReady until the load listener
 * fires. At most one music loop and one ambience loop exist at a time, and starting another
 * replaces the current one. Every fade is a run of delayed volume steps posted to the main-thread
 * handler.
 */
package com.tornelin.tv;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The little cable box's speaker.
 *
 * <p>Every sound in the app goes through here. Small clips are fired with
 * {@link SoundPool}. Music and ambience are streamed by {@link Loop}, which
 * queues two {@link MediaPlayer} instances back to back so it loops without
 * a gap.
 *
 * <p>The show track is chosen from the show's BPM, picking the nearest of
 * the available tempos.
 */
public final class Sounds {

    /** Tempos with a show track; keep in step with the mus_show_ sounds. */
    private static final int[] SHOW_BPMS = {84, 88, 92, 96, 100, 104, 108, 118, 124, 142};

    private static Sounds instance;

    /**
     * Creates the shared instance on first call and keeps only the application context, not the
     * caller's context.
     */
    public static Sounds get(Context c) {
        if (instance == null) {
            instance = new Sounds(c.getApplicationContext());
        }
        return instance;
    }

    private final Context ctx;
    private final SoundPool pool;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Map<String, Integer> res = new HashMap<>();  // name to res id
    private final Map<String, Float> gain = new HashMap<>();   // per-clip trim, see SoundTable
    /**
     * Clip name to SoundPool sample id, filled by id() as soon as a load is started, before it has
     * finished.
     */
    private final Map<String, Integer> loaded = new HashMap<>();
    /**
     * Sample ids whose load reported success; only these are played at once.
     */
    private final Set<Integer> ready = new HashSet<>();
    /**
     * Stream id to the volume it was started at, so stopStream can fade from that level.
     */
    private final Map<Integer, Float> streamLevel = new HashMap<>();
    /**
     * Sample id to one action to run when that sample finishes loading; a later put for the same
     * id replaces the earlier one.
     */
    private final Map<Integer, Runnable> whenReady = new HashMap<>();

    private float fx = 0.35f;     // effects gain (0 is off)
    private String fxMode = "soft";
    private float musicLevel = 1f;
    private int staticStream;
    private Loop music;
    private Loop ambience;

    private Sounds(Context c) {
        ctx = c;
        // Each SoundTable row holds the name, the raw resource id and the gain trim, in that
        // order.
        for (Object[] row : SoundTable.ALL) {
            res.put((String) row[0], (Integer) row[1]);
            gain.put((String) row[0], (Float) row[2]);
        }
        // Limits the pool to six simultaneous clip streams.
        pool = new SoundPool.Builder()
                .setMaxStreams(6)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .build();
        // A status of 0 means the load succeeded; only then is the sample marked ready and its
        // queued action run once.
        pool.setOnLoadCompleteListener((sp, id, status) -> {
            if (status == 0) {
                ready.add(id);
                Runnable r = whenReady.remove(id);
                if (r != null) {
                    r.run();
                }
            }
        });
    }

    public void setEffects(String mode) {
        // Any mode other than "off" or "full", including null, falls back to "soft".
        if (!"off".equals(mode) && !"full".equals(mode)) {
            mode = "soft";
        }
        fxMode = mode;
        fx = "off".equals(fxMode) ? 0f : "full".equals(fxMode) ? 1f : 0.35f;
        // Turning effects off also silences any looping static that is still running.
        if (fx == 0) {
            staticStop();
        }
    }

    public String effects() {
        return fxMode;
    }

    public void preload(String... names) {
        for (String n : names) {
            id(n);
        }
    }

    /**
     * Returns the cached sample id, or starts a load and caches its id; a name missing from the
     * table gives 0, which callers treat as nothing to play.
     */
    private int id(String name) {
        Integer have = loaded.get(name);
        if (have != null) {
            return have;
        }
        Integer r = res.get(name);
        if (r == null) {
            return 0;
        }
        int sid = pool.load(ctx, r, 1);
        loaded.put(name, sid);
        return sid;
    }

    // ---------- one shots ----------

    public void play(String name) {
        playAt(name, fx, 0);
    }

    /** Plays the clip and fades it out once fadeSec seconds have passed. */
    public void play(String name, float fadeSec) {
        // Fading needs a live stream id, and a play held until load returns 0, so held plays are
        // never faded.
        int sid = playAt(name, fx, 0);
        if (sid != 0 && fadeSec > 0) {
            fadeStream(sid, gainOf(name) * fx, (long) (fadeSec * 1000));
        }
    }

    /** Plays at full level, regardless of the effects setting. */
    public int playTv(String name) {
        // Returns the stream id so the caller can later end it with stopStream.
        return playAt(name, 1f, 0);
    }

    public void stopStream(int streamId, long fadeMs) {
        if (streamId == 0) {
            return;
        }
        Float was = streamLevel.get(streamId);
        float base = was == null ? 1f : was;
        // Five equal steps to silence. For example, a base of 0.35 and fadeMs 500 give 0.28, 0.21,
        // 0.14, 0.07 and 0 at 100 to 500 ms, then a stop at 520 ms.
        for (int i = 1; i <= 5; i++) {
            final float v = base * (1f - i / 5f);
            ui.postDelayed(() -> pool.setVolume(streamId, v, v), i * fadeMs / 5);
        }
        ui.postDelayed(() -> pool.stop(streamId), fadeMs + 20);
    }

    private float gainOf(String name) {
        Float g = gain.get(name);
        return g == null ? 1f : g;
    }

    private int playAt(String name, float vol, int loop) {
        // A level of zero or less, as with effects off, plays nothing and returns 0.
        if (vol <= 0) {
            return 0;
        }
        int sid = id(name);
        if (sid == 0) {
            return 0;
        }
        // The clip's trim times the requested level, capped at 1.
        float v = Math.min(1f, gainOf(name) * vol);
        // The clip is not loaded yet, so the play is queued for the load listener and 0 is
        // returned because no stream exists yet.
        if (!ready.contains(sid)) {
            whenReady.put(sid, () -> pool.play(sid, v, v, 1, loop, 1f));
            return 0;
        }
        int st = pool.play(sid, v, v, 1, loop, 1f);
        if (st != 0) {
            streamLevel.put(st, v);
            if (streamLevel.size() > 40) {
                streamLevel.clear();
            }
        }
        return st;
    }

    /**
     * After afterMs, six steps 15 ms apart bring the level from fromVol to 0 by 90 ms, and the
     * stream is stopped at 110 ms.
     */
    private void fadeStream(int streamId, float fromVol, long afterMs) {
        ui.postDelayed(() -> {
            for (int i = 1; i <= 6; i++) {
                final float v = fromVol * (1f - i / 6f);
                ui.postDelayed(() -> pool.setVolume(streamId, v, v), i * 15L);
            }
            ui.postDelayed(() -> pool.stop(streamId), 110);
        }, afterMs);
    }

    // ---------- looping static ----------

    public void staticStart(float vol) {
        // Any earlier static stream and any queued static start are cleared first, so only one
        // static loop exists.
        staticStop();
        if (fx == 0) {
            return;
        }
        int sid = id("tv_static");
        // While the sample is still loading, the whole call, including this level, is retried from
        // the load listener.
        if (sid != 0 && !ready.contains(sid)) {
            final float req = vol;
            whenReady.put(sid, () -> staticStart(req));
            return;
        }
        // For example, a request of 0.3 becomes 0.35 in soft mode (fx 0.35) and 1.0 in full mode.
        vol *= fx / 0.3f;   // the requested level is relative to 0.3
        staticStream = playAt("tv_static", vol, -1);
        // In soft mode the static only plays as a short burst faded out after 220 ms. The stream
        // id is dropped so staticStop cannot cut that fade short.
        if ("soft".equals(fxMode) && staticStream != 0) {
            fadeStream(staticStream, Math.min(1f, vol * gainOf("tv_static")), 220);
            staticStream = 0;
        }
    }

    public void staticStop() {
        Integer pending = loaded.get("tv_static");
        if (pending != null) {
            whenReady.remove(pending);
        }
        if (staticStream != 0) {
            pool.stop(staticStream);
        }
        staticStream = 0;
    }

    // ---------- music & ambience ----------

    public void guideMusic() {
        startMusic("mus_guide");
    }

    public void show(int bpm) {
        int best = SHOW_BPMS[0];
        // Ties keep the earlier, lower tempo because the comparison is strict. For example, 86
        // stays at 84, 114 picks 118, and 112 picks 108, which gives "mus_show_108".
        for (int b : SHOW_BPMS) {
            if (Math.abs(b - bpm) < Math.abs(best - bpm)) {
                best = b;
            }
        }
        startMusic(String.format(Locale.US, "mus_show_%03d", best));
    }

    private void startMusic(String name) {
        // Asking for the track already playing leaves it running rather than restarting it.
        if (music != null && music.name.equals(name)) {
            return;
        }
        stopMusic();
        musicLevel = 1f;
        music = new Loop(name, gainOf(name));
        music.start();
    }

    public void stopMusic() {
        if (music != null) {
            music.stop();
        }
        music = null;
    }

    public boolean musicPlaying(String name) {
        return music != null && music.name.equals(name);
    }

    /** Lowers the music for sec seconds, then restores it if it is still playing. */
    public void duck(float sec) {
        // The loop is captured so the delayed restore only touches it if it is still the current
        // music and not a track started since.
        final Loop m = music;
        if (m == null) {
            return;
        }
        m.level(0.22f);
        ui.postDelayed(() -> {
            if (music == m) {
                m.level(1f);
            }
        }, (long) (sec * 1000));
    }

    public void crowd(float vol) {
        // The crowd level is given relative to 0.1, so 0.05 becomes 0.5 before the clip trim is
        // applied.
        startAmbience("amb_crowd", vol / 0.1f);
    }

    public void night(String name, float vol) {
        startAmbience("night_" + name, vol);
    }

    public void ambienceLevel(float vol) {
        if (ambience != null) {
            ambience.level(vol);
        }
    }

    private void startAmbience(String name, float vol) {
        // The same ambience only has its level changed, with no restart.
        if (ambience != null && ambience.name.equals(name)) {
            ambience.level(vol);
            return;
        }
        stopAmbience();
        // A night name with no table entry just leaves ambience silent after the old one is
        // stopped.
        if (!res.containsKey(name)) {
            return;
        }
        ambience = new Loop(name, gainOf(name));
        ambience.level(vol);
        ambience.start();
    }

    public void stopAmbience() {
        if (ambience != null) {
            ambience.stop();
        }
        ambience = null;
    }

    public void stopAll() {
        stopMusic();
        stopAmbience();
        staticStop();
        // autoPause pauses every active pool stream and autoResume resumes the streams autoPause
        // paused.
        pool.autoPause();
        pool.autoResume();
    }

    // ---------- seamless streamed loop ----------

    /** Two MediaPlayers queued back to back; setNextMediaPlayer makes the crossover inaudible. */
    private final class Loop {
        final String name;
        final float base;
        float level = 1f;
        MediaPlayer cur;
        MediaPlayer next;
        /**
         * Set by stop() so a completion that arrives later does not release or chain players.
         */
        boolean stopped;

        Loop(String n, float b) {
            name = n;
            base = b;
        }

        void start() {
            // Starts nothing when the resource is missing or the player cannot be created.
            cur = make();
            if (cur == null) {
                return;
            }
            chain();
            cur.start();
        }

        private MediaPlayer make() {
            Integer r = res.get(name);
            if (r == null) {
                return null;
            }
            AudioAttributes aa = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            MediaPlayer p = MediaPlayer.create(ctx, r, aa, 0);
            if (p == null) {
                return null;
            }
            // A new player takes the loop's current level, so a level set before a crossover
            // carries over.
            float v = Math.min(1f, base * level);
            p.setVolume(v, v);
            return p;
        }

        private void chain() {
            next = make();
            if (next == null) {
                return;
            }
            cur.setNextMediaPlayer(next);
            // When cur finishes, playback has already passed to next. The finished player is
            // released, next becomes cur, and a fresh next is queued behind it.
            cur.setOnCompletionListener(mp -> {
                if (stopped) {
                    return;
                }
                mp.release();
                cur = next;
                chain();
            });
        }

        /**
         * Sets both players so the level holds across the next crossover.
         */
        void level(float l) {
            level = l;
            float v = Math.min(1f, base * level);
            if (cur != null) {
                cur.setVolume(v, v);
            }
            if (next != null) {
                next.setVolume(v, v);
            }
        }

        void stop() {
            // The fields are cleared at once, while the delayed tasks below keep their own
            // references. The old player fades in five 40 ms steps to silence by 200 ms, then both
            // players are stopped and released at 240 ms.
            stopped = true;
            MediaPlayer c = cur;
            MediaPlayer n = next;
            next = null;
            cur = null;
            float v = Math.min(1f, base * level);
            for (int i = 1; i <= 5; i++) {
                final float vv = v * (1f - i / 5f);
                ui.postDelayed(() -> {
                    if (c != null) {
                        try {
                            c.setVolume(vv, vv);
                        } catch (Exception ignored) {
                            // already being torn down
                        }
                    }
                }, i * 40L);
            }
            ui.postDelayed(() -> {
                for (MediaPlayer p : new MediaPlayer[]{c, n}) {
                    if (p != null) {
                        try {
                            p.stop();
                        } catch (Exception ignored) {
                            // not started yet
                        }
                        p.release();
                    }
                }
            }, 240);
        }
    }
}
