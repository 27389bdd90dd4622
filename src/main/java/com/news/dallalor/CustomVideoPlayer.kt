/*
 * Embeds a Media3 video player for a Flutter host: a FrameLayout holds a PlayerView plus custom
 * fullscreen, subtitle and volume buttons. It plays either an ExoPlayer, with IMA ads through
 * ImaAdsManager when the config asks for them, or, for configs with useQuickPlay and a contentId,
 * a ComposablePlayer built after authorization, optionally behind a pre-roll ad. Each load first
 * runs runWithPipCheck, then releases the previous item's players, clears the
 * NativeVideoPlayerState entry for playerId and picks a path. Player and ad callbacks report to
 * Flutter over the MethodChannel and keep that shared entry current; enterFullscreen and
 * launchDirectFullscreen save it before starting FullScreenVideoActivity, and
 * restoreFromFullscreen resumes from it. getActivePlayer decides which ExoPlayer most controls act
 * on, and after disposePlayer the disposed flag turns pending posted work into no-ops.
 */
package com.news.dallalor

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import androidx.media3.ui.SubtitleView
import com.newrelic.agent.android.instrumentation.Instrumented
import com.ixletor.vstb7.platform.model.ContentAuthorizationToken
import com.ixletor.vstb7.player.ComposablePlayer
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdEventListener
import com.ixletor.vstb7.player.ima.internal.sdk.IMADaiAdsPlayer
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import player.VideoPlayer

/**
 * playerId is the key for every NativeVideoPlayerState lookup and is included in every event sent
 * on channel, so two instances with the same id share subtitle lists, positions and once-per-item
 * event flags. The view hierarchy is built and the lifecycle observer registered in init, so the
 * container exists as soon as the object does.
 */
@UnstableApi
@Instrumented
class CustomVideoPlayer(
    private val activity: Activity,
    private val playerId: String,
    private val channel: MethodChannel
) : VideoPlayer {

    /**
     * Written by the lifecycle onPause/onStop handlers and by pauseForBackground, read only by the
     * onResume handler, which restarts playback only when this is true.
     */
    private var wasPlayingBeforeBackground = false

    /**
     * Every delayed step (position ticks, subtitle retries, the fullscreen launch, the deferred
     * PiP callback) is posted here, so it runs on the main thread where the players and views are
     * touched; stopPositionUpdates removes only positionTicker, other posted blocks rely on their
     * own disposed checks.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Sends the playback position to pipManager once a second on the main looper. It stops
     * rescheduling itself once disposed is set or there is no active player. It does nothing if
     * pipManager is unset.
     */
    private val positionTicker = object : Runnable {
        override fun run() {
            if (!disposed && getActivePlayer() != null) {
                val pos = getActivePlayer()?.currentPosition ?: 0L
                pipManager?.updatePipPosition(playerId, pos)
                // Rescheduling from inside run keeps a single chain; startPositionUpdates removes
                // any pending tick before posting, so repeated starts never run two chains at
                // once.
                handler.postDelayed(this, 1_000L)
            }
        }
    }

    /**
     * Created in setupPlayerView and set to null by disposePlayer; every use is null-safe, so UI
     * calls after disposal change nothing.
     */
    private var playerView: PlayerView? = null
    private var playerContainer: FrameLayout? = null
    private var fullscreenButton: ImageButton? = null
    private var subtitleButton: ImageButton? = null
    private var volumeButton: ImageButton? = null

    /**
     * Changed only through setPipMode; while true the lifecycle handlers leave playback running
     * and the fullscreen and volume buttons stay hidden.
     */
    private var inPipMode = false
    /**
     * Null until the first load; while null, startPlaybackWithPipCheck and resumePlayer skip the
     * PiP check and enterFullscreen and launchDirectFullscreen do nothing. In QuickPlay it is
     * replaced by a copy carrying the stream URL the raw player actually loaded.
     */
    private var currentConfig: VideoConfig? = null
    /**
     * Set once by disposePlayer and never reset; delayed callbacks, the position ticker,
     * resumePlayer and buildQuickPlayPlayerFor check it before acting.
     */
    private var disposed = false
    /**
     * Receives the once-a-second position from positionTicker; stays null until setPipManager is
     * called.
     */
    private var pipManager: VideoPlayerManager? = null

    /**
     * hasImaAds is recomputed on every load as showAds with a non-empty adUrl, and is cleared on
     * setup fallback, after a QuickPlay pre-roll, on disposal and on a livestream AD_ERROR.
     * imaAdsReady mirrors the latest isAdPlaying from ad events; hasActiveAds needs both.
     */
    private var imaAdsManager: ImaAdsManager? = null
    private var hasImaAds = false
    private var imaAdsReady = false

    // Ad state tracking
    private var adPlaying = false
    /**
     * adPlaying and contentStarted, together with hasImaAds and inPipMode, are the only inputs of
     * updateFullscreenButtonState; a load resets both before any ad or player event can arrive.
     */
    private var contentStarted = false

    /**
     * quickPlayMode is set as soon as the QuickPlay path starts, but getActivePlayer switches to
     * quickPlayPlayer only once that player also exists, so during a QuickPlay pre-roll ad the ad
     * ExoPlayer in exoPlayer stays the active one.
     */
    private var quickPlayPlayer: ComposablePlayer? = null
    private var quickPlayMode = false
    private var quickPlayBuilder: PlaybackPlayerFactory? = null
    private var quickPlayAuthManager: AuthorizationManager? = null

    /**
     * Registered only on a QuickPlay player whose composed player is IMADaiAdsPlayer; it turns off
     * the PlayerView controller from the start to the end of each server-side ad break.
     */
    private val adListener = object : AdEventListener {
        override fun onAdBreakStart(adBreakInfo: AdBreakInfo) {
            playerView?.useController = false
        }
        override fun onAdBreakEnd(adBreakInfo: AdBreakInfo) {
            playerView?.useController = true
        }
    }

    /**
     * Holds the content player on the plain path, or the pre-roll ad player on the QuickPlay path
     * until startQuickPlayAfterAd releases it.
     */
    private var exoPlayer: ExoPlayer? = null
    /**
     * Makes launchDirectFullscreen run once per loaded item even though READY and LOADED can fire
     * many times; releaseLoadedPlayers resets it for the next item.
     */
    private var directFullscreenLaunched = false

    /**
     * The views are built before the observer is registered, so lifecycle callbacks never see an
     * unbuilt container.
     */
    init {
        setupPlayerView()
        registerLifecycleObserver()
    }

    /**
     * Only an activity that is a LifecycleOwner gets lifecycle-driven pausing; for any other
     * activity the host must call pauseForBackground and resumePlayer itself. Registration errors
     * are logged and the player still works.
     */
    private fun registerLifecycleObserver() {
        try {
            if (activity is LifecycleOwner) {
                activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
                    override fun onPause(owner: LifecycleOwner) {
                        android.util.Log.d("CustomVideoPlayer", "Activity paused - pausing player: $playerId")
                        // Activity paused - only consider it background if NOT in PiP
                        if (!inPipMode) {
                            // The playing flag is captured before pausing, otherwise it would
                            // always read false. Both the active ExoPlayer and the QuickPlay
                            // wrapper are paused, since in QuickPlay mode they are separate
                            // objects.
                            wasPlayingBeforeBackground = getActivePlayer()?.isPlaying == true
                            getActivePlayer()?.pause()
                            quickPlayPlayer?.pause()
                        }
                    }

                    override fun onResume(owner: LifecycleOwner) {
                        android.util.Log.d("CustomVideoPlayer", "Activity resumed - resuming player: $playerId")
                        // Playback restarts only outside PiP and only if the player was playing at
                        // the last pause or stop, so a video the user had paused stays paused.
                        if (!inPipMode && wasPlayingBeforeBackground) {
                            getActivePlayer()?.play()
                            quickPlayPlayer?.play()
                        }
                    }

                    override fun onStop(owner: LifecycleOwner) {
                        android.util.Log.d("CustomVideoPlayer", "Activity stopped - pausing player: $playerId")
                        if (!inPipMode) {
                            wasPlayingBeforeBackground = getActivePlayer()?.isPlaying == true
                            getActivePlayer()?.pause()
                            quickPlayPlayer?.pause()
                        }
                    }
                })
            }
        } catch (e: Exception) {
            android.util.Log.e("CustomVideoPlayer", "Error setting up lifecycle observer: ${e.message}")
        }
    }

    private fun setupPlayerView() {
        // Create container for player and controls
        playerContainer = FrameLayout(activity)

        // Create PlayerView
        playerView = PlayerView(activity).apply {
            // The controller appears only on tap (no auto-show) and hides again after 3000 ms of
            // inactivity.
            useController = true
            controllerAutoShow = false
            controllerShowTimeoutMs = 3000

            // Configure subtitle view
            subtitleView?.apply {
                setStyle(CaptionStyleCompat.DEFAULT)
                setFractionalTextSize(SubtitleView.DEFAULT_TEXT_SIZE_FRACTION)
            }
        }

        // Add PlayerView to container
        playerContainer?.addView(playerView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))

        createControlButtons()
    }

    /**
     * All three buttons start GONE; fullscreen and volume are shown by
     * updateFullscreenButtonState, the subtitle button by updateSubtitleButtonVisibility or
     * setPipMode. Padding and margins here are raw pixels, not density-scaled.
     */
    private fun createControlButtons() {
        // Fullscreen button
        fullscreenButton = ImageButton(activity).apply {
            setImageResource(R.drawable.ic_fullscreen)
            setBackgroundColor(Color.TRANSPARENT)
            setPadding(16, 16, 16, 16)
            alpha = 0.8f
            visibility = View.GONE
            setOnClickListener { enterFullscreen() }
        }

        // Subtitle button
        subtitleButton = ImageButton(activity).apply {
            setImageResource(R.drawable.subtitle)
            setBackgroundColor(Color.TRANSPARENT)
            setPadding(16, 16, 16, 16)
            alpha = 0.8f
            visibility = View.GONE // Hidden by default
            elevation = 10f
            setOnClickListener { toggleSubtitles() }
        }

        // Volume button
        volumeButton = ImageButton(activity).apply {
            setImageResource(R.drawable.ic_volume_on)
            setBackgroundColor(Color.TRANSPARENT)
            setPadding(16, 16, 16, 16)
            alpha = 0.8f
            visibility = View.GONE // Hidden by default
            elevation = 10f
            setOnClickListener { toggleMute() }
        }

        // Fullscreen sits top-left; subtitle and volume both sit top-right, the volume button
        // offset by a 120 px right margin so it lies to the left of the subtitle button. They are
        // added after the PlayerView, so the FrameLayout draws them above the video.
        val fullscreenParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.TOP or Gravity.START
            setMargins(16, 16, 0, 0)
        }

        val subtitleParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.TOP or Gravity.END
            setMargins(16, 0, 16, 0)
        }

        val volumeParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.TOP or Gravity.END
            setMargins(80, 10, 120, 0) // Left, Top, Right, Bottom
        }

        playerContainer?.addView(fullscreenButton, fullscreenParams)
        playerContainer?.addView(subtitleButton, subtitleParams)
        playerContainer?.addView(volumeButton, volumeParams)

        // Hide default subtitle and settings buttons as we're using custom ones
        playerView?.let { view ->
            view.post {
                hideDefaultControls(view)
            }
        }
    }

    /**
     * Hides the PlayerView's built-in subtitle and settings buttons because the custom subtitle
     * button replaces them; ids that are absent give null and are skipped.
     */
    private fun hideDefaultControls(view: PlayerView) {
        try {
            view.findViewById<View>(androidx.media3.ui.R.id.exo_subtitle)?.visibility = View.GONE
            view.findViewById<View>(androidx.media3.ui.R.id.exo_settings)?.visibility = View.GONE
            android.util.Log.d("CustomVideoPlayer", "Hidden default player controls")
        } catch (e: Exception) {
            android.util.Log.d("CustomVideoPlayer", "Could not hide default controls: ${e.message}")
        }
    }

    /**
     * Loads from the item's default start, position 0.
     */
    fun loadConfig(config: VideoConfig) {
        loadConfigAtPosition(config, 0L)
    }

    // Public interface for loading config at specific position
    fun loadConfigAtPosition(config: VideoConfig, startPosition: Long) {
        // The load runs immediately when no PiP shows the same stream, otherwise about 2000 ms
        // later after that PiP is closed; a positive PiP position then wins over startPosition.
        runWithPipCheck(config.streamUrl) { canUsePipPosition, pipPosition ->
            loadConfigAndPlay(config, startPosition, canUsePipPosition, pipPosition)
        }
    }

    /**
     * Has three outcomes: ads with a view give an ExoPlayer made by ImaAdsManager, with
     * contentStarted left false until an ad event; no ads, or no view, give a plain ExoPlayer with
     * contentStarted true; any exception falls back to a plain ExoPlayer. In every case
     * playerListener is attached and the view is pointed at the new player.
     */
    private fun setupPlayerWithControls(config: VideoConfig) {
        try {
            android.util.Log.d("CustomVideoPlayer", "Setting up player with ads:")
            android.util.Log.d("CustomVideoPlayer", "  showAds: ${config.showAds}")
            android.util.Log.d("CustomVideoPlayer", "  adUrl: ${config.adUrl}")
            android.util.Log.d("CustomVideoPlayer", "  videoType: ${config.videoType}")

            adPlaying = false
            contentStarted = false

            // Example: showAds true with adUrl "" gives false, so no ads manager is created and
            // content counts as started at once.
            hasImaAds = config.showAds && !config.adUrl.isNullOrEmpty()

            if (hasImaAds) {
                android.util.Log.d("CustomVideoPlayer", "Initializing IMA ads manager for ${config.videoType}")

                imaAdsManager = ImaAdsManager(
                    context = activity,
                    activity = activity,
                    playerId = playerId,
                    channel = channel
                )

                val view = playerView
                if (view != null) {
                    imaAdsManager?.initializeAds(view)
                    imaAdsManager?.configure(config.adUrl ?: "", config.showAds, config.adType)

                    // Set up ad event listener
                    imaAdsManager?.setEventListener { eventType, isAdPlaying ->
                        handleAdEvent(eventType, isAdPlaying)
                    }

                    // On the ads path the player comes from the ads manager rather than
                    // ExoPlayer.Builder, and the media item is later handed to the manager's
                    // setupPlayer instead of setMediaItem.
                    exoPlayer = imaAdsManager?.createExoPlayer(view)
                    exoPlayer?.addListener(playerListener)
                    playerView?.player = exoPlayer
                } else {
                    android.util.Log.e("CustomVideoPlayer", "PlayerView is null")
                    hasImaAds = false
                    // Without a view there is nowhere to show ads, so this item is treated as
                    // ad-free for button visibility.
                    contentStarted = true

                    exoPlayer = ExoPlayer.Builder(activity).build()
                    exoPlayer?.addListener(playerListener)
                    playerView?.player = exoPlayer
                }

            } else {
                android.util.Log.d("CustomVideoPlayer", "Creating regular ExoPlayer (no ads)")

                contentStarted = true

                exoPlayer = ExoPlayer.Builder(activity).build()
                exoPlayer?.addListener(playerListener)
                playerView?.player = exoPlayer
            }

            updateFullscreenButtonVisibility()

            android.util.Log.d("CustomVideoPlayer", "Player setup completed with ads: $hasImaAds")

        } catch (e: Exception) {
            android.util.Log.e("CustomVideoPlayer", "Error setting up player: ${e.message}")
            e.printStackTrace()

            // Fallback to regular player without ads
            hasImaAds = false
            contentStarted = true

            // The fallback player gets the same listener and view binding as the normal paths, so
            // later code can assume exoPlayer is set after this method returns.
            exoPlayer = ExoPlayer.Builder(activity).build()
            exoPlayer?.addListener(playerListener)
            playerView?.player = exoPlayer

            updateFullscreenButtonVisibility()
        }
    }

    /**
     * Order matters: the config is stored first so listener callbacks see it, old players are
     * released, and the shared state is cleared before any new state is saved. Target position
     * example: startPosition 5000 with a PiP match at 12000 seeks to 12000; a PiP match at 0 keeps
     * 5000; 0 with no match does not seek.
     */
    private fun loadConfigAndPlay(
        config: VideoConfig,
        startPosition: Long,
        canUsePipPosition: Boolean,
        pipPosition: Long
    ) {
        currentConfig = config
        // The players of the previous item are released, so a reload never leaves one playing.
        releaseLoadedPlayers()
        // Clearing resets the once-per-item flags (start event sent, completed) and stops any
        // livestream timer, so start and completion events can fire again for the new item; it
        // also empties the stored subtitle list and drops the per-player subtitle choice until the
        // next save.
        NativeVideoPlayerState.clearState(playerId)

        // QuickPlay handling
        if (config.useQuickPlay && !config.contentId.isNullOrEmpty()) {
            // The QuickPlay path returns here, so none of the ExoPlayer setup below runs; the
            // shared state for it is saved only when the QuickPlay player reports LOADED.
            startQuickPlayWithAd(config, if (canUsePipPosition && pipPosition > 0) pipPosition else startPosition)
            return
        }

        setupPlayerWithControls(config)

        val contentUri = Uri.parse(config.streamUrl)

        // With ads the manager builds the item, falling back to a plain item if the manager is
        // gone.
        val mediaItem = when {
            hasImaAds && !config.adUrl.isNullOrEmpty() -> {
                android.util.Log.d("CustomVideoPlayer", "Creating MediaItem with ads")
                android.util.Log.d("CustomVideoPlayer", "  Content URI: $contentUri")
                android.util.Log.d("CustomVideoPlayer", "  Ad URL: ${config.adUrl}")
                imaAdsManager?.createMediaItem(contentUri) ?: MediaItem.fromUri(contentUri)
            }
            else -> {
                android.util.Log.d("CustomVideoPlayer", "Creating regular MediaItem (no ads)")
                MediaItem.fromUri(contentUri)
            }
        }

        // Set up the player
        exoPlayer?.let { player ->
            if (hasImaAds && imaAdsManager != null) {
                android.util.Log.d("CustomVideoPlayer", "Setting up player with IMA ads manager")
                imaAdsManager!!.setupPlayer(player, mediaItem)
            } else {
                android.util.Log.d("CustomVideoPlayer", "Setting media item without ads")
                player.setMediaItem(mediaItem)
            }

            // Prepare comes before the seek; a target of 0 skips seeking so the player keeps its
            // default start, which for a live stream is the live position.
            player.prepare()

            val targetPosition = if (canUsePipPosition && pipPosition > 0) pipPosition else startPosition
            if (targetPosition > 0) {
                android.util.Log.d("CustomVideoPlayer", "Seeking to position: $targetPosition")
                player.seekTo(targetPosition)
            }

            // With autoPlay false the player ends prepared and paused at the target position.
            player.playWhenReady = config.autoPlay
            android.util.Log.d("CustomVideoPlayer", "Player prepared and ready (ads: $hasImaAds)")
        }

        if (config.videoType == "Livestream") {
            startLivestreamCaptions()
        }

        configureOverlayForConfig(config)

        // This save creates the NativeVideoPlayerState entry for the item; until it exists,
        // setters such as setAvailableSubtitles and markStarted have nothing to update.
        NativeVideoPlayerState.savePlayerState(playerId, exoPlayer, config)
        // A fullscreen config keeps the container dimmed and is not shown here; the READY handler
        // launches fullscreen instead.
        if (!config.fullscreen) {
            showOverlayFrameLater()
        }
    }

    /**
     * Applies the stored subtitle choice to the active player: text tracks disabled when subtitles
     * are off, and undetermined-language text selectable when on. It does nothing without an
     * active player and is re-run after READY and after LOADED because live text tracks can appear
     * late.
     */
    private fun startLivestreamCaptions() {
        try {
            val player = getActivePlayer()
            val currentParams = player?.trackSelectionParameters

            currentParams?.let { params ->
                val subtitlesEnabled = NativeVideoPlayerState.isSubtitlesEnabled(playerId)
                getActivePlayer()?.trackSelectionParameters = params.buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !subtitlesEnabled)
                    .setSelectUndeterminedTextLanguage(subtitlesEnabled)
                    .build()
            }

            android.util.Log.d("CustomVideoPlayer", "Applied livestream caption preference for $playerId")
        } catch (e: Exception) {
            android.util.Log.e("CustomVideoPlayer", "Error setting up livestream captions: ${e.message}")
        }
    }

    /**
     * Livestreams hide the seek bar, position and duration once the view has run its pending
     * layout. A fullscreen config leaves the container at alpha 0.3; otherwise it is made fully
     * visible.
     */
    private fun configureOverlayForConfig(config: VideoConfig) {
        val view = playerView
        if (view != null && config.videoType == "Livestream") {
            view.post {
                hideSeekBarControls(view)
            }
        }
        if (config.fullscreen) {
            playerContainer?.alpha = 0.3f
        } else {
            playerContainer?.alpha = 1f
            playerContainer?.visibility = View.VISIBLE
        }
    }

    /**
     * Failures to find the seek controls are ignored silently.
     */
    private fun hideSeekBarControls(view: PlayerView) {
        try {
            view.findViewById<View>(androidx.media3.ui.R.id.exo_progress)?.visibility = View.GONE
            view.findViewById<View>(androidx.media3.ui.R.id.exo_duration)?.visibility = View.GONE
            view.findViewById<View>(androidx.media3.ui.R.id.exo_position)?.visibility = View.GONE
        } catch (e: Exception) {
            // Seek bar controls not found
        }
    }

    /**
     * Starts the interval timer for periodic livestream Flutter events
     */
    fun startLivestreamTimer() {
        try {
            android.util.Log.d("CustomVideoPlayer", "Starting livestream interval timer for: $playerId")

            // The timer in NativeVideoPlayerState first fires after 30000 ms, then every 30000 ms,
            // and posts the callback to the main thread only while the shared state reports a
            // playing livestream; starting replaces any existing timer for playerId.
            NativeVideoPlayerState.startLivestreamTimer(playerId) {
                sendLivestreamIntervalEvent()
            }

        } catch (e: Exception) {
            android.util.Log.e("CustomVideoPlayer", "Error starting livestream timer: ${e.message}")
        }
    }

    /**
     * Sends the interval event to Flutter with current metadata
     */
    private fun sendLivestreamIntervalEvent() {
        android.util.Log.d("CustomVideoPlayer", "Sending livestream interval event for: $playerId")

        // intervalCount carries the wall-clock time in milliseconds at send time.
        sendToFlutter("onLivestreamInterval", mapOf(
            "playerId" to playerId,
            "videoType" to "Livestream",
            "streamUrl" to (currentConfig?.streamUrl ?: ""),
            "contentName" to (currentConfig?.contentName ?: ""),
            "currentPosition" to (getActivePlayer()?.currentPosition ?: 0L),
            "intervalCount" to System.currentTimeMillis(),
            "onNowProgramTitle" to (currentConfig?.onNowProgramTitle ?: ""),
            "onNextProgramTitle" to (currentConfig?.onNextProgramTitle ?: ""),
            "onNowEndDate" to (currentConfig?.onNowEndDate ?: ""),
            "onNextStartDate" to (currentConfig?.onNextStartDate ?: ""),
            "hasAds" to hasImaAds
        ))
    }

    /**
     * Attached to the plain ExoPlayer, the pre-roll ad player and the QuickPlay raw ExoPlayer;
     * callbacks read positions through getActivePlayer rather than the player that fired.
     */
    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                Player.STATE_BUFFERING -> {
                    sendToFlutter("onBuffering", mapOf("playerId" to playerId))
                }

                // READY fires again after every rebuffer, seek and re-prepare, so each step here
                // must tolerate repeats: launchDirectFullscreen has its own once-per-item flag,
                // and the external subtitle is added only to an item that has no subtitle
                // configurations yet.
                Player.STATE_READY -> {
                    android.util.Log.d("CustomVideoPlayer", "Player STATE_READY for: $playerId")

                    contentStarted = true
                    updateFullscreenButtonVisibility()

                    applyMutePreference(NativeVideoPlayerState.isMuted(playerId))
                    getActivePlayer()?.let { applySubtitlePreference(it) }

                    // Live text tracks can show up after READY, so livestreams re-apply caption
                    // preference and rebuild the track list after 1000 ms.
                    if (currentConfig?.videoType == "Livestream") {
                        handler.postDelayed({
                            startLivestreamCaptions()
                            collectSubtitleTracks()
                        }, 1000)
                    } else {
                        collectSubtitleTracks()
                    }

                    startPositionUpdates()

                    // External subtitles are added only for non-livestream content with a
                    // non-empty subtitleUrl, and only once: an item that already carries
                    // subtitles is not reloaded.
                    currentConfig?.subtitleUrl?.takeIf { it.isNotEmpty() }?.let { subtitleUrl ->
                        // External subtitles are only added for non-livestream content
                        if (currentConfig?.videoType != "Livestream" &&
                            getActivePlayer()?.currentMediaItem?.localConfiguration?.subtitleConfigurations.isNullOrEmpty()) {
                            // Replacing the media item re-prepares the player and causes another
                            // READY; that READY skips this branch because the new item now carries
                            // a subtitle configuration.
                            addExternalSubtitle(subtitleUrl)
                        }
                    }

                    // Livestreams wait 2000 ms before picking a track, giving the delayed track
                    // collection above time to run first.
                    if (NativeVideoPlayerState.isSubtitlesEnabled(playerId)) {
                        if (currentConfig?.videoType == "Livestream") {
                            // For livestream, delay subtitle selection
                            handler.postDelayed({
                                selectFirstSubtitle()
                            }, 2000)
                        } else {
                            selectFirstSubtitle()
                        }
                    }

                    // Fullscreen opens 300 ms after READY, and not at all if the player was
                    // disposed in between.
                    if (currentConfig?.fullscreen == true) {
                        handler.postDelayed({
                            if (!disposed) launchDirectFullscreen()
                        }, 300)
                    }
                }

                // onVideoComplete is sent once per item and never for livestreams (see
                // sendVideoCompleteEvent), while onCompleted is sent on every ENDED.
                Player.STATE_ENDED -> {
                    android.util.Log.d("CustomVideoPlayer", "Player STATE_ENDED for: $playerId")
                    stopPositionUpdates()
                    sendVideoCompleteEvent()
                    sendToFlutter("onCompleted", mapOf("playerId" to playerId))
                }
            }
            // Every state change copies position and playing flag into the shared entry; with no
            // entry yet this does nothing.
            getActivePlayer()?.let {
                NativeVideoPlayerState.updatePlaybackState(playerId, it.currentPosition, it.isPlaying)
            }
        }

        // Ads pause and resume with the player. Playing starts the position ticker and may send
        // the start event; pausing stops the ticker and, for livestreams, the interval timer.
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            android.util.Log.d("CustomVideoPlayer", "onIsPlayingChanged: $playerId, isPlaying: $isPlaying")

            if (hasImaAds && imaAdsManager != null) {
                if (isPlaying) {
                    imaAdsManager?.resumeAds()
                } else {
                    imaAdsManager?.pauseAds()
                }
            }

            if (isPlaying) {
                sendVideoStartEvent()
                startPositionUpdates()

                // Without ads, the first real playback is enough to show the fullscreen and volume
                // buttons.
                if (!hasImaAds && !contentStarted) {
                    contentStarted = true
                    updateFullscreenButtonVisibility()
                }
            } else {
                stopPositionUpdates()

                // Stop livestream timer when playback pauses
                if (currentConfig?.videoType == "Livestream") {
                    NativeVideoPlayerState.stopLivestreamTimer(playerId)
                }
            }

            sendToFlutter("onPlayingChanged", mapOf(
                "playerId" to playerId,
                "isPlaying" to isPlaying
            ))

            getActivePlayer()?.let {
                NativeVideoPlayerState.updatePlaybackState(playerId, it.currentPosition, it.isPlaying)
            }
        }

        // Content is marked started only when there are no ads, so with ads the buttons stay
        // governed by ad events. The livestream timer stops whatever the video type, and Flutter
        // gets the error message or "Unknown error".
        override fun onPlayerError(error: PlaybackException) {
            android.util.Log.e("CustomVideoPlayer", "Player error for $playerId: ${error.message}")

            stopPositionUpdates()

            if (!hasImaAds) {
                contentStarted = true
                updateFullscreenButtonVisibility()
            }

            NativeVideoPlayerState.stopLivestreamTimer(playerId)

            sendToFlutter("onError", mapOf(
                "playerId" to playerId,
                "error" to (error.message ?: "Unknown error")
            ))
        }

        // The stored track list and the subtitle button are rebuilt on every track change;
        // livestreams wait 1000 ms first.
        override fun onTracksChanged(tracks: Tracks) {
            super.onTracksChanged(tracks)

            if (currentConfig?.videoType == "Livestream") {
                handler.postDelayed({
                    collectSubtitleTracks()
                    updateSubtitleButtonVisibility()
                }, 1000)
            } else {
                collectSubtitleTracks()
                updateSubtitleButtonVisibility()
            }
        }
    }

    /**
     * Only LOADED and STOPPING are acted on. LOADED plays the role READY has on the plain path: it
     * binds the view, sets up buttons, mute and subtitles, saves state and may launch fullscreen.
     */
    private val quickPlayListener = object : com.ixletor.vstb7.player.Player.Listener {
        @UnstableApi
        override fun onStateChange(
            playbackState: com.ixletor.vstb7.player.model.PlaybackState,
            bufferingState: com.ixletor.vstb7.player.model.BufferingState,
            seekingState: com.ixletor.vstb7.player.model.SeekingState
        ) {
            when (playbackState) {
                com.ixletor.vstb7.player.model.PlaybackState.LOADED -> {
                    android.util.Log.d("CustomVideoPlayer", "QuickPlay Player LOADED for: $playerId")

                    val playerView = this@CustomVideoPlayer.playerView

                    if (playerView != null) {
                        // Resolve the underlying ExoPlayer once
                        val exo = (quickPlayPlayer?.rawPlayer as? ExoPlayer)

                        // Attach the underlying ExoPlayer to the existing view
                        exo?.let {
                            // When the QuickPlay player exists the view gets
                            // QuickPlayForwardingPlayer wrapping the raw ExoPlayer; otherwise it
                            // gets the raw player itself.
                            val wrapper = quickPlayPlayer?.let { qp -> QuickPlayForwardingPlayer(it, qp) }
                            if (wrapper != null) {
                                playerView.player = wrapper
                            } else {
                                playerView.player = it
                            }
                        }
                        // Explicitly hide prev/next buttons if they exist
                        playerView.setShowPreviousButton(false)
                        playerView.setShowNextButton(false)
                        playerView.keepScreenOn = true

                        if (currentConfig?.videoType == "Livestream") {
                            playerView.post {
                                hideLivestreamSeekBar(playerView)
                            }
                        }

                        playerView.subtitleView?.apply {
                            visibility = View.VISIBLE
                            setStyle(CaptionStyleCompat.DEFAULT)
                            setFractionalTextSize(SubtitleView.DEFAULT_TEXT_SIZE_FRACTION)}

                        // playerListener on the raw player brings READY, ENDED, error and track
                        // handling to QuickPlay; releaseLoadedPlayers and disposePlayer remove it
                        // again.
                        exo?.addListener(playerListener)
                        exo?.let { applySubtitlePreference(it) }
                    }

                    contentStarted = true
                    updateFullscreenButtonVisibility()
                    applyMutePreference(NativeVideoPlayerState.isMuted(playerId))
                    startPositionUpdates()

                    // The stream URL the raw player actually loaded is written into currentConfig
                    // and the shared entry, so later PiP checks, which compare streamUrl values,
                    // can match this stream.
                    currentConfig?.let { config ->
                        try {
                            val currentExoPlayer = quickPlayPlayer?.rawPlayer as? ExoPlayer
                            val currentUrl = currentExoPlayer?.currentMediaItem?.localConfiguration?.uri?.toString()

                            if (!currentUrl.isNullOrEmpty()) {
                                val updatedConfig = config.copy(streamUrl = currentUrl)
                                currentConfig = updatedConfig

                                currentExoPlayer?.let {
                                    NativeVideoPlayerState.savePlayerState(playerId, it, updatedConfig)
                                }

                                android.util.Log.d("CustomVideoPlayer", "Saved QuickPlay stream URL: $currentUrl")
                            }
                        } catch (e: Exception) {
                            android.util.Log.e("CustomVideoPlayer", "Error saving stream URL: ${e.message}")
                        }
                    }

                    updateSubtitleButtonVisibility()

                    // QuickPlay text tracks may appear seconds after LOADED, so tracks are
                    // recollected at 500, 1500, 3000, 5000 and 7000 ms; each pass updates the
                    // subtitle button and may enable the first track if subtitles are on and no
                    // track is chosen.
                    listOf(500L, 1500L, 3000L, 5000L, 7000L).forEach { delay ->
                        handler.postDelayed({
                            if (!disposed) {
                                android.util.Log.d("CustomVideoPlayer", "QuickPlay: Subtitle check at ${delay}ms")

                                if (currentConfig?.videoType == "Livestream") {
                                    startLivestreamCaptions()
                                }

                                collectSubtitleTracks()
                                val tracks = getSubtitleTracks()
                                android.util.Log.d("CustomVideoPlayer", "QuickPlay: Found ${tracks.size} tracks at ${delay}ms")

                                if (tracks.isNotEmpty()) {
                                    updateSubtitleButtonVisibility()

                                    if (NativeVideoPlayerState.isSubtitlesEnabled(playerId) &&
                                        NativeVideoPlayerState.getCurrentSubtitleTrack(playerId) == null) {
                                        android.util.Log.d("CustomVideoPlayer", "QuickPlay: Auto-enabling first subtitle at ${delay}ms")
                                        enableSubtitleTrack(tracks[0].id)
                                    }
                                }
                            }
                        }, delay)
                    }

                    currentConfig?.let { config ->
                        if (config.fullscreen) {
                            handler.postDelayed({
                                if (!disposed) launchDirectFullscreen()
                            }, 300)
                        }
                    }
                }

                // STOPPING counts as the end of a QuickPlay item for the completion event, with
                // the same once-per-item and livestream rules as ENDED.
                com.ixletor.vstb7.player.model.PlaybackState.STOPPING -> {
                    android.util.Log.d("CustomVideoPlayer", "QuickPlay Player STOPPING for: $playerId")
                    sendVideoCompleteEvent()
                }

                else -> { /* no-op */ }
            }
        }
    }

    /**
     * Hides the same three seek controls as hideSeekBarControls but logs a failure instead of
     * ignoring it.
     */
    private fun hideLivestreamSeekBar(playerView: PlayerView) {
        try {
            playerView.findViewById<View>(androidx.media3.ui.R.id.exo_progress)?.visibility = View.GONE
            playerView.findViewById<View>(androidx.media3.ui.R.id.exo_duration)?.visibility = View.GONE
            playerView.findViewById<View>(androidx.media3.ui.R.id.exo_position)?.visibility = View.GONE

            android.util.Log.d("CustomVideoPlayer", "QuickPlay: Hidden seek bar for livestream")
        } catch (e: Exception) {
            android.util.Log.e("CustomVideoPlayer", "Error hiding seek bar: ${e.message}")
        }
    }

    /**
     * The update is posted through the button so callers on any thread end up changing views on
     * the UI thread; after disposal the button is null and nothing runs.
     */
    private fun updateFullscreenButtonVisibility() {
        fullscreenButton?.post { updateFullscreenButtonState() }
    }

    private fun updateFullscreenButtonState() {
        // Shown once content has started (or when there are no ads), never while an ad plays or in PiP.
        val shouldShow = !adPlaying && (contentStarted || !hasImaAds)
        // Examples: ads configured and not yet started gives hidden; ad playing gives hidden; no
        // ads gives shown unless in PiP. The volume button follows the same rule and gets the
        // stored mute icon when shown.
        val isVisible = shouldShow && !inPipMode

        fullscreenButton?.visibility = if (isVisible) View.VISIBLE else View.GONE
        volumeButton?.visibility = if (isVisible) View.VISIBLE else View.GONE
        if (isVisible) {
            updateVolumeIcon(NativeVideoPlayerState.isMuted(playerId))
        }

        android.util.Log.d(
            "CustomVideoPlayer",
            "Fullscreen button visibility: ${if (shouldShow) "VISIBLE" else "GONE"} " +
                    "(adPlaying: $adPlaying, contentStarted: $contentStarted, adsEnabled: $hasImaAds)"
        )
    }

    private fun updateSubtitleButtonVisibility() {
        val tracks  = getSubtitleTracks()
        // In QuickPlay mode the button shows even with no tracks, so a tap can trigger the
        // on-demand track detection in toggleSubtitles.
        val shouldShow = tracks.isNotEmpty() || quickPlayMode

        subtitleButton?.visibility = if (shouldShow) View.VISIBLE else View.GONE

        android.util.Log.d("CustomVideoPlayer",
            "Subtitle button visibility: ${if (shouldShow) "VISIBLE" else "GONE"} " +
                    "(QuickPlay: $quickPlayMode, hasSubtitles: ${tracks.isNotEmpty()})")
    }

    /**
     * Looks for any selected text group in the player's current tracks; if none is found the broad
     * text parameters are applied again, once.
     */
    private fun verifySubtitleTrackEnabled(
        trackId: String,
        track: SubtitleTrack,
        player: ExoPlayer
    ) {
        try {
            val currentTracks = player.currentTracks
            var isEnabled = false

            for (groupIndex in 0 until currentTracks.groups.size) {
                val group = currentTracks.groups[groupIndex]
                if (group.type == C.TRACK_TYPE_TEXT && group.isSelected) {
                    android.util.Log.d("CustomVideoPlayer", "Text track IS enabled in group $groupIndex")
                    isEnabled = true
                    break
                }
            }

            if (isEnabled) {
                android.util.Log.d("CustomVideoPlayer", "Captions successfully enabled")
            } else {
                android.util.Log.w("CustomVideoPlayer", "Text track NOT enabled, retrying...")

                applyTextTrackParameters(player)
            }
        } catch (e: Exception) {
            android.util.Log.e("CustomVideoPlayer", "Error verifying track: ${e.message}")
        }
    }

    /**
     * Enables text, prefers "en" then undetermined language, accepts tracks whatever their
     * selection flags and clears text overrides, so the track selector picks by those preferences.
     */
    private fun applyTextTrackParameters(player: ExoPlayer) {
        try {
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                .setSelectUndeterminedTextLanguage(true)
                .setPreferredTextLanguages("en", "und")
                .setIgnoredTextSelectionFlags(0)
                .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                .build()

            android.util.Log.d("CustomVideoPlayer", "Force applied text track parameters")
        } catch (e: Exception) {
            android.util.Log.e("CustomVideoPlayer", "Error forcing text tracks: ${e.message}")
        }
    }

    /**
     * Both ad flags are taken from isAdPlaying on every event before the type is examined, so
     * event types not listed below still update them.
     */
    private fun handleAdEvent(eventType: String, isAdPlaying: Boolean) {
        android.util.Log.d("CustomVideoPlayer", "Ad event: $eventType, isAdPlaying: $isAdPlaying")

        // imaAdsReady mirrors isAdPlaying, so hasActiveAds is true only while IMA reports an ad in
        // progress.
        this.adPlaying = isAdPlaying
        // The ads count as active (isAdPlaying) while IMA reports an ad in progress.
        imaAdsReady = isAdPlaying

        when (eventType) {
            "AD_STARTED" -> {
                updateFullscreenButtonVisibility()
            }

            "AD_COMPLETED", "AD_SKIPPED" -> {
                contentStarted = true

                // Update fullscreen button visibility
                updateFullscreenButtonVisibility()
            }

            "CONTENT_PAUSED_FOR_AD" -> {
                contentStarted = true
                updateFullscreenButtonVisibility()
            }

            "CONTENT_STARTED", "CONTENT_RESUME_REQUESTED" -> {
                contentStarted = true
                updateFullscreenButtonVisibility()
            }

            "AD_ERROR" -> {
                // Re-enable content playback when ad errors
                android.util.Log.w("CustomVideoPlayer", "Ad error occurred - enabling content playback")
                adPlaying = false
                contentStarted = true
                updateFullscreenButtonVisibility()

                // For livestream, disable ads for future plays
                if (currentConfig?.videoType == "Livestream") {
                    android.util.Log.i("CustomVideoPlayer", "Disabling ads for livestream due to error")
                    // Dropping hasImaAds lasts only for this item; the next load recomputes it
                    // from the config.
                    hasImaAds = false
                }
            }
        }
    }

    /**
     * Controls are off in PiP. Unlike updateSubtitleButtonVisibility, the subtitle button here
     * needs actual tracks even in QuickPlay mode; the volume button stays hidden while ads have
     * not let content start. Flutter is told of the change with the current ads flag.
     */
    fun setPipMode(inPipMode: Boolean) {
        this.inPipMode = inPipMode
        playerView?.useController = !inPipMode
        updateFullscreenButtonVisibility()

        // Hide subtitle and volume buttons in PiP mode
        subtitleButton?.visibility = if (inPipMode || getSubtitleTracks().isEmpty())
            View.GONE else View.VISIBLE

        // Keep controls hidden until content starts; otherwise show
        volumeButton?.visibility = if (inPipMode || (!contentStarted && hasImaAds))
            View.GONE else View.VISIBLE

        if (!inPipMode) {
            updateVolumeIcon(NativeVideoPlayerState.isMuted(playerId))
        }
        sendToFlutter("onPiPModeChanged", mapOf(
            "playerId" to playerId,
            "isInPiP" to inPipMode,
            "hasAds" to hasImaAds
        ))
    }

    /**
     * Does nothing unless the item has ads and the manager still exists.
     */
    fun skipAd() {
        if (hasImaAds && imaAdsManager != null) {
            imaAdsManager?.skipAd()
            android.util.Log.d("CustomVideoPlayer", "Skipping ad for player: $playerId")
        }
    }

    fun pauseForBackground() {
        // Cache flags first
        val currentPlayer = getActivePlayer()
        // Captured before pausing so a later resume knows whether to restart.
        wasPlayingBeforeBackground = currentPlayer?.isPlaying == true

        // Pause only QuickPlay player when it is active
        if (quickPlayMode && quickPlayPlayer != null) {
            quickPlayPlayer?.pause()
            (quickPlayPlayer?.rawPlayer as? ExoPlayer)?.pause()
        } else {
            // Pause regular ExoPlayer, without touching auth/builder
            exoPlayer?.pause()
        }

        stopPositionUpdates()

        if (hasImaAds) {
            imaAdsManager?.pauseAds()
        }

        // Stop the timer when pausing
        if (currentConfig?.videoType == "Livestream") {
            NativeVideoPlayerState.stopLivestreamTimer(playerId)
        }

        // Hide the overlay without cleaning the old video
        playerContainer?.post { hideOverlayFrame() }
    }

    /**
     * With a config the play goes through runWithPipCheck, so it may start only after a matching
     * PiP is closed and then seek to its position; without a config only exoPlayer is played.
     */
    fun startPlaybackWithPipCheck() {
        currentConfig?.let { config ->
            runWithPipCheck(config.streamUrl) { canSeek, position ->
                resumePlaybackAfterPip(canSeek, position)
            }
        } ?: run {
            exoPlayer?.playWhenReady = true
            playerContainer?.post { showOverlayFrame() }
            startPositionUpdates()
        }
    }

    /**
     * Acts on the active player, the raw player of a QuickPlay stream included.
     */
    private fun resumePlaybackAfterPip(canSeek: Boolean, position: Long) {
        // A position of 0 is never sought, so the player resumes where it is.
        if (canSeek && position > 0) {
            getActivePlayer()?.seekTo(position)
        }
        getActivePlayer()?.playWhenReady = true
        quickPlayPlayer?.play()
        playerContainer?.post { showOverlayFrame() }
        startPositionUpdates()
    }

    /**
     * Stops without releasing; a stopped ExoPlayer needs prepare again to play, which is left to a
     * new load.
     */
    fun stopPlayback() {
        stopPositionUpdates()

        NativeVideoPlayerState.stopLivestreamTimer(playerId)
        if (quickPlayMode && quickPlayPlayer != null) {
            quickPlayPlayer?.pause()
            quickPlayPlayer?.stop()
            (quickPlayPlayer?.rawPlayer as? ExoPlayer)?.stop()
        } else {
            exoPlayer?.stop()
        }
    }

    /**
     * Still runs the PiP check, so a matching PiP gets closed, but playback resumes at the current
     * position without seeking to the PiP position.
     */
    fun resumePlayer() {
        if (disposed) return

        currentConfig?.let { config ->
            runWithPipCheck(config.streamUrl) { canSeek, position ->
                resumeAfterPipCheckNoSeek(canSeek, position)
            }
        } ?: run {
            // No config - simple resume
            playerContainer?.post { showOverlayFrame() }
            exoPlayer?.playWhenReady = true
            startPositionUpdates()
        }
    }

    /**
     * Resumes the active player and the QuickPlay wrapper at their current positions.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun resumeAfterPipCheckNoSeek(canSeek: Boolean, position: Long) {
        playerContainer?.post { showOverlayFrame() }
        getActivePlayer()?.playWhenReady = true
        quickPlayPlayer?.play()
        startPositionUpdates()
    }

    fun getCurrentPosition(): Long {
        return getActivePlayer()?.currentPosition ?: 0L
    }

    fun seekTo(positionMs: Long) {
        getActivePlayer()?.seekTo(positionMs)
    }

    /**
     * The first tick runs on the next main-loop turn, then once a second.
     */
    private fun startPositionUpdates() {
        stopPositionUpdates()
        handler.post(positionTicker)
    }

    private fun stopPositionUpdates() {
        handler.removeCallbacks(positionTicker)
    }

    /**
     * Only one branch runs: QuickPlay cleanup when that player exists, else ExoPlayer and ads
     * cleanup. Views are dropped even if cleanup threw, and only the wasInFullscreen flag of the
     * shared entry is touched, so the saved state for playerId remains.
     */
    fun disposePlayer() {
        // Set first so any callback already posted sees the player as gone.
        disposed = true
        stopPositionUpdates()

        NativeVideoPlayerState.stopLivestreamTimer(playerId)
        try {
            if (quickPlayMode && quickPlayPlayer != null) {
                // QuickPlay cleanup
                android.util.Log.d("CustomVideoPlayer", "Stopping QuickPlay player: $playerId")
                quickPlayPlayer?.removeListener(quickPlayListener)
                (quickPlayPlayer?.rawPlayer as? ExoPlayer)?.removeListener(playerListener)
                quickPlayPlayer?.pause()
                quickPlayPlayer?.stop()
                quickPlayPlayer = null

                // Ends the analytics session and detaches the authorization listener, so a late
                // authorization result cannot reach this player.
                QuickPlayAnalyticsManager.getOrCreate(MyApplication.getInstance()).endPlayback()
                quickPlayBuilder?.cleanUp()
                quickPlayBuilder = null
                quickPlayAuthManager?.setAuthListener(null)
                quickPlayAuthManager = null

                android.util.Log.d("CustomVideoPlayer", "✅ QuickPlay cleanup complete: $playerId")

            } else if (exoPlayer != null) {
                // ExoPlayer cleanup
                android.util.Log.d("CustomVideoPlayer", "🛑 Stopping regular ExoPlayer: $playerId")
                imaAdsManager?.dispose()
                imaAdsManager = null
                hasImaAds = false
                imaAdsReady = false

                exoPlayer?.stop()
                exoPlayer?.clearMediaItems()
                exoPlayer?.removeListener(playerListener)
                exoPlayer?.release()
                exoPlayer = null

                android.util.Log.d("CustomVideoPlayer", "ExoPlayer cleanup complete: $playerId")
            }
        } catch (e: Exception) {
            android.util.Log.e("CustomVideoPlayer", "Error during player disposal: ${e.message}")
            e.printStackTrace()
        }
        playerView = null
        fullscreenButton = null
        subtitleButton = null
        volumeButton = null
        playerContainer = null
        NativeVideoPlayerState.clearWasInFullscreen(playerId)
    }

    /**
     * Public entry that behaves exactly like tapping the fullscreen button.
     */
    fun enterFullscreenRequest() {
        enterFullscreen()
    }

    /**
     * Hands playback to FullScreenVideoActivity through the shared entry, keyed by playerId in the
     * intent; autoPlay carries whether the player was playing at that moment. Nothing happens
     * without a config.
     */
    private fun enterFullscreen() {
        currentConfig?.let { config ->
            // Send manual fullscreen event
            sendToFlutter("onFullscreenEnter", mapOf(
                "playerId" to playerId,
                "isManual" to true
            ))

            val currentPlayer = if (quickPlayMode && quickPlayPlayer != null) {
                quickPlayPlayer?.rawPlayer as? ExoPlayer
            } else {
                exoPlayer
            }

            val position = currentPlayer?.currentPosition ?: 0L
            val isPlaying = currentPlayer?.isPlaying ?: false

            currentPlayer?.let {
                NativeVideoPlayerState.savePlayerState(playerId, it, config)
                NativeVideoPlayerState.updatePlaybackState(playerId, position, isPlaying)
                // These setters must follow savePlayerState, which writes both fullscreen flags as
                // false.
                NativeVideoPlayerState.setInFullscreen(playerId, true)
                NativeVideoPlayerState.setDirectFullscreen(playerId, false)
            }

            stopPositionUpdates()

            val intent = Intent(activity, FullScreenVideoActivity::class.java).apply {
                putExtra("playerId", playerId)
                putExtra("autoPlay", isPlaying)
                putExtra("isDirectFullscreen", false) // Explicitly mark as manual
            }
            activity.startActivity(intent)
        }
    }

    /**
     * With ads, a separate ExoPlayer plays a pre-roll through ImaAdsManager on a fixed content
     * URI, and the QuickPlay content starts only when an ad event ends that ad; without ads,
     * authorization starts at once. Errors during setup are reported to Flutter as onError.
     */
    private fun startQuickPlayWithAd(config: VideoConfig, startPosition: Long) {
        try {
            android.util.Log.d("CustomVideoPlayer", "Setting up QuickPlay player for: ${config.contentId}")

            quickPlayMode = true
            hasImaAds = config.showAds && !config.adUrl.isNullOrEmpty()

            if (hasImaAds) {
                android.util.Log.d("CustomVideoPlayer", "=== PRE-ROLL AD BEFORE QUICKPLAY ===")
                android.util.Log.d("CustomVideoPlayer", "Ad URL: ${config.adUrl}")

                contentStarted = false

                imaAdsManager = ImaAdsManager(
                    context = activity,
                    activity = activity,
                    playerId = playerId,
                    channel = channel
                )

                val view = playerView
                if (view != null) {
                    imaAdsManager?.initializeAds(view)
                    imaAdsManager?.configure(config.adUrl ?: "", config.showAds, config.adType)

                    // Pass startPosition to the ad listener
                    imaAdsManager?.setEventListener { eventType, isAdPlaying ->
                        handleQuickPlayAdEvent(config, startPosition, eventType, isAdPlaying)
                    }

                    // The ads player is registered with playerListener like the plain path, so
                    // READY and error events from the pre-roll flow through the same handlers.
                    exoPlayer = imaAdsManager!!.createExoPlayer(view)
                    exoPlayer?.addListener(playerListener)
                    playerView?.player = exoPlayer

                    val vastTestVideo = "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/BigBuckBunny.mp4"
                    val mediaItem = imaAdsManager!!.createMediaItem(Uri.parse(vastTestVideo))
                    imaAdsManager!!.setupPlayer(exoPlayer!!, mediaItem)

                    exoPlayer?.prepare()
                    // The pre-roll starts playing whatever the config's autoPlay says.
                    exoPlayer?.playWhenReady = true

                    android.util.Log.d("CustomVideoPlayer", "Pre-roll ad player started")
                }
            } else {
                android.util.Log.d("CustomVideoPlayer", "No ads, starting QuickPlay directly")
                contentStarted = true

                startQuickPlayContent(config, startPosition)
            }

        } catch (e: Exception) {
            android.util.Log.e("CustomVideoPlayer", "Error setting up QuickPlay player: ${e.message}")
            e.printStackTrace()
            sendToFlutter("onError", mapOf(
                "playerId" to playerId,
                "error" to (e.message ?: "QuickPlay setup failed")
            ))
        }
    }

    /**
     * config and startPosition are captured when the listener is set. AD_STARTED only updates ad
     * flags; completion, skip and error all move on to the content, and other events are ignored.
     */
    private fun handleQuickPlayAdEvent(
        config: VideoConfig,
        startPosition: Long,
        eventType: String,
        isAdPlaying: Boolean
    ) {
        android.util.Log.d("CustomVideoPlayer", "QuickPlay Ad Event: $eventType")

        when (eventType) {
            "AD_STARTED" -> {
                adPlaying = true
                imaAdsReady = true
                updateFullscreenButtonVisibility()
            }
            "AD_COMPLETED", "AD_SKIPPED", "AD_ERROR" -> {
                android.util.Log.d("CustomVideoPlayer", "Ad finished, starting QuickPlay content")
                adPlaying = false
                contentStarted = true
                startQuickPlayAfterAd(config, startPosition)
            }
        }
    }

    /**
     * The ad player and manager are released before authorization starts, so exoPlayer is null by
     * the time the QuickPlay player becomes active.
     */
    private fun startQuickPlayAfterAd(config: VideoConfig, startPosition: Long) {
        try {
            android.util.Log.d("CustomVideoPlayer", "Starting QuickPlay content after ad")

            exoPlayer?.stop()
            exoPlayer?.removeListener(playerListener)
            exoPlayer?.release()
            exoPlayer = null

            // With hasImaAds false, later events and hasActiveAds report no ads for this item.
            imaAdsManager?.dispose()
            imaAdsManager = null
            hasImaAds = false

            startQuickPlayContent(config, startPosition)

        } catch (e: Exception) {
            android.util.Log.e("CustomVideoPlayer", "Error starting QuickPlay after ad: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * Sets the auth listener before starting authorization. Success builds the player on the main
     * thread and seeks to a positive start position; failure is sent to Flutter. contentId must be
     * non-null, which loadConfigAndPlay checks before taking this path.
     */
    private fun startQuickPlayContent(config: VideoConfig, startPositionMs: Long) {
        try {
            android.util.Log.d("CustomVideoPlayer", "Starting QuickPlay content")

            val authConfig = AuthorizationConfig()
            val app = MyApplication.getInstance()
            quickPlayAuthManager = app.authorizationManager
            val analyticsManager = QuickPlayAnalyticsManager.getOrCreate(app).apply { initialize() }
            quickPlayBuilder = PlaybackPlayerFactory(activity.application, authConfig, analyticsManager)

            quickPlayAuthManager?.setAuthListener(object : QuickplayAuthorizationManagerListener {
                override fun onAuthSuccess(
                    contentToken: ContentAuthorizationToken,
                    contentType: String
                ) {
                    android.util.Log.d("CustomVideoPlayer", "QuickPlay authorization succeeded")
                    // The coroutine scope is not tied to any lifecycle; buildQuickPlayPlayerFor
                    // checks disposed itself.
                    CoroutineScope(Dispatchers.Main).launch {
                        buildQuickPlayPlayerFor(contentToken, config)
                        if (startPositionMs > 0) quickPlayPlayer?.seek(startPositionMs)
                    }
                }

                override fun onAuthError(error: String, errorCode: Int) {
                    android.util.Log.e("CustomVideoPlayer", "QuickPlay authorization failed: $error")
                    sendToFlutter("onError", mapOf("playerId" to playerId, "error" to error))
                }
            })

            // The content type is "LIVE" for videoType "Livestream" and "VOD" otherwise;
            // catalogType defaults to "channel" and the format is always "HLS".
            quickPlayAuthManager?.startAuthorization(
                contentId = config.contentId!!,
                contentType = if (config.videoType == "Livestream") "LIVE" else "VOD",
                catalogType = config.catalogType ?: "channel",
                contentFormat = "HLS"
            )

        } catch (e: Exception) {
            android.util.Log.e("CustomVideoPlayer", "Error starting QuickPlay content: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * disposed is checked before and after the suspending createPlayer call, so a player that
     * finishes building after disposal is stopped and never stored.
     */
    @UnstableApi
    private suspend fun buildQuickPlayPlayerFor(contentToken: ContentAuthorizationToken, config: VideoConfig) {
        // A player disposed while its content was being authorized builds nothing.
        if (disposed) return
        try {
            android.util.Log.d("CustomVideoPlayer", "Building QuickPlay player (no ads)")

            val qpPlayer = quickPlayBuilder?.createPlayer(
                token = contentToken,
                contentId = config.contentId!!,
                consumptionType = if (config.videoType == "Livestream") "LIVE" else "VOD",
                activity = activity,
                authorizer = quickPlayAuthManager!!.getAuthorizer()
            )
            // A player finished after disposal is stopped here and not stored.
            if (disposed) {
                qpPlayer?.stop()
                return
            }

            quickPlayPlayer = qpPlayer
            quickPlayPlayer?.let { player ->
                player.addListener(quickPlayListener)

                // Server-side ads are tracked only when the composed player is IMADaiAdsPlayer;
                // other players get no ad break listener.
                if (player.composedPlayer is IMADaiAdsPlayer) {
                    val imaAdsPlayer = player.composedPlayer as IMADaiAdsPlayer
                    imaAdsPlayer.registerAdListener(adListener)
                }
                player.play()
                android.util.Log.d("CustomVideoPlayer", "QuickPlay player started")
            }

        } catch (e: Exception) {
            android.util.Log.e("CustomVideoPlayer", "Error building QuickPlay player: ${e.message}")
            e.printStackTrace()
            sendToFlutter("onError", mapOf(
                "playerId" to playerId,
                "error" to (e.message ?: "QuickPlay player build failed")
            ))
        }
    }

    /**
     * Three sources can count as the same video: this activity being in PiP (no URL check), the
     * manager's regular PiP with an equal URL, and a fullscreen PiP whose saved streamUrl is
     * equal. On a match every PiP is asked to close and the callback runs 2000 ms later with
     * (true, position); otherwise it runs at once with (false, 0). Example: pipVideoUrl equal to
     * targetUrl, pipPlayerId "p2", pipVideoPosition 42000 gives (true, 42000) after the delay.
     */
    private fun runWithPipCheck(targetUrl: String?, callback: (canSeek: Boolean, position: Long) -> Unit) {
        android.util.Log.d("CustomVideoPlayer", "Checking for same video in PiP: $targetUrl")

        var hasSameVideoPip = false
        var pipVideoPosition = 0L

        // If this activity is itself in PiP, that alone counts as a match, with no URL check. The
        // position comes from getCurrentPosition, which gives 0 when there is no active player.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            activity.isInPictureInPictureMode) {
            android.util.Log.d("CustomVideoPlayer", "DETECTED: Activity is in PiP mode")
            hasSameVideoPip = true
            pipVideoPosition = getCurrentPosition()

            // Moving the task back is attempted once; a failure is logged and the check goes on.
            try {
                // Move activity to back immediately
                activity.moveTaskToBack(false)
                android.util.Log.d("CustomVideoPlayer", "Moved PiP to background")
            } catch (e: Exception) {
                android.util.Log.e("CustomVideoPlayer", "Failed to move PiP: ${e.message}")
            }
        }

        // The manager's debug map is the only source for the PiP ids, URL and position; "none" in
        // either id field means no such PiP.
        VideoPlayerManager.withInstance { manager ->
            val debugState = manager.getDebugState()

            val pipPlayerId = debugState["pipPlayerId"] as? String
            val fullscreenPlayerId = debugState["fullscreenPiPPlayerId"] as? String
            val pipUrl = debugState["pipVideoUrl"] as? String
            // The position must be stored as a Long; any other type gives 0.
            val pipPosition = debugState["pipVideoPosition"] as? Long ?: 0L

            // Check regular PiP
            if (pipPlayerId != null && pipPlayerId != "none" && pipUrl == targetUrl) {
                android.util.Log.d("CustomVideoPlayer", "FOUND: Same video in regular PiP")
                hasSameVideoPip = true
                pipVideoPosition = pipPosition
            }

            // Check fullscreen PiP
            if (fullscreenPlayerId != null && fullscreenPlayerId != "none") {
                val fullscreenState = NativeVideoPlayerState.getPlayerState(fullscreenPlayerId)
                val fullscreenUrl = fullscreenState?.config?.streamUrl

                if (fullscreenUrl == targetUrl) {
                    android.util.Log.d("CustomVideoPlayer", "FOUND: Same video in fullscreen PiP")
                    hasSameVideoPip = true

                    // Get actual position from fullscreen activity
                    try {
                        // Reads the manager's private fullscreenActivities field by reflection, so
                        // renaming or retyping that field sends this into the catch and the
                        // manager's reported position is used instead.
                        val fullscreenActivitiesField = VideoPlayerManager::class.java
                            .getDeclaredField("fullscreenActivities")
                        fullscreenActivitiesField.isAccessible = true
                        @Suppress("UNCHECKED_CAST")
                        val activities = fullscreenActivitiesField.get(manager) as Map<String, FullScreenVideoActivity>

                        val fullscreenActivity = activities[fullscreenPlayerId]
                        if (fullscreenActivity != null) {
                            pipVideoPosition = fullscreenActivity.getCurrentPosition()
                            android.util.Log.d("CustomVideoPlayer", "Got position from fullscreen activity: $pipVideoPosition")
                        }
                    } catch (e: Exception) {
                        android.util.Log.w("CustomVideoPlayer", "Couldn't get position from fullscreen activity: ${e.message}")
                        pipVideoPosition = pipPosition
                    }
                }
            }
        }

        // Close PiP if found
        if (hasSameVideoPip) {
            // Send broadcast to close all fullscreen activities
            try {
                // Both close broadcasts are sent on any match; a failure is logged and the manager
                // close below still runs.
                val killAllIntent = Intent("KILL_ALL_FULLSCREEN_ACTIVITIES")
                activity.sendBroadcast(killAllIntent)
                val broadcastIntent = Intent("CLOSE_FULLSCREEN_PIP")
                activity.sendBroadcast(broadcastIntent)

            } catch (e: Exception) {
                android.util.Log.e("CustomVideoPlayer", "Error sending closure broadcasts: ${e.message}")
            }

            // Also close through manager
            VideoPlayerManager.withInstance { manager ->
                try {
                    // The close result is ignored, so success and failure look the same here.
                    manager.closePip(object : MethodChannel.Result {
                        override fun notImplemented() {}
                        override fun error(code: String, message: String?, details: Any?) {}
                        override fun success(result: Any?) {}
                    })
                } catch (e: Exception) {
                    android.util.Log.e("CustomVideoPlayer", "Error calling manager closure: ${e.message}")
                }
            }
            // Callers seek and play only when this callback runs, 2000 ms after the close
            // requests.
            handler.postDelayed({
                callback(true, pipVideoPosition)
            }, 2000)
        } else {
            callback(false, 0L)
        }
    }
    /**
     * Channel calls are made on the UI thread, as Flutter platform channels require; map values
     * must be types the channel codec can encode.
     */
    private fun sendToFlutter(method: String, data: Map<String, Any?>) {
        activity.runOnUiThread {
            channel.invokeMethod(method, data)
        }
    }

    /**
     * Mute is volume 0, unmute volume 1, set on the QuickPlay raw player when that is active, else
     * on exoPlayer; the icon follows the requested state.
     */
    private fun applyMutePreference(shouldMute: Boolean) {
        val targetVolume = if (shouldMute) 0f else 1f
        if (quickPlayMode && quickPlayPlayer != null) {
            (quickPlayPlayer?.rawPlayer as? ExoPlayer)?.volume = targetVolume
        } else {
            exoPlayer?.volume = targetVolume
        }
        updateVolumeIcon(shouldMute)
    }

    /**
     * Rebuilds the subtitle list from the active player's text groups and replaces the stored list
     * with it, so an entry added earlier by addExternalSubtitle stays only if it also shows up as
     * a player text track. No player yields an empty list.
     */
    private fun collectSubtitleTracks() {
        val subtitleTracks = mutableListOf<SubtitleTrack>()
        val player = getActivePlayer()

        if (player != null) {
            val currentTracks = player.currentTracks

            for (groupIndex in 0 until currentTracks.groups.size) {
                val group = currentTracks.groups[groupIndex]
                if (group.type == C.TRACK_TYPE_TEXT) {
                    for (trackIndex in 0 until group.length) {
                        val format = group.getTrackFormat(trackIndex)
                        // Example: the first track of group 2 gets "track_2_0";
                        // enableSubtitleTrack parses ids in this form.
                        val trackId = "track_${groupIndex}_${trackIndex}"

                        val language = format.language ?: "und"
                        // Without a label, a CEA track becomes "CC1" for index 0, a known language
                        // "en" becomes "EN", and anything else becomes "Track 1".
                        val label = format.label ?: when {
                            format.sampleMimeType?.contains("cea") == true -> "CC${trackIndex + 1}"
                            language != "und" -> language.uppercase()
                            else -> "Track ${trackIndex + 1}"
                        }

                        val isEmbedded = format.sampleMimeType?.let { mimeType ->
                            mimeType.contains("cea") ||
                                    mimeType.contains("608") ||
                                    mimeType.contains("708") ||
                                    mimeType == "application/cea-608" ||
                                    mimeType == "application/cea-708"
                        } ?: false

                        // isDefault marks index 0 within each text group, so several groups give
                        // several defaults.
                        subtitleTracks.add(SubtitleTrack(
                            id = trackId,
                            url = "",
                            language = language,
                            label = label,
                            mimeType = format.sampleMimeType ?: "text/vtt",
                            isDefault = trackIndex == 0,
                            isEmbedded = true
                        ))

                        android.util.Log.d("CustomVideoPlayer", "Found track ${trackId}: $label, mimeType: ${format.sampleMimeType}, embedded: $isEmbedded")
                    }
                }
            }
        }

        NativeVideoPlayerState.setAvailableSubtitles(playerId, subtitleTracks)

        android.util.Log.d("CustomVideoPlayer", "Detected ${subtitleTracks.size} subtitle tracks for $playerId")

        // For livestreams with subtitles on, the first track is selected 500 ms after collection.
        if (subtitleTracks.isNotEmpty() &&
            currentConfig?.videoType == "Livestream" &&
            NativeVideoPlayerState.isSubtitlesEnabled(playerId)) {
            handler.postDelayed({ selectFirstSubtitle() }, 500)
        }
    }

    /**
     * Does nothing when no tracks are stored.
     */
    private fun selectFirstSubtitle() {
        val tracks = getSubtitleTracks()
        if (tracks.isNotEmpty()) {
            enableSubtitleTrack(tracks[0].id)
        }
    }

    // Method to enable a specific subtitle track
    fun enableSubtitleTrack(trackId: String) {
        // An id not in the stored list returns without changing state. For embedded ids both
        // indices must parse as integers for the player update to run; the track itself is then
        // chosen by the track selector from the preferred languages, since text overrides are
        // cleared.
        try {
            val track = getSubtitleTracks().find { it.id == trackId }

            if (track == null) {
                android.util.Log.e("CustomVideoPlayer", "Subtitle track not found: $trackId")
                return
            }

            android.util.Log.d("CustomVideoPlayer", "Enabling track: ${track.label} (${track.language})")

            if (track.isEmbedded) {
                // Extract group and track indices from ID
                val parts = trackId.removePrefix("track_").split("_")
                if (parts.size == 2) {
                    val groupIndex = parts[0].toIntOrNull()
                    val trackIndex = parts[1].toIntOrNull()

                    if (groupIndex != null && trackIndex != null) {
                        val player = getActivePlayer()
                        if (player != null) {
                            // Force-enable text track selection
                            val parameters = player.trackSelectionParameters
                                .buildUpon()
                                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                                .setSelectUndeterminedTextLanguage(true)
                                .setIgnoredTextSelectionFlags(0)
                                .setPreferredTextLanguages("en", "und", "")
                                .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                                .build()

                            // Verification follows after 500 ms; QuickPlay and livestreams also
                            // re-apply the broad text parameters at 1000, 2000 and 3000 ms unless
                            // disposed.
                            player.trackSelectionParameters = parameters

                            android.util.Log.d("CustomVideoPlayer", "Track selection parameters applied")
                            handler.postDelayed({
                                verifySubtitleTrackEnabled(trackId, track, player)
                            }, 500)

                            if (quickPlayMode || currentConfig?.videoType == "Livestream") {
                                listOf(1000L, 2000L, 3000L).forEach { delay ->
                                    handler.postDelayed({
                                        if (!disposed) applyTextTrackParameters(player)
                                    }, delay)
                                }
                            }
                            android.util.Log.d("CustomVideoPlayer", "Enabled embedded subtitle track: ${track.label}")
                        } else {
                            android.util.Log.e("CustomVideoPlayer", "Player is null, cannot enable track")
                        }
                    }
                }
            }
            // The stored choice is updated for external tracks and for embedded ids whose indices
            // failed to parse too; enabling here also enables subtitles for every other stored
            // player and in the global preference.
            NativeVideoPlayerState.setSubtitleTrack(playerId, trackId, true)
            updateSubtitleButtonAlpha()

        } catch (e: Exception) {
            android.util.Log.e("CustomVideoPlayer", "Error enabling subtitle track: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * Cycles first, next, ..., then off. Example with two tracks: off gives track_2_0, then
     * track_2_1, then disabled. A stored id missing from the list gives index -1, so the first
     * track is enabled.
     */
    private fun toggleSubtitles() {
        var subtitleTracks = getSubtitleTracks()

        if (subtitleTracks.isEmpty() && quickPlayMode) {
            android.util.Log.d("CustomVideoPlayer", "QuickPlay: No tracks available, attempting to detect...")
            collectSubtitleTracks()
            subtitleTracks = getSubtitleTracks()

            if (subtitleTracks.isEmpty()) {
                android.util.Log.d("CustomVideoPlayer", "QuickPlay: Still no subtitle tracks available")
                handler.post { showSubtitleUnavailableDialog() }
                return
            }
        }

        if (subtitleTracks.isEmpty()) {
            android.util.Log.d("CustomVideoPlayer", "No subtitle tracks available to toggle")
            return
        }

        val currentTrack = NativeVideoPlayerState.getCurrentSubtitleTrack(playerId)
        val isEnabled = NativeVideoPlayerState.isSubtitlesEnabled(playerId)

        android.util.Log.d("CustomVideoPlayer", "Toggle subtitles - Current: $currentTrack, Enabled: $isEnabled")

        // Subtitles off, or on with no chosen track, both restart the cycle at the first track.
        if (!isEnabled || currentTrack == null) {
            enableSubtitleTrack(subtitleTracks[0].id)
        } else {
            val currentIndex = subtitleTracks.indexOfFirst { it.id == currentTrack }
            if (currentIndex < subtitleTracks.size - 1) {
                enableSubtitleTrack(subtitleTracks[currentIndex + 1].id)
            } else {
                disableSubtitles()
            }
        }
    }

    /**
     * Sends a fixed message to Flutter; it is posted through the main handler, so the direct
     * channel call runs on the UI thread.
     */
    private fun showSubtitleUnavailableDialog() {
        try {
            channel.invokeMethod(
                "onSubtitleMessage", mapOf(
                    "playerId" to playerId,
                    "message" to "Subtitles not yet available, please try again"
                )
            )
        } catch (e: Exception) {
            android.util.Log.e("CustomVideoPlayer", "Error sending subtitle message: ${e.message}")
        }
    }


    // Method to disable subtitles
    fun disableSubtitles() {
        // Turns off text tracks on the active player, clears the stored choice and, through
        // setSubtitleTrack, switches subtitles off for every stored player and the global
        // preference.
        try {
            getActivePlayer()?.let { player ->
                player.trackSelectionParameters = player.trackSelectionParameters
                    .buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    .build()
            }
            NativeVideoPlayerState.setSubtitleTrack(playerId, null, false)
            updateSubtitleButtonAlpha()
            android.util.Log.d("CustomVideoPlayer", "Disabled subtitles for $playerId")
        } catch (e: Exception) {
            android.util.Log.e("CustomVideoPlayer", "Error disabling subtitles: ${e.message}")
        }
    }

    /**
     * Empty when no shared entry exists for playerId.
     */
    fun getSubtitleTracks(): List<SubtitleTrack> {
        return NativeVideoPlayerState.getAvailableSubtitles(playerId)
    }

    private fun updateSubtitleButtonAlpha() {
        // 0.8 when subtitles are enabled, 0.5 when not.
        subtitleButton?.alpha = if (NativeVideoPlayerState.isSubtitlesEnabled(playerId)) 0.8f else 0.5f
    }

    /**
     * Mute is stored globally, so flipping it here changes the preference every player reads.
     */
    private fun toggleMute() {
        val newMuteState = !NativeVideoPlayerState.isMuted(playerId)
        // The new state is stored before it is applied, so later isMuted reads agree with the
        // volume just set.
        NativeVideoPlayerState.setMuted(playerId, newMuteState)
        applyMutePreference(newMuteState)

        // Also apply to the player attached to the view while an IMA ads manager exists
        if (imaAdsManager != null) {
            (playerView?.player as? ExoPlayer)?.volume = if (newMuteState) 0f else 1f
        }
    }

    private fun updateVolumeIcon(isMuted: Boolean) {
        val iconRes = if (isMuted) R.drawable.ic_volume_mute else R.drawable.ic_volume_on
        volumeButton?.setImageResource(iconRes)
    }

    fun setPipManager(manager: VideoPlayerManager) {
        pipManager = manager
    }

    fun getPlayerContainer(): FrameLayout? = playerContainer
    /**
     * True only while ads are configured and IMA last reported an ad playing.
     */
    fun hasActiveAds(): Boolean = hasImaAds && imaAdsReady

    /**
     * In QuickPlay mode with a built player this is its raw player, or null if that raw player is
     * not an ExoPlayer; otherwise it is exoPlayer, which may also be null.
     */
    private fun getActivePlayer(): ExoPlayer? {
        return if (quickPlayMode && quickPlayPlayer != null) {
            quickPlayPlayer?.rawPlayer as? ExoPlayer
        } else {
            exoPlayer
        }
    }

    /**
     * Completion is sent at most once per item through the shared completed flag, which clearState
     * resets on each load; livestreams never send it. Without a shared entry the flag cannot be
     * set, so the event can repeat.
     */
    private fun sendVideoCompleteEvent() {
        try {
            // Check if this is a livestream
            if (currentConfig?.videoType == "Livestream") {
                android.util.Log.d("CustomVideoPlayer", "Skipping video complete event for livestream: $playerId")
            } else if (!NativeVideoPlayerState.isCompleted(playerId)) {
                android.util.Log.d("CustomVideoPlayer", "Sending video complete event for: $playerId")
                NativeVideoPlayerState.markCompleted(playerId)

                sendToFlutter("onVideoComplete", mapOf(
                    "playerId" to playerId,
                    "videoType" to (currentConfig?.videoType ?: ""),
                    "streamUrl" to (currentConfig?.streamUrl ?: ""),
                    "contentName" to (currentConfig?.contentName ?: ""),
                    "duration" to (getActivePlayer()?.duration ?: 0L),
                    "finalPosition" to (getActivePlayer()?.currentPosition ?: 0L),
                    "onNowProgramTitle" to (currentConfig?.onNowProgramTitle ?: ""),
                    "onNextProgramTitle" to (currentConfig?.onNextProgramTitle ?: ""),
                    "onNowEndDate" to (currentConfig?.onNowEndDate ?: ""),
                    "onNextStartDate" to (currentConfig?.onNextStartDate ?: ""),
                    "hasAds" to hasImaAds
                ))
            }
            // The livestream timer stops whatever the type or branch taken.
            NativeVideoPlayerState.stopLivestreamTimer(playerId)

        } catch (e: Exception) {
            android.util.Log.e("CustomVideoPlayer", "Error handling video completion: ${e.message}")
        }
    }

    /**
     * markStarted runs on every play. The event itself is gated by isLivestreamPlaying and
     * marked as sent only after dispatch, and the livestream timer starts only on that path.
     */
    private fun sendVideoStartEvent() {
        try {
            // isLivestreamPlaying is true only between markStarted and markVideoStartSent, so the
            // start event goes out once per item for any video type.
            NativeVideoPlayerState.markStarted(playerId)

            // Without a shared entry this check is false and no start event is sent.
            if (!NativeVideoPlayerState.isLivestreamPlaying(playerId)) {
                return
            }

            android.util.Log.d("CustomVideoPlayer", "Sending video start event for: $playerId")

            sendToFlutter("onVideoStart", mapOf(
                "playerId" to playerId,
                "videoType" to (currentConfig?.videoType ?: ""),
                "streamUrl" to (currentConfig?.streamUrl ?: ""),
                "contentName" to (currentConfig?.contentName ?: ""),
                "onNowProgramTitle" to (currentConfig?.onNowProgramTitle ?: ""),
                "onNextProgramTitle" to (currentConfig?.onNextProgramTitle ?: ""),
                "onNowEndDate" to (currentConfig?.onNowEndDate ?: ""),
                "onNextStartDate" to (currentConfig?.onNextStartDate ?: ""),
                "hasAds" to hasImaAds,
                "adType" to (imaAdsManager?.getAdType() ?: "")
            ))

            // Marked only after the send is queued; the livestream timer starts on this path only.
            NativeVideoPlayerState.markVideoStartSent(playerId)

            // Start livestream timer if this is a livestream
            if (currentConfig?.videoType == "Livestream") {
                startLivestreamTimer()
            }

        } catch (e: Exception) {
            android.util.Log.e("CustomVideoPlayer", "Error handling video start: ${e.message}")
        }
    }

    private fun showOverlayFrame() {
        playerContainer?.visibility = View.VISIBLE
        playerContainer?.alpha = 1f
    }

    private fun showOverlayFrameNow() {
        showOverlayFrame()
    }

    /**
     * Deferred to the container's queue so the overlay appears after the current layout pass.
     */
    private fun showOverlayFrameLater() {
        playerContainer?.post { showOverlayFrameNow() }
    }

    /**
     * Differs from enterFullscreen: it runs once per item, marks the state as direct, hides the
     * container with GONE, takes autoPlay from the config rather than the current playing flag,
     * and notifies Flutter after starting the activity.
     */
    fun launchDirectFullscreen() {
        // Launched once per loaded item, not again at each later READY or LOADED.
        if (directFullscreenLaunched) return
        // The flag is set only when a config exists, so a call with no config can be retried
        // later.
        currentConfig?.let { config ->
            directFullscreenLaunched = true
            android.util.Log.d("CustomVideoPlayer", "=========== LAUNCHING DIRECT FULLSCREEN ===========")

            val currentPlayer = if (quickPlayMode && quickPlayPlayer != null) {
                quickPlayPlayer?.rawPlayer as? ExoPlayer
            } else {
                exoPlayer
            }

            val position = currentPlayer?.currentPosition ?: 0L
            val isPlaying = currentPlayer?.isPlaying ?: false

            android.util.Log.d("CustomVideoPlayer", "Position: $position, Playing: $isPlaying")

            // Save state for direct fullscreen
            currentPlayer?.let {
                // As in enterFullscreen, the fullscreen flags are set after savePlayerState
                // because that call writes them as false.
                NativeVideoPlayerState.savePlayerState(playerId, it, config)
                NativeVideoPlayerState.updatePlaybackState(playerId, position, isPlaying)
                NativeVideoPlayerState.setInFullscreen(playerId, true)
                NativeVideoPlayerState.setDirectFullscreen(playerId, true)
            }

            stopPositionUpdates()
            playerContainer?.visibility = View.GONE

            val intent = Intent(activity, FullScreenVideoActivity::class.java).apply {
                putExtra("playerId", playerId)
                putExtra("autoPlay", config.autoPlay)
                putExtra("isDirectFullscreen", true)
            }

            activity.startActivity(intent)

            sendToFlutter("onFullscreenLaunched", mapOf(
                "playerId" to playerId,
                "isDirectFullscreen" to true,
                "hasAds" to hasImaAds
            ))
        }
    }

    /**
     * INVISIBLE keeps the container's layout space, unlike the GONE used for direct fullscreen.
     */
    private fun hideOverlayFrame() {
        playerContainer?.visibility = View.INVISIBLE
    }

    /**
     * Resumes from the position saved in the shared entry and does nothing without one. The mute
     * and subtitle preferences are read again from shared state, and both exit events report the
     * saved position.
     */
    fun restoreFromFullscreen() {
        val savedState = NativeVideoPlayerState.getPlayerState(playerId)

        if (savedState != null) {
            playerContainer?.visibility = View.VISIBLE
            playerContainer?.alpha = 1f

            if (quickPlayMode && quickPlayPlayer != null) {
                val currentExoPlayer = quickPlayPlayer?.rawPlayer as? ExoPlayer
                val targetPosition = savedState.currentPosition

                quickPlayPlayer?.play()
                currentExoPlayer?.playWhenReady = true

                // QuickPlay seeks 400 ms after play is requested, unless disposed; the plain
                // player seeks at once.
                if (targetPosition > 0) {
                    handler.postDelayed({
                        if (!disposed) {
                            android.util.Log.d(
                                "CustomVideoPlayer",
                                "QuickPlay resumeFromFullscreen: seeking to $targetPosition ms"
                            )
                            currentExoPlayer?.seekTo(targetPosition)
                        }
                    }, 400)
                }
            } else {
                exoPlayer?.let { player ->
                    player.seekTo(savedState.currentPosition)
                    player.playWhenReady = true
                }
            }

            applyMutePreference(NativeVideoPlayerState.isMuted(playerId))
            getActivePlayer()?.let { applySubtitlePreference(it) }
            updateSubtitleButtonAlpha()
            startPositionUpdates()

            // Leaving fullscreen from true also sets wasInFullscreen in the shared entry.
            NativeVideoPlayerState.setInFullscreen(playerId, false)
            NativeVideoPlayerState.setDirectFullscreen(playerId, false)

            sendToFlutter("onFullscreenExit", mapOf(
                "playerId" to playerId,
                "isManual" to true,
                "position" to savedState.currentPosition
            ))

            sendToFlutter("onReturnedFromFullscreen", mapOf(
                "playerId" to playerId,
                "position" to savedState.currentPosition,
                "autoPlay" to true,
                "hasAds" to hasImaAds
            ))
        }
    }

    /**
     * Unlike startLivestreamCaptions, this also prefers "en" then undetermined-language text.
     */
    private fun applySubtitlePreference(player: ExoPlayer) {
        try {
            val shouldShow = NativeVideoPlayerState.isSubtitlesEnabled(playerId)
            player.trackSelectionParameters = player.trackSelectionParameters
                .buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !shouldShow)
                .setSelectUndeterminedTextLanguage(shouldShow)
                .setPreferredTextLanguages("en", "und")
                .build()
            updateSubtitleButtonAlpha()
            android.util.Log.d("CustomVideoPlayer", "Applied stored subtitle preference for $playerId: enabled=$shouldShow")
        } catch (e: Exception) {
            android.util.Log.e("CustomVideoPlayer", "Error applying stored subtitle preference: ${e.message}")
        }
    }

    /**
     * Rebuilds the current item from its URI with a single SubRip subtitle configuration in "en",
     * re-prepares, and restores the position and playing state. Other properties of the old item
     * are not carried over. Nothing happens without a current item.
     */
    fun addExternalSubtitle(subtitleUrl: String) {
        try {
            val currentExoPlayer = getActivePlayer()
            val uri = currentExoPlayer?.currentMediaItem?.localConfiguration?.uri

            if (uri == null) {
                android.util.Log.w("CustomVideoPlayer", "No current media item to add subtitles to")
                return
            }

            val subtitleConfig = MediaItem.SubtitleConfiguration.Builder(Uri.parse(subtitleUrl))
                .setMimeType(MimeTypes.APPLICATION_SUBRIP)
                .setLanguage("en")
                .setLabel("External Subtitles")
                .build()

            val newMediaItem = MediaItem.Builder()
                .setUri(uri)
                .setSubtitleConfigurations(listOf(subtitleConfig))
                .build()

            val currentPosition = getActivePlayer()?.currentPosition ?: 0L
            // The replacement item plays on only if the player was actually playing, not merely
            // set to play when ready.
            val currentPlayWhenReady = getActivePlayer()?.isPlaying ?: false

            getActivePlayer()?.apply {
                setMediaItem(newMediaItem)
                prepare()
                seekTo(currentPosition)
                playWhenReady = currentPlayWhenReady
            }

            android.util.Log.d("CustomVideoPlayer", "Set external subtitle: $subtitleUrl")

            val newTrack = SubtitleTrack(
                id = "external_subtitle",
                url = subtitleUrl,
                language = "en",
                label = "External Subtitles",
                mimeType = MimeTypes.APPLICATION_SUBRIP,
                isDefault = false,
                isEmbedded = false
            )

            // The entry is appended, so repeated calls add duplicate "external_subtitle" entries;
            // lookups by id use the first.
            val currentTracks = getSubtitleTracks().toMutableList()
            currentTracks.add(newTrack)
            NativeVideoPlayerState.setAvailableSubtitles(playerId, currentTracks)

            if (NativeVideoPlayerState.isSubtitlesEnabled(playerId)) {
                enableSubtitleTrack("external_subtitle")
            }

        } catch (e: Exception) {
            android.util.Log.e("CustomVideoPlayer", "Error setting external subtitles: ${e.message}")
        }
    }


    /**
     * A null URL disables subtitles for every stored player; a non-null URL adds an external
     * track.
     */
    fun setExternalSubtitle(subtitleUrl: String?) {
        // A null URL disables subtitles; otherwise the URL is added as an external track
        subtitleUrl?.let { addExternalSubtitle(it) } ?: disableSubtitles()
    }

    /**
     * Sets the active player's volume only; the mute icon and stored preference stay as they are.
     */
    fun setVolume(volume: Float) {
        // Sets the active player's volume; the stored mute preference is not changed.
        getActivePlayer()?.volume = volume
    }

    /** The host leaving the screen stops playback, unless it left for this player's fullscreen screen. */
    override fun stop() {
        if (NativeVideoPlayerState.getPlayerState(playerId)?.isInFullscreen != true) stopPlayback()
    }

    /**
     * Releases the players of the loaded item (the ExoPlayer with its ads, or the QuickPlay player
     * with its analytics) and leaves QuickPlay mode, so the next item starts from nothing.
     */
    private fun releaseLoadedPlayers() {
        // Resetting the flag lets the next item launch direct fullscreen.
        directFullscreenLaunched = false
        exoPlayer?.removeListener(playerListener)
        exoPlayer?.release()
        exoPlayer = null
        imaAdsManager?.dispose()
        imaAdsManager = null
        imaAdsReady = false
        // Detaching the auth listener keeps a late authorization result for the old item from
        // building a player.
        quickPlayAuthManager?.setAuthListener(null)
        quickPlayPlayer?.let { qp ->
            qp.removeListener(quickPlayListener)
            (qp.rawPlayer as? ExoPlayer)?.removeListener(playerListener)
            qp.stop()
            // The builder is cleaned up only when a QuickPlay player was built.
            quickPlayBuilder?.cleanUp()
        }
        quickPlayPlayer = null
        quickPlayMode = false
    }

    private class NoOpResult : MethodChannel.Result {
        override fun success(result: Any?) { /* No operation */ }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
        override fun notImplemented() { /* No operation */ }
    }

    // Coroutine block that builds the QuickPlay player for the authorized content
    private fun authorizationSuspendLambda(authToken: ContentAuthorizationToken, config: VideoConfig): suspend CoroutineScope.() -> Unit = {
        buildQuickPlayPlayerFor(authToken, config)
    }
}
