/*
 * Schedules and cancels work on the main thread through one shared Handler. removeDelayed cancels
 * only when given the same Runnable instance that postDelayed returned.
 */
package com.renranex.solutionspace.app

import android.os.Handler
import android.os.Looper

private val mainHandler = Handler(Looper.getMainLooper())

/**
 * Runs [action] on the main thread after [ms] milliseconds; the returned Runnable cancels it
 * through [removeDelayed].
 */
fun postDelayed(ms: Long, action: Runnable): Runnable {
    mainHandler.postDelayed(action, ms)
    return action
}

fun removeDelayed(action: Runnable) = mainHandler.removeCallbacks(action)
