/*
 * Converts Japanese kana, Latin letters, digits and some punctuation into Morse code written with
 * the full-width characters ・ for a dot and ー for a dash. convertTextToMorse copies its argument
 * into the convertText field and then rewrites that field through a long fixed sequence of regex
 * replacements. Each replacement turns one character class into its code followed by a full-width
 * space. Hiragana and katakana of the same sound share a pattern, as do small kana and their
 * full-size forms, and half- and full-width digits, so each pair gives the same code. Characters
 * that no pattern matches, such as kanji, pass through unchanged. The order of the replacements
 * matters, because each one runs over the output of all the earlier ones.
 */
package jp.gardera.takelab.twitmorus.morse

// ***************************************
//
//			モールス信号にするクラス
//
// ***************************************

class ConvertToMorse {

    /**
     * Holds the text being converted. convertTextToMorse rewrites it in place step by step, so
     * between calls it holds the last result rather than the last input.
     */
    private var convertText = ""

    /**
     * Leaves convertText empty; the text to convert is given later to convertTextToMorse.
     */
    constructor()

    /**
     * Stores the text in convertText. convertTextToMorse assigns its own argument to the field
     * before reading it, so its result depends only on that argument.
     */
    constructor(text: String) {
        this.convertText = text
    }

    fun convertTextToMorse(text: String): String {

        // The long-vowel mark and hyphen step must stay first. Every later replacement writes ー
        // into the text, and running the ー pattern after them would turn each of those dashes into
        // a whole code again. Later patterns cannot match earlier output, because the output holds
        // only ・, ー and full-width spaces. The ASCII "." pattern does not match ・, which is a
        // different code point.
        this.convertText = text

        // 全角すべての処理

        //replace「ー」
        convertText = ("[ー-]".toRegex()).replace(convertText, "・ーー・ー　")
        //replace「ア/あ」
        convertText = ("[あアぁァ]".toRegex()).replace(convertText, "ーー・ーー　")
        //replace「イ/い」
        convertText = ("[いイぃィ]".toRegex()).replace(convertText, "・ー　")
        //replace「ウ/う」
        convertText = ("[うウぅゥ]".toRegex()).replace(convertText, "・・ー　")
        //replace「エ/え」
        convertText = ("[えエぇェ]".toRegex()).replace(convertText, "ー・ーーー　")
        //replace「オ/お」
        convertText = ("[おオぉォ]".toRegex()).replace(convertText, "・ー・・・　")
        //replace「カ/か」
        convertText = ("[かカ]".toRegex()).replace(convertText, "・ー・・　")
        //replace「キ/き」
        convertText = ("[きキ]".toRegex()).replace(convertText, "ー・ー・・　")
        //replace「ク/く」
        convertText = ("[くク]".toRegex()).replace(convertText, "・・・ー　")
        //replace「ケ/け」
        convertText = ("[けケ]".toRegex()).replace(convertText, "ー・ーー　")
        //replace「コ/こ」
        convertText = ("[こコ]".toRegex()).replace(convertText, "ーーーー　")
        //replace「サ/さ」
        convertText = ("[さサ]".toRegex()).replace(convertText, "ー・ー・ー　")
        //replace「シ/し」
        convertText = ("[しシ]".toRegex()).replace(convertText, "ーー・ー・　")
        //replace「ス/す」
        convertText = ("[すス]".toRegex()).replace(convertText, "ーーー・ー　")
        //replace「セ/せ」
        convertText = ("[せセ]".toRegex()).replace(convertText, "・ーーー・　")
        //replace「ソ/そ」
        convertText = ("[そソ]".toRegex()).replace(convertText, "ーーー・　")
        //replace「タ/た」
        convertText = ("[たタ]".toRegex()).replace(convertText, "ー・　")
        //replace「チ/ち」
        convertText = ("[ちチ]".toRegex()).replace(convertText, "・・ー・　")
        //replace「ツ/つ」
        convertText = ("[つツっッ]".toRegex()).replace(convertText, "・ーー・　")
        //replace「テ/て」
        convertText = ("[てテ]".toRegex()).replace(convertText, "・ー・ーー　")
        //replace「ト/と」
        convertText = ("[とト]".toRegex()).replace(convertText, "・・ー・・　")
        //replace「ナ/な」
        convertText = ("[なナ]".toRegex()).replace(convertText, "・ー・　")
        //replace「ニ/に」
        convertText = ("[にニ]".toRegex()).replace(convertText, "ー・ー・　")
        //replace「ヌ/ぬ」
        convertText = ("[ぬヌ]".toRegex()).replace(convertText, "・・・・　")
        //replace「ネ/ね」
        convertText = ("[ねネ]".toRegex()).replace(convertText, "ーー・ー　")
        //replace「ノ/の」
        convertText = ("[のノ]".toRegex()).replace(convertText, "・・ーー　")
        //replace「ハ/は」
        convertText = ("[はハ]".toRegex()).replace(convertText, "ー・・・　")
        //replace「ヒ/ひ」
        convertText = ("[ひヒ]".toRegex()).replace(convertText, "ーー・・ー　")
        //replace「フ/ふ」
        convertText = ("[ふフ]".toRegex()).replace(convertText, "ーー・・　")
        //replace「ヘ/へ」
        convertText = ("[へヘ]".toRegex()).replace(convertText, "・　")
        //replace「ホ/ほ」
        convertText = ("[ほホ]".toRegex()).replace(convertText, "ー・・　")
        //replace「マ/ま」
        convertText = ("[まマ]".toRegex()).replace(convertText, "ー・・ー　")
        //replace「ミ/み」
        convertText = ("[みミ]".toRegex()).replace(convertText, "・・ー・ー　")
        //replace「ム/む」
        convertText = ("[むム]".toRegex()).replace(convertText, "ー　")
        //replace「メ/め」
        convertText = ("[めメ]".toRegex()).replace(convertText, "ー・・・ー　")
        //replace「モ/も」
        convertText = ("[もモ]".toRegex()).replace(convertText, "ー・・ー・　")
        //replace「ヤ/や」
        convertText = ("[やヤゃャ]".toRegex()).replace(convertText, "・ーー　")
        //replace「ヰ/ゐ」
        convertText = ("[ゐヰ]".toRegex()).replace(convertText, "・ー・・ー　")
        //replace「ユ/ゆ」
        convertText = ("[ゆユゅュ]".toRegex()).replace(convertText, "ー・・ーー　")
        //replace「ヱ/ゑ」
        convertText = ("[ゑヱ]".toRegex()).replace(convertText, "・ーー・・　")
        //replace「ヨ/よ」
        convertText = ("[よヨょョ]".toRegex()).replace(convertText, "ーー　")
        //replace「ラ/ら」
        convertText = ("[らラ]".toRegex()).replace(convertText, "・・・　")
        //replace「リ/り」
        convertText = ("[りリ]".toRegex()).replace(convertText, "ーー・　")
        //replace「ル/る」
        convertText = ("[るル]".toRegex()).replace(convertText, "ー・ーー・　")
        //replace「レ/れ」
        convertText = ("[れレ]".toRegex()).replace(convertText, "ーーー　")
        //replace「ロ/ろ」
        convertText = ("[ろロ]".toRegex()).replace(convertText, "・ー・ー　")
        //replace「ワ/わ」
        convertText = ("[わワ]".toRegex()).replace(convertText, "ー・ー　")
        //replace「ヲ/を」
        convertText = ("[をヲ]".toRegex()).replace(convertText, "・ーーー　")
        //replace「ン/ん」
        convertText = ("[んン]".toRegex()).replace(convertText, "・ー・ー・　")

        //replace「が/ガ」
        convertText = ("[がガ]".toRegex()).replace(convertText, "・ー・・　・・　")
        //replace「ぎ/ギ」
        convertText = ("[ぎギ]".toRegex()).replace(convertText, "ー・ー・・　・・　")
        //replace「ぐ/グ」
        convertText = ("[ぐグ]".toRegex()).replace(convertText, "・・・ー　・・　")
        //replace「げ/ゲ」
        convertText = ("[げゲ]".toRegex()).replace(convertText, "ー・ーー　・・　")
        //replace「ご/ゴ」
        convertText = ("[ごゴ]".toRegex()).replace(convertText, "ーーーー　・・　")
        //replace「ざ/ザ」
        convertText = ("[ざザ]".toRegex()).replace(convertText, "ー・ー・ー　・・　")
        //replace「じ/ジ」
        convertText = ("[じジ]".toRegex()).replace(convertText, "ーー・ー・　・・　")
        //replace「ず/ズ」
        convertText = ("[ずズ]".toRegex()).replace(convertText, "ーーー・ー　・・　")
        //replace「ぜ/ゼ」
        convertText = ("[ぜゼ]".toRegex()).replace(convertText, "・ーーー・　・・　")
        //replace「ぞ/ゾ」
        convertText = ("[ぞゾ]".toRegex()).replace(convertText, "ーーー・　・・　")
        //replace「だ/ダ」
        convertText = ("[だダ]".toRegex()).replace(convertText, "ー・　・・　")
        //replace「ぢ/ヂ」
        convertText = ("[ぢヂ]".toRegex()).replace(convertText, "・・ー・　・・　")
        //replace「づ/ヅ」
        convertText = ("[づヅ]".toRegex()).replace(convertText, "・ーー・　・・　")
        //replace「で/デ」
        convertText = ("[でデ]".toRegex()).replace(convertText, "・ー・ーー　・・　")
        //replace「ど/ド」
        convertText = ("[どド]".toRegex()).replace(convertText, "・・ー・・　・・　")
        //replace「ば/バ」
        convertText = ("[ばバ]".toRegex()).replace(convertText, "ー・・・　・・　")
        //replace「び/ビ」
        convertText = ("[びビ]".toRegex()).replace(convertText, "ーー・・ー　・・　")
        //replace「ぶ/ブ」
        convertText = ("[ぶブ]".toRegex()).replace(convertText, "ーー・・　・・　")
        //replace「べ/ベ」
        convertText = ("[べベ]".toRegex()).replace(convertText, "・　・・　")
        //replace「ぼ/ボ」
        convertText = ("[ぼボ]".toRegex()).replace(convertText, "ー・・　・・　")
        //replace「ぱ/パ」
        convertText = ("[ぱパ]".toRegex()).replace(convertText, "ー・・・　・・ーー・　")
        //replace「ぴ/ピ」
        convertText = ("[ぴピ]").toRegex().replace(convertText, "ーー・・ー　・・ーー・　")
        //replace「ぷ/プ」
        convertText = ("[ぷプ]").toRegex().replace(convertText, "ーー・・　・・ーー・　")
        //replace「ぺ/ペ」
        convertText = ("[ぺペ]").toRegex().replace(convertText, "・　・・ーー・　")
        //replace「ぽ/ポ」
        convertText = ("[ぽポ]").toRegex().replace(convertText, "ー・・　・・ーー・　")

        //replace「括弧」
        convertText = ("[(（]").toRegex().replace(convertText, "ー・ーー・ー　")
        // Opening brackets, ASCII or full-width, and closing brackets get different codes. Inside
        // a character class the bracket is a literal, so it needs no escape.
        convertText = ("[)）]").toRegex().replace(convertText, "・ー・・ー・　")


        //欧文だけ対応

        //replace「、。」
        convertText = ("[、。]").toRegex().replace(convertText, "・ー・ー・ー　")
        //replace「a/A」
        convertText = ("[aA]").toRegex().replace(convertText, "・ー　")
        //replace「b/B」
        convertText = ("[bB]").toRegex().replace(convertText, "ー・・・　")
        //replace「c/C」
        convertText = ("[cC]").toRegex().replace(convertText, "ー・ー・　")
        //replace「d/D」
        convertText = ("[dD]").toRegex().replace(convertText, "ー・・　")
        //replace「e/E」
        convertText = ("[eE]").toRegex().replace(convertText, "・　")
        //replace「f/F」
        convertText = ("[fF]").toRegex().replace(convertText, "・・ー・　")
        //replace「g/G」
        convertText = ("[gG]").toRegex().replace(convertText, "ーー・　")
        //replace「h/H」
        convertText = ("[hH]").toRegex().replace(convertText, "・・・・　")
        //replace「i/I」
        convertText = ("[iI]").toRegex().replace(convertText, "・・　")
        //replace「j/J」
        convertText = ("[jJ]").toRegex().replace(convertText, "・ーーー　")
        //replace「k/K」
        convertText = ("[kK]").toRegex().replace(convertText, "ー・ー　")
        //replace「l/L」
        convertText = ("[lL]").toRegex().replace(convertText, "・ー・・　")
        //replace「m/M」
        convertText = ("[mM]").toRegex().replace(convertText, "ーー　")
        //replace「n/N」
        convertText = ("[nN]").toRegex().replace(convertText, "ー・　")
        //replace「o/O」
        convertText = ("[oO]").toRegex().replace(convertText, "ーーー　")
        //replace「p/P」
        convertText = ("[pP]").toRegex().replace(convertText, "・ーー・　")
        //replace「q/Q」
        convertText = ("[qQ]").toRegex().replace(convertText, "ーー・ー　")
        //replace「r/R」
        convertText = ("[rR]").toRegex().replace(convertText, "・ー・　")
        //replace「s/S」
        convertText = ("[sS]").toRegex().replace(convertText, "・・・　")
        //replace「t/T」
        convertText = ("[tT]").toRegex().replace(convertText, "ー　")
        //replace「u/U」
        convertText = ("[uU]").toRegex().replace(convertText, "・・ー　")
        //replace「v/V」
        convertText = ("[vV]").toRegex().replace(convertText, "・・・ー　")
        //replace「w/W」
        convertText = ("[wW]").toRegex().replace(convertText, "・ーー　")
        //replace「x/X」
        convertText = ("[xX]").toRegex().replace(convertText, "ー・・ー　")
        //replace「y/Y」
        convertText = ("[yY]").toRegex().replace(convertText, "ー・ーー　")
        //replace「z/Z」
        convertText = ("[zZ]").toRegex().replace(convertText, "ーー・・　")
        //replace「1」
        convertText = ("[1１]").toRegex().replace(convertText, "・ーーーー　")
        //replace「2」
        convertText = ("[2２]").toRegex().replace(convertText, "・・ーーー　")
        //replace「3」
        convertText = ("[3３]").toRegex().replace(convertText, "・・・ーー　")
        //replace「4」
        convertText = ("[4４]").toRegex().replace(convertText, "・・・・ー　")
        //replace「5」
        convertText = ("[5５]").toRegex().replace(convertText, "・・・・・　")
        //replace「6」
        convertText = ("[6６]").toRegex().replace(convertText, "ー・・・・　")
        //replace「7」
        convertText = ("[7７]").toRegex().replace(convertText, "ーー・・・　")
        //replace「8」
        convertText = ("[8８]").toRegex().replace(convertText, "ーーー・・　")
        //replace「9」
        convertText = ("[9９]").toRegex().replace(convertText, "ーーーー・　")
        //replace「0」
        convertText = ("[0０]").toRegex().replace(convertText, "ーーーーー　")
        //replace「.」
        convertText = ("[.]").toRegex().replace(convertText, "・ー・ー・ー　")
        //replace「,」
        convertText = ("[,]").toRegex().replace(convertText, "ーー・・ーー　")
        //replace「?」
        convertText = ("[?？]").toRegex().replace(convertText, "・・ーー・・　")

        convertText = (" ").toRegex().replace(convertText, "　")

        //replace「 !」 (半角スペースを残すため最後に置換)
        convertText = ("[!\uff01]").toRegex().replace(convertText, " ! ")

        // Returns the field itself, which holds this result until the next call overwrites it.
        return convertText
    }
}
