/*
 * Plays a bundled MP3 asset with play and pause buttons, a seek bar and a "position / duration"
 * label, next to a scrollable help text. onCreate prepares the player synchronously and wires the
 * buttons, and onPrepared sizes the seek bar. Pressing play starts the player and posts
 * PlaybackTimer on timerHandler; the timer reposts itself every 250 ms while playing and stops
 * once playback halts. Pause and onCompletion swap the enabled state of the two buttons, and
 * onDestroy releases the player.
 */
package com.renranex.solutionspace.ui

import android.annotation.SuppressLint
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.text.method.ScrollingMovementMethod
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.renranex.solutionspace.R
import kotlinx.android.synthetic.main.activity_help.*
import org.jetbrains.anko.sdk27.coroutines.onClick
import java.util.concurrent.TimeUnit

class HelpActivity : AppCompatActivity(R.layout.activity_help), MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    lateinit var mediaPlayer: MediaPlayer
    val timerHandler = Handler()
    private val timerEvent = PlaybackTimer()

    // Refreshes the play time every 250 ms while the player is running.
    private inner class PlaybackTimer : Runnable {
        override fun run() {
            // Stops the loop once the activity is finishing, because onDestroy releases the player
            // and later calls on it would fail.
            if (isFinishing) {
                return
            }

            try {
                if (mediaPlayer.isPlaying) {
                    updatePlayTime()
                    timerHandler.postDelayed(timerEvent, 250)
                } else {
                    // When the player is not playing, the loop ends by not reposting, and any
                    // other pending run is dropped too.
                    timerHandler.removeCallbacks(timerEvent)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun updatePlayTime() {
        // Skips moving the thumb while the user holds the seek bar, so it does not jump under the
        // finger.
        if (!seekPlayer.isPressed) {
            seekPlayer.progress = mediaPlayer.currentPosition
        }

        val currentPosition = mediaPlayer.currentPosition.toLong()
        val duration = mediaPlayer.duration.toLong()

        var durationText = "00:00"

        if (duration > 0) {
            val dMinutes = TimeUnit.MINUTES.convert(duration, TimeUnit.MILLISECONDS)
            // Seconds are the remainder after whole minutes, so 125000 ms gives 2 minutes and 125
            // - 120 = 5 seconds, shown as "02:05".
            val dSeconds = TimeUnit.SECONDS.convert(duration, TimeUnit.MILLISECONDS) - 60 * dMinutes

            durationText = "${String.format("%02d", dMinutes)}:${String.format("%02d", dSeconds)}"
        }

        var currentPositionText = "00:00"

        if (currentPosition > 0) {
            val pMinutes = TimeUnit.MINUTES.convert(currentPosition, TimeUnit.MILLISECONDS)
            val pSeconds = TimeUnit.SECONDS.convert(currentPosition, TimeUnit.MILLISECONDS) - 60 * pMinutes

            currentPositionText = "${String.format("%02d", pMinutes)}:${String.format("%02d", pSeconds)}"
        }

        textPlayTime.text = "$currentPositionText / $durationText"
    }

    override fun onCompletion(mp: MediaPlayer?) {
        buttonPause.isEnabled = false
        buttonPlay.isEnabled = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        mediaPlayer = MediaPlayer()
        mediaPlayer.setOnPreparedListener(this)
        mediaPlayer.setOnCompletionListener(this)
        val afd = assets.openFd("app_einfuehrung.mp3")
        mediaPlayer.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
        afd.close()
        mediaPlayer.prepare()

        textHelpText.movementMethod = ScrollingMovementMethod()

        // Pressing play while audio is playing rewinds to the start. Otherwise it starts playback,
        // and if start throws it prepares the player again and retries once.
        buttonPlay.onClick {
            if (mediaPlayer.isPlaying) {
                mediaPlayer.seekTo(0)
            } else {
                try {
                    mediaPlayer.start()
                } catch (e: Exception) {
                    mediaPlayer.prepare()
                    mediaPlayer.start()
                }

                buttonPause.isEnabled = true
                buttonPlay.isEnabled = false

                // Starts the refresh loop; it runs only while the player reports playing.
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
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mediaPlayer.release()
    }

    override fun onPrepared(mp: MediaPlayer?) {
        updatePlayTime()
        // Uses the duration in milliseconds as the maximum, so it matches the currentPosition
        // values written as progress, or 0 when mp is null.
        seekPlayer.max = mp?.duration ?: 0
        seekPlayer.progress = 0
    }
}
