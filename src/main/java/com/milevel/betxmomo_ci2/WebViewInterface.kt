/*
 * Helpers for a WebView: one enables JavaScript, DOM storage and scrollbars, sets the
 * link-handling client, then loads a URL; the other saves the current URL when its host matches.
 */
package com.milevel.betxmomo_ci2

import android.net.Uri
import android.webkit.WebView

class WebViewInterface {

    fun loadUrlInWebView(view: WebView, url: String?){
        view.settings.javaScriptEnabled = true
        view.settings.domStorageEnabled = true
        view.isVerticalScrollBarEnabled = true
        view.isHorizontalScrollBarEnabled = true
        view.webViewClient = MyWebViewClient()
        if (url != null) {
            view.loadUrl(url)
        }
    }

    fun savedLastUrl(view: WebView, host: String, preference: MyPreference){
        view.url?.let {
            // The match uses contains, so any host that includes the given text, such as a
            // subdomain, is saved.
            if (Uri.parse(it).host?.contains(host) == true){
                preference.setLastUrl(it)
            }
        }
    }
}
