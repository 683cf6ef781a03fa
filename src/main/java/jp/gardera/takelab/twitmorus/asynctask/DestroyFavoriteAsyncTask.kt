/*
 * Un-favorites one tweet for the signed-in account on a background thread, then passes the outcome
 * to a DestroyFavoriteCallback on the UI thread. The callback is held weakly, so if it has been
 * collected the result is silently dropped.
 */
package jp.gardera.takelab.twitmorus.asynctask

import android.os.AsyncTask

import java.lang.ref.WeakReference

import twitter4j.Twitter
import twitter4j.TwitterException

class DestroyFavoriteAsyncTask(
        var twitter: Twitter,
        var tweetId: Long,
        destroyFavoriteCallback: DestroyFavoriteCallback) : AsyncTask<String, Void, Boolean>() {
    private val destroyFavoriteCallbackReference: WeakReference<DestroyFavoriteCallback> = WeakReference(destroyFavoriteCallback)

    override fun onPreExecute() {
    }

    override fun doInBackground(vararg params: String): Boolean {
        try {
            twitter.destroyFavorite(tweetId)
        } catch (e: TwitterException) {
            e.printStackTrace()
            // A Twitter error is printed and reported as false; it is never rethrown to the
            // caller.
            return false
        }
        return true
    }

    override fun onPostExecute(result: Boolean) {
        super.onPostExecute(result)
        destroyFavoriteCallbackReference.get()?.onDestroyFavoriteCompleted(result)
    }
}
