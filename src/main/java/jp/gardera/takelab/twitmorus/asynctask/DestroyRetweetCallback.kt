/*
 * Receives true when the user's retweet was removed or there was none, false on a Twitter error.
 */
package jp.gardera.takelab.twitmorus.asynctask

interface DestroyRetweetCallback {
    /**
     * リツイートの削除完了通知
     */
    fun onDestroyRetweetCompleted(result: Boolean)
}
