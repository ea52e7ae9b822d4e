/*
 * Drives a SectionFragment inside a real SessionActivity. It covers play, pause and moving on, the
 * automatic move to the next section when the audio ends, and voice notes recorded while the
 * record button is held. Notes of openSession(0, 1) are expected as .amr files in records/1/1
 * under filesDir. Their names parse as numbers, and the list shows them in descending order. A
 * note is removed only after its dialog is confirmed. One test uses SilentRecorder in place of
 * Robolectric's recorder, so that prepare or stop throws.
 */
package com.renranex.solutionspace

import android.Manifest
import android.app.AlertDialog
import android.media.MediaRecorder
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import kotlinx.android.synthetic.main.fragment_section.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaRecorder
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class SectionTest {
    /**
     * A getter, so each read uses the current test's filesDir. listFiles gives null while the
     * folder does not exist.
     */
    private val records get() = File(RuntimeEnvironment.getApplication().filesDir, "records/1/1")

    private fun grantMicrophone() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)

    @Test
    fun playsPausesAndMovesOn() {
        val activity = openSession(0, 0)
        val section = activity.currentSection
        // Section 0 must hide the recorder, so the recording tests use section 1.
        assertEquals(View.INVISIBLE, section.layoutRecorder.visibility)

        section.buttonPlay.performClick()
        // 1.25 s of looper time against 60 s of audio: the label shows whole seconds, 00:01 of
        // 01:00.
        idle(1_250)
        assertTrue(section.mediaPlayer.isPlaying)
        assertEquals("00:01 / 01:00", section.textPlayTime.text.toString())
        section.buttonPause.performClick()
        assertFalse(section.mediaPlayer.isPlaying)

        section.buttonNext.performClick()
        // Moving on is not immediate. Within a second the resumed section must be index 1.
        idle(1_000)
        assertEquals(1, activity.currentSection.section)
    }

    @Test
    fun theEndOfTheAudioStartsTheLastSectionWhichHasNoNext() {
        // Starts at section 3 with 3 s of audio. After 4 s the audio has ended and the pager has
        // moved to section 4. That section is already playing by itself, and as the last one its
        // next button is disabled.
        val activity = openSession(0, 3, audioMs = 3_000)
        activity.currentSection.buttonPlay.performClick()
        idle(4_000)
        val last = activity.currentSection
        assertEquals(4, last.section)
        assertTrue(last.mediaPlayer.isPlaying)
        assertFalse(last.buttonNext.isEnabled)
    }

    @Test
    fun withoutTheMicrophoneHoldingRecordAsksAndRecordsNothing() {
        val activity = openSession(0, 1)
        // A 400 ms hold without the permission only requests it. The notes folder is never made,
        // so listFiles is null.
        hold(activity.currentSection.buttonRecord, 400)
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        assertNull(records.listFiles())
    }

    @Test
    fun holdingRecordPausesPlaybackAndListsTheNotesNewestFirst() {
        grantMicrophone()
        val section = openSession(0, 1).currentSection
        section.buttonPlay.performClick()
        // Playback runs first, so the test can see recording pause it and the release resume it.
        touch(section.buttonRecord, MotionEvent.ACTION_DOWN)
        idle(500)
        assertTrue(section.isRecording)
        assertFalse(section.mediaPlayer.isPlaying)
        assertTrue(section.textRecordTime.text.matches(Regex("\\d\\d:\\d\\d")))
        touch(section.buttonRecord, MotionEvent.ACTION_UP)
        assertTrue(section.mediaPlayer.isPlaying)
        // A 500 ms hold must leave exactly one file.
        assertEquals(1, records.listFiles()!!.size)

        // A tap shorter than 250 ms records nothing.
        hold(section.buttonRecord, 100)
        // The extra 300 ms lets anything the release posted run before the files are counted.
        idle(300)
        assertEquals(1, records.listFiles()!!.size)

        hold(section.buttonRecord, 300)
        idle(300)
        // The row ids must equal the file names' numbers in descending order, so the adapter's
        // stable ids are those numbers.
        val names = records.listFiles()!!.map { it.nameWithoutExtension.toLong() }.sortedDescending()
        assertTrue(records.listFiles()!!.all { it.name.endsWith(".amr") })
        assertEquals(names, (0 until 2).map { section.listRecords.adapter!!.getItemId(it) })
    }

    @Test
    fun leavingTheAppWhileRecordingKeepsTheNoteAndRecordingWorksOnReturn() {
        grantMicrophone()
        val screen = sessionScreen(0, 1)
        val section = screen.get().currentSection
        touch(section.buttonRecord, MotionEvent.ACTION_DOWN)
        idle(500)
        // Leaving mid-recording must end it and keep the file. After the return a second hold
        // records again, so there are two files and two rows.
        screen.pause().stop()
        assertFalse(section.isRecording)
        screen.restart().resume()
        hold(section.buttonRecord, 300)
        idle(300)
        assertEquals(2, records.listFiles()!!.size)
        assertEquals(2, section.listRecords.adapter!!.itemCount)
    }

    @Test
    @Config(shadows = [SilentRecorder::class])
    fun aRecordingThatFailsLeavesNoNoteAndPlaybackGoesOn() {
        grantMicrophone()
        val section = openSession(0, 1).currentSection
        // Playback runs so that each failed recording can be seen to resume it.
        section.buttonPlay.performClick()
        // Released just after the start, then with the microphone busy.
        for (busy in listOf(false, true)) {
            // On both passes the failure must leave no file and recording must be off. The paused
            // playback must be running again.
            SilentRecorder.busy = busy
            hold(section.buttonRecord, 300)
            idle(300)
            assertFalse(section.isRecording)
            assertTrue(section.mediaPlayer.isPlaying)
            // The folder must exist, since !! would throw on null, but it must hold no file after
            // either failure.
            assertEquals(0, records.listFiles()!!.size)
        }
    }

    @Test
    fun aNoteRowShowsItsTimePlaysAloneAndIsDeletedOnlyWhenConfirmed() {
        grantMicrophone()
        val section = openSession(0, 1).currentSection
        // Before the list has rows: their buttons share the ids of the section's own.
        section.buttonPlay.performClick()
        hold(section.buttonRecord, 300)
        idle(300)
        // single fails unless the one hold made exactly one note.
        val file = records.listFiles()!!.single()
        val row = section.listRecords.findViewHolderForAdapterPosition(0)!!.itemView
        // The date is dd.MM.yy and the time HH:mm plus a suffix. Both come from the file's
        // lastModified in the default time zone.
        assertEquals(SimpleDateFormat("dd.MM.yy").format(Date(file.lastModified())), row.findViewById<TextView>(R.id.textDate).text)
        assertEquals(SimpleDateFormat("HH:mm").format(Date(file.lastModified())) + " Uhr", row.findViewById<TextView>(R.id.textTime).text)

        assertTrue(section.mediaPlayer.isPlaying)
        row.findViewById<Button>(R.id.buttonPlay).performClick()
        // Playing the note must stop the section's audio, and the note's pause button must be
        // enabled.
        assertFalse(section.mediaPlayer.isPlaying)
        assertTrue(row.findViewById<Button>(R.id.buttonPause).isEnabled)

        row.findViewById<Button>(R.id.buttonDelete).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Aufnahme löschen", shadowOf(dialog).title)
        // Cancel must keep the file. Only the positive button deletes it, and then the row goes as
        // well.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertTrue(file.exists())
        row.findViewById<Button>(R.id.buttonDelete).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The deletion and the list refresh are given 300 ms of looper time.
        idle(300)
        assertFalse(file.exists())
        assertEquals(0, section.listRecords.adapter!!.itemCount)
    }
}

/** The device's recorder when it gets no sound: stop throws, as Android's does then; with [busy], prepare fails first. */
@Implements(MediaRecorder::class)
class SilentRecorder : ShadowMediaRecorder() {
    @Implementation
    override fun prepare() {
        // Checked before Robolectric's prepare runs, so a busy recorder never reaches the prepared
        // state.
        if (busy) throw IOException("Mikrofon belegt")
        super.prepare()
    }

    /**
     * stop always throws, so every recording made with this shadow fails at its end, whether busy
     * is set or not.
     */
    @Implementation
    override fun stop(): Unit = throw RuntimeException("stop failed")

    companion object {
        // Kept in the companion because Robolectric makes a separate shadow for each recorder, and
        // the test cannot reach those instances.
        var busy = false
    }
}
