/*
 * Declares Retrofit GET calls that fetch a version text, a stylesheet, a script and an APK as raw
 * response bodies, using the path constants from MainActivity.kt.
 */
package com.milevel.betxmomo_ci2

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET

/**Ссылка на файлы которые надо скачать
 *
 */

interface FileDownloadClient {
    @GET(LATEST_VERSION_URL)
    fun downloadLastVersionInfo(): Call<ResponseBody>
    @GET(LATEST_CSS)
    fun downloadCSS(): Call<ResponseBody>
    @GET(LATEST_JS)
    fun downloadJS(): Call<ResponseBody>
    @GET(LATEST_VERSION_APK)
    fun downloadLastApk(): Call<ResponseBody>
}
