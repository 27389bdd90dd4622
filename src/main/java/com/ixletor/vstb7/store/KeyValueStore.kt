/*
 * String settings behind an interface, with a SharedPreferences-backed implementation.
 */
package com.ixletor.vstb7.store

import android.content.SharedPreferences

/**
 * Persistent string settings of the SDK.
 */
interface KeyValueStore {
    fun getString(key: String, defaultValue: String): String
    fun putString(key: String, value: String)
}

internal class SharedPreferencesKeyValueStore(private val preferences: SharedPreferences) : KeyValueStore {
    /**
     * This falls back to defaultValue both when the key is missing and when SharedPreferences
     * returns null.
     */
    override fun getString(key: String, defaultValue: String): String =
        preferences.getString(key, defaultValue) ?: defaultValue

    override fun putString(key: String, value: String) {
        // apply updates the in-memory preferences at once and writes to disk in the background.
        preferences.edit().putString(key, value).apply()
    }
}
