/*
 * Hosts a WebView that first opens a mirror lookup address, follows its first redirect to a
 * mirror, and keeps the last visited page and host in preferences. onCreate builds the helpers in
 * init and, when a network is available, starts UpdateDownloader.downloadCSS. renderWebView is
 * public and takes the WebView to configure. Its client shows the load screen when a page starts
 * and hides it on the first visible commit. It injects the stored CSS and JS as resources load and
 * pages finish, and it falls back to the lookup address when a host name fails to resolve.
 */
package com.milevel.betxmomo_ci2

import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.drawable.Animatable2
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.google.firebase.analytics.FirebaseAnalytics

const val BASE_URL = "https://downloads-portal.example"
const val BASE_PATH = "/betxmomo/ci2/"
/**
 * These paths are used by the GET annotations in FileDownloadClient.
 */
const val LATEST_VERSION_URL = "${BASE_PATH}latest_version.txt"
const val LATEST_VERSION_APK = "${BASE_PATH}betxmomo.apk"
const val LATEST_CSS = "${BASE_PATH}assets/style.txt"
const val LATEST_JS = "${BASE_PATH}assets/script.txt"
const val TAG = "MyLogs"
/**
 * Address of the mirror lookup script: it is the first page loaded, the default last URL, and the
 * fallback after a name resolution error.
 */
const val URL_DEF_VALUE = "$BASE_URL${BASE_PATH}getmirror.php"

class MainActivity : AppCompatActivity() {
    /**
     * Host of the current site, reread from preferences in onPageFinished and passed to
     * savedLastUrl after page loads and on pause; it is empty until the first save.
     */
    private var myHost: String = ""
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private lateinit var connectionDetector: ConnectionDetector
    private lateinit var updateDownloader: UpdateDownloader
    private lateinit var inject: InjectInterface

    private lateinit var bootScreenInterface: BootScreenInterface
    private lateinit var webViewInterface: WebViewInterface
    private lateinit var preference: MyPreference
    private lateinit var currentVersion: String
    private lateinit var cookieManager: CookieManager

    private val jsName = "script.js"
    private val cssName = "style.css"

    private var onReceivedError: Boolean = false
    /**
     * When false, the next onPageFinished skips saving and only sets this flag back to true; it is
     * cleared on the first jump to a mirror.
     */
    private var isSaveLastUrl = true
    /**
     * Set on the first jump to a mirror, so that the next saving onPageFinished overwrites the
     * stored host with the new page's host.
     */
    private var saveMyHost = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val pInfo: PackageInfo = packageManager.getPackageInfo(packageName, 0)
        currentVersion = pInfo.versionName
        findViewById<TextView>(R.id.tv_version).text = currentVersion
        with(window) {
            statusBarColor = ContextCompat.getColor(this@MainActivity, R.color.colorStatusBar)
        }
        // Animatable2 exists only from API 23, so older devices get the plain progress bar instead
        // of the animated loader.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            animate(
                findViewById<ImageView>(R.id.loader)
            )
        } else {
            findViewById<ImageView>(R.id.loader).visibility = View.GONE
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        }
        init()

        // Without a network no download starts, and the log view shows the no-connection message
        // instead.
        if (connectionDetector.isNetworkAvailable(this)) {
            //download file
            updateDownloader.downloadCSS()
        } else {
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            findViewById<TextView>(R.id.tv_logUpdate).text =
                resources.getString(R.string.no_internet_connection)
        }

    }

    /**
     * Cookies are flushed to storage and the current page is saved before the activity leaves the
     * foreground.
     */
    override fun onPause() {
        cookieManager.flush()
        webViewInterface.savedLastUrl(findViewById(R.id.webView), myHost, preference)
        super.onPause()
    }

    override fun onBackPressed() {
        if (findViewById<WebView>(R.id.webView).canGoBack()) {
            findViewById<WebView>(R.id.webView).goBack()
        } else
            Toast.makeText(this, "No History Available", Toast.LENGTH_SHORT).show()
    }

    private fun init() {
        cookieManager = CookieManager.getInstance()
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        bootScreenInterface = BootScreenInterface()
        preference = MyPreference(this)
        webViewInterface = WebViewInterface()
        connectionDetector = ConnectionDetector()
        updateDownloader =
            UpdateDownloader(this, findViewById(R.id.tv_logUpdate), findViewById(R.id.webView))
        inject = InjectInterface(this)
    }

    fun renderWebView(viewWeb: WebView) {
        val myWeb = findViewById<WebView>(R.id.webView)
        webViewInterface.loadUrlInWebView(myWeb, URL_DEF_VALUE)
        // Stays true until the first http(s) navigation to a host outside downloads-portal, so the
        // mirror handling below runs once per renderWebView call.
        var isDefURLValue = true

        viewWeb.webViewClient = object : MyWebViewClient() {

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                val url = request.url.toString()
                // URLs with other schemes are left to MyWebViewClient's own handling.
                if (!(url.startsWith("http:") || url.startsWith("https:"))) {
                    return super.shouldOverrideUrlLoading(view, request)
                } else if (isDefURLValue && !url.contains("downloads-portal") ) {
                    // первый переход с сервиса на зеркало: тот же адрес - открываем последний URL, иначе запоминаем зеркало
                    if (preference.getMirror() == url) {
                        // Example: if mirror A is stored and the redirect goes to A again, the
                        // mirror load is stopped and the saved last page opens after one second. A
                        // redirect to mirror B instead stores B and loads it normally.
                        val lastUrl = preference.getLastUrl()
                        view.stopLoading()
                        Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
                            override fun run() {
                                if (lastUrl != null) view.loadUrl(lastUrl)
                            }
                        }, 1000) // 1 second pause
                    } else preference.setMirror(url)
                    isDefURLValue = false
                    isSaveLastUrl = false
                    saveMyHost = true
                }
                // Returning false lets the WebView load every http(s) URL itself, including the
                // mirror.
                return false
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                bootScreenInterface.showView(findViewById<ConstraintLayout>(R.id.loadScreen))
                onReceivedError = false
                super.onPageStarted(view, url, favicon)
            }

            // Injection repeats for every loaded resource, and each CSS injection appends one more
            // style element to the page.
            override fun onLoadResource(view: WebView?, url: String?) {
                inject.injectCSS(viewWeb, cssName)
                inject.injectJS(viewWeb, jsName)
                super.onLoadResource(view, url)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                inject.injectJS(viewWeb, jsName)
                // The host is written when none is stored yet or right after a mirror switch.
                // myHost is then reread from preferences, so savedLastUrl always receives the
                // stored host.
                if (isSaveLastUrl) {
                    if (preference.getHost() == null) {
                        myHost = Uri.parse(url).host.toString()
                        preference.setHost(myHost)
                        saveMyHost = false
                    }
                    if (saveMyHost) {
                        myHost = Uri.parse(url).host.toString()
                        preference.setHost(myHost)
                        saveMyHost = false
                    }
                    cookieManager.flush()
                    myHost = preference.getHost().toString()
                    webViewInterface.savedLastUrl(
                        findViewById(R.id.webView),
                        myHost,
                        preference
                    )
                } else {
                    // The page that finishes right after the mirror jump is not saved; the pages
                    // after it are.
                    isSaveLastUrl = true
                }
                super.onPageFinished(view, url)
            }

            override fun onPageCommitVisible(view: WebView?, url: String?) {
                // hideView acts only once, so the load screen stays hidden for every later page.
                bootScreenInterface.hideView(findViewById<ConstraintLayout>(R.id.loadScreen))
                super.onPageCommitVisible(view, url)
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    TODO("VERSION.SDK_INT < M")
                } else {
                    // A failed name lookup resets the last URL and reloads the lookup address, so
                    // an unreachable mirror leads back to a new mirror lookup; this callback also
                    // fires for sub-resource requests.
                    if (error!!.description.contains("ERR_NAME_NOT_RESOLVED")) {
                        preference.setLastUrl(URL_DEF_VALUE)
                        view!!.loadUrl(URL_DEF_VALUE)
                    }
                }
                super.onReceivedError(view, request, error)
            }
        }
    }

    private fun animate(view: View) {
        // The loader's background must be an Animatable2 drawable, otherwise this cast throws.
        val myIcon = view.background as Animatable2
        // Restarting from onAnimationEnd makes the animation loop for as long as the view exists.
        myIcon.registerAnimationCallback(object : Animatable2.AnimationCallback() {
            override fun onAnimationEnd(drawable: Drawable) {
                myIcon.start()
            }
        })
        myIcon.start()
    }
}
