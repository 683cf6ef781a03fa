/*
 * Robolectric tests for the profile screen (`UserTimeLineActivity`) and the follow and follower
 * lists (`UserListActivity`). Each helper builds its screen from the extras the opening screen
 * sends. Tests then wait for the background loads and check four kinds of result: header views,
 * list rows, toasts, and the intents started. Follow changes are read back from the service's
 * friends list. `TwitterStub.addMutualFollower` and `TwitterStub.reset` change the service partway
 * through a test, to force paging and failures.
 */
package jp.gardera.takelab.twitmorus.activity

import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import jp.gardera.takelab.twitmorus.R
import jp.gardera.takelab.twitmorus.TestSupport
import jp.gardera.takelab.twitmorus.util.IntentKeyUtil
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import twitter4j.Status
import twitter4j.User
import twitterstub.TwitterStub

@RunWith(RobolectricTestRunner::class)
class UserScreensTest {
    @Before
    fun setUp() {
        TestSupport.freshService()
        TestSupport.setNetwork(true)
        TestSupport.signIn()
    }

    /** The profile screen as the tweet detail opens it. */
    private fun profile(screenName: String): UserTimeLineActivity = Robolectric.buildActivity(
        UserTimeLineActivity::class.java,
        Intent(TestSupport.context, UserTimeLineActivity::class.java).putExtra(IntentKeyUtil.USER_PROFILE_SCREEN_NAME_KEY, screenName)
    ).setup().get()

    /** The list screen as the profile's counts open it. */
    private fun list(flag: String, screenName: String): UserListActivity = Robolectric.buildActivity(
        UserListActivity::class.java,
        Intent(TestSupport.context, UserListActivity::class.java)
            .putExtra(IntentKeyUtil.USER_LIST_FOLLOW_FOLLOWER_FLAG_KEY, flag).putExtra(IntentKeyUtil.USER_LIST_USER_NAME_KEY, screenName)
    ).setup().get()

    /**
     * The profile header is a list header, so loading counts as done once there is one header and
     * the unwrapped `listAdapter` holds the user's three tweets.
     */
    private fun UserTimeLineActivity.loaded() = TestSupport.waitUntil { listView.headerViewsCount == 1 && listAdapter.count == 3 }

    /**
     * `listView.adapter` is the wrapping adapter, whose position 0 is the header itself.
     * `listAdapter` starts at the first tweet. For a header position the wrapper returns the same
     * view object, so clicks on it reach the screen's own listeners.
     */
    private fun UserTimeLineActivity.header(id: Int): View = listView.adapter.getView(0, null, listView).findViewById(id)

    /**
     * Unlike the latest-toast check in the detail test, this matches any toast shown so far. Each
     * expected text within a test must therefore differ from those already shown, which holds for
     * the six texts in the follow test.
     */
    private fun toast(text: String) = TestSupport.waitUntil { ShadowToast.showedToast(text) }

    @Test
    fun profileHeaderAboveTheUsersTweets() {
        val screen = profile("dash_jiro")
        screen.loaded()
        assertEquals("ダッシュ次郎", (screen.header(R.id.profile_name) as TextView).text.toString())
        assertEquals("dash_jiro", (screen.header(R.id.profile_screen_name) as TextView).text.toString())
        assertEquals("Morse code fan", (screen.header(R.id.profile_text) as TextView).text.toString())
        // The counts are read as text from the header: 1 follow and 2 followers for this user.
        assertEquals("1", (screen.header(R.id.follow_number) as TextView).text.toString())
        assertEquals("2", (screen.header(R.id.follower_number) as TextView).text.toString())
        val newest = screen.listAdapter.getItem(0) as Status
        assertEquals(2007L, newest.id)

        // a tweet row opens its detail, its icon a reply
        val row = screen.listAdapter.getView(0, null, screen.listView)
        // In the list view the header takes position 1's place at 0, so list position 1 is
        // `listAdapter` item 0, tweet 2007.
        screen.listView.performItemClick(row, 1, 0)
        val detail = shadowOf(screen).nextStartedActivity
        assertEquals(TweetDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(2007L, detail.getLongExtra(IntentKeyUtil.TWEET_DETAIL_TWEET_ID_KEY, 0))
        row.findViewById<View>(R.id.icon).performClick()
        assertEquals(2007L, shadowOf(screen).nextStartedActivity.getLongExtra(IntentKeyUtil.REPLY_ID_KEY, 0))
    }

    @Test
    fun followAndUnfollowChangeTheServiceAndRefusalsSaySo() {
        val screen = profile("signal_ken")
        // Only the header is awaited, because this test clicks nothing in the tweet rows.
        TestSupport.waitUntil { screen.listView.headerViewsCount == 1 }
        val follow = screen.header(R.id.follow_button)
        val unfollow = screen.header(R.id.unfollow_button)
        follow.performClick()
        toast(screen.getString(R.string.user_timeline_followed_text))
        // `-1` asks for the first page. Following adds one entry, taking the list from 2 to 3, and
        // unfollowing takes it back to 2.
        assertEquals(3, TestSupport.client().getFriendsList("morse_taro", -1).size)
        // Following someone already followed must give the "already" toast, not the "followed"
        // one.
        follow.performClick()
        toast(screen.getString(R.string.user_timeline_already_followed_text))
        unfollow.performClick()
        toast(screen.getString(R.string.user_timeline_unfollowed_text))
        assertEquals(2, TestSupport.client().getFriendsList("morse_taro", -1).size)
        unfollow.performClick()
        toast(screen.getString(R.string.user_timeline_already_unfollowed_text))
        // any other failure (here the sign-in no longer holds) says so, not "already"
        TwitterStub.reset()
        // With the sign-in gone, both buttons must give the general failure texts.
        follow.performClick()
        toast(screen.getString(R.string.user_timeline_failed_to_follow_text))
        unfollow.performClick()
        toast(screen.getString(R.string.user_timeline_failed_to_unfollow_text))
    }

    @Test
    fun countsOpenTheFollowAndFollowerLists() {
        val screen = profile("dash_jiro")
        screen.loaded()
        // Each count view is paired with the flag string the list screen expects. Each click's own
        // intent is taken off the queue.
        for ((count, flag) in listOf(R.id.follow_number to "follow", R.id.follower_number to "follower")) {
            screen.header(count).performClick()
            val opened = shadowOf(screen).nextStartedActivity
            assertEquals(UserListActivity::class.java.name, opened.component!!.className)
            assertEquals(flag, opened.getStringExtra(IntentKeyUtil.USER_LIST_FOLLOW_FOLLOWER_FLAG_KEY))
            assertEquals("dash_jiro", opened.getStringExtra(IntentKeyUtil.USER_LIST_USER_NAME_KEY))
        }
    }

    @Test
    fun pullToRefreshReloadsTheTweets() {
        val screen = profile("dash_jiro")
        screen.loaded()
        // A new tweet is posted as the profile's user, so the refreshed list must grow from 3 to
        // 4.
        TestSupport.client("dash_jiro").updateStatus("・・・")
        // `onRefresh` is called directly, as the pull gesture's listener would call it.
        screen.onRefresh()
        TestSupport.waitUntil { screen.listAdapter.count == 4 }
    }

    @Test
    fun listsShowFollowsAndFollowersAndARowOpensItsUser() {
        val follows = list("follow", "signal_ken")
        val rows = follows.findViewById<ListView>(android.R.id.list)
        TestSupport.waitUntil { rows.adapter.count == 2 }
        assertEquals(listOf("hanako_dot", "dash_jiro"), (0 until 2).map { (rows.adapter.getItem(it) as User).screenName })
        // This list has no header, so position 1 is also item 1, the second user.
        val row = rows.adapter.getView(1, null, rows)
        assertEquals("ダッシュ次郎", row.findViewById<TextView>(R.id.userlist_name).text.toString())
        // scrolling to the end asks for more: there are no more, and nothing is added twice
        follows.onScroll(rows, 0, 2, 2)
        // Nothing changes when no page follows, so there is no condition to wait on. The sleep
        // gives a load time to finish before the count is checked.
        Thread.sleep(300)
        TestSupport.waitUntil { true }
        assertEquals(2, rows.adapter.count)

        rows.performItemClick(row, 1, 0)
        val opened = shadowOf(follows).nextStartedActivity
        assertEquals(UserTimeLineActivity::class.java.name, opened.component!!.className)
        assertEquals("dash_jiro", opened.getStringExtra(IntentKeyUtil.USER_PROFILE_SCREEN_NAME_KEY))

        val followers = list("follower", "hanako_dot").findViewById<ListView>(android.R.id.list)
        TestSupport.waitUntil { followers.adapter.count == 2 }
        assertEquals(listOf("morse_taro", "signal_ken"), (0 until 2).map { (followers.adapter.getItem(it) as User).screenName })
    }

    @Test
    fun longListsLoadTheNextPageOnceAtTheirEnd() {
        // Adds 250 mutual followers. The follow list grows from the 2 seen in the test above to
        // 252, and the follower list holds 250. Both exceed the first page of 200.
        repeat(250) { TwitterStub.addMutualFollower("ham_$it", "signal_ken") }
        for ((flag, size) in listOf("follow" to 252, "follower" to 250)) {
            val screen = list(flag, "signal_ken")
            val rows = screen.listView
            TestSupport.waitUntil { rows.adapter.count == 200 }
            // the end is reached again while the next page loads
            screen.onScroll(rows, 190, 10, 200)
            screen.onScroll(rows, 190, 10, 200)
            TestSupport.waitUntil { rows.adapter.count >= size }
            // Waiting for "at least" then sleeping lets any second, duplicate page arrive, so the
            // equality check below would catch it.
            Thread.sleep(300)
            TestSupport.waitUntil { true }
            assertEquals(size, rows.adapter.count)
            // The last row must be the last user added, so the second page follows the first in
            // order.
            assertEquals("ham_249", (rows.adapter.getItem(size - 1) as User).screenName)
        }
    }

    @Test
    fun anUnknownUserGivesTheFailureToasts() {
        // The profile load and the timeline load fail separately, each with its own toast. Because
        // any earlier toast counts, their order does not matter.
        val screen = profile("nobody")
        toast(screen.getString(R.string.user_timeline_failed_to_get_the_user_profile))
        toast(screen.getString(R.string.failed_to_load_timeline))
        val users = list("follow", "nobody")
        toast(users.getString(R.string.user_profile_timeline_failed_to_get_follow_list))
    }
}
