package jp.gardera.takelab.twitmorus.asynctask

import kotlin.Pair

/**
 * The second value is meaningful only when the first is true.
 */
interface FavoriteCallback {
    /**
     * お気に入り登録/削除完了通知
     * @param result Pair<成功可否, 登録/削除>
     */
    fun onFavoriteCompleted(result: Pair<Boolean, Boolean>)
}
