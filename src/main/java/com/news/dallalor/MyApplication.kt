/*
 * Keeps a static reference to the Application so other classes can reach it, and owns the one
 * shared AuthorizationManager.
 */
package com.news.dallalor

import android.app.Application

/**
 * The app's Application: holds the QuickPlay authorization manager that configureQuickplay sets up.
 */
class MyApplication : Application() {

    var authorizationManager: AuthorizationManager? = null
        private set

    override fun onCreate() {
        super.onCreate()
        // Set first, so getInstance works from activities; calling getInstance before
        // Application.onCreate throws UninitializedPropertyAccessException.
        instance = this
        // The players' mute and subtitle preferences are kept in this app's preferences.
        NativeVideoPlayerState.init(this)
    }

    /**
     * Creates the authorization manager from the settings configureQuickplay stored; a later call
     * replaces it.
     */
    fun initAuthorization() {
        // The old authorizer is disposed before the replacement is built, so only one is live.
        authorizationManager?.getAuthorizer()?.dispose()
        // AuthorizationConfig is read here, so AnalyticsTokens.setFromFlutter must have run first,
        // or the manager gets empty settings.
        authorizationManager = AuthorizationManager(this, AuthorizationConfig())
    }

    companion object {
        private lateinit var instance: MyApplication

        @JvmStatic
        fun getInstance(): MyApplication = instance
    }
}
