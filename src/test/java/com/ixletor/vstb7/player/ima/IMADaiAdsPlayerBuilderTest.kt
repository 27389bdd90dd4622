/*
 * Builds IMA dynamic-ad-insertion players through IMADaiAdsPlayerBuilder for live and on-demand
 * stream requests, and checks which stream URL the resulting ExoPlayer plays. build launches the
 * suspending builder on the main dispatcher and idles the main looper once, so the result must be
 * ready after that single idle. A context that is not an application must make the build fail. The
 * last test sets cue point rules on the ad playback policy, then plays, seeks and records the
 * second at which each ad break starts.
 */
package com.ixletor.vstb7.player.ima

import android.content.ContextWrapper
import android.os.Looper
import android.widget.FrameLayout
import androidx.media3.exoplayer.ExoPlayer
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdEventListener
import com.ixletor.vstb7.player.ad.cuepoint.policy.DefaultAdCuePointPlaybackPolicy
import com.ixletor.vstb7.player.ima.internal.sdk.IMADaiAdsPlayer
import com.ixletor.vstb7.player.ima.model.ssai.SSAIAdsRequest
import com.ixletor.vstb7.player.ima.model.ssai.live.LiveSSAIAdsRequest
import com.ixletor.vstb7.player.ima.model.ssai.vod.VodSSAIAdsRequest
import com.ixletor.vstb7.player.model.MediaType
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class IMADaiAdsPlayerBuilderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())
    /**
     * Ad container passed to every build; its child count shows whether stop removed the ad views.
     */
    private val root = FrameLayout(app)

    @OptIn(DelicateCoroutinesApi::class)
    private fun build(request: SSAIAdsRequest, context: Any? = app, builder: IMADaiAdsPlayerBuilder = IMADaiAdsPlayerBuilder()): Result<IMAPlayer, Error> {
        var result: Result<IMAPlayer, Error>? = null
        builder.mediaURL("http://127.0.0.1/content.m3u8")
        // Dispatchers.Main runs on the Robolectric main looper, so the coroutine advances only
        // while the looper is idled below.
        GlobalScope.launch(Dispatchers.Main) { result = builder.build(context, request, root) }
        looper.idle()
        // result stays null, and !! throws, when the build has not finished after that one idle.
        return result!!
    }

    private fun streamUrlOf(result: Result<IMAPlayer, Error>): String =
        ((result as Result.Success).value.rawPlayer as ExoPlayer).currentMediaItem!!.localConfiguration!!.uri.toString()

    @Test
    fun liveAndVodRequestsPlayTheStreamTheAdServiceReturned() {
        val live = streamUrlOf(build(LiveSSAIAdsRequest(null, emptyList(), MediaType.HLS, "news-live")))
        val vod = streamUrlOf(build(VodSSAIAdsRequest(null, emptyList(), MediaType.DASH, "2548831", "tears-of-steel")))

        // Only the generated stream id is matched loosely, as hex digits and dashes; the assertion
        // message shows the actual URL.
        assertTrue(live, live.matches(Regex("http://127\\.0\\.0\\.1/linear/hls/event/news-live/stream/[-0-9a-f]+/master\\.m3u8")))
        assertTrue(vod, vod.matches(Regex("http://127\\.0\\.0\\.1/ondemand/dash/content/2548831/vid/tears-of-steel/stream/[-0-9a-f]+/manifest\\.mpd")))
    }

    @Test
    fun aContextThatIsNoApplicationFails() {
        val result = build(LiveSSAIAdsRequest(null, emptyList(), MediaType.HLS, "news-live"), ContextWrapper(app))

        // A ContextWrapper around the application is not itself an application, so the build fails
        // with this code.
        assertEquals(524288, ((result as Result.Failure).value).errorCode)
    }

    @Test
    fun theFactoryRulesPlayThePrerollAndPassedMidrollsBeforeTheSeekTarget() {
        val policy = DefaultAdCuePointPlaybackPolicy().apply { setAdPlaybackRules(100, 200, 302, 403, 501) }
        val builder = IMADaiAdsPlayerBuilder().adPlaybackPolicy(policy)
        val player = (build(VodSSAIAdsRequest(null, emptyList(), MediaType.HLS, "2548831", "tears-of-steel"), app, builder)
            as Result.Success).value as IMADaiAdsPlayer
        val breaksStarted = mutableListOf<Long>()
        player.registerAdListener(object : AdEventListener {
            override fun onAdBreakStart(adBreakInfo: AdBreakInfo) {
                breaksStarted += player.getCurrentTimeInWindowMs() / 1000
            }
        })
        player.play()
        looper.idleFor(Duration.ofSeconds(11))
        // Breaks heard during the first 11 seconds are cleared, so only those caused by the seek
        // remain.
        breaksStarted.clear()

        player.seek(200_000)
        // Two steps of 10.5 s give the breaks time to play. The expected breaks are at 0 s and 70
        // s, the preroll and a midroll passed over, and playback then settles between 200 and 202
        // s.
        repeat(2) { looper.idleFor(Duration.ofMillis(10_500)) }

        assertEquals(listOf(0L, 70L), breaksStarted)
        assertTrue(player.getCurrentTimeInWindowMs() in 200_000L..202_000L)
        player.stop()
        assertEquals(0, root.childCount)
    }
}
