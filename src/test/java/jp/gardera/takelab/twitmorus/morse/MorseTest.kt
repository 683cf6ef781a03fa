package jp.gardera.takelab.twitmorus.morse

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MorseTest {
    private val defaultLocale = Locale.getDefault()

    @After
    fun restoreLocale() {
        Locale.setDefault(defaultLocale)
    }

    private fun morse(text: String) = ConvertToMorse().convertTextToMorse(text)

    @Test
    fun kanaBecomeWabunCodesEachFollowedByAFullWidthSpace() {
        assertEquals("ーーーー　・ー・ー・　ー・ー・　・・ー・　ー・・・　", morse("こんにちは"))
        // katakana and hiragana share a code, and small kana take their full-size code
        assertEquals(morse("あいう"), morse("アイウ"))
        assertEquals(morse("やつ"), morse("ゃっ"))
        // the long vowel mark has a code of its own
        assertEquals("・ーー・ー　", morse("ー"))
    }

    @Test
    fun voicedKanaAddTheVoicingMarks() {
        assertEquals("・ー・・　・・　", morse("が"))
        assertEquals("ー・・・　・・ーー・　", morse("パ"))
    }

    @Test
    fun latinDigitsAndMarks() {
        assertEquals("・・・　ーーー　・・・　", morse("SoS"))
        assertEquals("・ーーーー　ーーーーー　", morse("1０"))
        assertEquals("・ー・ー・ー　・・ーー・・　ーー・・ーー　", morse("。?,"))
        assertEquals("ー・ーー・ー　・ー・・ー・　", morse("(）"))
    }

    @Test
    fun spacesBecomeFullWidthButTheExclamationKeepsHalfWidthSpaces() {
        assertEquals("ー　　ー　", morse("t t"))
        assertEquals("ー　 ! ", morse("t!"))
    }

    @Test
    fun wabunTableUnderJapaneseLocaleStripsTheHashtag() {
        Locale.setDefault(Locale.JAPAN)
        assertEquals("コンニチハ", ConvertToText().convertMorseToText("ーーーー　・ー・ー・　ー・ー・　・・ー・　ー・・・ #モールス信号"))
        // voicing marks follow their kana; full-width hyphens count as dashes; "!" passes
        assertEquals("カ゛ア!", ConvertToText().convertMorseToText("・ー・・　・・　－－・－－ !"))
    }

    @Test
    fun kanjiAndRetweetMarkPassThroughTheWabunTable() {
        Locale.setDefault(Locale.JAPAN)
        assertEquals("RT今日ラ", ConvertToText().convertMorseToText("RT 今日 ・・・"))
        // a single kanji at the very end stays, with the codes before it
        assertEquals("ラ今", ConvertToText().convertMorseToText("・・・ 今"))
        assertEquals("", ConvertToText().convertMorseToText("・ー・ー・ー・"))
    }

    @Test
    fun latinTableUnderOtherLocales() {
        Locale.setDefault(Locale.US)
        assertEquals("sos", ConvertToText().convertMorseToText(morse("SOS")))
        assertEquals("a b", ConvertToText().convertMorseToText("・ー　ー・・・ー　ー・・・"))
        // a half-width space does not separate codes in the Latin table
        assertEquals("", ConvertToText().convertMorseToText("・ー ー・・・"))
        // Japanese without a country is not the Japanese locale
        Locale.setDefault(Locale.JAPANESE)
        assertEquals("e", ConvertToText().convertMorseToText("・"))
    }
}
