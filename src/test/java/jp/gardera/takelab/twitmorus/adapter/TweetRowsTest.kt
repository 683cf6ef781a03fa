/*
 * Robolectric tests for the rows of `MainActivity`'s home timeline. After sign-in, `setUp` builds
 * the activity. `row` waits for the six fixture tweets and for the bound view holder at a
 * position, and tests click that holder's views. Results are checked as snackbar text in the
 * window, as started intents, and as the service state read through `TestSupport.client()`. One
 * test follows a hashtag into `HashTagSearchResultActivity` and checks its refresh and failure
 * paths. Any snackbar still showing is drained after each test.
 */
package jp.gardera.takelab.twitmorus.adapter

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import jp.gardera.takelab.twitmorus.R
import jp.gardera.takelab.twitmorus.TestSupport
import jp.gardera.takelab.twitmorus.TestSupport.hasText
import jp.gardera.takelab.twitmorus.activity.HashTagSearchResultActivity
import jp.gardera.takelab.twitmorus.activity.MainActivity
import jp.gardera.takelab.twitmorus.activity.TweetActivity
import jp.gardera.takelab.twitmorus.activity.TweetDetailActivity
import jp.gardera.takelab.twitmorus.util.IntentKeyUtil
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
import twitterstub.TwitterStub

@RunWith(RobolectricTestRunner::class)
class TweetRowsTest {
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        TestSupport.freshService()
        TestSupport.setNetwork(true)
        TestSupport.signIn()
        // The activity is built last, after the service is reset and a user is signed in.
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** The home timeline's row at the position, once loaded and laid out (newest first: 2007, 2005, 2004, ...). */
    private fun row(position: Int): TweetAdapter.TweetViewHolder {
        val list = main.findViewById<RecyclerView>(R.id.mainTimeLineRecyclerView)
        // The test waits for all six items first. Scrolling an empty list does nothing, and the
        // positions used here only exist once it is full.
        TestSupport.waitUntil { (list.adapter?.itemCount ?: 0) == 6 }
        // A RecyclerView binds holders only for laid-out positions, so the row is scrolled in
        // before its holder is looked up.
        list.scrollToPosition(position)
        var holder: RecyclerView.ViewHolder? = null
        // `holder` is assigned inside the condition, so the loop ends with the bound holder in
        // hand.
        TestSupport.waitUntil { holder = list.findViewHolderForAdapterPosition(position); holder != null }
        return holder as TweetAdapter.TweetViewHolder
    }

    private fun snackbar(text: String) {
        // The text is searched anywhere in the window. Snackbars are then drained before the next
        // step's snackbar is awaited.
        TestSupport.waitUntil { main.window.decorView.hasText(text) }
        TestSupport.drainSnackbars()
    }

    @After
    fun tearDown() = TestSupport.drainSnackbars()

    @Test
    fun rowShowsTheTweet() {
        val row = row(0)
        assertEquals("ダッシュ次郎", row.name.text.toString())
        assertEquals("@dash_jiro", row.screenName.text.toString())
        assertTrue(row.text.text.startsWith("ーー・ーー"))
        assertTrue(row.timeStamp.text.endsWith(" via TwitMorse"))
        assertEquals("0", row.favedCount.text.toString())
        assertEquals("0", row.retweetCount.text.toString())
    }

    @Test
    fun favouriteTogglesOnTheServiceAndRetweetRetweetsOnce() {
        val row = row(0)
        row.favorite.performClick()
        snackbar("お気に入りに追加しました")
        assertTrue(TestSupport.client().showStatus(2007).isFavorited)
        // A second tap on the same row removes the favourite, so the button toggles with the
        // service's state.
        row.favorite.performClick()
        snackbar("お気に入りから削除しました")
        assertFalse(TestSupport.client().showStatus(2007).isFavorited)

        row.retweet.performClick()
        snackbar("リツイートしました")
        // a second tap finds the tweet retweeted and leaves it so
        row.retweet.performClick()
        // A retweet that is left unchanged gives nothing to wait for, so the test sleeps. The
        // count of 1 then shows no second retweet was made.
        Thread.sleep(500)
        TestSupport.waitUntil { true }
        val retweeted = TestSupport.client().showStatus(2007)
        assertTrue(retweeted.isRetweetedByMe)
        assertEquals(1, retweeted.retweetCount)
    }

    @Test
    fun iconOpensAReplyAndTheRowOpensTheDetail() {
        val row = row(0)
        row.icon.performClick()
        val reply = shadowOf(main).nextStartedActivity
        assertEquals(TweetActivity::class.java.name, reply.component!!.className)
        assertEquals("dash_jiro", reply.getStringExtra(IntentKeyUtil.REPLY_SCREEN_NAME_KEY))
        assertEquals(2007L, reply.getLongExtra(IntentKeyUtil.REPLY_ID_KEY, 0))

        row.itemView.performClick()
        val detail = shadowOf(main).nextStartedActivity
        assertEquals(TweetDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(2007L, detail.getLongExtra(IntentKeyUtil.TWEET_DETAIL_TWEET_ID_KEY, 0))
        assertEquals("dash_jiro", detail.getStringExtra(IntentKeyUtil.TWEET_DETAIL_SCREEN_NAME_KEY))
    }

    @Test
    fun aHashtagOpensItsSearchResults() {
        val row = row(0)
        val text = row.text.text.toString()
        // Two characters past `#` is a point inside the hashtag, so the tap lands on its span. The
        // query is trimmed because only the tag itself is compared.
        TestSupport.tapText(row.text, text.indexOf("#") + 2)
        val search = shadowOf(main).nextStartedActivity
        assertEquals(HashTagSearchResultActivity::class.java.name, search.component!!.className)
        assertEquals("#モールス信号", search.getStringExtra(IntentKeyUtil.HASH_TAG_SEARCH_QUERY)!!.trim())

        // The results screen is built from the very intent the row started.
        val results = Robolectric.buildActivity(HashTagSearchResultActivity::class.java, search).setup().get()
        assertEquals("#モールス信号", results.title.toString().trim())
        TestSupport.waitUntil { results.findViewById<RecyclerView>(R.id.hashTagRecyclerView).adapter?.itemCount == 3 }
        // pull to refresh searches again
        TestSupport.client("hanako_dot").updateStatus("・・・ #モールス信号")
        results.onRefresh()
        TestSupport.waitUntil { results.findViewById<RecyclerView>(R.id.hashTagRecyclerView).adapter?.itemCount == 4 }
        // a failed search (the sign-in no longer holds) says so and ends the spinner
        TwitterStub.reset()
        // The spinner is switched on by hand, so the assert below shows the failure path turns it
        // off.
        results.mSwipeRefreshLayout.isRefreshing = true
        results.onRefresh()
        TestSupport.waitUntil { results.window.decorView.hasText(main.getString(R.string.failed_to_load_timeline)) }
        assertFalse(results.mSwipeRefreshLayout.isRefreshing)
    }

    @Test
    fun aLinkOpensWithActionView() {
        // Row 4, the fifth newest tweet, holds a link. An offset of 3 from its start lands inside
        // the link's span.
        val row = row(4)
        val text = row.text.text.toString()
        TestSupport.tapText(row.text, text.indexOf("https://") + 3)
        val opened: Intent = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.com/morse", opened.dataString)
    }
}
