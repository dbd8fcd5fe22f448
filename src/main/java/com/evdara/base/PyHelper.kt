/*
 * Turns Chinese text into pinyin with pinyin4j. formatAlpha spells the string with default
 * settings and keeps an uppercased leading ASCII letter, grouping everything else under "#". The
 * pinyin overloads build a format per call, keep only each character's first reading, and differ
 * in how ü is written and in case. One eager instance is shared through getInstance.
 */
package com.evdara.base

import android.text.TextUtils

import java.util.regex.Pattern

import net.sourceforge.pinyin4j.PinyinHelper
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination

class PyHelper {

    private val hpoformat = HanyuPinyinOutputFormat()

    private fun chineseToSpell(chineseStr: String): String {
        var spell = chineseStr
        try {
            // Any conversion failure returns the input unchanged, so formatAlpha still gets a
            // string to inspect.
            spell = PinyinHelper.toHanyuPinyinString(spell, hpoformat, "")
        } catch (ignored: Exception) {}

        return spell
    }

    fun formatAlpha(string: String): String {
        var str = chineseToSpell(string)
        if (TextUtils.isEmpty(str)) {
            return "#"
        }
        // Only the first character decides the group: "Apple" gives "A", "123" gives "#".
        str = str.substring(0, 1)
        val ch = str[0]
        val pattern = Pattern.compile("^[A-Za-z]+$")
        return if (pattern.matcher(ch.toString()).matches()) {
            ch.toString().toUpperCase()
        } else {
            "#"
        }
    }

    fun pinyin(ch: Char?): String {
        return if (ch == null) {
            ""
        } else try {
            // Polyphonic characters yield several readings; only the first is kept, and any
            // failure yields an empty string.
            PinyinHelper.toHanyuPinyinStringArray(
                ch,
                HanyuPinyinOutputFormat().apply {
                    caseType = HanyuPinyinCaseType.LOWERCASE
                    toneType = HanyuPinyinToneType.WITHOUT_TONE
                    vCharType = HanyuPinyinVCharType.WITH_U_UNICODE
                })[0]
        } catch (ignored: Exception) {
            ""
        }
    }

    fun pinyin(zn_str: String, caseType: Int = 1): String {
        val strChar = zn_str.toCharArray()
        val hanYuPinOutputFormat = HanyuPinyinOutputFormat()
        if (1 == caseType) {
            // 小寫
            hanYuPinOutputFormat.caseType = HanyuPinyinCaseType.LOWERCASE
        } else {
            // 大写
            hanYuPinOutputFormat.caseType = HanyuPinyinCaseType.UPPERCASE
        }
        hanYuPinOutputFormat.toneType = HanyuPinyinToneType.WITHOUT_TONE // 无声调
        hanYuPinOutputFormat.vCharType = HanyuPinyinVCharType.WITH_V
        val pyStringBuffer = StringBuffer()
        try {
            for (i in strChar.indices) {
                // Only characters in U+4E00–U+9FA5 are converted; anything else is copied as is,
                // so "中a" becomes "zhonga".
                if (strChar[i].toString().matches("[\\u4E00-\\u9FA5]+".toRegex())) {
                    val pinyins = PinyinHelper.toHanyuPinyinStringArray(strChar[i], hanYuPinOutputFormat)
                    pyStringBuffer.append(pinyins[0])
                } else {
                    pyStringBuffer.append(strChar[i].toString())
                }
            }
        } catch (e1: BadHanyuPinyinOutputFormatCombination) {
            e1.printStackTrace()
        }
        return pyStringBuffer.toString()
    }

    companion object {
        private val instance = PyHelper()

        fun getInstance(): PyHelper {
            return instance
        }
    }
}
