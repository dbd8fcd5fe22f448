/*
 * Sorts a single character by its Unicode block, so input checks can tell Chinese text and
 * full-width punctuation from Latin letters, digits and ASCII punctuation. Characters from any
 * block not listed count as not Chinese.
 */
package com.evdara.base

object InputTextHelper {

    /**
     * True for CJK ideographs and for the punctuation and full-width forms typed with a Chinese
     * input method, e.g. '中', '。', '，'; false for 'a', '1' or ','.
     */
    fun isChinese(c: Char): Boolean {
        return when (Character.UnicodeBlock.of(c)) {
            Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS,
            Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A,
            Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS,
            Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION,
            Character.UnicodeBlock.CJK_COMPATIBILITY_FORMS,
            Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS -> true
            else -> false
        }
    }
}
