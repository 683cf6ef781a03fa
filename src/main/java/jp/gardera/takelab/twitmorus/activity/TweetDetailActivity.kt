/*
 * Shows one tweet passed in through Intent extras and lets the user act on it: toggle its text
 * between the raw form and the result of ConvertToText, favorite it, retweet it, reply to it, or
 * open the author's timeline. onCreate reads the extras into fields and fills the views. It then
 * starts a background lookup of the tweet it replies to, which fills the replied-tweet views and
 * picks between an ad banner and the reply label. onResume wires the action buttons. Favorite and
 * retweet run on AsyncTask and report the outcome in a toast. Most user actions also send an
 * analytics event through the shared Tracker.
 */
package jp.gardera.takelab.twitmorus.activity

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope

import com.beardedhen.androidbootstrap.BootstrapButton
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.request.ImageRequest
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker

import java.util.concurrent.TimeoutException

import jp.gardera.takelab.twitmorus.R
import jp.gardera.takelab.twitmorus.TwitMorseApplication
import jp.gardera.takelab.twitmorus.morse.ConvertToText
import jp.gardera.takelab.twitmorus.util.IntentKeyUtil
import jp.gardera.takelab.twitmorus.util.TwitterUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import twitter4j.Twitter
import twitter4j.TwitterException

class TweetDetailActivity : FragmentActivity() {

    /**
     * Read from the extras with a default of -1 in onCreate, so it is non-null afterwards and the
     * later `!!` uses do not throw.
     */
    private var mTweetId: Long? = null
    private var mText: String? = null
    /**
     * Written by the background lookup in showRepliedTweet and read on the main thread only after
     * that lookup is awaited; -1 means the shown tweet is not a reply.
     */
    internal var mRepliedId: Long? = null
    internal var mRepliedTweet: String? = null
    internal var mRepliedUserIconUrl: String? = null
    /**
     * True while the tweet view shows mMorsedText rather than mText; flipped by the convert
     * button.
     */
    private var isMorsedDisplay = false
    private var mProfileImageUrl: String? = null
    /**
     * Empty until the first tap on the convert button, then holds the converted text so later taps
     * reuse it instead of converting again.
     */
    private var mMorsedText: String = ""
    internal var mScreenName: String? = null
    internal var mRepliedScreenName: String? = null
    internal var mRepliedTwitterName: String? = null
    internal var mTwitter: Twitter? = null
    internal var mTracker: Tracker? = null
    private lateinit var mAdView: AdView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tweet_detail_layout)

        // Must be set before showRepliedTweet, createFavorite and createRetweet run, since each
        // dereferences it with `!!`.
        mTwitter = TwitterUtils(this).twitterInstance
        MobileAds.initialize(this, "{YOUR_ADMOB_AD_UNIT_ID}")
        // Obtain the shared Tracker instance.
        val application = application as TwitMorseApplication
        mTracker = application.defaultTracker

        mScreenName = intent.getStringExtra(IntentKeyUtil.TWEET_DETAIL_SCREEN_NAME_KEY)
        mProfileImageUrl = intent.getStringExtra(IntentKeyUtil.TWEET_DETAIL_PROFILE_IMAGEURL_KEY)
        mText = intent.getStringExtra(IntentKeyUtil.TWEET_DETAIL_TEXT_KEY)
        val name = intent.getStringExtra(IntentKeyUtil.TWEET_DETAIL_USER_NAME_KEY)
        mTweetId = intent.getLongExtra(IntentKeyUtil.TWEET_DETAIL_TWEET_ID_KEY, -1)
        val screenName = findViewById<TextView>(R.id.tweet_detail_screen_name)
        // The screen-name extra is required: a missing extra makes `!!` throw and onCreate fails.
        screenName.text = String.format(getString(R.string.at_mark_on_tweet_detail), mScreenName!!)
        val icon = findViewById<SimpleDraweeView>(R.id.tweet_detail_icon)
        val uri = Uri.parse(mProfileImageUrl)
        // fromUri is asserted non-null, so the profile image URL extra must be present for the
        // icon to load.
        val request = ImageRequest.fromUri(uri)!!
        val controller = Fresco.newDraweeControllerBuilder()
            .setImageRequest(request)
            .setOldController(icon.controller)
            .build()
        icon.controller = controller
        val text = findViewById<TextView>(R.id.tweet_detail_text)
        text.text = mText
        val nameTextView = findViewById<TextView>(R.id.tweet_detail_name)
        nameTextView.text = name

        findViewById<BootstrapButton>(R.id.convertTextButton).setOnClickListener {
            // Converts lazily on the first tap. If conversion yields an empty string, it is
            // recomputed and the event is sent again on every tap.
            if (TextUtils.isEmpty(mMorsedText)) {
                mMorsedText = ConvertToText().convertMorseToText(mText!!)
                text.text = mMorsedText
                mTracker?.send(HitBuilders.EventBuilder()
                    .setCategory("Action")
                    .setAction("ConvertMorseToText")
                    .set("convertedText", mMorsedText)
                    .build())
            }
            // Runs on every tap, including the first. First tap: the converted text is shown and
            // the flag becomes true. Second tap: mText is shown again and the flag becomes false.
            if (isMorsedDisplay) {
                text.text = mText
                isMorsedDisplay = false
            } else {
                text.text = mMorsedText
                isMorsedDisplay = true
            }
        }

        // Starts the asynchronous reply lookup; onCreate returns before it finishes.
        showRepliedTweet(mTweetId!!)

        nameTextView.setOnClickListener { toUserProfile() }
        icon.setOnClickListener { toUserProfile() }
        screenName.setOnClickListener { toUserProfile() }
    }

    override fun onResume() {
        super.onResume()
        // The screen name gets a suffix, so user1 is tracked as "user1TweetDetail".
        mTracker!!.setScreenName(mScreenName!! + "TweetDetail")
        mTracker!!.send(HitBuilders.ScreenViewBuilder().build())

        val favoriteButton = findViewById<BootstrapButton>(R.id.favButton)
        val replyButton = findViewById<BootstrapButton>(R.id.replyButton)
        val retweetButton = findViewById<BootstrapButton>(R.id.retweetButton)
        val userProfileButton = findViewById<BootstrapButton>(R.id.profileButton)

        // Listeners are set again on each resume, but setOnClickListener replaces the previous
        // one, so a tap fires once.
        favoriteButton.setOnClickListener {
            mTracker!!.send(HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("Favorite")
                .build())
            createFavorite()
        }
        retweetButton.setOnClickListener {
            mTracker!!.send(HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("Retweet")
                .build())

            // Positive opens TweetActivity with the tweet text as a comment, for a quoted retweet.
            // Neutral retweets directly through createRetweet. Negative just closes the dialog.
            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.dialog_retweet1))
            builder.setMessage(getString(R.string.dialog_retweet2))
            builder.setPositiveButton(R.string.dialog_retweet_yes) { dialog, which ->
                val intent = Intent(applicationContext, TweetActivity::class.java)
                intent.putExtra(IntentKeyUtil.RETWEET_COMMENT_KEY, mText)
                intent.putExtra(IntentKeyUtil.REPLY_SCREEN_NAME_KEY, mScreenName)
                startActivity(intent)
            }
            builder.setNeutralButton(R.string.dialog_retweet_no) { dialog, which -> createRetweet() }
            builder.setNegativeButton(R.string.dialog_retweet_cancel) { dialog, which -> dialog.dismiss() }
            builder.setCancelable(true)
            val dialog = builder.create()
            dialog.show()
        }
        replyButton.setOnClickListener { replyToOther() }
        userProfileButton.setOnClickListener { toUserProfile() }
    }

    private fun createFavorite() {
        // doInBackground makes the network call off the main thread. onPostExecute runs on the
        // main thread, so it can show the toast.
        val task = object : AsyncTask<String, Void, Boolean>() {
            override fun doInBackground(vararg strings: String): Boolean? {
                try {
                    mTwitter!!.createFavorite(mTweetId!!)
                } catch (e: TwitterException) {
                    e.printStackTrace()
                    // A TwitterException becomes false, so failure shows the failure toast instead
                    // of crashing. Other exception types are not caught here.
                    return false
                }

                return true
            }

            override fun onPostExecute(result: Boolean?) {
                if (result!!) {
                    showToast(getString(R.string.success_to_favorite))
                } else {
                    showToast(getString(R.string.failed_to_favorite))
                }
            }
        }
        task.execute(mTweetId!!.toString())
    }

    private fun showToast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    /**
     * これからつぶやくユーザにリプライを返す
     */
    private fun replyToOther() {
        val builder = HitBuilders.EventBuilder()
            .setCategory("Action")
        // The action name includes the screen name, for example "ReplyTouser1".
        mTracker!!.send(builder.setAction("ReplyTo${mScreenName!!}").build())
        val intent = Intent(applicationContext, TweetActivity::class.java)
        // Passing the tweet id and screen name lets TweetActivity compose the reply to this tweet.
        intent.putExtra(IntentKeyUtil.REPLY_ID_KEY, mTweetId)
        intent.putExtra(IntentKeyUtil.REPLY_SCREEN_NAME_KEY, mScreenName)
        startActivity(intent)
    }

    internal fun createRetweet() {
        // Same pattern as createFavorite: a TwitterException yields false and the failure toast,
        // and success shows the success toast.
        val task = object : AsyncTask<String, Void, Boolean>() {
            override fun doInBackground(vararg strings: String): Boolean? {
                try {
                    mTwitter!!.retweetStatus(mTweetId!!)
                } catch (e: TwitterException) {
                    e.printStackTrace()
                    return false
                }

                return true
            }

            override fun onPostExecute(result: Boolean?) {
                if (result!!) {
                    showToast(getString(R.string.success_to_retweet))
                } else {
                    showToast(getString(R.string.failed_to_retweet))
                }
            }
        }
        task.execute(mTweetId!!.toString())
    }

    private fun toUserProfile() {
        mTracker!!.send(HitBuilders.EventBuilder()
            .setCategory("Action")
            .setAction("To" + mScreenName + "Profile")
            .build())
        val intent = Intent(applicationContext, UserTimeLineActivity::class.java)
        // UserTimeLineActivity receives only the screen name, so the name, icon, screen-name text
        // and profile button all open the same timeline.
        intent.putExtra(IntentKeyUtil.USER_PROFILE_SCREEN_NAME_KEY, mScreenName)
        startActivity(intent)
    }

    /**
     * リプライが既に存在していた場合には表示する
     */
    private fun showRepliedTweet(tweetId: Long) {
        val repliedIcon = findViewById<SimpleDraweeView>(R.id.repliedTwitterIcon)
        val repliedTwitterScreenName = findViewById<TextView>(R.id.repliedTwitterId)
        val repliedTwitterName = findViewById<TextView>(R.id.repliedTwitterName)
        val repliedText = findViewById<TextView>(R.id.repliedText)

        // The lookup runs on Dispatchers.Default and is awaited on Main, so every view update
        // below happens on the main thread. lifecycleScope cancels the work if the activity is
        // destroyed first.
        lifecycleScope.launch(Dispatchers.Main) {
            async(Dispatchers.Default) {
                try {
                    mRepliedId = mTwitter!!.showStatus(tweetId).inReplyToStatusId
                    // twitter4j reports -1 for a tweet that is not a reply. Returning early leaves
                    // the replied fields null, so the let blocks below leave those views
                    // unchanged.
                    if (mRepliedId == -1L) {
                        return@async
                    }
                    // Each of these four assignments makes its own showStatus request for the same
                    // replied tweet. An exception part way through leaves only the earlier fields
                    // set.
                    mRepliedScreenName = mTwitter!!.showStatus(mRepliedId!!).user.screenName
                    mRepliedTwitterName = mTwitter!!.showStatus(mRepliedId!!).user.name
                    mRepliedTweet = mTwitter!!.showStatus(mRepliedId!!).text
                    mRepliedUserIconUrl = mTwitter!!.showStatus(mRepliedId!!).user.profileImageURLHttps
                } catch (e: TwitterException) {
                    e.printStackTrace()
                }

            }.await()
            // Each view is updated only when its field was fetched, so a failed or skipped lookup
            // keeps the layout's default content.
            mRepliedScreenName?.let {
                repliedTwitterScreenName.text = mRepliedScreenName
            }
            mRepliedTwitterName?.let {
                repliedTwitterName.text = mRepliedTwitterName
            }
            mRepliedTweet?.let {
                repliedText.text = mRepliedTweet
            }
            mRepliedUserIconUrl?.let {
                repliedIcon.setImageURI(mRepliedUserIconUrl)
            }
            // This runs after the lookup finishes. If a TwitterException is thrown before
            // mRepliedId is assigned, it stays null: whether the tweet is a reply is unknown, so
            // neither the banner nor the reply label changes.
            mRepliedId?.let { showAdmobBannerIfNoReply(it) }
        }
    }

    /**
     * Called on the main thread from showRepliedTweet with a non-null id. It assigns mAdView, so
     * mAdView is not initialized before this runs.
     */
    internal fun showAdmobBannerIfNoReply(repliedId:Long?) {
        mAdView = findViewById<AdView>(R.id.adMobBannerView)
        val txtView = findViewById<TextView>(R.id.toReply)
        // Only a tweet that is not a reply requests an ad.
        if (repliedId == -1L) {
            val adRequest = AdRequest.Builder().build()
            try {
                mAdView.loadAd(adRequest)
            } catch (e: TimeoutException) {
                e.printStackTrace()
            }

        } else {
            // For a reply, the banner is removed from layout and the reply label shown in its
            // place.
            mAdView.visibility = View.GONE
            txtView.visibility = View.VISIBLE
        }
    }
}
