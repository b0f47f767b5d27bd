package com.tornelin.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Receives the results of the installs {@link Updater} commits to PackageInstaller and tells the
 * activity how they went.
 */
public class InstallReceiver extends BroadcastReceiver {
    private static final String TAG = "TorneLin";

    /** The activity that hears the results; called on the main thread. */
    interface Host {
        /** TorneLin Kids was installed. */
        void appInstalled();

        /** The APK with this checksum failed to install. */
        void updateFailed(String sha256);
    }

    /** Weak, so a finished activity isn't kept alive by a result that may never come. */
    private static WeakReference<Host> host = new WeakReference<>(null);

    static void setHost(Host h) {
        host = new WeakReference<>(h);
    }

    @Override
    public void onReceive(Context c, Intent i) {
        int status = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        Host h = host.get();
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The system's "install this app?" screen; the result comes back here afterwards.
            Intent confirm = i.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) c.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            // A successful self-update replaces this process, so only the kids app is reported.
            if ("com.tornelin.kids".equals(i.getStringExtra("package")) && h != null) h.appInstalled();
        } else {
            Log.w(TAG, "install of " + i.getStringExtra("package") + " failed: "
                    + i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
            if (h != null) h.updateFailed(i.getStringExtra("sha256"));
        }
    }
}
