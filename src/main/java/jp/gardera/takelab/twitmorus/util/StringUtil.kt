/*
 * Provides shared text fragments and a check that treats only null and "" as empty, so " " counts
 * as non-empty.
 */
package jp.gardera.takelab.twitmorus.util

object StringUtil {
    var AT_MARK = "@"
    var HALF_SPACE = " "
    var EMPTY = ""
    var COLON = ":"
    var VIA = " via "
    var NEW_LINE = "\n"

    fun isNullOrEmpty(string: String?): Boolean {
        return EMPTY == string || string == null
    }
}
