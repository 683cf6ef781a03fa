package jp.gardera.takelab.twitmorus

import jp.gardera.takelab.twitmorus.activity.MainActivity
import jp.gardera.takelab.twitmorus.activity.NoNetworkActivity
import jp.gardera.takelab.twitmorus.activity.TwitterOAuthActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun setUp() {
        TestSupport.freshService()
    }

    @Test
    fun withoutNetworkTheLauncherOpensTheNoNetworkScreen() {
        TestSupport.setNetwork(false)
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        assertEquals(NoNetworkActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withoutStoredTokenTheLauncherOpensSignIn() {
        TestSupport.setNetwork(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        assertEquals(TwitterOAuthActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
