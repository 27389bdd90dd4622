/*
 * Manages one shared instance that owns the native video players, keyed by player id, and answers
 * Flutter method-channel calls for playback, subtitles, ads, fullscreen and picture-in-picture.
 * Each call looks up a CustomVideoPlayer in players, acts on it and answers the
 * MethodChannel.Result, often from a main-looper callback posted after a delay. Picture-in-picture
 * comes in two kinds that share pipConfig: the host activity itself in PiP (pipPlayerId), and a
 * FullScreenVideoActivity in PiP (fullscreenPiPPlayerId), which those activities report through
 * the register and onFullscreen callbacks. Before new playback starts, most entry points first
 * tear down all PiP with detectAndKillAllPip and then dispose the other players with
 * stopOtherPlayers. Events go back to Flutter through channel.invokeMethod, posted to the UI
 * thread.
 */
package com.news.dallalor

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Rational
import androidx.media3.exoplayer.ExoPlayer
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import io.flutter.plugin.common.MethodChannel
import support.AppState

/**
 * The constructor is private, so instances come only from the companion's getOrCreate. The
 * activity is used for PiP, broadcasts and starting activities. The channel is handed to each
 * CustomVideoPlayer and also carries events back to Flutter.
 */
@Instrumented
class VideoPlayerManager private constructor(
    private val activity: Activity,
    val channel: MethodChannel
) {
    /**
     * Holds the live players, keyed by the Flutter-side player id. Only initPlayer adds an entry,
     * and disposal paths remove entries, so most calls that name an id missing here answer
     * PLAYER_NOT_FOUND.
     */
    val players: MutableMap<String, CustomVideoPlayer> = mutableMapOf()
    /**
     * Holds FullScreenVideoActivity instances keyed by player id. Only registerFullscreenActivity
     * fills it; unregister, detectAndKillAllPip and dispose empty it. Finishing and reading the
     * continuation position reach the activities through this map.
     */
    private val fullscreenActivities: MutableMap<String, FullScreenVideoActivity> = mutableMapOf()
    
    companion object {
        // Volatile, so the unlocked first read in getOrCreate and the reads in getInstance and
        // isAvailable see an instance published by another thread.
        @Volatile
        private var INSTANCE: VideoPlayerManager? = null
        // Guards creation and clearing, so two racing getOrCreate calls cannot both construct a
        // manager.
        private val lock = Any()
        
        // SINGLETON: Get or create the single instance
        fun getOrCreate(activity: Activity, channel: MethodChannel): VideoPlayerManager {
            // Double-checked: the first read skips the lock once an instance exists, and the
            // second read inside the lock stops a waiting thread from creating a second manager.
            // Once an instance is set, the activity and channel passed by later calls are ignored
            // and the first ones stay in use until clearInstance.
            return INSTANCE ?: synchronized(lock) {
                INSTANCE ?: VideoPlayerManager(activity, channel).also { 
                    INSTANCE = it
                    LogInstrumentation.d("VideoPlayerManager", "Singleton initialized")
                }
            }
        }
        
        // SINGLETON: Get existing instance (read-only)
        fun getInstance(): VideoPlayerManager? {
            return INSTANCE
        }
        
        // SINGLETON: Check if instance exists
        fun isAvailable(): Boolean {
            return INSTANCE != null
        }
        
        // SINGLETON: Clear instance (for cleanup)
        fun clearInstance() {
            // Disposal runs under the lock, so a getOrCreate that reaches the lock waits and then
            // builds a fresh manager rather than returning the one being torn down.
            synchronized(lock) {
                INSTANCE?.dispose()
                INSTANCE = null
                LogInstrumentation.d("VideoPlayerManager", "Singleton cleared")
            }
        }
        
        // SINGLETON: Execute operation if instance exists
        inline fun withInstance(action: (VideoPlayerManager) -> Unit) {
            // The function is inline, so action runs in the caller's frame. An Exception it throws
            // is logged and swallowed, and a missing instance only logs a warning, so the caller
            // gets no signal in either case.
            getInstance()?.let { instance ->
                try {
                    action(instance)
                } catch (e: Exception) {
                    LogInstrumentation.e("VideoPlayerManager", "Error executing operation: ${e.message}")
                }
            } ?: LogInstrumentation.w("VideoPlayerManager", "Singleton not available")
        }
        
        // SINGLETON: Execute operation with return value if instance exists
        inline fun <T> withInstanceResult(action: (VideoPlayerManager) -> T): T? {
            // Returns null in three cases: there is no instance, action throws an Exception (which
            // is logged), or action itself returns null. Callers cannot tell these cases apart.
            return getInstance()?.let { instance ->
                try {
                    action(instance)
                } catch (e: Exception) {
                    LogInstrumentation.e("VideoPlayerManager", "Error executing operation with result: ${e.message}")
                    null
                }
            }
        }
    }
    
    // Playback and PiP state
    private var activePlayerId: String? = null
    /**
     * Player id of the CustomVideoPlayer shown while the host activity itself is in PiP. It is set
     * only when enterPip succeeds.
     */
    private var pipPlayerId: String? = null
    /**
     * Player id of a FullScreenVideoActivity that reported entering PiP through
     * onFullscreenEnteredPip.
     */
    private var fullscreenPiPPlayerId: String? = null
    /**
     * URL and position snapshot of the regular PiP video. checkSmartContinuation compares against
     * them to decide whether a new play request continues that video; updatePipPosition refreshes
     * the position.
     */
    private var pipVideoUrl: String? = null
    private var pipVideoPosition: Long = 0
    /**
     * Config of whichever PiP kind is current. Both kinds write and clear this one field, so
     * clearing fullscreen PiP also drops a regular PiP config.
     */
    private var pipConfig: VideoConfig? = null
    /**
     * Summary flag; in this class only getDebugState reads it.
     */
    private var isAnyPiPActive = false

    /** Debug setting from FlutterVideoPlayerPlugin.updateManagerSetting; playback does not read it. */
    var DEBUG_AUTOSKIP_ON_FIRST_LIVE = false

    /**
     * Initialize a new player instance
     */
    fun initPlayer(playerId: String, result: MethodChannel.Result) {
        // Teardown runs synchronously before the post, so the PiP teardown and the disposal of
        // other players have already run by the time the new player is built.
        try {
            LogInstrumentation.d("VideoPlayerManager", "🚀 INITIALIZING PLAYER: $playerId")
            
            // 1. KILL EVERYTHING FIRST
            val hadPip = detectAndKillAllPip()
            stopOtherPlayers(playerId)
            
            // 2. WAIT FOR PIP DESTRUCTION
            val waitTime = if (hadPip) 1000L else 100L
            // A longer pause follows real PiP teardown: hadPip true gives 1000 ms, otherwise the
            // new player is created after 100 ms.
            LogInstrumentation.d("VideoPlayerManager", "⏳ Waiting ${waitTime}ms for PiP destruction")
            
            // 3. INITIALIZE AFTER DELAY
            Handler(Looper.getMainLooper()).postDelayed({
                // Runs on the main looper. A player already registered under this id is disposed
                // and replaced, so calling initPlayer twice for one id yields a fresh player
                // rather than reusing the old one.
                try {
                    // Dispose existing if any
                    players[playerId]?.disposePlayer()
                    players.remove(playerId)
                    
                    // Create new
                    val newPlayer = CustomVideoPlayer(activity, playerId, channel)
                    newPlayer.setPipManager(this)
                    players[playerId] = newPlayer
                    
                    LogInstrumentation.d("VideoPlayerManager", "✅ Player initialized: $playerId")
                    // The Result is answered only here or in the catch below, both after the
                    // delay, so Flutter waits until the new player exists.
                    result.success(true)
                } catch (e: Exception) {
                    LogInstrumentation.e("VideoPlayerManager", "❌ Error in delayed initialization: ${e.message}")
                    result.error("INIT_ERROR", "Failed to initialize player: ${e.message}", null)
                }
            }, waitTime)
            
        } catch (e: Exception) {
            // Covers only failures before the post; errors inside the delayed block are answered
            // by that block's own catch.
            LogInstrumentation.e("VideoPlayerManager", "❌ Error initializing player: ${e.message}")
            result.error("INIT_ERROR", "Failed to initialize player: ${e.message}", null)
        }
    }

    /**
     * Detect and kill all PiP instances - THE NUCLEAR OPTION
     */
    fun detectAndKillAllPip(): Boolean {
        LogInstrumentation.d("VideoPlayerManager", "🔥 NUCLEAR PiP DETECTION AND DESTRUCTION")
        // Becomes true if any of three sources is found: the host activity in PiP, a regular PiP
        // player id, or a fullscreen PiP id or registered fullscreen activity. Callers use the
        // result to choose longer delays.
        var pipDetected = false
        
        try {
            // 1. CHECK ACTIVITY-LEVEL PIP
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity.isInPictureInPictureMode) {
                LogInstrumentation.d("VideoPlayerManager", "🎯 DETECTED: Activity is in PiP mode")
                isAnyPiPActive = true
                pipDetected = true
                
                // Move the PiP task to the back
                try {
                    // With false, moveTaskToBack moves the task only when this activity is its
                    // root. It sends the PiP window away rather than finishing it, and step 5
                    // later tries to bring the activity back.
                    activity.moveTaskToBack(false)
                    LogInstrumentation.d("VideoPlayerManager", "✅ Moved PiP task to back")
                } catch (e: Exception) {
                    LogInstrumentation.w("VideoPlayerManager", "⚠️ Failed to move task to back: ${e.message}")
                }
            }
            
            // 2. KILL REGULAR PIP
            if (pipPlayerId != null) {
                LogInstrumentation.d("VideoPlayerManager", "🎯 DETECTED: Regular PiP player: $pipPlayerId")
                isAnyPiPActive = true
                pipDetected = true
                
                val playerId = pipPlayerId!!
                
                // KILL the specific player
                players[playerId]?.let { player ->
                    player.disposePlayer()
                }
                // The PiP player is disposed outright rather than paused, and its saved state in
                // NativeVideoPlayerState is dropped, so it cannot be resumed afterwards.
                players.remove(playerId)
                NativeVideoPlayerState.clearState(playerId)
                
                // CLEAR state
                pipPlayerId = null
                pipVideoUrl = null
                pipVideoPosition = 0L
                pipConfig = null
            }
            
            // 3. KILL ANY FULLSCREEN PIP ACTIVITIES
            if (fullscreenPiPPlayerId != null || fullscreenActivities.isNotEmpty()) {
                // Any entry in fullscreenActivities triggers this branch, even when no fullscreen
                // activity reported entering PiP.
                LogInstrumentation.d("VideoPlayerManager", "🎯 DETECTED: Fullscreen PiP activities: ${fullscreenActivities.size}")
                isAnyPiPActive = true
                pipDetected = true
                
                // NUCLEAR: Kill all fullscreen activities
                fullscreenActivities.toMap().forEach { (playerId, fullscreenActivity) ->
                    LogInstrumentation.d("VideoPlayerManager", "🔥 KILLING fullscreen activity: $playerId")
                    
                    // The loop walks a toMap() copy, so the clear() below cannot disturb it. Each
                    // activity has its audio stopped, gets a CLOSE_FULLSCREEN_PIP broadcast
                    // carrying its playerId, and has a finish posted to the UI thread.
                    try {
                        // Force stop the fullscreen activity's audio
                        fullscreenActivity.forceStopAudio()
                        
                        // Send nuclear close broadcast
                        val closeIntent = Intent("CLOSE_FULLSCREEN_PIP")
                        closeIntent.putExtra("playerId", playerId)
                        activity.sendBroadcast(closeIntent)
                        
                        // Force finish the activity
                        activity.runOnUiThread {
                            try {
                                // finishAndRemoveTask also drops the activity's task from recents;
                                // plain finish is the fallback if it throws.
                                fullscreenActivity.finishAndRemoveTask()
                            } catch (e: Exception) {
                                try {
                                    fullscreenActivity.finish()
                                } catch (e2: Exception) {
                                    LogInstrumentation.e("VideoPlayerManager", "Error with finish(): ${e2.message}")
                                }
                            }
                        }
                        
                    } catch (e: Exception) {
                        LogInstrumentation.e("VideoPlayerManager", "Error killing activity $playerId: ${e.message}")
                    }
                }
                
                // CLEAR all fullscreen state
                fullscreenActivities.clear()
                // The map was just emptied while the finishes are still queued on the UI thread,
                // so later lookups no longer see these activities even before they close.
                fullscreenPiPPlayerId = null
                pipConfig = null
            }
            
            // 4. SEND NUCLEAR BROADCASTS
            try {
                // These broadcasts go out on every call, whether or not PiP was found, as implicit
                // intents with no target. The CLOSE_FULLSCREEN_PIP sent here carries no playerId,
                // unlike the per-activity one above.
                val killAllIntent = Intent("KILL_ALL_FULLSCREEN_ACTIVITIES")
                activity.sendBroadcast(killAllIntent)
                
                val preventIntent = Intent("NEW_VIDEO_STARTING")
                activity.sendBroadcast(preventIntent)
                
                val closePipIntent = Intent("CLOSE_FULLSCREEN_PIP")
                activity.sendBroadcast(closePipIntent)
                
                LogInstrumentation.d("VideoPlayerManager", "📢 Nuclear broadcasts sent")
            } catch (e: Exception) {
                LogInstrumentation.e("VideoPlayerManager", "Error sending broadcasts: ${e.message}")
            }
            
            // 5. FORCE BRING APP TO FOREGROUND IF PIP WAS ACTIVE
            if (pipDetected && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // After 200 ms, if the activity is still in PiP, it relaunches its own class with
                // NEW_TASK, CLEAR_TOP and REORDER_TO_FRONT to pull the existing instance out of
                // the PiP window.
                Handler(Looper.getMainLooper()).postDelayed({
                    if (activity.isInPictureInPictureMode) {
                        try {
                            // Try to bring activity back to foreground
                            val intent = Intent(activity, activity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                            activity.startActivity(intent)
                            LogInstrumentation.d("VideoPlayerManager", "🔄 Attempted to bring activity to front")
                        } catch (e: Exception) {
                            LogInstrumentation.e("VideoPlayerManager", "Error bringing to front: ${e.message}")
                        }
                    }
                }, 200)
            }
            
            // 6. FORCE STOP ALL AUDIO IMMEDIATELY
            if (pipDetected) {
                // Runs only when something was found. After stopping the players, the thread
                // sleeps 300 ms, which blocks whichever thread called; for method-channel calls
                // that is the main thread.
                try {
                    // Each remaining player is paused, then stopped. The regular PiP player was
                    // already removed above, so this reaches the others, including one a caller is
                    // about to play.
                    players.values.forEach { player ->
                        try {
                            player.pauseForBackground()
                            player.stopPlayback()
                        } catch (e: Exception) {
                            LogInstrumentation.e("VideoPlayerManager", "Error stopping player during PiP kill: ${e.message}")
                        }
                    }
                    
                    // Small delay to ensure audio stops
                    Thread.sleep(300)
                } catch (e: Exception) {
                    LogInstrumentation.e("VideoPlayerManager", "Error in PiP audio cleanup: ${e.message}")
                }
            } else {
                LogInstrumentation.d("VideoPlayerManager", "✅ No PiP detected")
                // isAnyPiPActive is reset only on this no-PiP path; when PiP was found, it stays
                // true after the teardown returns.
                isAnyPiPActive = false
            }
            
        } catch (e: Exception) {
            LogInstrumentation.e("VideoPlayerManager", "Error in detectAndKillAllPiP: ${e.message}")
        }
        
        // Also true when the only trigger was a registered fullscreen activity that was not in
        // PiP.
        return pipDetected
    }

    /**
     * Play video with smart continuation
     */
    fun playVideo(playerId: String, config: VideoConfig, result: MethodChannel.Result) {
        // There are two paths. Fullscreen QuickPlay hands playback to FullScreenVideoActivity,
        // while every other request reuses the player made by initPlayer. Both answer the Result
        // from a delayed main-looper callback.
        try {
            LogInstrumentation.d("VideoPlayerManager", "🎬 PLAYING VIDEO: $playerId")
            LogInstrumentation.d("VideoPlayerManager", "URL: ${config.streamUrl}")
            LogInstrumentation.d("VideoPlayerManager", "Subtitle URL: ${config.subtitleUrl}")
            LogInstrumentation.d("VideoPlayerManager", "Subtitles Enabled: ${config.subtitlesEnabled}")
            LogInstrumentation.d("VideoPlayerManager", "Ads Enabled: ${config.showAds}")
            LogInstrumentation.d("VideoPlayerManager", "Ad URL: ${config.adUrl}")
            LogInstrumentation.d("VideoPlayerManager", "Ad Type: ${config.adType}")

            // Check if this is a fullscreen QuickPlay request
            val isFullscreenQuickPlay = config.fullscreen && config.useQuickPlay && !config.contentId.isNullOrEmpty()
            
            // QuickPlay fullscreen needs all three conditions: fullscreen set, useQuickPlay set
            // and a non-empty contentId. For example, useQuickPlay true with a null contentId
            // falls through to regular playback.
            if (isFullscreenQuickPlay) {
                // Fullscreen QuickPlay bypasses CustomVideoPlayer entirely
                LogInstrumentation.d("VideoPlayerManager", "🚀 FULLSCREEN QUICKPLAY - Bypassing CustomVideoPlayer")
                
                // Configure QuickPlay immediately
                configureQuickPlay()
                
                // Kill any existing PiP/players for clean state
                detectAndKillAllPip()
                // The CustomVideoPlayer under this id, if any, survives stopOtherPlayers but is
                // not used on this path.
                stopOtherPlayers(playerId)
                
                // Create minimal player state for manager tracking (but no actual playback)
                val placeholderPlayer = ExoPlayer.Builder(activity).build()
                
                // Store minimal state for manager consistency
                NativeVideoPlayerState.savePlayerState(playerId, placeholderPlayer, config)
                // A fresh ExoPlayer with nothing loaded is stored, so NativeVideoPlayerState holds
                // state, config and fullscreen flags for this id before the activity starts with
                // that playerId. It is released 200 ms after the launch, or at once on failure.
                NativeVideoPlayerState.setInFullscreen(playerId, true)
                NativeVideoPlayerState.setDirectFullscreen(playerId, true)
                
                // Wait for QuickPlay config, then launch fullscreen
                val delay = 500L
                LogInstrumentation.d("VideoPlayerManager", "⏳ Waiting ${delay}ms for QuickPlay config + launch")
                
                // 500 ms after the teardown, the activity is started with the playerId, autoPlay
                // and isDirectFullscreen extras and the NEW_TASK flag.
                Handler(Looper.getMainLooper()).postDelayed({
                    try {
                        val intent = Intent(activity, FullScreenVideoActivity::class.java)
                        intent.putExtra("playerId", playerId)
                        intent.putExtra("autoPlay", config.autoPlay)
                        intent.putExtra("isDirectFullscreen", true)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        
                        LogInstrumentation.d("VideoPlayerManager", "=== FULLSCREEN QUICKPLAY DEBUG ===")
                        LogInstrumentation.d("VideoPlayerManager", "PlayerId: $playerId")
                        LogInstrumentation.d("VideoPlayerManager", "ContentId: ${config.contentId}")
                        LogInstrumentation.d("VideoPlayerManager", "CatalogType: ${config.catalogType}")
                        LogInstrumentation.d("VideoPlayerManager", "VideoType: ${config.videoType}")
                        LogInstrumentation.d("VideoPlayerManager", "==================================")
                        
                        // startActivity runs before the release is scheduled and before success is
                        // sent. If it throws, both are skipped and the catch answers the Result
                        // instead.
                        activity.startActivity(intent)
                        
                        // Clean up placeholder player
                        Handler(Looper.getMainLooper()).postDelayed({
                            // Released 200 ms after startActivity returns; until then, the state
                            // saved above still refers to this player object.
                            placeholderPlayer.release()
                        }, 200)
                        
                        LogInstrumentation.d("VideoPlayerManager", "Fullscreen QuickPlay launched successfully")
                        result.success(true)
                        
                    } catch (e: Exception) {
                        LogInstrumentation.e("VideoPlayerManager", "Error launching fullscreen: ${e.message}")
                        // On launch failure, the placeholder is released at once, while the
                        // fullscreen flags set above stay in NativeVideoPlayerState.
                        placeholderPlayer.release()
                        result.error("FULLSCREEN_ERROR", "Failed to launch fullscreen: ${e.message}", null)
                    }
                }, delay)
                
            } else {
                // Regular playback - use CustomVideoPlayer
                
                // Smart continuation is checked first, while the PiP state it matches is still set
                val (isSmartContinuation, resumePosition) = checkSmartContinuation(config)

                // Step 1: KILL ALL PiP instances FIRST
                val hadPip = detectAndKillAllPip()

                // Only stop the existing player if we're actually switching to different content
                try {
                    // A player already on this id keeps playing when the request matches what it
                    // holds. It is stopped only when the stored config differs.
                    val existingPlayer = players[playerId]
                    if (existingPlayer != null) {
                        val existingPlayerState = NativeVideoPlayerState.getPlayerState(playerId)
                        val existingConfig = existingPlayerState?.config

                        // Check if we're trying to play different content
                        val isDifferentContent = existingConfig != null && (if (config.useQuickPlay) {
                            existingConfig.contentId != config.contentId
                        } else {
                            existingConfig.streamUrl != config.streamUrl
                        })

                        if (isDifferentContent) {
                            LogInstrumentation.d("VideoPlayerManager", "🛑 Switching content - stopping existing player: $playerId")
                            // Only stop if we're actually switching to different content
                            existingPlayer.pauseForBackground()
                            existingPlayer.stopPlayback()
                            // Blocks the calling thread for 200 ms after stopping.
                            Thread.sleep(200) // Give time for audio to stop
                        } else {
                            LogInstrumentation.d("VideoPlayerManager", "⏩ Same content - keeping player running: $playerId")
                        }
                    }
                } catch (e: Exception) {
                    LogInstrumentation.e("VideoPlayerManager", "Error checking existing player: ${e.message}")
                }

                // Step 2: Get target player
                val player = players[playerId]

                // Playback needs a player made earlier by initPlayer; if there is none,
                // PLAYER_NOT_FOUND is answered without any wait.
                if (player != null) {
                    // Step 4: KILL OTHER PLAYERS (except target)
                    stopOtherPlayers(playerId)

                    // Step 5: Wait for system to stabilize
                    val delay = if (hadPip) 1000L else 200L
                    // Waits 1000 ms after PiP teardown, otherwise 200 ms, before playDelayed loads
                    // the config.
                    LogInstrumentation.d("VideoPlayerManager", "⏳ Waiting ${delay}ms for PiP destruction before playing")

                    // The continuation flag and position were captured before the teardown, so
                    // they reach this later callback even though the PiP fields are cleared by
                    // then.
                    Handler(Looper.getMainLooper()).postDelayed({
                        // Step 6: Play the video
                        playDelayed(isSmartContinuation, resumePosition, this, config, player, playerId, result)
                    }, delay)
                } else {
                    LogInstrumentation.e("VideoPlayerManager", "Player not found: $playerId")
                    result.error("PLAYER_NOT_FOUND", "Player not initialized", null)
                }
            }

        } catch (e: Exception) {
            // Catches failures in the synchronous part only; the delayed blocks answer their own
            // errors.
            LogInstrumentation.e("VideoPlayerManager", "Error playing video: ${e.message}")
            result.error("PLAY_ERROR", "Failed to play video: ${e.message}", null)
        }
    }


    /**
     * Log QuickPlay setup for fullscreen; the config itself is set from the Flutter side
     */
    private fun configureQuickPlay() {
        // Only logs; nothing is configured here, so the 500 ms wait in playVideo is the only step
        // between this call and the launch.
        try {
            LogInstrumentation.d("VideoPlayerManager", "🔧 Configuring QuickPlay for fullscreen...")
            LogInstrumentation.d("VideoPlayerManager", "QuickPlay config should be set from Flutter side")

        } catch (e: Exception) {
            LogInstrumentation.e("VideoPlayerManager","Error configuring QuickPlay: ${e.message}")
        }
    }

    /**
     * Check if we should continue the same video in PiP
     */
    private fun checkSmartContinuation(config: VideoConfig): Pair<Boolean, Long> {
        // Regular PiP is checked first and needs pipPlayerId plus a non-null pipVideoUrl equal to
        // the new streamUrl. Its position comes from the live player, else from the last stored
        // pipVideoPosition. Fullscreen PiP matches on pipConfig's streamUrl and reads the position
        // from the registered activity, else uses 0. Example: a matching URL with stored position
        // 42000 and the player gone returns (true, 42000); no match returns (false, 0).
        LogInstrumentation.d("VideoPlayerManager", "🔍 Checking for smart continuation")
        LogInstrumentation.d("VideoPlayerManager", "New URL: ${config.streamUrl}")
        LogInstrumentation.d("VideoPlayerManager", "PiP URL: $pipVideoUrl")
        LogInstrumentation.d("VideoPlayerManager", "Fullscreen PiP URL: ${pipConfig?.streamUrl}")
        
        // Check regular PiP
        if (pipPlayerId != null && pipVideoUrl != null && pipVideoUrl == config.streamUrl) {
            LogInstrumentation.d("VideoPlayerManager", "🎯 SMART CONTINUATION: Same video in regular PiP")
            val pipPlayer = players[pipPlayerId]
            val position = pipPlayer?.getCurrentPosition() ?: pipVideoPosition
            return Pair(true, position)
        }
        
        // Check fullscreen PiP
        if (fullscreenPiPPlayerId != null && pipConfig?.streamUrl == config.streamUrl) {
            LogInstrumentation.d("VideoPlayerManager", "🎯 SMART CONTINUATION: Same video in fullscreen PiP")
            val fullscreenActivity = fullscreenActivities[fullscreenPiPPlayerId]
            val position = fullscreenActivity?.getCurrentPosition() ?: 0L
            return Pair(true, position)
        }
        
        return Pair(false, 0L)
    }

    /**
     * Handle activity PiP mode changes
     */
    fun onPipModeChanged(isPipMode: Boolean) {
        // Called on every PiP change of the host activity; the flag simply mirrors isPipMode.
        LogInstrumentation.d("VideoPlayerManager", "PiP mode changed: $isPipMode")
        isAnyPiPActive = isPipMode
        
        // User exited PiP - KILL everything
        if (!isPipMode && pipPlayerId != null) {
            // Leaving PiP with a regular PiP player disposes that player rather than returning it
            // to inline playback, clears the PiP snapshot and tells Flutter through onPiPClosed.
            LogInstrumentation.d("VideoPlayerManager", "User exited PiP, disposing: $pipPlayerId")
            
            val playerId = pipPlayerId!!
            players[playerId]?.disposePlayer()
            players.remove(playerId)
            NativeVideoPlayerState.clearState(playerId)
            
            pipPlayerId = null
            pipVideoUrl = null
            pipVideoPosition = 0
            pipConfig = null
            isAnyPiPActive = false
            
            // Posted to the UI thread with the id copied into a local, because pipPlayerId is
            // already null when the post runs.
            activity.runOnUiThread {
                notifyPiPClosed(playerId)
            }
        }
        
        // Update all players' PiP mode
        players.values.forEach { player ->
            try {
                // Each remaining player gets the new mode; the disposed PiP player was removed
                // first and is skipped. A failure for one player is logged and the loop continues.
                player.setPipMode(isPipMode)
            } catch (e: Exception) {
                LogInstrumentation.e("VideoPlayerManager", "Error updating PiP mode for player: ${e.message}")
            }
        }
    }

    /**
     * Set current PiP position for continuation (regular PiP)
     */
    fun updatePipPosition(playerId: String, position: Long) {
        // Positions for any other id are ignored, so only the current regular PiP player updates
        // the snapshot that is used once its player object is gone.
        if (pipPlayerId == playerId) {
            pipVideoPosition = position
        }
    }

    /**
     * Manually close PiP and dispose player
     */
    fun closePip(result: MethodChannel.Result) {
        try {
            // Answers true when any PiP or fullscreen activity was torn down, and false when there
            // was nothing to close.
            val pipDetected = detectAndKillAllPip()
            result.success(pipDetected)
        } catch (e: Exception) {
            LogInstrumentation.e("VideoPlayerManager", "Error closing PiP: ${e.message}")
            result.error("PIP_CLOSE_ERROR", "Failed to close PiP: ${e.message}", null)
        }
    }

    /**
     * Enter PiP mode
     */
    fun enterPip(playerId: String, result: MethodChannel.Result) {
        try {
            // PiP needs API 26; older devices get PIP_NOT_SUPPORTED.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                LogInstrumentation.d("VideoPlayerManager", "📺 Entering PiP for: $playerId")
                
                // Any PiP already open is torn down first, so only one regular PiP player is
                // tracked at a time.
                detectAndKillAllPip()

                // Waits 300 ms after the teardown, then asks for PiP with a fixed 16:9 ratio. The
                // Result carries the Boolean that the system returns.
                Handler(Looper.getMainLooper()).postDelayed({
                    try {
                        val aspectRatio = Rational(16, 9)
                        val params = PictureInPictureParams.Builder()
                            .setAspectRatio(aspectRatio)
                            .build()

                        val success = activity.enterPictureInPictureMode(params)
                        
                        // Only when the system accepts does this id become the PiP player. It
                        // stops being the active player, and its URL, config and position are
                        // snapshotted for smart continuation.
                        if (success) {
                            pipPlayerId = playerId
                            activePlayerId = null
                            isAnyPiPActive = true

                            val player = players[playerId]
                            val config = NativeVideoPlayerState.getPlayerState(playerId)?.config
                            pipVideoUrl = config?.streamUrl
                            // The position is 0 if no player is registered for the id.
                            pipVideoPosition = player?.getCurrentPosition() ?: 0L
                            pipConfig = config

                            LogInstrumentation.d("VideoPlayerManager", "PiP entered successfully: $playerId")
                        }

                        result.success(success)

                    } catch (e: Exception) {
                        LogInstrumentation.e("VideoPlayerManager", "Error in PiP entry: ${e.message}")
                        result.error("PIP_ERROR", "Failed to enter PiP: ${e.message}", null)
                    }
                }, 300)

            } else {
                result.error("PIP_NOT_SUPPORTED", "PiP not supported on this device", null)
            }
        } catch (e: Exception) {
            LogInstrumentation.e("VideoPlayerManager", "Error entering PiP: ${e.message}")
            result.error("PIP_ERROR", "Failed to enter PiP: ${e.message}", null)
        }
    }

    /**
     * Enter fullscreen mode
     */
    fun enterFullscreen(playerId: String, result: MethodChannel.Result) {
        try {
            // Delegates to the player's enterFullscreenRequest and answers true without waiting
            // for any activity to appear.
            val player = players[playerId]
            if (player != null) {
                player.enterFullscreenRequest()
                result.success(true)
            } else {
                result.error("PLAYER_NOT_FOUND", "Player not found", null)
            }
        } catch (e: Exception) {
            result.error("FULLSCREEN_ERROR", "Failed to enter fullscreen: ${e.message}", null)
        }
    }

    /**
     * Exit fullscreen mode
     */
    fun exitFullscreen(playerId: String, result: MethodChannel.Result) {
        try {
            // Answers true even when no fullscreen activity is registered for the id, since ?.
            // then skips the finish.
            fullscreenActivities[playerId]?.finish()
            result.success(true)
        } catch (e: Exception) {
            result.error("FULLSCREEN_ERROR", "Failed to exit fullscreen: ${e.message}", null)
        }
    }

    /**
     * Set subtitles for player
     */
    fun setSubtitles(playerId: String, subtitleUrl: String?, result: MethodChannel.Result) {
        try {
            // Passes the URL, null included, straight to the player; nothing is written to
            // NativeVideoPlayerState here.
            val player = players[playerId]
            if (player != null) {
                player.setExternalSubtitle(subtitleUrl)
                result.success(true)
            } else {
                result.error("PLAYER_NOT_FOUND", "Player not found", null)
            }
        } catch (e: Exception) {
            result.error("SUBTITLE_ERROR", "Failed to set subtitles: ${e.message}", null)
        }
    }

    /**
     * Check if subtitles are enabled
     */
    fun isSubtitleEnabled(playerId: String, result: MethodChannel.Result) {
        try {
            // Reads only the stored flag and needs no live player, so an unknown id still gets an
            // answer.
            val enabled = NativeVideoPlayerState.isSubtitlesEnabled(playerId)
            result.success(enabled)
        } catch (e: Exception) {
            result.error("SUBTITLE_ERROR", "Failed to check if subtitles enabled: ${e.message}", null)
        }
    }

    /**
     * Check if player has subtitle tracks
     */
    fun hasSubtitleTracks(playerId: String, result: MethodChannel.Result) {
        try {
            // True when NativeVideoPlayerState lists at least one track for the id.
            val tracks = NativeVideoPlayerState.getAvailableSubtitles(playerId)
            result.success(tracks.isNotEmpty())
        } catch (e: Exception) {
            result.error("SUBTITLE_ERROR", "Failed to check subtitles: ${e.message}", null)
        }
    }

    /**
     * Enable/disable subtitles
     */
    fun setSubtitlesEnabled(playerId: String, enabled: Boolean, result: MethodChannel.Result) {
        try {
            // The flag is stored first. Disabling also forgets the chosen track, so the next
            // enable falls back to the first track the player reports.
            NativeVideoPlayerState.setSubtitlesEnabled(playerId, enabled)
            if (!enabled) {
                NativeVideoPlayerState.setSubtitleTrack(playerId, null, false)
            }
            // The player's captions follow: the chosen track (else the first) when enabled, none when disabled.
            players[playerId]?.let { player ->
                if (enabled) (NativeVideoPlayerState.getCurrentSubtitleTrack(playerId) ?: player.getSubtitleTracks().firstOrNull()?.id)?.let { player.enableSubtitleTrack(it) } else player.disableSubtitles()
            }
            // Answers true even when no player exists or no track can be chosen.
            result.success(true)
        } catch (e: Exception) {
            result.error("SUBTITLE_ERROR", "Failed to enable/disable subtitles: ${e.message}", null)
        }
    }

    /**
     * Toggle subtitles
     */
    fun toggleSubtitles(playerId: String, result: MethodChannel.Result) {
        try {
            LogInstrumentation.d("VideoPlayerManager", "Toggling subtitles for: $playerId")

            // Cycles from off to the first track, through each later track, then back to off. It
            // uses the tracks stored in NativeVideoPlayerState rather than those the player
            // reports.
            val tracks = NativeVideoPlayerState.getAvailableSubtitles(playerId)
            if (tracks.isEmpty()) {
                result.error("NO_SUBTITLES", "No subtitle tracks available", null)
                return
            }

            val currentTrack = NativeVideoPlayerState.getCurrentSubtitleTrack(playerId)
            val isEnabled = NativeVideoPlayerState.isSubtitlesEnabled(playerId)

            val response = mutableMapOf<String, String?>()

            // Enabled with no current track counts as off, so the toggle goes to the first track.
            if (isEnabled && currentTrack != null) {
                // Subtitles are on - switch to next or disable
                val currentIndex = tracks.indexOfFirst { it.id == currentTrack}
                // Example with tracks a, b, c: current b (index 1) moves to c, and current c
                // (index 2) disables subtitles. A current id not in the list gives index -1, which
                // is below 2, so the toggle moves to a.
                if (currentIndex < tracks.size - 1) {
                    // Switch to next track
                    val nextTrack = tracks[currentIndex + 1]
                    NativeVideoPlayerState.setSubtitleTrack(playerId,nextTrack.id, true)
                    // The player update uses ?., so with no player the stored track and the reply
                    // still change.
                    players[playerId]?.enableSubtitleTrack(nextTrack.id)

                    response["action"] = "switched"
                    response["trackId"] = nextTrack.id
                    response["trackLabel"] = nextTrack.label

                    // Flutter gets both the returned map and an onSubtitleTrackChanged event
                    // posted to the UI thread.
                    activity.runOnUiThread {
                        notifySubtitleChanged(playerId, nextTrack)
                    }
                } else {
                    // Disable subtitles
                    NativeVideoPlayerState.setSubtitleTrack(playerId,null, false)
                    players[playerId]?.disableSubtitles()

                    response["action"] = "disabled"
                    // The disabled reply uses the string none as its trackId and carries no
                    // trackLabel.
                    response["trackId"] = "none"

                    activity.runOnUiThread {
                        notifySubtitleDisabled(playerId)
                    }
                }
            } else {
                // Subtitles are off - enable first track
                val firstTrack = tracks.first()
                NativeVideoPlayerState.setSubtitleTrack(playerId,firstTrack.id, true)
                players[playerId]?.enableSubtitleTrack(firstTrack.id)

                response["action"] = "enabled"
                response["trackId"] = firstTrack.id
                response["trackLabel"] = firstTrack.label

                activity.runOnUiThread {
                    notifySubtitleEnabled(playerId, firstTrack)
                }
            }

            // The reply map holds action (enabled, switched or disabled), trackId and, except when
            // disabling, trackLabel.
            result.success(response)
        } catch (e: Exception) {
            LogInstrumentation.e("VideoPlayerManager", "Error toggling subtitles: ${e.message}")
            result.error("SUBTITLE_ERROR", "Failed to toggle subtitles: ${e.message}", null)
        }
    }

    /**
     * Standard video controls
     */
    fun playPlayer(playerId: String, result: MethodChannel.Result) {
        try {
            LogInstrumentation.d("VideoPlayerManager", "🎬 PLAY REQUEST for: $playerId")
            
            val player = players[playerId]
            if (player != null) {
                // Unlike playVideo, nothing is torn down here. The player starts through its
                // PiP-aware start, and this id becomes the active player and is published as
                // AppState.player.
                player.startPlaybackWithPipCheck()
                activePlayerId = playerId
                AppState.player = player
                result.success(true)
            } else {
                result.error("PLAYER_NOT_FOUND", "Player not found", null)
            }
        } catch (e: Exception) {
            result.error("PLAY_ERROR", "Failed to play: ${e.message}", null)
        }
    }

    fun pausePlayer(playerId: String, result: MethodChannel.Result) {
        try {
            val player = players[playerId]
            if (player != null) {
                // Pausing clears the active id only if this player held it; AppState.player is
                // left pointing at the paused player.
                player.pauseForBackground()
                if (activePlayerId == playerId) {
                    activePlayerId = null
                }
                result.success(true)
            } else {
                result.error("PLAYER_NOT_FOUND", "Player not found", null)
            }
        } catch (e: Exception) {
            result.error("PAUSE_ERROR", "Failed to pause: ${e.message}", null)
        }
    }

    fun stopPlayer(playerId: String, result: MethodChannel.Result) {
        try {
            val player = players[playerId]
            if (player != null) {
                // Uses the same bookkeeping as pausePlayer; the stopped player stays in players.
                player.stopPlayback()
                if (activePlayerId == playerId) {
                    activePlayerId = null
                }
                result.success(true)
            } else {
                result.error("PLAYER_NOT_FOUND", "Player not found", null)
            }
        } catch (e: Exception) {
            result.error("STOP_ERROR", "Failed to stop: ${e.message}", null)
        }
    }

    fun seekTo(playerId: String, position: Long, result: MethodChannel.Result) {
        try {
            val player = players[playerId]
            if (player != null) {
                player.seekTo(position)
                result.success(true)
            } else {
                result.error("PLAYER_NOT_FOUND", "Player not found", null)
            }
        } catch (e: Exception) {
            result.error("SEEK_ERROR", "Failed to seek: ${e.message}", null)
        }
    }

    fun setVolume(playerId: String, volume: Float, result: MethodChannel.Result) {
        try {
            val player = players[playerId]
            if (player != null) {
                player.setVolume(volume)
                result.success(true)
            } else {
                result.error("PLAYER_NOT_FOUND", "Player not found", null)
            }
        } catch (e: Exception) {
            result.error("VOLUME_ERROR", "Failed to set volume: ${e.message}", null)
        }
    }

    fun resumeLivestream(playerId: String, result: MethodChannel.Result) {
        try {
            LogInstrumentation.d("VideoPlayerManager", "Resuming livestream: $playerId")
            
            // Unlike playVideo, the resume follows the teardown at once with no posted delay,
            // though stopOtherPlayers still blocks for its own sleeps.
            detectAndKillAllPip()
            stopOtherPlayers(playerId)
            
            val player = players[playerId]
            if (player != null) {
                player.resumePlayer()
                activePlayerId = playerId
                AppState.player = player
                result.success(true)
            } else {
                result.error("PLAYER_NOT_FOUND", "Player not found", null)
            }
        } catch (e: Exception) {
            result.error("RESUME_ERROR", "Failed to resume livestream: ${e.message}", null)
        }
    }

    fun disposePlayer(playerId: String, result: MethodChannel.Result) {
        try {
            LogInstrumentation.d("VideoPlayerManager", "Disposing player: $playerId")
            
            val player = players[playerId]
            if (player != null) {
                // The player is disposed and removed from the map before the bookkeeping.
                // AppState.player is cleared only if it is this very instance (===), so a
                // different published player is left in place.
                player.disposePlayer()
                players.remove(playerId)
                if (AppState.player === player) AppState.player = null
                
                if (activePlayerId == playerId) {
                    activePlayerId = null
                }
                
                // Disposing the regular PiP player also drops its PiP snapshot, so a later play of
                // the same URL no longer counts as continuation.
                if (pipPlayerId == playerId) {
                    pipPlayerId = null
                    pipVideoUrl = null
                    pipVideoPosition = 0
                    pipConfig = null
                    isAnyPiPActive = false
                }
                
                NativeVideoPlayerState.clearState(playerId)
                result.success(true)
            } else {
                // An unknown id also answers true, so a second dispose of the same id still
                // succeeds.
                result.success(true)
            }
        } catch (e: Exception) {
            result.error("DISPOSE_ERROR", "Failed to dispose player: ${e.message}", null)
        }
    }

    fun checkAdStatus(playerId: String, result: MethodChannel.Result) {
        try {
            val player = players[playerId]
            if (player != null) {
                // Answers the player's own ad flag; nothing is cached here.
                val hasAdsActive = player.hasActiveAds()
                result.success(hasAdsActive)
            } else {
                result.error("PLAYER_NOT_FOUND", "Player not found", null)
            }
        } catch (e: Exception) {
            result.error("AD_CHECK_ERROR", "Failed to check ad status: ${e.message}", null)
        }
    }

    fun skipAd(playerId: String, result: MethodChannel.Result) {
        try {
            val player = players[playerId]
            if (player != null) {
                player.skipAd()
                // Success is sent before logging; an exception from skipAd comes before it and
                // turns into AD_SKIP_ERROR.
                result.success(true)
                LogInstrumentation.d("VideoPlayerManager", "Ad skipped for player: $playerId")
            } else {
                result.error("PLAYER_NOT_FOUND", "Player not found", null)
            }
        } catch (e: Exception) {
            LogInstrumentation.e("VideoPlayerManager", "Error skipping ad: ${e.message}")
            result.error("AD_SKIP_ERROR", "Failed to skip ad: ${e.message}", null)
        }
    }

    /**
     * Stop and dispose all players except the given one
     */
    fun stopOtherPlayers(exceptPlayerId: String) {
        LogInstrumentation.d("VideoPlayerManager", "🛑 Force stopping all players except: $exceptPlayerId")
        // Ids are gathered here and removed after the loop, because removing from players while
        // forEach walks it would break the iteration.
        val playersToRemove = mutableListOf<String>()
        
        players.forEach { (id, player) ->
            if (id != exceptPlayerId) {
                LogInstrumentation.d("VideoPlayerManager", "Stopping player: $id")
                // Each other player is paused, stopped, given 100 ms and disposed. If any step
                // throws, the id is not queued, so that player stays in players and in
                // NativeVideoPlayerState.
                try {
                    player.pauseForBackground()
                    player.stopPlayback()
                    Thread.sleep(100)
                    player.disposePlayer()
                    playersToRemove.add(id)
                } catch (e: Exception) {
                    LogInstrumentation.e("VideoPlayerManager", "Error stopping player $id: ${e.message}")
                }
            }
        }
        
        playersToRemove.forEach { id ->
            players.remove(id)
            NativeVideoPlayerState.clearState(id)
        }
        
        // A null activePlayerId also passes this test and stays null; an active id equal to the
        // kept one is preserved.
        if (activePlayerId != exceptPlayerId) {
            activePlayerId = null
        }
        
        try {
            // Total blocking time is 100 ms per stopped player plus this 200 ms; three other
            // players cost about 500 ms on the calling thread.
            Thread.sleep(200)
        } catch (e: Exception) {
            LogInstrumentation.e("VideoPlayerManager", "Error in cleanup delay: ${e.message}")
        }
    }

    private fun playDelayed(
        isSmartContinuation: Boolean, 
        resumePosition: Long, 
        manager: VideoPlayerManager, 
        config: VideoConfig, 
        player: CustomVideoPlayer, 
        playerId: String, 
        result: MethodChannel.Result
    ) {
        try {
            // On continuation, Flutter is notified first, then the config is reloaded with
            // autoPlay forced true and ads kept as requested, starting at resumePosition.
            // Otherwise loadConfig takes the config as it is.
            if (isSmartContinuation) {
                LogInstrumentation.d("VideoPlayerManager", "🎯 SMART CONTINUATION from position: $resumePosition")
                
                activity.runOnUiThread {
                    notifySmartContinuation(playerId, resumePosition, config)
                }
                
                val newConfig = config.copy(
                    autoPlay = true,
                    showAds = config.showAds
                )
                player.loadConfigAtPosition(newConfig, resumePosition)
                
            } else {
                LogInstrumentation.d("VideoPlayerManager", "🆕 NEW VIDEO playback")
                player.loadConfig(config)
            }
            
            // Playback is recorded as active and published to AppState.player only after the load
            // call returns without throwing.
            activePlayerId = playerId
            AppState.player = player
            
            // Keeps the PiP snapshot in step when the played id is still the regular PiP player.
            if (pipPlayerId == playerId) {
                pipVideoUrl = config.streamUrl
                pipConfig = config
            }
            
            LogInstrumentation.d("VideoPlayerManager", "Video started successfully: $playerId")
            result.success(true)
            
        } catch (e: Exception) {
            LogInstrumentation.e("VideoPlayerManager", "Error in delayed play: ${e.message}")
            result.error("PLAY_ERROR", "Failed to play video: ${e.message}", null)
        }
    }

    private fun notifySmartContinuation(playerId: String, fromPosition: Long, config: VideoConfig) {
        try {
            // The onSmartContinuation event tells Flutter the position playback resumed from,
            // along with the URL and ad flag; a failed invoke is only logged.
            channel.invokeMethod("onSmartContinuation", mapOf(
                "playerId" to playerId,
                "fromPosition" to fromPosition,
                "streamUrl" to config.streamUrl,
                "hasAds" to config.showAds
            ))
        } catch (e: Exception) {
            LogInstrumentation.e("VideoPlayerManager", "Error sending smart continuation event: ${e.message}")
        }
    }

    private fun notifySubtitleEnabled(playerId: String, track: SubtitleTrack) {
        try {
            // Uses the same event name and payload as notifySubtitleChanged, so Flutter sees no
            // difference between enabling and switching.
            channel.invokeMethod("onSubtitleTrackChanged", mapOf(
                "playerId" to playerId,
                "trackId" to track.id,
                "trackLabel" to track.label,
                "enabled" to true
            ))
        } catch (e: Exception) {
            LogInstrumentation.e("VideoPlayerManager", "Error sending subtitle event: ${e.message}")
        }
    }

    private fun notifySubtitleChanged(playerId: String, track: SubtitleTrack) {
        try {
            channel.invokeMethod("onSubtitleTrackChanged", mapOf(
                "playerId" to playerId,
                "trackId" to track.id,
                "trackLabel" to track.label,
                "enabled" to true
            ))
        } catch (e: Exception) {
            LogInstrumentation.e("VideoPlayerManager", "Error sending subtitle event: ${e.message}")
        }
    }

    private fun notifySubtitleDisabled(playerId: String) {
        try {
            // Disabling reuses onSubtitleTrackChanged with enabled false, trackId none and no
            // label.
            channel.invokeMethod("onSubtitleTrackChanged", mapOf(
                "playerId" to playerId,
                "trackId" to "none",
                "enabled" to false
            ))
        } catch (e: Exception) {
            LogInstrumentation.e("VideoPlayerManager", "Error sending subtitle event: ${e.message}")
        }
    }

    // Fullscreen PiP callbacks
    fun onFullscreenEnteredPip(playerId: String, fullscreenActivity: FullScreenVideoActivity) {
        LogInstrumentation.d("VideoPlayerManager", "📺 FullScreen activity entered PiP: $playerId")
        
        // Records the fullscreen PiP player and copies its stored config into pipConfig, replacing
        // any regular PiP config. checkSmartContinuation then matches new requests against this
        // URL.
        fullscreenPiPPlayerId = playerId
        isAnyPiPActive = true
        
        val config = NativeVideoPlayerState.getPlayerState(playerId)?.config
        pipConfig = config
        
        // The event reads pipConfig when it runs on the UI thread rather than now, and asks the
        // activity for its current position.
        activity.runOnUiThread {
            notifyFullscreenPiPStarted(playerId, fullscreenActivity)
        }
    }

    fun onFullscreenExitedPip(playerId: String) {
        LogInstrumentation.d("VideoPlayerManager", "📺 FullScreen activity exited PiP: $playerId")
        
        // State is cleared only for the id that holds fullscreen PiP, but the close event goes to
        // Flutter for any id.
        if (fullscreenPiPPlayerId == playerId) {
            fullscreenPiPPlayerId = null
            pipConfig = null
            isAnyPiPActive = false
        }
        
        activity.runOnUiThread {
            notifyFullscreenPiPClosed(playerId)
        }
    }

    /**
     * Get current state for debugging
     */
    fun getDebugState(): Map<String, Any> {
        // Null fields become the string none; hasAds and adType come from whichever PiP config is
        // current, with false and none when there is none.
        return mapOf(
            "totalPlayers" to players.size,
            "activePlayerId" to (activePlayerId ?: "none"),
            "pipPlayerId" to (pipPlayerId ?: "none"),
            "fullscreenPiPPlayerId" to (fullscreenPiPPlayerId ?: "none"),
            "fullscreenActivitiesCount" to fullscreenActivities.size,
            "playerIds" to players.keys.toList(),
            "isInPiP" to activity.isInPictureInPictureMode,
            "isAnyPiPActive" to isAnyPiPActive,
            "pipVideoUrl" to (pipVideoUrl ?: "none"),
            "pipVideoPosition" to pipVideoPosition,
            "hasAds" to (pipConfig?.showAds ?: false),
            "adType" to (pipConfig?.adType ?: "none")
        )
    }

    fun dispose() {
        try {
            LogInstrumentation.d("VideoPlayerManager", "Disposing VideoPlayerManager")
            
            // PiP teardown runs first, so fullscreen activities are closed and broadcasts go out
            // before the remaining players are disposed one by one; each failure is logged without
            // stopping the rest.
            detectAndKillAllPip()
            
            players.values.forEach { player ->
                try {
                    player.disposePlayer()
                } catch (e: Exception) {
                    LogInstrumentation.e("VideoPlayerManager", "Error disposing player: ${e.message}")
                }
            }
            
            // Clears every map and field but not INSTANCE. Only clearInstance drops the shared
            // instance, so after a direct dispose, getInstance still returns this emptied manager.
            players.clear()
            fullscreenActivities.clear()
            activePlayerId = null
            pipPlayerId = null
            fullscreenPiPPlayerId = null
            pipVideoUrl = null
            pipVideoPosition = 0
            pipConfig = null
            isAnyPiPActive = false
            
        } catch (e: Exception) {
            LogInstrumentation.e("VideoPlayerManager", "Error during dispose: ${e.message}")
        }
    }

    private fun notifyPiPClosed(playerId: String) {
        try {
            // The reason is always user_exited_pip; onPipModeChanged is the only caller in this
            // class.
            channel.invokeMethod("onPiPClosed", mapOf(
                "playerId" to playerId,
                "reason" to "user_exited_pip"
            ))
        } catch (e: Exception) {
            LogInstrumentation.e("VideoPlayerManager", "Error sending PiP close event: ${e.message}")
        }
    }

    private fun notifyFullscreenPiPStarted(playerId: String, activity: FullScreenVideoActivity) {
        try {
            // Falls back to an empty URL and false for ads when pipConfig is null.
            channel.invokeMethod("onFullscreenPiPStarted", mapOf(
                "playerId" to playerId,
                "streamUrl" to (pipConfig?.streamUrl ?: ""),
                "position" to activity.getCurrentPosition(),
                "hasAds" to (pipConfig?.showAds ?: false)
            ))
        } catch (e: Exception) {
            LogInstrumentation.e("VideoPlayerManager", "Error sending fullscreen PiP event: ${e.message}")
        }
    }

    private fun notifyFullscreenPiPClosed(playerId: String) {
        try {
            channel.invokeMethod("onFullscreenPiPClosed", mapOf(
                "playerId" to playerId,
                "reason" to "user_exited_pip"
            ))
        } catch (e: Exception) {
            LogInstrumentation.e("VideoPlayerManager", "Error sending fullscreen PiP close event: ${e.message}")
        }
    }

    fun registerFullscreenActivity(playerId: String, fullscreenActivity: FullScreenVideoActivity) {
        LogInstrumentation.d("VideoPlayerManager", "📝 Registering fullscreen activity: $playerId")
        // A second registration for the same id replaces the first activity in the map without
        // finishing it.
        fullscreenActivities[playerId] = fullscreenActivity
    }

    fun unregisterFullscreenActivity(playerId: String) {
        LogInstrumentation.d("VideoPlayerManager", "📝 Unregistering fullscreen activity: $playerId")
        // Removing the activity also ends fullscreen PiP tracking when this id held it, so the PiP
        // fields no longer point at a closed activity.
        fullscreenActivities.remove(playerId)
        
        if (fullscreenPiPPlayerId == playerId) {
            fullscreenPiPPlayerId = null
            pipConfig = null
            isAnyPiPActive = false
        }
    }


}
