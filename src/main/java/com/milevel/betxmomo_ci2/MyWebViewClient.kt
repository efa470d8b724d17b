/*
 * Keeps http and https pages inside the WebView, hands every other URL scheme to an outside app,
 * and stops any page whose certificate check fails.
 */
package com.milevel.betxmomo_ci2

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

open class MyWebViewClient: WebViewClient() {

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler, error: SslError?) {
        // Cancelling stops the load of a page with a certificate error instead of going on with
        // it.
        handler.cancel()
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {

        var flag = false

        // Only http: and https: stay in the WebView. For example, tel: or mailto: links become an
        // ACTION_VIEW intent.
        if (!request.url.toString().startsWith("http:")
            && !request.url.toString().startsWith("https:")) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(request.url.toString()))
            try {
                view.context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
            }
            // Returning true marks the URL as handled even when no activity could take it, so a
            // non-web link is never loaded into the page.
            flag = true
        }

        return flag
    }
}
