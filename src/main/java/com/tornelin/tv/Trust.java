package com.tornelin.tv;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Adds the bundled ISRG roots to the trusted certificates on Android
 * versions below API 24.
 *
 * <p>The system roots are copied into a fresh key store, the bundled ISRG
 * Root X1 and X2 are added alongside them, and the result becomes the
 * default socket factory for {@link HttpsURLConnection}. It only ever adds
 * trust anchors; nothing already trusted is removed. API 24 and up are left
 * alone.
 */
final class Trust {

    /**
     * Set before the work, so a failed attempt is not retried on later calls.
     */
    private static boolean done;

    private Trust() {
    }

    static synchronized void install(Context c) {
        if (done || Build.VERSION.SDK_INT >= 24) {
            return;
        }
        done = true;
        try {
            // Everything the phone already trusts, so the extra roots cannot
            // cost us any of the ordinary web.
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null gives an empty store to fill.
            ks.load(null, null);
            KeyStore sys = KeyStore.getInstance("AndroidCAStore");
            sys.load(null, null);
            for (Enumeration<String> a = sys.aliases(); a.hasMoreElements(); ) {
                String alias = a.nextElement();
                ks.setCertificateEntry(alias, sys.getCertificate(alias));
            }

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            final int[] roots = {R.raw.isrg_root_x1, R.raw.isrg_root_x2};
            for (int i = 0; i < roots.length; i++) {
                try (InputStream in = c.getResources().openRawResource(roots[i])) {
                    // Each bundled root gets its own alias, index 0 and 1, under a fixed app
                    // prefix.
                    ks.setCertificateEntry("tornelin-isrg-" + i,
                            cf.generateCertificate(in));
                }
            }

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, tmf.getTrustManagers(), null);
            // Affects only HttpsURLConnection instances created after this; other HTTP clients
            // keep their own settings.
            HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
        } catch (Exception e) {
            // Without the extra roots the defaults stay as they were; log it, don't crash.
            Log.w("TorneLin", "couldn't add the extra certificate roots: " + e);
        }
    }
}
