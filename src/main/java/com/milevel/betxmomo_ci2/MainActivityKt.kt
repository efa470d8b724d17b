@file:JvmName("MainActivityKt")

package com.milevel.betxmomo_ci2

const val BASE_URL = "https://downloads-portal.example"
const val BASE_PATH = "/betxmomo/ci2/"
const val LATEST_VERSION_URL = "${BASE_PATH}latest_version.txt"
const val LATEST_VERSION_APK = "${BASE_PATH}betxmomo.apk"
const val LATEST_CSS = "${BASE_PATH}assets/style.txt"
const val LATEST_JS = "${BASE_PATH}assets/script.txt"
const val TAG = "MyLogs"
const val URL_DEF_VALUE = "$BASE_URL${BASE_PATH}getmirror.php"
