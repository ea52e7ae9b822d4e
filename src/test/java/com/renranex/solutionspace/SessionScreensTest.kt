/*
 * Checks the session list and the session pager. Picking a session saves its index and resets the
 * section to 0 before SessionActivity starts. The pager reopens at the saved session and section.
 * Tapping a section tab jumps there and saves it. Tabs up to the current section stay opaque, and
 * later ones drop to half alpha.
 */
package com.renranex.solutionspace

import com.renranex.solutionspace.app.StateInfo
import com.renranex.solutionspace.ui.SessionActivity
import com.renranex.solutionspace.ui.SessionListActivity
import kotlinx.android.synthetic.main.activity_session.*
import kotlinx.android.synthetic.main.activity_session_list.*
import kotlinx.android.synthetic.main.fragment_session.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SessionScreensTest {
    @Test
    fun choosingASessionOpensItAtItsFirstSection() {
        // A stale section is saved first, so the reset to 0 by the list can be seen.
        StateInfo.lastSection = 3
        val list = Robolectric.setupActivity(SessionListActivity::class.java)
        val adapter = list.listSessions.adapter
        // The bundled sessions.json holds two sessions, and the titles appear in file order.
        assertEquals(listOf("Sitzung 1: Ankommen", "Sitzung 2: Ressourcen finden"), (0 until adapter.count).map { adapter.getItem(it) })

        shadowOf(list.listSessions).performItemClick(1)
        assertEquals(1, StateInfo.lastSession)
        assertEquals(0, StateInfo.lastSection)
        assertEquals(SessionActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
    }

    @Test
    fun opensAtTheSavedPlaceAndTheTabsJumpAndShowProgress() {
        val activity = openSession(1, 2)
        assertEquals(1, activity.pagerSession.currentItem)
        val session = activity.currentSession
        assertEquals(2, session.pagerSection.currentItem)
        // Pager index 1 holds the session whose id is 2.
        assertEquals(2, activity.currentSection.session.id)

        session.layoutSections.getChildAt(3).performClick()
        // The jump goes through the pager, so looper time is given for it.
        idle(1_000)
        assertEquals(3, activity.currentSection.section)
        assertEquals(3, StateInfo.lastSection)
        assertEquals(listOf(1f, 1f, 1f, 1f, 0.5f), (0 until 5).map { session.layoutSections.getChildAt(it).alpha })

        // Setting the item from code also calls onPageSelected, so the saved session follows.
        activity.pagerSession.currentItem = 0
        assertEquals(0, StateInfo.lastSession)
    }
}
