/*
 * Robolectric tests click QuickSettingService's tile and check its state, icon, toast, recorded su
 * commands and stored flag, using the helpers from MainActivityTest.kt. They also show that an
 * open MainActivity follows the tile until the screen is destroyed.
 */
package com.welvilor.adbwifj

import android.service.quicksettings.Tile
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

import com.welvilor.adbwifj.util.SettingsStore

@RunWith(RobolectricTestRunner::class)
class QuickSettingServiceTest {

    /**
     * Robolectric.setupService creates the service and calls onCreate; JUnit makes a new test
     * instance, and so a new service, for each test.
     */
    private val tile = Robolectric.setupService(QuickSettingService::class.java)

    @Before
    fun setUp() = prepareDevice()

    @Test
    fun tileTurnsAdbOnAndOffAndRestoresItsState() {
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)

        tile.onClick()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        assertEquals(R.drawable.au, tile.qsTile.icon.resId)
        assertEquals(START, commands())
        assertTrue(flag())
        assertEquals("ADB WIFI 已开启 $IP", ShadowToast.getTextOfLatestToast())

        tile.onClick()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        assertEquals(listOf("stop adbd"), commands())
        assertFalse(flag())
        assertEquals("ADB WIFI 已关闭", ShadowToast.getTextOfLatestToast())

        SettingsStore.instance().putBoolean(AppConfig.activeKey, true)
        tile.onStartListening()
        // The tile's state comes from the stored flag, not from the last click.
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
    }

    @Test
    fun openScreenFollowsTheTileUntilDestroyed() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val content = screen.get().findViewById<TextView>(R.id.tvContent)!!
        tile.onStartListening()
        tile.onClick()
        // Lets the screen's queued update run before its text is read.
        idle()
        assertEquals("adb connect $IP:5555", content.text.toString())
        tile.onClick()
        idle()
        assertEquals("", content.text.toString())

        screen.destroy()
        commands()
        tile.onClick()
        idle()
        // Only the tile's commands appear, and the text below stays empty, so the destroyed screen
        // no longer reacts.
        assertEquals(START, commands())
        assertEquals("", content.text.toString())
    }
}
