/*
 * Quick settings tile that turns ADB over TCP port 5555 on and off. A tap picks the new state from
 * the tile's current state, updates the tile, runs the shell commands, stores the flag under
 * AppConfig.activeKey and sends a local broadcast with AppConfig.action so that an open
 * MainActivity resyncs. onStartListening sets the tile from the stored flag, which keeps it in
 * step with changes made in the activity.
 */
package com.welvilor.adbwifj

import android.content.Intent
import android.graphics.drawable.Icon
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import lib.ui.toast.Toaster

import com.welvilor.adbwifj.util.NetworkInfo
import com.welvilor.adbwifj.util.SettingsStore
import com.welvilor.adbwifj.util.Shell

class QuickSettingService : TileService() {

    /**
     * The flag is written before the broadcast is sent, so a receiver that reads SettingsStore
     * sees the new value.
     */
    private fun applyAdbState(state: Boolean) {
        when {
            state -> {
                Shell.run("setprop service.adb.tcp.port 5555")
                Shell.run("start adbd")
                SettingsStore.instance().putBoolean(AppConfig.activeKey, true)
            }
            else -> {
                Shell.run("stop adbd")
                SettingsStore.instance().putBoolean(AppConfig.activeKey, false)
            }
        }

        LocalBroadcastManager.getInstance(applicationContext)
                .sendBroadcast(Intent(AppConfig.action))
    }

    override fun onClick() {
        val tip: String
        when {
            // Any state other than inactive, including unavailable, is treated as on, and a tap
            // then turns ADB off.
            qsTile.state == Tile.STATE_INACTIVE -> {
                // The IP is read before adbd starts; the turn-on toast uses LENGTH_LONG because it
                // shows the address.
                tip = "ADB WIFI 已开启 %s".format(NetworkInfo.ip())
                qsTile.state = Tile.STATE_ACTIVE
                qsTile.icon = Icon.createWithResource(NetworkInfo.context(), R.drawable.au)
                qsTile.updateTile()
                applyAdbState(true)
                Toaster.make(this, tip, Toast.LENGTH_LONG, false).show()
            }
            else -> {
                tip = "ADB WIFI 已关闭"
                qsTile.state = Tile.STATE_INACTIVE
                qsTile.icon = Icon.createWithResource(NetworkInfo.context(), R.drawable.au)
                qsTile.updateTile()
                applyAdbState(false)
                Toaster.make(this, tip, Toast.LENGTH_SHORT, false).show()
            }
        }
    }

    /**
     * Only the tile state is refreshed here, not its icon.
     */
    override fun onStartListening() {
        when {
            SettingsStore.instance().getBoolean(AppConfig.activeKey, false) -> {
                qsTile.state = Tile.STATE_ACTIVE
                qsTile.updateTile()
            }
            else -> {
                qsTile.state = Tile.STATE_INACTIVE
                qsTile.updateTile()
            }
        }
    }
}
