/*
 * Loads the signed-in user's home timeline in the background and shows it in a scrolling list,
 * with pull-to-refresh and a progress bar that fills as statuses arrive. onCreate builds the
 * Twitter client and starts the first load before any view exists. The load task then calls back
 * through RefreshCallback: progressUpdate advances the bar, addListItem stores the list in
 * timeLine, and refreshCompleted rebuilds the list from timeLine and ends both indicators.
 * Pull-to-refresh and a successful return from the tweet screen both restart the same load. The
 * views are looked up through the activity, so they must already be in its layout when those
 * lookups run.
 */
package jp.gardera.takelab.twitmorus.fragment

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.util.Log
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
import jp.gardera.takelab.twitmorus.asynctask.GetHomeTimeLineAsyncTask
import jp.gardera.takelab.twitmorus.asynctask.RefreshCallback
import jp.gardera.takelab.twitmorus.util.TwitterUtils

import twitter4j.Paging
import twitter4j.Status
import twitter4j.Twitter

open class BaseTimeLineFragment: Fragment(), SwipeRefreshLayout.OnRefreshListener,
    RefreshCallback {

    companion object {
        /**
         * Request code checked in onActivityResult; the timeline reloads only when this code comes
         * back with RESULT_OK.
         */
        const val TWEET_ACTIVITY = 101
        /**
         * Caps each page of the load and is also the progress bar's maximum, so one step per
         * status fills the bar on a full page of 200.
         */
        const val GET_TWEET_NUM = 200
        fun newInstance() : BaseTimeLineFragment {
            return BaseTimeLineFragment()
        }
    }

    /**
     * Starts empty so the adapter made in onActivityCreated has a list even before the first load
     * ends; addListItem may later replace it with null.
     */
    private var timeLine: List<Status>? = emptyList()
    private lateinit var recyclerTweetViewAdapter: TweetAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var mSwipeRefreshLayout: SwipeRefreshLayout
    private lateinit var mProgressBar: ProgressBar
    private lateinit var mTwitter: Twitter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be set before reloadTimeLine, because the load task is built with this client.
        mTwitter = TwitterUtils(activity!!.applicationContext).getTwitterInstance()
        // The load begins before the views exist; its result waits in timeLine until
        // refreshCompleted shows it.
        reloadTimeLine();
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupProgressBar()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val activityContext = activity!!

        // Found through the activity rather than the fragment's own view, so this depends on the
        // activity's layout holding the widget by now.
        mSwipeRefreshLayout = activityContext.findViewById(R.id.swipe_refresh_widget)
        mSwipeRefreshLayout.setColorSchemeResources(
            R.color.red,
            R.color.green,
            R.color.blue,
            R.color.yellow
        )
        mSwipeRefreshLayout.setOnRefreshListener(this)

        viewManager = LinearLayoutManager(activityContext.applicationContext, LinearLayoutManager.VERTICAL, false)
        // Built from whatever timeLine holds at this moment; refreshCompleted replaces it once the
        // load ends.
        recyclerTweetViewAdapter = TweetAdapter(context!!, timeLine)
        val divider = DividerItemDecoration(
            activityContext.applicationContext,
            DividerItemDecoration.VERTICAL
        )
        divider.setDrawable(activityContext.applicationContext.getDrawable(R.drawable.divider)!!)

        recyclerView = activityContext.findViewById<RecyclerView>(R.id.mainTimeLineRecyclerView)
            .apply {
                addItemDecoration(divider)
                layoutManager = viewManager
                adapter = recyclerTweetViewAdapter
            }
        mProgressBar.visibility = View.INVISIBLE
    }

    fun reloadTimeLine() {
        val paging = Paging()
        paging.count = GET_TWEET_NUM
        GetHomeTimeLineAsyncTask(mTwitter, paging, this).execute()
    }

    private fun setupProgressBar() {
        mProgressBar = activity!!.findViewById(R.id.progress_bar)
        mProgressBar.visibility = View.VISIBLE
        mProgressBar.max = BaseTimeLineFragment.GET_TWEET_NUM
        mProgressBar.progressTintList = ColorStateList.valueOf(Color.CYAN)
    }

    /**
     * Stores the loaded timeline and reports an empty result to the user.
     */
    override fun addListItem(statusList: List<Status>?) {
        // A null result is stored as is and shows no message. Only an empty, non-null list reports
        // a failure, and only while the fragment's view exists.
        timeLine = statusList
        if (statusList != null && statusList.isEmpty() && view != null){
            Snackbar.make(view!!, getString(R.string.failed_to_load_timeline), Snackbar.LENGTH_SHORT).show()
        }
    }

    /**
     * Shows the loaded timeline and ends the refresh indicators.
     */
    override fun refreshCompleted() {
        // Nothing to show once the fragment has left its activity.
        if (!isAdded) return
        // A new adapter is made because the list is handed over only at construction; assigning
        // timeLine alone would not change what is shown.
        recyclerTweetViewAdapter = TweetAdapter(context!!, timeLine)
        recyclerView.adapter = recyclerTweetViewAdapter
        recyclerView.adapter?.notifyDataSetChanged()
        mProgressBar.visibility = View.INVISIBLE
        mSwipeRefreshLayout.isRefreshing = false
    }

    override fun progressUpdate(progress: List<Status>?) {
        progress?.forEach {
            // Adds one step per status in the batch; a batch of 50 moves the bar 50 of its 200
            // steps.
            mProgressBar.progress++
        }
    }

    override fun onRefresh() {
        mProgressBar.visibility = View.VISIBLE;
        // Resets the bar so progressUpdate counts from zero for this load rather than from the
        // last one.
        mProgressBar.progress = 0

        reloadTimeLine();
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other request code or result, cancellation included, is only logged and leaves the
        // timeline as it is.
        if (requestCode == BaseTimeLineFragment.TWEET_ACTIVITY && resultCode == Activity.RESULT_OK) {
            reloadTimeLine();
        } else {
            Log.d("ERR_ANDROID", "TweetActivity returns resultCode:" + resultCode);
        }
    }
}
