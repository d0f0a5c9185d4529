/*
 * Screen that turns ADB over TCP port 5555 on and off through shell commands and shows the
 * matching "adb connect" command. The on/off flag is kept in SettingsStore under
 * AppConfig.activeKey. On creation, and whenever a local broadcast with AppConfig.action arrives,
 * syncAdbState reads that flag and applies it again, so changes made from the quick settings tile
 * appear here. Tapping the status image flips the state through toggleAdb. The copy button puts
 * the shown command on the clipboard, and that text is empty while ADB is off.
 */
package com.welvilor.adbwifj

import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import lib.ui.toast.Toaster

import com.welvilor.adbwifj.util.NetworkInfo
import com.welvilor.adbwifj.util.SettingsStore
import com.welvilor.adbwifj.util.Shell

class MainActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Copy of the stored activeKey flag: toggleAdb flips it and syncAdbState reloads it from
     * SettingsStore.
     */
    private var adbEnabled = false
    /**
     * Time of the last back press that showed the exit hint; starting at 0 means the first press
     * always shows the hint.
     */
    private var lastBackPressTime = 0L
    /**
     * Set in onCreate and cleared in onDestroy; both use !! on it, so it must be assigned before
     * onDestroy runs.
     */
    private var statusReceiver: StatusReceiver? = null

    // Opens the QQ group-join page for the given key
    private fun openQqWithKey(key: String): Boolean {
        val intent = Intent()
        // The key is appended to a URL that is already percent-encoded inside the custom-scheme
        // URI, so it is not encoded again here.
        intent.data = Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D$key")
        // startActivity throws when nothing handles this scheme, and the catch reports that with a
        // toast and false instead of crashing.
        try {
            startActivity(intent)
            return true
        } catch (e: Exception) {
            showToast("没有安装手机QQ，不能愉快的玩耍了o(╥﹏╥)o")
            return false
        }
    }

    private fun showToast(text: String) {
        Toaster.make(this, text, Toast.LENGTH_SHORT, false).show()
    }

    /**
     * Does the opposite of the current adbEnabled, while syncAdbState applies the stored value
     * unchanged.
     */
    private fun toggleAdb() {
        if (adbEnabled) {
            Shell.run("stop adbd")
            findViewById<TextView>(R.id.tvContent).text = null
            findViewById<ImageView>(R.id.ivStatus).setImageResource(R.mipmap.a)
            adbEnabled = false
            SettingsStore.instance().putBoolean(AppConfig.activeKey, false)
        } else {
            // The port property is set before adbd starts so the daemon listens on TCP 5555;
            // turning off only stops adbd and leaves the property set.
            Shell.run("setprop service.adb.tcp.port 5555")
            Shell.run("start adbd")
            findViewById<TextView>(R.id.tvContent).text = "adb connect %s:5555"
                    .format(NetworkInfo.ip())
            findViewById<ImageView>(R.id.ivStatus).setImageResource(R.mipmap.b)
            adbEnabled = true
            // Storing the flag lets the tile and the next launch see the new state.
            SettingsStore.instance().putBoolean(AppConfig.activeKey, true)
        }
    }

    /**
     * Applies the stored flag instead of checking whether adbd is running: with nothing stored it
     * defaults to off and runs "stop adbd", and it writes the same value back.
     */
    private fun syncAdbState() {
        adbEnabled = SettingsStore.instance().getBoolean(AppConfig.activeKey, false)

        if (adbEnabled) {
            Shell.run("setprop service.adb.tcp.port 5555")
            Shell.run("start adbd")
            findViewById<TextView>(R.id.tvContent).text = "adb connect %s:5555"
                    .format(NetworkInfo.ip())
            findViewById<ImageView>(R.id.ivStatus).setImageResource(R.mipmap.b)
            adbEnabled = true
            SettingsStore.instance().putBoolean(AppConfig.activeKey, true)
        } else {
            Shell.run("stop adbd")
            findViewById<TextView>(R.id.tvContent).text = null
            findViewById<ImageView>(R.id.ivStatus).setImageResource(R.mipmap.a)
            adbEnabled = false
            SettingsStore.instance().putBoolean(AppConfig.activeKey, false)
        }
    }

    override fun onBackPressed() {
        when {
            // A second press within 2000 ms exits; otherwise the press only shows the hint and
            // restarts the window. For example, presses at 5000 and 6500 ms exit, while presses at
            // 5000 and 7500 ms do not.
            System.currentTimeMillis() - lastBackPressTime > 2000 -> {
                showToast("再按一次退出")
                lastBackPressTime = System.currentTimeMillis()
            }
            else -> {
                super.onBackPressed()
            }
        }
    }

    override fun onClick(v: View?) {
        when {
            v?.id == R.id.ivStatus -> {
                toggleAdb()
            }
            v?.id == R.id.btnCopy -> {
                // tvContent is cleared while ADB is off, so an empty string here means ADB WIFI
                // has not been turned on.
                val command = findViewById<TextView>(R.id.tvContent).text.toString()
                when {
                    TextUtils.isEmpty(command) -> showToast("请先开启ADB WIFI后进行复制操作")
                    else -> {
                        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(ClipData.newPlainText("text", command))
                        showToast("命令已复制到剪切板")
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.a2)

        findViewById<TextView>(R.id.tvTitle).setText(R.string.a1)
        findViewById<Toolbar>(R.id.toolbar).title = ""

        setSupportActionBar(findViewById(R.id.toolbar))
        ViewCompat.setElevation(findViewById(R.id.toolbar), 4.0f)

        findViewById<ImageView>(R.id.ivStatus).setOnClickListener(this)
        findViewById<Button>(R.id.btnCopy).setOnClickListener(this)

        // Restores the saved state on every creation, which also runs that state's shell commands
        // again.
        syncAdbState()

        // Registered with LocalBroadcastManager, so only broadcasts sent inside this process, such
        // as the tile's, reach it.
        statusReceiver = StatusReceiver()
        val filter = IntentFilter().apply {
            addAction(AppConfig.action)
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver!!, filter)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.a, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Depends on onCreate having assigned the receiver; the field is cleared afterwards so the
        // receiver is no longer held.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver!!)
        statusReceiver = null
    }

    /**
     * The item is not checked, so every menu item opens the same dialog; its negative button tries
     * to open QQ with AppConfig.qqGroupKey.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        AlertDialog.Builder(this)
                .setMessage(R.string.a2)
                .setPositiveButton("我知道了", null)
                .setNegativeButton("加入QQ群", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        openQqWithKey(AppConfig.qqGroupKey)
                    }
                })
                .create()
                .show()

        return super.onOptionsItemSelected(item)
    }

    /**
     * Inner so that onReceive can call syncAdbState on this activity; broadcasts with any other
     * action are ignored.
     */
    private inner class StatusReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            when (AppConfig.action == intent.action) {
                true -> {
                    syncAdbState()
                }
                else -> {}
            }
        }
    }
}
