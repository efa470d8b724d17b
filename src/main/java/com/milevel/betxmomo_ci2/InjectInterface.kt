/*
 * Reads stylesheet and script files from the app's internal files directory and runs them inside a
 * WebView through javascript: URLs. CSS is Base64-encoded, then decoded in the page with atob and
 * placed in a new style element appended to head. JS is read line by line, joined, and wrapped in
 * an immediately invoked function. Both methods take only a file name, so the files must already
 * be saved under filesDir.
 */
package com.milevel.betxmomo_ci2

import android.content.Context
import android.util.Base64
import android.webkit.WebView
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader

/**Внедрение JS и CSS
 */

class InjectInterface(private val context: Context) {

    fun injectCSS(view: WebView, cssName: String) {
        try {
            val inputStream =
                FileInputStream(File(context.filesDir.toString() + File.separator + cssName))
            val buffer = ByteArray(inputStream.available())
            inputStream.read(buffer)
            inputStream.close()
            // NO_WRAP keeps the Base64 text on one line with no quotes, so it fits inside the
            // single-quoted atob argument without breaking the script.
            val encoded = Base64.encodeToString(buffer, Base64.NO_WRAP)
            view.loadUrl(
                "javascript:(function() {" +
                        "var parent = document.getElementsByTagName('head').item(0);" +
                        "var style = document.createElement('style');" +
                        "style.type = 'text/css';" +
                        "style.innerHTML = window.atob('${encoded}');" +
                        "parent.appendChild(style)" + "})()"
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun injectJS(view: WebView, jsName: String) {
        // If the file is missing or unreadable, the exception is ignored, ret stays empty, and an
        // empty function is still run in the page.
        var ret = ""
        try {
            val inputStream =
                FileInputStream(File(context.filesDir.toString() + File.separator + jsName))
            val inputStreamReader = InputStreamReader(inputStream)
            val bufferedReader = BufferedReader(inputStreamReader)
            var receiveString: String? = ""
            val stringBuilder = StringBuilder()
            while (bufferedReader.readLine().also { receiveString = it } != null) {
                // a javascript: URL drops raw line breaks, %0A comes back as one
                stringBuilder.append(receiveString).append("%0A")
            }
            inputStream.close()
            ret = stringBuilder.toString()
        } catch (e: Exception) {
        }
        view.loadUrl("javascript:(function(){" + ret + "})()")
    }
}
