package com.tornelin.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The start launcher: does the host's part under Robolectric and no more. It starts the activity
 * named by -Dplay.activity with the string extras of -Dplay.extras (k=v, space separated), follows
 * the activities the app starts and finishes, and runs -Dplay.steps on what is on top: a key by its
 * KeyEvent name, hold:KEY, text:STRING, tap:X,Y, wait:MS and shot:FILE.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class Play {

    private ActivityController<? extends Activity> top;
    private int logged;

    @Test
    public void play() throws Exception {
        // The emulated device's Wi-Fi has this machine's loopback address, where the games' LAN
        // server listens and a phone (curl) reaches it.
        Rig.loopbackWifi();
        Intent start = new Intent(Intent.ACTION_MAIN);
        start.setClassName("com.tornelin.tv", System.getProperty("play.activity", MainActivity.class.getName()));
        for (String kv : System.getProperty("play.extras", "").trim().split("\\s+")) {
            int eq = kv.indexOf('=');
            if (eq > 0) start.putExtra(kv.substring(0, eq), kv.substring(eq + 1));
        }
        open(start);
        follow();
        for (String step : System.getProperty("play.steps", "wait:1000").trim().split("\\s+")) {
            System.out.println("play> " + step);
            run(step);
            follow();
            printLog();
        }
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) throws Exception {
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        top = Robolectric.buildActivity(c, intent).setup();
        Rig.pass(50);
    }

    /** The activity the app started goes on top; a finished one is destroyed. */
    private void follow() throws Exception {
        Activity a = top.get();
        Intent next = shadowOf(a).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            ActivityController<? extends Activity> below = top;
            open(next);
            if (below.get().isFinishing()) below.pause().stop().destroy();
        }
    }

    private void run(String step) throws Exception {
        Activity a = top.get();
        if (step.startsWith("wait:")) {
            Rig.pass(Long.parseLong(step.substring(5)));
        } else if (step.startsWith("shot:")) {
            View decor = a.getWindow().getDecorView();
            Bitmap b = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(b));
            try (FileOutputStream out = new FileOutputStream(step.substring(5))) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } else if (step.startsWith("text:")) {
            KeyCharacterMap map = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
            for (KeyEvent e : map.getEvents(step.substring(5).toCharArray())) {
                a.dispatchKeyEvent(e);
            }
            Rig.pass(50);
        } else if (step.startsWith("tap:")) {
            String[] xy = step.substring(4).split(",");
            float x = Float.parseFloat(xy[0]), y = Float.parseFloat(xy[1]);
            long t = SystemClock.uptimeMillis();
            a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            Rig.pass(60);
            a.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y, 0));
            Rig.pass(50);
        } else {
            boolean hold = step.startsWith("hold:");
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + (hold ? step.substring(5) : step));
            if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("unknown step " + step);
            long t = SystemClock.uptimeMillis();
            a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
            Rig.pass(hold ? 800 : 60);
            if (hold) {
                // A held key repeats its press, which is how the app tells a hold from a press.
                a.dispatchKeyEvent(new KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, code, 1));
            }
            a.dispatchKeyEvent(new KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
            Rig.pass(50);
        }
    }

    private void printLog() {
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("TorneLin");
        for (; logged < items.size(); logged++) {
            System.out.println("TorneLin: " + items.get(logged).msg);
        }
    }
}
