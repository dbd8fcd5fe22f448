/*
 * Holds an error's code together with its localized message text.
 */
package com.evdara.api

data class ErrorCode(
    val code: String,
    val localized_message: String
)
