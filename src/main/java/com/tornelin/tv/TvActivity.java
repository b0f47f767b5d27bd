/*
 * Runs a remote-controlled TV screen: a channel lineup is painted from the saved copy, refreshed
 * in the background and tuned by index into lineup, while one int field, overlay, decides whether
 * keys and touches go to plain watching, the guide, the menu, a dialog, night mode, the off card,
 * the PIN pad or the on-screen remote. Network and disk work goes to the single-thread io
 * executor, whose results are posted back to the ui handler before the activity's fields change.
 * Each tune bumps token, so player events from an earlier stream are dropped, and the playing and
 * failed events feed the per-channel status map that dead() and auto-skip read. The guide, menu,
 * channel one and PIN views call back into this activity through their Host interfaces for data,
 * settings and actions. Timers such as standby, startTimeout, the sleep timer and the periodic
 * refresh are Runnables posted on ui and cancelled with removeCallbacks before they are posted
 * again.
 */
package com.tornelin.tv;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tornelin.tv.games.GamesActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the host callbacks of the install receiver, the guide, channel one, the menu and the
 * PIN pad, so those views read lineup data and settings and trigger actions through the methods
 * further down.
 */
public class TvActivity extends Activity
        implements InstallReceiver.Host,
                   TvGuide.Host, TvChannelOne.Host, TvMenu.Host, TvPin.Host {

    private static final String TAG = "TorneLin";

    /** Access key for the data server. */
    private static final String KEY = "YOUR_DATA_SERVER_KEY";

    // ---- overlays --------------------------------------------------------

    private static final int NONE = 0;
    /**
     * These constants are the values of the overlay field, starting with NONE (0) for plain
     * watching. key() and touch() switch on overlay, so exactly one of these screens receives
     * named keys and touches at a time.
     */
    private static final int GUIDE = 1;
    private static final int MENU = 2;
    private static final int DIALOG = 3;
    private static final int NIGHT = 4;
    /** Powered off: the screen shows the off card until a key wakes it. */
    private static final int OFF = 5;
    private static final int PIN = 6;
    /** On-screen remote: the remote's keys, picked on screen. */
    private static final int REMOTE = 7;

    /** Channel name patterns and the brand each one is drawn with. */
    private static final String[][] BRANDS = {{"(?i)^disney\\s*junior.*", "disneyjr"},
            {"(?i)^disney\\s*xd.*", "disneyxd"}, {"(?i)^disney.*", "disney"}, {"(?i)^nick\\s*jr.*", "nickjr"},
            {"(?i)^nicktoons.*", "nicktoons"}, {"(?i)^nick(elodeon)?\\b.*", "nick"}};

    // ---- loaded data -----------------------------------------------------

    private TvData data;
    private Logos logos;
    /**
     * The channels shown, in display order. It starts as an immutable empty list, so size checks
     * work before the first load. applyLineup replaces the list rather than editing it, which is
     * why cur and prev are looked up again by key after every rebuild.
     */
    private List<TvData.Channel> lineup = Collections.emptyList();
    /**
     * The chosen local market, read from prefs by readLocal, or null when local channels are off.
     */
    private TvData.Local local;
    /**
     * True when the last refresh got no answer, meaning data.refresh returned null. The menu
     * footer and the reports show it.
     */
    private boolean offline;

    // ---- playback --------------------------------------------------------

    /** Settings store. */
    private SharedPreferences prefs;
    /** Sound effects, music and ambience. */
    private Sounds sounds;

    /**
     * The player layer that adds itself to root. Its events arrive in onPlayerEvent, tagged with
     * the token passed to play().
     */
    private VideoLayer video;
    /**
     * The built-in channel that the app draws itself. tune shows it in place of the video when the
     * tuned channel has builtin set.
     */
    private TvChannelOne one;
    /**
     * The user agent handed to the player, worked out once in onCreate and cached in prefs.
     */
    private String defaultUA;

    /** Indexes into {@link #lineup} of the tuned channel and the one before. */
    private int cur = -1, prev = -1;
    /** Bumped on every tune; player callbacks carrying an older token are
     *  left over from the channel before and get ignored. */
    private int token;

    /** Whether the tuned channel shows a picture, and whether it failed. */
    private boolean started, noSignal;

    /** Last surf motion, for auto-skipping dead channels in the same
     *  direction, and how many were skipped in a row. */
    private boolean surfed;
    /**
     * surfDir is +1 or -1 and is only overwritten when tune gets a nonzero dir. autoSkips counts
     * consecutive dead channels skipped while surfing. Once it reaches MAX_AUTO_SKIPS, failed()
     * stops skipping and shows the connection hint instead.
     */
    private int surfDir = 1, autoSkips;
    private static final int MAX_AUTO_SKIPS = 12;

    // ---- ui --------------------------------------------------------------

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single background thread: refreshes, description fetches, region and ZIP lookups and
     * report uploads run one at a time, in the order they were submitted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    /**
     * The single content view. Its padding carries the system insets and the 4:3 pillarbox, and
     * its children draw in the order they were added.
     */
    private FrameLayout root;
    private TvCard card;
    private TvBanner banner;
    private TvGuide guide;
    private TvMenu menu;
    private TvPin pin;
    private TvRemote remote;
    private TvEntry entry;
    private TvTouchBar touchBar;
    private GestureDetector gestures;
    private TextView osd, toast, muteTag, dialog;
    private int overlay = NONE;
    /**
     * The kind of dialog on screen, read by dialogOk to decide whether OK starts an install. It is
     * empty when no dialog is up.
     */
    private String dialogKind = "";
    /** True on phones and tablets, false on TVs. */
    private boolean phone;
    /**
     * Changed only through setMuted, which sets the player's volume and shows or hides the MUTE
     * tag.
     */
    private boolean muted;
    /** System bar and display cutout insets (phones only). */
    private int insetL, insetT, insetR, insetB;
    /** Set by a region change: tune the new lineup's first channel once it
     *  arrives. */
    private boolean retune;
    /**
     * Persisted toggles loaded in loadSettings. hideOff is passed to the lineup builder, and
     * captions is passed to the player.
     */
    private boolean hideOff, captions;
    /** Measured signal status per channel key: [alive?, when] - 1 signal
     *  worked, 0 signal failed. Kept for a week. */
    private final Map<String, long[]> status = new HashMap<>();
    /** Programme descriptions by "tvgId@start", and the ones being fetched. */
    private final Map<String, String> descs = new HashMap<>();
    /**
     * Keys whose fetch is in flight. Repeated desc() calls while the guide redraws therefore queue
     * only one request per programme.
     */
    private final Set<String> descPending = new HashSet<>();

    /** Debounced persistence of {@link #status}. */
    private final Runnable saveStatusLater = this::saveStatus;

    /** Re-fetch the lineup this often while running. */
    private static final long REFRESH_MS = 30 * 60_000L;
    /**
     * refreshData re-arms this timer every time it runs, so a manual or announced refresh pushes
     * the next periodic one REFRESH_MS away instead of adding a second timer.
     */
    private final Runnable periodicRefresh = () -> refreshData(false);

    private static final long UPDATE_CHECK_MS = 15 * 60_000L;
    /**
     * Reposts itself after each check, so update checks repeat every UPDATE_CHECK_MS from the
     * first post in onCreate until onDestroy clears the handler.
     */
    private final Runnable periodicUpdate = new Runnable() {
        @Override
        public void run() {
            updater.check(false);
            ui.postDelayed(this, UPDATE_CHECK_MS);
        }
    };

    /** A failed channel counts as dead this long. */
    private static final long DEAD_MEMORY_MS = 6L * 60 * 60 * 1000;
    /**
     * Entries older than a week are dropped when status is loaded. DEAD_MEMORY_MS is only six
     * hours, so an older failure is still listed by signal() after it no longer makes dead()
     * return true.
     */
    private static final long STATUS_KEEP_MS = 7L * 24 * 60 * 60 * 1000;

    /**
     * lastBackEvent holds the uptime of the last back() that acted. back() uses it to drop the
     * second delivery of one press.
     */
    private long lastBack, lastBackEvent;


    // ---- lifecycle -------------------------------------------------------

    static Intent intent(Context context, Intent from) {
        // Builds a launch intent that reuses a running instance: CLEAR_TOP with SINGLE_TOP
        // delivers it to onNewIntent when the activity is on top. Any extras of the incoming
        // intent, such as rc.tune or rc.open, are copied across for applyLaunch.
        Intent in = new Intent(context, TvActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (from != null && from.getExtras() != null) {
            in.putExtras(from.getExtras());
        }
        return in;
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Trust.install(this);
        // Registers this activity as the install receiver's host. onResume sets it again.
        InstallReceiver.setHost(this);
        // Keeps the display awake while watching. powerOff clears this flag and powerOn sets it
        // again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The hardware volume keys adjust the media stream even when nothing is playing at that
        // moment.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        TvLook.init(this);
        // All settings live in the private "tv" preferences file. loadSettings has to run first,
        // because later steps in onCreate read fields it sets, such as captions, introOn and
        // updateServer.
        prefs = getSharedPreferences("tv", MODE_PRIVATE);
        loadSettings();
        sounds = Sounds.get(this);
        // The saved effects level is applied before the clips used first are preloaded: clicks,
        // the error tone, tuning static and the two intros.
        sounds.setEffects(prefs.getString("sfx", "soft"));
        sounds.preload("sfx_click", "sfx_error", "tv_static", "intro_80s", "intro_modern");

        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        data = new TvData(this);
        data.region = region; // before the cache load: every read is filtered
        logos = new Logos(this, am.getMemoryClass());

        // The user agent is cached per build fingerprint.
        defaultUA = !Build.FINGERPRINT.equals(prefs.getString("uaFor", ""))
                ? null : prefs.getString("ua", null);
        // On a cache miss the agent is rebuilt from the system WebView user agent, with the "; wv"
        // marker and the "Version/x.y" token removed. If that call throws, a fixed browser-style
        // string with the Android release number is built instead.
        if (defaultUA == null) {
            try {
                defaultUA = WebSettings.getDefaultUserAgent(this)
                        .replace("; wv", "")
                        .replaceAll(" Version/[\\d.]+", "");
            } catch (Exception e) {
                defaultUA = "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE
                        + ") AppleWebKit/537.36 (KHTML, like Gecko)"
                        + " Chrome/120.0 Safari/537.36";
            }
            // The agent is stored together with the fingerprint it was made for. A system update
            // changes Build.FINGERPRINT, so the next start works the agent out again.
            prefs.edit().putString("ua", defaultUA)
                    .putString("uaFor", Build.FINGERPRINT).apply();
        }

        // One FrameLayout, children in z-order: video (layer anchors it),
        // channel one, full-screen overlays, little overlays, dialog.
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        // Any form factor other than "tv" is treated as a touch device. Such a device is locked to
        // landscape, padded for insets, gets a larger menu and shows touch hints in night mode.
        phone = !"tv".equals(DeviceUi.formFactor(this));
        if (phone) {
            DeviceUi.setOrientation(this, "landscape");
            root.setOnApplyWindowInsetsListener((v, in) -> {
                // Keep everything clear of the system bars and the display
                // cutout; the root's padding carries the margins.
                if (Build.VERSION.SDK_INT >= 30) {
                    Insets b = in.getInsets(WindowInsets.Type.systemBars()
                            | WindowInsets.Type.displayCutout());
                    insetL = b.left;
                    insetT = b.top;
                    insetR = b.right;
                    insetB = b.bottom;
                } else {
                    insetL = in.getSystemWindowInsetLeft();
                    insetT = in.getSystemWindowInsetTop();
                    insetR = in.getSystemWindowInsetRight();
                    insetB = in.getSystemWindowInsetBottom();
                }
                // Folds the new insets into root's padding, together with any pillarbox, and
                // places the video again. The insets are returned unconsumed.
                applyShape();
                return in;
            });
        }
        // The video layer is built before every overlay, so its view sits beneath them all. It
        // gets defaultUA for its requests and reports to onPlayerEvent.
        video = new VideoLayer(this, root, this::onPlayerEvent, defaultUA, true);
        video.setCaptions(captions);
        one = new TvChannelOne(this, this);
        card = new TvCard(this);
        banner = new TvBanner(this);
        guide = new TvGuide(this, this);
        menu = new TvMenu(this, this);
        menu.big = phone;

        // Four text overlays are created here: the channel number at top right, the MUTE tag at
        // top left, the toast at bottom centre and a centred dialog. Their real sizes and margins
        // come from layoutText, because root has no height yet.
        osd = text(Gravity.END | Gravity.TOP, 9f);
        osd.setTextColor(0xFF7CFC7C);
        muteTag = text(Gravity.START | Gravity.TOP, 5f);
        muteTag.setText("MUTE");
        toast = text(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 4f);
        dialog = text(Gravity.CENTER, 4.2f);
        // styleText casts the toast and dialog backgrounds to GradientDrawable to recolour them,
        // so both must be set before styleText runs.
        dialog.setBackground(new GradientDrawable());
        dialog.setGravity(Gravity.CENTER);
        toast.setBackground(new GradientDrawable());
        styleText();

        // The full-screen views start hidden. The order of addView is the drawing order, so the
        // guide and menu draw over channel one, the card and the banner.
        for (View v : new View[]{one, card, banner, guide, menu}) {
            root.addView(v, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            v.setVisibility(View.GONE);
        }
        touchBar = new TvTouchBar(this, false);
        root.addView(touchBar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The small text overlays go above the touch bar. The MUTE tag is added after the dialog,
        // so it draws over the dialog.
        for (View v : new View[]{osd, toast, dialog, muteTag}) {
            root.addView(v);
        }
        muteTag.setVisibility(View.GONE);
        osd.setVisibility(View.GONE);
        toast.setVisibility(View.GONE);
        dialog.setVisibility(View.GONE);
        // Night mode, the PIN pad and the on-screen remote are stacked above the text overlays,
        // and each starts in whatever state its own class gives it.
        night = new TvNight(this);
        root.addView(night, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        pin = new TvPin(this, this);
        root.addView(pin, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        remote = new TvRemote(this, phone);
        root.addView(remote, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Topmost overlays.
        entry = new TvEntry(this, this::back);
        // The text entry is added near the top of the stack and is given back() as a callback.
        root.addView(entry, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The intro is added last, so it draws over everything else. It starts hidden.
        intro = new TvIntro(this);
        intro.setVisibility(View.GONE);
        root.addView(intro, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        night.touchHints = phone;

        // Touch: tap toggles the touch bar and banner, a vertical swipe
        // surfs, a sideways swipe goes to the last channel, a long press
        // stars the channel.
        gestures = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            // onDown must return true, or the detector stops tracking the gesture and never
            // reports the tap, fling or long press that follows.
            @Override public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override public boolean onSingleTapUp(MotionEvent e) {
                if (touchBar.getVisibility() == View.VISIBLE) {
                    touchBar.setVisibility(View.GONE);
                    hideBanner();
                } else {
                    showTouchBar();
                    showBanner(BANNER_INFO_MS);
                }
                return true;
            }

            @Override public void onLongPress(MotionEvent e) {
                toggleFav(current());
            }

            // The larger velocity axis decides the action. A vertical fling surfs, and an upward
            // swipe (negative vy) goes to the next channel. Any other fling toggles back to the
            // previous channel.
            @Override public boolean onFling(MotionEvent down, MotionEvent up,
                    float vx, float vy) {
                if (Math.abs(vy) > Math.abs(vx)) {
                    surf(vy < 0 ? 1 : -1);
                } else {
                    lastChannel();
                }
                return true;
            }
        });

        // The intro is posted so it starts after the first layout. When it ends, introDone applies
        // a lineup that arrived while it played.
        if (introOn) {
            root.post(() -> intro.play(look, this::introDone));
        }
        // Posted so layoutText runs once root has a real height, since every size it sets is a
        // share of that height.
        root.post(this::layoutText);
        if (Build.VERSION.SDK_INT >= 33) {
            // On API 33 and later, Back can also arrive through this dispatcher callback as well
            // as the BACK key event. back() drops the second delivery if it comes within 150 ms.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(0, this::back);
        }
        // The boot card stays up until applyLineup boots the screen or a failure replaces it.
        card.show(TvCard.BOOT, "", "", "");
        card.setVisibility(View.VISIBLE);

        // The updater is created after loadSettings, so the saved update server is known. Its
        // callbacks go through onAppEvent.
        updater = new Updater(this, this::onAppEvent);
        updater.setServer(updateServer);

        // Paint from the last saved copy first, then refresh in background.
        io.execute(() -> {
            // loadCached runs on io. The cached lineup is applied on the main thread only when a
            // saved copy was found, and an announced network refresh starts in both cases.
            boolean cached = data.loadCached();
            ui.post(() -> {
                if (cached) {
                    applyLineup(false);
                }
                refreshData(true);
            });
        });
        // The first update check runs 8 seconds after start. periodicUpdate then repeats it every
        // UPDATE_CHECK_MS.
        ui.postDelayed(periodicUpdate, 8_000L);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent is stored so getIntent() returns it. Before boot nothing else happens:
        // applyLineup reads getIntent() once it has tuned the first channel.
        setIntent(intent);
        if (booted) {
            applyLaunch(intent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Cleared on every start. openGames sets this flag just before leaving, so the onStop that
        // follows can tell the games screen is opening.
        toGames = false;
        // Coming back: resume the night sounds, or re-tune the channel.
        if (everStarted && overlay == NIGHT) {
            sounds.night(night.soundId(), night.level / 10f);
        } else if (everStarted && booted && cur >= 0 && overlay != OFF) {
            // A powered-off TV stays off.
            tune(cur, false, 0);
        }
        // everStarted stops the first onStart, which runs before any lineup exists, from tuning a
        // channel.
        everStarted = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (phone) {
            DeviceUi.applySystemBars(this);
        }
        InstallReceiver.setHost(this);
        // Lets the updater react to the activity coming back to the foreground.
        updater.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pending tuning timers are cancelled, so they can't raise cards or skip channels while
        // the activity is in the background. onStart re-tunes cur, which posts them again.
        ui.removeCallbacks(standby);
        ui.removeCallbacks(startTimeout);
        ui.removeCallbacks(autoSkip);
        // Playback stops in the background. Coming back starts the stream again through tune
        // rather than resuming the old one.
        one.stop();
        video.stop();
        // Leaving stops every sound - except for the games screen, which
        // keeps the sounds going.
        if (!toGames) {
            sounds.stopAll();
        }
        // The flag only matters for one onStop.
        toGames = false;
        // Writes the signal history now, because the debounced saveStatusLater may still be
        // waiting on the handler.
        saveStatus();
    }

    @Override
    protected void onDestroy() {
        // Drops every runnable posted on ui before the player is released, including timers, ticks
        // and pending result posts.
        ui.removeCallbacksAndMessages(null);
        one.stop();
        video.release();
        // Interrupts the running io task and discards the queued ones.
        io.shutdownNow();
        super.onDestroy();
    }

    // ---- settings --------------------------------------------------------

    /** Removes the "fast" setting left behind by the classic app. */
    static void forgetClassic(Context c) {
        // Opens the same "tv" preferences file the activity uses, and writes only when the key is
        // actually present.
        SharedPreferences p = c.getSharedPreferences("tv", MODE_PRIVATE);
        if (p.contains("fast")) {
            p.edit().remove("fast").apply();
        }
    }

    private void loadSettings() {
        // order is stored as "alpha" or "category", and any other value reads as category. shape
        // further down is stored as "16:9" or "4:3", and every value except "4:3" means wide.
        alpha = "alpha".equals(prefs.getString("order", "category"));
        autoskip = prefs.getBoolean("autoskip", true);
        hideOff = prefs.getBoolean("hideOff", false);
        captions = prefs.getBoolean("captions", false);
        guideMusic = prefs.getBoolean("music", true);
        introOn = prefs.getBoolean("intro", true);
        wide = !"4:3".equals(prefs.getString("shape", "16:9"));
        playlistUrl = prefs.getString("playlistUrl", "");
        updateServer = prefs.getString("updateServer", "");
        // With no saved region, deviceRegion picks one from the system locale.
        region = prefs.getString("region", deviceRegion());

        // readLocal returns null when nothing is saved or the saved JSON can't be read.
        local = readLocal();
        // Both sets are cleared before they are refilled, so each holds exactly what prefs stores.
        kidsHidden.clear();
        kidsHidden.addAll(prefs.getStringSet("kidsHidden", Collections.emptySet()));
        // The look is fixed to kids.
        look = "kids";
        TvLook.apply(look);
        favs.clear();
        favs.addAll(prefs.getStringSet("favs", Collections.emptySet()));

        // Signal evidence: only recent measurements are kept.
        try {
            // Stored as {key: [alive, millis]}. Entries older than STATUS_KEEP_MS are skipped. A
            // malformed value ends the load there and keeps the entries read up to that point.
            JSONObject o = new JSONObject(prefs.getString("status", "{}"));
            long now = System.currentTimeMillis();
            for (java.util.Iterator<String> keys = o.keys(); keys.hasNext();) {
                String k = keys.next();
                JSONArray a = o.getJSONArray(k);
                if (now - a.getLong(1) < STATUS_KEEP_MS) {
                    status.put(k, new long[]{a.getLong(0), a.getLong(1)});
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Writes the whole map as one JSON string in the same [alive, millis] form that loadSettings
     * reads. apply() persists asynchronously.
     */
    private void saveStatus() {
        try {
            JSONObject o = new JSONObject();
            for (Map.Entry<String, long[]> en : status.entrySet()) {
                o.put(en.getKey(), new JSONArray()
                        .put(en.getValue()[0]).put(en.getValue()[1]));
            }
            prefs.edit().putString("status", o.toString()).apply();
        } catch (Exception ignored) {}
    }

    /** Record a measured signal result for a channel. */
    private void setStatus(TvData.Channel c, boolean alive) {
        // Channel one is never recorded, and neither is a null channel.
        if (c == null || c.builtin) {
            return;
        }
        // alive is stored as 1 or 0 together with wall-clock time, which is the form dead() and
        // signal() read.
        status.put(c.key, new long[]{alive ? 1 : 0, System.currentTimeMillis()});
        // Debounces the write: results that arrive less than a second apart lead to a single
        // saveStatus.
        ui.removeCallbacks(saveStatusLater);
        ui.postDelayed(saveStatusLater, 1000L);
    }

    private void saveFavs() {
        // A fresh copy of favs is handed to the editor, so later edits to favs don't touch the set
        // being stored.
        prefs.edit().putStringSet("favs", new HashSet<>(favs)).apply();
    }

    // ---- data ------------------------------------------------------------

    /** Fetches the lineup in the background; with {@code announce} set, a
     *  failure after boot is shown as a toast. */
    private void refreshData(boolean announce) {
        // The periodic timer is re-armed before the fetch, so a later refresh happens even if this
        // one never returns.
        ui.removeCallbacks(periodicRefresh);
        ui.postDelayed(periodicRefresh, REFRESH_MS);
        // The server list is read on the main thread, before the work moves to io.
        List<String> servers = updater.servers();
        io.execute(() -> {
            // refresh returns null when no server answered, and otherwise a set of change tags.
            // This method acts on "pending", "lineup" and "health".
            Set<String> changed = data.refresh(servers, playlistUrl, KEY);
            ui.post(() -> {
                offline = changed == null;
                // On "pending" the loading card stays up with the region's name, and the next
                // attempt comes after 15 seconds instead of REFRESH_MS.
                if (changed != null && changed.contains("pending")) {
                    card.show(TvCard.BOOT,
                            "LOADING " + regionName(region).toUpperCase(Locale.US) + " CHANNELS...", "", "");
                    card.setVisibility(View.VISIBLE);
                    ui.removeCallbacks(periodicRefresh);
                    ui.postDelayed(periodicRefresh, 15_000L);
                    return;
                }
                // When offline before boot, the playlist is read directly, but only if nothing was
                // cached. When offline after boot, the current lineup stays, and only an announced
                // refresh says so.
                if (changed == null) {
                    if (!booted) {
                        if (data.all.isEmpty()) {
                            readDirect();
                        }
                    } else if (announce) {
                        showToast("USING SAVED LINEUP (OFFLINE)", 5000, "");
                    }
                    return;
                }
                // The first load, a changed lineup and new health data all rebuild the lineup. Any
                // other change only redraws the open screens.
                if (changed.contains("lineup") || !booted) {
                    applyLineup(true);
                } else if (changed.contains("health")) {
                    applyLineup(true);
                } else {
                    redrawAll();
                }
            });
        });
    }

    /** Fallback when the server doesn't answer: read the playlist directly. */
    private void readDirect() {
        // Shows the loading card, then parses the playlist on io.
        card.show(TvCard.BOOT, "READING THE CHANNEL LIST...", "", "");
        card.setVisibility(View.VISIBLE);
        String pl = playlistUrl;
        io.execute(() -> {
            boolean ok = data.direct(pl);
            ui.post(() -> {
                // If the screen booted while the playlist was being read, nothing more is done
                // here.
                if (booted) {
                    return;
                }
                if (ok && !data.all.isEmpty()) {
                    applyLineup(true);
                    showToast("THE TORNELIN SERVER ISN'T ANSWERING"
                            + " \u00b7 CHANNELS WITHOUT LISTINGS FOR NOW", 6000, "");
                } else {
                    card.show(TvCard.FAIL,
                            "COULDN'T REACH THE TORNELIN SERVER", "", "");
                    card.setVisibility(View.VISIBLE);
                }
            });
        });
    }

    /** Rebuild the lineup, keeping the tuned channel tuned where its key
     *  survived. First run tunes the last channel watched (or the first). */
    private void applyLineup(boolean keepScreen) {
        // With no channels at all, the old lineup and indexes stay and the boot card remains up.
        if (data.all.isEmpty()) {
            return;
        }
        // Keys survive a rebuild but indexes don't, because a new order or a hidden channel shifts
        // positions. cur and prev are therefore looked up again by key, and become -1 if their
        // channel left.
        String curKey = cur >= 0 && cur < lineup.size() ? lineup.get(cur).key : null;
        String prevKey = prev >= 0 && prev < lineup.size() ? lineup.get(prev).key : null;
        lineup = data.lineup(alpha, true, kidsHidden, hideOff, local);
        cur = indexOfKey(curKey);
        prev = indexOfKey(prevKey);
        one.rebuild();
        if (booted) {
            if (retune) {
                // A region change: tune the new lineup.
                retune = false;
                card.setVisibility(View.GONE);
                // Worked through: cur becomes 0 and surf(1) steps forward from it, so index 1 is
                // tuned, or a later live channel if auto-skip passes over dead ones.
                cur = 0;
                surf(1); // steps 0 -> 1 and tunes
                return;
            }
            if (cur < 0 && curKey != null) {
                // The channel you were on left the lineup.
                tune(0, false, 0);
            }
            redrawAll();
            return;
        }
        if (intro.playing()) {
            // The intro still runs; introDone applies the lineup.
            return;
        }
        // First boot: the boot card goes and the channel saved under "last" is tuned. A missing
        // key gives -1, which Math.max turns into index 0. Launch extras may then tune something
        // else.
        booted = true;
        card.setVisibility(View.GONE);
        tune(Math.max(0, indexOfKey(prefs.getString("last", null))), false, 0);
        applyLaunch(getIntent());
        // A one-time hint toast shown at boot.
        showToast("\u25b2\u25bc CHANNELS \u00b7 OK GUIDE \u00b7 \u25b6 MENU", 6000, "");
        // No PIN yet: ask for one.
        if (prefs.getString("kidsPin", "").isEmpty()) {
            // Delayed, so the first tune and the hint appear before the PIN setup covers the
            // screen.
            ui.postDelayed(() -> openPin("setup"), 900);
        }
    }

    /**
     * Redraws whichever screens are up, so they pick up new data without changing the current
     * screen.
     */
    private void redrawAll() {
        if (overlay == GUIDE) {
            guide.invalidate();
        }
        if (overlay == MENU) {
            menu.invalidate();
        }
        if (banner.getVisibility() == View.VISIBLE) {
            showBanner(0); // already up: refresh in place
        }
        one.invalidate();
    }

    /**
     * A linear search by key. A null or unknown key gives -1.
     */
    private int indexOfKey(String key) {
        if (key == null) {
            return -1;
        }
        for (int i = 0; i < lineup.size(); i++) {
            if (lineup.get(i).key.equals(key)) {
                return i;
            }
        }
        return -1;
    }

    /** Launch extras: rc.tune names a channel (its key, or its lineup
     *  number), rc.open a screen. */
    private void applyLaunch(Intent in) {
        if (in == null) {
            return;
        }
        String tune = in.getStringExtra("rc.tune");
        String o = in.getStringExtra("rc.open");
        // The extras are consumed, so applying the same intent again does not repeat the jump or
        // reopen the screen.
        in.removeExtra("rc.tune");
        in.removeExtra("rc.open");
        if (tune != null && !tune.isEmpty()) {
            // A key match wins. Otherwise the text is read as a 1-based lineup number, so "5"
            // tunes index 4. An out-of-range or non-numeric value tunes nothing.
            int i = indexOfKey(tune);
            if (i < 0) {
                try {
                    i = Integer.parseInt(tune.trim()) - 1; // lineup number
                } catch (NumberFormatException ignored) {}
            }
            if (i >= 0 && i < lineup.size()) {
                tune(i, false, 0);
            }
        }
        // rc.open only opens the guide here.
        if ("guide".equals(o)) {
            openGuide(null);
        } else if ("games".equals(o)) {
            // Games are not opened from a launch.
        }
    }

    // ---- tuning ----------------------------------------------------------

    private void tune(int index, boolean fromSurf, int dir) {
        if (lineup.isEmpty()) {
            return;
        }
        int n = lineup.size();
        // Wraps any index into range, negatives included. With 40 channels, -1 becomes 39 and 40
        // becomes 0.
        index = ((index % n) + n) % n;
        // prev only changes on a real move. Re-tuning the same channel, for a retry, a wake-up or
        // onStart, therefore leaves the last-channel toggle alone.
        if (index != cur && cur >= 0) {
            prev = cur;
        }
        cur = index;
        TvData.Channel c = lineup.get(cur);
        // Remembers the channel for the next start, since applyLineup's first boot tunes this key.
        prefs.edit().putString("last", c.key).apply();

        // A new token means any later event from the previous play() carries a smaller value, and
        // onPlayerEvent ignores it.
        token++;
        started = false;
        noSignal = false;
        // Cleared, so the banner falls back to the channel's listed height until the player
        // reports a size for this stream.
        videoW = videoH = 0;
        surfed = fromSurf;
        if (dir != 0) {
            surfDir = dir;
        }
        if (!fromSurf) {
            autoSkips = 0; // a direct tune starts a fresh skip run
        }
        // The previous attempt's timers are cancelled before this attempt posts its own.
        ui.removeCallbacks(standby);
        ui.removeCallbacks(startTimeout);
        ui.removeCallbacks(autoSkip);
        // A card in any mode but BOOT (tuning, failure, off) belonged to the channel before. A BOOT
        // loading card is left up.
        if (card.getVisibility() == View.VISIBLE && card.mode() != TvCard.BOOT) {
            card.setVisibility(View.GONE);
        }
        // A buffering notice belongs to the stream being left.
        if ("weak".equals(toastKind)) {
            hideToast();
        }

        showOsd(String.valueOf(c.num), OSD_MS);

        if (c.builtin) {
            // Channel 1 is drawn by the app itself.
            video.stop();
            // Channel one counts as started at once, so standby and the start timeout are never
            // posted for it.
            sounds.staticStop();
            one.setVisibility(View.VISIBLE);
            one.start();
            started = true;
        } else {
            one.stop();
            one.setVisibility(View.GONE);
            // Quiet static plays while the stream starts, and the playing event stops it.
            sounds.staticStart(0.3f);
            // Empty referrer and user-agent strings are passed as null.
            video.play(token, c.url, c.referrer.isEmpty() ? null : c.referrer,
                    c.ua.isEmpty() ? null : c.ua);
            // Each attempt gets two timers. After STANDBY_AFTER_MS the tuning card shows, and
            // after START_TIMEOUT_MS the attempt counts as failed, unless a playing event cancels
            // both first.
            ui.postDelayed(standby, STANDBY_AFTER_MS);
            ui.postDelayed(startTimeout, START_TIMEOUT_MS);
        }
        // With the guide open, the new stream has to go into the guide's picture box instead of
        // full screen.
        if (overlay == GUIDE) {
            placeVideo();
        }
        // The guide music follows the channel: it is wanted on channel one and stopped anywhere
        // else.
        updateGuideMusic();
        showBanner(BANNER_TUNE_MS);
    }

    private void stopGuideMusic() {
        // Stops the music only when the guide track is the one playing, so other music is left
        // running.
        if (sounds.musicPlaying("mus_guide")) {
            sounds.stopMusic();
        }
    }

    /** Guide music plays on the guide channel, unless it is switched off or
     *  the menu or a dialog is open. */
    private void updateGuideMusic() {
        TvData.Channel c = current();
        // Music is wanted only when the setting is on, channel one is tuned and neither the menu
        // nor a dialog is open.
        boolean want = guideMusic && c != null && c.builtin
                && overlay != MENU && overlay != DIALOG;
        if (want) {
            sounds.guideMusic();
        } else {
            stopGuideMusic();
        }
    }

    private final Runnable standby = () -> {
        // Does nothing once the picture has started, when nothing is tuned, or while the guide is
        // open.
        if (started || cur < 0 || overlay == GUIDE) {
            return;
        }
        TvData.Channel c = lineup.get(cur);
        card.show(TvCard.STANDBY, "TUNING CHANNEL " + c.num + " \u00b7 " + c.name.toUpperCase(Locale.US), "", "");
        card.setVisibility(View.VISIBLE);
    };

    /**
     * Fires START_TIMEOUT_MS after a tune unless a playing event or an earlier failure cancels it
     * first.
     */
    private final Runnable startTimeout = () -> failed("TIMED OUT WAITING FOR PICTURE");

    /**
     * Carries on in the last surf direction. Only failed() posts it, after AUTOSKIP_DELAY_MS.
     */
    private final Runnable autoSkip = () -> surf(surfDir);

    /** Surf to the next/previous channel, skipping dead channels while
     *  auto-skip is on. */
    private void surf(int dir) {
        if (lineup.isEmpty()) {
            return;
        }
        int n = lineup.size();
        // With nothing tuned, the walk starts from index 0.
        int next = cur < 0 ? 0 : cur;
        // Takes at most n steps of one channel each, wrapping around. With auto-skip on, channels
        // that dead() reports are passed over. Example: with 5 channels, cur 2, dir 1 and channels
        // 3 and 4 dead, the walk stops at 0. If every channel is dead, n steps land back on cur,
        // and cur is tuned.
        for (int i = 0; i < n; i++) {
            next = ((next + dir) % n + n) % n;
            if (!autoskip || !dead(lineup.get(next))) {
                break;
            }
        }
        // fromSurf=true allows failed() to auto-skip onward, and dir is remembered for that.
        tune(next, true, dir);
    }

    // ---- player events ----------------------------------------------------

    private void onPlayerEvent(String event, JSONObject data) {
        // Only "player" events whose token matches the current tune are handled. An event without
        // a token reads as -1, which doesn't match.
        if (!"player".equals(event) || data == null || data.optInt("token", -1) != token) {
            return; // another channel's leftover
        }
        switch (data.optString("type")) {
            // playing stops the static, clears the failure state, the skip run and both tuning
            // timers, hides any tuning or failure card and records a good signal.
            case "playing":
                sounds.staticStop();
                started = true;
                noSignal = false;
                autoSkips = 0;
                ui.removeCallbacks(standby);
                ui.removeCallbacks(startTimeout);
                if (card.getVisibility() == View.VISIBLE) {
                    card.setVisibility(View.GONE);
                }
                setStatus(current(), true);
                if (banner.getVisibility() == View.VISIBLE) {
                    showBanner(0);
                }
                break;
            case "failed":
                failed(data.optString("reason", "NO SIGNAL"));
                break;
            case "size":
                // size stores the stream's resolution, so the banner can show it and choose HD or
                // SD.
                videoW = data.optInt("width");
                videoH = data.optInt("height");
                if (banner.getVisibility() == View.VISIBLE) {
                    showBanner(0);
                }
                break;
            case "audio": {
                // The player's index is 0-based and shown 1-based. For example, index 1 of count 2
                // reads "(2 OF 2)".
                int count = data.optInt("count");
                if (count > 1) {
                    showToast("SAP: " + data.optString("label")
                                    + " (" + (data.optInt("index") + 1) + " OF " + count + ")",
                            3500, "");
                } else {
                    showToast("SAP: NO OTHER AUDIO ON THIS CHANNEL",
                            3500, "");
                }
                break;
            }
            case "stall":
                // A buffering stream: say so while it lasts.
                if (data.optBoolean("on")) {
                    showToast("WEAK SIGNAL \u00b7 BUFFERING", 60_000, "weak");
                } else if ("weak".equals(toastKind)) {
                    hideToast();
                }
                break;
        }
    }

    private void failed(String reason) {
        TvData.Channel c = current();
        // Channel one can't fail, and a failure with nothing tuned is ignored.
        if (c == null || c.builtin) {
            return;
        }
        ui.removeCallbacks(standby);
        ui.removeCallbacks(startTimeout);
        // A stream that was working and then died is "signal lost".
        boolean wasLive = started;
        noSignal = true;
        setStatus(c, false);
        // A short burst of static at lower volume than tuning static, stopped after 600 ms.
        sounds.staticStart(0.16f);
        ui.postDelayed(sounds::staticStop, 600);
        video.stop();

        String hint;
        // Auto-skip runs only for a channel reached by surfing that never played, and only while
        // the run is below MAX_AUTO_SKIPS. A direct tune, or a stream that died after playing,
        // stays on the card so the user can retry with OK.
        if (surfed && !wasLive && autoskip && autoSkips < MAX_AUTO_SKIPS) {
            // A dead channel while surfing: skip onward in the same direction.
            autoSkips++;
            hint = "SKIPPING TO THE NEXT CHANNEL " + (surfDir > 0 ? "\u25b2" : "\u25bc");
            ui.postDelayed(autoSkip, AUTOSKIP_DELAY_MS);
        } else {
            // Once the run has hit the cap, the hint points at the connection instead of the
            // channel.
            hint = autoSkips >= MAX_AUTO_SKIPS
                    ? "MANY CHANNELS IN A ROW HAVE NO SIGNAL. CHECK YOUR INTERNET CONNECTION."
                    : "PRESS OK TO TRY AGAIN  \u00b7  CH \u25b2\u25bc TO KEEP SURFING";
        }
        card.show(TvCard.NOSIGNAL,
                "CHANNEL " + c.num + " \u00b7 " + c.name.toUpperCase(Locale.US),
                (wasLive ? "SIGNAL LOST: " : "") + reason, hint);
        // With the guide open the card stays hidden. closeOverlay shows it when the guide closes,
        // because noSignal is set.
        if (overlay != GUIDE) {
            card.setVisibility(View.VISIBLE);
        }
        if (banner.getVisibility() == View.VISIBLE) {
            showBanner(0);
        }
    }

    private TvData.Channel current() {
        // Null when nothing is tuned or cur lies outside the current lineup.
        return cur >= 0 && cur < lineup.size() ? lineup.get(cur) : null;
    }

    // ---- input ------------------------------------------------------------
    //
    // Keys are named here, then acted on per overlay. Keys without a name
    // are left to the system.

    private static final long LONG_PRESS_MS = 550;
    /**
     * Set once a held OK has fired "hold", so its release doesn't also fire "ok". It is cleared on
     * the next first press.
     */
    private boolean okLong;
    /** An OK press went to the text entry; its release is swallowed. */
    private boolean okInEntry;

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        int code = e.getKeyCode();
        int action = e.getAction();
        // DPAD_CENTER, ENTER and NUMPAD_ENTER all count as OK.
        boolean select = code == KeyEvent.KEYCODE_DPAD_CENTER
                || code == KeyEvent.KEYCODE_ENTER
                || code == KeyEvent.KEYCODE_NUMPAD_ENTER;

        if (entry != null && entry.isOpen()) {
            // The text entry gets the keys; Back still goes through back().
            if (code == KeyEvent.KEYCODE_BACK) {
                if (action == KeyEvent.ACTION_UP && !e.isCanceled()) {
                    back();
                }
                return true;
            }
            // Records that an OK press started in the entry. Its release may arrive after the
            // entry has closed, and must not be taken as a fresh OK.
            if (select && action == KeyEvent.ACTION_DOWN) {
                okInEntry = true;
            }
            return super.dispatchKeyEvent(e);
        }
        // Any key skips the intro.
        if (intro != null && intro.playing()) {
            // Only a press skips the intro. The matching release is swallowed as well.
            if (action == KeyEvent.ACTION_DOWN) {
                intro.skip();
            }
            // Volume belongs to the system even mid-intro.
            if (code == KeyEvent.KEYCODE_VOLUME_UP
                    || code == KeyEvent.KEYCODE_VOLUME_DOWN
                    || code == KeyEvent.KEYCODE_VOLUME_MUTE) {
                return super.dispatchKeyEvent(e);
            }
            return true;
        }

        // Note the key before any overlay swallows it.
        if (action == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0) {
            // Only first presses are logged. Auto-repeats would crowd out the 60-line log.
            noteKey(e);
        }

        // Back acts on release.
        if (code == KeyEvent.KEYCODE_BACK) {
            // A cancelled release does nothing, and the press half of Back is always consumed.
            if (action == KeyEvent.ACTION_UP && !e.isCanceled()) {
                back();
            }
            return true;
        }

        // OK: short press = "ok", press-and-hold = "hold".
        if (select) {
            // The release of an OK that went to the entry clears the flag and does nothing else.
            if (okInEntry) {
                if (action == KeyEvent.ACTION_UP) {
                    okInEntry = false;
                }
                return true;
            }
            // Worked through: a press released after 300 ms sends "ok" on release. A press held
            // past LONG_PRESS_MS, or flagged as a long press by the system, sends "hold" once
            // during the repeats and nothing on release.
            if (action == KeyEvent.ACTION_DOWN) {
                if (e.getRepeatCount() == 0) {
                    okLong = false;
                } else if (!okLong && (e.isLongPress()
                        || e.getEventTime() - e.getDownTime() >= LONG_PRESS_MS)) {
                    okLong = true;
                    key("hold", 0);
                }
            } else if (action == KeyEvent.ACTION_UP && !okLong && !e.isCanceled()) {
                key("ok", 0);
            }
            return true;
        }

        // Any other key gets a name or goes to the system. Named keys act on press, and the repeat
        // count is passed on so handlers can ignore auto-repeat.
        String k = keyName(code);
        if (k == null) {
            return super.dispatchKeyEvent(e); // volume and other keys belong to the system
        }
        if (action == KeyEvent.ACTION_DOWN) {
            key(k, e.getRepeatCount());
        }
        return true;
    }

    /**
     * Maps top-row and numpad digits to "d0" to "d9", and each navigation or remote button to a
     * short name. Several keycodes share one name, for example CHANNEL_UP and PAGE_UP both give
     * "chup". OK and Back don't appear here because dispatchKeyEvent handles them before calling
     * this.
     */
    private static String keyName(int code) {
        if (code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9) {
            return "d" + (code - KeyEvent.KEYCODE_0);
        }
        if (code >= KeyEvent.KEYCODE_NUMPAD_0 && code <= KeyEvent.KEYCODE_NUMPAD_9) {
            return "d" + (code - KeyEvent.KEYCODE_NUMPAD_0);
        }
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_UP:
                return "up";
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return "down";
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return "left";
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return "right";
            case KeyEvent.KEYCODE_CHANNEL_UP:
            case KeyEvent.KEYCODE_PAGE_UP:
                return "chup";
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
            case KeyEvent.KEYCODE_PAGE_DOWN:
                return "chdown";
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_SETTINGS:
                return "menu";
            case KeyEvent.KEYCODE_GUIDE:
            case KeyEvent.KEYCODE_TV:
                return "guide";
            case KeyEvent.KEYCODE_LAST_CHANNEL:
                return "last";
            case KeyEvent.KEYCODE_PROG_RED:
            case KeyEvent.KEYCODE_BOOKMARK:
                return "fav";
            case KeyEvent.KEYCODE_INFO:
                return "info";
            case KeyEvent.KEYCODE_CAPTIONS:
                return "cc";
            case KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK:
                return "sap";
            case KeyEvent.KEYCODE_PROG_GREEN:
                return "find";
            default:
                return null;
        }
    }

    /** The key log for reports: time, key, device, and what the app does
     *  with it. */
    private void noteKey(KeyEvent e) {
        android.view.InputDevice d = e.getDevice();
        String act = keyName(e.getKeyCode());
        // Each line holds the time as HH:mm:ss, the key's name without its KEYCODE_ prefix, its
        // key and scan codes, the input device's name (or "?") and the action the app takes.
        keyLog.add(new java.text.SimpleDateFormat("HH:mm:ss", Locale.US).format(
                new java.util.Date())
                + " " + KeyEvent.keyCodeToString(e.getKeyCode()).replace("KEYCODE_", "")
                + " (code " + e.getKeyCode() + ", scan " + e.getScanCode() + ")"
                + " from \"" + (d == null ? "?" : d.getName()) + "\" -> "
                + (e.getKeyCode() == KeyEvent.KEYCODE_BACK ? "back"
                : act != null ? act
                : (e.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
                   || e.getKeyCode() == KeyEvent.KEYCODE_ENTER) ? "ok"
                : "not used (left to Android)"));
        // Capped at 60 lines by dropping the oldest line.
        if (keyLog.size() > 60) {
            keyLog.remove(0);
        }
    }

    /** One named keypress, routed by the overlay that owns the screen. */
    private void key(String k, int repeat) {
        // Before boot, on the error card: OK retries, menu/right/hold open
        // the menu; other keys do nothing.
        if (!booted && overlay == NONE) {
            // Before boot only the error card (FAIL) reacts. On the loading card every key is
            // ignored.
            if (k.equals("ok") && card.mode() == TvCard.FAIL) {
                // OK on the error card retries: the card goes back to its loading look and an
                // announced refresh starts.
                card.show(TvCard.BOOT, "", "", "");
                refreshData(true);
                return;
            }
            if ((k.equals("menu") || k.equals("right") || k.equals("hold"))
                    && card.mode() == TvCard.FAIL) {
                openMenu();
                return;
            }
            return;
        }
        // Digit keys are named "d" plus one character, so this check is true only for "d0" to
        // "d9".
        boolean digit = k.length() == 2 && k.charAt(0) == 'd' && Character.isDigit(k.charAt(1));
        // Captions and SAP work on any screen after boot, ahead of the overlay switch, and only on
        // first presses.
        if (repeat == 0 && k.equals("cc")) {
            toggleCaptions();
            return;
        }
        if (repeat == 0 && k.equals("sap")) {
            TvData.Channel ac = current();
            if (ac != null && ac.builtin) {
                showToast("SAP: NO OTHER AUDIO ON THIS CHANNEL", 3500, "");
                return;
            }
            video.nextAudio();
            return;
        }
        if (sleepWarned && repeat == 0 && k.equals("ok") && overlay == NONE) {
            // OK during the last sleep minute cancels the timer.
            setSleep(0);
            showToast("SLEEP TIMER OFF \u00b7 STAYING UP", 2600, "");
            return;
        }
        switch (overlay) {
            case GUIDE:
                guideKey(k, repeat, digit);
                break;
            case MENU:
                // Every menu key clicks, repeats included, before the menu acts on it. Up and down
                // repeat, and the other keys act only on first presses.
                sounds.play("sfx_click");
                if (k.equals("up")) {
                    menu.move(-1);
                } else if (k.equals("down")) {
                    menu.move(1);
                } else if (repeat == 0 && k.equals("left")) {
                    menu.change(-1);
                } else if (repeat == 0 && k.equals("right")) {
                    menu.change(1);
                } else if (repeat == 0 && k.equals("ok")) {
                    menu.ok();
                } else if (repeat == 0 && (k.equals("menu") || k.equals("last"))) {
                    closeOverlay();
                } else if (repeat == 0 && k.equals("guide")) {
                    closeOverlay();
                    openGuide(null);
                }
                break;
            case DIALOG:
                if (repeat == 0 && k.equals("ok")) {
                    dialogOk();
                }
                break;
            case NIGHT:
                nightKey(k, repeat);
                break;
            case OFF:
                // Only OK, hold or menu wakes a powered-off screen. Arrows and digits are ignored.
                if (repeat == 0
                        && (k.equals("ok") || k.equals("hold")
                            || k.equals("menu"))) {
                    powerOn();
                }
                break;
            case PIN:
                // Only arrows repeat here.
                if (repeat != 0 && !k.equals("up") && !k.equals("down")
                        && !k.equals("left") && !k.equals("right")) {
                    break;
                }
                pin.key(k);
                break;
            case REMOTE:
                // With the on-screen remote up, digit keys still build a channel number.
                if (digit) {
                    digit(k.charAt(1));
                    break;
                }
                if (repeat > 0 && !k.equals("up") && !k.equals("down")
                        && !k.equals("left") && !k.equals("right")) {
                    break;
                }
                sounds.play("sfx_click");
                if (k.equals("menu")) {
                    closeRemote();
                    openMenu();
                    break;
                }
                // A non-null result is an action name, which remoteAct carries out.
                String act = remote.key(k);
                if (act != null) {
                    remoteAct(act);
                }
                break;
            default:
                if (digit) {
                    digit(k.charAt(1));
                    break;
                }
                if (repeat > 0 && !k.equals("chup") && !k.equals("chdown")) {
                    break; // only channel up/down repeat
                }
                switch (k) {
                    case "up":
                    case "chup":
                        surf(1);
                        break;
                    case "down":
                    case "chdown":
                        surf(-1);
                        break;
                    case "right":
                    case "menu":
                        openMenu();
                        break;
                    case "left":
                    case "last":
                        lastChannel();
                        break;
                    case "ok": {
                        // OK has three jobs, in priority order: commit typed digits now, retry a
                        // failed channel, or open the guide at the tuned channel. On channel one,
                        // the guide opens at the channel it promotes.
                        if (!typed.isEmpty()) {
                            commitDigits();
                        } else if (noSignal) {
                            tune(cur, false, 0); // retry
                        } else {
                            // On the guide channel, OK opens the guide at
                            // the channel it promotes.
                            TvData.Channel cc = current();
                            TvData.Channel promo = cc != null && cc.builtin
                                    ? one.promo() : null;
                            openGuide(promo != null ? promo.key : null);
                        }
                        break;
                    }
                    case "guide":
                    case "find":
                        openGuide(null);
                        break;
                    case "info":
                        if (banner.getVisibility() == View.VISIBLE) {
                            hideBanner();
                        } else {
                            showBanner(BANNER_INFO_MS);
                        }
                        break;
                    case "fav":
                        toggleFav(current());
                        break;
                    // Holding OK while watching opens the on-screen remote.
                    case "hold":
                        openRemote();
                        break;
                }
        }
    }

    // ---- back + digit buffer ---------------------------------------------

    private void back() {
        // One press can arrive twice (key event and back callback); act once.
        long now = SystemClock.uptimeMillis();
        // 150 ms is the window for the duplicate delivery, so two real presses closer together
        // than that count as one.
        if (now - lastBackEvent < 150) {
            return;
        }
        lastBackEvent = now;
        // Order matters here. Each branch handles the topmost layer and returns, so one Back
        // closes exactly one thing. The text entry and the intro come first because they cover
        // everything else.
        if (entry.isOpen()) {
            entry.cancel();
            return;
        }
        if (intro.playing()) {
            intro.skip();
            return;
        }
        if (overlay == DIALOG) {
            closeDialog();
            return;
        }
        if (overlay == NIGHT) {
            wakeUp();
            return;
        }
        if (overlay == PIN) {
            // A PIN pad that reports itself mandatory stays up, and Back is swallowed.
            if (!pin.mandatory()) {
                cancel();
            }
            return;
        }
        if (overlay == MENU && picking) {
            // A picker backs out to the menu it came from.
            leavePicker();
            return;
        }
        // Back from the region list returns to the main menu and keeps the current region.
        if (overlay == MENU && pickingRegion) {
            pickingRegion = false;
            menu.setItems(menuItems());
            return;
        }
        if (overlay == OFF) {
            powerOn();
            return;
        }
        // In the guide, the first Back clears typed digits and a second Back closes the guide.
        if (overlay == GUIDE && !typed.isEmpty()) {
            typed = "";
            guide.setTyped("");
            return;
        }
        if (overlay != NONE) {
            closeOverlay();
            return;
        }
        // While watching, Back first drops a half-typed channel number, then hides the banner, and
        // only after that asks for the PIN.
        if (!typed.isEmpty()) {
            typed = "";
            ui.removeCallbacks(commitDigits);
            osd.setVisibility(View.GONE);
            return;
        }
        if (banner.getVisibility() == View.VISIBLE) {
            hideBanner();
            return;
        }
        // Leaving the app needs the PIN.
        openPin("exit");
    }

    /** Digits typed for a channel number. */
    private String typed = "";

    private void digit(char d) {
        sounds.play("sfx_click");
        // width is the number of digits in the lineup size, for example 3 for 120 channels.
        int width = String.valueOf(lineup.size()).length();
        // A new digit after a full-width entry starts a new number.
        if (typed.length() >= width) {
            typed = "";
        }
        typed = typed + d;
        // The number shows padded with dashes, for example "4--" after one digit of three.
        StringBuilder sb = new StringBuilder(typed);
        while (sb.length() < width) {
            sb.append('-');
        }
        showOsd(sb.toString(), 0);
        ui.removeCallbacks(commitDigits);
        int value = Integer.parseInt(typed);
        // Example with 120 channels: "1" waits (10 is not above 120), "12" waits (120 is not above
        // 120), and "13" commits at once (130 is above 120). A number that waits commits after
        // DIGIT_WAIT_MS.
        if (typed.length() >= width || value * 10 > lineup.size()) {
            commitDigits();
        } else {
            ui.postDelayed(commitDigits, DIGIT_WAIT_MS);
        }
    }

    /**
     * A Runnable field, so the same object can be posted and later removed by identity.
     */
    private final Runnable commitDigits = this::commitDigits;

    private void commitDigits() {
        // Cancels the timer in case this was called directly rather than by the timer.
        ui.removeCallbacks(commitDigits);
        if (typed.isEmpty()) {
            return;
        }
        int n = Integer.parseInt(typed);
        typed = "";
        // Numbers are 1-based lineup positions. 0 or a number past the end shows "--" and plays
        // the error sound.
        if (n >= 1 && n <= lineup.size()) {
            tune(n - 1, false, 0);
        } else {
            showOsd("--", 1200);
            sounds.play("sfx_error");
        }
    }

    /**
     * Delays in milliseconds for committing a channel number, pausing before an auto-skip, showing
     * the standby card and giving up on a start.
     */
    private static final long DIGIT_WAIT_MS = 2000;
    private static final long AUTOSKIP_DELAY_MS = 1300;
    private static final long STANDBY_AFTER_MS = 2600;
    private static final long START_TIMEOUT_MS = 15_000;

    /** Digits typed in the guide jump to that channel number. */
    private static final long GUIDE_DIGIT_MS = 1500;

    /**
     * goTo returns false when no channel has that number. Unlike commitDigits there is no early
     * commit: the number waits GUIDE_DIGIT_MS after the last digit.
     */
    private final Runnable guideDigitsLater = () -> {
        if (typed.isEmpty()) {
            return;
        }
        int n = Integer.parseInt(typed);
        typed = "";
        guide.setTyped("");
        if (!guide.goTo(n)) {
            sounds.play("sfx_error");
            showToast("THAT CHANNEL ISN'T IN THE LINEUP", 2_600, "");
        }
    };

    private void guideDigit(char d) {
        // Up to four digits are kept, and a fifth starts over.
        if (typed.length() >= 4) {
            typed = "";
        }
        typed = typed + d;
        guide.setTyped(typed);
        ui.removeCallbacks(guideDigitsLater);
        ui.postDelayed(guideDigitsLater, GUIDE_DIGIT_MS);
    }

    /**
     * Screen report timing: the capture starts 15 seconds after the menu item, and takes up to
     * three window shots.
     */
    private static final long REPORT_DELAY_MS = 15_000;
    private static final int REPORT_SHOTS = 3;
    /**
     * Starts with an empty list and no picture, and captureReport fills in both.
     */
    private final Runnable reportLater = () -> captureReport(new ArrayList<>(), null);

    private void lastChannel() {
        if (prev >= 0 && prev < lineup.size()) {
            tune(prev, false, 0); // prev swaps with cur, so toggling works
        }
    }

    // ---- favorites + captions ---------------------------------------------

    private void toggleFav(TvData.Channel c) {
        if (c == null) {
            return;
        }
        if (c.builtin) {
            showToast("THE GUIDE CHANNEL IS ALWAYS ON CHANNEL 1", 2_600, "");
            return;
        }
        // remove returns whether the key was a favorite, so one call both tests it and clears it.
        if (favs.remove(c.key)) {
            showToast("REMOVED " + c.call + " FROM FAVORITES", 2_600, "");
        } else {
            favs.add(c.key);
            showToast("\u2605 ADDED " + c.call + " TO FAVORITES", 2_600, "");
        }
        saveFavs();
        if (banner.getVisibility() == View.VISIBLE) {
            showBanner(0); // star state refresh
        }
    }

    private void toggleCaptions() {
        // Saves the setting at once and passes it to the player, then refreshes the banner and
        // menu if they show the CC state.
        captions = !captions;
        prefs.edit().putBoolean("captions", captions).apply();
        video.setCaptions(captions);
        showToast(captions ? "CC ON \u00b7 SHOWS WHEN THE CHANNEL SENDS CAPTIONS"
                : "CC OFF", 3500, "");
        if (banner.getVisibility() == View.VISIBLE) {
            showBanner(0); // CC tag refresh
        }
        if (overlay == MENU) {
            menu.invalidate();
        }
    }

    // ---- channel number, toasts ---------------------------------------------

    /** Top-right channel number; kept clear of the on-screen remote. */
    private void showOsd(String num, long ms) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) osd.getLayoutParams();
        // Sizes are in hundredths of root's height. On a 1080-px root v is 10.8, so the usual
        // right margin is 54 px. With the remote open, the number moves left of the area the
        // remote covers.
        float v = root.getHeight() / 100f;
        int side = (int) (remote != null && remote.isOpen()
                ? remote.coverRight() + v * 3f : 5f * v);
        // A layout pass is requested only when the margin actually changes.
        if (lp.rightMargin != side) {
            lp.rightMargin = side;
            osd.setLayoutParams(lp);
        }
        osd.setText(num);
        osd.setVisibility(View.VISIBLE);
        ui.removeCallbacks(hideOsd);
        // ms of 0 leaves the number up until something else hides it. digit() uses this while a
        // number is being typed.
        if (ms > 0) {
            ui.postDelayed(hideOsd, ms);
        }
    }

    private final Runnable hideOsd = () -> osd.setVisibility(View.GONE);
    /**
     * Display times in milliseconds for the channel number and for the banner after INFO or after
     * a tune.
     */
    private static final long OSD_MS = 3000;
    private static final long BANNER_INFO_MS = 8000;
    private static final long BANNER_TUNE_MS = 5000;

    private void showToast(String text, long ms, String kind) {
        // The toast sits above the banner when it is up, low in the guide.
        float v = root.getHeight() / 100f;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) toast.getLayoutParams();
        // Bottom margin in hundredths of height: 27 above a visible banner, 1.2 in the guide and 6
        // otherwise. On a 1080-px root, 27 gives 291 px.
        float bottom = banner.getVisibility() == View.VISIBLE ? 27f : overlay == GUIDE ? 1.2f : 6f;
        int want = (int) (bottom * v);
        if (lp.bottomMargin != want) {
            lp.bottomMargin = want;
            toast.setLayoutParams(lp);
        }
        toast.setText(TvLook.ui(text));
        // The kind tags the toast so code can later remove only its own kind. Showing any toast
        // replaces the previous kind.
        toastKind = kind;
        toast.setVisibility(View.VISIBLE);
        // Each toast restarts the hide timer, so a newer toast gets its full duration.
        ui.removeCallbacks(hideToast);
        ui.postDelayed(hideToast, ms);
    }

    private String toastKind = "";

    private void hideToast() {
        toast.setVisibility(View.GONE);
        toastKind = "";
    }

    private final Runnable hideToast = this::hideToast;

    // ---- banner: now + next -------------------------------------------

    /** Show the channel info banner. ms == 0 only refreshes a banner that
     *  is already up, leaving its timeout alone. */
    private void showBanner(long ms) {
        TvData.Channel c = current();
        // The banner never shows over an overlay but the on-screen remote, whose INFO shows it. A
        // zero duration only refreshes a banner that is already up.
        if (c == null || (overlay != NONE && overlay != REMOTE)
                || (ms == 0 && banner.getVisibility() != View.VISIBLE)) {
            return;
        }
        long nowMs = System.currentTimeMillis();
        // Listings are looked up by time in seconds.
        long nowSec = nowMs / 1000;
        TvBanner.Model m = new TvBanner.Model();
        m.num = String.valueOf(c.num);
        m.name = c.name;
        m.call = c.call;

        // Channel one gets a fixed model with interface wording instead of listings.
        if (c.builtin) {
            m.groups = "TORNELIN";
            m.badge = "GUIDE";
            m.now = "LISTINGS FOR ALL CHANNELS";
            m.nowIsUi = true;
        } else {
            StringBuilder groups = new StringBuilder();
            // Group labels are joined with middle dots after an optional LOCAL entry naming the
            // market, and a favorite gets a star entry at the end.
            if (c.local && local != null) {
                groups.append("LOCAL \u00b7 ");
                groups.append(local.marketName.toUpperCase(Locale.US));
            }
            for (String g : c.groups) {
                groups.append(groups.length() == 0 ? "" : " \u00b7 ");
                groups.append(data.label(g).toUpperCase(Locale.US));
            }
            if (favs.contains(c.key)) {
                groups.append(" \u00b7 \u2605 FAVORITE");
            }
            m.groups = groups.toString();
            TvData.Show now = data.at(c, nowSec);
            // The red badge shows only while the channel has not failed.
            m.badgeRed = !noSignal;
            if (noSignal) {
                m.now = "NO SIGNAL";
                m.nowIsUi = true; // notices are our words, not listings
            } else if (now != null) {
                m.now = now.title;
                m.sub = now.sub;
                m.start = now.start;
                m.stop = now.stop;
            } else {
                // With no listing, the line says whether the picture has started.
                m.now = started ? "NOW PLAYING" : "TUNING...";
                m.nowIsUi = true;
            }
            // The next show reads as its start time formatted by TvLook.clock in the system's 12-
            // or 24-hour style, followed by its title.
            TvData.Show nx = data.after(c, nowSec);
            if (nx != null) {
                m.next = TvLook.clock(nx.start * 1000L, h24()) + " " + nx.title;
            }

            // Picture size and flags.
            if (videoW > 0) {
                // The reported size wins over the listed height. For example, 1280×720 from the
                // player shows "1280×720" and HD, while a channel listed as 480 with no report
                // shows "480p" and SD. 720 lines and up count as HD.
                m.tags.add(videoW + "\u00d7" + videoH);
            } else if (c.height > 0) {
                m.tags.add(c.height + "p");
            }
            int h = videoH > 0 ? videoH : c.height;
            if (h > 0) {
                m.tags.add(h >= 720 ? "HD" : "SD");
            }
            if (c.geo) {
                m.tags.add("GEO");
            }
            if (c.partTime) {
                m.tags.add("PART-TIME");
            }
            float v = root.getHeight() / 100f;
            // The logo is 20 by 12 hundredths of the screen height. If it isn't ready, the
            // callback sets it later, but only while the same channel's banner is still up, so a
            // slow load can't put one channel's logo on another's banner.
            m.logo = logos.get(c.logo, (int) (20 * v),
                    (int) (12 * v), (key, bmp) -> {
                TvData.Channel tuned = current();
                if (tuned != null && key.equals(tuned.logo)
                        && banner.getVisibility() == View.VISIBLE) {
                    banner.setLogo(bmp);
                }
            });
        }
        if (captions) {
            m.tags.add("CC");
        }
        m.brand = brandOf(c);

        banner.set(m, TvLook.clock(nowMs, h24()), dateText(nowMs));
        banner.setVisibility(View.VISIBLE);
        // Keep the banner's clock ticking on the minute.
        ui.removeCallbacks(bannerClock);
        // Delays until 50 ms past the next minute boundary. At 40.000 s past the minute, nowMs %
        // 60000 is 40000, so the wait is 20,050 ms.
        ui.postDelayed(bannerClock,
                60_050 - nowMs % 60_000);
        // ms of 0 leaves the existing hide timer alone.
        if (ms > 0) {
            ui.removeCallbacks(hideBannerLater);
            ui.postDelayed(hideBannerLater, ms);
        }
    }

    /** The banner's own minute tick: only while it is up. */
    private final Runnable bannerClock = new Runnable() {
        @Override public void run() {
            // Stops rescheduling once the banner is hidden, and hideBanner removes it as well.
            if (banner.getVisibility() != View.VISIBLE) {
                return;
            }
            long nowMs = System.currentTimeMillis();
            banner.setClock(TvLook.clock(nowMs, h24()), dateText(nowMs));
            ui.postDelayed(this, 60_050 - nowMs % 60_000);
        }
    };

    private void hideBanner() {
        ui.removeCallbacks(hideBannerLater);
        ui.removeCallbacks(bannerClock);
        banner.setVisibility(View.GONE);
    }

    private final Runnable hideBannerLater = this::hideBanner;

    /** Date line for the banner, e.g. "MON, JUL 8". */
    private static String dateText(long ms) {
        return new java.text.SimpleDateFormat("EEE, MMM d", Locale.US)
                .format(new java.util.Date(ms)).toUpperCase(Locale.US);
    }

    // ---- guide -------------------------------------------------------------

    private void openGuide(String focusKey) {
        // Does nothing before any lineup exists.
        if (lineup.isEmpty()) {
            return;
        }
        touchBar.setVisibility(View.GONE);
        hideBanner();
        typed = ""; // half-typed digits must not commit under the guide
        ui.removeCallbacks(commitDigits);
        osd.setVisibility(View.GONE);
        overlay = GUIDE;
        TvData.Channel tuned = current();
        // Focus goes to the requested key, otherwise to the tuned channel, otherwise to nothing.
        guide.open(focusKey != null ? focusKey : tuned != null ? tuned.key : null);
        guide.setVisibility(View.VISIBLE);
        // The failure card is hidden under the guide. closeOverlay shows it again when noSignal is
        // set.
        card.setVisibility(View.GONE);
        guide.post(this::placeVideo); // after layout: pipRect needs real bounds
        ui.removeCallbacks(guideTick);
        // The guide is redrawn every 15 seconds while open, so the listings keep up with the
        // clock.
        ui.postDelayed(guideTick, 15_000);
    }

    /** Redraw the guide regularly while it is open. */
    private final Runnable guideTick = new Runnable() {
        @Override public void run() {
            if (overlay != GUIDE) {
                return;
            }
            guide.invalidate();
            ui.postDelayed(this, 15_000);
        }
    };

    /** Guide open: the video in the guide's picture box. Guide closed: full screen. */
    private void placeVideo() {
        // With the guide open, the stream goes into the guide's picture box. Otherwise it is sized
        // to root minus its padding, so the 4:3 padding from applyShape stays empty around it.
        if (overlay == GUIDE) {
            RectF r = guide.pipRect();
            video.setRect((int) r.left, (int) r.top, (int) r.width(), (int) r.height());
        } else {
            video.setRect(0, 0,
                    root.getWidth() - root.getPaddingLeft() - root.getPaddingRight(),
                    root.getHeight() - root.getPaddingTop() - root.getPaddingBottom());
        }
    }

    private void guideKey(String k, int repeat, boolean digit) {
        // Channel up and down move 7 rows at a time. Left and right change the filter, but only on
        // first presses.
        sounds.play("sfx_click");
        if (digit) {
            guideDigit(k.charAt(1));
            return;
        }
        if (k.equals("up")) {
            guide.move(-1);
        } else if (k.equals("down")) {
            guide.move(1);
        } else if (k.equals("chup")) {
            guide.move(-7);
        } else if (k.equals("chdown")) {
            guide.move(7);
        } else if (repeat == 0 && (k.equals("left") || k.equals("right"))) {
            guide.cycleFilter(k.equals("left") ? -1 : 1);
            // Find has nothing to show before it has a query: ask for one.
            if (guide.filterId().equals("find") && guide.query().isEmpty()) {
                askFind();
            }
        } else if (repeat == 0 && k.equals("ok")) {
            guideOk();
        } else if (repeat == 0 && (k.equals("hold") || k.equals("fav"))) {
            TvData.Channel s = guide.selected();
            if (s != null) {
                toggleFav(s);
            }
            guide.invalidate();
        } else if (repeat == 0 && k.equals("last")) {
            // Last deletes the last typed digit first, and closes the guide only when nothing is
            // typed.
            if (!typed.isEmpty()) {
                typed = typed.substring(0, typed.length() - 1);
                guide.setTyped(typed);
            } else {
                closeOverlay();
            }
        } else if (repeat == 0 && k.equals("guide")) {
            closeOverlay();
        } else if (repeat == 0 && k.equals("menu")) {
            closeOverlay();
            openMenu();
        }
    }

    private void guideOk() {
        // OK on Find with nothing found opens the search box.
        if (guide.filterId().equals("find") && guide.selected() == null) {
            askFind();
            return;
        }
        if (!typed.isEmpty()) {
            ui.removeCallbacks(guideDigitsLater);
            guideDigitsLater.run(); // commit a half-typed number now
            return;
        }
        // The selection is read before the guide closes. OK on the tuned channel only shows its
        // banner, and on any other channel it tunes it.
        TvData.Channel s = guide.selected();
        closeOverlay();
        if (s == null) {
            return;
        }
        int idx = indexOfKey(s.key);
        if (idx == cur) {
            showBanner(BANNER_TUNE_MS);
        } else if (idx >= 0) {
            tune(idx, false, 0);
        }
    }

    private void askFind() {
        // The current query is pre-filled. An empty answer clears the query and calls
        // cycleFilter(0).
        entry.open("FIND A CHANNEL", guide.query(), "A NAME OR CALL SIGN \u00b7 BACK CANCELS", false, q -> {
            guide.setQuery(q);
            if (q.isEmpty()) {
                guide.cycleFilter(0);
            }
        });
    }

    // ---- menu + entry ---------------------------------------------------------

    private long unlockUntil;
    private static final long UNLOCK_MS = 300_000; // the PIN unlocks the menu for 5 minutes
    private static final long UNLOCK_AFTER_MENU_MS = 60_000; // closing the menu cuts the unlock to 1 minute
    private boolean picking; // true while the Channels for Kids picker is up
    private boolean pickingRegion; // true while the region list is up

    private void openMenu() {
        if (SystemClock.uptimeMillis() > unlockUntil) {
            // The menu needs the grown-up PIN; with none chosen yet (the error card before the
            // first boot) it is chosen first.
            openPin(pin().isEmpty() ? "setup" : "menu");
            return;
        }
        // Opening the menu always starts at the main list, with both pickers off.
        picking = false;
        pickingRegion = false;
        touchBar.setVisibility(View.GONE);
        hideBanner();
        overlay = MENU;
        // Music is re-evaluated after overlay becomes MENU, which stops the guide music.
        updateGuideMusic();
        sounds.play("sfx_click");
        menu.setItems(menuItems());
        menu.setVisibility(View.VISIBLE);
    }

    private void closeOverlay() {
        int was = overlay;
        // Leaving the menu cuts the unlock to at most one more minute. Math.min means it never
        // lengthens an unlock that ends sooner.
        if (was == MENU) {
            unlockUntil = Math.min(unlockUntil,
                    SystemClock.uptimeMillis() + UNLOCK_AFTER_MENU_MS);
        }
        // Leaving the kids picker this way still applies its choices to the lineup.
        if (was == MENU && picking) {
            picking = false;
            applyLineup(true);
        }
        overlay = NONE;
        if (entry.isOpen()) {
            entry.cancel();
        }
        remote.close();
        // Any typed guide number and its timer are discarded.
        typed = "";
        guide.setTyped("");
        ui.removeCallbacks(guideDigitsLater);
        guide.setVisibility(View.GONE);
        menu.setVisibility(View.GONE);
        if (was == GUIDE) {
            placeVideo();
            if (noSignal) {
                card.setVisibility(View.VISIBLE); // the guide covered the card
            }
        }
        updateGuideMusic();
        if (pendingUpdate != null) {
            showUpdate(pendingUpdate); // the prompt waited for the panel to close
        }
    }

    /** Closes the guide or menu without the side effects of closeOverlay. */
    private void closeOverlayQuiet() {
        // Unlike closeOverlay, this leaves the unlock time, the picker flags, typed digits, guide
        // music and any pending update prompt untouched. It is meant for callers that put another
        // screen up straight away.
        overlay = NONE;
        if (entry.isOpen()) {
            entry.cancel();
        }
        remote.close();
        guide.setVisibility(View.GONE);
        menu.setVisibility(View.GONE);
        placeVideo();
    }

    private List<TvMenu.Item> menuItems() {
        // Section rows split the list. The ids are the strings that value, change and act switch
        // on, and only the last item passes true as its final flag.
        List<TvMenu.Item> out = new ArrayList<>();
        out.add(new TvMenu.Item(TvMenu.SECTION, "", "PICTURE", false));
        out.add(new TvMenu.Item(TvMenu.TOGGLE, "intro", "STARTUP INTRO", false));
        out.add(new TvMenu.Item(TvMenu.CHOICE, "shape", "SCREEN SHAPE", false));
        out.add(new TvMenu.Item(TvMenu.SECTION, "", "CHANNELS", false));
        out.add(new TvMenu.Item(TvMenu.ACTION, "kidsChannels", "CHANNELS FOR KIDS", false));
        out.add(new TvMenu.Item(TvMenu.ACTION, "kidsPin", "GROWN-UP PIN", false));
        out.add(new TvMenu.Item(TvMenu.CHOICE, "order", "LINEUP ORDER", false));
        out.add(new TvMenu.Item(TvMenu.TOGGLE, "autoskip", "SKIP DEAD CHANNELS", false));
        out.add(new TvMenu.Item(TvMenu.TOGGLE, "hideOff", "HIDE OFF-AIR CHANNELS", false));
        out.add(new TvMenu.Item(TvMenu.TOGGLE, "captions", "CLOSED CAPTIONS", false));
        out.add(new TvMenu.Item(TvMenu.ACTION, "region", "REGION", false));
        out.add(new TvMenu.Item(TvMenu.ACTION, "playlist", "PLAYLIST SOURCE", false));
        out.add(new TvMenu.Item(TvMenu.ACTION, "refresh", "REFRESH LINEUP NOW", false));
        out.add(new TvMenu.Item(TvMenu.SECTION, "", "SOUND", false));
        out.add(new TvMenu.Item(TvMenu.CHOICE, "sfx", "SOUND EFFECTS", false));
        out.add(new TvMenu.Item(TvMenu.TOGGLE, "music", "GUIDE CHANNEL MUSIC", false));
        out.add(new TvMenu.Item(TvMenu.ACTION, "sap", "AUDIO TRACK (SAP)", false));
        out.add(new TvMenu.Item(TvMenu.SECTION, "", "SLEEP", false));
        out.add(new TvMenu.Item(TvMenu.CHOICE, "sleep", "SLEEP TIMER", false));
        out.add(new TvMenu.Item(TvMenu.ACTION, "night", "NIGHT MODE (SLEEP SOUNDS)", false));
        out.add(new TvMenu.Item(TvMenu.SECTION, "", "HOUSEKEEPING", false));
        out.add(new TvMenu.Item(TvMenu.ACTION, "checkUpdate", "CHECK FOR UPDATES", false));
        out.add(new TvMenu.Item(TvMenu.ACTION, "updateServer", "UPDATE SERVER", false));
        out.add(new TvMenu.Item(TvMenu.ACTION, "remote", "ON-SCREEN REMOTE", false));
        out.add(new TvMenu.Item(TvMenu.ACTION, "help", "HOW TO USE THE REMOTE", false));
        out.add(new TvMenu.Item(TvMenu.ACTION, "deviceInfo", "SEND DEVICE INFO", false));
        out.add(new TvMenu.Item(TvMenu.ACTION, "report", "SEND SCREEN REPORT", false));
        out.add(new TvMenu.Item(TvMenu.ACTION, "clearStatus", "FORGET SIGNAL HISTORY", false));
        out.add(new TvMenu.Item(TvMenu.ACTION, "clearFavs", "CLEAR ALL FAVORITES", true));
        return out;
    }

    @Override
    public String value(String id) {
        // Region rows ("rg:" plus a code) show a check on the current region and the upper-cased
        // code on the others. Kids rows ("kc:" plus a key) show whether that channel is hidden.
        if (id.startsWith("rg:")) {
            return id.substring(3).equals(region) ? "\u2713 NOW"
                    : id.substring(3).toUpperCase(Locale.US);
        }
        if (id.equals("region")) return regionName(region).toUpperCase(Locale.US);
        if (id.startsWith("kc:")) {
            return kidsHidden.contains(id.substring(3)) ? "\u2715 HIDDEN" : "\u2713 SHOWN";
        }
        return switch (id) {
            case "autoskip" -> autoskip ? "ON" : "OFF";
            case "hideOff" -> hideOff ? "ON" : "OFF";
            case "captions" -> captions ? "ON" : "OFF";
            case "sfx" -> sounds.effects().toUpperCase(Locale.US);
            case "music" -> guideMusic ? "ON" : "OFF";
            case "intro" -> introOn ? "ON" : "OFF";
            case "order" -> alpha ? "A TO Z" : "BY CATEGORY";
            case "shape" -> wide ? "16:9 WIDE" : "4:3 CLASSIC";
            case "theme" -> look.toUpperCase(Locale.US);
            // Minutes left are shown rounded up, at least 1. With 90,001 ms left, 90001 / 60000 +
            // 1 gives "2 MIN".
            case "sleep" -> sleepAt == 0 ? "OFF"
                    : Math.max(1, (sleepAt - SystemClock.uptimeMillis()) / 60_000 + 1) + " MIN";
            case "market" -> local == null ? "" : local.marketName.toUpperCase(Locale.US);
            case "local" -> local == null ? "OFF" : local.marketName.toUpperCase(Locale.US);
            case "playlist" -> playlistUrl.isEmpty() ? "STANDARD" : "CUSTOM";
            case "updateServer" -> updateServer.isEmpty() ? "AUTOMATIC" : "CUSTOM";
            case "getKids" -> kidsInstalled() ? "OPEN" : "GET IT";
            case "checkUpdate" -> "VERSION 1.0.13";
            default -> null;
        };
    }

    @Override
    public void change(String id, int dir) {
        switch (id) {
            // Toggles ignore dir, and every change is written to prefs at once.
            case "autoskip":
                autoskip = !autoskip;
                prefs.edit().putBoolean("autoskip", autoskip).apply();
                break;
            case "intro":
                introOn = !introOn;
                prefs.edit().putBoolean("intro", introOn).apply();
                break;
            case "hideOff":
                hideOff = !hideOff;
                prefs.edit().putBoolean("hideOff", hideOff).apply();
                applyLineup(true);
                menu.say(hideOff
                        ? data.offAirCount() + " CHANNELS WERE OFF THE AIR AT THE LAST CHECK"
                        : "SHOWING ALL " + data.all.size() + " CHANNELS");
                break;
            case "captions":
                toggleCaptions();
                break;
            case "sfx": {
                // Cycles off, soft, full in dir's direction with wraparound. From "off" with dir
                // -1, (0 - 1 + 3) % 3 = 2 gives "full". An unknown current value has index -1, so
                // dir 1 lands on "off".
                String[] opts = {"off", "soft", "full"};
                String next = opts[(Arrays.asList(opts).indexOf(sounds.effects())
                        + dir + opts.length) % opts.length];
                sounds.setEffects(next);
                prefs.edit().putString("sfx", next).apply();
                sounds.play("sfx_click_heavy");
                break;
            }
            case "music":
                guideMusic = !guideMusic;
                prefs.edit().putBoolean("music", guideMusic).apply();
                updateGuideMusic();
                break;
            case "order":
                alpha = !alpha;
                prefs.edit().putString("order", alpha ? "alpha" : "category").apply();
                applyLineup(true);
                break;
            case "shape":
                wide = !wide;
                prefs.edit().putString("shape", wide ? "16:9" : "4:3").apply();
                applyShape();
                break;
            case "sleep": {
                // Steps through 0, 15, 30, 60, 90 and 120 minutes with wraparound. A current value
                // not in the list counts as step 0.
                int[] steps = {0, 15, 30, 60, 90, 120};
                int i = 0;
                for (int k = 0; k < steps.length; k++) {
                    if (steps[k] == sleepMinutes) {
                        i = k;
                    }
                }
                setSleep(steps[(i + dir + steps.length) % steps.length]);
                break;
            }
            case "market": {
                // Switching needs at least two markets.
                if (local == null || local.markets.length() <= 1) {
                    break;
                }
                int i = 0;
                for (int k = 0; k < local.markets.length(); k++) {
                    // Finds the current market's position by id. pickMarket then copies the
                    // neighbour's id, name and station keys into local.
                    if (local.markets.optJSONObject(k).optString("id").equals(local.marketId)) {
                        i = k;
                    }
                }
                pickMarket(local, (i + dir + local.markets.length()) % local.markets.length());
                saveLocal();
                applyLineup(true);
                menu.say(localSummary());
                break;
            }
            case "theme": {
                // Cycles between the two listed looks, saves the choice, restyles the text
                // overlays and redraws the views that use the look.
                String[] looks = {"neon", "modern"};
                look = looks[(Arrays.asList(looks).indexOf(look) + dir + looks.length)
                        % looks.length];
                prefs.edit().putString("theme", look).apply();
                TvLook.apply(look);
                styleText();
                one.invalidate();
                guide.invalidate();
                card.invalidate();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public String act(String id) {
        // Returns a line for the menu to show, or null for none.
        if (id.equals("region")) {
            // Ask the server which regions it carries.
            openRegions();
            return "LOADING THE REGIONS...";
        }
        if (id.startsWith("rg:")) {
            setRegion(id.substring(3));
            return null;
        }
        if (id.startsWith("kc:")) {
            String key = id.substring(3);
            // A kids row toggles: remove succeeds if the channel was hidden, and otherwise the key
            // is added. The lineup is rebuilt only when the picker closes.
            if (!kidsHidden.remove(key)) {
                kidsHidden.add(key);
            }
            prefs.edit().putStringSet("kidsHidden", new HashSet<>(kidsHidden)).apply();
            return null;
        }
        switch (id) {
            case "local":
                // Local channels take a 5-digit ZIP, which setLocalZip checks and looks up. An
                // empty entry turns them off.
                entry.open("LOCAL CHANNELS", local == null ? "" : local.zip,
                        "YOUR 5-DIGIT ZIP CODE \u00b7 LEAVE IT EMPTY TO TURN LOCAL CHANNELS OFF"
                        + " \u00b7 BACK CANCELS", true, this::setLocalZip);
                return null;
            case "playlist":
                entry.open("PLAYLIST SOURCE", playlistUrl,
                        "AN M3U LINK \u00b7 LEAVE IT EMPTY FOR THE STANDARD LINEUP"
                        + " \u00b7 BACK CANCELS", false, link -> {
                    playlistUrl = link;
                    prefs.edit().putString("playlistUrl", link).apply();
                    menu.say(link.isEmpty() ? "STANDARD LINEUP \u00b7 RELOADING..."
                            : "PLAYLIST SOURCE SAVED \u00b7 RELOADING LINEUP...");
                    refreshFromMenu();
                });
                return null;
            case "sap":
                TvData.Channel sc = current();
                if (sc != null && sc.builtin) {
                    return "NO OTHER AUDIO ON THIS CHANNEL";
                }
                video.nextAudio();
                return null;
            case "report":
                // The capture waits, so the menu can be closed first.
                ui.removeCallbacks(reportLater);
                ui.postDelayed(reportLater, REPORT_DELAY_MS);
                return "CLOSE THE MENU \u00b7 THE SCREEN IS CAPTURED IN 15 SECONDS";
            case "help":
                showDialog("help", "YOUR REMOTE\n\n"
                        + "\u25b2\u25bc  CHANGE CHANNEL\nOK  PROGRAM GUIDE"
                        + "   \u00b7   \u25c0  LAST CHANNEL\n"
                        + "\u25b6  THIS MENU   \u00b7   HOLD OK  ON-SCREEN REMOTE\n"
                        + "IN THE GUIDE:  \u25c0\u25b6 CATEGORY  \u00b7  HOLD OK \u2605 FAVORITE"
                        + "\nBACK  CLOSE   \u00b7   TWICE TO LEAVE\n\nOK  CLOSE");
                return null;
            case "remote":
                openRemote();
                return null;
            case "night":
                startNight();
                return null;
            case "deviceInfo":
                sendDeviceInfo();
                return "GATHERING DEVICE INFO \u00b7 ABOUT 10 SECONDS";
            case "getKids":
                // had is read before getKids, so the message says whether the app is being opened
                // or fetched.
                boolean had = kidsInstalled();
                getKids();
                return had ? "OPENING TORNELIN KIDS..." : "GETTING TORNELIN KIDS...";
            case "games":
                openGames(null);
                return null;
            case "kcall":
                kidsHidden.clear();
                prefs.edit().putStringSet("kidsHidden", new HashSet<>()).apply();
                return "ALL KIDS' CHANNELS SHOWN";
            case "checkUpdate":
                updater.check(true); // true = a manual check always answers
                return "CHECKING FOR UPDATES...";
            case "updateServer":
                entry.open("UPDATE SERVER", updateServer,
                        "LEAVE IT EMPTY FOR THE TORNELIN SERVER,"
                        + " OR E.G. http://192.168.1.20:8642/",
                        false, value -> {
                    updateServer = value;
                    prefs.edit().putString("updateServer", value).apply();
                    updater.setServer(value);
                    menu.say(value.isEmpty() ? "AUTOMATIC" : "SAVED");
                    menu.invalidate();
                });
                return null;
            case "clearStatus":
                // Clears every measured signal result and writes the empty map at once.
                status.clear();
                saveStatus();
                return "SIGNAL HISTORY CLEARED";
            case "clearFavs":
                favs.clear();
                saveFavs();
                return "ALL FAVORITES CLEARED";
            case "kidsChannels":
                // While picking is set, Back and close return to the main menu and apply the
                // picker's choices on the way out.
                picking = true;
                menu.setItems(pickerItems(), "CHANNELS FOR KIDS");
                return null;
            case "kidsPin":
                openPin("change");
                return null;
            case "refresh":
                refreshFromMenu();
                return "PLEASE WAIT...";
            default:
                return null;
        }
    }

    @Override
    public String footer() {
        if (pickingRegion) {
            return "THE CHANNELS OF THE REGION YOU PICK \u00b7 "
                    + "BACK KEEPS " + regionName(region).toUpperCase(Locale.US);
        }
        if (picking) {
            // Counts the kids' channels that are not hidden, for example "12 OF 15 SHOWN".
            int shown = 0, total = 0;
            for (TvData.Channel c : kidsCandidates()) {
                total++;
                if (!kidsHidden.contains(c.key)) {
                    shown++;
                }
            }
            return shown + " OF " + total + " SHOWN \u00b7 OK SHOWS OR HIDES \u00b7 BACK DONE";
        }
        int n = Math.max(0, lineup.size() - 1);
        return n + " OF " + data.all.size() + " CHANNELS \u00b7 "
                + (offline ? "SAVED COPY (OFFLINE)" : "DOWNLOADED") + " \u00b7 "
                + new SimpleDateFormat("EEE, MMM d h:mm a", Locale.US)
                        .format(new java.util.Date()).toUpperCase(Locale.US);
    }

    /** Menu-driven refresh: reports the fresh lineup, or the saved copy. */
    private void refreshFromMenu() {
        // Like refreshData, but it reports to the menu instead of a toast and leaves the periodic
        // timer alone. It reads the playlist directly only before boot and with nothing cached.
        List<String> servers = updater.servers();
        io.execute(() -> {
            Set<String> ch = data.refresh(servers, playlistUrl, KEY);
            ui.post(() -> {
                offline = ch == null;
                if (ch == null && !booted && data.all.isEmpty()) {
                    // Nothing saved and no server: read the playlist directly.
                    if (overlay == MENU) {
                        menu.say("THE SERVER ISN'T ANSWERING"
                                + " \u00b7 READING THE PLAYLIST ITSELF...");
                    }
                    readDirect();
                    return;
                }
                // Any answer from the server rebuilds the lineup, whatever changed.
                if (ch != null) {
                    applyLineup(true);
                }
                if (overlay == MENU) {
                    menu.say(ch == null
                            ? "OFFLINE: USING SAVED LINEUP (" + data.all.size() + " CHANNELS)"
                            : "LINEUP UPDATED: " + data.all.size() + " CHANNELS");
                }
            });
        });
    }

    // ---- kids picker ---------------------------------------------------------

    private List<TvData.Channel> kidsCandidates() {
        // Every channel in data.all that belongs to at least one kids group, each listed once
        // thanks to the break after the first match, in data.all's order.
        List<TvData.Channel> out = new ArrayList<>();
        for (TvData.Channel c : data.all) {
            for (String g : TvData.KIDS_GROUPS) {
                if (c.inGroup(g)) {
                    out.add(c);
                    break;
                }
            }
        }
        return out;
    }

    private List<TvMenu.Item> pickerItems() {
        // The show-all row comes first. Each channel row's id is "kc:" plus the channel's key.
        List<TvMenu.Item> out = new ArrayList<>();
        out.add(new TvMenu.Item(TvMenu.ACTION, "kcall", "SHOW ALL OF THEM", false));
        for (TvData.Channel c : kidsCandidates()) {
            out.add(new TvMenu.Item(TvMenu.ACTION, "kc:" + c.key, c.name, false).raw());
        }
        return out;
    }

    /**
     * Applies the hidden set to the lineup, returns to the main list and reports the new count.
     */
    private void leavePicker() {
        picking = false;
        applyLineup(true);
        menu.setItems(menuItems());
        menu.say("KIDS' LINEUP: " + Math.max(0, lineup.size() - 1) + " CHANNELS");
    }

    // ---- regions + local channels ----------------------------------------------

    private static String deviceRegion() {
        // The default locale's two-letter country, lower-cased, so "GB" becomes "gb". Any other
        // value, including an empty country, gives "us".
        String country = Locale.getDefault().getCountry();
        if (country != null && country.matches("[A-Za-z]{2}")) {
            return country.toLowerCase(Locale.US);
        }
        return "us";
    }

    /**
     * Looks the code up in the last saved region list, using the code upper-cased if an entry has
     * no name. Otherwise the name comes from Locale's English display country, so "de" gives
     * "Germany".
     */
    private String regionName(String code) {
        try {
            JSONArray a = new JSONArray(prefs.getString("regions", "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o != null && code.equals(o.optString("code"))) {
                    return o.optString("name", code.toUpperCase(Locale.US));
                }
            }
        } catch (Exception ignored) {}
        return new Locale("", code.toUpperCase(Locale.US)).getDisplayCountry(Locale.US);
    }

    private void openRegions() {
        List<String> servers = updater.servers();
        io.execute(() -> {
            JSONArray a = data.fetchRegions(servers);
            ui.post(() -> {
                // The answer is dropped if the menu closed in the meantime.
                if (overlay != MENU) {
                    return;
                }
                if (a == null || a.length() == 0) {
                    menu.say("COULDN'T REACH THE TORNELIN SERVER");
                    return;
                }
                // Saved so that regionName can name regions later without asking the server again.
                prefs.edit().putString("regions", a.toString()).apply();
                List<TvMenu.Item> items = new ArrayList<>();
                for (int i = 0; i < a.length(); i++) {
                    JSONObject o = a.optJSONObject(i);
                    if (o != null) {
                        items.add(new TvMenu.Item(TvMenu.ACTION, "rg:" + o.optString("code"), o.optString("name"),
                                false).raw());
                    }
                }
                pickingRegion = true;
                menu.setItems(items, "REGION");
            });
        });
    }

    private void setRegion(String code) {
        pickingRegion = false;
        // Picking the current region just returns to the main menu.
        if (code.equals(region)) {
            menu.setItems(menuItems());
            return;
        }
        region = code;
        prefs.edit().putString("region", code).apply();
        // Tears down everything tied to the old region: cached data, the local market, screens,
        // playback, music and indexes. It then shows the loading card. retune makes the next
        // applyLineup tune the new lineup.
        data.forget();
        data.region = code;
        local = null;
        closeOverlayQuiet();
        hideBanner();
        one.stop();
        one.setVisibility(View.GONE);
        video.stop();
        sounds.stopMusic();
        // An empty lineup makes tune, surf and openGuide do nothing until data arrives.
        lineup = Collections.emptyList();
        prev = -1;
        cur = -1;
        retune = true;
        card.show(TvCard.BOOT, "LOADING " + regionName(code).toUpperCase(Locale.US) + " CHANNELS...", "", "");
        card.setVisibility(View.VISIBLE);
        refreshData(true);
    }

    private void setLocalZip(String zip) {
        // An empty entry turns local channels off and forgets the saved market.
        if (zip.isEmpty()) {
            local = null;
            prefs.edit().remove("local").apply();
            applyLineup(true);
            menu.updateItems(menuItems());
            menu.say("LOCAL CHANNELS OFF \u00b7 SHOWING ALL " + data.all.size() + " CHANNELS");
            return;
        }
        // Only exactly five digits are sent.
        if (!zip.matches("\\d{5}")) {
            menu.say("PLEASE ENTER A 5-DIGIT ZIP CODE");
            return;
        }
        menu.say("LOOKING UP " + zip + "...");
        List<String> servers = updater.servers();
        io.execute(() -> {
            JSONObject o = data.fetchLocal(servers, zip);
            ui.post(() -> {
                if (o == null) {
                    menu.say("COULDN'T REACH THE TORNELIN SERVER");
                    return;
                }
                if (o.has("error")) {
                    menu.say(o.optString("error"));
                    return;
                }
                JSONArray markets = o.optJSONArray("markets");
                if (markets == null || markets.length() == 0) {
                    menu.say("NO LOCAL STATIONS NEAR " + zip);
                    return;
                }
                TvData.Local loc = new TvData.Local();
                loc.zip = zip;
                JSONObject where = o.optJSONObject("where");
                // The place reads as "place, state", or is empty when the answer has no "where"
                // object.
                loc.place = where == null ? "" : where.optString("place") + ", " + where.optString("state");
                loc.markets = markets;
                JSONArray all = o.optJSONArray("localAll");
                for (int i = 0; all != null && i < all.length(); i++) {
                    loc.all.add(all.optString(i));
                }
                // The first market is chosen by default.
                pickMarket(loc, 0);
                local = loc;
                saveLocal();
                applyLineup(true);
                menu.updateItems(menuItems());
                menu.say(localSummary());
                // Tune the first local channel.
                int first = -1;
                for (int i = 0; i < lineup.size(); i++) {
                    if (lineup.get(i).local) {
                        first = i;
                        break;
                    }
                }
                // Tunes only when a local channel exists past index 0, so -1 (no local channel)
                // tunes nothing.
                if (first > 0) {
                    tune(first, false, 0);
                }
            });
        });
    }

    private static void pickMarket(TvData.Local loc, int index) {
        // An index with no object leaves loc unchanged. Otherwise the market's id, name and
        // station keys are copied into loc.
        JSONObject m = loc.markets.optJSONObject(index);
        if (m == null) {
            return;
        }
        loc.marketId = m.optString("id");
        loc.marketName = m.optString("name");
        loc.keys = new ArrayList<>();
        JSONArray keys = m.optJSONArray("keys");
        for (int i = 0; keys != null && i < keys.length(); i++) {
            loc.keys.add(keys.optString(i));
        }
    }

    private String localSummary() {
        // Called only after local is set. It counts the local channels in the rebuilt lineup.
        int n = 0;
        for (TvData.Channel c : lineup) {
            if (c.local) {
                n++;
            }
        }
        return local.marketName.toUpperCase(Locale.US) + " LINEUP: " + Math.max(0, lineup.size() - 1)
                + " CHANNELS \u00b7 " + n + " LOCAL";
    }

    private void saveLocal() {
        try {
            // Saves zip, place, the chosen market id, the markets array and the all list, under
            // the keys readLocal reads back.
            JSONObject o = new JSONObject().put("zip", local.zip).put("place", local.place)
                    .put("market", local.marketId).put("markets", local.markets)
                    .put("all", new JSONArray(local.all));
            prefs.edit().putString("local", o.toString()).apply();
        } catch (Exception ignored) {}
    }

    private TvData.Local readLocal() {
        String saved = prefs.getString("local", null);
        if (saved == null) {
            return null;
        }
        try {
            JSONObject o = new JSONObject(saved);
            TvData.Local loc = new TvData.Local();
            loc.zip = o.optString("zip");
            loc.place = o.optString("place");
            loc.markets = o.optJSONArray("markets");
            JSONArray all = o.optJSONArray("all");
            for (int i = 0; all != null && i < all.length(); i++) {
                loc.all.add(all.optString(i));
            }
            int picked = 0;
            // A saved market id that is no longer listed falls back to the first market. A missing
            // markets array throws, and the whole saved value is ignored.
            for (int i = 0; i < loc.markets.length(); i++) {
                if (loc.markets.optJSONObject(i).optString("id").equals(o.optString("market"))) {
                    picked = i;
                }
            }
            pickMarket(loc, picked);
            return loc;
        } catch (Exception e) {
            return null;
        }
    }

    private static String brandOf(TvData.Channel c) {
        // matches() must cover the whole name, and the first pattern that matches wins. The more
        // specific patterns of each family therefore come before the general one.
        if (c == null || c.builtin) {
            return null;
        }
        for (String[] b : BRANDS) {
            if (c.name.matches(b[0])) {
                return b[1];
            }
        }
        return null;
    }

    // ---- updates ----------------------------------------------------------

    private Updater updater;
    /** An update prompt waiting for the guide or menu to close. */
    private JSONObject pendingUpdate;

    private void onAppEvent(String event, JSONObject data) {
        // The updater's events are handled on the main thread through ui.
        ui.post(() -> {
            if ("update".equals(event)) {
                onUpdate(data);
            } else if ("appinstall".equals(event)) {
                onAppInstall(data);
            }
        });
    }

    private void onUpdate(JSONObject d) {
        boolean manual = d.optBoolean("manual");
        switch (d.optString("state")) {
            case "none":
                if (overlay == MENU) {
                    menu.say("UP TO DATE · VERSION " + d.optString("current", "1.0.13"));
                } else {
                    showToast("UP TO DATE · VERSION " + d.optString("current", "1.0.13"),
                            3500, "");
                }
                break;
            case "progress":
                showToast("DOWNLOADING UPDATE \u00b7 " + Math.round(d.optDouble("pct") * 100) + "%",
                        2000, "");
                break;
            case "installing":
                showToast("INSTALLING THE UPDATE...", 8000, "");
                break;
            case "available":
                // Never interrupt a panel: the prompt waits until it closes.
                if (overlay == MENU) {
                    pendingUpdate = d;
                    menu.say("UPDATE " + d.optString("version")
                            + " IS READY \u00b7 CLOSE THE MENU");
                } else if (overlay == GUIDE) {
                    pendingUpdate = d;
                    showToast("UPDATE " + d.optString("version")
                            + " IS READY \u00b7 CLOSE THE GUIDE", 4000, "");
                } else if (overlay == NONE) {
                    showUpdate(d);
                } else {
                    // The PIN, night mode, the remote, standby or a dialog: it waits as well.
                    pendingUpdate = d;
                }
                break;
            case "permission":
                showDialog("permission", "ANDROID NEEDS PERMISSION FOR THIS APP\n"
                        + "TO INSTALL ITS OWN UPDATES.\n\n"
                        + "IN THE LIST THAT OPENS, PICK TORNELIN,\n"
                        + "TURN IT ON, THEN PRESS BACK.\n\n"
                        + "OK  OPEN SETTINGS     BACK  LATER");
                break;
            case "error":
                // Errors are shown only for a manual check or when a dialog is already up.
                // Background errors stay silent.
                if (manual || overlay == DIALOG) {
                    showDialog("error", d.optString("message", "UPDATE ERROR")
                            + "\n\nOK  CLOSE");
                }
                break;
        }
    }

    private void showUpdate(JSONObject d) {
        // Clears the waiting prompt and shows the update dialog. OK there calls updater.install()
        // through dialogOk.
        pendingUpdate = null;
        String notes = d.optString("notes", "");
        showDialog("update", "UPDATE AVAILABLE\n\nVERSION " + d.optString("version")
                + "  (YOU HAVE 1.0.13)"
                + (notes.isEmpty() ? "" : "\n" + notes.toUpperCase(Locale.US))
                + "\n\nOK  INSTALL NOW     BACK  LATER");
    }

    private void onAppInstall(JSONObject d) {
        String state = d.optString("state");
        if ("progress".equals(state)) {
            showToast("DOWNLOADING TORNELIN KIDS \u00b7 " + Math.round(d.optDouble("pct") * 100) + "%", 1500,
                    "");
            return;
        }
        if ("installing".equals(state)) {
            showToast("INSTALLING TORNELIN KIDS...", 5000, "");
            return;
        }
        if ("done".equals(state)) {
            showToast("TORNELIN KIDS IS INSTALLED \u00b7 PICK IT AGAIN TO OPEN IT", 6000, "");
            if (overlay == MENU) {
                menu.invalidate();
            }
        } else if ("permission".equals(state)) {
            showToast("ALLOW TORNELIN TO INSTALL APPS, THEN PICK TORNELIN KIDS AGAIN", 7000, "");
        } else if ("error".equals(state)) {
            showToast(d.optString("message", "COULD NOT INSTALL TORNELIN KIDS"), 7000, "");
        }
    }

    /** Whether the TorneLin Kids app is installed. */
    private boolean kidsInstalled() {
        // getPackageInfo throws when the package is missing, so the exception is the "not
        // installed" answer.
        try {
            getPackageManager().getPackageInfo(
                    "com.tornelin.kids", 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Opens TorneLin Kids, or has the updater install it. */
    private void getKids() {
        // The TV launcher intent is tried first, then the regular one. NEW_TASK starts the app in
        // its own task. If neither exists, the updater installs it.
        PackageManager pm = getPackageManager();
        Intent open = pm.getLeanbackLaunchIntentForPackage("com.tornelin.kids");
        if (open == null) {
            open = pm.getLaunchIntentForPackage("com.tornelin.kids");
        }
        if (open != null) {
            startActivity(open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {
            updater.installChannel("kids");
        }
    }

    @Override
    public void appInstalled() {
        onAppInstall(jsonState("done"));
    }

    @Override
    public void updateFailed(String sha256) {
        updater.installFailed(sha256);
    }

    private static JSONObject jsonState(String state) {
        // put throws only for values JSON can't hold, and an empty object is the fallback.
        try {
            return new JSONObject().put("state", state);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    // ---- dialog ---------------------------------------------------------------

    private void showDialog(String kind, String text) {
        // The guide and menu close quietly first, so the dialog takes over input. Any other
        // overlay is simply replaced as the owner.
        if (overlay == GUIDE || overlay == MENU) {
            closeOverlayQuiet();
        }
        hideBanner();
        dialogKind = kind;
        overlay = DIALOG;
        dialog.setText(TvLook.ui(text));
        dialog.setVisibility(View.VISIBLE);
    }

    private void closeDialog() {
        dialog.setVisibility(View.GONE);
        overlay = NONE;
        dialogKind = "";
    }

    private void dialogOk() {
        // The kind is read before closeDialog clears it. Update and permission dialogs start the
        // install on OK, and the others just close.
        String kind = dialogKind;
        closeDialog();
        if ("update".equals(kind) || "permission".equals(kind)) {
            updater.install();
        }
    }

    // ---- screen report --------------------------------------------------------

    /** Captures up to REPORT_SHOTS window shots half a second apart, plus
     *  one of the video picture, then sends them. */
    private void captureReport(List<Bitmap> shots, Bitmap pic) {
        // Each pass captures the whole window into a new bitmap. On API 26 and later this uses
        // PixelCopy, and before that the view is drawn, which can't include the video surface.
        View content = getWindow().getDecorView();
        Bitmap m = shot(content.getWidth(), content.getHeight());
        if (m == null) {
            reportDone(shots, pic);
            return;
        }
        if (Build.VERSION.SDK_INT >= 26) {
            // The sequence with three shots is: shot 1, then the picture through capturePicture,
            // then shots 2 and 3, each 500 ms apart. Any failed copy ends the report with what was
            // gathered so far.
            PixelCopy.request(getWindow(), m, r -> {
                boolean ok = r == PixelCopy.SUCCESS;
                if (ok) {
                    shots.add(m);
                } else {
                    // A failed copy's bitmap is recycled and not sent.
                    m.recycle();
                    Log.w(TAG, "screen capture failed: " + r);
                }
                if (!ok || shots.size() >= REPORT_SHOTS) {
                    reportDone(shots, pic);
                } else if (pic == null && shots.size() == 1) {
                    capturePicture(shots);
                } else {
                    ui.postDelayed(() -> captureReport(shots, pic), 500);
                }
            }, ui);
            return;
        }
        // Older devices draw the decor view into the bitmap, and no picture copy is attempted
        // there.
        try {
            content.draw(new Canvas(m));
            shots.add(m);
        } catch (Exception e) {
            m.recycle();
            reportDone(shots, null);
            return;
        }
        if (shots.size() >= REPORT_SHOTS) {
            reportDone(shots, null);
        } else {
            ui.postDelayed(() -> captureReport(shots, null), 500);
        }
    }

    /** The video surface is not in the window's own capture, so it gets its
     *  own copy; a 1x1 bitmap stands for "no picture". */
    private void capturePicture(List<Bitmap> shots) {
        // Only a visible SurfaceView is copied. Otherwise, or on failure, a 1×1 bitmap is passed
        // on, which stops captureReport from trying again since pic is no longer null.
        View v = video.pictureView();
        Bitmap m = v instanceof SurfaceView && v.isShown()
                ? shot(v.getWidth(), v.getHeight()) : null;
        if (m == null) {
            ui.postDelayed(() -> captureReport(shots,
                    Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)), 500);
            return;
        }
        try {
            PixelCopy.request((SurfaceView) v, m, r -> {
                Bitmap res = r == PixelCopy.SUCCESS
                        ? m : Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                if (res != m) {
                    m.recycle();
                }
                ui.postDelayed(() -> captureReport(shots, res), 500);
            }, ui);
        } catch (Exception e) {
            m.recycle();
            ui.postDelayed(() -> captureReport(shots, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)), 500);
        }
    }

    private Bitmap shot(int w, int h) {
        // Returns null for a zero size, meaning a view not laid out yet, or when there is no
        // memory for the bitmap.
        if (w <= 0 || h <= 0) {
            return null;
        }
        try {
            return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError noMem) {
            Log.w(TAG, "no memory for a screen capture");
            return null;
        }
    }

    /** Sends the report text and the screen shots to the update server. */
    private void reportDone(List<Bitmap> shots, Bitmap pic) {
        // The state, playback text and key log are read on the main thread. The key log is copied
        // inside synchronized, as iterating a synchronizedList requires.
        String state = statusText();
        String playback;
        try {
            playback = video.describe();
        } catch (Exception e) {
            playback = e.toString();
        }
        List<String> keys;
        synchronized (keyLog) {
            keys = new ArrayList<>(keyLog);
        }
        final String playbackFinal = playback;
        io.execute(() -> {
            // Files are named by local time plus the device model, with each run of
            // non-alphanumeric characters turned into one underscore, so a model "AB 12" becomes
            // "AB_12".
            String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)
                    .format(new java.util.Date()) + "-"
                    + Build.MODEL.replaceAll("[^A-Za-z0-9]+", "_");
            // A 1×1 picture means there is no picture.
            boolean withPicture = pic != null && pic.getWidth() > 1;
            // The text holds the device, the number of shots, statusText, the playback
            // description, the key log and the last 3000 logcat lines, gathered with a 5-second
            // limit.
            StringBuilder report = new StringBuilder()
                    .append("TorneLin Kids 1.0.13 (13), native interface\n")
                    .append("device: ").append(Build.MANUFACTURER).append(' ')
                    .append(Build.MODEL).append(", Android ").append(Build.VERSION.RELEASE)
                    .append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n")
                    .append("screen shots: ").append(shots.size())
                    .append(withPicture ? " and one of the picture\n" : "\n")
                    .append(state)
                    .append("playback: ").append(playbackFinal).append("\n")
                    .append("\n---- last keys ----\n").append(String.join("\n", keys))
                    .append("\n\n---- app log ----\n")
                    .append(DeviceInfo.run(5000,
                            "logcat", "-d", "-v", "threadtime", "-t", "3000"));
            // sendReport returns where the file went, or null. Images are uploaded only when the
            // text went through.
            String sent = updater.sendReport(stamp + ".txt",
                    report.toString().getBytes(
                            java.nio.charset.StandardCharsets.UTF_8),
                    "text/plain; charset=utf-8");
            List<Bitmap> all = new ArrayList<>(shots);
            if (withPicture) {
                all.add(pic);
            } else if (pic != null) {
                pic.recycle();
            }
            for (int i = 0; i < all.size(); i++) {
                Bitmap b = all.get(i);
                if (sent != null) {
                    java.io.ByteArrayOutputStream bos =
                            new java.io.ByteArrayOutputStream();
                    b.compress(Bitmap.CompressFormat.PNG, 100, bos);
                    // The picture is last in the list and gets its own name. The shots are
                    // numbered from 1.
                    String name = withPicture && i == all.size() - 1
                            ? stamp + "-picture.png"
                            : stamp + "-" + (i + 1) + ".png";
                    updater.sendReport(name, bos.toByteArray(), "image/png");
                }
                // Every bitmap is recycled, whether it was sent or not.
                b.recycle();
            }
            Log.i(TAG, "screen report " + stamp + " (" + all.size() + " pictures) "
                    + (sent != null ? "sent to " + sent : "not sent"));
            ui.post(() -> showToast(sent != null
                    ? "SCREEN REPORT SENT (" + all.size() + " PICTURES) \u00b7 THANKS!"
                    : "COULD NOT REACH THE UPDATE SERVER \u00b7 CHECK THE INTERNET CONNECTION",
                    5000, ""));
        });
    }

    // ---- device info ------------------------------------------------

    /** Every key this app was sent, with the device it came from and what
     *  the app did with it. */
    private final List<String> keyLog =
            java.util.Collections.synchronizedList(new ArrayList<>());

    /** Gathers app state, keys and the device log and sends them to the
     *  update server. */
    private void sendDeviceInfo() {
        // The main-thread state is gathered first. logcat (the last 6000 lines) and building the
        // body run on io.
        DeviceInfo.Now now = new DeviceInfo.Now();
        try {
            now.playback = video.describe();
        } catch (Exception e) {
            now.playback = "error: " + e;
        }
        android.view.View v = getWindow().getDecorView();
        now.app = "interface: fast (native)\n"
                + "window: " + v.getWidth() + "x" + v.getHeight()
                + ", hardware accelerated " + v.isHardwareAccelerated() + "\n"
                + "form factor: " + DeviceUi.formFactor(this) + "\n";
        synchronized (keyLog) {
            now.keys = keyLog.isEmpty() ? ""
                    : String.join("\n", keyLog) + "\n";
        }
        now.page = statusText();
        now.servers = updater.servers();
        io.execute(() -> {
            now.log = DeviceInfo.run(5000,
                    "logcat", "-d", "-v", "threadtime", "-t", "6000");
            String body;
            try {
                body = DeviceInfo.build(this, now);
            } catch (Throwable err) {
                // A failed build still sends what it has.
                body = "device info failed: " + android.util.Log.getStackTraceString(err)
                        + "\n\n" + now.page;
            }
            String name = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)
                    .format(new java.util.Date())
                    + "-" + Build.MODEL.replaceAll("[^A-Za-z0-9]+", "_") + "-device.txt";
            byte[] raw = body.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            String sent = updater.sendReport(name, raw, "text/plain; charset=utf-8");
            // Shifting right by 10 divides by 1024, so 5,000 bytes report as 4 KB.
            Log.i(TAG, "device info " + name + " (" + (raw.length >> 10) + " KB) "
                    + (sent != null ? "sent to " + sent : "not sent"));
            int kb = raw.length >> 10;
            ui.post(() -> showToast(sent != null
                    ? "DEVICE INFO SENT (" + kb + " KB) · THANKS!"
                    : "COULD NOT REACH THE UPDATE SERVER"
                            + " · CHECK THE INTERNET CONNECTION", 6000, ""));
        });
    }

    /** The app's own state for reports. */
    private String statusText() {
        // Plain text lines for reports: the tuned channel and its state, lineup counts, data
        // times, the server, the settings and the current screen. healthTime and guideTime are in
        // seconds and are multiplied into milliseconds for Date.
        TvData.Channel c = current();
        return "now showing: " + (c == null ? "nothing"
                : c.num + " " + c.name + " (" + c.key + ")")
                + (noSignal ? ", NO SIGNAL" : started ? ", playing" : ", tuning") + "\n"
                + "lineup: " + Math.max(0, lineup.size() - 1) + " shown of " + data.all.size()
                + ", " + favs.size() + " favorites, " + status.size()
                + " with signal history, " + data.offAirCount() + " off the air at the server's check"
                + (data.healthTime > 0 ? " (" + new Date(data.healthTime * 1000)
                        + ")" : "") + "\n"
                + "listings: " + data.guideCount() + " channels"
                + (data.guideTime > 0 ? ", built " + new Date(data.guideTime * 1000) : "") + "\n"
                + "data server: " + data.lastServer + (offline ? " (offline now)" : "") + "\n"
                + "settings: order " + (alpha ? "alpha" : "category")
                + ", skip dead " + autoskip + ", hide off-air " + hideOff
                + ", captions " + captions + "\n"
                + "look: " + look
                + ", region " + region + ", screen " + overlayName()
                + (muted ? ", muted" : "")
                + (sleepMinutes > 0 ? ", sleep " + sleepMinutes + " min" : "") + "\n";
    }

    private String overlayName() {
        // A short name for the current screen in reports. NONE reads as the no-signal card or as
        // watching.
        switch (overlay) {
            case GUIDE:
                return "guide (" + guide.filterId() + ")";
            case MENU:
                return "menu";
            case DIALOG:
                return "dialog " + dialogKind;
            case NIGHT:
                return "night mode";
            case OFF:
                return "off";
            case PIN:
                return "pin";
            case REMOTE:
                return "on-screen remote";
            default:
                return noSignal ? "no signal card" : "watching";
        }
    }

    // ---- guide and channel one hosts ---------------------------------------

    @Override
    public TvData data() {
        return data;
    }

    @Override
    public List<TvData.Channel> lineup() {
        return lineup;
    }

    @Override
    public boolean fav(TvData.Channel c) {
        // Null-safe: a null channel is never a favorite.
        return c != null && favs.contains(c.key);
    }

    @Override
    public boolean dead(TvData.Channel c) {
        // Evidence in order: a failure of its own within DEAD_MEMORY_MS counts as dead, and a
        // success after the server's last check counts as alive. Otherwise the server's off-air
        // verdict decides. For example, a channel that played an hour after the server's check is
        // alive even if the server listed it as off the air.
        if (c == null || c.builtin) {
            return false;
        }
        long[] st = status.get(c.key);
        long now = System.currentTimeMillis();
        if (st != null && st[0] == 0 && now - st[1] < DEAD_MEMORY_MS) {
            return true; // measured and recent: no signal
        }
        if (st != null && st[0] == 1 && st[1] > data.healthTime * 1000L) {
            return false; // played after the server's last check
        }
        // Otherwise the server's check decides.
        return data.offAirReason(c) != null;
    }

    @Override
    public String signal(TvData.Channel c) {
        // The channel's own measurement comes first, however old (entries last a week). After that
        // come the server's check, then whether any check has run at all.
        if (c.builtin) {
            return "ALWAYS ON";
        }
        long[] st = status.get(c.key);
        if (st != null) {
            return (st[0] == 1 ? "SIGNAL OK \u00b7 " : "NO SIGNAL \u00b7 ") + ago(st[1]);
        }
        String reason = data.offAirReason(c);
        if (reason != null) {
            return "OFF THE AIR AT THE LAST CHECK (" + reason + ")";
        }
        if (data.healthTime > 0) {
            return "ON THE AIR AT THE LAST CHECK";
        }
        return "NOT TUNED YET";
    }

    /** Coarse age for the signal strip. */
    private static String ago(long then) {
        // Whole minutes since then: under 1 reads "JUST NOW", under 60 in minutes, under 48 hours
        // in hours, and days after that. For example, 150 minutes gives "2 HR AGO".
        long min = (System.currentTimeMillis() - then) / 60000L;
        if (min < 1) {
            return "JUST NOW";
        }
        if (min < 60) {
            return min + " MIN AGO";
        }
        if (min < 48 * 60) {
            return (min / 60) + " HR AGO";
        }
        return (min / 1440) + " DAYS AGO";
    }

    /** A programme description, fetched in the background on first ask. */
    @Override
    public String desc(TvData.Channel c, TvData.Show show) {
        // The cache key is the listing id plus the start time. While a fetch runs this returns
        // null, and the guide redraws when the text arrives. A failed fetch is cached as empty and
        // not fetched again.
        String key = c.tvgId + "@" + show.start;
        if (descs.containsKey(key)) {
            return descs.get(key);
        }
        if (descPending.add(key)) {
            io.execute(() -> {
                String text = data.description(c, show);
                ui.post(() -> {
                    descPending.remove(key);
                    descs.put(key, text == null ? "" : text);
                    // Past 300 entries the cache is emptied entirely.
                    if (descs.size() > 300) {
                        descs.clear();
                    }
                    if (overlay == GUIDE) {
                        guide.invalidate();
                    }
                });
            });
        }
        return null;
    }

    @Override
    public Bitmap logo(TvData.Channel c) {
        float v = root.getHeight() / 100f;
        // A guide-sized logo, 14 by 9 hundredths of the height. A late load redraws the guide if
        // it is open.
        return logos.get(c.logo, (int) (14 * v), (int) (9 * v), (key, bmp) -> {
            if (overlay == GUIDE) {
                guide.invalidate();
            }
        });
    }

    @Override
    public String currentKey() {
        TvData.Channel c = current();
        return c == null ? null : c.key;
    }

    @Override
    public boolean h24() {
        // Follows the system's 12- or 24-hour setting.
        return DateFormat.is24HourFormat(this);
    }

    // ---- settings -------------------------------------------------------

    private boolean alpha;
    private boolean autoskip = true;
    private boolean guideMusic = true;
    private boolean introOn = true;
    /** The look: "kids", "neon" or "modern". */
    private String look = "neon";
    /** 16:9, or 4:3 with pillarbox bars. */
    private boolean wide = true;
    /** Custom playlist link, empty for the standard lineup. */
    private String playlistUrl = "";
    /** Custom update server, empty for the default. */
    private String updateServer = "";
    /** The region: which listings the lineup is built from. */
    private String region = "us";
    /**
     * Favorite channel keys, saved by saveFavs.
     */
    private final Set<String> favs = new HashSet<>();

    /** Kids' channels hidden from the lineup. */
    private final Set<String> kidsHidden = new HashSet<>();

    // =========================================================================
    // Sleep timer
    // =========================================================================

    private long sleepAt;
    /**
     * sleepAt is the uptime at which sleep powers off, with 0 meaning off. sleepMinutes is the
     * chosen step. sleepWarned lets OK cancel the timer during the last minute.
     */
    private int sleepMinutes;
    private boolean sleepWarned;

    private final Runnable sleepWarn = () -> {
        sleepWarned = true;
        showOsd(TvLook.ui("SLEEP 1"), 5000);
        showToast("GOODNIGHT IN 1 MINUTE \u00b7 PRESS OK TO STAY UP", 6000, "");
    };

    /**
     * The timer state is cleared before powerOff, so the menu reads OFF afterwards.
     */
    private final Runnable sleepNow = () -> {
        sleepAt = 0;
        sleepMinutes = 0;
        sleepWarned = false;
        powerOff();
    };

    private void setSleep(int minutes) {
        // Both timers are cancelled first, so repeated changes never stack. For 15 minutes, the
        // warning comes at 14 minutes and the power-off at 15.
        ui.removeCallbacks(sleepWarn);
        ui.removeCallbacks(sleepNow);
        sleepWarned = false;
        sleepMinutes = minutes;
        if (minutes <= 0) {
            sleepAt = 0;
            return;
        }
        long ms = minutes * 60000L;
        sleepAt = SystemClock.uptimeMillis() + ms;
        ui.postDelayed(sleepWarn, ms - 60000L);
        ui.postDelayed(sleepNow, ms);
        showOsd(TvLook.ui("SLEEP " + minutes), 2500);
    }

    // =========================================================================
    // Night mode
    // =========================================================================

    private TvNight night;
    private final Runnable nightCheck = new Runnable() {
        @Override public void run() {
            if (overlay != NIGHT) {
                return;
            }
            // Polls every 15 seconds. When the night timer ends, the ambience fades in 15 steps, 2
            // seconds apart, from the current level down to zero; at level 5 the first step is 0.5
            // × 14/15 ≈ 0.47. The screen then powers off at 31 seconds. Each step checks overlay,
            // so waking up halts the fade.
            if (night.endsAt > 0 && SystemClock.uptimeMillis() >= night.endsAt) {
                // Fade the sound out over 30 seconds, then power off.
                for (int i = 1; i <= 15; i++) {
                    final float v = night.level / 10f * (1f - i / 15f);
                    ui.postDelayed(() -> {
                        if (overlay == NIGHT) {
                            sounds.ambienceLevel(v);
                        }
                    }, 2000L * i);
                }
                ui.postDelayed(() -> {
                    if (overlay == NIGHT) {
                        powerOff();
                    }
                }, 31000L);
                return;
            }
            ui.postDelayed(this, 15000);
        }
    };

    private void startNight() {
        closeOverlayQuiet();
        hideBanner();
        hideToast();
        one.stop();
        video.stop();
        sounds.stopMusic();
        sounds.staticStop();
        // Saved choices are clamped into range: the sound and timer to their table indexes, and
        // the level to 1 through 10, with a default of 5.
        night.sound = Math.max(0, Math.min(TvNight.SOUNDS.length - 1, prefs.getInt("nightSound", 0)));
        night.level = Math.max(1, Math.min(10, prefs.getInt("nightLevel", 5)));
        night.timer = Math.max(0, Math.min(TvNight.TIMERS.length - 1, prefs.getInt("nightTimer", 3)));
        night.restartTimer();
        overlay = NIGHT;
        night.open(h24());
        sounds.night(night.soundId(), night.level / 10f);
        ui.removeCallbacks(nightCheck);
        ui.postDelayed(nightCheck, 15000);
    }

    /** Night mode keys: OK cycles the timer, up/down the level, left/right
     *  the sound. */
    private void nightKey(String k, int repeat) {
        // poke is called for every key, including the ones ignored below.
        night.poke();
        if (repeat > 0 && !k.equals("up") && !k.equals("down")) {
            return;
        }
        switch (k) {
            case "ok":
                // OK cycles the timer choice with wraparound and restarts the timer.
                night.timer = (night.timer + 1) % TvNight.TIMERS.length;
                night.restartTimer();
                break;
            case "up":
            case "down":
                // The level clamps at 1 and 10, so up at 10 stays 10.
                night.level = Math.max(1, Math.min(10, night.level + (k.equals("up") ? 1 : -1)));
                sounds.ambienceLevel(night.level / 10f);
                break;
            case "left":
            case "right":
                night.sound = (night.sound + (k.equals("left") ? -1 : 1) + TvNight.SOUNDS.length)
                        % TvNight.SOUNDS.length;
                sounds.night(night.soundId(), night.level / 10f);
                break;
            default:
                return;
        }
        // All three values are saved after any change, so the next night starts the same way.
        prefs.edit().putInt("nightSound", night.sound).putInt("nightLevel", night.level)
                .putInt("nightTimer", night.timer).apply();
        night.invalidate();
    }

    private void wakeUp() {
        // Stops the ambience and re-tunes the channel that was on before night mode.
        ui.removeCallbacks(nightCheck);
        night.close();
        sounds.stopAmbience();
        overlay = NONE;
        if (cur >= 0) {
            tune(cur, false, 0);
        }
    }

    // =========================================================================
    // Power
    // =========================================================================

    private void powerOff() {
        // Works from any screen: the guide and menu close quietly and night mode closes.
        // Everything audible stops, the off card shows and the screen may sleep again.
        if (overlay == GUIDE || overlay == MENU) {
            closeOverlayQuiet();
        }
        if (overlay == NIGHT) {
            night.close();
            sounds.stopAmbience();
        }
        hideBanner();
        hideToast();
        osd.setVisibility(View.GONE);
        one.stop();
        video.stop();
        sounds.stopMusic();
        sounds.staticStop();
        sounds.play("sfx_power_off");
        overlay = OFF;
        card.show(TvCard.OFF, "", "", "");
        card.setVisibility(View.VISIBLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void powerOn() {
        // The screen is kept awake again, and the last channel is re-tuned.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        overlay = NONE;
        card.setVisibility(View.GONE);
        sounds.play("sfx_degauss");
        if (cur >= 0) {
            tune(cur, false, 0);
        }
    }

    // =========================================================================
    // PIN
    // =========================================================================

    private void openPin(String reason) {
        // The PIN pad takes over from the guide or menu. The reason given here comes back in
        // done().
        if (overlay == MENU || overlay == GUIDE) {
            closeOverlayQuiet();
        }
        touchBar.setVisibility(View.GONE);
        hideBanner();
        overlay = PIN;
        pin.open(reason);
    }

    @Override
    public String pin() {
        // An empty string means no PIN has been chosen yet.
        return prefs.getString("kidsPin", "");
    }

    @Override
    public void setPin(String code) {
        prefs.edit().putString("kidsPin", code).apply();
    }

    @Override
    public void done(String reason) {
        pin.close();
        overlay = NONE;
        // A PIN chosen from the error card, before boot, goes on to the menu it was asked for.
        switch (!booted && reason.equals("setup") ? "menu" : reason) {
            case "change":
                unlockUntil = SystemClock.uptimeMillis() + UNLOCK_MS;
                openMenu();
                menu.say("NEW PIN SAVED");
                break;
            case "exit":
                finish();
                break;
            case "menu":
                unlockUntil = SystemClock.uptimeMillis() + UNLOCK_MS;
                openMenu();
                break;
            default:
                showToast("PIN SAVED \u00b7 GROWN-UPS USE IT FOR THE SETTINGS AND TO LEAVE", 5000, "");
                break;
        }
    }

    @Override
    public void cancel() {
        // Closes the pad and returns to plain watching.
        pin.close();
        overlay = NONE;
    }

    @Override
    public void click() {
        sounds.play("sfx_click");
    }

    @Override
    public void error() {
        sounds.play("sfx_error");
    }

    // =========================================================================
    // On-screen remote
    // =========================================================================

    private void openRemote() {
        // Only after boot. From the menu it closes with the normal side effects, and from the
        // guide quietly. Any other overlay, such as the PIN, a dialog, night mode or the off card,
        // leaves overlay unchanged, so the remote doesn't open.
        if (!booted) {
            return;
        }
        if (overlay == MENU) {
            closeOverlay();
        } else if (overlay == GUIDE) {
            closeOverlayQuiet();
        }
        if (overlay == NONE) {
            touchBar.setVisibility(View.GONE);
            overlay = REMOTE;
            remote.open(false, false);
        }
    }

    private void closeRemote() {
        // overlay is reset only when the remote owned it.
        remote.close();
        if (overlay == REMOTE) {
            overlay = NONE;
        }
    }

    private void remoteAct(String k) {
        // Digit buttons feed the channel number entry and leave the remote open.
        if (k.length() == 2 && k.charAt(0) == 'd' && Character.isDigit(k.charAt(1))) {
            digit(k.charAt(1));
            return;
        }
        // Actions that TvRemote does not mark as staying open close the remote before they run, so
        // any screen they open takes over input.
        if (!TvRemote.staysOpen(k)) {
            closeRemote();
        }
        switch (k) {
            case "favnext":
                nextFavorite();
                break;
            case "cc":
                toggleCaptions();
                break;
            case "fav":
                toggleFav(current());
                break;
            case "sap":
                // Routed through key(), so the channel-one check for SAP applies.
                key("sap", 0);
                break;
            case "find":
                openGuideOn("find");
                break;
            case "help":
                act("help");
                break;
            case "info":
                if (banner.getVisibility() == View.VISIBLE) {
                    hideBanner();
                } else {
                    showBanner(BANNER_INFO_MS);
                }
                break;
            case "last":
                lastChannel();
                break;
            case "menu":
                openMenu();
                break;
            case "mute":
                setMuted(!muted);
                break;
            case "enter":
                if (!typed.isEmpty()) {
                    commitDigits();
                }
                break;
            case "games":
                openGames(null);
                break;
            case "guide":
                openGuide(null);
                break;
            case "local":
                if (local != null) {
                    openGuideOn("local");
                } else {
                    act("local");
                }
                break;
            case "night":
                startNight();
                break;
            case "power":
                powerOff();
                break;
            case "sleep": {
                // Each press moves to the next sleep step with wraparound. 120 goes to 0, which
                // turns the timer off and shows SLEEP OFF.
                int[] steps = {0, 15, 30, 60, 90, 120};
                int i = 0;
                for (int s = 0; s < steps.length; s++) {
                    if (steps[s] == sleepMinutes) {
                        i = s;
                    }
                }
                int next = steps[(i + 1) % steps.length];
                setSleep(next);
                if (next == 0) {
                    showOsd(TvLook.ui("SLEEP OFF"), 2500);
                }
                break;
            }
            default:
                break;
        }
    }

    private void openGuideOn(String filter) {
        // The filter is applied only if the guide really opened, which it doesn't with an empty
        // lineup.
        openGuide(null);
        if (overlay == GUIDE) {
            guide.showFilter(filter);
            if (filter.equals("find")) {
                askFind();
            }
        }
    }

    private void nextFavorite() {
        // Walks forward from the channel after cur, wrapping, and stops before it returns to cur.
        // With 10 channels and cur 8 it checks 9, 0, 1 and on up to 7.
        int size = lineup.size();
        for (int i = 1; i < size; i++) {
            int idx = (Math.max(cur, 0) + i) % size;
            if (favs.contains(lineup.get(idx).key)) {
                tune(idx, false, 0);
                return;
            }
        }
        showToast(favs.isEmpty() ? "NO FAVORITES YET \u00b7 \u2605 ON THE ON-SCREEN REMOTE ADDS THIS CHANNEL"
                : "NO OTHER FAVORITES IN THIS LINEUP", 4000, "");
    }

    private void setMuted(boolean on) {
        // Only the player's volume changes.
        muted = on;
        video.setVolume(on ? 0f : 1f);
        muteTag.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    // =========================================================================
    // Games
    // =========================================================================

    private void openGames(String game) {
        // The guide or menu closes first. toGames is set before startActivity, so the onStop that
        // follows sees it, and it is reset if the start throws.
        Intent intent = new Intent(this, GamesActivity.class);
        if (game != null) {
            intent.putExtra("rc.game", game);
        }
        try {
            if (overlay == MENU || overlay == GUIDE) {
                closeOverlayQuiet();
            }
            sounds.stopAll();
            toGames = true;
            startActivity(intent);
        } catch (Exception e) {
            toGames = false;
            Log.w(TAG, "games: " + e);
        }
    }

    // =========================================================================
    // Touch
    // =========================================================================

    private final Runnable hideTouchBar = () -> touchBar.setVisibility(View.GONE);

    private void showTouchBar() {
        // Each show restarts the 5-second hide timer.
        touchBar.setVisibility(View.VISIBLE);
        ui.removeCallbacks(hideTouchBar);
        ui.postDelayed(hideTouchBar, 5000);
    }

    private void touchKey(String k) {
        sounds.play("sfx_click");
        switch (k) {
            case "chup":
                surf(1);
                break;
            case "chdown":
                surf(-1);
                break;
            case "last":
                lastChannel();
                break;
            case "fav":
                toggleFav(current());
                break;
            case "cc":
                toggleCaptions();
                break;
            case "menu":
                openMenu();
                break;
            case "guide":
                openGuide(null);
                break;
            case "games":
                openGames(null);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // While the text entry is open, touches reach the views the normal way. Otherwise every
        // touch is consumed here and routed by overlay.
        if (entry != null && entry.isOpen()) {
            return super.dispatchTouchEvent(e);
        }
        // Touch coordinates relative to the padded screen area.
        MotionEvent shifted = MotionEvent.obtain(e);
        // A copy is shifted by root's padding so its coordinates match the padded screen area, and
        // it is recycled afterwards.
        shifted.offsetLocation(-root.getPaddingLeft(), -root.getPaddingTop());
        try {
            touch(shifted);
        } finally {
            shifted.recycle();
        }
        return true;
    }

    private void touch(MotionEvent e) {
        boolean up = e.getActionMasked() == MotionEvent.ACTION_UP;
        if (intro.playing()) {
            if (up) {
                intro.skip();
            }
            return;
        }
        if (!booted && overlay == NONE) {
            if (up) {
                // Before boot, a release acts as OK. On the error card, a release below 61 percent
                // of the height opens the menu instead.
                key(card.mode() == TvCard.FAIL && e.getY() > root.getHeight() * 0.61f ? "menu" : "ok", 0);
            }
            return;
        }
        switch (overlay) {
            case GUIDE: {
                String s = guide.touch(e);
                if (s == null) {
                    break;
                }
                sounds.play("sfx_click");
                if (s.equals("close")) {
                    closeOverlay();
                } else if (s.equals("watch")) {
                    guideOk();
                } else if (s.equals("fav")) {
                    toggleFav(guide.selected());
                    guide.invalidate();
                } else if (s.equals("filter") && guide.filterId().equals("find") && guide.query().isEmpty()) {
                    askFind();
                }
                break;
            }
            case MENU: {
                String s = menu.touch(e);
                if ("close".equals(s)) {
                    if (picking) {
                        leavePicker();
                    } else if (pickingRegion) {
                        pickingRegion = false;
                        menu.setItems(menuItems());
                    } else {
                        closeOverlay();
                    }
                } else if ("tap".equals(s)) {
                    sounds.play("sfx_click");
                }
                break;
            }
            case DIALOG:
                if (up) {
                    dialogOk();
                }
                break;
            case NIGHT: {
                String s = night.touch(e);
                night.poke();
                if (s != null) {
                    nightKey(s, 0);
                }
                break;
            }
            case OFF:
                if (up) {
                    powerOn();
                }
                break;
            case PIN:
                pin.touch(e);
                break;
            case REMOTE: {
                String s = remote.touch(e);
                if (s == null) {
                    break;
                }
                // Digit presses skip the click here because digit() plays its own.
                if (s.length() != 2 || s.charAt(0) != 'd') {
                    sounds.play("sfx_click");
                }
                if (s.equals("close")) {
                    closeRemote();
                } else {
                    remoteAct(s);
                }
                break;
            }
            default: {
                // While watching, the touch bar gets the first claim on a hit. Any other touch
                // goes to the gesture detector.
                if (touchBar.getVisibility() == View.VISIBLE) {
                    String s = touchBar.hit(e.getX(), e.getY());
                    if (s != null) {
                        if (up) {
                            touchBar.press(s);
                            showTouchBar();
                            touchKey(s);
                        }
                        return;
                    }
                }
                gestures.onTouchEvent(e);
                break;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (phone) {
            DeviceUi.applySystemBars(this);
        }
        // Posted so applyShape sees the new size after layout.
        root.post(this::applyShape);
    }

    // =========================================================================
    // Screen shape - 4:3 pads the screen with pillarbox bars.
    // =========================================================================

    /** The video's reported picture size. */
    private int videoW, videoH;

    private void applyShape() {
        int w = root.getWidth(), h = root.getHeight();
        int nudge = 0;
        // Example: a 2400×1080 screen with no insets in 4:3 gives a box of 1080 × 4/3 = 1440, so
        // each side gets (2400 - 1440) / 2 = 480 px of padding. A screen already narrower than 4:3
        // gets none.
        if (!wide && w > 0) {
            // Pillarbox: split the spare width left and right of a 4:3 area.
            int avail = w - insetL - insetR;
            int box = (h - insetT - insetB) * 4 / 3;
            nudge = Math.max(0, (avail - box) / 2);
        }
        root.setPadding(insetL + nudge, insetT, insetR + nudge, insetB);
        // The video is placed again after the new padding takes effect.
        root.post(this::placeVideo);
    }

    // =========================================================================
    // Startup and text
    // =========================================================================

    private TvIntro intro;
    /** Set once the first lineup is applied after the intro. */
    private boolean booted;

    /**
     * everStarted means onStart has run before. toGames means the games screen is being opened.
     */
    private boolean everStarted, toGames;

    private void introDone() {
        // Boots only if data arrived while the intro played. Otherwise the first refresh result
        // boots the screen.
        if (!booted && !data.all.isEmpty()) {
            applyLineup(false);
        }
    }

    /** Text sizes and margins in percent of the screen height. */
    private void layoutText() {
        // v is one hundredth of root's height. All sizes and margins below are multiples of v, so
        // the text scales with the screen.
        float v = root.getHeight() / 100f;
        osd.setTextSize(TypedValue.COMPLEX_UNIT_PX, 9 * v);
        FrameLayout.LayoutParams op = (FrameLayout.LayoutParams) osd.getLayoutParams();
        op.setMargins(0, (int) (4 * v), (int) (5 * v), 0);
        osd.setLayoutParams(op);
        muteTag.setTextSize(TypedValue.COMPLEX_UNIT_PX, 6 * v);
        FrameLayout.LayoutParams mp = (FrameLayout.LayoutParams) muteTag.getLayoutParams();
        mp.setMargins((int) (5 * v), (int) (4 * v), 0, 0);
        muteTag.setLayoutParams(mp);
        toast.setTextSize(TypedValue.COMPLEX_UNIT_PX, 3.6f * v);
        toast.setPadding((int) (2.4f * v), (int) (1.2f * v),
                (int) (2.4f * v), (int) (1.2f * v));
        FrameLayout.LayoutParams tp = (FrameLayout.LayoutParams) toast.getLayoutParams();
        tp.setMargins((int) (6 * v), 0, (int) (6 * v), (int) (27 * v));
        toast.setLayoutParams(tp);
        dialog.setTextSize(TypedValue.COMPLEX_UNIT_PX, 4 * v);
        dialog.setPadding((int) (5 * v), (int) (4 * v), (int) (5 * v), (int) (4 * v));
        dialog.setLineSpacing(0.8f * v, 1f);
        styleText();
        applyShape();
    }

    /** Applies the current look's fonts and colors to the text overlays. */
    private void styleText() {
        TvLook.Look style = TvLook.L;
        for (TextView t : new TextView[]{osd, toast, dialog}) {
            t.setTypeface(style.sentence ? style.bodyBold : style.title);
            t.setLetterSpacing(style.sentence ? 0f : 0.05f);
        }
        osd.setTypeface(style.digits);
        osd.setTextColor(style.osd);
        muteTag.setTypeface(style.digits);
        muteTag.setTextColor(style.osd);
        muteTag.setText(TvLook.ui("MUTE"));
        toast.setTextColor(style.toastText);
        // Floored at 1 px of height, so styling before layout still gets a usable radius basis.
        float v = Math.max(1, root.getHeight()) / 100f;
        GradientDrawable toastBg = (GradientDrawable) toast.getBackground();
        toastBg.setColor(style.toastBg);
        toastBg.setCornerRadius(style.sentence ? style.radius * v : 0f);
        GradientDrawable dialogBg = (GradientDrawable) dialog.getBackground();
        dialogBg.setColor(style.menuBody);
        dialogBg.setStroke(3, style.menuEdge);
        dialogBg.setCornerRadius(style.sentence ? style.radius * 1.4f * v : 0f);
    }

    private TextView text(int gravity, float tvh) {
        // A wrap-content TextView placed in root by gravity, with the base typeface, white text
        // and a drop shadow.
        TextView t = new TextView(this);
        t.setTypeface(TvLook.vt);
        t.setTextColor(0xFFFFFFFF);
        t.setLetterSpacing(0.05f);
        t.setShadowLayer(0.01f, 3f, 3f, 0xCC000000);
        t.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
        return t;
    }
}
