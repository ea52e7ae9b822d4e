/*
 * Supplies the five section pages of one session to a view pager. Each page is a new fragment
 * whose arguments carry the session as a JSON string under "session" and its page index under
 * "section".
 */
package com.renranex.solutionspace.section

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.renranex.solutionspace.app.App
import com.renranex.solutionspace.models.SolutionSession

class SectionAdapter(val session: SolutionSession, fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    override fun getCount(): Int {
        // The count is fixed, so positions run from 0 to 4.
        return 5
    }

    override fun getItem(position: Int): Fragment {
        val fragment = SectionFragment()
        val data = Bundle()
        data.putString("session", App.kjson.toJsonString(session))
        data.putInt("section", position)
        fragment.arguments = data
        return fragment
    }
}
