// Stand-in for the androidx.media3 player library (not served here): only what VideoLayer uses.
package androidx.media3.datasource;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** HTTP data source. */
public final class DefaultHttpDataSource {
    private DefaultHttpDataSource() {}

    /**
     * Request settings for every connection: user agent, timeouts, redirects, extra headers.
     * Requests go through java.net.http.HttpClient because the host JVM's HttpURLConnection
     * silently drops an Origin header.
     */
    public static final class Factory implements DataSource.Factory {
        private String userAgent;
        private boolean allowCrossProtocolRedirects;
        private int connectTimeoutMs = 8_000;
        private int readTimeoutMs = 8_000;
        private final Map<String, String> requestProperties = new HashMap<>();

        public Factory setUserAgent(String userAgent) { this.userAgent = userAgent; return this; }

        /** True also follows redirects between http and https. */
        public Factory setAllowCrossProtocolRedirects(boolean allow) {
            allowCrossProtocolRedirects = allow;
            return this;
        }

        public Factory setConnectTimeoutMs(int ms) { connectTimeoutMs = ms; return this; }

        /** Here: how long to wait for the response headers. */
        public Factory setReadTimeoutMs(int ms) { readTimeoutMs = ms; return this; }

        /** Replaces the headers sent with every request. */
        public Factory setDefaultRequestProperties(Map<String, String> properties) {
            requestProperties.clear();
            requestProperties.putAll(properties);
            return this;
        }

        @Override public int open(Uri uri) throws IOException, InterruptedException {
            HttpClient client = HttpClient.newBuilder()
                    .version(HttpClient.Version.HTTP_1_1)
                    .connectTimeout(Duration.ofMillis(connectTimeoutMs))
                    .followRedirects(allowCrossProtocolRedirects
                            ? HttpClient.Redirect.ALWAYS : HttpClient.Redirect.NORMAL)
                    .build();
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(uri.toString()))
                    .timeout(Duration.ofMillis(readTimeoutMs)).GET();
            requestProperties.forEach(request::setHeader);
            if (userAgent != null) request.setHeader("User-Agent", userAgent);
            HttpResponse<InputStream> response =
                    client.send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
            // A live stream's body may never end; only the status is wanted.
            response.body().close();
            return response.statusCode();
        }
    }
}
