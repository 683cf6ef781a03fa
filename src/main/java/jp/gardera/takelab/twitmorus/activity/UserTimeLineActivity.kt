/*
 * Shows one user's profile and recent tweets on a list screen, for a screen name passed in the
 * launching intent. onCreate sets up the adapter and the Twitter client, then starts two
 * background tasks. One fetches the profile and, on success, builds a header with the name,
 * counts, icon and follow and unfollow buttons. The other loads tweets into the adapter, and
 * pull-to-refresh runs that load again. The tasks share the activity's fields, and the profile
 * task overwrites the stored screen name with the one the service returns, which later follow,
 * unfollow and list requests use.
 */
package jp.gardera.takelab.twitmorus.activity

import android.app.ListActivity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.beardedhen.androidbootstrap.BootstrapButton
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.request.ImageRequest

import jp.gardera.takelab.twitmorus.MyLinkMovementMethod
import jp.gardera.takelab.twitmorus.R
import jp.gardera.takelab.twitmorus.adapter.OldTweetAdapter
import jp.gardera.takelab.twitmorus.util.IntentKeyUtil
import jp.gardera.takelab.twitmorus.util.TwitterUtils

import twitter4j.HttpResponseCode
import twitter4j.Paging
import twitter4j.Twitter
import twitter4j.TwitterException
import twitter4j.User

class UserTimeLineActivity : ListActivity(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Created in onCreate before either task starts; every background call dereferences it with
     * !!.
     */
    private var mTwitter: Twitter? = null
    private var mAdapter: OldTweetAdapter? = null
    /**
     * Starts as the intent extra and is replaced by the profile's screen name once the profile
     * loads.
     */
    private var mUserName: String? = null
    private var mName: String? = null
    private var mDescription: String? = null
    private var mImageUrl: String? = null
    private var mSwipeRefreshLayout: SwipeRefreshLayout? = null
    private lateinit var mProgressBar: ProgressBar
    /**
     * onCreate passes this while it is still false; onRefresh sets it only around its own call.
     */
    private var isSwipeRefresh = false
    private var mFollowNumber = 0
    private var mFollowerNumber = 0
    /**
     * Row position of the last tapped tweet, written in onListItemClick.
     */
    private var mListPosition = 0
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_usertimeline_layout)
        // Must follow setContentView, because setupProgressBar looks its view up in the inflated
        // layout.
        setupProgressBar()
        mAdapter = OldTweetAdapter(this)
        listAdapter = mAdapter
        mTwitter = TwitterUtils(this).getTwitterInstance()
        mUserName = intent.getStringExtra(IntentKeyUtil.USER_PROFILE_SCREEN_NAME_KEY)
        // Both tasks are only started here; their results arrive later on the main thread through
        // onPostExecute.
        getUserProfile()
        getUserTweet(isSwipeRefresh)
        // The refresh layout is looked up after the tweet task starts. This works because
        // onPostExecute, which dereferences it with !!, runs on the main thread only after
        // onCreate returns.
        mSwipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_widget)
        mSwipeRefreshLayout!!.setColorSchemeResources(R.color.red, R.color.green, R.color.blue, R.color.yellow)
        mSwipeRefreshLayout!!.setOnRefreshListener(this)
    }

    /**
     * Sends the follow request off the main thread and picks one of three toasts: followed,
     * already followed, or failed.
     */
    private fun followTheUser() {
        object : AsyncTask<Void?, Void?, User?>() {
            /**
             * Holds the caught exception so that onPostExecute, on the main thread, can read its
             * HTTP status.
             */
            var error: TwitterException? = null
            override fun onPreExecute() {}
            override fun doInBackground(vararg params: Void?): User? {
                return try {
                    // Any TwitterException becomes null. Only the service's refusal (403) means
                    // the user is already followed; any other error is a failure.
                    mTwitter!!.createFriendship(mUserName)
                } catch (e: TwitterException) {
                    e.printStackTrace()
                    error = e
                    null
                }
            }

            override fun onPostExecute(result: User?) {
                if (result != null) {
                    showToast(getString(R.string.user_timeline_followed_text))
                } else if (error?.statusCode == HttpResponseCode.FORBIDDEN) {
                    showToast(getString(R.string.user_timeline_already_followed_text))
                } else {
                    showToast(getString(R.string.user_timeline_failed_to_follow_text))
                }
            }
        }.execute()
    }

    /**
     * Used from onPostExecute callbacks, so it runs on the main thread.
     */
    protected fun showToast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    /**
     * Mirrors followTheUser, but uses destroyFriendship and the unfollow messages.
     */
    private fun unfollowTheUser() {
        object : AsyncTask<Void?, Void?, User?>() {
            var error: TwitterException? = null
            override fun onPreExecute() {}
            override fun doInBackground(vararg params: Void?): User? {
                return try {
                    // Any TwitterException becomes null. Only the service's refusal (403) means
                    // the user is already unfollowed; any other error is a failure.
                    mTwitter!!.destroyFriendship(mUserName)
                } catch (e: TwitterException) {
                    e.printStackTrace()
                    error = e
                    null
                }
            }

            override fun onPostExecute(result: User?) {
                if (result != null) {
                    showToast(getString(R.string.user_timeline_unfollowed_text))
                } else if (error?.statusCode == HttpResponseCode.FORBIDDEN) {
                    showToast(getString(R.string.user_timeline_already_unfollowed_text))
                } else {
                    showToast(getString(R.string.user_timeline_failed_to_unfollow_text))
                }
            }
        }.execute()
    }

    public override fun onResume() {
        super.onResume()
    }

    /**
     * Looks up the profile by the current screen name. On failure only a toast appears, no header
     * is added, and the follow buttons never get listeners.
     */
    protected fun getUserProfile() {
        object : AsyncTask<Void?, Void?, User?>() {
            override fun onPreExecute() {}
            override fun doInBackground(vararg params: Void?): User? {
                return try {
                    mTwitter!!.showUser(mUserName)
                } catch (e: TwitterException) {
                    e.printStackTrace()
                    null
                }
            }

            override fun onPostExecute(result: User?) {
                if (result != null) {
                    setLabelsByResult(result)
                } else {
                    showToast(getString(R.string.user_timeline_failed_to_get_the_user_profile))
                }
            }
        }.execute()
    }

    /**
     * Shows the progress bar, then fetches one page of the user's timeline. A success replaces the
     * list contents rather than appending to them.
     */
    private fun getUserTweet(isSwipeRefresh: Boolean) {
        mProgressBar.visibility = View.VISIBLE
        val paging = Paging()
        // Asks for up to 200 tweets in a single request. No further pages are requested.
        paging.count = 200 // count per exec
        object : AsyncTask<Void?, Void?, List<twitter4j.Status?>?>() {
            override fun onPreExecute() {}
            override fun doInBackground(vararg params: Void?): List<twitter4j.Status?>? {
                return try {
                    val statuses: List<twitter4j.Status> = mTwitter!!.getUserTimeline(mUserName, paging)
                    // The bar's maximum is set to the number of tweets returned, and it advances
                    // once per tweet. For example, 50 tweets starting from progress 0 give max 50
                    // and progress 50. ProgressBar clamps any higher value to max.
                    mProgressBar.max = statuses.size
                    for (status in statuses) {
                        mProgressBar.progress = mProgressBar.progress + 1
                    }
                    statuses
                } catch (e: TwitterException) {
                    e.printStackTrace()
                    null
                }
            }

            override fun onPostExecute(result: List<twitter4j.Status?>?) {
                if (result != null) {
                    // Clearing first makes a refresh replace the old tweets instead of duplicating
                    // them.
                    mAdapter!!.clear()
                    for (status in result) {
                        mAdapter!!.add(status)
                    }
                    // Scrolls back to the first row after each successful load.
                    listView.setSelection(0)
                } else {
                    showToast(getString(R.string.failed_to_load_timeline))
                }
                // This reads the task's parameter, which shadows the field. A refresh passes true,
                // so this branch is skipped and the bar is hidden only by the GONE step below.
                if (!isSwipeRefresh) {
                    mProgressBar.progress = 100
                    mProgressBar.visibility = View.INVISIBLE
                }
                // Stops the pull-to-refresh spinner. On the first load the spinner is not showing,
                // so this has no visible effect.
                mSwipeRefreshLayout!!.clearAnimation()
                mSwipeRefreshLayout!!.isRefreshing = false
                mProgressBar.visibility = View.GONE
            }
        }.execute()
    }

    /**
     * Finds the bar in the content view, so it must run after setContentView, and tints its
     * progress cyan.
     */
    private fun setupProgressBar() {
        mProgressBar = findViewById(R.id.progress_bar_user_detail)
        mProgressBar.visibility = View.VISIBLE
        mProgressBar.progressTintList = ColorStateList.valueOf(Color.CYAN)
    }

    /**
     * Called by SwipeRefreshLayout on a pull gesture. It passes true directly, so the task sees
     * refresh mode whatever the field holds afterwards.
     */
    override fun onRefresh() {
        isSwipeRefresh = true
        getUserTweet(true)
        isSwipeRefresh = false
    }

    /**
     * Copies the profile into fields, inflates a profile header into the list, and fills its
     * labels, icon and click handlers.
     */
    private fun setLabelsByResult(result: User) {
        mName = result.name
        // From here on, follow, unfollow and the user list screens use the screen name returned by
        // the service.
        mUserName = result.screenName
        mDescription = result.description
        mImageUrl = result.profileImageURLHttps
        mFollowNumber = result.friendsCount
        mFollowerNumber = result.followersCount
        val inflater = LayoutInflater.from(applicationContext)
        val headerLayout = inflater.inflate(R.layout.userprofile_layout, null)
        // The header becomes row 0 of the list, so tweet rows are shifted by one in click
        // positions.
        listView.addHeaderView(headerLayout)
        val nameTextView = findViewById<TextView>(R.id.profile_name)
        val screenNameTextView = findViewById<TextView>(R.id.profile_screen_name)
        val textTextView = findViewById<TextView>(R.id.profile_text)
        val followNumberTextView = findViewById<TextView>(R.id.follow_number)
        val followerNumberTextView = findViewById<TextView>(R.id.follower_number)
        val profileIconView = findViewById<SimpleDraweeView>(R.id.profile_icon)
        nameTextView.setText(mName)
        screenNameTextView.setText(mUserName)
        textTextView.setText(mDescription)
        textTextView.setMovementMethod(MyLinkMovementMethod.getInstance())
        // The counts are ints and must be converted, because setText with an int would be read as
        // a string resource id.
        followNumberTextView.setText(Integer.toString(mFollowNumber))
        followerNumberTextView.setText(Integer.toString(mFollowerNumber))
        val imageUri = Uri.parse(mImageUrl)
        val imageRequest = ImageRequest.fromUri(imageUri)!!
        // Passing the old controller lets Fresco reuse it when it swaps in the new icon request.
        val draweeController = Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest)
                .setOldController(profileIconView.controller).build()
        profileIconView.controller = draweeController
        val followButton = findViewById<BootstrapButton>(R.id.follow_button)
        followButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // follow the user
                followTheUser()
            }
        })
        val unfollowButton = findViewById<BootstrapButton>(R.id.unfollow_button)
        unfollowButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // unfollow the user
                unfollowTheUser()
            }
        })
        followNumberTextView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // show the users this user follows
                val intent = Intent(applicationContext, UserListActivity::class.java)
                // Both count labels open the same list screen. They differ only in this flag,
                // "follow" or "follower", and both pass the current screen name.
                intent.putExtra(IntentKeyUtil.USER_LIST_FOLLOW_FOLLOWER_FLAG_KEY, "follow")
                intent.putExtra(IntentKeyUtil.USER_LIST_USER_NAME_KEY, mUserName)
                startActivity(intent)
            }
        })
        followerNumberTextView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // show the followers of this user
                val intent = Intent(applicationContext, UserListActivity::class.java)
                intent.putExtra(IntentKeyUtil.USER_LIST_FOLLOW_FOLLOWER_FLAG_KEY, "follower")
                intent.putExtra(IntentKeyUtil.USER_LIST_USER_NAME_KEY, mUserName)
                startActivity(intent)
            }
        })
    }

    // open the tapped tweet in the detail screen
    public override fun onListItemClick(listView: ListView, view: View, position: Int, id: Long) {
        super.onListItemClick(listView, view, position, id)
        // the profile header row carries no tweet
        val status = listView.adapter.getItem(position) as? twitter4j.Status ?: return
        // The detail screen gets the tweet's fields as separate extras rather than the status
        // object.
        val intent = Intent(this, TweetDetailActivity::class.java)
        intent.putExtra(IntentKeyUtil.TWEET_DETAIL_SCREEN_NAME_KEY, status.user.screenName)
        intent.putExtra(IntentKeyUtil.TWEET_DETAIL_PROFILE_IMAGEURL_KEY, status.user.profileImageURLHttps)
        intent.putExtra(IntentKeyUtil.TWEET_DETAIL_TEXT_KEY, status.getText())
        intent.putExtra(IntentKeyUtil.TWEET_DETAIL_USER_NAME_KEY, status.user.name)
        intent.putExtra(IntentKeyUtil.TWEET_DETAIL_TWEET_ID_KEY, status.id)
        // Records which row was tapped just before the detail screen opens.
        mListPosition = position
        startActivity(intent)
    }
}
