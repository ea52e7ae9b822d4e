/*
 * Plays one section's bundled audio clip and, for every section after the first, records
 * microphone clips kept per session and section and lists them newest first. Playback progress and
 * recording time are refreshed by runnables that repost themselves every 250 ms on one shared
 * Handler, which also carries delayed list reloads and is cleared in onDestroyView. onViewCreated
 * reads the session and section index from the arguments and sets the lateinit fields that most
 * other members rely on. The host SessionActivity coordinates players across fragments, and the
 * parent SessionFragment moves to the next section on completion or on Next.
 */
package com.renranex.solutionspace.section

import android.annotation.SuppressLint
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.renranex.solutionspace.R
import com.renranex.solutionspace.app.App
import com.renranex.solutionspace.app.postDelayed
import com.renranex.solutionspace.app.removeDelayed
import com.renranex.solutionspace.models.SolutionSession
import com.renranex.solutionspace.session.SessionFragment
import com.renranex.solutionspace.ui.RecordItem
import com.renranex.solutionspace.ui.SessionActivity
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder
import kotlinx.android.synthetic.main.fragment_section.*
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.sdk27.coroutines.onSeekBarChangeListener
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

class SectionFragment : Fragment(), MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    /**
     * Holds the play-progress loop, the record-time loop and delayed record list reloads, so one
     * removeCallbacksAndMessages call ends them all.
     */
    val timerHandler = Handler()

    lateinit var sessionActivity: SessionActivity
    lateinit var mediaPlayer: MediaPlayer
    /**
     * Only created when section > 0, so section 0 must never reach code that uses it.
     */
    lateinit var mediaRecorder: MediaRecorder

    var isRecording: Boolean = false
    var recordStart: Long = 0L
    var recordDelayFunc: Runnable? = null
    var recordOutput: File? = null

    /**
     * Set when a recording interrupts playback, so that stopRecording can resume the clip.
     */
    var playedBeforeRecord: Boolean = false

    lateinit var session: SolutionSession
    var section: Int = 0

    val recordsAdapter = GroupAdapter<GroupieViewHolder>()

    /**
     * Maps sections 0 to 4 to the session's assets c1 to c5; any other index throws, which is why
     * Next is disabled on section 4.
     */
    private val audioFile: String get() {
        return when (section) {
            0 -> session.c1
            1 -> session.c2
            2 -> session.c3
            3 -> session.c4
            4 -> session.c5
            else -> throw IllegalArgumentException("Section index out of bounds")
        }
    }

    /**
     * Creates the directory and an empty file named by the current epoch millis; loadRecords
     * parses that name back with toLong, so a non-numeric file in the directory would throw there.
     */
    private fun recordFile(): File {
        return recordsDir.let { dir ->
            dir.mkdirs()
            File(dir, "${System.currentTimeMillis()}.amr").apply {
                createNewFile()
            }
        }
    }

    /**
     * One directory per session id and section under the app's internal files dir, so each section
     * keeps its own list.
     */
    private val recordsDir: File get() {
        return File(sessionActivity.filesDir, "records/${session.id}/$section")
    }

    /**
     * The reload runs 250 ms later on timerHandler, so it is dropped with the other callbacks when
     * the view is destroyed; listFiles returns null before the first recording creates the
     * directory, which empties the list.
     */
    private fun loadRecords(goToTop: Boolean = false) {
        timerHandler.postDelayed({
            // Record files are named by their start time, newest first
            recordsDir.listFiles()?.sortedByDescending { it.nameWithoutExtension.toLong() }?.map {
                RecordItem(WeakReference(this), section, it)
            }.let { items ->
                if (items == null) {
                    recordsAdapter.clear()
                } else {
                    recordsAdapter.update(items)
                    if (goToTop) listRecords.scrollToPosition(0)
                }
            }
        }, 250L)
    }

    /**
     * Without permission it only requests it and returns before isRecording is set, so the release
     * that follows makes stopRecording return early.
     */
    fun startRecording() {
        if (isRecording) return

        if (!sessionActivity.isMicrophonePermissionGranted()) {
            sessionActivity.queryPermission()
            return
        }

        isRecording = true

        if (mediaPlayer.isPlaying) {
            playedBeforeRecord = true
            mediaPlayer.pause()
        }

        sessionActivity.stopPlayers(this, true)

        // isRecording is already true, so if setup fails the release still runs stopRecording,
        // which resets the recorder and deletes the file.
        try {
            mediaRecorder.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
                setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB)
                // Remembered in recordOutput so that a failed stop can delete the empty clip.
                setOutputFile(recordFile().also { recordOutput = it }.absolutePath)
                prepare()
                start()
            }

            recordStart = System.currentTimeMillis()
            // Runs once right away to show the time, then keeps reposting itself while isRecording
            // is true.
            recordEvent.run()
            progressRecord.isIndeterminate = true
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Stops the recorder, ends the time loop, reloads the list scrolled to the newest clip,
     * resumes interrupted playback, and only then clears isRecording.
     */
    fun stopRecording() {
        if (!isRecording) return
        progressRecord.isIndeterminate = false
        try {
            mediaRecorder.stop()
        } catch (e: RuntimeException) {
            // Thrown when nothing was recorded, right after start or after a failed start; the
            // file then holds no clip.
            mediaRecorder.reset()
            recordOutput?.delete()
        }
        timerHandler.removeCallbacks(recordEvent)
        textRecordTime.text = ""
        loadRecords(true)

        if (playedBeforeRecord) {
            playedBeforeRecord = false
            mediaPlayer.start()
            // Restarts the progress loop, which ended while the player was paused.
            timerHandler.postDelayed(timerEvent, 250)
        }

        isRecording = false
    }

    /**
     * The seek bar is left alone while the user holds it. Times are shown as minutes and leftover
     * seconds, e.g. 125000 ms gives 2 minutes and 125 − 120 = 5 seconds, "02:05"; a duration of 0
     * or less shows "00:00".
     */
    @SuppressLint("SetTextI18n")
    private fun updatePlayTime() {
        if (!seekPlayer.isPressed) seekPlayer.progress = mediaPlayer.currentPosition

        var currentStr = "00:00"
        val current = mediaPlayer.currentPosition.toLong()
        val totalStr = mediaPlayer.duration.toLong().let {
            if (it > 0) {
                "%02d:%02d".format(
                    TimeUnit.MINUTES.convert(it, TimeUnit.MILLISECONDS),
                    TimeUnit.SECONDS.convert(it, TimeUnit.MILLISECONDS) -
                            TimeUnit.MINUTES.convert(it, TimeUnit.MILLISECONDS) * 60
                )
            } else {
                "00:00"
            }
        }

        if (current > 0) {
            currentStr = "%02d:%02d".format(
                TimeUnit.MINUTES.convert(current, TimeUnit.MILLISECONDS),
                TimeUnit.SECONDS.convert(current, TimeUnit.MILLISECONDS) -
                        TimeUnit.MINUTES.convert(current, TimeUnit.MILLISECONDS) * 60
            )
        }

        textPlayTime.text = "$currentStr / $totalStr"
    }

    /**
     * Elapsed time since recordStart, formatted as mm:ss in the same way as the play time.
     */
    private fun updateRecordTime() {
        val current = System.currentTimeMillis() - recordStart
        var currentStr = "00:00"

        if (current > 0) {
            currentStr = "%02d:%02d".format(
                TimeUnit.MINUTES.convert(current, TimeUnit.MILLISECONDS),
                TimeUnit.SECONDS.convert(current, TimeUnit.MILLISECONDS) -
                        TimeUnit.MINUTES.convert(current, TimeUnit.MILLISECONDS) * 60
            )
        }

        textRecordTime.text = currentStr
    }

    /**
     * Public so that list items can remove their own file; the list reloads after 250 ms without
     * scrolling.
     */
    fun deleteRecord(record: File) {
        record.delete()
        loadRecords()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_section, container, false)
    }

    /**
     * Resets the controls, then asks the parent to advance with true, where the Next button passes
     * false.
     */
    override fun onCompletion(mp: MediaPlayer?) {
        timerHandler.removeCallbacks(timerEvent)
        seekPlayer.progress = 0
        buttonPause.isEnabled = false
        buttonPlay.isEnabled = true
        (parentFragment as SessionFragment).nextSection(true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Ends the progress and record-time loops and drops a pending record list reload, which
        // would touch the destroyed views.
        timerHandler.removeCallbacksAndMessages(null)
        // The player is reset, released and removed from the activity's shared map so the activity
        // no longer addresses it.
        mediaPlayer.reset()
        mediaPlayer.release()
        SessionActivity.mediaPlayers.remove(this)
        // The recorder exists only for section > 0, so it is stopped and released only there.
        if (isRecording) mediaRecorder.stop()
        if (section > 0) mediaRecorder.release()
    }

    override fun onResume() {
        super.onResume()
        if ((parentFragment as SessionFragment).startAutomatically) {
            // Simulates a Play tap 500 ms after resuming when the parent asks for automatic start.
            postDelayed(500, Runnable { buttonPlay.callOnClick() })
        }
    }

    override fun onStop() {
        super.onStop()
        // stopRecording returns early when nothing is being recorded, so calling it here is
        // harmless.
        stopRecording()
        if (mediaPlayer.isPlaying) mediaPlayer.pause()
    }

    override fun onPrepared(mp: MediaPlayer) {
        updatePlayTime()
        // The seek bar range is in milliseconds, the same unit as currentPosition and seekTo.
        seekPlayer.max = mp.duration
        seekPlayer.progress = 0
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        sessionActivity = activity as SessionActivity
        // The session arrives as a JSON string; a missing argument throws at the !! operators.
        session = App.kjson.parse<SolutionSession>(arguments!!.getString("session")!!)!!
        section = arguments!!.getInt("section")

        if (section == 0) {
            listOf(layoutRecorder, textRecordBoxTitle, textRecordsTitle).forEach {
                // INVISIBLE rather than GONE, so the layout keeps its space on section 0.
                it.visibility = View.INVISIBLE
            }
        }

        mediaPlayer = MediaPlayer()
        // Registered in the activity's shared map; onDestroyView removes it.
        SessionActivity.mediaPlayers[this] = true

        if (section > 0) {
            mediaRecorder = MediaRecorder()
        }

        mediaPlayer.setOnPreparedListener(this)
        mediaPlayer.setOnCompletionListener(this)

        // The asset is read as an offset and length inside its descriptor, and the descriptor is
        // closed once setDataSource has taken it.
        sessionActivity.assets.openFd(audioFile).apply {
            mediaPlayer.setDataSource(fileDescriptor, startOffset, length)
            close()
            mediaPlayer.prepare()
        }

        if (section > 0) {
            listRecords.layoutManager = LinearLayoutManager(sessionActivity)
            listRecords.adapter = recordsAdapter
            loadRecords()
        }

        buttonPlay.onClick {
            sessionActivity.stopPlayers(null)
            buttonPause.isEnabled = true
            buttonPlay.isEnabled = false
            // Start and the progress loop only happen when the player is idle, so repeated taps do
            // not stack loops.
            if (!mediaPlayer.isPlaying) {
                mediaPlayer.start()
                timerHandler.postDelayed(timerEvent, 250)
            }
        }

        buttonPause.onClick {
            if (mediaPlayer.isPlaying) {
                mediaPlayer.pause()
                buttonPause.isEnabled = false
                buttonPlay.isEnabled = true
            }
        }

        buttonNext.onClick {
            (parentFragment as SessionFragment).nextSection(false)
        }
        buttonNext.isEnabled = section < 4

        if (section > 0) {
            // Recording starts after a short hold and stops on release
            buttonRecord.setOnTouchListener { _, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // Cancels any pending start before posting a new one; releasing within 250
                        // ms cancels the start, so stopRecording then finds isRecording false and
                        // does nothing.
                        recordDelayFunc?.let { removeDelayed(it) }
                        recordDelayFunc = postDelayed(250, Runnable { startRecording() })
                        true
                    }
                    MotionEvent.ACTION_UP -> {
                        recordDelayFunc?.let { removeDelayed(it) }
                        stopRecording()
                        true
                    }
                    else -> false
                }
            }
        }

        seekPlayer.onSeekBarChangeListener {
            onProgressChanged { _, progress, isUser ->
                if (isUser) mediaPlayer.seekTo(progress)
            }
        }
    }

    /**
     * Pauses playback and resets the buttons; recording keeps going when recording is true, and
     * section 0 never records.
     */
    fun stopMedia(recording: Boolean) {
        buttonPause.isEnabled = false
        buttonPlay.isEnabled = true
        if (mediaPlayer.isPlaying) mediaPlayer.pause()
        if (!recording && section > 0) stopRecording()
    }

    /**
     * Assigned in init rather than inline because each runnable refers to itself to repost.
     */
    private lateinit var timerEvent: Runnable

    private lateinit var recordEvent: Runnable

    init {
        timerEvent = Runnable {
            // The loop stops reposting when the fragment is not resumed or the player has stopped;
            // Play starts it again.
            if (isResumed) {
                try {
                    if (mediaPlayer.isPlaying) {
                        updatePlayTime()
                        timerHandler.postDelayed(timerEvent, 250)
                    } else {
                        timerHandler.removeCallbacks(timerEvent)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        recordEvent = Runnable {
            // Once stopRecording clears the flag or removes the callback, the loop ends.
            if (isRecording) {
                updateRecordTime()
                timerHandler.postDelayed(recordEvent, 250)
            }
        }
    }
}
