/*
 * Holds the string keys used as Intent extra names for reply, retweet, tweet detail, user profile,
 * user list and hashtag search data. Each value is distinct, so extras do not overwrite one
 * another. They are declared var, so sender and receiver must both read them from here for the
 * keys to match.
 */
package jp.gardera.takelab.twitmorus.util

object IntentKeyUtil {
    var REPLY_SCREEN_NAME_KEY = "jp.gardera.takelab.twitmorus.replyToOther"
    var REPLY_ID_KEY = "jp.gardera.takelab.twitmorus.replyId"

    var RETWEET_COMMENT_KEY = "jp.gardera.takelab.twitmorus.retweetwithcomment"

    var TWEET_DETAIL_SCREEN_NAME_KEY = "jp.gardera.takelab.screenname"
    var TWEET_DETAIL_PROFILE_IMAGEURL_KEY = "jp.gardera.takelab.profileimageurl"
    var TWEET_DETAIL_TEXT_KEY = "jp.gardera.takelab.text"
    var TWEET_DETAIL_USER_NAME_KEY = "jp.gardera.takelab.name"
    var TWEET_DETAIL_TWEET_ID_KEY = "jp.gardera.takelab.tweetid"

    var USER_PROFILE_SCREEN_NAME_KEY = "jp.gardera.takelab.tousertimeline"

    var USER_LIST_FOLLOW_FOLLOWER_FLAG_KEY = "jp.gardera.takelab.toUserList"
    var USER_LIST_USER_NAME_KEY = "jp.gardera.takelab.mUserName"

    // hash tag search query
    var HASH_TAG_SEARCH_QUERY = "jp.gardera.takelab.twitmorse.hashTag"
}
