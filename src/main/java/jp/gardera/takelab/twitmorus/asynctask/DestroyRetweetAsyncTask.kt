/*
 * Undoes the signed-in account's retweet of one tweet in the background and reports success to a
 * weakly held DestroyRetweetCallback.
 */
package jp.gardera.takelab.twitmorus.asynctask

import android.os.AsyncTask

import java.lang.ref.WeakReference

import twitter4j.Twitter
import twitter4j.TwitterException

class DestroyRetweetAsyncTask(
        var twitter: Twitter,
        var tweetId: Long,
        destroyRetweetCallback: DestroyRetweetCallback) : AsyncTask<String, Void, Boolean>() {
    private val destroyRetweetCallbackReference: WeakReference<DestroyRetweetCallback> = WeakReference(destroyRetweetCallback)

    override fun onPreExecute() {
    }

    override fun doInBackground(vararg params: String): Boolean {
        try {
            // The tweet is read first because the status to delete is the user's own retweet,
            // whose id comes from currentUserRetweetId rather than tweetId.
            val status = twitter.showStatus(tweetId)
            // If the user has not retweeted it, nothing is deleted and the task still reports
            // true.
            if (status.isRetweetedByMe) {
                // 自分のリツイートを削除する
                twitter.destroyStatus(status.currentUserRetweetId)
            }
        } catch (e: TwitterException) {
            e.printStackTrace()
            return false
        }
        return true
    }

    override fun onPostExecute(result: Boolean) {
        super.onPostExecute(result)
        destroyRetweetCallbackReference.get()?.onDestroyRetweetCompleted(result)
    }
}
