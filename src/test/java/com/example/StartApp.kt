/*
 * Opens the app under Robolectric to look at its first screen, not to check it. The test asserts
 * nothing and passes as long as the screen can be drawn and saved.
 */
package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start here, `mvn -Pstart test`: opens MainActivity under Robolectric, lets the first
 * screen settle, prints what it shows (the semantics tree) and saves the screen to
 * target/start-screen.png. The normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // The clock is driven by hand, because the wheel's continuous frames would keep an
        // auto-advancing clock from ever idling.
        rule.mainClock.autoAdvance = false
        rule.mainClock.advanceTimeBy(1000)
        println(rule.onRoot(useUnmergedTree = true).printToString())
        val screen = File("target/start-screen.png")
        rule.runOnUiThread {
            val root = rule.activity.window.decorView
            // The bitmap takes the decor view's size, so the view must already be laid out.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // PNG is lossless, so the quality argument 100 has no effect.
            screen.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screen saved to ${screen.absolutePath}")
    }
}
