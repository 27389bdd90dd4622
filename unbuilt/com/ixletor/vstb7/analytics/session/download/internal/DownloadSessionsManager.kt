/*
 * Turns download state callbacks into analytics events for the download sessions bound to each
 * download. The object registers itself as a listener when first accessed. Each callback binds an
 * unbound session to the download's id, then compares the new state with the last one stored for
 * that id and picks an event. The event goes to every application reporter, once for each STARTED
 * session with that id. Three maps keyed by download id hold the current state, the state before
 * it and the last progress report time, and REMOVING clears the sessions for that id.
 */
package com.ixletor.vstb7.analytics.session.download.internal

import androidx.media3.common.util.UnstableApi

import com.ixletor.vstb7.analytics.model.AnalyticsReporter
import com.ixletor.vstb7.analytics.model.DownloadEvent
import com.ixletor.vstb7.analytics.provider.newrelic.NewRelicConfiguration
import com.ixletor.vstb7.analytics.provider.newrelic.internal.NewRelicAnalyticsReporter
import com.ixletor.vstb7.analytics.session.AnalyticsSession
import com.ixletor.vstb7.analytics.session.app.ApplicationSession
import com.ixletor.vstb7.analytics.session.download.DownloadSession
import com.ixletor.vstb7.player.offline.Download
import com.ixletor.vstb7.player.offline.DownloadManager
import com.ixletor.vstb7.player.offline.model.DownloadState

/**
 * Helper class to observe the download states and report them through the [DownloadSession]s
 */
@UnstableApi
object DownloadSessionsManager : DownloadManager.Listener {

    /**
     * Sessions created by newDownloadSession, matched to downloads by comparing their id with
     * Download.id.
     */
    private val downloadSessions = mutableListOf<DownloadSession>()

    /**
     * Last state seen for each download id; having no entry marks the download's first callback,
     * which updateDownloadStates treats apart.
     */
    private val downloadsCurrentState = mutableMapOf<String, DownloadState>()

    /**
     * State a download held before its most recent change, read to tell a resume or a deletion
     * apart.
     */
    private val downloadsPreviousState = mutableMapOf<String, DownloadState>()

    /**
     * Compared for exact equality with Download.progressPercent when a download is being removed.
     */
    private const val DOWNLOAD_COMPLETE_PERCENTAGE = 100f

    /**
     * Time in milliseconds of the last in-progress event passed to a New Relic reporter, per
     * download id.
     */
    private val progressEventReportingTimeMap = mutableMapOf<String, Long>()

    // Loaded from the New Relic configuration the first time a New Relic reporter is used.
    private var DOWNLOAD_PROGRESS_REPORTING_INTERVAL_NEWRELIC = 0L

    /**
     * Handle download state change to determine what event to emit through New Relic.
     *
     * @param download Download whose state changed
     */
    private fun handleDownloadStateChange(download: Download) {
        // Runs before updateDownloadStates stores the new state, so downloadsCurrentState still
        // holds the old state here.
        val sessionID = download.id
        when (download.state) {
            DownloadState.QUEUED, DownloadState.DOWNLOADING -> {
                // An old state other than PAUSED means a start: QUEUED then DOWNLOADING reports
                // STARTED twice. After PAUSED, the previous state was just set to PAUSED too, so
                // RESUMED is reported.
                if (downloadsCurrentState[sessionID] != DownloadState.PAUSED) {
                    reportDownloadSessionEvent(sessionID, DownloadEvent.DOWNLOAD_STARTED.event)
                } else if (downloadsPreviousState[sessionID] == DownloadState.PAUSED) {
                    reportDownloadSessionEvent(sessionID, DownloadEvent.DOWNLOAD_RESUMED.event)
                }
            }
            DownloadState.PAUSED -> {
                reportDownloadSessionEvent(sessionID, DownloadEvent.DOWNLOAD_PAUSED.event)
            }
            DownloadState.FAILED -> {
                reportDownloadSessionEvent(sessionID, DownloadEvent.DOWNLOAD_STOPPED.event)
            }
            DownloadState.COMPLETED -> {
                reportDownloadSessionEvent(sessionID, DownloadEvent.DOWNLOAD_COMPLETED.event)
            }
            // Example: removing a DOWNLOADING item at 42% reports STOPPED, while removing one
            // whose previous state was COMPLETED reports DELETED.
            DownloadState.REMOVING -> {

                // A download removed before it was completed counts as stopped
                if (((downloadsPreviousState[sessionID] != DownloadState.COMPLETED) &&
                            (download.progressPercent != DOWNLOAD_COMPLETE_PERCENTAGE))
                ) {
                    reportDownloadSessionEvent(sessionID, DownloadEvent.DOWNLOAD_STOPPED.event)
                } else {
                    reportDownloadSessionEvent(sessionID, DownloadEvent.DOWNLOAD_DELETED.event)
                }

                // The caller then stores REMOVING as this id's current state again.
                downloadsCurrentState.remove(sessionID)
                downloadsPreviousState.remove(sessionID)
                // Purging happens after the event is sent, so the matching sessions still receive
                // it.
                maybePurgeDeadDownloadSessions(sessionID)
            }
            else -> {
                // do nothing
            }
        }
    }

    /**
     * Removes the download sessions bound to [deadDownloadSessionID] from [downloadSessions].
     *
     * @param deadDownloadSessionID Download Session ID to be filtered and removed from the list
     * of [downloadSessions]
     */
    private fun maybePurgeDeadDownloadSessions(deadDownloadSessionID: String) {
        // Filtering into a separate list first avoids changing downloadSessions while iterating
        // it; every session with that id is removed.
        val deadSessions = downloadSessions.filter { it.id == deadDownloadSessionID }
        downloadSessions.removeAll(deadSessions)
    }

    /**
     * Sends nothing unless some session with this id is STARTED; downloadPercentage is attached
     * only to in-progress events.
     */
    private fun reportDownloadSessionEvent(
        sessionID: String,
        event: String,
        downloadPercentage: Float = 0f
    ) {
        downloadSessions.forEach { downloadSession ->
            if (downloadSession.state == AnalyticsSession.State.STARTED && downloadSession.id == sessionID) {
                downloadSession.logger.debug { "Event: $event" }
                ApplicationSession.getInstance().analyticsReporters.forEach {
                    if (it is NewRelicAnalyticsReporter) {
                        // Get the download progress reporting interval only once when the event is being sent first time.
                        if(DOWNLOAD_PROGRESS_REPORTING_INTERVAL_NEWRELIC == 0L) {
                            val newRelicConfigs = ApplicationSession.getInstance().configs.
                            filterIsInstance<NewRelicConfiguration>().firstOrNull()
                            newRelicConfigs?.let {
                                it.newRelicEventReportingConfigs?.let { newRelicEventReportingConfigs ->
                                    DOWNLOAD_PROGRESS_REPORTING_INTERVAL_NEWRELIC = newRelicEventReportingConfigs.downloadProgressReportingIntervalMs
                                }
                            }
                     
                        }
                                               // Throttle the progress event reporting
                        if (event == DownloadEvent.DOWNLOAD_INPROGRESS.event) {
                            val currentTime = System.currentTimeMillis()
                            val lastReportedTime = progressEventReportingTimeMap[sessionID] ?: 0L
                            // Example with a 5000 ms interval: last report at 10000, now 13000,
                            // 3000 < 5000, so this reporter skips the event. The first report
                            // always passes because the missing time defaults to 0.
                            if (currentTime - lastReportedTime < DOWNLOAD_PROGRESS_REPORTING_INTERVAL_NEWRELIC) return@forEach
                            progressEventReportingTimeMap[sessionID] = currentTime
                        } else if ((event == DownloadEvent.DOWNLOAD_STOPPED.event ||
                                    event == DownloadEvent.DOWNLOAD_COMPLETED.event || event == DownloadEvent.DOWNLOAD_PAUSED.event || event == DownloadEvent.DOWNLOAD_DELETED.event)) {
                            // Clearing the time lets the first progress event after a pause or
                            // restart go out at once.
                            progressEventReportingTimeMap.remove(sessionID)
                        }
                    }

                    // A fresh map is built for each reporter from the session's reporting data.
                    val reportingData = mutableMapOf<String, Any>().apply {
                        putAll(downloadSession.getDownloadReportingData())
                        if (event == DownloadEvent.DOWNLOAD_INPROGRESS.event) {
                            put("download_percentage", downloadPercentage)
                        }
                    }

                    it.reportEvent(event, reportingData)
                }
            }
        }
    }

    /**
     * Sorts each callback into a first sighting, a state change or a repeat of the same state; a
     * repeated DOWNLOADING is a progress update.
     */
    private fun updateDownloadStates(
        download: Download
    ) {
        val sessionID = download.id
        val currentState = download.state
        if (downloadsCurrentState.containsKey(sessionID)) {
            if (downloadsCurrentState[sessionID] != currentState) {

                // The old state is saved as previous before handling, so the handler sees both
                // earlier states.
                downloadsCurrentState[sessionID]?.let {
                    downloadsPreviousState.put(sessionID, it)
                }

                handleDownloadStateChange(download)
                // Stored only after handling, which the handler's checks rely on.
                downloadsCurrentState[sessionID] = currentState
            } else if (currentState == DownloadState.DOWNLOADING) {
                reportDownloadSessionEvent(
                    sessionID,
                    DownloadEvent.DOWNLOAD_INPROGRESS.event,
                    download.progressPercent
                )
            }
        } else {

            // A first callback in QUEUED or DOWNLOADING reports PREPARED and then STARTED; STALE
            // reports only PREPARED, as the handler ignores it.
            if (((currentState == DownloadState.QUEUED) || (currentState == DownloadState.DOWNLOADING)
                        || (currentState == DownloadState.STALE))
            ) {
                reportDownloadSessionEvent(sessionID, DownloadEvent.DOWNLOAD_PREPARED.event)
            }

            handleDownloadStateChange(download)
            downloadsCurrentState[sessionID] = currentState
        }
    }

    /**
     * Returns the [DownloadSession] whose id matches [contentUrl], or creates and registers
     * a new stopped [DownloadSession] when there is none.
     *
     *  @param [contentUrl] id of the [DownloadSession] to look up
     */
    internal fun newDownloadSession(contentUrl: String? = null): DownloadSession {

   
        // With a null contentUrl this returns the first session whose id is null, if any.
        downloadSessions.forEach { session ->
            if (session.id == contentUrl) {
                    return session
                }
        }
    

        // New Session
        return DownloadSession(
                isAnalyticsSystemConnected = ApplicationSession.getInstance().isAnalyticsSystemConnected,
                configs = ApplicationSession.getInstance().configs,
                state = AnalyticsSession.State.STOPPED,
                logger = ApplicationSession.getInstance().logger
            ).also {
                // contentUrl is not passed to the constructor; the session is listed so
                // onDownloadStateChanged can bind it to a download.
                downloadSessions.add(it)
            }
    }

    /**
     * Called when state changes for a [Download].
     *
     * @param download The [Download] whose state changed.
     */
    override fun onDownloadStateChanged(download: Download) {
        
        val downloadSession = downloadSessions.firstOrNull {
            it.id == download.id
        }

        // Only the first session with a null id is bound, so unbound sessions are bound to
        // downloads in their creation order; toList iterates a snapshot.
        if (downloadSession == null) {
            // Bind the first session that has no id yet to this download
            for (session in downloadSessions.toList()) {
                if (session.id == null) {
                    session.id = download.id
                    break
                }
            }
        }

        // States are tracked even when no session was bound; events then reach no session.
        updateDownloadStates(download = download)
    }

    /**
     * If getInstance returns null, no listener is added and no callbacks arrive.
     */
    init {
        // Start to monitor the Download manager itself
        DownloadManager.getInstance()?.addListener(this)
    }
}
