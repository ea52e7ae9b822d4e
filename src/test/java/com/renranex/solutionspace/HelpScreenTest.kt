/*
 * Checks HelpActivity's player with every audio lasting 4 s. Play runs and shows the elapsed time
 * over the total, and pause stops it. The home button finishes the screen, and the teardown must
 * leave the player released.
 */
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
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class HelpScreenTest {
    @Test
    fun playsPausesAndUpClosesAndStopsTheAudio() {
        audioLasts(4_000)
        val screen = Robolectric.buildActivity(HelpActivity::class.java).setup()
        val help = screen.get()
        help.buttonPlay.performClick()
        // Runs the main-looper tasks due within the next second, including the delayed updates of
        // the play time.
        idle(1_000)
        assertTrue(help.mediaPlayer.isPlaying)
        assertTrue(help.buttonPause.isEnabled)
        assertEquals("00:01 / 00:04", help.textPlayTime.text.toString())
        help.buttonPause.performClick()
        assertFalse(help.mediaPlayer.isPlaying)
        assertTrue(help.buttonPlay.isEnabled)

        help.buttonPlay.performClick()
        // Playback is started again first, so closing must stop running audio, not only paused
        // audio. The shadow's END state follows release, so destroy must release the player.
        shadowOf(help).clickMenuItem(android.R.id.home)
        assertTrue(help.isFinishing)
        screen.pause().stop().destroy()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(help.mediaPlayer).state)
    }
}
