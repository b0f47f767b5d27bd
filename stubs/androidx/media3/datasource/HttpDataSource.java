// Stand-in for the androidx.media3 player library (not served here): only what VideoLayer uses.
package androidx.media3.datasource;

import java.io.IOException;

/** A data source over HTTP. */
public interface HttpDataSource {
    /** The server answered with a status other than 2xx. */
    class InvalidResponseCodeException extends IOException {
        public final int responseCode;

        public InvalidResponseCodeException(int responseCode) {
            super("Response code: " + responseCode);
            this.responseCode = responseCode;
        }
    }
}
