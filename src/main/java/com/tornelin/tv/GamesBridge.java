package com.tornelin.tv;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;

/**
 * What the Games hub borrows from the TV side: its look, the device checks, the phone window
 * set-up and the sound-effects setting.
 */
public final class GamesBridge {

    private GamesBridge() {
    }

    /** The TV's kids look, so the games draw with the same fonts and colours. */
    public static void applyLook(Activity a) {
        TvLook.init(a);
        TvLook.apply("kids");
    }

    /** True on a phone or tablet, which is driven by touch rather than a remote. */
    public static boolean touch(Context c) {
        return !"tv".equals(DeviceUi.formFactor(c));
    }

    /** Landscape, full-screen, and the screen kept awake and at full brightness. */
    public static void phoneWindow(Activity a) {
        DeviceUi.setOrientation(a, "landscape");
        DeviceUi.applySystemBars(a);
        a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams lp = a.getWindow().getAttributes();
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        a.getWindow().setAttributes(lp);
    }

    /** The sound-effects level chosen in the TV's menu. */
    public static String effects(Context c) {
        return c.getSharedPreferences("tv", Context.MODE_PRIVATE).getString("sfx", "soft");
    }
}
