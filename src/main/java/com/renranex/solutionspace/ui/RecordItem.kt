/*
 * A Groupie list item that shows one recording file with its date and time, a seek bar and Play,
 * Pause and Delete buttons, and plays the file through a MediaPlayer it creates on the first Play.
 * bind wires the views and click handlers and builds the timer runnable, which reposts itself on
 * the view every 250 ms while playback runs and calls updatePlayTime to move the seek bar and the
 * time text. Before playing, the host SessionActivity's stopPlayers is called and the item
 * registers itself in SessionActivity.mediaPlayers. Detaching from the window releases the player
 * and removes that entry, and stopMedia lets outside code halt playback.
 */
package com.renranex.solutionspace.ui

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.media.MediaPlayer
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSeekBar
import com.renranex.solutionspace.R
import com.renranex.solutionspace.section.SectionFragment
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item
import org.jetbrains.anko.sdk27.coroutines.onClick
import java.io.File
import java.lang.ref.WeakReference
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * section picks the row background, and record supplies the item id, the date and time shown, and
 * the audio source.
 */
class RecordItem(private val fragment: WeakReference<SectionFragment>, private val section: Int, val record: File) : Item<GroupieViewHolder>() {
    /**
     * Kept so stopMedia, which runs outside bind, can reach the Pause button of the bound row.
     */
    private var selfView: WeakReference<View>? = null
    private var isPlaying = false
    private val handler = Handler()
    private var mediaPlayer: MediaPlayer? = null

    @SuppressLint("SetTextI18n")
    private fun updatePlayTime(view: View?) {
        val mediaPlayer = this.mediaPlayer
        if (mediaPlayer != null) {
            // While the user presses the seek bar its progress is left alone, so a drag is not
            // overwritten by the playback position.
            if (!view!!.findViewById<AppCompatSeekBar>(R.id.seekPlayer).isPressed) {
                view.findViewById<AppCompatSeekBar>(R.id.seekPlayer).progress = mediaPlayer.currentPosition
            }
            val position: Long = mediaPlayer.currentPosition.toLong()
            val total: Long = mediaPlayer.duration.toLong()
            var timePos = "00:00"
            var timeTot = "00:00"
            if (total > 0) {
                // Example: a total of 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, shown
                // as "02:05"; 100 minutes or more print three digits.
                val minutes = TimeUnit.MINUTES.convert(total, TimeUnit.MILLISECONDS)
                val seconds = TimeUnit.SECONDS.convert(total, TimeUnit.MILLISECONDS) - 60 * minutes
                timeTot = String.format("%02d", minutes) + ":" + String.format("%02d", seconds)
            }
            // A position of 0 keeps the "00:00" default.
            if (position > 0) {
                val minutes = TimeUnit.MINUTES.convert(position, TimeUnit.MILLISECONDS)
                val seconds = TimeUnit.SECONDS.convert(position, TimeUnit.MILLISECONDS) - 60 * minutes
                timePos = String.format("%02d", minutes) + ":" + String.format("%02d", seconds)
            }
            view.findViewById<TextView>(R.id.textPlayTime).text = timePos + " / " + timeTot
        }
    }

    // Refreshes the play time every 250 ms while the player is running
    private lateinit var timerEvent: Runnable

    @SuppressLint("SetTextI18n")
    override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        selfView = WeakReference(viewHolder.itemView)
        viewHolder.itemView.let { v: View ->
            v.setBackgroundResource(
                    when (section) {
                        // Section 0 and any value outside 1 to 4 pass resource 0, which removes
                        // the background.
                        0 ->
                            0
                        1 ->
                            R.drawable.bg_record_2
                        2 ->
                            R.drawable.bg_record_3
                        3 ->
                            R.drawable.bg_record_4
                        4 ->
                            R.drawable.bg_record_5
                        else ->
                            0
                    }
            )
            val date = Date(record.lastModified())
            val dateText = dateFormat.format(date)
            val timeText = timeFormat.format(date)
            v.findViewById<TextView>(R.id.textDate).text = dateText
            v.findViewById<TextView>(R.id.textTime).text = "$timeText Uhr"
            v.findViewById<TextView>(R.id.textPlayTime).text = ""
            v.findViewById<AppCompatSeekBar>(R.id.seekPlayer).progress = 0
            // Rebuilt on each bind so it captures the current view; the chain ends by itself once
            // the player is not playing.
            timerEvent = Runnable {
                mediaPlayer?.let {
                    if (it.isPlaying) {
                        updatePlayTime(v)
                        v.postDelayed(
                            timerEvent,
                            250
                        )
                    }
                }
            }

            v.findViewById<Button>(R.id.buttonDelete).onClick {
                mediaPlayer?.let {
                    // The player is dropped before the dialog opens, so playback ends even if
                    // deletion is cancelled; it is stopped if it was playing, and released.
                    mediaPlayer = null
                    if (it.isPlaying)
                    {
                        it.stop()
                    }
                    it.release()
                }
                val ctx = v.context!!
                AlertDialog.Builder(ctx).let {
                    it.setTitle("Aufnahme löschen")
                    it.setMessage("Möchten Sie diese Aufnahme wirklich löschen?")
                    it.setPositiveButton("Löschen") { _, _ ->
                        fragment.get()?.deleteRecord(record)
                    }
                    it.setNegativeButton("Abbrechen") { _, _ -> }
                }.show()
            }
            v.findViewById<Button>(R.id.buttonPause).onClick {
                mediaPlayer?.let {
                    if (it.isPlaying) {
                        it.pause()
                        // Removing the callbacks stops the 250 ms refresh while paused.
                        v.handler.removeCallbacks(timerEvent)
                        v.findViewById<Button>(R.id.buttonPause).let { b ->
                            b.isEnabled = false
                        }
                    }
                }
                // Cleared even when no player exists, so a rebind leaves Pause disabled.
                isPlaying = false
            }
            v.findViewById<Button>(R.id.buttonPlay).onClick {
                // Three cases: with no player, one is created and started; while playing, it
                // restarts from 0; a paused or completed player is released and Play is clicked
                // again, so playback restarts from the beginning rather than resuming.
                mediaPlayer.let {
                    if (it == null) {
                        // Assumes the row's context is a SessionActivity; other rows' players are
                        // stopped first.
                        with(v.context as SessionActivity) {
                            stopPlayers(null)
                        }
                        mediaPlayer = MediaPlayer()
                        mediaPlayer!!.setDataSource(record.absolutePath)
                        mediaPlayer!!.setOnPreparedListener {
                            updatePlayTime(v)
                            v.findViewById<AppCompatSeekBar>(R.id.seekPlayer).progress = 0
                            // The maximum is the duration in milliseconds, the same unit as
                            // currentPosition used for progress.
                            v.findViewById<AppCompatSeekBar>(R.id.seekPlayer).max = it.duration
                            mediaPlayer?.start()
                            v.postDelayed(timerEvent, 250)
                        }
                        mediaPlayer!!.setOnCompletionListener {
                            isPlaying = false
                            v.findViewById<Button>(R.id.buttonPause).let { b ->
                                b.isEnabled = false
                            }
                        }
                        mediaPlayer!!.prepare()
                        // Registers this item so SessionActivity can find and stop its player.
                        SessionActivity.mediaPlayers[this@RecordItem] = true
                    } else if (it.isPlaying) {
                        it.seekTo(0)
                    } else {
                        it.release()
                        mediaPlayer = null
                        v.findViewById<Button>(R.id.buttonPlay).callOnClick()
                    }
                }
                // Reached after every branch, so Pause becomes enabled.
                isPlaying = true
                v.findViewById<Button>(R.id.buttonPause).let {
                    it.isEnabled = true
                }
            }

            // Restores the Pause state from the flag when the row is rebound.
            v.findViewById<Button>(R.id.buttonPause).let {
                it.isEnabled = isPlaying
            }
        }
    }

    /**
     * The player is stopped if it was playing and released; the flag and registration are cleared
     * too.
     */
    override fun onViewDetachedFromWindow(viewHolder: GroupieViewHolder) {
        mediaPlayer?.let {
            if (it.isPlaying) {
                it.stop()
            }
            it.release()
            mediaPlayer = null
        }
        isPlaying = false
        SessionActivity.mediaPlayers.remove(this)
        handler.removeCallbacks(timerEvent)
        super.onViewDetachedFromWindow(viewHolder)
    }

    override fun getId(): Long {
        // The file name without extension must parse as a Long; "42.m4a" gives id 42, and a
        // non-numeric name throws NumberFormatException.
        return record.nameWithoutExtension.toLong()
    }

    override fun getLayout() = R.layout.item_record

    /**
     * The player is stopped but not released or cleared, so the next Play takes the
     * release-and-recreate branch.
     */
    fun stopMedia() {
        isPlaying = false
        selfView?.let {
            v -> v.get()?.findViewById<Button?>(R.id.buttonPause)?.isEnabled = false
        }
        mediaPlayer?.let {
            if (it.isPlaying) {
                it.stop()
            }
        }
    }

    companion object {
        /**
         * Shared by all items; short German date and time formats.
         */
        private val dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.GERMAN)
        private val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.GERMAN)
    }
}
