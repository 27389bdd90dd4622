// Stand-in for media3's PlaybackException (androidx.media3:media3-common).
package androidx.media3.common;

import androidx.annotation.Nullable;

/**
 * Unlike media3's class, this stub records no timestampMs.
 */
public class PlaybackException extends Exception {
    public static final int ERROR_CODE_IO_UNSPECIFIED = 2000;

    public final int errorCode;

    public PlaybackException(@Nullable String message, @Nullable Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }
}
