/*
 * Immutable record of one message, with the timestamp kept as a plain string.
 */
package com.example.model

data class TranscriptMessage(
    val sender: String,
    val message: String,
    val timestamp: String
)
