package com.milevel.betxmomo_ci2

import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Runs the main looper, its clock 10 times as fast as the real one, until [done] or [seconds] have passed. */
fun runMainLooperUntil(seconds: Int = 10, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
}

/**
 * The app's start, not a test (the README's start command; the test command leaves it out): Robolectric launches
 * the manifest's launcher activity, runs its main looper while the update chain works, then prints the screen.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        val web = activity.findViewById<WebView>(R.id.webView)
        val logUpdate = activity.findViewById<TextView>(R.id.tv_logUpdate)
        runMainLooperUntil(60) {
            shadowOf(web).lastLoadedUrl != null || ShadowDialog.getLatestDialog() != null ||
                logUpdate.text == app.getString(R.string.no_internet_connection)
        }
        println("tv_version:   " + activity.findViewById<TextView>(R.id.tv_version).text)
        println("tv_logUpdate: " + logUpdate.text)
        println("app files:    " + app.filesDir.listFiles()!!.joinToString { "${it.name} (${it.length()} bytes)" })
        println("WebView:      " + shadowOf(web).lastLoadedUrl)
        (ShadowDialog.getLatestDialog() as AlertDialog?)?.let {
            println("dialog:       " + it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        }
    }
}
