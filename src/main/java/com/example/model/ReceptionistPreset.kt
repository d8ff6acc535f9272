/*
 * Immutable preset pairing an industry with a voice tone, speed and greeting text.
 */
package com.example.model

data class ReceptionistPreset(
    val id: String,
    val industry: String,
    val emoji: String,
    val tone: VoiceTone,
    val voiceSpeed: Float,
    val greetingScript: String,
    val greetingHint: String,
)
