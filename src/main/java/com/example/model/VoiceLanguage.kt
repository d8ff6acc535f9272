/*
 * Immutable record of a voice language: code, column, row name and native label.
 */
package com.example.model

data class VoiceLanguage(
    val code: String,
    val column: String,
    val rowName: String,
    val nativeLabel: String
)
