package com.welvilor.adbwifj

import android.app.Application

import com.welvilor.adbwifj.util.NetworkInfo

/**
 * Hands the application context to the util package before any screen or tile runs.
 */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        // Must run first: NetworkInfo's lateinit context throws if read before init.
        NetworkInfo.init(this)
    }
}
