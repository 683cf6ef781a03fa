/*
 * Binds a list of twitter4j Status objects to list_item_tweet rows in a RecyclerView.
 * onBindViewHolder fills each recycled TweetViewHolder with name, screen name, text, time and
 * client source, and loads the icon through Fresco. It also turns hashtags into clickable spans
 * and re-attaches the click listeners for the current tweet. Favorite and retweet taps start async
 * tasks whose callbacks come back to the holder and show a Snackbar. Tapping the row opens the
 * detail screen, and tapping the icon opens the reply screen; a null list shows no rows.
 */
package jp.gardera.takelab.twitmorus.adapter

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.request.ImageRequest
import com.google.android.material.snackbar.Snackbar

import java.util.regex.Pattern

import jp.gardera.takelab.twitmorus.MyLinkMovementMethod
import jp.gardera.takelab.twitmorus.R
import jp.gardera.takelab.twitmorus.activity.HashTagSearchResultActivity
import jp.gardera.takelab.twitmorus.activity.TweetActivity
import jp.gardera.takelab.twitmorus.activity.TweetDetailActivity
import jp.gardera.takelab.twitmorus.asynctask.FavoriteAsyncTask
import jp.gardera.takelab.twitmorus.asynctask.FavoriteCallback
import jp.gardera.takelab.twitmorus.asynctask.RetweetAsyncTask
import jp.gardera.takelab.twitmorus.asynctask.RetweetCallback
import jp.gardera.takelab.twitmorus.util.IntentKeyUtil
import jp.gardera.takelab.twitmorus.util.StringUtil
import jp.gardera.takelab.twitmorus.util.TwitterUtils

import kotlin.Pair

import twitter4j.Status

/**
 * ツイートを表示するRecyclerViewのAdapter
 */
class TweetAdapter(private val context: Context, private var statusSet: List<Status>?) : RecyclerView.Adapter<TweetAdapter.TweetViewHolder>() {

    /**
     * ツイートを表示するViewHolder
     */
    class TweetViewHolder(val view: View) : RecyclerView.ViewHolder(view), FavoriteCallback, RetweetCallback {
        /**
         * Views are looked up once, when the holder is created. Because holders are recycled,
         * every listener below is set again on each bind.
         */
        var name: TextView = view.findViewById(R.id.name)
        var screenName: TextView = view.findViewById(R.id.screen_name)
        var text: TextView = view.findViewById(R.id.text)
        var icon: SimpleDraweeView = view.findViewById(R.id.icon)
        var timeStamp: TextView = view.findViewById(R.id.timestamp)
        var favorite: LinearLayout = view.findViewById(R.id.favoriteLayout)
        var favedCount: TextView = view.findViewById(R.id.favedCount)
        var retweet: LinearLayout = view.findViewById(R.id.retweetLayout)
        var retweetCount: TextView = view.findViewById(R.id.retweetCount)

        /**
         * いいねボタンを押下した場合の処理
         */
        fun onClickFaved(tweetId: Long) {
            // Setting the listener replaces the one from the previous bind, so a tap always acts
            // on the tweet currently shown. A Twitter instance is fetched on each tap.
            favorite.setOnClickListener {
                val twitterInstance = TwitterUtils(view.context).getTwitterInstance()
                FavoriteAsyncTask(twitterInstance, tweetId, this).execute()
            }
        }

        /**
         * リツイートボタンを押下した場合の処理
         */
        fun onClickRetweeted(tweetId: Long) {
            retweet.setOnClickListener {
                val twitterInstance = TwitterUtils(view.context).getTwitterInstance()
                RetweetAsyncTask(twitterInstance, tweetId, this).execute()
            }
        }

        /**
         * いいねボタンを押下した場合の処理CallBack
         */
        override fun onFavoriteCompleted(result: Pair<Boolean, Boolean>) {
            // first is success; second tells whether the tweet was added (true) or removed
            // (false). Any pair whose first is false shows the failure message.
            if (result.first && result.second) {
                Snackbar.make(view, "お気に入りに追加しました", Snackbar.LENGTH_SHORT).show()
            } else if (result.first && !result.second) {
                Snackbar.make(view, "お気に入りから削除しました", Snackbar.LENGTH_SHORT).show()
            } else {
                Snackbar.make(view, "失敗しました", Snackbar.LENGTH_SHORT).show()
            }
        }

        /**
         * リツイートボタンを押下した場合の処理CallBack
         */
        override fun onRetweetCompleted(result: Boolean) {
            if (result) {
                Snackbar.make(view, "リツイートしました", Snackbar.LENGTH_SHORT).show()
            } else {
                Snackbar.make(view, "リツイートに失敗しました", Snackbar.LENGTH_SHORT).show()
            }
        }

        /**
         * ハッシュタグタップ時の処理
         */
        fun onTapHashTag(text: String, context: Context, textView: TextView) {
            // ClickableSpan taps only fire with a link movement method; onBindViewHolder later
            // replaces it with MyLinkMovementMethod.
            textView.movementMethod = LinkMovementMethod.getInstance()

            val spannableStringBuilder = SpannableStringBuilder(text) // textをSpannableStringBuilderに変換

            // Matches start-of-text or whitespace, then an ASCII or full-width hash and a run of
            // non-whitespace. For "hi #kotlin", the match value is " #kotlin", leading space
            // included, and that value becomes the search query.
            val value = "(?:^|\\s)([＃#]([^\\s]+))[^\\s]?"
            val regex = Regex(value) // 正規表現
            val pattern = Pattern.compile(regex.toString()) // コンパイル
            // This matcher uses the same pattern as findAll, so its nth find() lines up with the
            // nth entry of list.
            val matcher = pattern.matcher(text) // マッチャ

            val list = regex.findAll(text).map {
                it.value
            }.toList()

            for (hashTag in list) {
                val clickableSpan = object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        val intent = Intent(context, HashTagSearchResultActivity::class.java)
                        intent.putExtra(IntentKeyUtil.HASH_TAG_SEARCH_QUERY, hashTag)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        // The movement method is switched to MyLinkMovementMethod with the context
                        // before the search screen is launched.
                        textView.movementMethod = MyLinkMovementMethod.getInstance().setContext(context)

                        context.startActivity(intent)
                    }

                    // Keeps the default link styling but removes the underline.
                    override fun updateDrawState(ds: TextPaint) {
                        super.updateDrawState(ds)
                        ds.isUnderlineText = false
                    }
                }

                if (matcher.find()) {
                    // The span covers matcher.start() to end(), so it also covers the leading
                    // whitespace of the match.
                    spannableStringBuilder.setSpan(clickableSpan, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

                    // The text is only replaced once a span exists; with no hashtags, the plain
                    // text set in onBindViewHolder stays.
                    textView.text = spannableStringBuilder
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TweetViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.list_item_tweet, parent, false)
        return TweetViewHolder(view)
    }

    override fun onBindViewHolder(holder: TweetViewHolder, position: Int) {
        // With a null list getItemCount returns 0, so this guard only matters if the method is
        // called directly.
        if (statusSet != null) {
            holder.name.text = statusSet!![position].user.name

            val request = ImageRequest.fromUri(Uri.parse(statusSet!![position].user.profileImageURLHttps))

            // Passing the old controller lets Fresco reuse it on a recycled view instead of
            // building state from scratch.
            val controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setOldController(holder.icon.controller)
                    .build()

            holder.icon.controller = controller
            // The screen name is inserted into the R.string.twitter_id format string.
            holder.screenName.text = String.format(context.getString(R.string.twitter_id), statusSet!![position].user.screenName)
            holder.text.text = statusSet!![position].text
            // Runs after the plain text is set, so spans replace it only when hashtags are found.
            holder.onTapHashTag(statusSet!![position].text, context, holder.text)

            holder.text.movementMethod = MyLinkMovementMethod.getInstance()

            holder.timeStamp.text = statusSet!![position].createdAt.toString()

            // API 24 and up need the flag overload of Html.fromHtml; older versions use the
            // single-argument form. The parsed source is appended after StringUtil.VIA.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.timeStamp.append(StringUtil.VIA + Html.fromHtml(statusSet!![position].source, Html.FROM_HTML_MODE_LEGACY))
            } else {
                holder.timeStamp.append(StringUtil.VIA + Html.fromHtml(statusSet!![position].source))
            }

            // The lambda captures this bind's position and passes the author's screen name and
            // tweet id to TweetActivity for a reply.
            holder.icon.setOnClickListener { v ->
                val intent = Intent(v.context, TweetActivity::class.java)
                intent.putExtra(IntentKeyUtil.REPLY_SCREEN_NAME_KEY, statusSet!![position].user.screenName)
                intent.putExtra(IntentKeyUtil.REPLY_ID_KEY, statusSet!![position].id)

                // NEW_TASK lets startActivity run from a Context that is not an Activity.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                v.context.startActivity(intent)
            }

            holder.favedCount.text = statusSet!![position].favoriteCount.toString()
            holder.retweetCount.text = statusSet!![position].retweetCount.toString()

            // Re-wires favorite and retweet for this tweet's id, replacing the recycled holder's
            // previous listeners.
            holder.onClickFaved(statusSet!![position].id)
            holder.onClickRetweeted(statusSet!![position].id)

            // The detail intent is built now, so its extras are fixed to this status at bind time.
            holder.itemView.setOnClickListener(setListener(holder.view, statusSet!![position]))
        }
    }

    override fun getItemCount(): Int {
        // A null list counts as empty.
        return statusSet?.size ?: 0
    }

    /**
     * ツイートをタップした時の処理
     */
    private fun setListener(v: View, status: Status): View.OnClickListener {
        // All values the detail screen shows are copied into extras, so it can render without
        // fetching the tweet again.
        val intent = Intent(v.context, TweetDetailActivity::class.java)
        intent.putExtra(IntentKeyUtil.TWEET_DETAIL_SCREEN_NAME_KEY, status.user.screenName)
        intent.putExtra(IntentKeyUtil.TWEET_DETAIL_PROFILE_IMAGEURL_KEY, status.user.profileImageURLHttps)
        intent.putExtra(IntentKeyUtil.TWEET_DETAIL_TEXT_KEY, status.text)
        intent.putExtra(IntentKeyUtil.TWEET_DETAIL_USER_NAME_KEY, status.user.name)
        intent.putExtra(IntentKeyUtil.TWEET_DETAIL_TWEET_ID_KEY, status.id)

        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        // The prebuilt intent is started on every tap of the row.
        return View.OnClickListener { view -> view.context.startActivity(intent) }
    }
}
