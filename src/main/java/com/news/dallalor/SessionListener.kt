/*
 * Debug logging only: each change is written as the session's simple class name and its new state,
 * under the QPSessionListener tag.
 */
package com.news.dallalor

import android.util.Log

import com.ixletor.vstb7.analytics.session.AnalyticsSession
import com.ixletor.vstb7.analytics.session.SessionState
import com.ixletor.vstb7.analytics.session.SessionStateListener

/**
 * Hears the analytics sessions' state changes and logs them.
 */
class SessionListener : SessionStateListener {
    override fun onStateChange(session: AnalyticsSession, state: SessionState) {
        Log.d("QPSessionListener", "${session.javaClass.simpleName} is $state")
    }
}
