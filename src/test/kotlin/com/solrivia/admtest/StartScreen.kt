package com.solrivia.admtest

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.solrivia.stubs.admbackend.AdmBackend
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): runs MainActivity under Robolectric with the ADM backend stand-in
 * running and writes a PNG of the screen to target/screen.png. Not part of the test run (its name
 * does not end in Test): `mvn test -Dtest=StartScreen`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartScreen {
    @Test
    fun start() = AdmBackend().use { backend ->
        admEndpoint = backend.endpoint
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/screen.png").absoluteFile
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen of MainActivity (ADM backend stand-in at ${backend.endpoint}): $png")
    }
}
