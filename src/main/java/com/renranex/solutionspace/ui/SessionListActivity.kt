/*
 * Lists the session titles in the order of App.sessions, which the session pager also uses, so a
 * tapped row position is also the pager index. A tap saves that index and starts SessionActivity,
 * which reads it.
 */
package com.renranex.solutionspace.ui

import android.os.Bundle
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import com.renranex.solutionspace.R
import com.renranex.solutionspace.app.App
import com.renranex.solutionspace.app.StateInfo
import kotlinx.android.synthetic.main.activity_session_list.*
import org.jetbrains.anko.startActivity

class SessionListActivity : AppCompatActivity(R.layout.activity_session_list) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        listSessions.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, App.sessions.map { it.title })
        // A chosen session opens at its first section.
        listSessions.setOnItemClickListener { _, _, position, _ ->
            StateInfo.lastSession = position
            // Otherwise the pager would reopen at a section saved while another session was open.
            StateInfo.lastSection = 0
            startActivity<SessionActivity>()
        }
    }
}
