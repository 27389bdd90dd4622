/*
 * Checks when QuickPlayAnalyticsManager hands custom events to the New Relic agent, whose audit
 * log is replaced so each recordCustomEvent call is captured as text. setUp empties the analytics
 * tokens and resets the manager's static instance, so every test starts with a fresh manager that
 * records nothing until configure supplies tokens. names reduces each captured message to its
 * event name and videoId, and playback tests fire a FakePlayer's listener callbacks by hand.
 */
package com.news.dallalor

import android.os.Looper
import com.dallalor.source.MainActivity
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.platform.model.ContentAuthorizationToken
import com.ixletor.vstb7.platform.model.DrmType
import com.ixletor.vstb7.platform.model.MediaType
import com.ixletor.vstb7.player.ComposablePlayer
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.model.BufferingState
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.SeekingState
import com.newrelic.agent.android.logging.AgentLogManager
import com.newrelic.agent.android.logging.NullAgentLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class QuickPlayAnalyticsManagerTest {
    /** The custom events the New Relic agent was handed, as its audit log tells them. */
    private val events = mutableListOf<String>()
    private lateinit var analytics: QuickPlayAnalyticsManager

    @Before
    fun setUp() {
        AgentLogManager.setAgentLog(object : NullAgentLog() {
            override fun audit(message: String) {
                if (message.startsWith("AnalyticsControllerImpl.recordCustomEvent(")) events += message
            }
        })
        // Empty tokens replace any an earlier test configured, so nothing can be recorded until
        // configure runs.
        AnalyticsTokens.setFromFlutter(mapOf("accountToken" to "", "eventType" to ""))
        // set with a null receiver clears the private static instance, so getOrCreate builds a new
        // manager instead of returning the previous test's.
        QuickPlayAnalyticsManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        analytics = QuickPlayAnalyticsManager.getOrCreate(RuntimeEnvironment.getApplication())
    }

    private fun configure() = AnalyticsTokens.setFromFlutter(mapOf(
        "accountToken" to "account-1", "eventType" to "NewsVideo", "applicationId" to "app-1", "applicationKey" to "key-1"))

    /** Each event as "name videoId". */
    private fun names() = events.map {
        // A message containing {name=PlaybackStart, videoId=news-1, ...} gives PlaybackStart
        // news-1; one with no videoId, such as AppStart, gives AppStart with a trailing space, as
        // the expected lists spell it.
        Regex("[{ ]name=(\\w+)").find(it)!!.groupValues[1] + " " + (Regex("videoId=([\\w-]+)").find(it)?.groupValues?.get(1) ?: "")
    }

    /**
     * With an asset key the playback is reported as LIVE, without one as VOD, as the session test
     * checks.
     */
    private fun token(contentId: String, assetKey: String? = null) =
        ContentAuthorizationToken(contentId, "http://127.0.0.1/$contentId.m3u8", MediaType.HLS, DrmType.NONE, assetKey = assetKey)

    @Test
    fun initializationWithoutTokensFailsAndIsRetriedOnceTheyExist() {
        // Without tokens the startup time leads to no event; once tokens exist, initialize alone
        // still brings out AppStart.
        analytics.recordStartupTime()
        assertEquals(emptyList<String>(), events)

        configure()
        analytics.initialize()
        assertEquals(listOf("AppStart "), names())
    }

    @Test
    fun applicationSessionStartsOnceWithTheStartupTime() {
        configure()
        analytics.initialize()
        assertEquals(emptyList<String>(), events)

        // Advancing the main looper's clock by 2350 ms before recording gives ttiMs=2350 in the
        // event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2350))
        analytics.recordStartupTime()
        analytics.recordStartupTime()
        analytics.initialize()
        assertEquals(listOf("AppStart "), names())
        // The event type set by configure is the first argument of recordCustomEvent, and the app
        // id, key and platform name are among the attributes.
        for (part in listOf("recordCustomEvent(NewsVideo, ", "ttiMs=2350", "appId=app-1", "appKey=key-1", "platformName=ANDROID_MOBILE"))
            assertTrue(events[0], part in events[0])
    }

    @Test
    fun theAppStartsTheApplicationSessionOnceTheHostActivityIsShown() {
        configure()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity.pause().resume()
        assertEquals(listOf("AppStart "), names())
    }

    @Test
    fun startPlaybackEndsTheEarlierPlaybackSessionFirst() {
        configure()
        analytics.recordStartupTime()
        val first = FakePlayer()
        val second = FakePlayer()
        analytics.startPlayback(token("news-1", assetKey = "live-1"), first)
        // Fires the listener the manager attached; STARTED gives PlaybackStateChange for news-1.
        first.listeners.single().onStateChange(PlaybackState.STARTED, BufferingState.INACTIVE, SeekingState.INACTIVE)
        analytics.startPlayback(token("news-2"), second)

        assertEquals(listOf("AppStart ", "PlaybackStart news-1", "PlaybackStateChange news-1", "PlaybackStop news-1",
            "PlaybackStart news-2"), names())
        assertTrue("streamType=LIVE" in events[1] && "streamType=VOD" in events[4])
        // The manager took its listener off the first player when the second playback started.
        assertEquals(0, first.listeners.size)
        assertEquals(1, second.listeners.size)
    }

    @Test
    fun endPlaybackStopsThePlaybackSession() {
        configure()
        analytics.recordStartupTime()
        val player = FakePlayer()
        analytics.startPlayback(token("news-1"), player)
        player.listeners.single().onError(Error(0x2001, "decoder failed"))
        analytics.endPlayback()
        // The second endPlayback finds no session and records nothing more.
        analytics.endPlayback()

        assertEquals(listOf("AppStart ", "PlaybackStart news-1", "PlaybackError news-1", "PlaybackStop news-1"), names())
        // 0x2001 is reported in decimal, as 8193.
        assertTrue("errorCode=8193" in events[2])
        assertEquals(0, player.listeners.size)
    }

    /** The composed player QuickPlayAnalyticsManager attaches; it only keeps its listeners. */
    private class FakePlayer : ComposablePlayer {
        val listeners = mutableListOf<Player.Listener>()
        /**
         * Answers itself as its composed player, so a listener added through either ends up in
         * listeners.
         */
        override val composedPlayer: Player get() = this
        override val playbackState = PlaybackState.IDLE
        override val rawPlayer: Any? = null
        override fun play() {}
        override fun pause() {}
        override fun stop(error: Error?) {}
        override fun seek(positionMs: Long) {}
        override fun seekForward() {}
        override fun seekBack() {}
        override fun getCurrentTimeInWindowMs() = 0L
        override fun getCurrentWindowDurationMs() = 0L
        override fun addListener(listener: Player.Listener) { listeners += listener }
        override fun removeListener(listener: Player.Listener) { listeners -= listener }
    }
}
