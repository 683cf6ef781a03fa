package jp.gardera.takelab.twitmorus

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import jp.gardera.takelab.twitmorus.util.TwitterUtils
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import twitter4j.Twitter
import twitter4j.TwitterFactory
import twitter4j.auth.AccessToken
import twitterstub.TwitterStub
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** What the tests share: the Twitter stand-in, the network state, a signed-in user, and waiting for async work. */
object TestSupport {
    val context: Context get() = RuntimeEnvironment.getApplication()

    /** Starts the Twitter stand-in with the seed's state. */
    fun freshService() {
        TwitterStub.start()
        TwitterStub.reset()
    }

    fun setNetwork(connected: Boolean) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(
            if (connected) ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED
            ) else null
        )
    }

    /** Stores an access token for the account, as a finished sign-in does. */
    fun signIn(screenName: String = "morse_taro") {
        val (token, secret) = TwitterStub.issueAccessToken(screenName)
        TwitterUtils(context).storeAccessToken(AccessToken(token, secret))
    }

    /** A client of the service, signed in as the account, for checking what the app did there. */
    fun client(screenName: String = "morse_taro"): Twitter {
        val (token, secret) = TwitterStub.issueAccessToken(screenName)
        return TwitterFactory().instance.apply {
            setOAuthConsumer("test", "test")
            oAuthAccessToken = AccessToken(token, secret)
        }
    }

    /** Whether the view, or one below it, shows the text (a snackbar's, say). */
    fun View.hasText(text: String): Boolean = when (this) {
        is TextView -> this.text.toString() == text
        is ViewGroup -> (0 until childCount).any { getChildAt(it).hasText(text) }
        else -> false
    }

    /** A tap on the character at the offset of the text view's text. */
    fun tapText(view: TextView, offset: Int) {
        val layout = view.layout
        val line = layout.getLineForOffset(offset)
        val x = layout.getPrimaryHorizontal(offset) + view.totalPaddingLeft + 1
        val y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + view.totalPaddingTop
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        }
    }

    /** What the browser does with the authorization URL: the service's answer is a redirect to the callback URL. */
    fun browse(url: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        check(connection.responseCode == 302) { "no redirect from $url" }
        return connection.getHeaderField("Location")
    }

    /**
     * Runs the main looper until the condition holds (network calls run on other threads meanwhile); its clock
     * moves on with the real one, so that timed messages such as a snackbar's end come due.
     */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(20)
        }
    }

    /**
     * Runs every shown and queued snackbar to its end. The snackbar manager is shared by all tests: one left
     * showing when a test ends stays current (the looper reset drops its timeout), later ones queue behind
     * it, and the manager holds a queued snackbar only weakly, so it may be lost before it shows.
     */
    fun drainSnackbars() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
}
