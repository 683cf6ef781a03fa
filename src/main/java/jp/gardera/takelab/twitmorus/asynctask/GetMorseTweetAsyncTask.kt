/*
 * Runs a Twitter search for the given query in the background and passes the matching tweets to a
 * weakly held RefreshCallback. On success it goes through progressUpdate first, then addListItem
 * and refreshCompleted.
 */
package jp.gardera.takelab.twitmorus.asynctask

import android.os.AsyncTask

import java.lang.ref.WeakReference

import twitter4j.Query
import twitter4j.Status
import twitter4j.Twitter
import twitter4j.TwitterException

class GetMorseTweetAsyncTask(
        var twitter: Twitter,
        var query: Query,
        refreshCallback: RefreshCallback) : AsyncTask<Void, List<Status>, List<Status>>() {
    private val refreshCallbackReference = WeakReference(refreshCallback)

    override fun doInBackground(vararg params: Void?): List<twitter4j.Status> {
        try {
            // Only the one result page that the query selects is read, and no further pages are
            // fetched.
            val tweetList = twitter.search(query).tweets
            // 中間出力 (非同期処理成功時に呼び出し)
            publishProgress(tweetList)
            return tweetList
        } catch (e: TwitterException) {
            e.printStackTrace()
            // A failed search still ends the refresh, because onPostExecute passes this empty list
            // and calls refreshCompleted.
            return emptyList()
        }
    }

    override fun onPostExecute(result: List<twitter4j.Status>) {
        super.onPostExecute(result)
        refreshCallbackReference.get()?.apply {
            // 結果をViewの方へ渡す
            addListItem(result)
            refreshCompleted()
        }
    }

    override fun onProgressUpdate(vararg values: List<twitter4j.Status>?) {
        refreshCallbackReference.get()?.apply {
            // 結果をViewの方へ渡す(途中経過)
            values[0]?.let { progressUpdate(it) }
        }
    }
}
