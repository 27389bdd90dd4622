// Stand-in for media3's ExoPlayer (androidx.media3:media3-exoplayer): a player that keeps state; no
// media is read or decoded (see ExoPlayerImpl).
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.source.MediaSource;

public interface ExoPlayer extends Player {
    @Nullable
    DecoderCounters getVideoDecoderCounters();

    @Nullable
    Format getVideoFormat();

    final class Builder {
        private final Context context;
        @Nullable private MediaSource.Factory mediaSourceFactory;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMediaSourceFactory(MediaSource.Factory mediaSourceFactory) {
            this.mediaSourceFactory = mediaSourceFactory;
            return this;
        }

        /**
         * Can be called more than once here, whereas media3's builder throws IllegalStateException
         * on a second build.
         */
        public ExoPlayer build() {
            Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
            return new ExoPlayerImpl(looper, mediaSourceFactory);
        }
    }
}
