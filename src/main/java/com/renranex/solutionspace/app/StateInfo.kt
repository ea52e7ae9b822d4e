/*
 * Stores the last session and section positions as ints in the private preferences file named
 * state. Each reads 0 until it is set, and apply updates memory at once and the disk later.
 */
package com.renranex.solutionspace.app

import android.content.Context

/**
 * The last viewed session and section, kept in the app's preferences across starts.
 */
object StateInfo {
    private val prefs get() = App.instance.getSharedPreferences("state", Context.MODE_PRIVATE)

    var lastSection: Int
        get() = prefs.getInt("lastSection", 0)
        set(value) = prefs.edit().putInt("lastSection", value).apply()

    var lastSession: Int
        get() = prefs.getInt("lastSession", 0)
        set(value) = prefs.edit().putInt("lastSession", value).apply()
}
