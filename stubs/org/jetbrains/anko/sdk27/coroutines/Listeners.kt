// Stand-in for Anko's listener helpers (not served by any registry here): handlers run on the
// main thread when the event comes.
package org.jetbrains.anko.sdk27.coroutines

import android.view.View
import android.widget.SeekBar

/**
 * Calls the handler directly inside the click. Anko's version launches it as a coroutine on its
 * context.
 */
fun View.onClick(handler: (View?) -> Unit) = setOnClickListener { handler(it) }

fun SeekBar.onSeekBarChangeListener(init: SeekBarChangeListener.() -> Unit) =
    setOnSeekBarChangeListener(SeekBarChangeListener().apply(init))

class SeekBarChangeListener : SeekBar.OnSeekBarChangeListener {
    private var progressChanged: ((SeekBar?, Int, Boolean) -> Unit)? = null

    fun onProgressChanged(handler: (SeekBar?, Int, Boolean) -> Unit) {
        progressChanged = handler
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        progressChanged?.invoke(seekBar, progress, fromUser)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
