/*
 * Connects a Flutter method channel named "flutter_video_player" to the process-wide
 * VideoPlayerManager singleton, and registers a platform view factory under the same name.
 * Attaching to the engine creates the channel, and attaching to an activity then builds the
 * manager from that activity and channel, so the engine step has to come first. onMethodCall
 * routes each method name to the manager, except configureQuickplay, which is handled before the
 * manager is checked. Full activity detach and engine detach both clear the singleton, while a
 * configuration-change detach keeps it. The companion's currentActivity is shared by all plugin
 * instances and is read only by the kill-broadcast branch.
 */
package com.news.dallalor

import android.app.Activity
import android.content.Context
import android.content.Intent

import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * Flutter video player plugin backed by the singleton VideoPlayerManager.
 */
@Instrumented
class FlutterVideoPlayerPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {

  /**
   * Assigned in onAttachedToEngine and passed to the manager in the activity callbacks; reading it
   * before the engine attach throws UninitializedPropertyAccessException.
   */
  private lateinit var channel: MethodChannel
  private var activity: Activity? = null
  private var applicationContext: Context? = null

  /**
   * Lives in the companion, so every plugin instance reads and writes the same reference; it is
   * cleared on configuration-change detach, while the instance field activity is not.
   */
  companion object {
    // Keep a static reference to the current activity for broadcasts
    private var currentActivity: Activity? = null
  }

  // =============================================================================
  // 0. CONFIGURE QUICKPLAY
  // =============================================================================
  private fun configureQuickplay(call: MethodCall, result: Result) {
    // One try covers both storing the tokens and initializing authorization, so an exception from
    // either step is reported to Dart as CONFIG_ERROR with its message.
    try {
      // Safe casts make a non-map argument, a missing "quickplayConfig" key or a non-map value all
      // come out as null.
      val quickplayConfig = (call.arguments as? Map<*, *>)
        ?.get("quickplayConfig") as? Map<*, *>

      // After this check, each key and value is turned into a string by a template. A null value
      // arrives as the text "null", and two keys that print the same keep only the last entry.
      if (quickplayConfig == null) {
        result.error("INVALID_ARGS", "Invalid Quickplay configuration", null)
        return
      }

      // A) Store the configuration values as strings
      AnalyticsTokens.setFromFlutter(quickplayConfig.entries.associate { "${it.key}" to "${it.value}" })

      // B) Initialize authorization on the application instance
      val myApp = MyApplication.getInstance()
      myApp.initAuthorization()

      LogInstrumentation.d("VideoPlayerPlugin", "Quickplay configured and QuickplayAuthorizationManager initialized")
      result.success(true)
    } catch (e: Exception) {
      LogInstrumentation.e("VideoPlayerPlugin", "Error configuring Quickplay: ${e.message}")
      result.error("CONFIG_ERROR", "Failed to configure Quickplay: ${e.message}", null)
    }
  }

  /**
   * Public method to update debug autoskip setting
   */
  fun updateManagerSetting(on: Boolean) {
    // Sets the flag on the manager supplied by withInstance, outside the method channel path.
    VideoPlayerManager.withInstance { manager -> manager.DEBUG_AUTOSKIP_ON_FIRST_LIVE = on }
  }

  // =============================================================================
  // PLUGIN LIFECYCLE
  // =============================================================================

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    // The Dart side must open a channel with this exact name; the same string is used as the
    // platform view type below.
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_video_player")
    channel.setMethodCallHandler(this)
    applicationContext = flutterPluginBinding.applicationContext
    // A single factory instance is registered here and serves every view created under this view
    // type.
    flutterPluginBinding.platformViewRegistry.registerViewFactory("flutter_video_player", VideoPlayerViewFactory())
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // The handler is removed before the singleton is cleared, so later channel messages no longer
    // reach onMethodCall.
    channel.setMethodCallHandler(null)
    // Clean up singleton when plugin is detached
    VideoPlayerManager.clearInstance()
    LogInstrumentation.d("VideoPlayerPlugin", "VideoPlayerPlugin detached, singleton cleared")
  }

  // =============================================================================
  // ACTIVITY AWARE
  // =============================================================================

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity
    currentActivity = binding.activity  // Store for broadcasts

    activity?.let { act ->
      // Initialize singleton VideoPlayerManager with the activity and channel
      try {
        // If creation fails, the failure is only logged and not rethrown, so attaching the
        // activity still completes.
        VideoPlayerManager.getOrCreate(act, channel)
        LogInstrumentation.d("VideoPlayerPlugin", "VideoPlayerManager singleton initialized")
      } catch (e: Exception) {
        LogInstrumentation.e("VideoPlayerPlugin", "Error initializing VideoPlayerManager: ${e.message}")
      }
    }
  }

  /**
   * Only the shared reference is dropped. The manager and the instance field activity stay in
   * place, so player state survives a rotation.
   */
  override fun onDetachedFromActivityForConfigChanges() {
    // Activity is being destroyed for config changes, clear reference
    currentActivity = null
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    // Activity is being recreated after config changes, update reference
    activity = binding.activity
    currentActivity = binding.activity

    activity?.let { act ->
      // Recreate the singleton only if it is not available
      if (!VideoPlayerManager.isAvailable()) {
        try {
          VideoPlayerManager.getOrCreate(act, channel)
          LogInstrumentation.d("VideoPlayerPlugin", "VideoPlayerManager singleton re-initialized")
        } catch (e: Exception) {
          LogInstrumentation.e("VideoPlayerPlugin", "Error re-initializing VideoPlayerManager: ${e.message}")
        }
      }
    }
  }

  /**
   * Clears the manager on a full detach; onDetachedFromEngine clears it again, which also covers
   * an engine detach with no activity.
   */
  override fun onDetachedFromActivity() {
    // Clean up singleton when activity is completely detached
    VideoPlayerManager.clearInstance()
    activity = null
    currentActivity = null
    LogInstrumentation.d("VideoPlayerPlugin", "VideoPlayerManager singleton cleared")
  }

  // =============================================================================
  // METHOD CHANNEL HANDLER
  // =============================================================================

  override fun onMethodCall(call: MethodCall, result: Result) {
    // Fetched before dispatch, but configureQuickplay does not use it, so Quickplay can be
    // configured before any activity has attached.
    val manager = VideoPlayerManager.getInstance()

    if (call.method == "configureQuickplay") {
      configureQuickplay(call, result)
      return
    }

    // Validate manager availability for all video player operations
    if (manager == null) {
      // Every other method name, including unknown ones, gets MANAGER_NOT_INITIALIZED here rather
      // than notImplemented while no manager exists.
      LogInstrumentation.e("VideoPlayerPlugin", "VideoPlayerManager not initialized for method: ${call.method}")
      result.error("MANAGER_NOT_INITIALIZED", "VideoPlayerManager not available", null)
      return
    }

    when (call.method) {
      // ===== INITIALIZATION =====
      "initialize" -> {
        // A missing playerId is passed on as an empty string; every branch below handles playerId
        // the same way.
        val playerId = call.argument<String>("playerId") ?: ""
        manager.initPlayer(playerId, result)
      }

      // ===== PLAYBACK =====
      "play" -> {
        // Check if it's a "play existing player" call or "play with URL" call
        if (call.hasArgument("streamUrl")) {
          // Play with URL
          val playerId = call.argument<String>("playerId") ?: ""
          // The branch depends only on the key being present. If "streamUrl" is sent with a null
          // value, the call still takes this path and plays an empty URL instead of resuming an
          // existing player.
          val streamUrl = call.argument<String>("streamUrl") ?: ""
          val adUrl = call.argument<String>("adUrl")
          // Missing values fall back to defaults: autoPlay false, showAds false, adType "pre-roll"
          // and subtitlesEnabled true. adUrl, subtitleUrl, contentId and catalogType stay null,
          // and the other strings become empty.
          val autoPlay = call.argument<Boolean>("autoPlay") ?: false
          val showAds = call.argument<Boolean>("showAds") ?: false
          val adType = call.argument<String>("adType") ?: "pre-roll"
          val fullscreen = call.argument<Boolean>("fullscreen") ?: false
          val bitmovinKey = call.argument<String>("bitmovinKey") ?: ""
          val bitmovinAnalyticsKey = call.argument<String>("bitmovinAnalyticsKey") ?: ""
          val videoType = call.argument<String>("videoType") ?: ""
          val contentName = call.argument<String>("contentName") ?: ""
          val onNowProgramTitle = call.argument<String>("onNowProgramTitle") ?: ""
          val onNextProgramTitle = call.argument<String>("onNextProgramTitle") ?: ""
          val onNowEndDate = call.argument<String>("onNowEndDate") ?: ""
          val onNextStartDate = call.argument<String>("onNextStartDate") ?: ""
          val callLetters = call.argument<String>("callLetters") ?: ""
          val subtitleUrl = call.argument<String>("subtitleUrl")
          val subtitlesEnabled = call.argument<Boolean>("subtitlesEnabled") ?: true
          val useQuickPlay = call.argument<Boolean>("useQuickPlay") ?: false
          val contentId = call.argument<String>("contentId")
          val catalogType = call.argument<String>("catalogType")

          val videoConfig = VideoConfig(
            streamUrl = streamUrl,
            adUrl = adUrl,
            autoPlay = autoPlay,
            showAds = showAds,
            adType = adType,
            fullscreen = fullscreen,
            bitmovinKey = bitmovinKey,
            bitmovinAnalyticsKey = bitmovinAnalyticsKey,
            videoType = videoType,
            contentName = contentName,
            onNowProgramTitle = onNowProgramTitle,
            onNextProgramTitle = onNextProgramTitle,
            onNowEndDate = onNowEndDate,
            onNextStartDate = onNextStartDate,
            callLetters = callLetters,
            subtitleUrl = subtitleUrl,
            subtitlesEnabled = subtitlesEnabled,
            useQuickPlay = useQuickPlay,
            contentId = contentId,
            catalogType = catalogType
          )

          manager.playVideo(playerId, videoConfig, result)
        } else {
          // Play existing player
          val playerId = call.argument<String>("playerId") ?: ""
          // Without a streamUrl key, the call resumes whatever the manager already holds for this
          // playerId.
          manager.playPlayer(playerId, result)
        }
      }

      "seekTo" -> {
        val playerId = call.argument<String>("playerId") ?: ""
        // Read as Number so that either an Integer or a Long from Dart is accepted. A fractional
        // value is truncated, so 1500.7 becomes 1500, and a missing position seeks to 0.
        val position = call.argument<Number>("position")?.toLong() ?: 0L
        manager.seekTo(playerId, position, result)
      }

      "setVolume" -> {
        val playerId = call.argument<String>("playerId") ?: ""
        // A missing volume means full volume, 1.0f. A sent 0.5 becomes 0.5f.
        val volume = call.argument<Double>("volume")?.toFloat() ?: 1.0f
        manager.setVolume(playerId, volume, result)
      }

      "pause" -> {
        val playerId = call.argument<String>("playerId") ?: ""
        manager.pausePlayer(playerId, result)
      }

      "stop" -> {
        val playerId = call.argument<String>("playerId") ?: ""
        manager.stopPlayer(playerId, result)
      }

      // ===== LIVESTREAM =====
      "resumeLivestream" -> {
        val playerId = call.argument<String>("playerId") ?: ""
        manager.resumeLivestream(playerId, result)
      }

      // ===== DISPOSAL =====
      "dispose" -> {
        val playerId = call.argument<String>("playerId") ?: ""
        manager.disposePlayer(playerId, result)
      }

      // ===== FULLSCREEN =====
      "enterFullScreen" -> {
        val playerId = call.argument<String>("playerId") ?: ""
        manager.enterFullscreen(playerId, result)
      }

      "exitFullScreen" -> {
        val playerId = call.argument<String>("playerId") ?: ""
        manager.exitFullscreen(playerId, result)
      }

      // ===== PIP =====
      "enterPiP" -> {
        val playerId = call.argument<String>("playerId") ?: ""
        manager.enterPip(playerId, result)
      }

      "closePiP" -> {
        // Takes no playerId; the manager decides which picture-in-picture session to close.
        manager.closePip(result)
      }

      // ===== NEW VIDEO BROADCAST =====
      "sendKillBroadcast" -> {
        try {
          // Reads the shared companion reference, not the instance field. If it is null, for
          // example between a configuration-change detach and the reattach, no broadcast is sent,
          // yet Dart still receives true.
          val act = currentActivity
          if (act != null) {
            // The three action-only intents go out in a fixed order: kill fullscreen activities,
            // announce the new video, then close fullscreen picture-in-picture.
            val killAllIntent = Intent("KILL_ALL_FULLSCREEN_ACTIVITIES")
            act.sendBroadcast(killAllIntent)

            // Announce that a new video is starting
            val newVideoIntent = Intent("NEW_VIDEO_STARTING")
            act.sendBroadcast(newVideoIntent)

            // Also send CLOSE_FULLSCREEN_PIP
            val closePipIntent = Intent("CLOSE_FULLSCREEN_PIP")
            act.sendBroadcast(closePipIntent)

            LogInstrumentation.d("VideoPlayerPlugin", "Kill broadcasts sent successfully")
          }
          result.success(true)
        } catch (e: Exception) {
          LogInstrumentation.e("VideoPlayerPlugin", "Error sending kill broadcast: ${e.message}")
          result.error("BROADCAST_ERROR", "Failed to send kill broadcast: ${e.message}", null)
        }
      }

      // ===== ADS =====
      "skipAd" -> {
        val playerId = call.argument<String>("playerId") ?: ""
        LogInstrumentation.d("VideoPlayerPlugin", "Skip ad request for player: $playerId")
        manager.skipAd(playerId, result)
      }

      "isAdPlaying" -> {
        val playerId = call.argument<String>("playerId") ?: ""
        LogInstrumentation.d("VideoPlayerPlugin", "Check if ad is playing for player: $playerId")
        manager.checkAdStatus(playerId, result)
      }

      // ===== SUBTITLES =====
      "setSubtitles" -> {
        val playerId = call.argument<String>("playerId") ?: ""
        // An absent or null URL reaches the manager as null rather than an empty string.
        val subtitleUrl = call.argument<String?>("subtitleUrl")
        manager.setSubtitles(playerId, subtitleUrl, result)
      }

      "toggleSubtitles" -> {
        val playerId = call.argument<String>("playerId") ?: ""
        manager.toggleSubtitles(playerId, result)
      }

      "hasSubtitles" -> {
        val playerId = call.argument<String>("playerId") ?: ""
        manager.hasSubtitleTracks(playerId, result)
      }

      "areSubtitlesEnabled" -> {
        val playerId = call.argument<String>("playerId") ?: ""
        manager.isSubtitleEnabled(playerId, result)
      }

      "enableSubtitles" -> {
        val playerId = call.argument<String>("playerId") ?: ""
        // The key is "enabled", not "enableSubtitles"; when it is missing, subtitles are switched
        // on.
        val enable = call.argument<Boolean>("enabled") ?: true
        manager.setSubtitlesEnabled(playerId, enable, result)
      }

      // ===== STATUS =====
      "getStatus" -> {
        // Returns the manager's debug state directly; this branch has no try, so an exception from
        // getDebugState is not turned into a channel error here.
        result.success(manager.getDebugState())
      }

      else -> {
        // Reached only when a manager exists, because unknown names with no manager were already
        // answered as MANAGER_NOT_INITIALIZED.
        result.notImplemented()
      }
    }
  }
}
