/*
 * Start screen whose three buttons open the session list, the session screen or the help screen.
 * The continue button is enabled only when StateInfo records a previous section or session.
 */
package com.renranex.solutionspace.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.renranex.solutionspace.R
import com.renranex.solutionspace.app.StateInfo
import com.renranex.solutionspace.app.postDelayed
import kotlinx.android.synthetic.main.activity_main.*
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.startActivity

class MainActivity : AppCompatActivity(R.layout.activity_main) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        buttonSessionList.onClick {
            startActivity<SessionListActivity>()
        }

        buttonContinue.onClick {
            // Shows a loading dialog, then opens SessionActivity 250 ms later through the
            // postDelayed helper and dismisses the dialog.
            val progress = indeterminateProgressDialog("Laden...")
            postDelayed(250) {
                startActivity<SessionActivity>()
                progress.dismiss()
            }
        }

        buttonHelp.onClick {
            startActivity<HelpActivity>()
        }

        // Evaluated once in onCreate, so changes to StateInfo made later do not update the button.
        buttonContinue.isEnabled = (StateInfo.lastSection > 0 || StateInfo.lastSession > 0)
    }
}
