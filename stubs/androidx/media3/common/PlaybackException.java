// Stand-in for the androidx.media3 player library (not served here): only what VideoLayer uses.
package androidx.media3.common;

/** A playback failure; errorCode takes the library's ERROR_CODE_* values. */
public class PlaybackException extends Exception {
    public static final int ERROR_CODE_BEHIND_LIVE_WINDOW = 1002;
    public static final int ERROR_CODE_IO_UNSPECIFIED = 2000;
    public static final int ERROR_CODE_IO_NETWORK_CONNECTION_FAILED = 2001;
    public static final int ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT = 2002;
    public static final int ERROR_CODE_IO_BAD_HTTP_STATUS = 2004;
    public static final int ERROR_CODE_PARSING_CONTAINER_MALFORMED = 3001;
    public static final int ERROR_CODE_PARSING_MANIFEST_MALFORMED = 3002;
    public static final int ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED = 3003;
    public static final int ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED = 3004;
    public static final int ERROR_CODE_DECODER_INIT_FAILED = 4001;
    public static final int ERROR_CODE_DECODER_QUERY_FAILED = 4002;
    public static final int ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES = 4004;
    public static final int ERROR_CODE_DECODING_FORMAT_UNSUPPORTED = 4005;
    public static final int ERROR_CODE_AUDIO_TRACK_INIT_FAILED = 5001;

    public final int errorCode;

    public PlaybackException(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    /** The name of the ERROR_CODE_* constant equal to errorCode, e.g. "ERROR_CODE_IO_BAD_HTTP_STATUS". */
    public String getErrorCodeName() {
        for (java.lang.reflect.Field f : PlaybackException.class.getFields()) {
            try {
                if (f.getName().startsWith("ERROR_CODE_") && f.getInt(null) == errorCode) return f.getName();
            } catch (IllegalAccessException ignored) {}
        }
        // A code with no constant declared here gets "invalid error code" from this stub, whereas
        // the library names each code it defines.
        return "invalid error code";
    }
}
