package com.milevel.betxmomo_ci2

import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Robolectric's WebView, but as on a device a javascript: URL runs in the page and leaves its URL alone. */
@Implements(WebView::class)
class DeviceWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun loadUrl(url: String) {
        if (url.startsWith("javascript:")) scripts += url else super.loadUrl(url)
    }
}
