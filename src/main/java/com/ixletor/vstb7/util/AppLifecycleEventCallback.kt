/*
 * Every method has an empty default, so implementers override only the events they need.
 */
package com.ixletor.vstb7.util

/**
 * The app process moving to and from the foreground; see AppProcessLifecycleObserver.
 */
interface AppLifecycleEventCallback {
    fun onAppForeground() {}
    fun onAppResumed() {}
    fun onAppPaused() {}
    fun onAppBackground() {}
}
