/*
 * Receives true when un-favoriting succeeded, or false when the Twitter call failed.
 */
package jp.gardera.takelab.twitmorus.asynctask

interface DestroyFavoriteCallback {
    /**
     * リツイートの削除完了通知
     */
    fun onDestroyFavoriteCompleted(result: Boolean)
}
