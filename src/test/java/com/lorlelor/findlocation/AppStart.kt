/*
 * Drives the app's start path under Robolectric and records each screen it reaches. start() goes
 * from the splash through the agreement dialog, if one shows, to whichever activity the splash
 * launches. Each stop goes through show(), which draws the view tree into a PNG and prints the
 * visible texts that texts() gathers. The shots counter numbers the files in the order the screens
 * were seen.
 */
package com.lorlelor.findlocation

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.renlalio.baselibrary.bean.UserInfo2
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * The README's start command (not a test: surefire runs it only when named with -Dtest=AppStart).
 * Starts stubs/server, runs the app from its launcher activity, agrees to the first-run agreement,
 * lets the splash run, then prints each screen that shows with its visible texts and saves a
 * screenshot of it in target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    companion object {
        @get:ClassRule
        @JvmStatic
        val server = StubServer()
    }

    /**
     * The screens.dir system property can move the output folder; mkdirs creates it when absent.
     */
    private val dir = File(System.getProperty("screens.dir", "target/screens")).apply { mkdirs() }
    private var shots = 0

    /**
     * Depth first, in child order: a view that is not shown hides its whole subtree, and blank
     * texts are dropped.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }

    private fun show(name: String, root: View) {
        // The counter prefix keeps the files sorted by order, e.g. 1-SplashActivity.png, then
        // 2-AgreementDialog.png.
        val file = File(dir, "${++shots}-$name.png")
        // coerceAtLeast(1) because a view not yet laid out has a width or height of 0, which
        // createBitmap refuses.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screen: $name")
        texts(root).forEach { println("   $it") }
        println("   (screenshot: ${file.absolutePath})")
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The splash is only built once a user is stored.
        waitFor { UserInfo2.getUserInfo() != null }
        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        show("SplashActivity", activity.window.decorView)
        // The agreement dialog, if one is up, is recorded and then accepted with its yes button;
        // with no dialog this step is skipped.
        ShadowDialog.getLatestDialog()?.let { dialog ->
            show("AgreementDialog", dialog.window!!.decorView)
            dialog.findViewById<View>(com.renlalio.baselibrary.R.id.yes).performClick()
        }
        // Runs main-looper work due within 1.6 s of fake time, so a timed step of the splash can
        // start the next activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        // Robolectric records started activities but does not launch them; if none was recorded,
        // the run ends after the splash.
        val next = shadowOf(app).nextStartedActivity ?: return
        // The recorded intent is passed on so the new activity sees its extras.
        activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        // Another 500 ms lets the new screen's first loads post their results before the
        // screenshot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        show(activity.javaClass.simpleName, activity.window.decorView)
    }
}
