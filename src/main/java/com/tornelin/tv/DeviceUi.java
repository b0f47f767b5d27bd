package com.tornelin.tv;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

/**
 * What kind of device this is, and the window set-up for phones and tablets (landscape,
 * full-screen with the system bars one swipe away).
 */
final class DeviceUi {

    private DeviceUi() {
    }

    /** {@code "tv"} on a television (UI mode or the leanback feature), else {@code "phone"}. */
    static String formFactor(Context c) {
        int type = c.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK;
        if (type == Configuration.UI_MODE_TYPE_TELEVISION
                || c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
            return "tv";
        }
        return "phone";
    }

    /** {@code "landscape"} or {@code "portrait"}, either way up by the sensor; anything else frees it. */
    static void setOrientation(Activity a, String orientation) {
        a.setRequestedOrientation("landscape".equals(orientation)
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : "portrait".equals(orientation) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Hides the status and navigation bars; a swipe from the edge shows them for a moment. The
     * content is laid out behind them, so callers pad for the insets themselves.
     */
    static void applySystemBars(Activity a) {
        if (Build.VERSION.SDK_INT >= 30) {
            a.getWindow().setDecorFitsSystemWindows(false);
            // Through the decor view, which getDecorView() builds if needed: the window's own
            // getInsetsController() throws before setContentView, and GamesActivity calls this first.
            WindowInsetsController c = a.getWindow().getDecorView().getWindowInsetsController();
            if (c != null) {
                c.hide(WindowInsets.Type.systemBars());
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            a.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }
}
