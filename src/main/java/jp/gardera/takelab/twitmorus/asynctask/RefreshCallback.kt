/*
 * Lets the timeline and search tasks report a list of tweets to a view, first as a progress update
 * and then as the final items, followed by completion.
 */
package jp.gardera.takelab.twitmorus.asynctask

import twitter4j.Status

interface RefreshCallback {
    /**
     * 更新完了時通知
     */
    fun refreshCompleted()

    /**
     * 増分をリストに追加する
     * @param statusList 追加対象リスト
     */
    fun addListItem(statusList:List<Status>?)

    /**
     * 逐次反映用
     */
    fun progressUpdate(progress: List<Status>?)
}
