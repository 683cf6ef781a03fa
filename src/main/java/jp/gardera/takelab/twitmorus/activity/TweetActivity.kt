/*
 * Composes a new tweet, a reply or a quoted retweet, shows a live character count, can turn the
 * typed text into Morse through ConvertToMorse, and posts it with twitter4j. onCreate binds the
 * views and gets the Twitter client and analytics tracker, then reads the intent extras to pick a
 * mode. That mode sets the prefilled text and decides whether the button calls tweet() or reply().
 * mRetweetContent and mMorsedText persist between conversions so setMorsedText can strip the
 * earlier prefix and Morse output before converting again. A successful post finishes the activity
 * with RESULT_OK.
 */
package jp.gardera.takelab.twitmorus.activity

import android.content.Intent
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.FragmentActivity

import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker

import jp.gardera.takelab.twitmorus.R
import jp.gardera.takelab.twitmorus.TwitMorseApplication
import jp.gardera.takelab.twitmorus.morse.ConvertToMorse
import jp.gardera.takelab.twitmorus.util.IntentKeyUtil
import jp.gardera.takelab.twitmorus.util.StringUtil
import jp.gardera.takelab.twitmorus.util.TwitterUtils

import twitter4j.StatusUpdate
import twitter4j.Twitter
import twitter4j.TwitterException

class TweetActivity : FragmentActivity() {
    private var mInputText: EditText? = null
    private var mTwitter: Twitter? = null
    private var mReplyScreenName: String? = null
    private var mRetweetText: String? = null
    private var mBundleString: String? = null
    private lateinit var mTextCounter: TextView
    /**
     * Quoted-retweet prefix built in setTweetButtonAction; setMorsedText removes it from the input
     * before conversion and appends it again afterwards.
     */
    private var mRetweetContent: String? = null
    /**
     * Morse output of the last conversion, null until the first one; alterText uses it to refuse
     * reconverting, and the reply branch strips it from the input.
     */
    private var mMorsedText: String? = null
    private var mReplyId: Long = 0
    private var mTracker: Tracker? = null

    /**
     * mInputText must be bound before setTextCounter and the intent handling, because both
     * dereference it with !!.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_tweet)

        mInputText = findViewById<EditText>(R.id.input_text)
        setTextCounter()
        mTwitter = TwitterUtils(this).twitterInstance

        setAnalytics()
        getIntentDataAndSetTweetButtonAction()
    }

    private fun getIntentDataAndSetTweetButtonAction() {
        // When no reply id is passed, it defaults to Long.MIN_VALUE, which is not a reply.
        mReplyId = this.intent.getLongExtra(IntentKeyUtil.REPLY_ID_KEY, Long.MIN_VALUE)
        mReplyScreenName = this.intent.getStringExtra(IntentKeyUtil.REPLY_SCREEN_NAME_KEY)
        mRetweetText = this.intent.getStringExtra(IntentKeyUtil.RETWEET_COMMENT_KEY)

        // Text arriving from a share intent is kept as a String so setTweetButtonAction can
        // prefill the editor with it.
        if (intent.extras != null && intent.extras?.getCharSequence(Intent.EXTRA_TEXT) != null) {
            mBundleString = intent.extras?.getCharSequence(Intent.EXTRA_TEXT).toString()
        }

        setTweetButtonAction()
    }

    /**
     * The counter starts at "0" and is reformatted after every edit; it turns red only above 140
     * characters, so 140 stays white and 141 is red.
     */
    private fun setTextCounter() {
        mTextCounter = findViewById(R.id.textWatcher)
        val textCount = String.format(getString(R.string.input_text_count), "0")
        mTextCounter.text = textCount

        mInputText!!.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                val textCount = String.format(getString(R.string.input_text_count), s!!.length.toString())
                mTextCounter.text = textCount
                if (s.length > 140) {
                    mTextCounter.setTextColor(Color.RED)
                } else {
                    mTextCounter.setTextColor(Color.WHITE)
                }
            }
        })
    }

    /**
     * The checks run in order: a retweet needs both comment and screen name, a reply needs a
     * screen name and a real id, and shared text comes next. Every mode except reply posts through
     * tweet().
     */
    private fun setTweetButtonAction() {
        // リツイートの際
        if (!TextUtils.isEmpty(mRetweetText) && !TextUtils.isEmpty(mReplyScreenName)) {
            val rtComment = getText(R.string.retweet_text).toString()
            val rtUser = String.format(getText(R.string.at_mark_on_tweet_detail).toString(), mReplyScreenName)
            val rtSeparator = StringUtil.COLON
            // Built as the retweet label, a space, the formatted user mention, the colon, a space
            // and the quoted comment.
            mRetweetContent = rtComment + StringUtil.HALF_SPACE + rtUser + rtSeparator + StringUtil.HALF_SPACE + mRetweetText
            mInputText!!.setText(mRetweetContent)
            // The caret goes to the start so new text is typed in front of the quoted content.
            mInputText!!.setSelection(0)
            setTweetButton(PATTERN_TWEET)

            // 返信の際
        } else if (!TextUtils.isEmpty(mReplyScreenName) && mReplyId != Long.MIN_VALUE) {
            mInputText!!.setText(StringUtil.AT_MARK + mReplyScreenName + StringUtil.HALF_SPACE)
            // The caret goes after "@name " so the user continues typing the reply body.
            mInputText!!.setSelection(mInputText!!.text.length)
            setTweetButton(PATTERN_REPLY)

            // 共有されたテキストがある際
        } else if (!TextUtils.isEmpty(mBundleString)) {
            mInputText!!.setText(mBundleString)
            setTweetButton(PATTERN_TWEET)

            // それ以外の場合
        } else {
            setTweetButton(PATTERN_TWEET)
        }
    }

    /**
     * Sends a screen-view hit on every resume, named after the class; it is skipped when no
     * tracker was obtained.
     */
    override fun onResume() {
        super.onResume()

        if (mTracker != null) {
            mTracker!!.setScreenName(this.javaClass.name + " build!")
            mTracker!!.send(HitBuilders.ScreenViewBuilder().build())
        }
    }

    private fun setAnalytics() {
        mTracker = ((this.application) as TwitMorseApplication).defaultTracker
    }

    /**
     * Any pattern other than PATTERN_REPLY ends up calling tweet().
     */
    private fun setTweetButton(pattern: Int) {
        if (pattern == PATTERN_TWEET) {
            findViewById<View>(R.id.tweetButton).setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    tweet()
                }
            })
        } else if (pattern == PATTERN_REPLY) {
            findViewById<View>(R.id.tweetButton).setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    reply()
                }
            })
        } else {
            findViewById<View>(R.id.tweetButton).setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    tweet()
                }
            })
        }
    }

    /**
     * Takes a View so it can serve as a click handler. Empty input shows a toast. Input that still
     * contains the last Morse output is refused as already converted, so edits that keep that
     * output cannot be reconverted.
     */
    fun alterText(v: View) {
        val nowInputText = mInputText?.text.toString()
        if (StringUtil.isNullOrEmpty(nowInputText)){
            Toast.makeText(this, getText(R.string.no_input), Toast.LENGTH_SHORT).show()
        } else if (!TextUtils.isEmpty(nowInputText) && !TextUtils.isEmpty(mMorsedText) && nowInputText.contains(mMorsedText.toString())){
            Toast.makeText(this, getText(R.string.already_converted), Toast.LENGTH_SHORT).show()
        } else if (!TextUtils.isEmpty(nowInputText) && TextUtils.isEmpty(mMorsedText)){
            setMorsedText(nowInputText)
        } else if (!TextUtils.isEmpty(nowInputText) && !TextUtils.isEmpty(mMorsedText)){
            setMorsedText(nowInputText)
        }
    }

    private fun showTextCount() {
        Toast.makeText(this, mInputText!!.text.length.toString() + getText(R.string.input_count), Toast.LENGTH_SHORT).show()
    }

    private fun setMorsedText(nowInputText: String) {
        // リツイートの場合
        if (!TextUtils.isEmpty(mRetweetText) && !TextUtils.isEmpty(mReplyScreenName) && !TextUtils.isEmpty(mRetweetContent)) {
            // Regex.escape makes the prefix match literally, so punctuation in the quoted text is
            // not read as regex syntax; every occurrence is removed.
            val previousContent = nowInputText.replace(Regex.escape(mRetweetContent!!).toRegex(), "")
            val convertedText = makeMorsedText(previousContent)
            val morsedText = stripLastZenkakuSpace(convertedText)

            val beConvertedContent = morsedText + StringUtil.HALF_SPACE + mRetweetContent
            mInputText!!.setText(beConvertedContent)
            mInputText!!.setSelection(beConvertedContent.length)
            showTextCount()
            this.mMorsedText = morsedText

            // 返信の場合
        } else if (!TextUtils.isEmpty(mReplyScreenName) && nowInputText.contains(mReplyScreenName.toString())) {
            // Builds an alternation of the escaped "@name" and the previous Morse output.
            // listOfNotNull drops the latter before the first conversion, so at first only the
            // mention is removed.
            val specificReg = listOfNotNull(StringUtil.AT_MARK + mReplyScreenName, mMorsedText).joinToString("|") { Regex.escape(it) }

            val previousContent = nowInputText.replace(specificReg.toRegex(), "")
            val convertedText = makeMorsedText(previousContent)
            val morsedText = stripLastZenkakuSpace(convertedText)

            // The reply is rebuilt as "@name", a space, the Morse text, a space and the hashtag
            // string.
            val beConvertedContent = StringUtil.AT_MARK + mReplyScreenName + StringUtil.HALF_SPACE + morsedText + StringUtil.HALF_SPACE + getText(R.string.search_hash_tag)
            mInputText!!.setText(beConvertedContent)
            mInputText!!.setSelection(mInputText!!.text.toString().length)
            showTextCount()
            this.mMorsedText = morsedText
            // 新規ツイートの場合
        } else if (TextUtils.isEmpty(mRetweetText) && TextUtils.isEmpty(mReplyScreenName)){
            val convertedText = makeMorsedText(nowInputText)
            val morsedText = stripLastZenkakuSpace(convertedText)

            val beConvertedContent = morsedText + StringUtil.HALF_SPACE + getText(R.string.search_hash_tag)
            mInputText!!.setText(beConvertedContent)
            // The caret sits right after the Morse text, before the appended hashtag.
            mInputText!!.setSelection(morsedText.length)
            showTextCount()
            this.mMorsedText = morsedText
        }
    }

    /**
     * Removes at most one trailing full-width space, the last character, and leaves inner ones
     * alone.
     */
    private fun stripLastZenkakuSpace(morsedText: String): String {
        var morsedText = morsedText
        if (morsedText.endsWith("　")) {
            val lastSpaceIndex = morsedText.lastIndexOf("　")
            morsedText = morsedText.substring(0, lastSpaceIndex)
        }
        return morsedText
    }

    /**
     * A new ConvertToMorse is created on each call, so no converter state carries over between
     * conversions.
     */
    private fun makeMorsedText(nowInputText: String): String{
        val convertToMorse = ConvertToMorse()

        return convertToMorse.convertTextToMorse(nowInputText)
    }

    /**
     * Posts the input, read on the UI thread when execute is called, as a reply to mReplyId from a
     * background thread.
     */
    private fun reply() {
        object : AsyncTask<String, Void, Boolean>() {
            override fun doInBackground(vararg str: String): Boolean? {
                try {
                    mTwitter!!.updateStatus(StatusUpdate(str[0]).inReplyToStatusId(mReplyId))
                } catch (e: TwitterException) {
                    e.printStackTrace()
                    return false
                }

                return true
            }

            override fun onPostExecute(result: Boolean?) {
                val result_data = Intent()
                // On success the activity returns RESULT_OK with an empty Intent and closes; on
                // failure it stays open so the text is kept for another try.
                if (result!!) {
                    setResult(RESULT_OK, result_data)
                    showToast(getString(R.string.tweet_done))
                    finish()
                } else {
                    showToast(getString(R.string.tweet_failed))
                }
            }
        }.execute(mInputText!!.text.toString())
    }

    /**
     * Same flow as reply() but posts a plain status without a reply id.
     */
    private fun tweet() {
        object : AsyncTask<String, Void, Boolean>() {
            override fun doInBackground(vararg str: String): Boolean? {
                try {
                    mTwitter!!.updateStatus(str[0])
                } catch (e: TwitterException) {
                    e.printStackTrace()
                    return false
                }

                return true
            }

            override fun onPostExecute(result: Boolean?) {
                val result_data = Intent()

                if (result!!) {
                    setResult(RESULT_OK, result_data)
                    showToast(getString(R.string.tweet_done))
                    finish()
                } else {
                    showToast(getString(R.string.tweet_failed))
                }
            }
        }.execute(mInputText!!.text.toString())
    }

    private fun showToast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    /**
     * Mode values passed to setTweetButton to select which posting method the button calls.
     */
    companion object {
        const val PATTERN_TWEET = 0
        const val PATTERN_REPLY = 1
    }
}
