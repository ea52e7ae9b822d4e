package com.renranex.solutionspace

import com.renranex.solutionspace.ui.HelpActivity
import kotlinx.android.synthetic.main.activity_help.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HelpScreenTest {
    @Test
    fun playsPausesAndUpCloses() {
        audioLasts(4_000)
        val help = Robolectric.setupActivity(HelpActivity::class.java)
        help.buttonPlay.performClick()
        idle(1_000)
        assertTrue(help.mediaPlayer.isPlaying)
        assertTrue(help.buttonPause.isEnabled)
        assertEquals("00:01 / 00:04", help.textPlayTime.text.toString())
        help.buttonPause.performClick()
        assertFalse(help.mediaPlayer.isPlaying)
        assertTrue(help.buttonPlay.isEnabled)

        shadowOf(help).clickMenuItem(android.R.id.home)
        assertTrue(help.isFinishing)
    }
}
