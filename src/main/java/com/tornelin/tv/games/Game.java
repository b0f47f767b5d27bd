package com.tornelin.tv.games;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;

import com.tornelin.tv.Sounds;

/**
 * One game of the hub, opened full-screen by {@link GamesActivity}. Phone commands reach
 * {@link #handle} on the UI thread through {@link PhoneLink}.
 */
public abstract class Game implements PhoneLink.Handler {

    /** What the hub lends a game: sound, voice, the phone link, prefs and the activity. */
    public interface Host {
        Sounds sounds();

        Speech speech();

        PhoneLink link();

        /** The shared "games" prefs; each game keys its settings by its id. */
        SharedPreferences prefs();

        /** Running on a touch screen (a phone) rather than a TV remote. */
        boolean touch();

        /** Closes the open game and goes back to the carousel. */
        void exitGame();

        /** The Context the game's screens are built in. */
        Activity activity();
    }

    protected final Host host;

    /** Stores the host only; subclasses build their screens after this returns. */
    protected Game(Host host) {
        this.host = host;
    }

    /** The tile id: also the prefs prefix and the phone page path. */
    public abstract String id();

    /** The full-screen view the hub adds while the game is open. */
    public abstract View view();

    /** Opens the game: the phone link, music and a fresh lobby. */
    public abstract void start();

    /** Closes the game: timers, link and animations stop. */
    public abstract void stop();

    /** A remote command: ok hold back menu up down left right chup chdown. */
    public abstract boolean key(String cmd);

    /** (Re)applies the game's music and ambience settings. */
    public abstract void applyMusic();
}
