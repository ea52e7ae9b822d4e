/*
 * Checks MainActivity's buttons. Continue is disabled on fresh preferences and enabled once
 * lastSection is 2. Pressing it shows a loading dialog and starts SessionActivity only after a
 * delay, then dismisses the dialog. The other two buttons start the session list and the help
 * screen.
 */
package com.renranex.solutionspace

import android.app.ProgressDialog
import com.renranex.solutionspace.app.StateInfo
import com.renranex.solutionspace.ui.HelpActivity
import com.renranex.solutionspace.ui.MainActivity
import com.renranex.solutionspace.ui.SessionActivity
import com.renranex.solutionspace.ui.SessionListActivity
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Test
    fun continueNeedsASavedPlaceAndOpensTheSessionAfterTheLoadingDialog() {
        // Robolectric gives each test fresh preferences, so lastSession and lastSection both read
        // 0 here, as before any session was opened.
        assertFalse(Robolectric.setupActivity(MainActivity::class.java).buttonContinue.isEnabled)

        StateInfo.lastSection = 2
        val main = Robolectric.setupActivity(MainActivity::class.java)
        assertTrue(main.buttonContinue.isEnabled)
        main.buttonContinue.performClick()
        assertTrue(ShadowDialog.getLatestDialog() is ProgressDialog)
        assertEquals("Laden...", shadowOf(ShadowDialog.getLatestDialog() as ProgressDialog).message)
        // Nothing has started yet: the start waits behind the dialog, and 250 ms of looper time is
        // enough for it to run.
        assertNull(shadowOf(main).nextStartedActivity)
        idle(250)
        assertEquals(SessionActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // The dialog must no longer be showing once the session screen has been started.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun buttonsOpenTheListAndTheHelp() {
        val main = Robolectric.setupActivity(MainActivity::class.java)
        main.buttonSessionList.performClick()
        // nextStartedActivity removes the intent it returns, so the next check sees only the start
        // of the help screen.
        assertEquals(SessionListActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        main.buttonHelp.performClick()
        assertEquals(HelpActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
