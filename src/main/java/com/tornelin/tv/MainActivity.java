package com.tornelin.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Thin launcher: hands every intent off to TvActivity and finishes.
 */
public class MainActivity extends Activity {

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // clear any classic suppression before handing off
        TvActivity.forgetClassic(this);
        startActivity(TvActivity.intent(this, getIntent()));
        finish();
    }

    /**
     * A re-delivered intent is forwarded the same way, but forgetClassic runs only on a fresh
     * create.
     */
    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        startActivity(TvActivity.intent(this, i));
        finish();
    }
}
