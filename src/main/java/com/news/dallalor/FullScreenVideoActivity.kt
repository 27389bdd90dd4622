/*
 * Runs a fullscreen player for one inline player and keeps VideoPlayerManager informed. onCreate
 * picks the source: either a copy of the inline item on a new ExoPlayer, or, for a direct
 * fullscreen, startQuickPlay. startQuickPlay asks the shared AuthorizationManager and builds a
 * player when the answer arrives. The screen registers with VideoPlayerManager and a broadcast
 * receiver on creation and undoes both in onDestroy, which also frees whichever player the screen
 * owns. finish, PiP changes and forceStopAudio are where other code meets a running screen.
 */
package com.news.dallalor

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Rational
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.ixletor.vstb7.platform.model.ContentAuthorizationToken
import com.ixletor.vstb7.player.ComposablePlayer
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Full-screen screen of one player, started with the extras "playerId", "autoPlay" and
 * "isDirectFullscreen". It plays the item of the inline player saved in NativeVideoPlayerState
 * under its playerId on a player of its own, from the saved position. A direct QuickPlay
 * fullscreen has no inline player, so the screen authorizes the content and builds its own
 * QuickPlay player. Leaving it (back, or finish() from exitFullScreen) hands the position back to
 * the inline player; the kill and close broadcasts end it without.
 */
@UnstableApi
class FullScreenVideoActivity : Activity() {
    /**
     * Read from the intent on every access; null when the extra is absent.
     */
    private val playerId: String?
        get() = intent?.getStringExtra("playerId")

    private var playerView: PlayerView? = null

    /** What this screen plays: its own ExoPlayer, or the raw player of its QuickPlay player. */
    private var player: ExoPlayer? = null

    /** The player this screen built itself for a direct QuickPlay fullscreen. */
    private var quickPlayPlayer: ComposablePlayer? = null
    private var quickPlayBuilder: PlaybackPlayerFactory? = null

    /**
     * All three registered actions are handled the same way; a broadcast without a playerId closes
     * every fullscreen screen.
     */
    private val closeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // CLOSE_FULLSCREEN_PIP with a playerId is meant for that player's screen alone.
            val target = intent.getStringExtra("playerId")
            if (target == null || target == playerId) finishAndRemoveTask()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fullscreen_video)
        playerView = findViewById(R.id.fullscreen_player_view)
        // A missing playerId becomes "", so state lookups and registration use that key.
        val id = playerId ?: ""
        val state = NativeVideoPlayerState.getPlayerState(id)
        val config = state?.config
        // A direct fullscreen needs a saved config with useQuickPlay; otherwise the inline path
        // runs. With no saved state or no current item, no player is built and getCurrentPosition
        // reports 0.
        if (intent.getBooleanExtra("isDirectFullscreen", false) && config?.useQuickPlay == true) {
            startQuickPlay(id, config)
        } else {
            // The inline player's item goes on from the saved position on this screen's player.
            state?.player?.currentMediaItem?.let { item ->
                player = ExoPlayer.Builder(this).build().apply {
                    setMediaItem(item)
                    prepare()
                    seekTo(state.currentPosition)
                    // Volume follows the saved mute preference for this playerId. autoPlay
                    // defaults to false here but to true on the direct path.
                    volume = if (NativeVideoPlayerState.isMuted(id)) 0f else 1f
                    playWhenReady = intent.getBooleanExtra("autoPlay", false)
                }
                playerView?.player = player
            }
        }
        VideoPlayerManager.getInstance()?.registerFullscreenActivity(id, this)
        val filter = IntentFilter().apply {
            addAction("KILL_ALL_FULLSCREEN_ACTIVITIES")
            addAction("NEW_VIDEO_STARTING")
            addAction("CLOSE_FULLSCREEN_PIP")
        }
        // From API 33, RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out; older versions use
        // the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(closeReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(closeReceiver, filter)
        }
    }

    /** Authorizes and builds the QuickPlay player the way the inline CustomVideoPlayer does. */
    private fun startQuickPlay(id: String, config: VideoConfig) {
        val app = MyApplication.getInstance()
        // Without an AuthorizationManager (configureQuickplay has not run yet), the screen stays
        // without a player.
        val authManager = app.authorizationManager ?: return
        val builder = PlaybackPlayerFactory(application, AuthorizationConfig(), QuickPlayAnalyticsManager.getOrCreate(app).apply { initialize() })
        quickPlayBuilder = builder
        val consumptionType = if (config.videoType == "Livestream") "LIVE" else "VOD"
        // This replaces the shared manager's listener. AuthorizationManager drops an answer whose
        // listener has changed, so a later setAuthListener elsewhere stops this screen from
        // hearing its result.
        authManager.setAuthListener(object : QuickplayAuthorizationManagerListener {
            override fun onAuthSuccess(contentToken: ContentAuthorizationToken, contentType: String) {
                // createPlayer runs in a main-thread coroutine. isDestroyed is checked before and
                // after it, and a player built for a destroyed screen is stopped, not attached.
                CoroutineScope(Dispatchers.Main).launch {
                    if (isDestroyed) return@launch
                    val player = builder.createPlayer(
                        token = contentToken,
                        contentId = config.contentId!!,
                        consumptionType = consumptionType,
                        activity = this@FullScreenVideoActivity,
                        authorizer = authManager.getAuthorizer()
                    ) ?: return@launch
                    if (isDestroyed) {
                        player.stop()
                        return@launch
                    }
                    // Kept so onDestroy can stop it. It is set even when rawPlayer is not an
                    // ExoPlayer, in which case the view stays empty and player stays null.
                    quickPlayPlayer = player
                    (player.rawPlayer as? ExoPlayer)?.let { exo ->
                        playerView?.player = QuickPlayForwardingPlayer(exo, player)
                        exo.volume = if (NativeVideoPlayerState.isMuted(id)) 0f else 1f
                        // player points at the built player's ExoPlayer, so getCurrentPosition and
                        // forceStopAudio act on it, but onDestroy does not release it.
                        this@FullScreenVideoActivity.player = exo
                    }
                    if (intent.getBooleanExtra("autoPlay", true)) player.play()
                }
            }

            override fun onAuthError(error: String, errorCode: Int) {
                LogInstrumentation.e("FullScreenVideoActivity", "QuickPlay authorization failed: $error")
                // This goes through the finish override, which hands this screen's position back
                // under playerId.
                finish()
            }
        })
        // The request always asks for HLS and uses "channel" when the config has no catalogType;
        // contentId!! throws if the config lacks one.
        authManager.startAuthorization(config.contentId!!, consumptionType, config.catalogType ?: "channel", "HLS")
    }

    /** Back and exitFullScreen end here: the inline player takes over at this position. */
    override fun finish() {
        val id = playerId
        // The isFinishing check keeps a second finish from handing back twice; without a playerId
        // there is nothing to hand back.
        if (!isFinishing && id != null) {
            // The position is stored before restoreFromFullscreen, so the inline player resumes
            // from it.
            NativeVideoPlayerState.getPlayerState(id)?.currentPosition = getCurrentPosition()
            VideoPlayerManager.getInstance()?.players?.get(id)?.restoreFromFullscreen()
        }
        super.finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        finish()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Picture-in-picture needs API 26. Leaving with Home enters it at 16:9; on older versions
        // the screen just goes to the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            enterPictureInPictureMode(PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9)).build())
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        val id = playerId ?: return
        val manager = VideoPlayerManager.getInstance() ?: return
        // VideoPlayerManager tracks by playerId which screen is in PiP.
        if (isInPictureInPictureMode) manager.onFullscreenEnteredPip(id, this) else manager.onFullscreenExitedPip(id)
    }

    override fun onDestroy() {
        // Undoes the registrations made in onCreate.
        unregisterReceiver(closeReceiver)
        playerId?.let { VideoPlayerManager.getInstance()?.unregisterFullscreenActivity(it) }
        playerView?.player = null
        // Only an ExoPlayer this screen built is released. The ExoPlayer of a quickPlayPlayer is
        // left to that player and its factory, which are stopped and cleaned up next.
        if (quickPlayPlayer == null) player?.release()
        quickPlayPlayer?.stop()
        quickPlayBuilder?.cleanUp()
        super.onDestroy()
    }

    /** Silences this screen's player at once, before the activity is finished. */
    fun forceStopAudio() {
        // Pauses without releasing, so the player can still be read until onDestroy.
        player?.pause()
    }

    fun getCurrentPosition(): Long {
        // Returns 0 while no player is set, for example before authorization succeeds.
        return player?.currentPosition ?: 0L
    }
}
