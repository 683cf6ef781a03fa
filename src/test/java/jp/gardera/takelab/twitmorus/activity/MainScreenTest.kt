package jp.gardera.takelab.twitmorus.activity

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.view.View
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import jp.gardera.takelab.twitmorus.R
import jp.gardera.takelab.twitmorus.TestSupport
import jp.gardera.takelab.twitmorus.TestSupport.hasText
import jp.gardera.takelab.twitmorus.fragment.HelpFragment
import jp.gardera.takelab.twitmorus.fragment.MentionsFragment
import jp.gardera.takelab.twitmorus.util.TwitterUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import twitter4j.auth.AccessToken
import twitterstub.TwitterStub

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Before
    fun setUp() {
        TestSupport.freshService()
        TestSupport.setNetwork(true)
    }

    @After
    fun tearDown() = TestSupport.drainSnackbars()

    private fun open(): MainActivity {
        TestSupport.signIn()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun Activity.rows(list: Int) = findViewById<RecyclerView>(list).adapter?.itemCount ?: 0

    private fun MainActivity.pager() = findViewById<ViewPager>(R.id.container)

    private inline fun <reified T : Fragment> MainActivity.page(): T = supportFragmentManager.fragments.filterIsInstance<T>().single()

    @Test
    fun fourTabsShowTheirPagesLoadedFromTheService() {
        val main = open()
        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        val titles = (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }
        assertEquals(listOf(R.string.home, R.string.morse, R.string.mentions, R.string.help).map { main.getString(it) }, titles)
        // home: own tweets and those of the two followed accounts; Morse: the hashtag search; mentions: two
        TestSupport.waitUntil { main.rows(R.id.mainTimeLineRecyclerView) == 6 }
        TestSupport.waitUntil { main.rows(R.id.morseTimeLineRecyclerView) == 3 }
        TestSupport.waitUntil { main.rows(R.id.mentionTimeLineRecyclerView) == 2 }
        // the drawer shows the account as the service reports it
        TestSupport.waitUntil { main.findViewById<TextView>(R.id.mainTwitterAccount).text.toString() == "morse_taro" }
        assertTrue(main.mProfileImageUrl.endsWith("/icons/morse_taro.png"))
    }

    @Test
    fun eachSelectedPageSendsOneScreenHitNamedAfterIt() {
        val main = open()
        ShadowLog.clear()
        main.pager().currentItem = 2
        main.pager().currentItem = 3
        TestSupport.waitUntil { true }
        val hits = ShadowLog.getLogsForTag("GAv4").map { it.msg }
        assertEquals(2, hits.size)
        assertTrue(hits[0].contains("&cd=" + main.getString(R.string.mentions)))
        assertTrue(hits[1].contains("&cd=" + main.getString(R.string.help)))
    }

    @Test
    fun drawerItemsSwitchPagesAndLogOut() {
        val main = open()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        val navigation = main.findViewById<NavigationView>(R.id.navigation_view)
        drawer.openDrawer(GravityCompat.START, false)
        val drawerStates = mutableListOf<Int>()
        drawer.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerStateChanged(newState: Int) {
                drawerStates += newState
            }
        })
        navigation.menu.performIdentifierAction(R.id.menu_mentions, 0)
        assertEquals(2, main.pager().currentItem)
        // the drawer starts closing (its animation does not run here)
        assertEquals(listOf(DrawerLayout.STATE_SETTLING), drawerStates)

        navigation.menu.performIdentifierAction(R.id.menu_tweet, 0)
        assertEquals(TweetActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        navigation.menu.performIdentifierAction(R.id.menu_logout, 0)
        assertFalse(TwitterUtils(main).hasAccessToken())
        assertEquals(TwitterOAuthActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun aTweetFromTheFabBringsBackTheFirstPageReloaded() {
        val main = open()
        TestSupport.waitUntil { main.rows(R.id.mainTimeLineRecyclerView) == 6 }
        main.pager().currentItem = 2
        main.findViewById<View>(R.id.fab).performClick()
        val compose = shadowOf(main).nextStartedActivityForResult
        assertEquals(TweetActivity::class.java.name, compose.intent.component!!.className)
        assertEquals(MainActivity.TWEET_ACTIVITY, compose.requestCode)

        TestSupport.client().updateStatus("新しいツイート")
        shadowOf(main).receiveResult(compose.intent, Activity.RESULT_OK, Intent())
        assertEquals(0, main.pager().currentItem)
        TestSupport.waitUntil { main.rows(R.id.mainTimeLineRecyclerView) == 7 }
    }

    @Test
    fun pullToRefreshLoadsAgainAndStopsTheSpinner() {
        val main = open()
        TestSupport.waitUntil { main.rows(R.id.mentionTimeLineRecyclerView) == 2 }
        TestSupport.client("hanako_dot").updateStatus("@morse_taro こんばんは")
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_widget_mentions)
        swipe.isRefreshing = true
        main.page<MentionsFragment>().onRefresh()
        TestSupport.waitUntil { main.rows(R.id.mentionTimeLineRecyclerView) == 3 }
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun anEmptyResultShowsTheFailedToLoadSnackbar() {
        TestSupport.signIn()
        // a token the service no longer knows: every page gets an empty result
        TwitterUtils(TestSupport.context).storeAccessToken(AccessToken("1001-revoked", "secret"))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val message = main.getString(R.string.failed_to_load_timeline)
        TestSupport.waitUntil { main.window.decorView.hasText(message) }
        assertEquals(0, main.rows(R.id.mainTimeLineRecyclerView))
    }

    @Test
    fun pagesLoadedAfterTheScreenIsGoneAreDropped() {
        TestSupport.signIn()
        TwitterUtils(TestSupport.context).storeAccessToken(AccessToken("1001-revoked", "secret"))
        // the stand-in answers nothing while its lock is held: the screen is gone before the loads end
        synchronized(TwitterStub) {
            Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()
        }
        // a task queued after the pages' loads ends after theirs
        var done = false
        object : AsyncTask<Void, Void, Void?>() {
            override fun doInBackground(vararg params: Void?): Void? = null
            override fun onPostExecute(result: Void?) {
                done = true
            }
        }.execute()
        TestSupport.waitUntil { done }
    }

    @Test
    fun helpLinksOpenTheirAddresses() {
        val main = open()
        val help = main.page<HelpFragment>().requireView()
        help.findViewById<View>(R.id.twitterAccountText).performClick()
        val account = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, account.action)
        assertEquals("https://twitter.com/example_account", account.dataString)
        help.findViewById<View>(R.id.webUrl).performClick()
        assertEquals("https://developer.example/my-apps/twitmorse/", shadowOf(main).nextStartedActivity.dataString)
    }
}
