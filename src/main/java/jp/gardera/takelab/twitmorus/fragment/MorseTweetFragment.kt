/*
 * Searches for statuses carrying the hashtag string resource through an asynchronous task and
 * lists up to 100 of them in a RecyclerView, with swipe-to-refresh to search again. onCreate
 * starts the first search before any view exists. The task reports back through RefreshCallback:
 * progressUpdate advances the progress bar, addListItem stores the results, and refreshCompleted
 * shows them through a new TweetAdapter and hides both indicators. Views are looked up through the
 * activity in onViewCreated and onActivityCreated, so the callbacks rely on those having run.
 */
package jp.gardera.takelab.twitmorus.fragment

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.snackbar.Snackbar
import jp.gardera.takelab.twitmorus.R
import jp.gardera.takelab.twitmorus.adapter.TweetAdapter
import jp.gardera.takelab.twitmorus.asynctask.GetMorseTweetAsyncTask
import jp.gardera.takelab.twitmorus.asynctask.RefreshCallback
import jp.gardera.takelab.twitmorus.util.TwitterUtils
import twitter4j.Query
import twitter4j.Status
import twitter4j.Twitter

/**
 * A simple [Fragment] subclass.
 * Use the [MorseTweetFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class MorseTweetFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener, RefreshCallback {

    companion object {

        fun newInstance(): MorseTweetFragment = MorseTweetFragment()

        /**
         * Upper bound on results per search, passed to the query's count.
         */
        const val GET_MORSE_TWEET_NUM = 100
    }

    /**
     * Built once in onCreate from the application context and shared by every search.
     */
    private lateinit var mTwitter : Twitter
    /**
     * Starts empty, so the first adapter shows no rows; addListItem later replaces it with
     * whatever arrives, null included.
     */
    private var morseTimeLine: List<Status>? = emptyList()
    private lateinit var recyclerTweetViewAdapter: TweetAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var mProgressBar: ProgressBar
    private lateinit var mSwipeRefreshLayout: SwipeRefreshLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be assigned before getMorseTweet, which hands it to the task.
        mTwitter = TwitterUtils(activity!!.applicationContext).twitterInstance
        getMorseTweet()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_morsetweet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupProgressBar()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Found through the activity rather than this fragment's view, so the id has to resolve in
        // the activity's hierarchy.
        mSwipeRefreshLayout = activity!!.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_widget_morsetweet)
        mSwipeRefreshLayout.setColorSchemeResources(R.color.red, R.color.green, R.color.blue, R.color.yellow)
        mSwipeRefreshLayout.setOnRefreshListener(this)

        viewManager = LinearLayoutManager(activity!!.applicationContext, LinearLayoutManager.VERTICAL, false)
        // Bound to the list as it stands now; later results are shown through a fresh adapter in
        // refreshCompleted.
        recyclerTweetViewAdapter = TweetAdapter(context!!, morseTimeLine)
        val decoration = DividerItemDecoration(activity!!.applicationContext, DividerItemDecoration.VERTICAL)
        decoration.setDrawable(activity!!.applicationContext.getDrawable(R.drawable.divider)!!)
        recyclerView = activity!!.findViewById<RecyclerView>(R.id.morseTimeLineRecyclerView).apply {
            addItemDecoration(decoration)
            layoutManager = viewManager
            adapter = recyclerTweetViewAdapter
        }
        // From here the bar is shown again only by onRefresh; progressUpdate still counts on it
        // while it is hidden.
        mProgressBar.visibility = View.INVISIBLE
    }

    fun getMorseTweet() {
        var query: Query = Query().apply {
            // getString needs the fragment attached to a context, which holds when called from
            // onCreate or onRefresh.
            this.query = getString(R.string.search_hash_tag)
            count = GET_MORSE_TWEET_NUM
        }
        val getMorseTweetAsyncTask = GetMorseTweetAsyncTask(mTwitter, query, this)
        getMorseTweetAsyncTask.execute()
    }

    private fun setupProgressBar() {
        mProgressBar = activity!!.findViewById<ProgressBar>(R.id.progress_bar_morse_tweet)
        mProgressBar.visibility = View.VISIBLE
        // Fixed at 200 rather than derived from GET_MORSE_TWEET_NUM, so a full result of 100
        // statuses fills only half the bar.
        mProgressBar.max = 200
        mProgressBar.progressTintList = ColorStateList.valueOf(Color.CYAN)
    }

    override fun onRefresh() {
        mProgressBar.visibility = View.VISIBLE
        // Back to 0 so progressUpdate's counting starts over for this search.
        mProgressBar.progress = 0

        getMorseTweet()
    }



    override fun addListItem(statusList: List<Status>?) {
        // Only stored here; the results appear on screen once refreshCompleted builds an adapter
        // from this field, so they must arrive before that call.
        this.morseTimeLine = statusList
        // Only an empty list raises the message, and only while the fragment's view exists. A null
        // list is stored and handed to the adapter without one.
        if(statusList != null && statusList.isEmpty() && this.view != null) {
            Snackbar.make(this.view!!, this.getString(R.string.failed_to_load_timeline), Snackbar.LENGTH_SHORT).show()
        }
    }

    override fun progressUpdate(progress: List<Status>?) {
        if (progress != null) {
            for (status in progress) {
                // Adds one per status, so a batch of 30 moves the bar by 30; a null batch adds
                // nothing, and ProgressBar clamps the value at its max.
                mProgressBar.progress += 1
            }
        }
    }

    override fun refreshCompleted() {
        // Nothing to show once the fragment has left its activity.
        if (!isAdded) return
        // A new adapter over the list last stored by addListItem; needs recyclerView and
        // mSwipeRefreshLayout already set in onActivityCreated.
        this.recyclerTweetViewAdapter = TweetAdapter(this.context!!, morseTimeLine)
        this.recyclerView.apply {
            adapter = recyclerTweetViewAdapter
            adapter?.notifyDataSetChanged()
        }
        mProgressBar.visibility = View.INVISIBLE
        // Stops the pull-to-refresh spinner so the gesture can be used again.
        mSwipeRefreshLayout.isRefreshing = false
    }
}
