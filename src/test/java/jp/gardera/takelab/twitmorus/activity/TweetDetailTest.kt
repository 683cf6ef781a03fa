/*
 * Robolectric tests for the tweet detail screen. Each test opens the activity with the extras a
 * tweet row sends, clicks its views, and checks four kinds of result: the shown text, toasts, the
 * retweet dialog, and the intents the screen starts. Favourite and retweet results are also read
 * back from the service through `TestSupport.client()`, not only from the toast. Before every test
 * the service is reset, the network is turned on and a user is signed in. After every test the
 * JVM-wide default locale is restored, because one test switches it to Japanese.
 */
package jp.gardera.takelab.twitmorus.activity

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import jp.gardera.takelab.twitmorus.R
import jp.gardera.takelab.twitmorus.TestSupport
import jp.gardera.takelab.twitmorus.util.IntentKeyUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class TweetDetailTest {
    /**
     * This is read when the test instance is built, before any test body changes the default, so
     * `restoreLocale` puts back the value from before the test.
     */
    private val defaultLocale = Locale.getDefault()
    private val morseText = "ーー・ーー　ーー・　・ー・・　・・　・・ー・・　・・ー #モールス信号"

    @Before
    fun setUp() {
        TestSupport.freshService()
        TestSupport.setNetwork(true)
        TestSupport.signIn()
    }

    @After
    fun restoreLocale() {
        // `Locale.setDefault` is global to the JVM, so without this a Japanese default would leak
        // into whichever test runs next.
        Locale.setDefault(defaultLocale)
    }

    /** The detail screen as a tweet row opens it. */
    private fun open(id: Long, screenName: String = "dash_jiro", text: String = morseText): TweetDetailActivity {
        // The profile image extra is built from `screenName`, so every extra the activity reads is
        // present for any id passed in.
        val intent = Intent(TestSupport.context, TweetDetailActivity::class.java)
            .putExtra(IntentKeyUtil.TWEET_DETAIL_SCREEN_NAME_KEY, screenName)
            .putExtra(IntentKeyUtil.TWEET_DETAIL_PROFILE_IMAGEURL_KEY, "http://127.0.0.1/icons/$screenName.png")
            .putExtra(IntentKeyUtil.TWEET_DETAIL_TEXT_KEY, text)
            .putExtra(IntentKeyUtil.TWEET_DETAIL_USER_NAME_KEY, "ダッシュ次郎")
            .putExtra(IntentKeyUtil.TWEET_DETAIL_TWEET_ID_KEY, id)
        // `setup()` drives the activity through create, start and resume, so its views and click
        // listeners exist when this returns.
        return Robolectric.buildActivity(TweetDetailActivity::class.java, intent).setup().get()
    }

    /**
     * Gives the view's text as a `String`, so `assertEquals` compares it with string literals
     * rather than with a `CharSequence` object.
     */
    private fun TweetDetailActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Only the latest toast is compared. A wanted toast that a later toast replaced would never
     * match, and the wait would not end.
     */
    private fun toast(text: String) = TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun convertShowsTheDecodedMorseAndTogglesBack() {
        // The locale is set before `open`, so the activity is created and converts under the
        // Japanese locale. The expected result has no trace of the trailing hashtag.
        Locale.setDefault(Locale.JAPAN)
        val detail = open(2007)
        assertEquals("@dash_jiro", detail.text(R.id.tweet_detail_screen_name))
        detail.findViewById<View>(R.id.convertTextButton).performClick()
        assertEquals("アリカ゛トウ", detail.text(R.id.tweet_detail_text))
        // A second click on the same button must give back the original text exactly, hashtag
        // included.
        detail.findViewById<View>(R.id.convertTextButton).performClick()
        assertEquals(morseText, detail.text(R.id.tweet_detail_text))
    }

    @Test
    fun favouriteAndTheRetweetDialogButtons() {
        val detail = open(2007)
        detail.findViewById<View>(R.id.favButton).performClick()
        toast(detail.getString(R.string.success_to_favorite))
        // The service's own record is checked, not just the toast.
        assertTrue(TestSupport.client().showStatus(2007).isFavorited)

        detail.findViewById<View>(R.id.retweetButton).performClick()
        // The positive button leads to a new tweet that quotes the text as a comment addressed to
        // the author, as the three asserts below expect.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestSupport.waitUntil { true }
        // `nextStartedActivity` takes the oldest started intent off the shadow's queue, so each
        // later call sees the next one.
        val comment = shadowOf(detail).nextStartedActivity
        assertEquals(TweetActivity::class.java.name, comment.component!!.className)
        assertEquals(morseText, comment.getStringExtra(IntentKeyUtil.RETWEET_COMMENT_KEY))
        assertEquals("dash_jiro", comment.getStringExtra(IntentKeyUtil.REPLY_SCREEN_NAME_KEY))

        detail.findViewById<View>(R.id.retweetButton).performClick()
        // The neutral button retweets directly instead of opening the tweet screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        toast(detail.getString(R.string.success_to_retweet))
        assertTrue(TestSupport.client().showStatus(2007).isRetweetedByMe)

        detail.findViewById<View>(R.id.retweetButton).performClick()
        // The dialog is kept before clicking, so `isShowing` below checks this third dialog, not a
        // newer one.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        TestSupport.waitUntil { true }
        assertFalse(dialog.isShowing)
    }

    @Test
    fun replyAndProfileOpenTheirScreens() {
        val detail = open(2007)
        detail.findViewById<View>(R.id.replyButton).performClick()
        val reply = shadowOf(detail).nextStartedActivity
        assertEquals(TweetActivity::class.java.name, reply.component!!.className)
        assertEquals(2007L, reply.getLongExtra(IntentKeyUtil.REPLY_ID_KEY, 0))
        assertEquals("dash_jiro", reply.getStringExtra(IntentKeyUtil.REPLY_SCREEN_NAME_KEY))

        // The profile button and the name view must both open the same profile. Each pass reads
        // its own intent off the queue.
        for (view in listOf(R.id.profileButton, R.id.tweet_detail_name)) {
            detail.findViewById<View>(view).performClick()
            val profile = shadowOf(detail).nextStartedActivity
            assertEquals(UserTimeLineActivity::class.java.name, profile.component!!.className)
            assertEquals("dash_jiro", profile.getStringExtra(IntentKeyUtil.USER_PROFILE_SCREEN_NAME_KEY))
        }
    }

    @Test
    fun aReplyShowsTheTweetItAnswers() {
        // Tweet 2005 answers another tweet. The wait ends only once the answered tweet's text has
        // been fetched into `repliedText`.
        val detail = open(2005, text = "@morse_taro 頑張って！")
        TestSupport.waitUntil { detail.text(R.id.repliedText) == "今日もモールス信号の練習をしています" }
        assertEquals("morse_taro", detail.text(R.id.repliedTwitterId))
        assertEquals("モールス太郎", detail.text(R.id.repliedTwitterName))
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.toReply).visibility)
        // The replied block and the banner take turns: a reply shows the block and hides the
        // banner, and the next test checks the opposite.
        assertEquals(View.GONE, detail.findViewById<View>(R.id.adMobBannerView).visibility)
    }

    @Test
    fun aTweetThatAnswersNothingShowsTheBanner() {
        val detail = open(2007)
        // The test treats -1 as "answers nothing". Waiting for it first keeps the view checks from
        // running before the lookup ends.
        TestSupport.waitUntil { detail.mRepliedId == -1L }
        assertEquals(View.GONE, detail.findViewById<View>(R.id.toReply).visibility)
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.adMobBannerView).visibility)
        assertEquals("", detail.text(R.id.repliedText))
    }

    @Test
    fun anUnknownTweetFailsToFavourite() {
        // 9999 is not among the fixture's tweets, so favouriting fails and the failure toast is
        // expected.
        val detail = open(9999)
        detail.findViewById<View>(R.id.favButton).performClick()
        toast(detail.getString(R.string.failed_to_favorite))
    }
}
