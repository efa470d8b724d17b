/*
 * Wraps one private SharedPreferences file that holds the last visited URL, the site host and the
 * mirror URL, with a getter and a setter for each key. All setters share a single editor and save
 * with apply, which writes to disk asynchronously.
 */
package com.milevel.betxmomo_ci2

import android.content.Context
import android.content.SharedPreferences

private const val PREFERENCE_NAME = "SharedPreferenceExample"
private const val PREFERENCE_LAST_URL = "LastUrl"
private const val PREFERENCE_HOST = "host"
private const val GETMIRROR  = "getmirror"

/** Preference key-value тип данных для простых данных
 */
class MyPreference(context: Context) {
    private val preference: SharedPreferences =
        context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
    private val editor = preference.edit()

    fun getLastUrl(): String? {
        // With nothing stored, the last URL defaults to the mirror lookup address, while host and
        // mirror default to null.
        return preference.getString(PREFERENCE_LAST_URL, URL_DEF_VALUE)
    }

    fun setLastUrl(url: String) {
        editor.putString(PREFERENCE_LAST_URL, url)
        editor.apply()
    }

    fun getHost(): String? {
        return preference.getString(PREFERENCE_HOST, null)
    }

    fun setHost(host: String) {
        editor.putString(PREFERENCE_HOST, host)
        editor.apply()
    }

    fun getMirror(): String? {
        return preference.getString(GETMIRROR, null)
    }

    fun setMirror(mirror: String) {
        editor.putString(GETMIRROR, mirror)
        editor.apply()
    }
}
