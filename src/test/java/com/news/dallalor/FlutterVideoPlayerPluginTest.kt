/*
 * Sends channel calls to MainActivity's Flutter engine as the Dart side would, then checks the
 * replies and the events the plugin posts back. The activity is built lazily through launch, and
 * the engine override reads it, so the first call of a test starts MainActivity and attaches
 * listen before anything is sent. Most tests initialize a player id, play a stream, drive it with
 * further calls and assert on the ExoPlayer that exo returns for that id. Many strings given to
 * await are cut short, so only their leading fields are checked.
 */
package com.news.dallalor

import android.content.res.Configuration
import android.os.Looper
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.dallalor.source.MainActivity
import com.newrelic.agent.android.logging.AgentLogManager
import com.newrelic.agent.android.logging.NullAgentLog
import io.flutter.embedding.engine.FlutterEngine
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import platformserver.PlatformServer
import java.time.Duration

/** The "flutter_video_player" channel driven as Dart drives it, through MainActivity's engine. */
@RunWith(RobolectricTestRunner::class)
class FlutterVideoPlayerPluginTest : DartChannelTest() {
    private val server = PlatformServer("news-app", "news-secret", 3600)
    /**
     * Held as the Lazy itself so tearDown can ask isInitialized and skip the lifecycle calls when
     * no test reached app; listen runs inside the initializer, before any call can go out.
     */
    private val launch = lazy {
        Robolectric.buildActivity(MainActivity::class.java).setup().also { app ->
            listen(app.get().flutterEngine)
        }
    }
    private val app by launch
    override val engine get() = app.get().flutterEngine
    private val url = "https://video.example.test/news/master.m3u8"

    /** Other test classes leave their activity's manager behind; each test here starts without one. */
    @Before
    fun clearManager() = VideoPlayerManager.clearInstance()

    @After
    fun tearDown() {
        if (launch.isInitialized()) app.pause().stop().destroy()
        server.stop()
    }

    /**
     * Asserts that initialize answers true, then joins the extra pairs with map plus, so an
     * argument that repeats a default key replaces it: the QuickPlay test passes streamUrl as an
     * empty string, which takes the place of url.
     */
    private fun play(id: String, vararg args: Pair<String, Any?>): Any? {
        assertEquals(true, call("initialize", mapOf("playerId" to id)))
        return call("play", mapOf("playerId" to id, "streamUrl" to url, "autoPlay" to true) + args)
    }

    /** pause, play, seekTo (an Integer, as Dart sends small ints), setVolume, resumeLivestream and stop reach the playing player. */
    private fun controlsDrive(id: String) {
        call("pause", mapOf("playerId" to id))
        assertFalse(exo(id).isPlaying)
        call("play", mapOf("playerId" to id))
        assertTrue(exo(id).isPlaying)
        assertEquals(true, call("seekTo", mapOf("playerId" to id, "position" to 120000)))
        // run(100) lets the seek complete and playback move on slightly, hence the window up to
        // 1000 ms past 120000.
        run(100)
        assertTrue(exo(id).currentPosition in 120000L..121000L)
        call("setVolume", mapOf("playerId" to id, "volume" to 0.5))
        // The volume crosses the channel as a Double while the player keeps a Float, so the
        // expected value is 0.5f.
        assertEquals(0.5f, exo(id).volume)
        // Pausing first means the following isPlaying can only be true because resumeLivestream
        // restarted playback.
        call("pause", mapOf("playerId" to id))
        call("resumeLivestream", mapOf("playerId" to id))
        assertTrue(exo(id).isPlaying)
        assertEquals(true, call("stop", mapOf("playerId" to id)))
        assertEquals(Player.STATE_IDLE, exo(id).playbackState)
    }

    @Test
    fun refusedCalls() {
        // Runs before anything touches app, so the manager that clearManager removed does not
        // exist yet and getStatus is refused; the later calls here go to MainActivity's engine,
        // which launches it.
        val bare = FlutterEngine(RuntimeEnvironment.getApplication())
        bare.plugins.add(FlutterVideoPlayerPlugin())
        assertEquals("error MANAGER_NOT_INITIALIZED", call("getStatus", on = bare))
        // quickplayConfig must be a map; a plain string is refused as invalid arguments.
        assertEquals("error INVALID_ARGS", call("configureQuickplay", mapOf("quickplayConfig" to "x")))
        assertEquals("notImplemented", call("rewind", mapOf("playerId" to "p1")))
        assertEquals("error PLAYER_NOT_FOUND", call("pause", mapOf("playerId" to "p1")))
    }

    @Test
    fun initializeShowsThePlayerInThePlatformViewAndDisposeRemovesIt() {
        assertEquals(true, call("initialize", mapOf("playerId" to "p1")))
        assertEquals(listOf("p1"), (call("getStatus") as Map<*, *>)["playerIds"])
        // Asks the flutter_video_player view factory for a view as Flutter would, with any view id
        // and the creation params Dart sends; the view returned must be the very container the
        // manager keeps for p1.
        val view = engine.platformViewsController.registry.getFactory("flutter_video_player").create(app.get(), 7, mapOf("playerId" to "p1")).view
        assertSame(VideoPlayerManager.getInstance()!!.players["p1"]!!.getPlayerContainer(), view)
        assertEquals(true, call("dispose", mapOf("playerId" to "p1")))
        assertEquals(0, (call("getStatus") as Map<*, *>)["totalPlayers"])
    }

    @Test
    fun playUrlReportsStartAndPlayingAndTheControlsDriveIt() {
        assertEquals(true, play("p1", "videoType" to "VOD"))
        await("onVideoStart {playerId=p1, videoType=VOD, streamUrl=$url")
        await("onPlayingChanged {playerId=p1, isPlaying=true}")
        // Playing the same URL again reloads it and releases the first ExoPlayer.
        val first = exo("p1")
        // Cleared so the next await can only match the reload's onVideoStart, not the one already
        // received.
        events.clear()
        call("play", mapOf("playerId" to "p1", "streamUrl" to url, "autoPlay" to true))
        await("onVideoStart {playerId=p1")
        assertEquals(Player.STATE_IDLE, first.playbackState)
        controlsDrive("p1")
    }

    @Test
    fun backPressStopsThePlayingPlayer() {
        play("p1")
        await("onPlayingChanged {playerId=p1, isPlaying=true}")
        app.get().onBackPressed()
        assertEquals(Player.STATE_IDLE, exo("p1").playbackState)
    }

    @Test
    fun onStopStopsThePlayingPlayer() {
        play("p1")
        await("onPlayingChanged {playerId=p1, isPlaying=true}")
        app.pause().stop()
        assertEquals(Player.STATE_IDLE, exo("p1").playbackState)
    }

    @Test
    fun imaPrerollPlaysFirstAndCanBeSkipped() {
        // showAds together with an adUrl makes a pre-roll play before the content.
        play("p1", "showAds" to true, "adUrl" to "https://ads.example.test/preroll")
        await("onAdStarted {playerId=p1, adType=pre-roll}")
        assertEquals(true, call("isAdPlaying", mapOf("playerId" to "p1")))
        call("skipAd", mapOf("playerId" to "p1"))
        await("onAdSkipped")
        run(500)
        assertEquals(false, call("isAdPlaying", mapOf("playerId" to "p1")))
        assertTrue(events.any { it.startsWith("onAdLoaded") } && exo("p1").isPlaying)
    }

    @Test
    fun quickPlayLiveWithServerSideAdsThenVodWithout() {
        val analytics = mutableListOf<String>()
        // Replaces the agent's audit log so every message it writes can be scanned, keeping only
        // PlaybackStart and PlaybackStop with their videoId.
        AgentLogManager.setAgentLog(object : NullAgentLog() {
            override fun audit(message: String) {
                // The bracket classes make the name stand alone: a message holding
                // {name=PlaybackStart, videoId=news-live, ...} gives PlaybackStart, while a longer
                // name that merely begins with PlaybackStart does not match.
                val name = Regex("[{ ]name=(Playback(Start|Stop))[,}]").find(message)?.groupValues?.get(1)
                if (name != null) analytics += name + " " + Regex("videoId=([\\w-]+)").find(message)!!.groupValues[1]
            }
        })
        val base = server.baseUrl()
        // Every QuickPlay endpoint points at the local server, with the client credentials the
        // server was built with.
        assertEquals(true, call("configureQuickplay", mapOf("quickplayConfig" to mapOf("clientId" to "news-app",
            "clientSecret" to "news-secret", "tokenEndpoint" to "$base/oauth2/token", "contentAuthEndpoint" to "$base/media/content/authorize",
            "heartbeatEndpoint" to "$base/heartbeat", "accountToken" to "account-1", "eventType" to "NewsVideo"))))
        // The empty streamUrl overrides play's default url, so the stream can only come from
        // authorizing contentId.
        val quickPlay = arrayOf("streamUrl" to "", "useQuickPlay" to true)

        play("q", "videoType" to "Livestream", "contentId" to "news-live", *quickPlay)
        // The DAI stream of the token's asset key, not the authorized content URL.
        await("onVideoStart {playerId=q, videoType=Livestream, streamUrl=http://127.0.0.1/linear/hls/event/asset-news-live/")
        // Advances the main looper's clock by a minute so work the player posted with a delay can
        // run, then run is asked to continue until the server has counted a heartbeat.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        run(5000) { server.heartbeats() > 0 }
        assertTrue(server.heartbeats() > 0)

        // A second content id on the same player id ends the live session first, hence
        // PlaybackStop news-live before the VOD start in the list below.
        call("play", mapOf("playerId" to "q", "videoType" to "VOD", "contentId" to "news-vod-plain", *quickPlay))
        await("onVideoStart {playerId=q, videoType=VOD, streamUrl=$base/content/news-vod-plain/master.m3u8")
        assertEquals(listOf("PlaybackStart news-live", "PlaybackStop news-live", "PlaybackStart news-vod-plain"), analytics)
        // The view's player offers no timeline, as its isCommandAvailable answers.
        val shown = (VideoPlayerManager.getInstance()!!.players["q"]!!.getPlayerContainer()!!.getChildAt(0) as PlayerView).player!!
        assertFalse(shown.availableCommands.contains(Player.COMMAND_GET_TIMELINE))
        controlsDrive("q")
        // Stopping the on-demand item reports the QuickPlay player's duration and position.
        val complete = events.single { it.startsWith("onVideoComplete {playerId=q") }
        // contains matches finalPosition=120 followed by any digits, so a final position of 120000
        // or a little past it, left by the seek in controlsDrive, passes.
        assertTrue(complete, complete.contains("duration=600000, finalPosition=120"))

        // A plain URL afterwards leaves QuickPlay mode: the controls reach its own player.
        call("play", mapOf("playerId" to "q", "streamUrl" to url, "autoPlay" to true))
        await("onVideoStart {playerId=q, videoType=, streamUrl=$url")
        call("pause", mapOf("playerId" to "q"))
        assertFalse(exo("q").isPlaying)
    }

    @Test
    fun subtitleFileIsAddedOnceAndFlutterSwitchesTheCaptions() {
        play("p1", "videoType" to "VOD", "subtitleUrl" to "https://video.example.test/news/en.srt")
        await("onPlayingChanged {playerId=p1, isPlaying=true}")
        run(3000)
        assertEquals(2, events.count { it.startsWith("onBuffering") })
        val captionsShown = { exo("p1").currentTracks.groups.single().isSelected }
        assertEquals(true, call("hasSubtitles", mapOf("playerId" to "p1")))
        assertTrue(captionsShown())

        assertEquals(mapOf("action" to "disabled", "trackId" to "none"), call("toggleSubtitles", mapOf("playerId" to "p1")))
        assertFalse(captionsShown())
        call("enableSubtitles", mapOf("playerId" to "p1", "enabled" to true))
        assertTrue(captionsShown())
        assertEquals(true, call("areSubtitlesEnabled", mapOf("playerId" to "p1")))
        call("setSubtitles", mapOf("playerId" to "p1", "subtitleUrl" to null))
        assertFalse(captionsShown())
        assertEquals(false, call("areSubtitlesEnabled", mapOf("playerId" to "p1")))
    }

    @Test
    fun playersFollowTheActivityIntoPictureInPicture() {
        play("p1")
        assertEquals(true, call("enterPiP", mapOf("playerId" to "p1")))
        // The mode change is reported before the pause, and exo must still be playing afterwards,
        // so pausing in picture-in-picture does not stop playback.
        app.get().onPictureInPictureModeChanged(true, Configuration())
        app.pause()
        await("onPiPModeChanged {playerId=p1, isInPiP=true")
        assertTrue(exo("p1").isPlaying)

        // resume returns the controller, so get reaches the activity for the exit call; leaving
        // this way is reported as user_exited_pip and ends every player.
        app.resume().get().onPictureInPictureModeChanged(false, Configuration())
        await("onPiPClosed {playerId=p1, reason=user_exited_pip}")
        assertEquals(0, (call("getStatus") as Map<*, *>)["totalPlayers"])
    }
}
