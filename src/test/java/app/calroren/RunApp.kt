/*
 * Boots MainActivity under Robolectric with native graphics, prints the full Compose semantics
 * tree of the first screen, then copies the window's decor view with PixelCopy into a bitmap and
 * writes it as a PNG under target/screenshots, named after the edition in use. The single test
 * waits for Compose to go idle before it reads anything.
 */
package app.calroren

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import app.calroren.ui.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * Starts the app as a launcher would: boots PaymentApp and MainActivity under Robolectric, prints what
 * the first screen shows and saves a PNG of it (target/screenshots/owner.png or counter.png).
 *   mvn -B test -Dtest=RunApp [-Dcounter=true]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun run() {
        rule.waitForIdle()
        val edition = if (Edition.isCounter) "counter" else "owner"
        println("Edition: $edition   Activity: ${rule.activity.javaClass.name}")
        println(rule.onRoot().printToString(maxDepth = Int.MAX_VALUE))
        val window = rule.activity.window
        val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        // Stays -1 until the PixelCopy callback runs. The callback goes through a handler on the
        // main looper, so it only fires once that looper is idled below; if it never ran, the
        // check fails with -1.
        var result = -1
        PixelCopy.request(window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
        ShadowLooper.idleMainLooper()
        check(result == PixelCopy.SUCCESS) { "PixelCopy result $result" }
        val png = File("target/screenshots/$edition.png").apply { parentFile!!.mkdirs() }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to ${png.absolutePath}")
    }
}
