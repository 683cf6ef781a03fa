/*
 * Shows one user's follow or follower list, chosen by an intent extra, as an endlessly scrolling
 * list. Users are fetched in pages of GET_USER_NUM with Twitter4J cursors, in background tasks
 * that append each page to the adapter and save the next cursor. The progress bar's visibility
 * marks a request in flight: each fetch shows it, its onPostExecute hides it, and onScroll only
 * asks for another page while it is hidden. Tapping a row opens that user's timeline.
 */
package jp.gardera.takelab.twitmorus.activity

import android.app.ListActivity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.facebook.drawee.view.SimpleDraweeView

import jp.gardera.takelab.twitmorus.R
import jp.gardera.takelab.twitmorus.util.IntentKeyUtil
import jp.gardera.takelab.twitmorus.util.TwitterUtils

import twitter4j.PagableResponseList
import twitter4j.Twitter
import twitter4j.TwitterException
import twitter4j.User

class UserListActivity : ListActivity(), AbsListView.OnScrollListener {

    // 一度に取得するユーザ数
    companion object {
        /**
         * Page size passed to both list calls, also used as the progress bar's maximum.
         */
        private val GET_USER_NUM = 200
    }

    private var mTwitter: Twitter? = null
    private var userListAdapter: UserListAdapter? = null
    /**
     * Assigned in setUpProgressBar before any other use. Its visibility also gates paging in
     * onScroll.
     */
    private lateinit var mProgressBar: ProgressBar

    // FollowList存在フラグ(follow or follower)
    private var mUserListFlg: String? = null
    /**
     * A cursor of -1 asks for the first page. After each response it is replaced by that
     * response's nextCursor. Follow and follower lists keep separate cursors.
     */
    private var followCursor = -1L
    private var followerCursor = -1L

    // 対象となるユーザのScreenNameを格納
    private var mUserName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.userlist_layout)

        setUpProgressBar()

        // The same adapter becomes the list adapter, so users added in onPostExecute appear on
        // screen.
        userListAdapter = UserListAdapter(this@UserListActivity)
        listAdapter = userListAdapter
        mTwitter = TwitterUtils(this@UserListActivity).twitterInstance


        setUpProgressBar()

        // Any value other than "follow", including a missing extra (null), selects the follower
        // list.
        mUserListFlg = intent.getStringExtra(IntentKeyUtil.USER_LIST_FOLLOW_FOLLOWER_FLAG_KEY)
        mUserName = intent.getStringExtra(IntentKeyUtil.USER_LIST_USER_NAME_KEY)


        if (mUserListFlg == "follow") {
            // The first page is requested here, since onScroll ignores an empty list.
            getFollowUser()
        } else {
            getFollowerUser()
        }

        // オーバースクロール時のエフェクトを常に有効にする
        val lv = findViewById<ListView>(android.R.id.list)
        lv.overScrollMode = View.OVER_SCROLL_ALWAYS
        // The activity registers itself, so onScroll drives paging.
        lv.setOnScrollListener(this)
    }

    /**
     * Required by the interface; scroll state is not used.
     */
    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {

    }

    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        // An empty list would also pass the end-of-list test below, so it returns here. The first
        // page is requested from onCreate instead. The progress bar shows while a page is loading,
        // and the next page is asked for only after it.
        if (totalItemCount == 0 || mProgressBar.visibility == View.VISIBLE) {
            return
        }
        // 最大スクロールに達したか
        if (totalItemCount == firstVisibleItem + visibleItemCount) {
            if (mUserListFlg == "follow") {
                getFollowUser()
            } else {
                getFollowerUser()
            }
        }

    }

    /**
     * フォロー一覧を取得
     */
    private fun getFollowUser() {

            // Showing the bar blocks further onScroll requests until this fetch finishes.
            mProgressBar.visibility = View.VISIBLE

        object : AsyncTask<Void, Void, List<User>?>() {

            public override fun doInBackground(vararg voids: Void): List<User>? {

                try {
                    // Requests up to GET_USER_NUM friends of mUserName, starting at followCursor.
                    val responseList = mTwitter!!.getFriendsList(mUserName, followCursor, GET_USER_NUM)
                    // Advances the progress bar by one per user returned.
                    for (ignored in responseList) {
                        mProgressBar.progress += 1
                    }
                    return responseList
                } catch (e: TwitterException) {
                    e.printStackTrace()
                }

                return null
            }

            public override fun onPreExecute() {
            }

            /**
             * Runs on the main thread. Users are appended in response order and the cursor
             * becomes the response's next cursor. The progress bar is hidden after both success
             * and failure.
             */
            public override fun onPostExecute(responseList: List<User>?) {
                if (responseList != null) {
                    for (user in responseList) {
                        userListAdapter!!.add(user)
                    }

                    // Twitter4J returns a PagableResponseList from the list calls, so this cast
                    // recovers the cursor that the declared List type hides.
                    followCursor = (responseList as PagableResponseList<User>).nextCursor
                } else {
                    val errorMsg = getString(R.string.user_profile_timeline_failed_to_get_follow_list)
                    showToast(errorMsg)
                }
                // Hiding the bar lets onScroll request the next page again.
                mProgressBar.visibility = View.INVISIBLE
            }
        }.execute()
    }

    /**
     * フォロワー一覧を取得
     */
    private fun getFollowerUser() {

            mProgressBar.visibility = View.VISIBLE

        object : AsyncTask<Void, Void, List<User>?>() {

            public override fun doInBackground(vararg voids: Void): List<User>? {
                try {
                    val responseList = mTwitter!!.getFollowersList(mUserName, followerCursor, GET_USER_NUM)
                    // The bar's maximum becomes this page's size, so the loop below fills it
                    // exactly.
                    mProgressBar.max = responseList.size
                    for (user in responseList) {
                        mProgressBar.progress += 1
                    }
                    return responseList
                } catch (e: TwitterException) {
                    e.printStackTrace()
                }
                return null
            }

            public override fun onPreExecute() {
            }

            public override fun onPostExecute(responseList: List<User>?) {
                if (responseList != null) {

                    for (user in responseList) {
                        userListAdapter!!.add(user)
                    }

                    // The next scroll-triggered fetch continues from this cursor.
                    followerCursor = (responseList as PagableResponseList<User>).nextCursor
                } else {
                    val errorMsg = getString(R.string.user_profile_timeline_failed_to_get_follower_list)
                    showToast(errorMsg)
                }
                mProgressBar.visibility = View.INVISIBLE
            }
        }.execute()
    }

    private fun setUpProgressBar() {
        mProgressBar = findViewById<ProgressBar>(R.id.progress_bar_userlist)
        mProgressBar.visibility = View.VISIBLE
        // GET_USER_NUM is the starting maximum. getFollowerUser later overwrites it with each
        // page's size.
        mProgressBar.max = GET_USER_NUM
        mProgressBar.progressTintList = ColorStateList.valueOf(Color.CYAN)
    }

    private fun showToast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    public override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        super.onListItemClick(l, v, position, id)

        // Every item the adapter holds is a User, so the cast matches what the fetches add.
        val clickedItem = l.adapter.getItem(position) as User

        val intent = Intent(applicationContext, UserTimeLineActivity::class.java)
        // The clicked user's screen name is passed under the key the timeline screen reads.
        intent.putExtra(IntentKeyUtil.USER_PROFILE_SCREEN_NAME_KEY, clickedItem.screenName)
        startActivity(intent)

    }

    /**
     * The base layout passed to ArrayAdapter is never used, because getView always inflates
     * list_item_user.
     */
    private inner class UserListAdapter(context: Context) : ArrayAdapter<User>(context, android.R.layout.simple_list_item_1) {

        private val mInflater: LayoutInflater

        init {
            this.mInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            // A recycled row is reused as it is, and only its texts and image are reset below.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_user, null)
            }
            val item = getItem(position)

            var textView = convertView!!.findViewById<TextView>(R.id.userlist_name)
            textView.text = item?.name

            textView = convertView.findViewById<TextView>(R.id.userlist_screenname)
            textView.text = item?.screenName

            val simpleDraweeView = convertView.findViewById<SimpleDraweeView>(R.id.userlist_icon)
            // Loads the avatar from its HTTPS URL into the Fresco view. A null item leaves no
            // image URI.
            simpleDraweeView.setImageURI(item?.profileImageURLHttps)

            return convertView
        }
    }

}
