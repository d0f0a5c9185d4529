package com.welvilor.adbwifj.util

import android.content.Context
import android.net.wifi.WifiManager

/**
 * The application context, and the phone's Wi-Fi address that `adb connect` needs.
 */
object NetworkInfo {

    private lateinit var appContext: Context

    fun init(context: Context) {
        // Keeps the application context, so an activity passed in is not held.
        appContext = context.applicationContext
    }

    fun context(): Context = appContext

    /**
     * The Wi-Fi IPv4 address as a dotted string; WifiManager gives it as an int, low byte first.
     */
    fun ip(): String {
        val wifi = appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val address = wifi.connectionInfo.ipAddress
        // Shifts 0, 8, 16, 24 read bytes low first: 0x1507A8C0 gives 192.168.7.21. The 0xff mask
        // drops sign bits that shr carries.
        return (0..24 step 8).joinToString(".") { (address shr it and 0xff).toString() }
    }
}
