/*
 * Shows Twitter search results for a hashtag passed in the launching intent. Each search launches
 * a background coroutine that stores the returned tweets in hashTagTimeLine. It then switches to
 * the main thread to build a new adapter, attach it to the list, and hide the progress bar and the
 * swipe spinner. Pulling down to refresh repeats the stored query. The RefreshCallback methods
 * update the same list, progress bar and adapter when another component calls them.
 */
package jp.gardera.takelab.twitmorus.activity

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.snackbar.Snackbar
import jp.gardera.takelab.twitmorus.R
import jp.gardera.takelab.twitmorus.adapter.TweetAdapter
import jp.gardera.takelab.twitmorus.asynctask.RefreshCallback
import jp.gardera.takelab.twitmorus.util.IntentKeyUtil
import jp.gardera.takelab.twitmorus.util.TwitterUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import twitter4j.Query
import twitter4j.Twitter
import twitter4j.TwitterException

class HashTagSearchResultActivity : AppCompatActivity(), SwipeRefreshLayout.OnRefreshListener, RefreshCallback {

    lateinit var mSwipeRefreshLayout: SwipeRefreshLayout
    lateinit var mProgressBar: ProgressBar

    private lateinit var mHashTagQuery: String

    lateinit var viewManager: RecyclerView.LayoutManager
    lateinit var recyclerView: RecyclerView
    lateinit var recyclerTweetViewAdapter: TweetAdapter

    /**
     * Starts empty and is nullable because addListItem may store null. A failed search keeps
     * whatever list was here before.
     */
    var hashTagTimeLine: List<twitter4j.Status>? = emptyList()

    var mTwitter: Twitter? = null

    companion object {
        /**
         * Used both as the search page size and as the progress bar maximum.
         */
        const val GET_HASH_TAG_TWEET_NUM = 100
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hashtag)

        mSwipeRefreshLayout = findViewById(R.id.swipe_refresh_widget_hash_tag)
        mSwipeRefreshLayout.setColorSchemeResources(R.color.red, R.color.green, R.color.blue, R.color.yellow)
        mSwipeRefreshLayout.setOnRefreshListener(this)

        mTwitter = TwitterUtils(this).getTwitterInstance()

        // The query string is also used as the activity title.
        mHashTagQuery = intent.getStringExtra(IntentKeyUtil.HASH_TAG_SEARCH_QUERY)

        setupProgressBar()
        getHashTagResult(mHashTagQuery)

        title = mHashTagQuery

        // This is assigned after the search starts, but the UI block reads it on the main thread,
        // which cannot run until onCreate returns.
        viewManager = LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, false)

    }

    /**
     * ProgressBarに関連するフィールド群を初期化、設定する
     */
    private fun setupProgressBar() {
        mProgressBar = findViewById(R.id.progress_bar_hash_tag)
        mProgressBar.visibility = View.VISIBLE
        // With the maximum equal to the page size, progressUpdate fills the bar on a full page:
        // 100 statuses bring progress to 100.
        mProgressBar.max = GET_HASH_TAG_TWEET_NUM
        mProgressBar.progressTintList = ColorStateList.valueOf(Color.CYAN)
    }

    /**
     * ハッシュタグで検索結果を取得する
     * @param hashTagString 検索ハッシュタグ
     * @return 検索結果
     */
    private fun getHashTagResult(hashTagString: String): List<twitter4j.Status> {
        // The query is stored so that onRefresh can run the same search again.
        mHashTagQuery = hashTagString
        val query = Query()
        query.query = hashTagString
        // Maxは100件
        query.count = GET_HASH_TAG_TWEET_NUM
        // Returns at once, and the network call runs on the Default dispatcher.
        GlobalScope.launch(Dispatchers.Default) {

            async {
                // Heavy. A failed search keeps the results shown and is reported below.
                val result = try {
                    mTwitter!!.search(query)
                } catch (e: TwitterException) {
                    e.printStackTrace()
                    null
                }
                // On failure the Elvis operator keeps the previous list, so a first failed search
                // leaves the list empty.
                hashTagTimeLine = result?.tweets ?: hashTagTimeLine


                // View changes must happen on the main thread, so this block is posted there.
                launch(Dispatchers.Main) {
                    recyclerTweetViewAdapter = TweetAdapter(baseContext, hashTagTimeLine)

                    val dividerItemDecoration = DividerItemDecoration(applicationContext, DividerItemDecoration.VERTICAL)
                    dividerItemDecoration.setDrawable(applicationContext.getDrawable(R.drawable.divider)!!)
                    recyclerView = findViewById(R.id.hashTagRecyclerView)
                    // The check stops each refresh from stacking another divider on the list.
                    if (recyclerView.itemDecorationCount == 0) recyclerView.addItemDecoration(dividerItemDecoration)
                    recyclerView.apply {
                        this.layoutManager = viewManager
                        adapter = recyclerTweetViewAdapter
                    }

                    this@HashTagSearchResultActivity.mProgressBar.visibility = View.INVISIBLE
                    this@HashTagSearchResultActivity.mSwipeRefreshLayout.isRefreshing = false
                    // The result is null only when the search threw a TwitterException.
                    if (result == null) {
                        Snackbar.make(recyclerView, getString(R.string.failed_to_load_timeline), Snackbar.LENGTH_SHORT).show()
                    }

                }
            }

        }


        // Results arrive through hashTagTimeLine and the UI block above, not through this return
        // value.
        return emptyList()
    }

    override fun onRefresh() {
        // The swipe spinner is cleared later in the search's UI block.
        mProgressBar.visibility = View.VISIBLE

        getHashTagResult(mHashTagQuery)

    }

    /**
     * Asynctask通信用
     * @param statusList 1回のAsynctask内通信で得られるタイムライン
     */
    override fun addListItem(statusList: List<twitter4j.Status>?) {
        // The list is replaced even with null. A null list shows no message, while an empty one
        // shows the failure Snackbar.
        hashTagTimeLine = statusList

        if (statusList != null) {
            if (statusList.isEmpty()) {
                // This relies on recyclerView having been set by an earlier search's UI block.
                Snackbar.make(recyclerView, getString(R.string.failed_to_load_timeline), Snackbar.LENGTH_SHORT).show()

            }
        }
    }

    /**
     * Asynctask通信用
     */
    override fun refreshCompleted() {
        val context = baseContext

        // Builds a fresh adapter from whatever hashTagTimeLine holds now.
        recyclerTweetViewAdapter = TweetAdapter(context, hashTagTimeLine)

        recyclerView.apply {
            adapter = recyclerTweetViewAdapter

        }

        recyclerView.adapter?.notifyDataSetChanged()

        // Only the maximum is reset here, so any earlier progress carries over.
        mProgressBar.max = GET_HASH_TAG_TWEET_NUM
        mProgressBar.visibility = View.INVISIBLE
        mSwipeRefreshLayout.isRefreshing = false
    }

    /**
     * Asynctask通信用
     */
    override fun progressUpdate(progress: List<twitter4j.Status>?) {
        if (progress != null) {
            for (i in progress) {
                // Adds one step per status, so 30 statuses add 30. ProgressBar clamps the value at
                // max.
                mProgressBar.progress++
            }
        }
    }
}
