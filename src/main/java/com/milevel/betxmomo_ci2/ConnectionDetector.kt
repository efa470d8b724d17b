/*
 * Answers whether the context's connectivity service reports a connected active network.
 */
package com.milevel.betxmomo_ci2

import android.content.Context
import android.net.ConnectivityManager

/**Проверяет, подключено ли устройство к сети
 */

class ConnectionDetector {

    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null activeNetworkInfo, meaning no active network, makes the comparison false.
        @Suppress("DEPRECATION")
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }
}
