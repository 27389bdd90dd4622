// Stand-in for media3's Player interface (androidx.media3:media3-common), with the members callers use.
package androidx.media3.common;

import androidx.annotation.Nullable;

import java.util.BitSet;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    int COMMAND_PLAY_PAUSE = 1;
    int COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM = 5;
    int COMMAND_GET_CURRENT_MEDIA_ITEM = 16;
    int COMMAND_GET_TIMELINE = 17;
    int COMMAND_SET_VOLUME = 24;
    int COMMAND_GET_TRACKS = 30;

    interface Listener {
        default void onPlaybackStateChanged(int playbackState) {
        }

        default void onIsPlayingChanged(boolean isPlaying) {
        }

        default void onPlayerError(PlaybackException error) {
        }

        default void onTracksChanged(Tracks tracks) {
        }
    }

    final class Commands {
        private final BitSet flags;

        private Commands(BitSet flags) {
            this.flags = flags;
        }

        public boolean contains(int command) {
            // A negative command such as -1 makes BitSet throw IndexOutOfBoundsException in this
            // stub, whereas media3's Commands.contains returns false for it.
            return flags.get(command);
        }

        public static final class Builder {
            private final BitSet flags = new BitSet();

            public Builder addAll(Commands commands) {
                flags.or(commands.flags);
                return this;
            }

            public Builder addAll(int... commands) {
                for (int command : commands) flags.set(command);
                return this;
            }

            public Builder remove(int command) {
                flags.clear(command);
                return this;
            }

            public Commands build() {
                // The builder stays usable after build here because the bits are cloned, whereas
                // media3's builder throws IllegalStateException on an add after build.
                return new Commands((BitSet) flags.clone());
            }
        }
    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    void setMediaItem(MediaItem mediaItem);

    void clearMediaItems();

    @Nullable
    MediaItem getCurrentMediaItem();

    void prepare();

    void play();

    void pause();

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    boolean isPlaying();

    boolean isPlayingAd();

    int getPlaybackState();

    void seekTo(long positionMs);

    void seekForward();

    void seekBack();

    long getCurrentPosition();

    long getDuration();

    long getContentPosition();

    long getContentDuration();

    void setVolume(float volume);

    float getVolume();

    Tracks getCurrentTracks();

    TrackSelectionParameters getTrackSelectionParameters();

    void setTrackSelectionParameters(TrackSelectionParameters parameters);

    boolean isCommandAvailable(int command);

    Commands getAvailableCommands();

    void stop();

    void release();
}
