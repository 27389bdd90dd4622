// Stand-in for media3's ExoPlayer implementation (androidx.media3:media3-exoplayer). It keeps a player's
// state without reading or decoding media: prepare goes BUFFERING, then READY on the player's looper;
// the position runs with SystemClock while playing; every item lasts CONTENT_DURATION_MS; its text
// tracks are its subtitle configurations; a URI that is empty or has no scheme fails with a
// PlaybackException. An ad the ads loader starts plays first, for its length, then content resumes.
package androidx.media3.exoplayer;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ads.AdsLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

final class ExoPlayerImpl implements ExoPlayer, AdsLoader.EventListener {
    static final long CONTENT_DURATION_MS = 600_000;
    private static final long SEEK_FORWARD_MS = 15_000;
    private static final long SEEK_BACK_MS = 5_000;

    private final Handler handler;
    @Nullable private final MediaSource.Factory mediaSourceFactory;
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    private final Runnable progress = this::onProgress;
    /**
     * The set is fixed here, whereas media3 recomputes it and drops seeking within the item while
     * an ad plays or when the item cannot be seeked.
     */
    private final Commands commands = new Commands.Builder().addAll(COMMAND_PLAY_PAUSE,
            COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM, COMMAND_GET_CURRENT_MEDIA_ITEM, COMMAND_GET_TIMELINE,
            COMMAND_SET_VOLUME, COMMAND_GET_TRACKS).build();

    @Nullable private MediaItem mediaItem;
    @Nullable private MediaSource mediaSource;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private boolean playing;
    private float volume = 1f;
    private Tracks tracks = Tracks.EMPTY;
    private TrackSelectionParameters parameters = TrackSelectionParameters.DEFAULT;
    private int generation;

    /** Position of what plays now (the ad while playingAd, else content) at positionAtMs. */
    private long positionMs;
    private long positionAtMs = SystemClock.uptimeMillis();
    private boolean playingAd;
    private long adDurationMs;
    private long contentPositionMs;

    ExoPlayerImpl(Looper looper, @Nullable MediaSource.Factory mediaSourceFactory) {
        this.handler = new Handler(looper);
        this.mediaSourceFactory = mediaSourceFactory;
    }

    @Override public void addListener(Listener listener) { listeners.add(listener); }

    @Override public void removeListener(Listener listener) { listeners.remove(listener); }

    @Override
    public void setMediaItem(MediaItem item) {
        freeze();
        releaseSource();
        mediaItem = item;
        positionMs = 0;
        playingAd = false;
        // No onTracksChanged is sent for this reset here, whereas media3 reports the emptied
        // tracks to its listeners.
        tracks = Tracks.EMPTY;
        if (state != STATE_IDLE) load();
    }

    @Override
    public void clearMediaItems() {
        generation++;
        freeze();
        releaseSource();
        mediaItem = null;
        playingAd = false;
        tracks = Tracks.EMPTY;
        if (state != STATE_IDLE) setState(STATE_ENDED);
    }

    @Nullable @Override public MediaItem getCurrentMediaItem() { return mediaItem; }

    @Override
    public void prepare() {
        // With no item this stub stays IDLE, whereas media3's prepare moves a player with an empty
        // playlist to ENDED.
        if (state == STATE_IDLE && mediaItem != null) load();
    }

    private void load() {
        int gen = ++generation;
        setState(STATE_BUFFERING);
        Uri uri = mediaItem.localConfiguration == null ? null : mediaItem.localConfiguration.uri;
        if (uri == null || uri.toString().isEmpty() || uri.getScheme() == null) {
            handler.post(() -> {
                if (gen != generation) return;
                setState(STATE_IDLE);
                PlaybackException error = new PlaybackException("Source error: cannot open '" + uri + "'", null,
                        PlaybackException.ERROR_CODE_IO_UNSPECIFIED);
                for (Listener l : listeners) l.onPlayerError(error);
            });
            return;
        }
        handler.post(() -> {
            if (gen != generation) return;
            if (mediaSource == null && mediaSourceFactory != null) {
                mediaSource = mediaSourceFactory.createMediaSource(mediaItem);
                mediaSource.prepareSource(this);
            }
            tracks = buildTracks();
            setState(STATE_READY);
            for (Listener l : listeners) l.onTracksChanged(tracks);
        });
    }

    private void releaseSource() {
        if (mediaSource != null) mediaSource.releaseSource();
        mediaSource = null;
    }

    private Tracks buildTracks() {
        List<Tracks.Group> groups = new ArrayList<>();
        if (mediaItem != null && mediaItem.localConfiguration != null) {
            boolean selected = false;
            for (MediaItem.SubtitleConfiguration s : mediaItem.localConfiguration.subtitleConfigurations) {
                boolean select = !selected && parameters.selectsText(s.language);
                selected |= select;
                groups.add(new Tracks.Group(C.TRACK_TYPE_TEXT, new Format(s.language, s.label, s.mimeType), select));
            }
        }
        return new Tracks(groups);
    }

    @Override public void play() { setPlayWhenReady(true); }

    @Override public void pause() { setPlayWhenReady(false); }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        updatePlaying();
    }

    @Override public boolean getPlayWhenReady() { return playWhenReady; }

    @Override public boolean isPlaying() { return playing; }

    @Override public boolean isPlayingAd() { return playingAd; }

    @Override public int getPlaybackState() { return state; }

    @Override
    public void seekTo(long positionMs) {
        if (playingAd || mediaItem == null) return;
        freeze();
        this.positionMs = Math.max(0, Math.min(positionMs, CONTENT_DURATION_MS));
        if (state == STATE_READY || state == STATE_ENDED) {
            int gen = ++generation;
            setState(STATE_BUFFERING);
            handler.post(() -> {
                if (gen == generation) setState(STATE_READY);
            });
        }
    }

    @Override public void seekForward() { seekTo(getCurrentPosition() + SEEK_FORWARD_MS); }

    @Override public void seekBack() { seekTo(getCurrentPosition() - SEEK_BACK_MS); }

    @Override
    public long getCurrentPosition() {
        long now = playing ? SystemClock.uptimeMillis() - positionAtMs : 0;
        return Math.min(positionMs + now, playingAd ? adDurationMs : CONTENT_DURATION_MS);
    }

    @Override
    public long getDuration() {
        if (state == STATE_IDLE || mediaItem == null) return C.TIME_UNSET;
        return playingAd ? adDurationMs : CONTENT_DURATION_MS;
    }

    @Override public long getContentPosition() { return playingAd ? contentPositionMs : getCurrentPosition(); }

    @Override
    public long getContentDuration() {
        return state == STATE_IDLE || mediaItem == null ? C.TIME_UNSET : CONTENT_DURATION_MS;
    }

    @Override public void setVolume(float volume) { this.volume = Math.max(0f, Math.min(volume, 1f)); }

    @Override public float getVolume() { return volume; }

    @Override public Tracks getCurrentTracks() { return tracks; }

    @Override public TrackSelectionParameters getTrackSelectionParameters() { return parameters; }

    @Override
    public void setTrackSelectionParameters(TrackSelectionParameters parameters) {
        this.parameters = parameters;
        if (state == STATE_READY) {
            tracks = buildTracks();
            for (Listener l : listeners) l.onTracksChanged(tracks);
        }
    }

    @Override public boolean isCommandAvailable(int command) { return commands.contains(command); }

    @Override public Commands getAvailableCommands() { return commands; }

    @Override
    public void stop() {
        generation++;
        freeze();
        releaseSource();
        playingAd = false;
        setState(STATE_IDLE);
    }

    @Override
    public void release() {
        listeners.clear();
        stop();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Always null here, since nothing is decoded, whereas media3 returns counters once a video
     * decoder has been enabled.
     */
    @Nullable @Override public DecoderCounters getVideoDecoderCounters() { return null; }

    @Nullable @Override public Format getVideoFormat() { return null; }

    @Override
    public void onAdStarted(long adDurationMs) {
        freeze();
        contentPositionMs = playingAd ? contentPositionMs : positionMs;
        playingAd = true;
        this.adDurationMs = adDurationMs;
        positionMs = 0;
        schedule();
    }

    @Override
    public void onAdSkipped() {
        if (playingAd) endAd();
    }

    private void endAd() {
        freeze();
        playingAd = false;
        positionMs = contentPositionMs;
        schedule();
    }

    /** As in media3, every callback of a change already sees the player's whole new state. */
    private void setState(int newState) {
        if (newState == state) return;
        freeze();
        state = newState;
        boolean wasPlaying = playing;
        playing = playWhenReady && state == STATE_READY;
        for (Listener l : listeners) l.onPlaybackStateChanged(newState);
        if (playing != wasPlaying) {
            for (Listener l : listeners) l.onIsPlayingChanged(playing);
        }
        schedule();
    }

    private void updatePlaying() {
        boolean nowPlaying = playWhenReady && state == STATE_READY;
        if (nowPlaying != playing) {
            freeze();
            playing = nowPlaying;
            for (Listener l : listeners) l.onIsPlayingChanged(nowPlaying);
        }
        schedule();
    }

    /** Fixes the running position so that a change of what plays starts from it. */
    private void freeze() {
        positionMs = getCurrentPosition();
        positionAtMs = SystemClock.uptimeMillis();
    }

    private void schedule() {
        handler.removeCallbacks(progress);
        if (playing) {
            long end = playingAd ? adDurationMs : CONTENT_DURATION_MS;
            handler.postDelayed(progress, Math.max(0, end - getCurrentPosition()));
        }
    }

    private void onProgress() {
        if (playingAd) {
            if (getCurrentPosition() >= adDurationMs) endAd(); else schedule();
        } else if (getCurrentPosition() >= CONTENT_DURATION_MS) {
            setState(STATE_ENDED);
        } else {
            schedule();
        }
    }
}
