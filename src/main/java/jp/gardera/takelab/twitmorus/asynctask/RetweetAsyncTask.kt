/*
 * Retweets one tweet for the signed-in account in the background and reports success to a weakly
 * held RetweetCallback.
 */
package jp.gardera.takelab.twitmorus.asynctask

import android.os.AsyncTask

import java.lang.ref.WeakReference

import twitter4j.Twitter
import twitter4j.TwitterException

class RetweetAsyncTask(
        var twitter: Twitter,
        var tweetId: Long,
        retweetCallback: RetweetCallback) : AsyncTask<String, Void, Boolean>() {
    private val retweetCallbackReference: WeakReference<RetweetCallback> = WeakReference(retweetCallback)

    override fun onPreExecute() {
    }

    override fun doInBackground(vararg params: String): Boolean {
        try {
            // The current state is checked first, so a tweet that is already retweeted is skipped
            // and still reported as true.
            if (!twitter.showStatus(tweetId).isRetweetedByMe) {
                twitter.retweetStatus(tweetId)
            }
        } catch (e: TwitterException) {
            e.printStackTrace()
            return false
        }
        return true
    }

    override fun onPostExecute(result: Boolean) {
        super.onPostExecute(result)
        retweetCallbackReference.get()?.onRetweetCompleted(result)
    }
}
