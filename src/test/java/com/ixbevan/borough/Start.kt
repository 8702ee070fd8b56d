package com.ixbevan.borough

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.FileOutputStream
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.GamesHost

/**
 * The app's start, kept out of the normal test run (mvn -B test -Dtest=Start): runs the games-host
 * stand-in on 127.0.0.1 and points PlayerRepository at it, launches the manifest's launcher activity
 * under Robolectric, waits out the intro, prints the texts on the screen and writes target/home.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class Start {
    @Test fun start() {
        GamesHost("stubs/players.json").use { host ->
            PlayerRepository.host = host.url()
            val context = RuntimeEnvironment.getApplication()
            val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val launcher = Class.forName(launch.component!!.className) as Class<out Activity>
            val screen = Robolectric.buildActivity(launcher, launch).setup().get()
            screen.node("Wordle")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            println(screen.nodes().map { it.words() }.filter { it.isNotEmpty() }.joinToString("\n") { it.joinToString(" · ") })
            val view = screen.window.decorView
            val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(picture))
            FileOutputStream("target/home.png").use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
