package jp.gardera.takelab.twitmorus.activity

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import jp.gardera.takelab.twitmorus.R
import jp.gardera.takelab.twitmorus.TestSupport
import jp.gardera.takelab.twitmorus.util.TwitterUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private lateinit var controller: ActivityController<TwitterOAuthActivity>

    @Before
    fun setUp() {
        TestSupport.freshService()
        TestSupport.setNetwork(true)
        controller = Robolectric.buildActivity(TwitterOAuthActivity::class.java).setup()
    }

    /** Taps the button and waits for the authorization URL that the app opens in a browser. */
    private fun tapSignIn(): String {
        controller.get().findViewById<View>(R.id.action_start_oauth).performClick()
        var opened: Intent? = null
        TestSupport.waitUntil { opened = shadowOf(controller.get()).nextStartedActivity; opened != null }
        assertEquals(Intent.ACTION_VIEW, opened!!.action)
        return opened!!.dataString!!
    }

    @Test
    fun signingInStoresTheTokenAndOpensTheMainScreen() {
        val callback = TestSupport.browse(tapSignIn())
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(callback)))
        TestSupport.waitUntil { controller.get().isFinishing }
        assertTrue(TwitterUtils(controller.get()).hasAccessToken())
        assertEquals(MainActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component!!.className)
        assertEquals("認証成功！", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withoutNetworkTheButtonOnlyShowsTheToast() {
        TestSupport.setNetwork(false)
        controller.get().findViewById<View>(R.id.action_start_oauth).performClick()
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(controller.get().getString(R.string.no_network_message), ShadowToast.getTextOfLatestToast())
        Thread.sleep(300)
        TestSupport.waitUntil { true }
        assertNull(shadowOf(controller.get()).nextStartedActivity)
    }

    @Test
    fun aRefusedTokenExchangeShowsTheFailureToast() {
        val callback = TestSupport.browse(tapSignIn()).replace(Regex("oauth_verifier=[^&]*"), "oauth_verifier=wrong")
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(callback)))
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("認証失敗。。。", ShadowToast.getTextOfLatestToast())
        assertFalse(TwitterUtils(controller.get()).hasAccessToken())
        assertFalse(controller.get().isFinishing)
    }

    @Test
    fun withAStoredTokenTheLauncherShowsTheMainScreenForTheAccount() {
        TestSupport.signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertFalse(main.isFinishing)
        val account = main.findViewById<TextView>(R.id.mainTwitterAccount)
        TestSupport.waitUntil { account.text.toString() == "morse_taro" }
    }
}
