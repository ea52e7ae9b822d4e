/*
 * Publishes the running Application in instance, so code without a Context can open the assets and
 * the preferences.
 */
package com.renranex.solutionspace.app

import android.app.Application
import com.beust.klaxon.Klaxon
import com.renranex.solutionspace.models.SolutionSession

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        val kjson = Klaxon()
        /**
         * Set in onCreate, and reading it before then throws. Every read of sessions reopens and
         * reparses the asset.
         */
        lateinit var instance: App

        /**
         * The sessions listed in the bundled sessions.json, in its order.
         */
        val sessions: List<SolutionSession>
            get() = instance.assets.open("sessions.json").use { kjson.parseArray<SolutionSession>(it)!! }
    }
}
