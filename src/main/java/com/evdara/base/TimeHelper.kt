/*
 * Formats the date with pattern and parses it as Int; non-numeric output gives 0.
 */
package com.evdara.base

import java.text.SimpleDateFormat
import java.util.Date

fun Date.formatGet(pattern: String): Int {
    return try {
        val simpleDateFormat = SimpleDateFormat(pattern)
        simpleDateFormat.format(this).toInt()
    } catch (e: Exception) {
        0
    }
}
