/*
 * Process-wide holders that Java reads through @JvmField and @JvmStatic. The two helpers are
 * created once, when the object is first used.
 */
package support

import com.comscore.streaming.StreamingAnalytics
import player.VideoPlayer

/**
 * What MainActivity stops when the user leaves: the current player, its streaming measurement and
 * the Syncbak session.
 */
object AppState {
    @JvmField
    var player: VideoPlayer? = null

    @JvmStatic
    val streamingAnalytics: StreamingAnalytics? = StreamingAnalytics()

    @JvmStatic
    val syncbakApiHelper: SyncbakApiHelper? = SyncbakApiHelper()
}
