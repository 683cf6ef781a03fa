/*
 * Turns Morse code written with the dot "・" and a dash character back into readable text, using a
 * Japanese kana table or a Latin letter table depending on the device's default locale.
 * convertMorseToText first passes the input to fixIncludeKanjiMorseText, which calls stripMorseTag
 * to drop the hashtag and then puts a full-width space after every CJK ideograph so that each
 * ideograph splits off as its own token. The cleaned string is split into tokens, each token is
 * looked up, and every match is appended to the convertText field, which is also what the method
 * returns. That field is never cleared, so results build up across calls on one instance and start
 * with any text given to the constructor.
 */
package jp.gardera.takelab.twitmorus.morse

import android.util.Log
import java.util.Locale
import java.util.regex.Matcher
import java.util.regex.Pattern
import kotlin.text.Regex

class ConvertToText {
    /**
     * Holds the decoded output. It starts empty or with the constructor's text and only grows,
     * because convertMorseToText appends to it and then returns the whole of it.
     */
    internal var convertText: String = ""
///////////////////////////////////////////////////////////////////////
    //
    //  コンストラクタ
    //
    ///////////////////////////////////////////////////////////////////////
    constructor() {
    }
    /**
     * Seeds the output, so this text appears in front of whatever a later convertMorseToText call
     * decodes.
     */
    constructor(text: String) {
        this.convertText = text
    }
    ///////////////////////////////////////////////////////////////////////
    //
    //  機能:
    //     引数から漢字の入ったモールス信号を書き直す
    //
    ///////////////////////////////////////////////////////////////////////
    private fun fixIncludeKanjiMorseText(text: String):String {
        // The hashtag is removed before ideographs are searched, so when it appears in the exact
        // form stripMorseTag matches, its ideographs are never spaced out and never reach the
        // token loop.
        val inputText:String = stripMorseTag(text)

        // The first range lies wholly inside the second, so together they match any single
        // character from U+4E00 to U+9FA0. Each match is one ideograph.
        val p: Pattern = Pattern.compile("[\u4e9c-\u7199]|[\u4e00-\u9fa0]")
        // The buffer starts out holding the whole input, so appendReplacement and appendTail add
        // the rebuilt text after that copy rather than into an empty buffer. The final
        // replaceFirst then removes the copy.
        val buf: StringBuffer = StringBuffer(inputText)
        val m: Matcher = p.matcher(inputText)

        // With no ideograph there is nothing to space out, so the text is returned as it is.
        if (!m.find()) {
            return inputText
        }
        // The find() used for the emptiness test has already consumed the first match. Without
        // reset the loop would start after it, and the first ideograph would get no space.
        m.reset()
        while (m.find()) {
            // パターンにマッチする文字列にスペースを追加する
            m.appendReplacement(buf, "${m.group()}　")
        }
        // Copies whatever follows the last ideograph, so Morse text after it is kept.
        m.appendTail(buf)

        // バッファの先頭に残っている元の文字列を取り除く
        val tunedText = buf.toString()
        return Regex.fromLiteral(inputText).replaceFirst(tunedText, "")
    }

    /**
     * Decodes the text token by token and appends each recognised character to convertText, then
     * returns the whole field. A token that matches no entry adds nothing, so empty tokens from
     * doubled separators and unknown codes are dropped without notice. Within each table no two
     * entries share a code, so one token adds at most one character.
     */
    fun convertMorseToText(text: String): String {
        // 日本語モールスかどうかの判定をする
        if (Locale.getDefault() == Locale.JAPAN) {
            // 日本語として処理をする
            val splitText = fixIncludeKanjiMorseText(text).split(Regex("[　 /\n]"))
                .dropLastWhile { it.isEmpty() }
            var i = 0
            while (i < splitText.count()) {
                // A token that is exactly one ideograph is copied through unchanged.
                if (splitText[i].matches(Regex("[\u4e00-\u9fa0]"))) {
                    // 漢字を検出した場合にはそのまま追加する
                    convertText += splitText[i]
                }
                // Only the exact two-letter token RT passes through. Any other Latin token adds
                // nothing.
                if (splitText[i].matches(Regex("RT"))) {
                    // 「RT」を検出した場合にはそのまま追加する
                    convertText += splitText[i]
                }
                // Every code that contains a dash is accepted with either U+30FC (ー) or the
                // full-width hyphen-minus (－) as the dash. Codes made only of dots, such as ヌ, ヘ
                // and ラ, have a single form.
                if (splitText[i] == "ーー・ーー" || splitText[i] == "－－・－－") {
                    convertText += "ア"
                }
                if (splitText[i] == "・ー" || splitText[i] == "・－") {
                    convertText += "イ"
                }
                if (splitText[i] == "・・ー" || splitText[i] == "・・－") {
                    convertText += "ウ"
                }
                if (splitText[i] == "ー・ーーー" || splitText[i] == "－・－－－") {
                    convertText += "エ"
                }
                if (splitText[i] == "・ー・・・" || splitText[i] == "・－・・・") {
                    convertText += "オ"
                }
                if (splitText[i] == "・ー・・" || splitText[i] == "・－・・") {
                    convertText += "カ"
                }
                if (splitText[i] == "ー・ー・・" || splitText[i] == "－・－・・") {
                    convertText += "キ"
                }
                if (splitText[i] == "・・・ー" || splitText[i] == "・・・－") {
                    convertText += "ク"
                }
                if (splitText[i] == "ー・ーー" || splitText[i] == "－・－－") {
                    convertText += "ケ"
                }
                if (splitText[i] == "ーーーー" || splitText[i] == "－－－－") {
                    convertText += "コ"
                }
                if (splitText[i] == "ー・ー・ー" || splitText[i] == "－・－・－") {
                    convertText += "サ"
                }
                if (splitText[i] == "ーー・ー・" || splitText[i] == "－－・－・") {
                    convertText += "シ"
                }
                if (splitText[i] == "ーーー・ー" || splitText[i] == "－－－・－") {
                    convertText += "ス"
                }
                if (splitText[i] == "・ーーー・" || splitText[i] == "・－－－・") {
                    convertText += "セ"
                }
                if (splitText[i] == "ーーー・" || splitText[i] == "－－－・") {
                    convertText += "ソ"
                }
                if (splitText[i] == "ー・" || splitText[i] == "－・") {
                    convertText += "タ"
                }
                if (splitText[i] == "・・ー・" || splitText[i] == "・・－・") {
                    convertText += "チ"
                }
                if (splitText[i] == "・ーー・" || splitText[i] == "・－－・") {
                    convertText += "ツ"
                }
                if (splitText[i] == "・ー・ーー" || splitText[i] == "・－・－－") {
                    convertText += "テ"
                }
                if (splitText[i] == "・・ー・・" || splitText[i] == "・・－・・") {
                    convertText += "ト"
                }
                if (splitText[i] == "・ー・" || splitText[i] == "・－・") {
                    convertText += "ナ"
                }
                if (splitText[i] == "ー・ー・" || splitText[i] == "－・－・") {
                    convertText += "ニ"
                }
                if (splitText[i] == "・・・・") {
                    convertText += "ヌ"
                }
                if (splitText[i] == "ーー・ー" || splitText[i] == "－－・－") {
                    convertText += "ネ"
                }
                if (splitText[i] == "・・ーー" || splitText[i] == "・・－－") {
                    convertText += "ノ"
                }
                if (splitText[i] == "ー・・・" || splitText[i] == "－・・・") {
                    convertText += "ハ"
                }
                if (splitText[i] == "ーー・・ー" || splitText[i] == "－－・・－") {
                    convertText += "ヒ"
                }
                if (splitText[i] == "ーー・・" || splitText[i] == "－－・・") {
                    convertText += "フ"
                }
                if (splitText[i] == "・") {
                    convertText += "ヘ"
                }
                if (splitText[i] == "ー・・" || splitText[i] == "－・・") {
                    convertText += "ホ"
                }
                if (splitText[i] == "ー・・ー" || splitText[i] == "－・・－") {
                    convertText += "マ"
                }
                if (splitText[i] == "・・ー・ー" || splitText[i] == "・・－・－") {
                    convertText += "ミ"
                }
                if (splitText[i] == "ー" || splitText[i] == "－") {
                    convertText += "ム"
                }
                if (splitText[i] == "ー・・・ー" || splitText[i] == "－・・・－") {
                    convertText += "メ"
                }
                if (splitText[i] == "ー・・ー・" || splitText[i] == "－・・－・") {
                    convertText += "モ"
                }
                if (splitText[i] == "・ーー" || splitText[i] == "・－－") {
                    convertText += "ヤ"
                }
                if (splitText[i] == "・ー・・ー" || splitText[i] == "・－・・－") {
                    convertText += "ヰ"
                }
                if (splitText[i] == "ー・・ーー" || splitText[i] == "－・・－－") {
                    convertText += "ユ"
                }
                if (splitText[i] == "・ーー・・" || splitText[i] == "・－－・・") {
                    convertText += "ヱ"
                }
                if (splitText[i] == "ーー" || splitText[i] == "－－") {
                    convertText += "ヨ"
                }
                if (splitText[i] == "・・・") {
                    convertText += "ラ"
                }
                if (splitText[i] == "ーー・" || splitText[i] == "－－・") {
                    convertText += "リ"
                }
                if (splitText[i] == "ー・ーー・" || splitText[i] == "－・－－・") {
                    convertText += "ル"
                }
                if (splitText[i] == "ーーー" || splitText[i] == "－－－") {
                    convertText += "レ"
                }
                if (splitText[i] == "・ー・ー" || splitText[i] == "・－・－") {
                    convertText += "ロ"
                }
                if (splitText[i] == "ー・ー" || splitText[i] == "－・－") {
                    convertText += "ワ"
                }
                if (splitText[i] == "・ーーー" || splitText[i] == "・－－－") {
                    convertText += "ヲ"
                }
                if (splitText[i] == "・ー・ー・" || splitText[i] == "・－・－・") {
                    convertText += "ン"
                }
                // The voiced and semi-voiced marks are appended as separate characters and are not
                // merged with the kana before them. For example, "ー・・・ ・・" yields ハ followed by ゛.
                if (splitText[i] == "・・") {
                    convertText += "゛"
                }
                if (splitText[i] == "・・ーー・" || splitText[i] == "・・－－・") {
                    convertText += "゜"
                }
                if (splitText[i] == "・ーー・ー" || splitText[i] == "・－－・－") {
                    convertText += "ー"
                }
                // Six-element codes cover the brackets and punctuation. The code ・ー・ー・ー yields the
                // middle dot ・ here, not a period.
                if (splitText[i] == "ー・ーー・ー" || splitText[i] == "－・－－・－") {
                    convertText += "（"
                }
                if (splitText[i] == "・ー・・ー・" || splitText[i] == "・－・・－・") {
                    convertText += "）"
                }
                if (splitText[i] == "・ー・ー・ー" || splitText[i] == "・－・－・－") {
                    convertText += "・"
                }
                if (splitText[i] == "・・ーー・・" || splitText[i] == "・・－－・・") {
                    convertText += "?"
                }
                // The digits use the same codes as the Latin table below, so numbers written with
                // U+30FC dashes decode the same way in both branches.
                if (splitText[i] == "・ーーーー" || splitText[i] == "・－－－－") {
                    convertText += "1"
                }
                if (splitText[i] == "・・ーーー" || splitText[i] == "・・－－－") {
                    convertText += "2"
                }
                if (splitText[i] == "・・・ーー" || splitText[i] == "・・・－－") {
                    convertText += "3"
                }
                if (splitText[i] == "・・・・ー" || splitText[i] == "・・・・－") {
                    convertText += "4"
                }
                if (splitText[i] == "・・・・・") {
                    convertText += "5"
                }
                if (splitText[i] == "ー・・・・" || splitText[i] == "－・・・・") {
                    convertText += "6"
                }
                if (splitText[i] == "ーー・・・" || splitText[i] == "－－・・・") {
                    convertText += "7"
                }
                if (splitText[i] == "ーーー・・" || splitText[i] == "－－－・・") {
                    convertText += "8"
                }
                if (splitText[i] == "ーーーー・" || splitText[i] == "－－－－・") {
                    convertText += "9"
                }
                if (splitText[i] == "ーーーーー" || splitText[i] == "－－－－－") {
                    convertText += "0"
                }
                // An exclamation mark in ASCII or full-width form must stand as its own token. It
                // is always output in ASCII form.
                if (splitText[i] == "!" || splitText[i] == "！") {
                    convertText += "!"
                }
                i++
            }
        } else {
            // 日本語ではない言語に変換を行う
            // 英語ようモールス信号を判定する
            Log.d("devlog", text)
            // Unlike the Japanese branch, an ASCII space does not separate tokens here. Letters
            // must be divided by a full-width space, a slash or a newline. For example, "・ー/ー・・・"
            // gives "ab", while "・ー ー・・・" stays one token and matches nothing.
            val splitText = fixIncludeKanjiMorseText(text).split(Regex("[　/\n]"))
                .dropLastWhile { it.isEmpty() }
            var i = 0
            while (i < splitText.count()) {
                // This table compares only against U+30FC (ー) as the dash, so codes written with
                // the full-width hyphen-minus add nothing in this branch. Ideograph tokens
                // produced by the spacing step are also dropped here, because this table has no
                // entry for them.
                if (splitText[i] == "・ー") {
                    convertText += "a"
                }
                if (splitText[i] == "ー・・・") {
                    convertText += "b"
                }
                if (splitText[i] == "ー・ー・") {
                    convertText += "c"
                }
                if (splitText[i] == "ー・・") {
                    convertText += "d"
                }
                if (splitText[i] == "・") {
                    convertText += "e"
                }
                if (splitText[i] == "・・ー・") {
                    convertText += "f"
                }
                if (splitText[i] == "ーー・") {
                    convertText += "g"
                }
                if (splitText[i] == "・・・・") {
                    convertText += "h"
                }
                if (splitText[i] == "・・") {
                    convertText += "i"
                }
                if (splitText[i] == "・ーーー") {
                    convertText += "j"
                }
                if (splitText[i] == "ー・ー") {
                    convertText += "k"
                }
                if (splitText[i] == "・ー・・") {
                    convertText += "l"
                }
                if (splitText[i] == "ーー") {
                    convertText += "m"
                }
                if (splitText[i] == "ー・") {
                    convertText += "n"
                }
                if (splitText[i] == "ーーー") {
                    convertText += "o"
                }
                if (splitText[i] == "・ーー・") {
                    convertText += "p"
                }
                if (splitText[i] == "ーー・ー") {
                    convertText += "q"
                }
                if (splitText[i] == "・ー・") {
                    convertText += "r"
                }
                if (splitText[i] == "・・・") {
                    convertText += "s"
                }
                if (splitText[i] == "ー") {
                    convertText += "t"
                }
                if (splitText[i] == "・・ー") {
                    convertText += "u"
                }
                if (splitText[i] == "・・・ー") {
                    convertText += "v"
                }
                if (splitText[i] == "・ーー") {
                    convertText += "w"
                }
                if (splitText[i] == "ー・・ー") {
                    convertText += "x"
                }
                if (splitText[i] == "ー・ーー") {
                    convertText += "y"
                }
                if (splitText[i] == "ーー・・") {
                    convertText += "z"
                }
                // Here ・ー・ー・ー yields a period, while the Japanese table maps the same code to ・.
                if (splitText[i] == "・ー・ー・ー") {
                    convertText += "."
                }
                if (splitText[i] == "ーー・・ーー") {
                    convertText += ","
                }
                if (splitText[i] == "・・ーー・・") {
                    convertText += "?"
                }
                if (splitText[i] == "・ーーーー") {
                    convertText += "1"
                }
                if (splitText[i] == "・・ーーー") {
                    convertText += "2"
                }
                if (splitText[i] == "・・・ーー") {
                    convertText += "3"
                }
                if (splitText[i] == "・・・・ー") {
                    convertText += "4"
                }
                if (splitText[i] == "・・・・・") {
                    convertText += "5"
                }
                if (splitText[i] == "ー・・・・") {
                    convertText += "6"
                }
                if (splitText[i] == "ーー・・・") {
                    convertText += "7"
                }
                if (splitText[i] == "ーーー・・") {
                    convertText += "8"
                }
                if (splitText[i] == "ーーーー・") {
                    convertText += "9"
                }
                if (splitText[i] == "ーーーーー") {
                    convertText += "0"
                }
                // This code yields a single ASCII space, which is what separates words in the
                // decoded Latin text.
                if (splitText[i] == "ー・・・ー") {
                    convertText += " "
                }
                if (splitText[i] == "!" || splitText[i] == "！") {
                    convertText += "!"
                }
                if (splitText[i] == "　") {
                    convertText += " "
                }
                i++
            }
        }

        // Returns the accumulated field, including any constructor text and the output of earlier
        // calls, not just this call's result.
        return convertText
    }
    ///////////////////////////////////////////////////////////////////////
    //
    //  機能:
    //     ハッシュタグ「 #モールス信号」があった場合にはそれを取り
    //      除くような処理
    //
    ///////////////////////////////////////////////////////////////////////
    private fun stripMorseTag(inputText: String): String {
        // The pattern has no regex metacharacters, so it matches literally: an ASCII space
        // followed by the tag. Regex.replace removes every such occurrence. A tag at the very
        // start of the text, with no space before it, is left in place.
        val pattern = " #モールス信号"
        return Regex(pattern).replace(inputText, "")
    }
}
