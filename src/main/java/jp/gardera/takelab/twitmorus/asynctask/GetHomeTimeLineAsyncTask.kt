/*
 * Loads one page of the home timeline, chosen by paging, in the background and feeds it to a
 * weakly held RefreshCallback. A successful fetch reaches the callback twice: first through
 * progressUpdate, then through addListItem followed by refreshCompleted.
 */
package jp.gardera.takelab.twitmorus.asynctask

import android.os.AsyncTask

import java.lang.ref.WeakReference

import twitter4j.Paging
import twitter4j.Status
import twitter4j.Twitter
import twitter4j.TwitterException

class GetHomeTimeLineAsyncTask(
        var twitter: Twitter,
        var paging: Paging,
        refreshCallback: RefreshCallback) : AsyncTask<Void, List<Status>, List<Status>>() {
    private val refreshCallbackReference: WeakReference<RefreshCallback> = WeakReference(refreshCallback)

    /**
     * Twitter4Jを使用してホームタイムラインを取得する
     *
     * @return ホームタイムラインデータのリスト
     */
    override fun doInBackground(vararg params: Void?): List<twitter4j.Status> {
        try {
            val homeTimeline = twitter.getHomeTimeline(paging)
            // 中間出力(非同期処理成功時に呼び出し)
            publishProgress(homeTimeline)
            // The same list is also the final result, so a callback that handles both
            // progressUpdate and addListItem sees these tweets twice.
            return homeTimeline
        } catch (e: TwitterException) {
            e.printStackTrace()
            // On failure there is no progress call, but onPostExecute still passes this empty list
            // and calls refreshCompleted, so the refresh always finishes.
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
        // values holds one element, the list published in doInBackground, because publishProgress
        // is called once with a single list.
        refreshCallbackReference.get()?.apply {
            // 結果をViewの方へ渡す(途中経過)
            values[0]?.let { progressUpdate(it) }
        }
    }
}
