/*
 * The start command's launcher: runs the app under Robolectric, its host here, against the Twitter stand-in
 * in stubs/, as a user would: from the manifest's launcher activity to the sign-in screen, a tap on its
 * button, the authorization page that a browser would follow back to the callback URL, and the main screen
 * with the account's home timeline. It does the host's and the browser's part only, and saves a PNG of each
 * screen it reaches under target/screens/. It is not a test: JUnit only gives Robolectric its sandbox.
 */
package jp.gardera.takelab.twitmorus

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.android.controller.ActivityController
import twitterstub.TwitterStub
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class AppLauncher {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun run() {
        TwitterStub.start()
        println("Twitter stand-in at ${TwitterStub.baseUrl}")
        // The launcher's activity, as the home screen starts it
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var screen: ActivityController<out Activity> = start(launch)
        screen = start(next(screen.get()))
        shoot(screen.get(), "1-sign-in")

        screen.get().findViewById<View>(R.id.action_start_oauth).performClick()
        val authorize = next(screen.get())
        println("Browser opens ${authorize.dataString}")
        val connection = URL(authorize.dataString).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        val callback = connection.getHeaderField("Location")
        println("Browser returns to $callback")
        (screen as ActivityController<*>).newIntent(Intent(Intent.ACTION_VIEW, android.net.Uri.parse(callback)))

        screen = start(next(screen.get()))
        val timeline = screen.get().findViewById<RecyclerView>(R.id.mainTimeLineRecyclerView)
        idleUntil { timeline.adapter!!.itemCount > 0 }
        shoot(screen.get(), "2-main")
        println("Main screen shows ${timeline.adapter!!.itemCount} tweets of the home timeline")
    }

    private fun start(intent: Intent): ActivityController<out Activity> {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<out Activity>
        println("Starting ${type.simpleName}")
        val controller = Robolectric.buildActivity(type, intent).create()
        // As Android does, an activity that finishes in onCreate goes no further
        if (!controller.get().isFinishing) controller.start().postCreate(null).resume().visible()
        return controller
    }

    /** The next activity that the app starts. */
    private fun next(from: Activity): Intent {
        var intent: Intent? = null
        idleUntil { intent = shadowOf(from).nextStartedActivity ?: shadowOf(app).nextStartedActivity; intent != null }
        return intent!!
    }

    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "the app did not get there in time" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun shoot(activity: Activity, name: String) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${file.path}")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AppLauncher::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
