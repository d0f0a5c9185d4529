/*
 * Reads and writes boolean flags in the private SharedPreferences file named settings; instance()
 * builds a fresh wrapper on each call and needs NetworkInfo.init to have run first.
 */
package com.welvilor.adbwifj.util

import android.content.Context
import android.content.SharedPreferences

/**
 * Flags kept in the app's SharedPreferences.
 */
class SettingsStore private constructor(private val prefs: SharedPreferences) {

    fun getBoolean(key: String, default: Boolean): Boolean = prefs.getBoolean(key, default)

    fun putBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    companion object {
        fun instance() = SettingsStore(
                NetworkInfo.context().getSharedPreferences("settings", Context.MODE_PRIVATE))
    }
}
