/*
 * Shows a loading view and hides it once; after the first hideView call, neither method changes
 * the view's visibility again.
 */
package com.milevel.betxmomo_ci2

import android.view.View

/**
Показывает и скрывает заставку
 */

class BootScreenInterface {
    private var firstStart: Boolean = true

    fun showView(view: View) {
        if (firstStart) {
            view.visibility = View.VISIBLE
        }
    }

    fun hideView(view: View) {
        if (firstStart) {
            view.visibility = View.GONE
            firstStart = false
        }
    }

}
