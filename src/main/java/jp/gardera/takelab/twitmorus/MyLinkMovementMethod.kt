package jp.gardera.takelab.twitmorus

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.MotionEvent
import android.widget.TextView

/**
 * ツイート本文のリンクを処理するMovementMethod。
 * A tapped URL opens with ACTION_VIEW from the context given by setContext (else the text view's own); any
 * other clickable span, such as a hashtag, runs its own onClick.
 */
class MyLinkMovementMethod : LinkMovementMethod() {
    private var context: Context? = null

    fun setContext(context: Context): MyLinkMovementMethod {
        this.context = context
        return this
    }

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        if (event.action != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(widget, buffer, event)
        }
        val x = event.x.toInt() - widget.totalPaddingLeft + widget.scrollX
        val y = event.y.toInt() - widget.totalPaddingTop + widget.scrollY
        val layout = widget.layout
        val offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x.toFloat())
        val span = buffer.getSpans(offset, offset, ClickableSpan::class.java).firstOrNull()
            ?: return super.onTouchEvent(widget, buffer, event)
        if (span is URLSpan) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(span.url))
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            (context ?: widget.context).startActivity(intent)
        } else {
            span.onClick(widget)
        }
        return true
    }

    companion object {
        private val instance = MyLinkMovementMethod()

        fun getInstance(): MyLinkMovementMethod = instance
    }
}
