/*
 * Shows one session as a pager of five sections with a row of bottom tabs. The pager opens on
 * StateInfo.lastSection and writes each selected page back to it. Tab clicks and nextSection both
 * go through setActiveSection, which stops the activity's players, shades the tabs and moves the
 * pager.
 */
package com.renranex.solutionspace.session

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.renranex.solutionspace.R
import com.renranex.solutionspace.app.App
import com.renranex.solutionspace.app.StateInfo
import com.renranex.solutionspace.models.SolutionSession
import com.renranex.solutionspace.section.SectionAdapter
import com.renranex.solutionspace.ui.SessionActivity
import kotlinx.android.synthetic.main.fragment_session.*
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.support.v4.onPageChangeListener

class SessionFragment : Fragment() {

    lateinit var bottomSheet: LinearLayout

    // Reading the flag consumes it
    var startAutomatically = false
        get() {
            val vl = field
            field = false
            return vl
        }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_session, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Both !! throw if the "session" argument is missing or the parse yields null, so this
        // fragment needs that argument set before its view is created.
        val session = App.kjson.parse<SolutionSession>(arguments?.getString("session")!!)!!

        pagerSection.adapter = SectionAdapter(session, childFragmentManager)
        pagerSection.currentItem = StateInfo.lastSection
        pagerSection.onPageChangeListener {
            onPageSelected { position ->
                StateInfo.lastSection = position
            }
        }

        bottomSheet = layoutSections

        // Each click handler captures its own i, so the child at index i selects pager page i.
        for (i in 0 until bottomSheet.childCount) {
            bottomSheet.getChildAt(i).onClick {
                setActiveSection(i)
            }
        }
        setBottomSectionState(pagerSection.currentItem)
    }

    fun setActiveSection(position: Int) {
        (activity as SessionActivity).stopPlayers(null)
        setBottomSectionState(position)
        pagerSection.setCurrentItem(position, true)
    }

    private fun setBottomSectionState(selected: Int) {
        for (i in 0 until bottomSheet.childCount) {
            // Tabs up to and including the selected one are opaque. For example, selected 2 leaves
            // tabs 0 to 2 at 1.0 and later tabs at 0.5.
            bottomSheet.getChildAt(i).alpha = if (selected >= i) 1.0f else 0.5f
        }
    }

    fun nextSection(automatic: Boolean) {
        // Guards the last index, 4, so a call on the final section does nothing and leaves
        // startAutomatically unchanged.
        if (pagerSection.currentItem < 4) {
            startAutomatically = automatic
            setActiveSection(pagerSection.currentItem + 1)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Log.i("Fragment", "View destroyed")
    }

}
