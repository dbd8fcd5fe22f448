/*
 * Bank card details: BIC, id and the last four IBAN characters.
 */
package com.evdara.bean

data class Card(val iban_last_four: String, val bic: String, val id: String)
