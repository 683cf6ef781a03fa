/*
 * Toggles the favorite state of one tweet in the background: it reads the current state, flips it,
 * and hands a two-flag Pair to a weakly held FavoriteCallback.
 */
package jp.gardera.takelab.twitmorus.asynctask

import android.os.AsyncTask

import java.lang.ref.WeakReference

import kotlin.Pair

import twitter4j.Twitter
import twitter4j.TwitterException

class FavoriteAsyncTask(
        var twitter: Twitter,
        var tweetId: Long,
        favoriteCallback: FavoriteCallback) : AsyncTask<String, Void, Pair<Boolean, Boolean>>() {
    private val favoriteCallbackReference: WeakReference<FavoriteCallback> = WeakReference(favoriteCallback)

    override fun onPreExecute() {
    }

    override fun doInBackground(vararg params: String): Pair<Boolean, Boolean> {
        try {
            // The current state is fetched each time, so the task flips it rather than trusting
            // what the screen shows.
            return if (twitter.showStatus(tweetId).isFavorited) {
                twitter.destroyFavorite(tweetId)
                // first is whether the call succeeded and second is the new state; false here
                // means the tweet is now un-favorited.
                Pair(true, false)
            } else {
                twitter.createFavorite(tweetId)
                Pair(true, true)
            }
        } catch (e: TwitterException) {
            e.printStackTrace()
            // On error both flags are false, so second only means something when first is true.
            return Pair(false, false)
        }
    }

    override fun onPostExecute(result: Pair<Boolean, Boolean>) {
        favoriteCallbackReference.get()?.onFavoriteCompleted(result)
    }
}
