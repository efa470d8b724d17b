/*
 * Drives MainActivity under Robolectric against a MockWebServer that serves the update files,
 * whose base URL is passed to the app through the update.url system property before each test. The
 * dispatcher answers from the served map, can fail a path a set number of times through failures,
 * and logs every requested path in asked, so tests can count requests per path. Each test starts
 * the activity with start or startSite, moves the main looper on with runMainLooperUntil or
 * idleFor, then checks files, preferences, dialogs and the WebView's shadow. WebView callbacks are
 * called by hand on the client read back from the shadow, and DeviceWebView collects javascript:
 * URLs instead of loading them.
 */
package com.milevel.betxmomo_ci2

import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Animatable2
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.time.Duration
import java.util.Collections
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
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
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

private const val MIRROR = "https://mirror.example/"
private const val CSS = "body{color:red}"
/**
 * The line comment followed by a newline checks that the injected script keeps its line break,
 * encoded as %0A, so the comment cannot swallow the second statement.
 */
private const val JS = "var a = 1; // one\nvar b = 2;"

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceWebView::class])
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val preference by lazy { MyPreference(app) }
    private val server = MockWebServer()
    /** the update server's files, and how many times each path fails before it answers */
    private val served = mutableMapOf(LATEST_CSS to CSS, LATEST_JS to JS, LATEST_VERSION_URL to "1.0")
    /**
     * Remaining failures per path: any positive count makes dispatch answer 404 and lower the
     * count by one.
     */
    private val failures = mutableMapOf<String, Int>()
    /**
     * Synchronized because MockWebServer calls dispatch on its own threads while the test reads
     * the list on the main thread.
     */
    private val asked = Collections.synchronizedList(mutableListOf<String>())
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val web get() = activity.findViewById<WebView>(R.id.webView)
    private val device get() = Shadow.extract<DeviceWebView>(web)
    /**
     * The WebViewClient the activity installed, read from the shadow so tests can call its
     * callbacks directly.
     */
    private val client get() = shadowOf(web).webViewClient

    @Before
    fun serve() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!
                asked += path
                // With failures[path] = 2 the first request sees fails 2 and stores 1, the second
                // sees 1 and stores 0, and the third sees 0 and gets the body; the count keeps
                // falling below zero afterwards without effect.
                val fails = failures[path] ?: 0
                failures[path] = fails - 1
                val body = served[path]
                // A path missing from served always gets 404, which is how tests make a file never
                // arrive.
                return if (body == null || fails > 0) MockResponse().setResponseCode(404) else MockResponse().setBody(body)
            }
        }
        // Set in @Before so the server's root URL is in place before any test starts the activity.
        System.setProperty("update.url", server.url("/").toString())
    }

    @After
    fun stop() = server.shutdown()

    private fun start() {
        // setup() takes the activity through create, start and resume, so the update chain can
        // begin right away.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun startSite() {
        start()
        // Loading URL_DEF_VALUE marks the end of the update chain, so tests using this wait until
        // the site has been opened.
        runMainLooperUntil { device.lastLoadedUrl == URL_DEF_VALUE }
    }

    private fun logUpdate() = activity.findViewById<TextView>(R.id.tv_logUpdate).text.toString()

    private fun asked(path: String) = asked.count { it == path }

    private fun dialog(): AlertDialog {
        // Version 1.1 is newer than the 1.0 the app shows, so the new-version dialog appears, and
        // an apk body is available for the update button.
        served[LATEST_VERSION_URL] = "1.1"
        served[LATEST_VERSION_APK] = "apk"
        start()
        runMainLooperUntil { ShadowDialog.getLatestDialog() != null }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * A minimal main-frame GET request for the given URL, enough for the client's callbacks.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun open(url: String) {
        // The shadow WebView only records the URL, so the page's finish is reported to the client
        // by hand.
        web.loadUrl(url)
        client.onPageFinished(web, url)
    }

    @Test
    fun `the launcher starts the boot screen with the version and the animated loader`() {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launcher.component!!.className)
        start()
        assertEquals("1.0", activity.findViewById<TextView>(R.id.tv_version).text)
        assertEquals(app.getColor(R.color.colorStatusBar), activity.window.statusBarColor)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.loadScreen).visibility)
        assertTrue(activity.findViewById<View>(R.id.loader).background is Animatable2)
    }

    @Test
    fun `without a network nothing is downloaded and the screen says so`() {
        // With no active network the connection check is false, so the chain must stop before any
        // request reaches the server.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        start()
        assertEquals(app.getString(R.string.no_internet_connection), logUpdate())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)
        assertEquals(0, server.requestCount)
    }

    @Test
    fun `the add-ons are saved and with no newer version the site opens`() {
        // 0.9.1 is older than 1.0, so no dialog appears and the site opens.
        served[LATEST_VERSION_URL] = "0.9.1"
        startSite()
        // One request per file in this order shows the chain fetches style, then script, then
        // version, each after the previous one.
        assertEquals(listOf(LATEST_CSS, LATEST_JS, LATEST_VERSION_URL), asked)
        assertEquals(CSS, File(app.filesDir, "style.css").readText())
        assertEquals(JS, File(app.filesDir, "script.js").readText())
        assertEquals("0.9.1", File(app.getExternalFilesDir("UPDATE"), "latest_version.txt").readText())
        assertEquals("", logUpdate())
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
    }

    @Test
    fun `a failed download is tried again a second later, five tries for each file`() {
        // The style fails twice and succeeds on its third request; the script fails four times and
        // succeeds on its fifth, the last one allowed.
        failures[LATEST_CSS] = 2
        failures[LATEST_JS] = 4
        start()
        runMainLooperUntil { asked(LATEST_CSS) == 1 }
        // After 900 ms of looper time there is still only one style request, so the retry waits
        // about a second, while the log shows check_updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
        assertEquals(1, asked(LATEST_CSS))
        assertEquals(app.getString(R.string.check_updates), logUpdate())
        runMainLooperUntil { device.lastLoadedUrl == URL_DEF_VALUE }
        assertEquals(3, asked(LATEST_CSS))
        assertEquals(5, asked(LATEST_JS))
    }

    @Test
    fun `after five failed style downloads the loader goes`() {
        served.remove(LATEST_CSS)
        start()
        runMainLooperUntil { logUpdate() == app.getString(R.string.no_internet_connection) }
        // Five style tries and no script request show the chain stops at the first file that
        // exhausts its tries.
        assertEquals(5, asked(LATEST_CSS))
        assertEquals(0, asked(LATEST_JS))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loader).visibility)
    }

    @Test
    fun `after five failed downloads an earlier style and script let the chain go on`() {
        served.remove(LATEST_CSS)
        served.remove(LATEST_JS)
        // Files left from an earlier run are kept when the downloads fail, and their presence lets
        // the chain carry on to the site.
        File(app.filesDir, "style.css").writeText("p{}")
        File(app.filesDir, "script.js").writeText("var earlier;")
        startSite()
        assertEquals(5, asked(LATEST_CSS))
        assertEquals(5, asked(LATEST_JS))
        assertEquals("p{}", File(app.filesDir, "style.css").readText())
        assertEquals("var earlier;", File(app.filesDir, "script.js").readText())
    }

    @Test
    fun `a failed version file opens the site`() {
        served.remove(LATEST_VERSION_URL)
        startSite()
        // A single request shows the version file is not retried; its failure still opens the
        // site.
        assertEquals(1, asked(LATEST_VERSION_URL))
    }

    @Test
    fun `update on a newer version downloads the apk and starts the installer`() {
        val dialog = dialog()
        assertEquals(app.getString(R.string.new_version),
            dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        // The dialog cannot be dismissed by back or an outside tap, so only its buttons decide.
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling runs the work posted by the click before the log text is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.update_downloading), logUpdate())
        runMainLooperUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The apk is handed to the installer through a content URI under the package's provider
        // authority, not as a file path.
        assertEquals("content://com.milevel.betxmomo_ci2.provider/update/update.apk", install.data.toString())
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("apk", File(app.getExternalFilesDir("UPDATE"), "update.apk").readText())
    }

    @Test
    fun `cancel on a newer version finishes the activity`() {
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        // The site is never loaded once the update is refused.
        assertEquals(null, device.lastLoadedUrl)
    }

    @Test
    fun `a new mirror is saved and its host once the mirror's page finishes`() {
        startSite()
        open(URL_DEF_VALUE)
        assertEquals("downloads-portal.example", preference.getHost())
        // The mirror is let through to the WebView and saved as soon as it is requested, before
        // its page finishes.
        assertFalse(client.shouldOverrideUrlLoading(web, request(MIRROR)))
        assertEquals(MIRROR, preference.getMirror())
        // Finishing the default portal again leaves the host alone; the host only changes when the
        // mirror's own page finishes.
        client.onPageFinished(web, URL_DEF_VALUE)
        open(MIRROR)
        assertEquals("mirror.example", preference.getHost())
        assertEquals(MIRROR, preference.getLastUrl())
    }

    @Test
    fun `the saved mirror opens the saved last url a second later`() {
        preference.setMirror(MIRROR)
        preference.setLastUrl("${MIRROR}page")
        startSite()
        assertFalse(client.shouldOverrideUrlLoading(web, request(MIRROR)))
        // The default URL loads first, and only after a full second does the saved last URL
        // follow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
        assertEquals(URL_DEF_VALUE, device.lastLoadedUrl)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals("${MIRROR}page", device.lastLoadedUrl)
    }

    @Test
    fun `the last url is saved on the saved host only, and when the app is left`() {
        startSite()
        open("https://site.example/a")
        assertEquals("site.example", preference.getHost())
        // Pages on another host and about:blank do not overwrite the last URL saved for
        // site.example.
        open("https://other.example/b")
        open("about:blank")
        assertEquals("https://site.example/a", preference.getLastUrl())
        web.loadUrl("https://site.example/c")
        // Pausing saves the WebView's current URL, here one whose page never finished.
        controller.pause()
        assertEquals("https://site.example/c", preference.getLastUrl())
    }

    @Test
    fun `the boot screen goes when the first page shows and stays gone`() {
        startSite()
        val screen = activity.findViewById<View>(R.id.loadScreen)
        client.onPageStarted(web, URL_DEF_VALUE, null)
        assertEquals(View.VISIBLE, screen.visibility)
        // The boot screen hides on onPageCommitVisible, not on onPageStarted, and a later page
        // start does not bring it back.
        client.onPageCommitVisible(web, URL_DEF_VALUE)
        assertEquals(View.GONE, screen.visibility)
        client.onPageStarted(web, MIRROR, null)
        assertEquals(View.GONE, screen.visibility)
    }

    @Test
    fun `each resource gets the style and the script, each finished page the script`() {
        startSite()
        // The expected script wraps the file in an immediately called function, with each newline
        // written as %0A, including a trailing one.
        val script = "javascript:(function(){var a = 1; // one%0Avar b = 2;%0A})()"
        client.onLoadResource(web, "${MIRROR}app.js")
        // The first script injected for a resource carries the style as Base64 decoded in the page
        // with window.atob.
        assertTrue(device.scripts[0].contains("window.atob('${Base64.encodeToString(CSS.toByteArray(), Base64.NO_WRAP)}')"))
        assertEquals(script, device.scripts[1])
        client.onPageFinished(web, MIRROR)
        // A finished page gets the script only, not the style.
        assertEquals(listOf(script), device.scripts.drop(2))
    }

    @Test
    fun `a link that is not http or https opens in another app`() {
        startSite()
        assertTrue(client.shouldOverrideUrlLoading(web, request("tel:123")))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("tel:123", intent.dataString)
        // From here starting an activity that nothing resolves throws, yet the client must still
        // return true without crashing.
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(web, request("tel:123")))
        // A fresh client not attached to the activity also claims the tel: link.
        assertTrue(MyWebViewClient().shouldOverrideUrlLoading(web, request("tel:123")))
    }

    @Test
    fun `an unresolved name reopens the portal and an ssl error cancels the load`() {
        startSite()
        open("https://site.example/a")
        // A host lookup failure resets the saved last URL to the portal and loads it again.
        client.onReceivedError(web, request("https://site.example/a"), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        assertEquals(URL_DEF_VALUE, preference.getLastUrl())
        assertEquals(URL_DEF_VALUE, device.lastLoadedUrl)
        var cancelled = false
        // A null SslError is enough here, since only the handler's cancel is checked.
        client.onReceivedSslError(web, object : SslErrorHandler() {
            override fun cancel() {
                cancelled = true
            }
        }, null)
        assertTrue(cancelled)
    }

    @Test
    fun `back goes back in the history, or says there is none`() {
        start()
        activity.onBackPressed()
        assertEquals("No History Available", ShadowToast.getTextOfLatestToast())
        // The shadow's history lets goBack return to the previous entry, so the second back press
        // moves instead of showing the toast.
        shadowOf(web).pushEntryToHistory(URL_DEF_VALUE)
        shadowOf(web).pushEntryToHistory(MIRROR)
        activity.onBackPressed()
        assertEquals(URL_DEF_VALUE, web.url)
    }
}
