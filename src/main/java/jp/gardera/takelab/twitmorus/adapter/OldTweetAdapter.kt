/*
 * Binds twitter4j Status items into rows of a list, inflating a tweet row layout only when the
 * list has no recycled row to hand back. Each row shows the author's name and @screen name, the
 * tweet text, the profile icon loaded by Fresco, and the creation time followed by the posting
 * client. Tapping the icon starts TweetActivity with the tweet's screen name and id as reply
 * extras.
 */
package jp.gardera.takelab.twitmorus.adapter

import android.content.Context
import android.content.Intent
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.facebook.drawee.view.SimpleDraweeView

import jp.gardera.takelab.twitmorus.R
import jp.gardera.takelab.twitmorus.activity.TweetActivity
import jp.gardera.takelab.twitmorus.util.IntentKeyUtil
import jp.gardera.takelab.twitmorus.util.StringUtil

import twitter4j.Status

class OldTweetAdapter(context: Context) : ArrayAdapter<Status>(context, android.R.layout.simple_list_item_1) {
    private val mInflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row keeps the previous tweet's values, so every view below is overwritten on
        // each call.
        val row = convertView ?: mInflater.inflate(R.layout.legacy_list_item_tweet, null)
        val item = getItem(position)

        val name = row.findViewById<TextView>(R.id.name)
        name.text = item?.user?.name

        val screenName = row.findViewById<TextView>(R.id.screen_name)
        screenName.text = StringUtil.AT_MARK + item?.user?.screenName

        val text = row.findViewById<TextView>(R.id.text)
        text.text = item?.text

        val icon = row.findViewById<SimpleDraweeView>(R.id.icon)
        icon.setImageURI(item?.user?.profileImageURLHttps)

        val timestamp = row.findViewById<TextView>(R.id.timestamp)
        // If the item is null, the safe call yields null and toString() shows the text "null".
        timestamp.text = item?.createdAt.toString()
        // The source is parsed as HTML so that its markup is rendered rather than shown as raw
        // tags.
        timestamp.append(StringUtil.VIA + Html.fromHtml(item?.source))

        // Tapping the icon opens a reply to this tweet
        icon.setOnClickListener { v ->
            val intent = Intent(context, TweetActivity::class.java)
            // The listener captures the item bound at this position; rebinding a recycled row
            // replaces it, so a tap always replies to the tweet currently shown.
            intent.putExtra(IntentKeyUtil.REPLY_SCREEN_NAME_KEY, item!!.user.screenName)
            intent.putExtra(IntentKeyUtil.REPLY_ID_KEY, item.id)
            v.context.startActivity(intent)
        }

        return row
    }
}
