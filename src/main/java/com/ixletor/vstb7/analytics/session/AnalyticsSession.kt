/*
 * Defines the session states, the listener told of them, and a base class holding the reporter and
 * listener its subclasses share.
 */
package com.ixletor.vstb7.analytics.session

import com.ixletor.vstb7.analytics.provider.newrelic.internal.NewRelicReporter

enum class SessionState { STARTED, STOPPED }

/** Hears the state changes of the application session and of the playback sessions it creates. */
interface SessionStateListener {
    fun onStateChange(session: AnalyticsSession, state: SessionState)
}

/**
 * A session that reports its events through [reporter] and tells [listener] of each state it moves to.
 */
abstract class AnalyticsSession internal constructor(
    internal val reporter: NewRelicReporter,
    internal val listener: SessionStateListener,
) {
    protected fun moveTo(newState: SessionState) {
        // Only notifies the listener; no state is kept, so repeated moves to the same state are
        // all passed on.
        listener.onStateChange(this, newState)
    }
}
