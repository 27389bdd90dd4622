/*
 * Plays live media through a ComposablePlayer with a heartbeat manager attached, against a
 * PlatformServer that counts heartbeats and can revoke media. playWithHeartbeat stores the client
 * settings and has MyApplication build the authorizer. It then authorizes the media for a content
 * URL and a heartbeat token, builds the player, collects its errors and starts heartbeats at a
 * 1000 ms pulse. The tests advance the main looper's clock in steps. The first counts heartbeats
 * per interval and checks that none follow a stop; the second expects the single error raised when
 * the server refuses the media.
 */
package com.ixletor.vstb7.heartbeat

import android.os.Looper
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.heartbeat.error.HeartbeatErrorCodes
import com.ixletor.vstb7.heartbeat.model.HeartbeatConfiguration
import com.ixletor.vstb7.platform.ContentAuthorizer
import com.ixletor.vstb7.platform.model.ConsumptionType
import com.ixletor.vstb7.platform.model.MediaType
import com.ixletor.vstb7.platform.model.PlatformAsset
import com.ixletor.vstb7.player.ComposablePlayer
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.PlayerBuilder
import com.ixletor.vstb7.player.composablePlayerWith
import com.ixletor.vstb7.player.model.PlaybackState
import com.news.dallalor.AnalyticsTokens
import com.news.dallalor.MyApplication
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import platformserver.PlatformServer
import java.time.Duration
import com.ixletor.vstb7.player.model.MediaType as PlayerMediaType

/** The heartbeat as PlaybackPlayerFactory starts it, against the stand-in platform server. */
@RunWith(RobolectricTestRunner::class)
class HeartbeatFactoryTest {
    private val server = PlatformServer("news-app", "news-secret", 3600)
    /**
     * Filled by the listener added in playWithHeartbeat; the second test expects exactly one
     * entry.
     */
    private val errors = mutableListOf<Error>()

    @After
    fun stopServer() = server.stop()

    /** Authorizes [mediaId] as the app does, builds its player with a heartbeat every second and plays. */
    private fun playWithHeartbeat(mediaId: String): ComposablePlayer {
        AnalyticsTokens.setFromFlutter(mapOf(
            "clientId" to "news-app", "clientSecret" to "news-secret",
            "tokenEndpoint" to server.baseUrl() + "/oauth2/token", "heartbeatEndpoint" to server.baseUrl() + "/heartbeat"))
        val app = MyApplication.getInstance()
        app.initAuthorization()
        val authorizer = app.authorizationManager!!.getAuthorizer()
        // runBlocking waits for the suspending authorization. The cast throws if the server
        // answers with a failure, ending the test there.
        val token = runBlocking {
            ContentAuthorizer(server.baseUrl() + "/media/content/authorize", authorizer)
                .authorizePlayback(PlatformAsset(mediaId, MediaType.HLS, ConsumptionType.LIVE, "channel"))
        } as Result.Success
        val player = composablePlayerWith(PlayerBuilder().mediaURL(token.value.contentURL).mediaType(PlayerMediaType.HLS).build(app))
        player.addListener(object : Player.Listener {
            override fun onError(error: Error) {
                errors += error
            }
        })
        // The heartbeat token from the authorization answer is required; the !! throws if the
        // server returned none.
        HeartbeatFactory.createHeartbeatManager(
            sessionId = mediaId, appGuid = "news-guid", heartbeatTokenRaw = token.value.heartbeatToken!!,
            heartbeatConfig = HeartbeatConfiguration(withCustomId = "news-android", pulseInterval = 1000L),
            platformAuthorizer = authorizer, player = player)
        player.play()
        return player
    }

    /** Runs the main looper for [ms], then until [done] (the server and the player answer on their own threads). */
    private fun runFor(ms: Long, done: () -> Boolean = { true }) {
        // The clock jumps by ms at once. Then up to 500 rounds of 10 ms real sleep plus an idle,
        // about 5 s in all, let answers from other threads arrive without moving the clock
        // further.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        for (i in 0 until 500) {
            if (done()) return
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun heartbeatsGoOutEachIntervalWhilePlayingAndStopWithThePlayer() {
        val player = playWithHeartbeat("news-live-plain")
        // With a 1000 ms pulse nothing is sent by 999 ms; the first beat is due at 1000 ms and the
        // second at 2000 ms.
        runFor(999)
        assertEquals(0, server.heartbeats())
        runFor(1) { server.heartbeats() == 1 }
        runFor(1000) { server.heartbeats() == 2 }
        assertEquals(2, server.heartbeats())

        player.stop()
        runFor(5000)
        // The extra real-time sleep gives any beat still in flight time to reach the server before
        // the count is checked again.
        Thread.sleep(200)
        assertEquals(2, server.heartbeats())
    }

    @Test
    fun notEntitledAnswerStopsThePlayerWithItsError() {
        server.revoke("news-live-plain")
        val player = playWithHeartbeat("news-live-plain")
        runFor(1000) { errors.isNotEmpty() }

        // The expected code is 0x20000 combined by bitwise or with the not-entitled heartbeat
        // code; single() also requires that exactly one error was reported.
        assertEquals(0x20000 or HeartbeatErrorCodes.ACTION_ABORT_NOT_ENTITLED.errorCode, errors.single().errorCode)
        assertEquals(PlaybackState.IDLE, player.playbackState)
    }
}
