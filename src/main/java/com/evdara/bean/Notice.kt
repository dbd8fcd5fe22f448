/*
 * Notice with id, integer creation time, title and url.
 */
package com.evdara.bean

data class Notice(val id: String, val create_time: Int, val title: String, val url: String)
