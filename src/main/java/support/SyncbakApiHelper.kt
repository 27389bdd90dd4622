/*
 * Only logs a debug line when a session is stopped; it keeps no state.
 */
package support

import android.util.Log

/**
 * The Syncbak session of the current player. No call here starts one, so stopping only reports it.
 */
class SyncbakApiHelper {
    fun stopSession() {
        Log.d("SyncbakApiHelper", "session stopped")
    }
}
