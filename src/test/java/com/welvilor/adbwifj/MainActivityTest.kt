/*
 * Robolectric tests drive MainActivity and check what it shows, which su commands it records and
 * the stored active flag. The top-level helpers are shared with QuickSettingServiceTest.
 * prepareDevice runs before each test to set the Wi-Fi address and clear the command record.
 * commands() then returns what was recorded since, and flag() reads the stored state. Every screen
 * opened through open() is kept in screens and destroyed after the test.
 */
package com.welvilor.adbwifj

import android.content.ClipboardManager
import android.content.DialogInterface
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import java.io.File
import java.net.InetAddress

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo

import com.welvilor.adbwifj.util.SettingsStore

const val IP = "192.168.7.21"
/**
 * Expected commands, in this order, when ADB over Wi-Fi is switched on; port 5555 matches the
 * connect text.
 */
val START = listOf("setprop service.adb.tcp.port 5555", "start adbd")

/** Gives the phone a Wi-Fi address and empties the su stand-in's record. */
fun prepareDevice() {
    val info = ShadowWifiInfo.newInstance()
    shadowOf(info).setInetAddress(InetAddress.getByName(IP))
    // The shadowed WifiManager returns this info, so NetworkInfo.ip() gives IP.
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager::class.java)).setConnectionInfo(info)
    // The result is dropped; the call only clears lines left by earlier tests.
    commands()
}

/** The commands given to su since the last call. */
fun commands(): List<String> {
    val log = File(System.getenv("SU_LOG"))
    // Deleting after reading makes each call return only newer lines; no file means nothing was
    // recorded.
    return if (log.exists()) log.readLines().also { log.delete() } else emptyList()
}

/**
 * Defaults to false, so a flag that was never written reads as off.
 */
fun flag() = SettingsStore.instance().getBoolean(AppConfig.activeKey, false)

fun idle() = shadowOf(Looper.getMainLooper()).idle()

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val screens = mutableListOf<ActivityController<MainActivity>>()

    /** Opens a screen; each is destroyed after the test, so no receiver outlives it. */
    private fun open(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { screens.add(it) }.get()

    private fun MainActivity.content() = findViewById<TextView>(R.id.tvContent)!!.text.toString()

    private fun MainActivity.tap(id: Int) = findViewById<View>(id)!!.performClick()

    @Before
    fun setUp() = prepareDevice()

    @After
    fun tearDown() = screens.forEach { it.destroy() }

    @Test
    fun opensWithTitleAndEmptyCommand() {
        val activity = open()
        assertEquals(activity.getString(R.string.a1), activity.findViewById<TextView>(R.id.tvTitle)!!.text)
        assertEquals("", activity.content())
        // Opening with the flag off stops adbd once and shows no command.
        assertEquals(listOf("stop adbd"), commands())
        assertFalse(flag())
    }

    @Test
    fun tapOnStatusImageTogglesAdbAndANewScreenKeepsIt() {
        open().tap(R.id.ivStatus)
        // The screen's setup stopped adbd, then the tap ran START, giving three lines in this
        // order.
        assertEquals(listOf("stop adbd") + START, commands())
        assertTrue(flag())

        val activity = open()
        assertEquals("adb connect $IP:5555", activity.content())
        // With the flag on, a new screen runs START again instead of stopping adbd.
        assertEquals(START, commands())
        val status = activity.findViewById<ImageView>(R.id.ivStatus)!!
        // Mipmap b marks on and mipmap a marks off.
        assertEquals(R.mipmap.b, shadowOf(status.drawable).createdFromResId)

        status.performClick()
        assertEquals(listOf("stop adbd"), commands())
        assertEquals("", activity.content())
        assertEquals(R.mipmap.a, shadowOf(status.drawable).createdFromResId)
        assertFalse(flag())
    }

    @Test
    fun copyTakesTheCommandOnlyWhileAdbIsOn() {
        val activity = open()
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        activity.tap(R.id.btnCopy)
        assertEquals("请先开启ADB WIFI后进行复制操作", ShadowToast.getTextOfLatestToast())
        // Before ADB is on, copying only toasts and leaves the clipboard empty.
        assertFalse(clipboard.hasPrimaryClip())

        activity.tap(R.id.ivStatus)
        activity.tap(R.id.btnCopy)
        assertEquals("命令已复制到剪切板", ShadowToast.getTextOfLatestToast())
        assertEquals("adb connect $IP:5555", clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun secondBackLeaves() {
        val activity = open()
        activity.onBackPressed()
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast())
        // The first back press only toasts; the second finishes the screen.
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aboutDialogJoinsQqGroupOrSaysQqIsMissing() {
        val activity = open()
        val application = shadowOf(RuntimeEnvironment.getApplication())
        for (qqInstalled in listOf(true, false)) {
            // Pass one lets any started intent count. Pass two has Robolectric check for a
            // matching activity, so the QQ intent fails and the app must toast.
            application.checkActivities(!qqInstalled)
            shadowOf(activity).clickMenuItem(R.id.about)
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals(activity.getString(R.string.a2), dialog.findViewById<TextView>(android.R.id.message)!!.text)
            assertEquals("我知道了", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            // Runs queued main-looper work so the button's effect lands before the checks.
            idle()
            when (qqInstalled) {
                true -> assertTrue(application.nextStartedActivity.data.toString()
                        .matches(Regex("mqqopensdkapi://bizAgent/qm/qr\\?url=.*%26k%3D" + AppConfig.qqGroupKey)))
                false -> assertEquals("没有安装手机QQ，不能愉快的玩耍了o(╥﹏╥)o", ShadowToast.getTextOfLatestToast())
            }
        }
    }
}
