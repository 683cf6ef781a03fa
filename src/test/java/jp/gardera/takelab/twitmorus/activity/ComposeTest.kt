package jp.gardera.takelab.twitmorus.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import jp.gardera.takelab.twitmorus.R
import jp.gardera.takelab.twitmorus.TestSupport
import jp.gardera.takelab.twitmorus.morse.ConvertToMorse
import jp.gardera.takelab.twitmorus.util.IntentKeyUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ComposeTest {
    @Before
    fun setUp() {
        TestSupport.freshService()
        TestSupport.setNetwork(true)
        TestSupport.signIn()
    }

    private fun open(intent: Intent = Intent()): TweetActivity =
        Robolectric.buildActivity(TweetActivity::class.java, intent.setClass(TestSupport.context, TweetActivity::class.java)).setup().get()

    private fun TweetActivity.input() = findViewById<EditText>(R.id.input_text)

    /** The convert button, which the layout binds to alterText. */
    private fun TweetActivity.convert() {
        (findViewById<View>(R.id.tweetButton).parent as ViewGroup).getChildAt(0).performClick()
    }

    private fun morse(text: String) = ConvertToMorse().convertTextToMorse(text).removeSuffix("　")

    private val tag get() = TestSupport.context.getString(R.string.search_hash_tag)

    @Test
    fun counterFollowsTheInputAndTurnsRedPast140() {
        val compose = open()
        val counter = compose.findViewById<TextView>(R.id.textWatcher)
        compose.input().setText("a".repeat(140))
        assertEquals(String.format(compose.getString(R.string.input_text_count), "140"), counter.text.toString())
        assertEquals(Color.WHITE, counter.currentTextColor)
        compose.input().append("b")
        assertEquals(Color.RED, counter.currentTextColor)
    }

    @Test
    fun aNewTweetBecomesMorseWithTheHashtagAndASecondTapSaysItIsDone() {
        val compose = open()
        compose.convert()
        assertEquals(compose.getString(R.string.no_input), ShadowToast.getTextOfLatestToast())

        compose.input().setText("こんにちは")
        compose.convert()
        val converted = morse("こんにちは") + " " + tag
        assertEquals(converted, compose.input().text.toString())
        assertEquals("${converted.length}" + compose.getString(R.string.input_count), ShadowToast.getTextOfLatestToast())
        compose.convert()
        assertEquals(compose.getString(R.string.already_converted), ShadowToast.getTextOfLatestToast())
        assertEquals(converted, compose.input().text.toString())
    }

    @Test
    fun aReplyKeepsTheMentionInFront() {
        val compose = open(Intent().putExtra(IntentKeyUtil.REPLY_SCREEN_NAME_KEY, "hanako_dot").putExtra(IntentKeyUtil.REPLY_ID_KEY, 2004L))
        assertEquals("@hanako_dot ", compose.input().text.toString())
        compose.input().append("SOS")
        compose.convert()
        // the space typed after the mention is converted with the text
        assertEquals("@hanako_dot " + morse(" SOS") + " " + tag, compose.input().text.toString())
    }

    @Test
    fun aCommentRetweetConvertsOnlyTheCommentAndKeepsTheQuote() {
        val compose = open(Intent().putExtra(IntentKeyUtil.RETWEET_COMMENT_KEY, "Hello").putExtra(IntentKeyUtil.REPLY_SCREEN_NAME_KEY, "dash_jiro"))
        val quote = "RT @dash_jiro: Hello"
        assertEquals(quote, compose.input().text.toString())
        compose.input().text.insert(0, "いいね")
        compose.convert()
        assertEquals(morse("いいね") + " " + quote, compose.input().text.toString())
    }

    @Test
    fun sharedTextIsPrefilled() {
        val compose = open(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "共有されたテキスト"))
        assertEquals("共有されたテキスト", compose.input().text.toString())
    }

    @Test
    fun postingATweetPutsItOnTheHomeTimelineAndFinishesWithOk() {
        val compose = open()
        compose.input().setText("ーーーー　・ー・ー・ $tag")
        compose.findViewById<View>(R.id.tweetButton).performClick()
        TestSupport.waitUntil { compose.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(compose).resultCode)
        assertEquals(compose.getString(R.string.tweet_done), ShadowToast.getTextOfLatestToast())
        assertEquals("ーーーー　・ー・ー・ $tag", TestSupport.client().homeTimeline.first().text)
    }

    @Test
    fun aReplyIsPostedInReplyToItsTweet() {
        val compose = open(Intent().putExtra(IntentKeyUtil.REPLY_SCREEN_NAME_KEY, "hanako_dot").putExtra(IntentKeyUtil.REPLY_ID_KEY, 2004L))
        compose.input().append("おはよう")
        compose.findViewById<View>(R.id.tweetButton).performClick()
        TestSupport.waitUntil { compose.isFinishing }
        val posted = TestSupport.client().userTimeline.first()
        assertEquals("@hanako_dot おはよう", posted.text)
        assertEquals(2004L, posted.inReplyToStatusId)
    }

    @Test
    fun aRefusedPostShowsTheFailureAndKeepsTheText() {
        val compose = open()
        // the account's own seeded tweet: the service refuses a duplicate
        compose.input().setText("今日もモールス信号の練習をしています")
        compose.findViewById<View>(R.id.tweetButton).performClick()
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == compose.getString(R.string.tweet_failed) }
        assertFalse(compose.isFinishing)
        assertEquals("今日もモールス信号の練習をしています", compose.input().text.toString())
    }
}
