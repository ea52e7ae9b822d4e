// Stand-in for the Anko library (not served by any registry here): only the members this app calls.
package org.jetbrains.anko

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent

inline fun <reified T : Activity> Context.startActivity() = startActivity(Intent(this, T::class.java))

/**
 * Shows a spinning progress dialog with [message].
 */
fun Context.indeterminateProgressDialog(message: String): ProgressDialog =
    ProgressDialog.show(this, null, message, true)
