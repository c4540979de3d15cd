/*
 * Routes the three focus-notification action strings to matching Alerts calls after initialising
 * Store; any other action is ignored.
 */
package com.privaria.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Actions on the focus notification: stop, take a break, or end. */
class FocusReceiver : BroadcastReceiver() {
    companion object {
        const val STOP = "com.privaria.app.FOCUS_STOP"
        const val BREAK = "com.privaria.app.FOCUS_BREAK"
        const val END = "com.privaria.app.FOCUS_END"
    }

    override fun onReceive(c: Context, i: Intent) {
        Store.init(c)
        when (i.action) {
            STOP -> Alerts.stopFocus(c)
            // BREAK calls startFocus again rather than stopFocus, passing 5, true and an empty
            // string.
            BREAK -> Alerts.startFocus(c, 5, true, "")
            END -> Alerts.focusEnded(c)
        }
    }
}
