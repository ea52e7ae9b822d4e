/*
 * Shared helpers for the Robolectric tests. Time moves only through idle, which runs the
 * main-looper tasks due within the given span. audioLasts fixes the duration that every
 * MediaPlayer reports, and touch and hold send fake presses. sessionScreen resets the player
 * registry and the saved place before starting SessionActivity. currentSession and currentSection
 * find the resumed fragments of the two pagers.
 */
package com.renranex.solutionspace

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import com.renranex.solutionspace.app.StateInfo
import com.renranex.solutionspace.section.SectionFragment
import com.renranex.solutionspace.session.SessionFragment
import com.renranex.solutionspace.ui.SessionActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** The device's part: every audio file the players open lasts [ms]. */
fun audioLasts(ms: Int) = ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(ms, 0) }

fun touch(view: View, action: Int) = view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))

/** Presses [view] for [ms] and lets it go. */
fun hold(view: View, ms: Long) {
    touch(view, MotionEvent.ACTION_DOWN)
    idle(ms)
    touch(view, MotionEvent.ACTION_UP)
}

fun openSession(session: Int, section: Int, audioMs: Int = 60_000): SessionActivity = sessionScreen(session, section, audioMs).get()

/** Opens the session screen as "Fortsetzen" does, at a saved session and section. */
fun sessionScreen(session: Int, section: Int, audioMs: Int = 60_000): ActivityController<SessionActivity> {
    audioLasts(audioMs)
    // mediaPlayers is static and outlives an activity, so entries left by an earlier screen are
    // removed first.
    SessionActivity.mediaPlayers.clear()
    StateInfo.lastSession = session
    StateInfo.lastSection = section
    // 100 ms lets the fragment and pager work posted during setup finish before the test looks.
    return Robolectric.buildActivity(SessionActivity::class.java).setup().also { idle(100) }
}

/**
 * Relies on only the page on screen being resumed, so the first resumed fragment is the visible
 * one.
 */
val SessionActivity.currentSession get() = supportFragmentManager.fragments.first { it.isResumed } as SessionFragment

val SessionActivity.currentSection get() = currentSession.childFragmentManager.fragments.first { it.isResumed } as SectionFragment
