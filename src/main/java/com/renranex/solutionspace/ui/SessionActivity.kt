/*
 * Hosts a pager with one page per bundled session, opens it at the saved session and saves each
 * page the user moves to. The static mediaPlayers map outlives the activity and is shared by
 * section fragments and record rows. Before a player starts, stopPlayers can halt every other
 * registered one. Only the map's keys are read here.
 */
package com.renranex.solutionspace.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.renranex.solutionspace.R
import com.renranex.solutionspace.app.App
import com.renranex.solutionspace.app.StateInfo
import com.renranex.solutionspace.section.SectionFragment
import com.renranex.solutionspace.session.SessionAdapter
import kotlinx.android.synthetic.main.activity_session.*
import org.jetbrains.anko.support.v4.onPageChangeListener

class SessionActivity : AppCompatActivity(R.layout.activity_session) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        pagerSession.adapter = SessionAdapter(App.sessions, supportFragmentManager)
        // Restored before the listener is added, so this jump does not save itself. Later moves
        // are saved, whether made by swipe or by code.
        pagerSession.currentItem = StateInfo.lastSession
        pagerSession.onPageChangeListener {
            onPageSelected { position ->
                StateInfo.lastSession = position
            }
        }
    }

    /**
     * Stops every registered player but [except]; with [recording] true a running recording is
     * kept.
     */
    fun stopPlayers(except: Any?, recording: Boolean = false) {
        // filter copies the keys into a list first, so the map may change while players stop. Keys
        // of any other type are passed over.
        mediaPlayers.keys.filter { it != except }.forEach {
            when (it) {
                is SectionFragment -> it.stopMedia(recording)
                is RecordItem -> it.stopMedia()
            }
        }
    }

    fun isMicrophonePermissionGranted() =
        ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    fun queryPermission() = ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), 1)

    companion object {
        /**
         * The SectionFragments and RecordItems whose players may be running.
         */
        val mediaPlayers = mutableMapOf<Any, Boolean>()
    }
}
