package com.tornelin.tv.games;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.tornelin.tv.BingoServer;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The phone-join wiring: the LAN server plus the relay, with incoming commands marshalled onto
 * the UI thread.
 */
public final class PhoneLink {
    private static final String TAG = "TorneLin";

    /** Told once the phone-join URL is known. */
    public interface Listener {
        /** The phone-join URL is up, or {@code error} explains why there is none. */
        void ready(String url, boolean online, String error);
    }

    /** One command from a phone, answered as a JSON reply. */
    public interface Handler {
        /** The reply to answer with, or {@code null} when no game is running. */
        String handle(JSONObject request);
    }

    /** The fixed refusal for a command that arrives with no game running on the TV. */
    static final String NOT_RUNNING = "{\"ok\":false,\"error\":\"NO GAME IS RUNNING ON THE TV\"}";

    private final Context ctx;
    private final BingoServer lan;
    private final Relay relay;
    private final android.os.Handler ui = new android.os.Handler(Looper.getMainLooper());
    /**
     * Generation of the latest start or stop. The posted result compares against it on the UI
     * thread, so start and stop must run there for it to see their writes.
     */
    private int gen;
    private volatile Handler handler;
    private String url;
    private boolean online;
    private volatile String lanUrl;

    public PhoneLink(Context context) {
        ctx = context.getApplicationContext();
        lan = new BingoServer(ctx, this::fromLan);
        relay = new Relay("kids", "1.0.13", this::answer);
    }

    /**
     * Brings up the LAN server and the relay; {@code commands} runs on the UI thread. {@code ready}
     * fires on the UI thread once the URL is known, or known to be missing.
     */
    public void start(Handler commands, Listener ready) {
        handler = commands;
        int my = ++gen;
        url = null;
        online = false;
        // Bring-up runs on a daemon thread; only its result is posted to the UI thread.
        Thread thread = new Thread(() -> {
            String lanUrl = null;
            String lanError = null;
            try {
                lanUrl = lan.start();
                this.lanUrl = lanUrl;
            } catch (IOException e) {
                Log.w(TAG, "games: no LAN server", e);
                lanError = e.getMessage();
            }
            /* Prefer the relay URL; fall back to the LAN one. */
            String relayUrl = relay.open();
            // Effectively final copies, since the reassigned locals cannot be captured by the
            // lambda.
            String lanUrlFinal = lanUrl, lanErrorFinal = lanError;
            ui.post(() -> {
                if (my != gen) { /* superseded by a newer start or a stop */
                    // Stopped since then: close what this late start opened. If a newer start
                    // superseded it, that start keeps them.
                    if (handler == null) { relay.close(); lan.stop(); this.lanUrl = null; }
                    return;
                }
                if (relayUrl != null) { url = relayUrl; online = true; } else { url = lanUrlFinal; }
                Log.i(TAG, "games: phones join at " + url + (online ? " (relay)" : " (LAN)") + " lan=" + lanUrlFinal);
                // Error is null when there is a URL. "NO NETWORK" covers a LAN start that returned
                // no URL without throwing.
                ready.ready(url, online, url != null ? null : (lanErrorFinal != null ? lanErrorFinal : "NO NETWORK"));
            });
        }, "games-link");
        thread.setDaemon(true);
        thread.start();
    }

    /** Shuts both down; a start still in flight is abandoned when it finishes. */
    public void stop() {
        gen++;
        handler = null;
        url = null;
        online = false;
        relay.close();
        lan.stop();
        lanUrl = null;
    }

    /** The advertised phone-join URL, or {@code null} when nothing is up. */
    public String url() {
        return url;
    }

    public boolean online() {
        return online;
    }

    /** The LAN server's URL, or {@code null} when it is not up. */
    public String lanUrl() {
        return lanUrl;
    }

    /** LAN requests arrive on the server's own thread as raw JSON text. */
    private String fromLan(String body) {
        try {
            return answer(new JSONObject(body));
        } catch (Exception e) {
            return "{\"ok\":false,\"error\":\"BAD REQUEST\"}";
        }
    }

    /** Answers {@code body} on the UI thread; both transports come through here. */
    String answer(JSONObject body) {
        Handler h = handler;
        if (h == null) return NOT_RUNNING;
        // Already on the UI thread: posting and waiting here would only end at the timeout, as the
        // posted task cannot run before this returns.
        if (Looper.myLooper() == Looper.getMainLooper()) return safe(h, body);
        /* Hand off to the UI thread and wait briefly for the reply. */
        String[] reply = {null};
        CountDownLatch done = new CountDownLatch(1);
        ui.post(() -> {
            try {
                Handler now = handler;
                reply[0] = now == null ? NOT_RUNNING : safe(now, body);
            } finally {
                done.countDown();
            }
        });
        try {
            // After the timeout the posted task still runs later, but its reply is dropped.
            if (!done.await(4, TimeUnit.SECONDS)) {
                return "{\"ok\":false,\"error\":\"THE TV IS BUSY. TRY AGAIN.\"}";
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "{\"ok\":false,\"error\":\"THE TV HAD A PROBLEM\"}";
        }
        // Still null only if the handler threw an Error, which safe() does not catch.
        if (reply[0] == null) return NOT_RUNNING;
        return reply[0];
    }

    private static String safe(Handler now, JSONObject body) {
        try {
            String out = now.handle(body);
            return out == null ? NOT_RUNNING : out;
        } catch (RuntimeException e) {
            Log.w(TAG, "games: request failed", e);
            return "{\"ok\":false,\"error\":\"THE TV HAD A PROBLEM\"}";
        }
    }
}
