/*
 * Resolves the launch intent from the package manager, builds that activity with it, runs it
 * through setup and checks that it is MainActivity. Native graphics mode and a fixed 360x640 dp
 * xhdpi screen make drawing the decor view produce real pixels. The PNG is written under
 * target/screens, relative to the working directory.
 */
package com.renranex.solutionspace

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import com.renranex.solutionspace.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as a launcher would: the MAIN/LAUNCHER activity of the manifest, and saves its
 * screen to target/screens/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        // The launch intent is passed in, so the activity sees the same intent a launcher start
        // gives.
        val activity = Robolectric.buildActivity(type, launch).setup().get()
        assertEquals(MainActivity::class.java, activity.javaClass)

        val view = activity.window.decorView
        // setup has laid the view out, so its size is known. xhdpi means 2 px per dp, so a full
        // 360x640 dp window is 720x1280 px.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screens").mkdirs()
        // PNG is lossless, so the quality value 100 is ignored.
        File("target/screens/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
