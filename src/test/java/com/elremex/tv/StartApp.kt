/*
 * The start command (README): runs MainActivity under Robolectric, with the stand-in server and the
 * keystore stand-in, and leaves a PNG of what it shows in target/start.png. Given -Dstart.email and
 * -Dstart.password, it also signs in through the login screen and leaves target/start-home.png.
 * It is not one of the tests (its name does not end in Test): mvn runs it only when asked by name.
 */
package com.elremex.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test

class StartApp : AppTest() {
    @Test
    fun start() {
        val activity = launch()
        waitFor("Продолжить с Google")
        save(activity, "start.png")
        val email = System.getProperty("start.email") ?: return
        signIn(email, System.getProperty("start.password").orEmpty())
        save(activity, "start-home.png")
    }

    private fun save(activity: MainActivity, name: String) {
        compose.waitForIdle()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target", name)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("The app shows: $file")
    }
}
