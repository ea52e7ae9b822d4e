/*
 * Supplies one pager page per session in the list. Each page is a new fragment whose arguments
 * hold that session, serialized to a JSON string under the "session" key.
 */
package com.renranex.solutionspace.session

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.renranex.solutionspace.app.App
import com.renranex.solutionspace.models.SolutionSession

class SessionAdapter(val sessions: List<SolutionSession>, fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    override fun getCount(): Int {
        return sessions.size
    }

    override fun getItem(position: Int): Fragment {
        val fragment = SessionFragment()
        val data = Bundle()
        // The position indexes straight into sessions, so it must stay below sessions.size.
        data.putString("session", App.kjson.toJsonString(sessions[position]))
        fragment.arguments = data
        return fragment
    }
}
