/*
 * Receives true when the tweet is retweeted, or was already, and false on a Twitter error.
 */
package jp.gardera.takelab.twitmorus.asynctask

interface RetweetCallback {
    /**
     * リツイート完了通知
     */
    fun onRetweetCompleted(result: Boolean)
}
