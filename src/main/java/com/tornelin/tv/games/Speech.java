package com.tornelin.tv.games;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Log;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * English voice for the play apps, using Android system TTS.
 */
public final class Speech {
    private static final String TAG = "TorneLin";

    private final Context ctx;
    private TextToSpeech tts;
    private boolean ready;
    // Speech requested before the engine finished init — play it as soon as it
    // is ready instead of silently dropping the first call.
    private List<String> pending;

    public Speech(Context ctx) {
        this.ctx = ctx.getApplicationContext();
    }

    /** Idempotent: spin the engine up once. */
    public void warm() {
        if (tts != null) return;
        // The callback runs later, after init. Until it sets ready, say() only queues.
        tts = new TextToSpeech(ctx, status -> {
            ready = (status == TextToSpeech.SUCCESS);
            if (!ready) return;
            try {
                tts.setLanguage(Locale.US);
                pickVoice();
                tts.setSpeechRate(0.95f);
                tts.setPitch(0.90f);
            } catch (Exception e) {
                Log.w(TAG, "games voice", e);
            }
            // Replays the single queued request once the engine is ready.
            if (pending != null) speakNow(pending);
            pending = null;
        });
    }

    /** Speak lines as consecutive utterances with a short pause between.
     * Returns roughly how many seconds it takes to say. A null or empty list
     * speaks nothing and returns 0. */
    public float say(List<String> lines) {
        if (lines == null || lines.isEmpty()) return 0f;
        warm();
        // Before init finishes, each call replaces the last. Only the most recent list is spoken.
        // If init fails, nothing is ever spoken.
        if (!ready) { pending = lines; } else { speakNow(lines); }
        int chars = 0;
        for (String l : lines) chars += l.length() + 1;
        // Rough duration estimate. For ["B 5."]: 4 + 1 = 5 chars, so 0.6 + 5 × 0.065 = 0.925 s.
        return 0.6f + chars * 0.065f;
    }

    /** Single-line convenience — wraps into say(List). */
    public float say(String text) {
        return say(Collections.singletonList(text));
    }

    private void speakNow(List<String> lines) {
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) tts.playSilentUtterance(280, TextToSpeech.QUEUE_ADD, "gap" + i);
            tts.speak(lines.get(i), i == 0 ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null, "line" + i);
        }
    }

    /** Cut off any pending or current speech. */
    public void stop() {
        pending = null;
        // stop() is skipped before init. Clearing pending is enough then.
        if (tts != null && ready) tts.stop();
    }

    public void shutdown() {
        pending = null;
        if (tts != null) tts.shutdown();
        tts = null;
        ready = false;
    }

    /** Pick the best installed en-US voice, preferring offline voices and
     * certain voice names. */
    private void pickVoice() {
        Voice best = null;
        int bestScore = -1;
        for (Voice v : tts.getVoices()) {
            Locale loc = v.getLocale();
            if (!"en".equals(loc.getLanguage()) || !"US".equals(loc.getCountry())) continue;
            // Skips voices the engine lists but has not installed.
            if (v.getFeatures() != null && v.getFeatures().contains("notInstalled")) continue;
            String n = v.getName().toLowerCase(Locale.US);
            int score = v.getQuality();
            // Offline voices get a fixed bonus on top of their quality score.
            if (!v.isNetworkConnectionRequired()) score += 50; // work offline
            if (n.contains("iom") || n.contains("tpd") || n.contains("iol")) score += 30;
            if (score > bestScore) { bestScore = score; best = v; }
        }
        if (best != null) tts.setVoice(best);
    }
}
