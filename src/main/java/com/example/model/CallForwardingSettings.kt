/*
 * Call forwarding choices held as plain strings, gsmCode empty by default.
 */
package com.example.model

data class CallForwardingSettings(
    val forwardToNumber: String = "",
    val forwardMode: String = "Only the ones I miss",
    val carrier: String = "GSM \u2014 all three at once",
    val gsmCode: String = ""
)
