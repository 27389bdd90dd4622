/*
 * Relays app-wide foreground, resume, pause and background transitions from ProcessLifecycleOwner
 * to callbacks that other code registers. The singleton adds itself as an observer when it is
 * first used. Each event is logged and then delivered to every callback registered at that moment.
 * ON_START maps to foreground and ON_STOP to background.
 */
package com.ixletor.vstb7.util

import com.ixletor.vstb7.internal.FoundationInternals
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

internal object AppProcessLifecycleObserver:
    androidx.lifecycle.LifecycleEventObserver {

    /**
     * A set, so registering the same callback twice stores it only once, and a single unregister
     * removes it.
     */
    private val appLifeCycleEventCallbacks = mutableSetOf<AppLifecycleEventCallback>()

    init {
        // Lifecycle observers must be added on the main thread, hence the MainScope launch. On
        // being added, the observer is replayed events up to the process's current state.
        MainScope().launch {
            androidx.lifecycle.ProcessLifecycleOwner.get().lifecycle.addObserver(AppProcessLifecycleObserver)
        }
    }

    override fun onStateChanged(source: androidx.lifecycle.LifecycleOwner, event: androidx.lifecycle.Lifecycle.Event) {
        when (event) {
            androidx.lifecycle.Lifecycle.Event.ON_CREATE -> {}
            androidx.lifecycle.Lifecycle.Event.ON_START -> {
                FoundationInternals.getLogger().info { "onAppForeground" }
                // Iterating a copy lets a callback register or unregister during dispatch without
                // a ConcurrentModificationException.
                appLifeCycleEventCallbacks.toSet().forEach {
                    it.onAppForeground()
                }
            }
            androidx.lifecycle.Lifecycle.Event.ON_RESUME -> {
                FoundationInternals.getLogger().info { "onAppResumed" }
                appLifeCycleEventCallbacks.toSet().forEach {
                    it.onAppResumed()
                }
            }
            androidx.lifecycle.Lifecycle.Event.ON_PAUSE -> {
                FoundationInternals.getLogger().info { "onAppPaused" }
                appLifeCycleEventCallbacks.toSet().forEach {
                    it.onAppPaused()
                }
            }
            androidx.lifecycle.Lifecycle.Event.ON_STOP -> {
                FoundationInternals.getLogger().info { "onAppBackground" }
                appLifeCycleEventCallbacks.toSet().forEach {
                    it.onAppBackground()
                }
            }
            androidx.lifecycle.Lifecycle.Event.ON_DESTROY -> {}
            androidx.lifecycle.Lifecycle.Event.ON_ANY -> {}
        }
    }

    fun registerAppLifecycleEventCallback(callback:AppLifecycleEventCallback) {
        appLifeCycleEventCallbacks.add(callback)
    }

    fun unregisterAppLifecycleEventCallback(callback:AppLifecycleEventCallback) {
        appLifeCycleEventCallbacks.remove(callback)
    }
}
