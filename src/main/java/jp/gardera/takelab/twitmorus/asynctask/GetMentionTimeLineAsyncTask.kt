/*
 * Loads the page of mentions of the signed-in user chosen by paging in the background and passes
 * it to a weakly held RefreshCallback. On success the list goes to progressUpdate, then to
 * addListItem before refreshCompleted.
 */
package jp.gardera.takelab.twitmorus.asynctask

import android.os.AsyncTask

import java.lang.ref.WeakReference

import twitter4j.Paging
import twitter4j.Status
import twitter4j.Twitter
import twitter4j.TwitterException

class GetMentionTimeLineAsyncTask(
        var twitter: Twitter,
        var paging: Paging,
        refreshCallback: RefreshCallback) : AsyncTask<Void, List<Status>, List<Status>>() {
    private val refreshCallbackReference = WeakReference(refreshCallback)

    /**
     * Twitter4Jを使用してメンションタイムラインを取得する
     *
     * @return メンションタイムラインデータのリスト
     */
    override fun doInBackground(vararg params: Void): List<twitter4j.Status> {
        try {
            val mentionTimeline = twitter.getMentionsTimeline(paging)
            // 中間出力 (非同期処理成功時に呼び出し)
            publishProgress(mentionTimeline)
            // The list from publishProgress is also returned, so addListItem later receives the
            // same tweets that progressUpdate already got.
            return mentionTimeline
        } catch (e: TwitterException) {
            e.printStackTrace()
            // An error yields an empty list, and the callback is still given addListItem and
            // refreshCompleted so its loading state ends.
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
        // If the callback has been collected by the time this runs, the published list is dropped.
        refreshCallbackReference.get()?.apply {
            // 結果をViewの方へ渡す(途中経過)
            values[0]?.let { progressUpdate(it) }
        }
    }
}
