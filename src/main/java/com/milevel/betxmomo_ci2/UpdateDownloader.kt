/*
 * Runs the startup update chain for a MainActivity: downloadCSS, then downloadJS, then
 * checkVersion, whose result goes to compareVersion. From there the app either renders the WebView
 * or asks the user to install a newer APK. The stylesheet and script are kept in internal storage.
 * The version file and the APK go under the external UPDATE directory. The CSS and JS stages share
 * the countTry counter for their retries. Retrofit on Android delivers enqueue callbacks on the
 * main thread, which is why they update views directly.
 */
package com.milevel.betxmomo_ci2

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

class UpdateDownloader(context: Context, private val logUpdate: TextView, private val webView: WebView) {

    /**
     * The cast requires the passed Context to be a MainActivity, or construction throws
     * ClassCastException. The activity supplies renderWebView, finish and the loader views.
     */
    private val context = context as MainActivity
    /**
     * Attempt counter for the CSS and JS retry loops. It runs from 1 to 5 and is set back to 1
     * before the JS stage starts, so each stage gets up to five tries.
     */
    private var countTry = 1
    /**
     * If the CSS stage or the JS stage fails after all retries, the run carries on only when the
     * earlier local copy of style.css or script.js exists.
     */
    private val style = File(context.filesDir.toString() + File.separator + "style.css")
    private val script = File(context.filesDir.toString()  + File.separator + "script.js")
    private var okHttpClient = OkHttpClient.Builder().build()
    /**
     * The base URL comes from the update.url system property when it is set, otherwise from the
     * default here. Every FileDownloadClient call is resolved against it.
     */
    private val retrofit = Retrofit.Builder()
        .baseUrl(System.getProperty("update.url", "https://updates.example"))
        .client(okHttpClient)
        .build()
    private val fileDownloadClient = retrofit.create(FileDownloadClient::class.java)
    private val pathEx = context.getExternalFilesDir("UPDATE").toString()
    private val pathIn = context.filesDir.toString()


    /**
     * Removes any earlier update.apk before each check, then fetches latest_version.txt and passes
     * control to compareVersion. An HTTP error or a network failure skips the update check and
     * just renders the WebView.
     */
    fun checkVersion(){
        File(pathEx + File.separator + "update.apk").delete()
        logUpdate.text = context.resources.getString(R.string.check_updates)
        val call = fileDownloadClient.downloadLastVersionInfo()

        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful) {
                    response.body()?.let {
                        writeResponseBodyToDisk(it, "latest_version.txt", pathEx)
                    }
                    Log.d(TAG, "onResponse: Download latest_version.txt")
                    compareVersion()
                } else {
                    Log.d(TAG, "onResponse:Download latest_version.txt ERROR!!")
                    context.renderWebView(webView)
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Log.d(TAG, "onFailure:Download latest_version.txt ERROR!!")
                context.renderWebView(webView)
            }

        })
    }

    /**
     * First stage of the chain. On success the old style.css is replaced and downloadJS starts
     * with the counter back at 1. On failure, countTryCSS decides whether to retry.
     */
    fun downloadCSS() {
        logUpdate.text = context.resources.getString(R.string.check_updates)
        fileDownloadClient.downloadCSS().enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful) {
                    style.delete()
                    response.body()?.let {
                        writeResponseBodyToDisk(it, "style.css", pathIn)
                    }
                    Log.d(TAG, "onResponse: countTry:$countTry Download style.css")
                    countTry = 1
                    downloadJS()
                } else {
                    Log.d(TAG, "onResponse: countTry:$countTry Download style.css ERROR!")
                    countTryCSS()
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Log.d(TAG, "onFailure:countTry:$countTry Download style.css ERROR!!")
                countTryCSS()
            }

        })
    }

    /**
     * Retries are posted one second apart on the main looper. For example, failures while countTry
     * is 1, 2, 3 and 4 each schedule another try. The fifth failure finds countTry at 5 and falls
     * back to the cached style.css if it exists, or else shows the no-connection message.
     */
    private fun countTryCSS() {
        if (countTry < 5) {
            countTry++
            Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
                override fun run() {
                    downloadCSS()
                }
            }, 1000)

        } else {
            if (style.exists()) {
                countTry = 1
                downloadJS()
            } else {
                hideLoader()
            }
        }
    }

    /**
     * Same scheme for script.js. After the fifth failure, a cached script.js lets the version
     * check go ahead; without one, the loader is hidden.
     */
    private fun countTryJS() {
        if (countTry < 5) {
            countTry++
            Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
                override fun run() {
                    downloadJS()
                }
            }, 1000)

        } else {
            if (script.exists()) {
                checkVersion()
            } else {
                hideLoader()
            }
        }
    }

    /**
     * The chain stops here without rendering the WebView, leaving only the no-connection text. The
     * activity's layout must contain the progressBar and loader views.
     */
    private fun hideLoader() {
        val progressBar = context.findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = ProgressBar.GONE
        val loader = context.findViewById<ImageView>(R.id.loader)
        loader.visibility = ImageView.GONE
        logUpdate.text = context.resources.getString(R.string.no_internet_connection)
    }


    /**
     * Second stage. On success it replaces script.js and goes on to checkVersion. On failure it
     * retries through countTryJS, using the same countTry as the CSS stage.
     */
    fun downloadJS() {
        logUpdate.text = context.resources.getString(R.string.check_updates)
        fileDownloadClient.downloadJS().enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful) {
                    script.delete()
                    response.body()?.let {
                        writeResponseBodyToDisk(it, "script.js", pathIn)
                    }
                    Log.d(TAG, "onResponse: countTry:$countTry Download script.js")
                    checkVersion()
                } else {
                    Log.d(
                        TAG,
                        "onResponse:countTry:$countTry Download script.js ERROR!!"
                    )
                    countTryJS()
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Log.d(
                    TAG,
                    "onFailure: countTry:$countTry Download script.css ERROR!!"
                )
                countTryJS()
            }
        })
    }


    /**
     * Compares the dotted versions part by part, padding the shorter one with zeros, and the first
     * non-zero difference decides. Example: server 1.2.10 against installed 1.2.9 gives
     * differences [0,0,1], so newer is 1 and the dialog opens. 1.2 against 1.2.0 gives all zeros,
     * so the WebView renders. Every part of both strings must be an integer, or toInt throws.
     */
    private fun compareVersion() {
        val verParts = File(pathEx + File.separator + "latest_version.txt")
            .readText()
            .trim()
            .split(".")
            .map { it.toInt() }
        val versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        val versionParts = versionName.split(".").map { it.toInt() }
        val newer = (0 until maxOf(verParts.size, versionParts.size))
            .map { verParts.getOrElse(it) { 0 } - versionParts.getOrElse(it) { 0 } }
            .firstOrNull { it != 0 } ?: 0
        if (newer > 0) {
            runDialog()
        } else {
            context.renderWebView(webView)
            logUpdate.text = ""
        }
    }



    /**
     * The dialog cannot be cancelled, so the user must choose. Update downloads the APK; the
     * negative button finishes the activity, so the current version is never shown past this
     * point.
     */
    private fun runDialog() {
        val alertDialog: AlertDialog.Builder = AlertDialog.Builder(context)
        alertDialog.setTitle(context.resources.getString(R.string.new_version))
        alertDialog.setMessage(context.resources.getString(R.string.dialog_text))
        alertDialog.setCancelable(false)
        //Update button
        alertDialog.setPositiveButton(context.resources.getString(R.string.positive_button),
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    downloadApk()
                }
            })
        //Cancel button
        alertDialog.setNegativeButton(context.resources.getString(R.string.negative_button),
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    context.finish()
                }
            })
        alertDialog.show()
    }

    /**
     * Saves the APK in the external UPDATE directory and opens the system installer. On an HTTP
     * error or a network failure, it renders the WebView with the installed version instead.
     */
    private fun downloadApk(){
        logUpdate.text = context.resources.getText(R.string.update_downloading)
        fileDownloadClient.downloadLastApk().enqueue(object : Callback<ResponseBody> {

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {

                if (response.isSuccessful) {
                    response.body()?.let {
                        writeResponseBodyToDisk(it, "update.apk", pathEx)
                    }

                    Log.d(TAG, "onResponse:Download update.apk")

                    //Install APK
                    val fileToRead = File(pathEx + File.separator + "update.apk")
                    val uri = Uri.fromFile(fileToRead)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Log.d(TAG, "Build.VERSION.SDK_INT >= 24")
                        val contentUri =
                            FileProvider.getUriForFile(
                                context,
                                "com.milevel.betxmomo_ci2.provider",
                                fileToRead
                            )
                        val install = Intent(Intent.ACTION_VIEW, contentUri)
                        @Suppress("DEPRECATION") install.setDataAndType(
                            contentUri,
                            "application/vnd.android.package-archive")
                        install.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
                        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        // NEW_TASK is added so the installer starts in its own task, apart from
                        // the activity's.
                        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(install)
                    } else {
                        Log.d(TAG, "Build.VERSION.SDK_INT < 24")
                        val install = Intent(Intent.ACTION_VIEW)
                        install.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        @Suppress("DEPRECATION") install
                            .setDataAndType(uri, "application/vnd.android.package-archive")
                        context.startActivity(install)
                    }

                } else {
                    Log.d(TAG, "onResponse:Download update.apk ERROR!!")
                    context.renderWebView(webView)
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Log.d(TAG, "onFailure:Download update.apk ERROR!!")
                context.renderWebView(webView)
            }

        })

    }

    /**
     * Streams the body to path/fileName in 4 KB chunks and logs progress against contentLength,
     * which is -1 when the length is unknown. FileOutputStream overwrites any existing file. The
     * inner block returns true after the flush or false on an IOException while copying, and both
     * streams are closed in finally.
     */
    private fun writeResponseBodyToDisk(body: ResponseBody, fileName: String, path: String?): Boolean {
        return try {
            val file = File(path + File.separator + fileName)
            var inputStream: InputStream? = null
            var outputStream: OutputStream? = null

            try {
                val buffer = ByteArray(4096)
                val fileSize = body.contentLength()
                var fileSizeDownloaded: Long = 0
                inputStream = body.byteStream()
                outputStream = FileOutputStream(file)

                while (true){
                    val read : Int = inputStream.read(buffer)
                    if (read == -1){
                        break
                    }
                    outputStream.write(buffer, 0,  read)
                    fileSizeDownloaded += read
                    Log.d(TAG, "file download: $fileSizeDownloaded of $fileSize")
                }
                outputStream.flush()
                true
            } catch (e: IOException) {
                false
            } finally {
                inputStream?.close()
                outputStream?.close()
            }
        } catch (e: IOException) {
            true
        }
    }
}
