/*
 * Drives fullscreen and picture-in-picture through channel calls on MainActivity's engine, then
 * runs the screen MainActivity asked Android to start as a Robolectric controller of its own.
 * Tests compare that screen's PlayerView player and position with the inline ExoPlayer and check
 * the events handed back to Dart when the screen exits, enters or leaves picture-in-picture, or is
 * closed by broadcast. Each test builds a fresh MainActivity after clearing the
 * VideoPlayerManager, which otherwise outlives a test.
 */
package com.news.dallalor

import android.content.Intent
import android.content.res.Configuration
import android.view.View
import androidx.media3.ui.PlayerView
import com.dallalor.source.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import platformserver.PlatformServer

/** The fullscreen screen and picture-in-picture, driven as Dart drives them through MainActivity's engine. */
@RunWith(RobolectricTestRunner::class)
class FullScreenVideoActivityTest : DartChannelTest() {
    private val server = PlatformServer("news-app", "news-secret", 3600)
    private lateinit var app: ActivityController<MainActivity>
    override val engine get() = app.get().flutterEngine
    private val url = "https://video.example.test/news/master.m3u8"

    @Before
    fun launch() {
        VideoPlayerManager.clearInstance()
        app = Robolectric.buildActivity(MainActivity::class.java).setup()
        listen(app.get().flutterEngine)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Does not check the replies but waits until p1 reports playing, so every test starts with
     * playback under way.
     */
    private fun play(id: String, vararg args: Pair<String, Any?>) {
        call("initialize", mapOf("playerId" to id))
        call("play", mapOf("playerId" to id, "streamUrl" to url, "autoPlay" to true) + args)
        await("onPlayingChanged {playerId=$id, isPlaying=true}")
    }

    /** Runs the screen MainActivity started last, as Android would show it. */
    private fun started(): ActivityController<FullScreenVideoActivity> =
        Robolectric.buildActivity(FullScreenVideoActivity::class.java, shadowOf(app.get()).nextStartedActivity).setup()

    private fun enterFullScreen(): ActivityController<FullScreenVideoActivity> {
        assertEquals(true, call("enterFullScreen", mapOf("playerId" to "p1")))
        return started()
    }

    /**
     * Null until the screen has attached a player to its view; the QuickPlay test polls on this.
     */
    private fun shown(screen: ActivityController<FullScreenVideoActivity>) =
        screen.get().findViewById<PlayerView>(R.id.fullscreen_player_view)!!.player

    @Test
    fun enterFullScreenShowsThePlayerAndExitFullScreenOrBackHandItsPositionBack() {
        play("p1")
        call("seekTo", mapOf("playerId" to "p1", "position" to 120000))
        run(200)
        var screen = enterFullScreen()
        // Android stops the host under the screen, which plays the inline item on a player of its own.
        app.pause().stop()
        // Opened from an inline player, so the extra is false; defaulting to true makes a missing
        // extra fail.
        assertFalse(screen.intent.getBooleanExtra("isDirectFullscreen", true))
        assertEquals(exo("p1").currentMediaItem, shown(screen)!!.currentMediaItem)
        assertTrue(shown(screen)!!.isPlaying)
        // The screen starts where the inline player was, within a second of the 120000 seek.
        assertTrue(screen.get().getCurrentPosition() in 120000L..121000L)
        // After 2000 of playback the screen's own position must have moved beyond that window.
        run(2000)
        val at = screen.get().getCurrentPosition()
        assertTrue(at > 121000)
        // at is read just before, with no run in between, so exactly that position is handed back
        // in both events.
        assertEquals(true, call("exitFullScreen", mapOf("playerId" to "p1")))
        assertTrue(screen.get().isFinishing)
        await("onFullscreenExit {playerId=p1, isManual=true, position=$at}")
        await("onReturnedFromFullscreen {playerId=p1, position=$at")
        screen.pause().stop().destroy()
        app.restart().resume()
        run(200)
        // Once the host is back, the inline player continues from at, within a second.
        assertTrue(exo("p1").isPlaying && exo("p1").currentPosition in at..at + 1000)
        assertEquals(View.VISIBLE, VideoPlayerManager.getInstance()!!.players["p1"]!!.getPlayerContainer()!!.visibility)

        // Back on a second screen also hands the position back, making two
        // onReturnedFromFullscreen events in this test.
        screen = enterFullScreen()
        screen.get().onBackPressed()
        assertTrue(screen.get().isFinishing)
        assertEquals(2, events.count { it.startsWith("onReturnedFromFullscreen") })
    }

    @Test
    fun directFullscreenPlayStartsTheScreenOnce() {
        // fullscreen true opens the screen from play itself, with no enterFullScreen call.
        play("p1", "fullscreen" to true)
        run(500)
        val screen = started()
        assertTrue(screen.intent.getBooleanExtra("isDirectFullscreen", false))
        assertEquals(exo("p1").currentMediaItem, shown(screen)!!.currentMediaItem)
        // A seek brings the inline player to READY again.
        call("seekTo", mapOf("playerId" to "p1", "position" to 60000))
        run(1000)
        // nextStartedActivity removes the Intent it returns, so started() already consumed the
        // first screen; null here means no second screen was started although the seek made the
        // player ready again.
        assertNull(shadowOf(app.get()).nextStartedActivity)
    }

    @Test
    fun directQuickPlayFullscreenAuthorizesAndBuildsItsOwnPlayer() {
        val base = server.baseUrl()
        // Only the token and authorization endpoints are given, with no heartbeat endpoint or
        // analytics tokens.
        call("configureQuickplay", mapOf("quickplayConfig" to mapOf("clientId" to "news-app", "clientSecret" to "news-secret",
            "tokenEndpoint" to "$base/oauth2/token", "contentAuthEndpoint" to "$base/media/content/authorize")))
        // streamUrl is empty, so the screen has to authorize contentId itself before it has
        // anything to show.
        assertEquals(true, call("play", mapOf("playerId" to "q", "streamUrl" to "", "fullscreen" to true, "autoPlay" to true,
            "useQuickPlay" to true, "contentId" to "news-vod-plain", "videoType" to "VOD")))
        val screen = started()
        // Waits until the screen's view has a player, which comes only once authorization against
        // the local server is done.
        run(20_000) { shown(screen) != null }
        val player = shown(screen)!!
        assertEquals("$base/content/news-vod-plain/master.m3u8", player.currentMediaItem!!.localConfiguration!!.uri.toString())
        run(200)
        assertTrue(player.isPlaying)
        // Leaving the screen ends the player it built, with its analytics session.
        screen.pause().stop().destroy()
        assertFalse(player.isPlaying)
    }

    @Test
    fun closeBroadcastsForItsPlayerEndItWithoutHandingBack() {
        play("p1")
        val screen = enterFullScreen()
        // A close broadcast for another player id, p2, leaves the screen showing p1 open.
        app.get().sendBroadcast(Intent("CLOSE_FULLSCREEN_PIP").putExtra("playerId", "p2"))
        run(100)
        assertFalse(screen.get().isFinishing)
        assertEquals(true, call("sendKillBroadcast"))
        run(100)
        assertTrue(screen.get().isFinishing)
        // No onFullscreenExit: a broadcast close hands nothing back to the inline player.
        assertFalse(events.any { it.startsWith("onFullscreenExit") })
    }

    @Test
    fun pictureInPictureOfTheScreenReachesTheManager() {
        play("p1")
        val screen = enterFullScreen()
        // userLeaving delivers onUserLeaveHint, and the screen answers by entering
        // picture-in-picture.
        screen.userLeaving()
        assertTrue(screen.get().isInPictureInPictureMode)
        screen.get().onPictureInPictureModeChanged(true, Configuration())
        await("onFullscreenPiPStarted {playerId=p1, streamUrl=$url, position=")
        assertEquals("p1", (call("getStatus") as Map<*, *>)["fullscreenPiPPlayerId"])
        screen.get().onPictureInPictureModeChanged(false, Configuration())
        await("onFullscreenPiPClosed {playerId=p1, reason=user_exited_pip}")
        assertEquals("none", (call("getStatus") as Map<*, *>)["fullscreenPiPPlayerId"])
    }

    @Test
    fun playingTheStreamOfAScreenInPictureInPictureContinuesFromItsPosition() {
        play("p1")
        val screen = enterFullScreen()
        screen.userLeaving()
        screen.get().onPictureInPictureModeChanged(true, Configuration())
        run(2000)
        val at = screen.get().getCurrentPosition()
        // Playing the same url while its screen is in picture-in-picture finishes the screen and
        // continues inline from at, the screen's own position.
        assertEquals(true, call("play", mapOf("playerId" to "p1", "streamUrl" to url, "autoPlay" to true)))
        await("onSmartContinuation {playerId=p1, fromPosition=$at,")
        assertTrue(screen.get().isFinishing)
        run(200)
        assertTrue(exo("p1").currentPosition in at..at + 1000)
    }

    @Test
    fun closePiPEndsTheHostPictureInPicturePlayer() {
        play("p1")
        assertEquals(true, call("enterPiP", mapOf("playerId" to "p1")))
        app.get().onPictureInPictureModeChanged(true, Configuration())
        await("onPiPModeChanged {playerId=p1, isInPiP=true")
        assertEquals(true, call("closePiP"))
        assertEquals(0, (call("getStatus") as Map<*, *>)["totalPlayers"])
    }
}
